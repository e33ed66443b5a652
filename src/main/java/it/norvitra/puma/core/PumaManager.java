package it.norvitra.puma.core;

import it.norvitra.lib.exception.SystemException;

import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import javax.mail.MessagingException;

/**
 * PUMA Manager Interface
 * A PumaManager is an instance that manages CRUD operations on PumaUsers and PumaGroups.
 * User when want to perform operations on the underlying datasource.
 *
 */
public abstract interface PumaManager {

    /**
     * Gets the the underlying data source or plain directory properties
     * @return
     */
    public abstract Map getEnviorment();

    /**
     * Gets a colleciton of users with specific atributes that satisfy an LDAPFilter
     * @param filter
     * @param attributes
     * @param start
     * @param size
     * @return
     */
    public abstract Collection getUsers(Collection filter, String[] attributes,
                                        int start, int size);

    /**
     * Gets a colleciton of users that satisfy an LDAPFilter
     * @param filter
     * @param start
     * @param size
     * @return
     */
    public abstract Collection getUsers(Collection filter, int start, int size);

    /**
     * Gets a colleciton of users with specific atributes that satisfy an LDAPFilter
     * @param filter
     * @param attributes
     * @param params
     * @param start
     * @param size
     * @return
     */
    public abstract Collection getUsers(Collection filter, String[] attributes,
                                        Map params, int start, int size);

    /**
     * Gets a colleciton of users that satisfy an LDAPFilter
     * @param filter
     * @param params
     * @param start
     * @param size
     * @return
     */
    public abstract Collection getUsers(Collection filter, Map params,
                                        int start, int size);

    /**
     * counts users that satisfy an LDAP filter condition
     * @param filter the LDAP filter
     * @param params the additional filter parameters
     * @return the count result
     */
    public abstract int countUsers(Collection filter, Map params);

    /**
     *persist a PUMA user storage object
     * @param user the input PUMA user storage object
     * @throws PumaPersistenceException
     */
    public abstract void storeUser(User user) throws PumaPersistenceException;

    /**
     *create a user on the datasource from a PumaUser storage object
     * @param user the PumaUser from which Obtaining a user
     * @throws PumaPersistenceException
     */
    public abstract void createUser(User user) throws PumaPersistenceException;

    /**
     *create a ticket for a specific user on the datasource
     * @param userTicket  the user ticket from which Obtaining a user ticket
     * @throws PumaPersistenceException
     */
    public abstract void createUserTicket(UserTicket userTicket) throws PumaPersistenceException;

    /**
     *get the PUMA user associated to a dn
     * @param dn the dn of the user
     * @return the user
     * @throws PumaFinderException
     */
    public abstract User getUser(String dn) throws PumaFinderException;

    /**
     *get the PUMA user ticket associated to an id
     * @param id the id of the user ticket
     * @return the user ticket
     * @throws PumaFinderException
     */
    public abstract UserTicket getUserTicket(int id) throws PumaFinderException;

    /**
     * gets the array of user attributes code (sorted)
     * @return the array of user attributes code
     */
    public abstract String[] getUserAttributes();

    /**
     *remove the user from the datasource
     * @param user the user to be removed
     * @throws PumaPersistenceException
     */
    public abstract void removeUser(User user) throws PumaPersistenceException;

    /**
     *remove the user ticket from the datasource
     * @param id the id of the user ticket to be removed
     * @throws PumaPersistenceException
     */
    public abstract void removeUserTicket(int id) throws PumaPersistenceException;

    /**
     * get the value of the user dn attribute
     * @return the attribute code
     */
    public abstract String getUserDnAttribute();

    /**
     * get the value of the user disabled attribute
     * @return the attribute code
     */
    public abstract String getUserDisabledAttribute();

    /**
     * get the value of the user fullname attribute
     * @return the attribute code
     */
    public abstract String getUserFullNameAttribute();

    /**
     * Gets a colleciton of groups with specific atributes that satisfy an input LDAPFilter
     * @param filter the LDAP filter
     * @param attributes the selected group attributes
     * @param start
     * @param size
     * @return the collection of groups
     */
    public abstract Collection getGroups(Collection filter,
                                         String[] attributes, int start,
                                         int size);

    /**
     * Gets a colleciton of groups that satisfy an input LDAPFilter
     * @param filter the LDAP filter
     * @param start
     * @param size
     * @return the collection of groups
     */
    public abstract Collection getGroups(Collection filter, int start, int size);

    /**
     * Gets a colleciton of groups with specific atributes that satisfy an LDAPFilter
     * @param filter
     * @param attributes
     * @param params
     * @param start
     * @param size
     * @return
     */
    public abstract Collection getGroups(Collection filter,
                                         String[] attributes, Map params,
                                         int start, int size);

    /**
     * Gets a colleciton of roles with specific atributes that satisfy an LDAPFilter
     * @param filter
     * @param attributes
     * @param params
     * @param start
     * @param size
     * @return
     */
    public abstract Collection getRoles(Collection filter, String[] attributes,
                                        Map params, int start, int size);

    /**
     * counts roles that satisfy an LDAP filter condition
     * @param filter the LDAP filter
     * @param params the additional filter parameters
     * @return the count result
     */
    public abstract int countRoles(Collection filter, Map params);


    /**
     * Gets a colleciton of groups that satisfy an LDAPFilter
     * @param filter
     * @param params
     * @param start
     * @param size
     * @return
     */
    public abstract Collection getGroups(Collection filter, Map params,
                                         int start, int size);

    /**
     * counts groups that satisfy an LDAP filter condition
     * @param filter the LDAP filter
     * @param params the additional filter parameters
     * @return the count result
     */
    public abstract int countGroups(Collection filter, Map params);


    /**
     * gets the array of group attributes code (sorted)
     * @return the array of group attributes code
     */
    public abstract String[] getGroupAttributes();


    /**
     * get the group indicated by the input generated dn
     * @param dn the input dn
     * @return the group
     * @throws PumaFinderException
     */
    public abstract Group getGroup(String dn) throws PumaFinderException;

    /**
     * performs a group storage on the underlying datasource
     * @param group the group to be persisted
     * @throws PumaPersistenceException
     */
    public abstract void storeGroup(Group group) throws PumaPersistenceException;

    /**
     * performs a group creation on the underlying datasource
     * @param group the group to be created
     * @throws PumaPersistenceException
     */
    public abstract void createGroup(Group group) throws PumaPersistenceException;

    /**
     * remove the group from the underlying datasource
     * @param group the group to be eliminated
     * @throws PumaPersistenceException
     */
    public abstract void removeGroup(Group group) throws PumaPersistenceException;

    /**
     * get the value of the group dn attribute
     * @return the attribute code
     */
    public abstract String getGroupDnAttribute();

    /**
     * get the value of the group fullname attribute
     * @return the attribute code
     */
    public abstract String getGroupFullNameAttribute();

    /**
     * get the value of the dn attribute of the role object
     * @return the roledn attribute code
     */
    public abstract String getRoleDnAttribute();

    /**
     * get the value of the full name attribute of the role object
     * @return the Role full name attribute code
     */
    public abstract String getRoleFullNameAttribute();

    /**
     * gets all the members (PUMA users) of a group on the datasource
     * @param group the group to find the members
     * @param attibutes the selected attributes
     * @return a collection of PUMA users
     */
    public abstract Collection getMembers(Group group, String[] attibutes);


    /**
     * gets all the members (PUMA users) of a group on the datasource
     * @param group the group to find the members
     * @return a collection of PUMA users
     */
    public abstract Collection getMembers(Group group);

    /**
     * gets all the members (PUMA users) associated to the input dn to a group on the datasource
     * @param groupDn the group to find the members
     * @return a collection of PUMA users
     */
    public abstract Collection getMembers(String groupDn);

    /**
     * gets all the members (PUMA users) associated to the input dn to a group on the datasource
     * @param groupDn the group to find the members
     * @param attributes the selected attributes
     * @return a collection of PUMA users
     */
    public abstract Collection getMembers(String groupDn, String[] attributes);

    /**
     * Add a user to a group on the datasource
     * @param group the group
     * @param user the user to add
     * @throws PumaPersistenceException
     */
    public abstract void addMember(Group group, User user) throws PumaPersistenceException;

    /**
     * Add a user to a group on the datasource
     * @param groupDn the group dn of the group
     * @param userDn the user dn of the user to add
     * @throws PumaPersistenceException
     */
    public abstract void addMember(String groupDn,
                                   String userDn) throws PumaPersistenceException;

    /**
     * Remove an user from a group on the datasource
     * @param group the group
     * @param user the user to remove
     * @throws PumaPersistenceException
     */
    public abstract void removeMember(Group group, User user) throws PumaPersistenceException;


    /**
     * Remove a member from a group on the datasource
     * @param groupDn the group dn of the group from which the member should be removed
     * @param userDn the user dn of the member to be removed
     * @throws PumaPersistenceException
     */
    public abstract void removeMember(String groupDn,
                                      String userDn) throws PumaPersistenceException;

    /**
     * remove all members of a specific group on the datasource
     * @param group the group whose members are removed
     * @throws PumaPersistenceException
     */
    public abstract void removeMembers(Group group) throws PumaPersistenceException;

    /**
     * Remove a user from all his groups on the datasource
     * @param user User that we want to remove all the group in which the user has role.
     * @throws PumaPersistenceException
     */
    public abstract void removeGroups(User user) throws PumaPersistenceException;

    /**
     * Get the list of groups in which the user who has "dn" in input is role
     * @param user The object User in which get the dn
     * @return The list of groups
     */
    public abstract Collection getGroups(User user);

    /**
     * Get the list of groups in which the user who has "userDn" in input is role
     * @param userDn dn user in which get all the groups where he has role
     * @return The list of groups
     */
    public abstract Collection getGroups(String userDn);

    /**
     * Get the list of all the selected values of the groups in which the user who has "userDn" in input is role
     * @param userDn dn user in which get all the groups where he has role
     * @param attributes the selected attributes
     * @return The list of groups
     */
    public abstract Collection getGroups(String userDn, String[] attributes);

    /**
     * Get the list of all the selected values of the groups in which the user who is
     * input is role
     * @param user the input user
     * @param attributes the selected attributes
     * @return The list of groups
     */
    public abstract Collection getGroups(User user, String[] attributes);

    //USERS AND AUTHENTICATION ----------------------------------------

    /**
     * Check the validity of a PUMA username/password couple
     * @param dn the username
     * @param password the password
     * @return true if username exists, is not disabled and password is correct
     */
    public abstract boolean checkUser(String dn, String password);

    /**
     * Check the validity of a PUMA username/password couple and updates the last access attribute
     * @param dn the username
     * @param password the password
     * @return true if username exists, is not disabled and password is correct
     */
    public abstract boolean checkUserAndUpdate(String dn, String password);

    /**
     * Check the validity of a PUMA username/password
     * couple and updates the last access attribute
     * and sets a new password
     * @param dn the username
     * @param password the password
     * @param newPassword the password to set in case of success check
     * @return true if username exists, is not disabled and password is correct
     */
    public abstract boolean checkUserAndUpdate(String dn, String password,
                                               String newPassword);

    /**
     * Check the validity of a PUMA username/password couple
     * @param dn the username
     * @param password the password
     * @return true if username exists, is not disabled and password is correct
     * @throws PumaAuthException
     */
    public abstract boolean checkUserWithFeedback(String dn,
                                                  String password) throws PumaAuthException;

    /**
     * Check the validity of a PUMA username/password
     * couple and updates the last access attribute
     * and sets a new password
     * @param dn the username
     * @param password the password
     * @param newPassword the password to set in case of success check
     * @return true if username exists, is not disabled and password is correct
     * @throws PumaAuthException
     */
    public abstract boolean checkUserAndUpdateWithFeedback(String dn,
                                                           String password,
                                                           String newPassword) throws PumaAuthException;

    /**
     * get the hashcode of the user password in the puma datastore
     * @param dn the user to get the password hashcode
     * @return the password hashcode
     * @throws PumaFinderException
     */
    public abstract String getHashedPassword(String dn) throws PumaFinderException;

    //ROLES----------------------------------------------


    /**
     * gets all roles of the datasource
     * @return a collection of PUMA roles
     */
    public abstract Collection getRoles();


    /**
     * get a specific role from the datastore
     * @param dn the input puma dn
     * @return the associated found role
     * @throws PumaFinderException
     */
    public abstract Role getRole(String dn) throws PumaFinderException;

    /**
     * persist a role on the datastore
     * @param role the role to be saved
     * @throws PumaPersistenceException
     */
    public abstract void storeRole(Role role) throws PumaPersistenceException;

    /**
     * create a role on the datastore
     * @param role the role to be saved
     * @throws PumaPersistenceException
     */
    public abstract void createRole(Role role) throws PumaPersistenceException;

    /**
     * remove a role from all users or groups on the datastore
     * @param role the role to be removed
     * @throws PumaPersistenceException
     */
    public abstract void removeActorRole(Role role) throws PumaPersistenceException;

    /**
     * remove an actorRole
     * @param roleDn the role indicate by a dn
     * @param actorDn the actor indicated by a dn
     * @throws PumaPersistenceException
     */
    public abstract void removeActorRole(String roleDn,
                                         String actorDn) throws PumaPersistenceException;

    /**
     * create a user role or a group role into the datastore
     * @param role the role to be associated
     * @param actorDn the actor dn (user or group)
     * @param actorType th actor type
     * @throws PumaPersistenceException
     */
    public abstract void createActorRole(Role role, String actorDn,
                                         String actorType) throws PumaPersistenceException;

    /**
     * gets the roles of a user
     * @param user the input user
     * @return the users roles
     */
    public abstract Collection getRolesByUser(User user);

    /**
     * gets the roles of a user dn
     * @param userDn the user dn to find roles
     * @return the users roles
     */
    public abstract Collection getRolesByUser(String userDn);

    /**
     * gets the roles of a user dn
     * @param userDn The user
     * @param directAllowed if direct attribution is allowed
     * @return the users roles
     */
    public abstract Collection getRolesByUser(String userDn,
                                              boolean directAllowed);

    /**
     * gets all the roles related to the user
     * @param userDn The user
     * @return The Role list
     */
    public abstract Collection getAllRoles(String userDn);

    /**
     * gets the roles associated to the input groups
     * @param groups the groups
     * @return The Role list
     */
    public abstract Collection getRolesByGroup(String groups);

    /**
     * gets the roles associated to the group
     * @param group
     * @return
     */
    public abstract Collection getRolesByGroup(Group group);

    /**
     * Add a role for a user
     * @param userDn the user
     * @param role the role
     * @throws PumaPersistenceException
     */
    public abstract void addUserRole(String userDn,
                                     Role role) throws PumaPersistenceException;

    /**
     * gets users in puma role
     * @param role the role to use for the search
     * @param enabledOnly if true only enabled users
     * @return the users in role
     */
    public abstract Collection getUsersInRole(Role role, boolean enabledOnly);

    /**
     * gets users in puma role
     * @param roleDn the dn of the role
     * @param enabledOnly if true only enabled users
     * @return the users in role
     */
    public abstract Collection getUsersInRole(String roleDn,
                                              boolean enabledOnly);

    /**
     * gets a collection of users with specific atributes that satisfy an LDAPFilter
     * @param roleDn the input role
     * @param filter
     * @param attributes
     * @param start
     * @param size
     * @param enabledOnly
     * @return the users in role
     */
    public abstract Collection getUsersInRole(String roleDn, Collection filter,
                                              String[] attributes, int start,
                                              int size, boolean enabledOnly);

    /**
     * gets a collection of users that satisfy an LDAPFilter
     * @param roleDn the input role
     * @param filter
     * @param start
     * @param size
     * @param enabledOnly
     * @return the users in role
     */
    public abstract Collection getUsersInRole(String roleDn, Collection filter,
                                              int start, int size,
                                              boolean enabledOnly);

    /**
     * gets users in puma role that satisfy an LDAPFilter
     * @param roleDn the role indicated by as input dn
     * @param filter the filter
     * @param attributes the attributes for the users returnes
     * @param params the additional filter parameters
     * @param start
     * @param size
     * @param enabledOnly
     * @return the users in role
     */
    public abstract Collection getUsersInRole(String roleDn, Collection filter,
                                              String[] attributes,
                                              Map params, int start, int size,
                                              boolean enabledOnly);

    /**
     * gets users in puma role that satisfy an LDAPFilter
     * @param roleDn the role indicated by as input dn
     * @param filter the filter
     * @param params the additional filter parameters
     * @param start
     * @param size
     * @param enabledOnly
     * @return the users in role
     */
    public abstract Collection getUsersInRole(String roleDn, Collection filter,
                                              Map params, int start, int size,
                                              boolean enabledOnly);

    /**
     * counts users in role that satisfy an LDAPFilter
     * @param roleDn the role indicated by as input dn
     * @param filter the ldap filter
     * @param params the additional filter parameters
     * @param enabledOnly select only enabled users
     * @return the users in role count
     */
    public abstract int countUsersInRole(String roleDn, Collection filter,
                                         Map params, boolean enabledOnly);




    /**
     * remove a role from the datastore
     * @param role the role to be removed
     * @throws PumaPersistenceException
     */
    public abstract void removeRole(Role role) throws PumaPersistenceException;

    /**
     * verify if a user has a role on the datastore
     * @param userDn the PUMA dn of the user
     * @param role the role to be tested
     * @param directAllowed if direct attribution is allowed
     * @return
     */
    public abstract boolean isUserInRole(String userDn, String role,
                                         boolean directAllowed);

    /**
     *get a list of groups indicated by the input role
     * @param role the input role
     * @return the groups list in a collection
     */
    public abstract Collection getGroupsInRole(Role role);

    /**
     *get a list of groups indicated by the input role
     * @param roleDn the input role dn
     * @return the groups list in a collection
     */
    public abstract Collection getGroupsInRole(String roleDn);

    /**
     * gets permissions
     * @param filter the filter
     * @param start the start row
     * @param size the size of the collection
     * @return the filtered permissions
     */
    public abstract Collection getPermissions(Collection filter, int start,
                                              int size);

    /**
     * count permissions
     * @param filter the filter
     * @return the count of filtered permissions
     */
    public abstract int countPermissions(Collection filter);

    /**
     * check ity a permission exisisin puma dta source
     * @param permission the permission object
     * @return true if exists
     * @throws PumaPersistenceException
     */
    public abstract boolean existPermission(Permission permission) throws PumaPersistenceException;

    /**
     * get a list of user peprmissions
     * @param userDn the user dn
     * @return the list of permissions
     */
    public abstract Collection getUserPermissions(String userDn);

    /**
     * add a user permission
     * @param userDn the user dn
     * @param permission the permission to be added
     * @throws PumaPersistenceException
     */
    public abstract void addUserPermission(String userDn,
                                           Permission permission) throws PumaPersistenceException;

    /**
     * remove a user permission
     * @param userDn the user dn
     * @param permission the permission to be removed
     * @throws PumaPersistenceException
     */
    public abstract void removeUserPermission(String userDn,
                                              Permission permission) throws PumaPersistenceException;

    /**
     * remove AllUserPermissions
     * @param userDn
     * @throws PumaPersistenceException
     */
    public abstract void removeUserPermission(String userDn) throws PumaPersistenceException;

    /**
     * verify if a user permission exists
     * @param permission the permission to be tested
     * @return true if permission exists
     * @throws PumaPersistenceException
     */
    public abstract boolean existUserPermission(Permission permission) throws PumaPersistenceException;

    /**
     * gets the attribute values of a specific attribute in a language
     * @param code the attribute code
     * @param language
     * @return
     */
    public abstract Collection getAttributeValues(String code, String language);

    //ATTRIBUTE VALUES

    /**
     * count attribute values
     * @return the attribute values count
     */
    public abstract int countAttributeValue();

    /**
     * gets the attribute values of a specific attribute
     * @param code the attribute code
     * @return
     */
    public abstract Map getAttributeValues(String code);

    /**
     * create an attribute value
     * @param attributeValue the attribute
     * @throws PumaPersistenceException
     */
    public abstract void createAttributeValue(AttributeValue attributeValue) throws PumaPersistenceException;

    /**
     * store an attribute value
     * @param attributeValue the attribute
     * @throws PumaPersistenceException
     */
    public abstract void storeAttributeValue(AttributeValue attributeValue) throws PumaPersistenceException;

    /**
     * check if attribuute value exists by code and language
     * @param code
     * @param language
     * @return true if exists
     * @throws PumaPersistenceException
     */
    public abstract boolean existAttributeByCode(String code,
                                                 String language) throws PumaPersistenceException;

    /**
     * check if an attribute value by code and description exists or not
     * @param code the code
     * @param description the description
     * @param language the language to check
     * @return
     * @throws PumaPersistenceException
     */
    public abstract boolean existAttributeByCodeAndDescription(String code,
                                                               String description,
                                                               String language) throws PumaPersistenceException;

    /**
     * check if an attribute value by code and value exists or not
     * @param code the code
     * @param value the value to find
     * @param language the language to check
     * @return
     * @throws PumaPersistenceException
     */
    public abstract boolean existAttributeByCodeAndLanguage(String code,
                                                            String value,
                                                            String language) throws PumaPersistenceException;

    /**
     * remove an attribute value
     * @param code the code
     * @param indexedValue the index
     * @param language the language to check
     * @param value the value
     * @throws PumaPersistenceException
     */
    public abstract void removeAttributeValue(String code, String indexedValue,
                                              String language,
                                              String value) throws PumaPersistenceException;

    /**
     * get an attribute
     * @param code the code
     * @param indexedValue the index
     * @param language the language to check
     * @param value the value
     * @return
     * @throws PumaFinderException
     */
    public abstract AttributeValue getAttributeValue(String code,
                                                     String indexedValue,
                                                     String language,
                                                     String value) throws PumaFinderException;

    /**
     * indicates if a password has expored or not
     * @param userDn the user dn
     * @return true if expired
     */
    public abstract boolean hasPasswordExpired(String userDn);

    /**
     * get active messages
     * @return active messages
     */
    public abstract Collection getActiveMessages();

    /**
     * get all messages
     * @return the messages
     */
    public abstract Collection getMessages();

    /**
     * add a message
     * @param message the message to be added
     * @throws PumaPersistenceException
     */
    public abstract void addMessage(Message message) throws PumaPersistenceException;

    /**
     * update a message
     * @param message the message to be updated
     * @throws PumaPersistenceException
     */
    public abstract void updateMessage(Message message) throws PumaPersistenceException;

    /**
     * get the complete list of domain servers
     * @return
     */
    public abstract List getDomainServerList();

    /**
     * gets domain server
     * @param name the sever nae do find
     * @return the sever found
     * @throws PumaFinderException
     */
    public abstract DomainServer getDomainServer(String name) throws PumaFinderException;

    /**
     * create Domain Server
     * @param server the Domain Server
     * @throws PumaPersistenceException
     */
    public abstract void createDomainServer(DomainServer server) throws PumaPersistenceException;

    /**
     * store domain Server
     * @param server the domain server
     * @throws PumaPersistenceException
     */
    public abstract void storeDomainServer(DomainServer server) throws PumaPersistenceException;

    /**
     * remove a Domain Server
     * @param server the Domain Server
     * @throws PumaPersistenceException
     */
    public abstract void removeDomainServer(DomainServer server) throws PumaPersistenceException;

    /**
     * remove a message
     * @param id the message id
     * @throws PumaPersistenceException
     */
    public abstract void removeMessage(long id) throws PumaPersistenceException;

    /**
     * get the message indicates by an id
     * @param id the id
     * @return
     * @throws PumaFinderException
     */
    public abstract Message getMessage(long id) throws PumaFinderException;

    /**
     * performs the autoregistration of a user
     * @param user the user to register
     * @param locale the locale
     * @throws MessagingException
     * @throws PumaPersistenceException
     */
    public abstract void autoRegistration(User user,
                                          Locale locale) throws MessagingException,
                                                                PumaPersistenceException;

    /**
     * performs the autoregistration of a user
     * @param user the user to register
     * @param templateKey
     * @param subject
     * @throws MessagingException
     * @throws PumaPersistenceException
     */
    public abstract void autoRegistration(User user, String templateKey,
                                          String subject) throws MessagingException,
                                                                 PumaPersistenceException;

    /**
     * performs the autovalidazione of a previously registered user
     * @param aCode the validation code
     * @throws SystemException
     */
    public abstract boolean autoValidate(int aCode) throws SystemException;

    /**
     * changes the password of a PUMA user
     * @param dn the puma dn of the user to change the password
     * @param oldPassword the old password
     * @param newPassword the new password
     * @param confirmPassword the casrt new password
     * @throws PumaFinderException
     * @throws PumaPersistenceException
     */
    public abstract void changePassword(String dn, String oldPassword,
                                        String newPassword,
                                        String confirmPassword) throws PumaFinderException,
                                                                       PumaPersistenceException;

    /**
     * changes the password of a PUMA user
     * @param dn the puma dn of the user to change the password
     * @param oldPassword the old password
     * @param newPassword the new password
     * @param confirmPassword the casrt new password
     * @param locale
     * @throws PumaFinderException
     * @throws PumaPersistenceException
     */
    public abstract void changePassword(String dn, String oldPassword,
                                        String newPassword,
                                        String confirmPassword,
                                        Locale locale) throws PumaFinderException,
                                                              PumaPersistenceException;

    /**
     * set a new password to a user
     * @param newDn
     * @param newPassword
     * @param confirmPassword
     */
    public abstract void newPassword(String newDn, String newPassword,
                                     String confirmPassword) throws PumaFinderException,
                                                                    PumaPersistenceException;

    /**
     * verify if a password si editable by a pspecific user
     * @param dn
     * @return
     */
    public abstract boolean isPasswordEditable(String dn);

    /**
     * register and access history fro a specifif userdn and password validity
     * @param userDn
     * @param validPassword
     * @param ip
     * @throws PumaPersistenceException
     */
    public abstract void addAccessHistory(String userDn, boolean validPassword,
                                          String ip) throws PumaPersistenceException;

    /**
     * register and access history fro a specifif userdn and password validity
     * @param userDn
     * @param validPassword
     * @param ip
     * @param details
     * @throws PumaPersistenceException
     */
    public abstract void addAccessHistory(String userDn, boolean validPassword,
                                          String ip, String details) throws PumaPersistenceException;


    /**
     * add a user or group for impersonification on realuser
     *
     * @param realUserDn
     * @param userDn
     * @param groupDn
     * @throws PumaPersistenceException
     */
    public abstract void addImpersonification(String realUserDn, String userDn,
                                              String groupDn) throws PumaPersistenceException;

    /**
     * remove a user or group for impersonification on realuser
     *
     * @param realUserDn
     * @param userDn
     * @param groupDn
     * @throws PumaPersistenceException
     */
    public abstract void removeImpersonification(String realUserDn,
                                                 String userDn,
                                                 String groupDn) throws PumaPersistenceException;

    /**
     * remove all users and groups for impersonification on realuser
     *
     * @param realUserDn
     * @throws PumaPersistenceException
     */
    public abstract void removeAllImpersonifications(String realUserDn) throws PumaPersistenceException;

    /**
     * get list of user allowed to be impersonificated by realUSerDn
     *
     * @param realUserDn
     * @return
     */
    public abstract List<User> getImpersonificationUsers(String realUserDn);

    /**
     * Get list on groups impersonificated by realUserDn
     *
     * @param realUserDn
     * @return
     */
    public abstract List<Group> getImpersonificationGroups(String realUserDn);

    /**
     * Logs an impersonification
     *
     * @param realUserDn
     * @param loggedUserDn
     * @param success
     * @throws PumaPersistenceException
     */
    public abstract void addImpersonificationLog(String realUserDn,
                                                 String loggedUserDn,
                                                 boolean success) throws PumaPersistenceException;

    /**
     * get a list of impersonification logs object by real user dn
     *
     * @param realUserDn
     * @return
     */
    public abstract List<ImpersonificationLog> getImpersonificationLogByRealUser(String realUserDn);

    /**
     * get a list of impersonification logs object by logged user dn
     *
     * @param loggedUserDn
     * @return
     */
    public abstract List<ImpersonificationLog> getImpersonificationLogByLoggedUser(String loggedUserDn);

    /**
     * Check if real user can impersonificate loggedUser
     *
     * @param realUserDn
     * @param loggedUserDn
     * @return true if real user is allowed to impersonificate loggedUser
     */
    public abstract boolean canImpersonificate(String realUserDn,
                                               String loggedUserDn);

    /**
     * generete an authCode for userDn
     * @param userDn
     * @param expiration
     * @return
     */
    public abstract String createAuthCode(String userDn, Date expiration);

    /**
     * remeve all expired codes
     * @return
     */
    public abstract String cleanAuthCode();

    /**
     * get user dn associated to authcode
     * @param authCode
     * @return
     */
    public abstract String resolveAuthCode(String authCode);

    /**
     * Check if dlast time the password has been reset has reached archtyped password duration
     * @param userDn
     * @return
     */
    public abstract boolean hasPasswordReachedMinDuration(String userDn);

    /**
     * disable the users inactive for the given number of days
     * @param numberDays the number of days
     * @return the number of disabled users
     */
    public abstract int disableInactiveUser(int numberDays);
}
