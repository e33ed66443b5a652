/*
 * Implements PumaManager against an LDAP directory, where the only member that reads the directory
 * is the single-user lookup. The constructor turns environment entries into JNDI connection
 * properties and attribute and filter settings. getUser then opens a fresh directory context from
 * those properties, searches the subtree under the base for one entry, copies its attributes into
 * a User and closes the context. Group lookups by user resolve to an empty list, and the remaining
 * members never touch the directory.
 */
package it.norvitra.puma.core;

import it.norvitra.lib.exception.SystemException;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;

import javax.mail.MessagingException;
import javax.naming.Context;
import javax.naming.NamingEnumeration;
import javax.naming.NamingException;
import javax.naming.directory.Attribute;
import javax.naming.directory.Attributes;
import javax.naming.directory.DirContext;
import javax.naming.directory.InitialDirContext;
import javax.naming.directory.SearchControls;
import javax.naming.directory.SearchResult;
import javax.sql.DataSource;

import org.apache.commons.lang.NotImplementedException;
import org.apache.commons.lang.StringUtils;

public class LDAPPumaManager implements PumaManager {
    /**
     * JNDI environment built once in the constructor and passed to every new InitialDirContext, so
     * all connections share the same URL and bind identity.
     */
    protected Properties props = new Properties();
    /**
     * Raw configuration map, kept so that connection errors can quote the provider URL.
     */
    protected Map enviorment;
    /**
     * Attribute names requested by the search and copied onto the User. This is null when the list
     * entry is absent, because StringUtils.split returns null for null input.
     */
    protected String[] userAttributes;
    /**
     * Attribute list that getGroups(User) hands on to getGroups(String, String[]).
     */
    protected String[] groupAttributes;
    protected String baseSearch;
    protected String userFilter;
    protected String groupFilter;
    /**
     * Name of the directory attribute that holds a user's identifier. It is both the key matched
     * in the search filter and the attribute read back as the User's dn.
     */
    protected String userDn;
    protected String userFullName;
    /**
     * True only when the "permission" entry reads true, ignoring case. When it is false, getUser
     * writes the wildcard value into the three permission attributes.
     */
    protected boolean permission;
    /**
     * Names of User attributes that receive "*" when permission handling is off.
     */
    protected String permissionP1;
    protected String permissionP2;
    protected String permissionP3;
    protected String[] systemUserAttributes;
    protected DataSource dataSource;
    protected String userTable;
    protected String userPassword;
    protected String userCreated;
    protected String userLoginCounter;
    protected String userPasswordChanged;
    protected String userDisabled;
    protected String userLastLogin;

    /**
     * Reads every setting eagerly, so a missing entry fails here rather than at lookup time.
     * Properties rejects a null value with NullPointerException, and each trim call does the same
     * for an absent key.
     */
    public LDAPPumaManager(HashMap enviorment) {
        this.enviorment = enviorment;

        props.setProperty(Context.INITIAL_CONTEXT_FACTORY,
            (String) enviorment.get("ldap.INITIAL_CONTEXT_FACTORY"));
        props.setProperty(Context.PROVIDER_URL,
            (String) enviorment.get("ldap.PROVIDER_URL"));
        props.setProperty(Context.URL_PKG_PREFIXES,
            (String) enviorment.get("ldap.URL_PKG_PREFIXES"));
        // Referrals returned by the server are not followed. The bind uses simple authentication
        // with the principal and credentials set below.
        props.setProperty(Context.REFERRAL, "ignore");
        props.setProperty(Context.SECURITY_AUTHENTICATION, "simple");
        props.setProperty(Context.SECURITY_PRINCIPAL,
            (String) enviorment.get("ldap.SECURITY_PRINCIPAL"));
        props.setProperty(Context.SECURITY_CREDENTIALS,
            (String) enviorment.get("ldap.SECURITY_CREDENTIALS"));
        baseSearch = (String) enviorment.get("ldap.BASE_SEARCH");
        // Comma-separated lists. StringUtils.split drops empty tokens, so "cn,,mail" gives two
        // names. It does not trim, so "cn, mail" keeps the leading space in " mail".
        userAttributes = StringUtils.split((String) enviorment.get(
                    "ldap.EPERSON_ATTRIBUTE_LIST"), ",");

        groupAttributes = StringUtils.split((String) enviorment.get(
                    "ldap.GROUP_ATTRIBUTE_LIST"), ",");
        // Both filters are stored as given. getUser splices userFilter verbatim between
        // parentheses, so it is expected as a filter body without its outer parentheses, for
        // example objectClass=person.
        userFilter = (String) enviorment.get("ldap.USER_FILTER");
        groupFilter = (String) enviorment.get("ldap.GROUP_FILTER");
        userDn = ((String) enviorment.get("user.dn")).trim();
        userFullName = ((String) enviorment.get("user.fullName")).trim();
        // Boolean(String) yields true only for "true" in any case. So " TRUE " after trimming
        // gives true, while "yes" gives false.
        permission = new Boolean(((String) enviorment.get("permission")).trim())
                        .booleanValue();
        permissionP1 = ((String) enviorment.get("permission.p1")).trim();
        permissionP2 = ((String) enviorment.get("permission.p2")).trim();
        permissionP3 = ((String) enviorment.get("permission.p3")).trim();

        
    }

    /**
     * The constructor that PumaManagerFactory calls; the LDAP manager has no database, so the
     * DataSource is not used.
     */
    public LDAPPumaManager(HashMap enviorment, DataSource dataSource) {
        this(enviorment);
    }

    /**
     * Opens a new connection and bind on every call. The caller owns the returned context and
     * passes it to closeContext when done. A NamingException, such as an unreachable server or
     * rejected credentials, becomes an unchecked RuntimeException naming the provider URL.
     */
    protected DirContext getDirContext() {
        try {
            DirContext ctx = new InitialDirContext(props);

            return ctx;
        } catch (NamingException e) {
            throw new RuntimeException("Can't connect to " +
                (String) enviorment.get("ldap.PROVIDER_URL") + ".", e);
        }
    }


    /**
     * Tolerates null so it can run in a finally block even when getDirContext failed. It swallows
     * close errors so they cannot replace the caller's own result or exception.
     */
    protected void closeContext(DirContext ctx) {
        try {
            if (ctx != null) {
                ctx.close();
            }
        } catch (NamingException e) {
        }
    }

    public Map getEnviorment() {
        throw new NotImplementedException("This method is not yet implemented.");
    }

    public Collection getUsers(Collection userPermissions, String[] attributes,
        int offset, int maxresult) {
        throw new NotImplementedException("This method is not yet implemented.");
    }

    public Collection getUsers(Collection userPermissions, int offset,
        int maxresult) {
        throw new NotImplementedException("This method is not yet implemented.");
    }

    public Collection getUsers(Collection userPermissions,
        String[] attributes, Map searchParams, int offset, int maxresult) {
        throw new NotImplementedException("This method is not yet implemented.");
    }

    public Collection getUsers(Collection userPermissions, Map searchParams,
        int offset, int maxresult) {
        throw new NotImplementedException("This method is not yet implemented.");
    }

    public int countUsers(Collection userPermissions, Map searchParams) {
        throw new NotImplementedException("This method is not yet implemented.");
    }

    public void storeUser(User user) throws PumaPersistenceException {
        throw new NotImplementedException("This method is not yet implemented.");
    }

    public void createUser(User user) throws PumaPersistenceException {
        throw new NotImplementedException("This method is not yet implemented.");
    }

    /**
     * Looks up an entry whose identifier attribute equals dn and which also matches the configured
     * user filter, then builds a User from it. Only the first search result is used if several
     * match. Every failure, including no match and connection errors, reaches the caller as a
     * PumaFinderException saying the user could not be retrieved, with the original exception as
     * its cause.
     */
    public User getUser(String dn) throws PumaFinderException {
        DirContext ctx = null;

        try {
            ctx = this.getDirContext();

            SearchControls constraints = new SearchControls();

            // Subtree scope covers baseSearch and every entry below it, not just its direct
            // children.
            constraints.setSearchScope(SearchControls.SUBTREE_SCOPE);

            // Limits the returned attributes to the configured list. A null list asks the server
            // for all attributes.
            constraints.setReturningAttributes(userAttributes);

            // Example: userDn "uid", userFilter "objectClass=person" and dn "a*b" give (&
            // (uid=a\2ab) (objectClass=person)). The escaping keeps characters in dn from acting
            // as wildcards or extra filter terms.
            String filter = "(& (" + userDn + "=" + escapeFilterValue(dn) + ") (" + userFilter +
                "))";

            NamingEnumeration results = ctx.search(baseSearch, filter,
                    constraints);

            // The catch block below also catches this exception and wraps it again, so callers see
            // it as the cause rather than as the top-level message.
            if (!results.hasMoreElements()) {
                throw new PumaFinderException("Can't find user " + dn + ".");
            }

            SearchResult sr = (SearchResult) results.next();

            User user = new User();
            // The dn and full name are read from the returned attributes, so userDn and
            // userFullName need to be in the requested list. Either one, if absent, becomes an
            // empty string through getAttribute.
            user.setDn(getAttribute(sr.getAttributes(), userDn));
            user.setFullName(getAttribute(sr.getAttributes(), userFullName));

            // Copies each configured attribute onto the User under its own name. With an empty
            // list the body never runs, so the permission wildcards are not set either. A null
            // list throws NullPointerException, which also ends up as a PumaFinderException.
            for (int i = 0; i < userAttributes.length; i++) {
                user.set(userAttributes[i],
                    getAttribute(sr.getAttributes(), userAttributes[i]));

                // without permission handling the user gets every permission
                if (!permission) {
                    // This runs on each loop pass, but every pass writes the same three values, so
                    // the outcome equals setting them once.
                    user.set(permissionP1, "*");
                    user.set(permissionP2, "*");
                    user.set(permissionP3, "*");
                }
            }

            return user;
        } catch (Exception e) {
            throw new PumaFinderException("Can't retrieve user " + dn + ".", e);
        } finally {
            closeContext(ctx);
        }
    }

    // escapes the special characters of an LDAP search filter value
    private static String escapeFilterValue(String value) {
        // A null value is returned as is rather than escaped.
        if (value == null) {
            return null;
        }
        // Backslash, asterisk, both parentheses and NUL each become a backslash followed by their
        // two hex digits. Every other character, non-ASCII included, is copied unchanged. Example:
        // "x(1)" becomes x\281\29.
        StringBuilder escaped = new StringBuilder();
        for (int i = 0; i < value.length(); i++) {
            char c = value.charAt(i);
            switch (c) {
            // Backslash is escaped too, so that a backslash already in the value is not read by
            // the server as the start of an escape sequence.
            case '\\':
                escaped.append("\\5c");
                break;
            case '*':
                escaped.append("\\2a");
                break;
            case '(':
                escaped.append("\\28");
                break;
            case ')':
                escaped.append("\\29");
                break;
            case '\0':
                escaped.append("\\00");
                break;
            default:
                escaped.append(c);
            }
        }
        return escaped.toString();
    }

    /**
     * Joins all values of one attribute with no separator, so values "a" and "b" give "ab". For a
     * missing attribute, attributes.get returns null; the resulting NullPointerException is caught
     * and printed, and the method returns an empty string. A value that is not a String, such as a
     * byte array, fails the cast the same way and keeps whatever was appended before it.
     */
    private String getAttribute(Attributes attributes, String id) {
        StringBuffer value = new StringBuffer("");

        try {
            Attribute attribute = attributes.get(id);
            NamingEnumeration ne = attribute.getAll();

            while (ne.hasMore()) {
                value.append((String) ne.next());
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return value.toString();
    }

    public String[] getUserAttributes() {
        throw new NotImplementedException("This method is not yet implemented.");
    }

    public void removeUser(User user) throws PumaPersistenceException {
        throw new NotImplementedException("This method is not yet implemented.");
    }

    public String getUserDnAttribute() {
        throw new NotImplementedException("This method is not yet implemented.");
    }

    public String getUserDisabledAttribute() {
        throw new NotImplementedException("This method is not yet implemented.");
    }

    public String getUserFullNameAttribute() {
        throw new NotImplementedException("This method is not yet implemented.");
    }

    public Collection getGroups(Collection userPermissions,
        String[] attributes, int offset, int maxresult) {
        throw new NotImplementedException("This method is not yet implemented.");
    }

    public Collection getGroups(Collection userPermissions, int offset,
        int maxresult) {
        throw new NotImplementedException("This method is not yet implemented.");
    }

    public Collection getGroups(Collection userPermissions,
        String[] attributes, Map searchParams, int offset, int maxresult) {
        throw new NotImplementedException("This method is not yet implemented.");
    }

    public Collection getGroups(Collection userPermissions, Map searchParams,
        int offset, int maxresult) {
        throw new NotImplementedException("This method is not yet implemented.");
    }

    public int countGroups(Collection userPermissions, Map searchParams) {
        throw new NotImplementedException("This method is not yet implemented.");
    }

    public String[] getGroupAttributes() {
        throw new NotImplementedException("This method is not yet implemented.");
    }

    public Group getGroup(String dn) throws PumaFinderException {
        throw new NotImplementedException("This method is not yet implemented.");
    }

    public void storeGroup(Group group) throws PumaPersistenceException {
        throw new NotImplementedException("This method is not yet implemented.");
    }

    public void createGroup(Group group) throws PumaPersistenceException {
        throw new NotImplementedException("This method is not yet implemented.");
    }

    public void removeGroup(Group group) throws PumaPersistenceException {
        throw new NotImplementedException("This method is not yet implemented.");
    }

    public String getGroupDnAttribute() {
        throw new NotImplementedException("This method is not yet implemented.");
    }

    public String getGroupFullNameAttribute() {
        throw new NotImplementedException("This method is not yet implemented.");
    }

    public Collection getMembers(Group group, String[] attributes) {
        throw new NotImplementedException("This method is not yet implemented.");
    }

    public Collection getMembers(Group group) {
        throw new NotImplementedException("This method is not yet implemented.");
    }

    public Collection getMembers(String dn) {
        throw new NotImplementedException("This method is not yet implemented.");
    }

    public Collection getMembers(String dn, String[] attributes) {
        throw new NotImplementedException("This method is not yet implemented.");
    }

    public void addMember(Group group, User user)
        throws PumaPersistenceException {
        throw new NotImplementedException("This method is not yet implemented.");
    }

    public void addMember(String group, String user)
        throws PumaPersistenceException {
        throw new NotImplementedException("This method is not yet implemented.");
    }

    public void removeMember(Group group, User user)
        throws PumaPersistenceException {
        throw new NotImplementedException("This method is not yet implemented.");
    }

    public void removeMember(String group, String user)
        throws PumaPersistenceException {
        throw new NotImplementedException("This method is not yet implemented.");
    }

    public void removeMembers(Group group) throws PumaPersistenceException {
        throw new NotImplementedException("This method is not yet implemented.");
    }

    public void removeGroups(User user) throws PumaPersistenceException {
        throw new NotImplementedException("This method is not yet implemented.");
    }

    /**
     * Passes through getGroups(User, String[]) to getGroups(String, String[]) with the configured
     * group attributes. That last overload returns an empty list, so the result is always empty. A
     * null user throws NullPointerException at user.getDn().
     */
    public Collection getGroups(User user) {
        return getGroups(user, groupAttributes);
    }

    public Collection getGroups(String dn) {
        throw new NotImplementedException("This method is not yet implemented.");
    }

    /**
     * Ignores both arguments and returns a new, modifiable empty list on every call.
     */
    public Collection getGroups(String dn, String[] attributes) {
        return new ArrayList();
    }

    public Collection getGroups(User user, String[] attributes) {
        return getGroups(user.getDn(), attributes);
    }

    public boolean checkUser(String dn, String password) {
        throw new NotImplementedException("This method is not yet implemented.");
    }

    public boolean checkUserWithFeedback(String dn, String password)
        throws PumaAuthException {
        throw new NotImplementedException("This method is not yet implemented.");
    }

    public Collection getRoles() {
        throw new NotImplementedException("This method is not yet implemented.");
    }

    public Role getRole(String dn) throws PumaFinderException {
        throw new NotImplementedException("This method is not yet implemented.");
    }

    public void storeRole(Role role) throws PumaPersistenceException {
        throw new NotImplementedException("This method is not yet implemented.");
    }

    public void createRole(Role role) throws PumaPersistenceException {
        throw new NotImplementedException("This method is not yet implemented.");
    }

    public void removeActorRole(Role role) throws PumaPersistenceException {
        throw new NotImplementedException("This method is not yet implemented.");
    }

    public void removeActorRole(String dn, String type)
        throws PumaPersistenceException {
        throw new NotImplementedException("This method is not yet implemented.");
    }

    public void createActorRole(Role role, String dn, String type)
        throws PumaPersistenceException {
        throw new NotImplementedException("This method is not yet implemented.");
    }

    public Collection getRolesByUser(User user) {
        throw new NotImplementedException("This method is not yet implemented.");
    }

    public Collection getRolesByUser(String user) {
        throw new NotImplementedException("This method is not yet implemented.");
    }

    public Collection getRolesByUser(String user, boolean extendToGroup) {
        throw new NotImplementedException("This method is not yet implemented.");
    }

    public Collection getAllRoles(String dn) {
        throw new NotImplementedException("This method is not yet implemented.");
    }

    public Collection getRolesByGroup(String dn) {
        throw new NotImplementedException("This method is not yet implemented.");
    }

    public Collection getRolesByGroup(Group dn) {
        throw new NotImplementedException("This method is not yet implemented.");
    }

    public void addUserRole(String userDn, Role role)
        throws PumaPersistenceException {
        throw new NotImplementedException("This method is not yet implemented.");
    }

    public Collection getUsersInRole(Role role, boolean extendToGroup) {
        throw new NotImplementedException("This method is not yet implemented.");
    }

    public Collection getUsersInRole(String roleDn, boolean extendToGroup) {
        throw new NotImplementedException("This method is not yet implemented.");
    }

    public Collection getUsersInRole(String role, Collection userPermissions,
        String[] attributes, int offset, int maxresult, boolean extendToGroup) {
        throw new NotImplementedException("This method is not yet implemented.");
    }

    public Collection getUsersInRole(String role, Collection userPermissions,
        int offset, int maxresult, boolean extendToGroup) {
        throw new NotImplementedException("This method is not yet implemented.");
    }

    public Collection getUsersInRole(String role, Collection userPermissions,
        String[] attributes, Map searchParams, int offset, int maxresult,
        boolean extendToGroup) {
        throw new NotImplementedException("This method is not yet implemented.");
    }

    public Collection getUsersInRole(String role, Collection userPermissions,
        Map searchParams, int offset, int maxresult, boolean extendToGroup) {
        throw new NotImplementedException("This method is not yet implemented.");
    }

    public int countUsersInRole(String role, Collection userPermissions,
        Map searchParams, boolean extendToGroup) {
        throw new NotImplementedException("This method is not yet implemented.");
    }

    public void removeRole(Role role) throws PumaPersistenceException {
        throw new NotImplementedException("This method is not yet implemented.");
    }

    public Collection getGroupsInRole(Role role) {
        throw new NotImplementedException("This method is not yet implemented.");
    }

    public Collection getGroupsInRole(String roleDn) {
        throw new NotImplementedException("This method is not yet implemented.");
    }

    public Collection getPermissions(Collection userPermissions, int offset,
        int maxresult) {
        throw new NotImplementedException("This method is not yet implemented.");
    }

    public int countPermissions(Collection userPermissions) {
        throw new NotImplementedException("This method is not yet implemented.");
    }

    public boolean existPermission(Permission permission)
        throws PumaPersistenceException {
        throw new NotImplementedException("This method is not yet implemented.");
    }

    public Collection getUserPermissions(String dn) {
        throw new NotImplementedException("This method is not yet implemented.");
    }

    public void addUserPermission(String dn, Permission permission)
        throws PumaPersistenceException {
        throw new NotImplementedException("This method is not yet implemented.");
    }

    public void removeUserPermission(String dn, Permission permission)
        throws PumaPersistenceException {
        throw new NotImplementedException("This method is not yet implemented.");
    }

    public void removeUserPermission(String dn) throws PumaPersistenceException {
        throw new NotImplementedException("This method is not yet implemented.");
    }

    public boolean existUserPermission(Permission permission)
        throws PumaPersistenceException {
        throw new NotImplementedException("This method is not yet implemented.");
    }

    public Collection getAttributeValues(String entity, String attribute) {
        throw new NotImplementedException("This method is not yet implemented.");
    }

    public int countAttributeValue() {
        throw new NotImplementedException("This method is not yet implemented.");
    }

    public Map getAttributeValues(String entity) {
        throw new NotImplementedException("This method is not yet implemented.");
    }

    public void createAttributeValue(AttributeValue attributeValue)
        throws PumaPersistenceException {
        throw new NotImplementedException("This method is not yet implemented.");
    }

    public void storeAttributeValue(AttributeValue attributeValue)
        throws PumaPersistenceException {
        throw new NotImplementedException("This method is not yet implemented.");
    }

    public boolean existAttributeByCode(String attribute, String code)
        throws PumaPersistenceException {
        throw new NotImplementedException("This method is not yet implemented.");
    }

    public boolean existAttributeByCodeAndDescription(String attribute,
        String code, String description) throws PumaPersistenceException {
        throw new NotImplementedException("This method is not yet implemented.");
    }

    public boolean existAttributeByCodeAndLanguage(String attribute,
        String code, String language) throws PumaPersistenceException {
        throw new NotImplementedException("This method is not yet implemented.");
    }

    public void removeAttributeValue(String entity, String attribute,
        String code, String language) throws PumaPersistenceException {
        throw new NotImplementedException("This method is not yet implemented.");
    }

    public AttributeValue getAttributeValue(String entity, String attribute,
        String code, String language) throws PumaFinderException {
        throw new NotImplementedException("This method is not yet implemented.");
    }

    public boolean hasPasswordExpired(String user) {
        throw new NotImplementedException("This method is not yet implemented.");
    }

    public Collection getActiveMessages() {
        throw new NotImplementedException("This method is not yet implemented.");
    }

    public Collection getMessages() {
        throw new NotImplementedException("This method is not yet implemented.");
    }

    public void addMessage(Message message) throws PumaPersistenceException {
        throw new NotImplementedException("This method is not yet implemented.");
    }

    public void updateMessage(Message message)
        throws PumaPersistenceException {
        throw new NotImplementedException("This method is not yet implemented.");
    }

    public void removeMessage(long id) throws PumaPersistenceException {
        throw new NotImplementedException("This method is not yet implemented.");
    }

    public Message getMessage(long id) throws PumaFinderException {
        throw new NotImplementedException("This method is not yet implemented.");
    }

    public void createUserTicket(UserTicket userticket)
        throws PumaPersistenceException {
        throw new NotImplementedException("This method is not yet implemented.");
    }

    public UserTicket getUserTicket(int ticket) throws PumaFinderException {
        throw new NotImplementedException("This method is not yet implemented.");
    }

    public void removeUserTicket(int ticket) throws PumaPersistenceException {
        throw new NotImplementedException("This method is not yet implemented.");
    }

    public String getHashedPassword(String dn) throws PumaFinderException {
        throw new NotImplementedException("This method is not yet implemented.");
    }

    public void autoRegistration(User user, Locale locale)
        throws MessagingException, PumaPersistenceException {
        throw new NotImplementedException("This method is not yet implemented.");
    }

    public void autoRegistration(User user, String message, String subject)
        throws MessagingException, PumaPersistenceException {
        throw new NotImplementedException("This method is not yet implemented.");
    }

    public boolean autoValidate(int ticket) throws SystemException {
        throw new NotImplementedException("This method is not yet implemented.");
    }

    public List getDomainServerList() {
        return null;
    }

    public DomainServer getDomainServer(String name) throws PumaFinderException {
        return null;
    }

    public boolean checkUserAndUpdate(String dn, String password, String ip) {
        throw new NotImplementedException("This method is not yet implemented.");
    }

    public boolean checkUserAndUpdateWithFeedback(String dn, String password, String ip)
        throws PumaAuthException {
        throw new NotImplementedException("This method is not yet implemented.");
    }

    @Override
    public void changePassword(String dn, String oldPassword, String newPassword1, String newPassword2, Locale locale)
            throws PumaFinderException, PumaPersistenceException {
        
    }

    @Override
    public boolean isPasswordEditable(String dn) {
        return false;
    }

    @Override
    public boolean isUserInRole(String user, String role, boolean extendToGroup) {
        return false;
    }

    @Override
    public void addAccessHistory(String dn, boolean success, String service, String ip) throws PumaPersistenceException {

    }

    @Override
    public void addImpersonification(String userDn, String actorDn, String type) throws PumaPersistenceException {

    }

    @Override
    public void removeImpersonification(String userDn, String actorDn, String type) throws PumaPersistenceException {

    }

    @Override
    public void removeAllImpersonifications(String userDn) throws PumaPersistenceException {

    }

    @Override
    public List<User> getImpersonificationUsers(String userDn) {
        return null;
    }

    @Override
    public List<Group> getImpersonificationGroups(String userDn) {
        return null;
    }

    @Override
    public void addImpersonificationLog(String loggeduser, String realuser, boolean success)
        throws PumaPersistenceException {

    }

    @Override
    public List<ImpersonificationLog> getImpersonificationLogByRealUser(String userDn) {
        return null;
    }

    @Override
    public List<ImpersonificationLog> getImpersonificationLogByLoggedUser(String userDn) {
        return null;
    }

    @Override
    public boolean canImpersonificate(String realUser, String loggedUser) {
        return false;
    }

    @Override
    public Collection getRoles(Collection userPermissions, String[] attributes, Map searchParams, int offset, int maxresult) {
        return null;
    }

    @Override
    public int countRoles(Collection userPermissions, Map searchParams) {
        return 0;
    }

    @Override
    public String getRoleDnAttribute() {
        return null;
    }

    @Override
    public String getRoleFullNameAttribute() {
        return null;
    }

    @Override
    public void createDomainServer(DomainServer domainServer) throws PumaPersistenceException {

    }

    @Override
    public void storeDomainServer(DomainServer domainServer) throws PumaPersistenceException {

    }

    @Override
    public void removeDomainServer(DomainServer domainServer) throws PumaPersistenceException {

    }

    @Override
    public void newPassword(String dn, String newPassword1, String newPassword2)
            throws PumaFinderException, PumaPersistenceException {

    }

    @Override
    public String createAuthCode(String userDn, Date expiration) {
        return null;
    }

    @Override
    public String cleanAuthCode() {
        return null;
    }

    @Override
    public String resolveAuthCode(String authCode) {
        return null;
    }

    @Override
    public boolean hasPasswordReachedMinDuration(String userDn) {
        return false;
    }

    @Override
    public int disableInactiveUser(int fromDays) {
        return 0;
    }

    @Override
    public boolean checkUserAndUpdate(String dn, String password) {
        return false;
    }

    @Override
    public void changePassword(String dn, String oldPassword, String newPassword1, String newPassword2)
            throws PumaFinderException, PumaPersistenceException {

    }

    @Override
    public void addAccessHistory(String dn, boolean success, String service) throws PumaPersistenceException {

    }
}
