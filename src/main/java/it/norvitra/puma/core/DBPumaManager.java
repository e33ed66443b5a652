/*
 * Keeps users, groups, roles, permissions, attribute values, domain servers, tickets, messages,
 * impersonation grants and auth codes in database tables whose names and columns come from the
 * configuration map given to the constructor. Construction must come first: it resolves a JNDI
 * DataSource or loads a JDBC driver, trims the column names into fields and reads the extra user
 * and group columns from table metadata. Most methods then open a connection through
 * getConnection, concatenate configured names into SQL, bind values as parameters and close
 * everything in finally. Login checks chain lockout release, authentication, counter updates,
 * access history and lockout, and static helpers render FreeMarker mail.
 */
package it.norvitra.puma.core;

import freemarker.template.Configuration;
import freemarker.template.DefaultObjectWrapper;
import freemarker.template.Template;
import freemarker.template.TemplateException;
import it.norvitra.lib.MailSender;
import it.norvitra.lib.exception.SystemException;
import java.io.IOException;
import java.io.StringWriter;
import java.security.SecureRandom;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.text.MessageFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.ResourceBundle;
import java.util.Set;
import java.util.UUID;
import java.util.Vector;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import javax.mail.MessagingException;
import javax.naming.InitialContext;
import javax.naming.NamingException;
import javax.sql.DataSource;
import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.commons.mail.EmailException;
import org.apache.commons.mail.HtmlEmail;
import org.apache.commons.mail.MultiPartEmail;

/**
 * Apart from the configuration map, the trimmed column names and the cached extra-attribute
 * arrays, instances hold no per-call state: connections, statements and result sets are locals of
 * each method, opened and released within the call.
 */
public class DBPumaManager implements PumaManager {

    private static final Log LOG = LogFactory.getLog(DBPumaManager.class);

    /** Puma enviorment, used to read database mapping */
    protected Map enviorment;
    /**
     * Extra user columns: every column of the user table that is not one of the ten basic columns
     * named in getUserAttributes, lower-cased. Used as the default select list and as the set of
     * columns written by storeUser and createUser, which skip a column named id.
     */
    protected String[] userAttributes;
    protected String[] systemUserAttributes;
    /** Group attributes */
    protected String[] groupAttributes;
    protected String[] roleAttributes;
    /**
     * Connection source; null in driver mode, where getConnection falls back to DriverManager.
     * setDataSource replaces it after construction.
     */
    protected DataSource dataSource;

    /**
     * Trimmed user table name; it is concatenated straight into SQL, so it must be an identifier
     * the database accepts as written.
     */
    protected String userTable;
    /** Group table name. */
    protected String groupTable;
    /**
     * Link table between users and groups; queries join it on the columns named by userDn and
     * groupDn, so it must carry columns with exactly those names.
     */
    protected String userGroupTable;
    /**
     * Column holding the user key. The same name is used as a column in the link table and in the
     * user-permission table, and the searches order by it so that paging sees a stable row order.
     */
    protected String userDn;
    /** Column with groupdn */
    protected String groupDn;
    /** Columns with full name */
    protected String userFullName;

    /**
     * Column matched against Permission.getCompany(); permissionP2 takes the division and
     * permissionP3 the area, in every permission filter and in the permission tables.
     */
    protected String permissionP1;
    /** Permission attribute P2 */
    protected String permissionP2;
    /** Permission attribute P3 */
    protected String permissionP3;
    /**
     * Parsed from the "permission" setting; when false, every permission filter is skipped even if
     * a non-null permission collection is passed, so searches return all rows that match the
     * search values.
     */
    protected boolean permission;

    /**
     * Column that stores the digest produced by PasswordEncoder.digest with passwordDigest;
     * storeUser and createUser write it and addPasswordHistory copies it into the history table.
     */
    protected String userPassword;
    /** User creation date */
    protected String userCreated;
    /** Number of logins */
    protected String userLoginCounter;
    /**
     * Timestamp of the last password change. storeUser and createUser write the current time, or
     * the epoch day when a change is forced; hasPasswordExpired and hasPasswordReachedMinDuration
     * read it.
     */
    protected String userPasswordChanged;
    /**
     * Flag column written as the text "1" or "0"; getUser maps every value other than "0", null
     * included, to true, and hasPasswordExpired treats any value other than '1' as exempt from
     * expiry.
     */
    protected String userPasswordExpire;
    /** User disabled */
    protected String userDisabled;
    /**
     * Holds a DisabledReason value; the lockout logic re-enables a user only when it equals
     * TOO_MANY_WRONG_PASSWORD, and disableInactiveUser writes INACTIVITY.
     */
    protected String userDisabledReason;
    /** Last login date */
    protected String userLastLogin;

    /** User ticket table */
    protected String userTicketTable;
    /**
     * Ticket columns for password, date, owning user dn and numeric id; the id is bound as a
     * double both when a ticket is created and when it is read back.
     */
    protected String userTicketPassword;
    protected String userTicketDate;
    protected String userTicketUserid;
    protected String userTicketId;

    /**
     * Algorithm name handed to PasswordEncoder.digest whenever a plain password is turned into its
     * stored form, including when a new password is compared with the history table.
     */
    protected String passwordDigest;
    /** Group full name column */
    protected String groupFullName;

    /**
     * Password checker built from the same map and DataSource; checkUser and checkUserWithFeedback
     * delegate to it.
     */
    protected Autheticator authenticator;

    /**
     * One FreeMarker configuration shared by every instance and by the static sendEmail methods;
     * templates are resolved on the classpath relative to its root, so template names start with
     * resources/.
     */
    private static Configuration freeMarkerConfiguration = new Configuration();
    static {
        freeMarkerConfiguration.setObjectWrapper(new DefaultObjectWrapper()); 
        freeMarkerConfiguration.setClassForTemplateLoading(DBPumaManager.class, "/");
    }
    
    /**
     * Equivalent to passing a null DataSource, so the connection source is taken from the map.
     */
    public DBPumaManager(HashMap enviroment) {
        this(enviroment, null);
    }

    /**
     * Every column key read below is trimmed without a null check, so each must be present in the
     * map or construction fails with NullPointerException. The attribute lists computed at the end
     * run SELECT * against the user and group tables, so the database must already be reachable
     * here.
     */
    public DBPumaManager(HashMap enviroment, DataSource dataSourceParam) {
        this.enviorment = enviroment;
        this.dataSource = dataSourceParam;
        // With no DataSource given, jdbc.driverclass wins: the driver class is loaded and
        // dataSource stays null, so getConnection later uses DriverManager with jdbc.url,
        // jdbc.user and jdbc.password. Only without a driver class is jdbc.datasource looked up
        // under java:comp/env/.
        if (dataSource == null) {
            try {
                if (enviroment.containsKey("jdbc.driverclass")) {
                    Class.forName((String) enviroment.get("jdbc.driverclass"));
                } else {
                    InitialContext context = new InitialContext();
                    dataSource = (DataSource) context.lookup("java:comp/env/" + (String) enviroment.get("jdbc.datasource"));
                }
            } catch (NamingException e) {
                // Lookup and class-loading failures become unchecked exceptions, so a
                // misconfigured map stops construction before any field is set.
                throw new RuntimeException("Can't get datasource " + (String) enviroment.get("jdbc.datasource") + ".", e);
            } catch (ClassNotFoundException e) {
                throw new RuntimeException("Can't find class " + (String) enviroment.get("jdbc.driverclass") + ".", e);
            }
        } 
        // Created before the column fields are read, with the DataSource as resolved above, which
        // is null in driver mode.
        this.authenticator = new Autheticator(enviroment, dataSource);
        this.userTable = ((String) enviroment.get("user.table")).trim();
        this.groupTable = ((String) enviroment.get("group.table")).trim();
        this.userGroupTable = ((String) enviroment.get("usergroup.table")).trim();
        this.userTicketTable = ((String) enviroment.get("userticket.table")).trim();
        this.userDn = ((String) enviroment.get("user.dn")).trim();
        this.groupDn = ((String) enviroment.get("group.dn")).trim();
        this.userFullName = ((String) enviroment.get("user.fullName")).trim();
        this.userPassword = ((String) enviroment.get("user.password")).trim();
        this.userTicketPassword = ((String) enviroment.get("userticket.password")).trim();
        this.userTicketDate = ((String) enviroment.get("userticket.date")).trim();
        this.userTicketUserid = ((String) enviroment.get("userticket.userid")).trim();
        this.userTicketId = ((String) enviroment.get("userticket.ticket")).trim();
        this.permissionP1 = ((String) enviroment.get("permission.p1")).trim();
        this.permissionP2 = ((String) enviroment.get("permission.p2")).trim();
        this.permissionP3 = ((String) enviroment.get("permission.p3")).trim();
        // Boolean.valueOf accepts only "true" in any letter case; any other text turns permission
        // filtering off.
        this.permission = Boolean.valueOf(((String) enviroment.get("permission")).trim()).booleanValue();
        this.userLoginCounter = ((String) enviroment.get("user.logincounter")).trim();
        this.userPasswordChanged = ((String) enviroment.get("user.passwordchanged")).trim();
        this.userPasswordExpire = ((String) enviroment.get("user.passwordexpire")).trim();
        this.userDisabled = ((String) enviroment.get("user.disabled")).trim();
        this.userDisabledReason = ((String) enviroment.get("user.disabledreason")).trim();
        this.userLastLogin = ((String) enviroment.get("user.lastlogin")).trim();
        this.userCreated = ((String) enviroment.get("user.created")).trim();
        this.groupFullName = ((String) enviroment.get("group.fullName")).trim();
        // The cached arrays are still null here, so getUserAttributes and getGroupAttributes
        // compute them from table metadata, each opening its own connection; later calls return
        // the cached arrays.
        this.userAttributes = getUserAttributes();
        this.groupAttributes = getGroupAttributes();
        this.passwordDigest = ((String) enviroment.get("password.digest")).trim();
        LOG.debug("Puma Manager initialized.");
    }

    /**
     * The precedence here matches the constructor: a DataSource, given or looked up under
     * "jdbc.datasource", first, then "jdbc.driverclass". With neither no connection is possible.
     */
    protected Connection getConnection() {
        // Returns a new connection on every call; the caller owns it and must release it, which
        // the methods here do with closeConnection in finally.
        try {
            if (dataSource == null && enviorment.containsKey("jdbc.driverclass")) {
                return DriverManager.getConnection((String) enviorment.get("jdbc.url"), (String) enviorment.get("jdbc.user"), (String) enviorment.get("jdbc.password"));
            } else if (dataSource != null) {
                return dataSource.getConnection();
            } else {
                // Reached only when there is no DataSource and no driver class in the map.
                throw new RuntimeException("Define enviorment variables before using Puma Manager.");
            }
        } catch (SQLException e) {
            throw new RuntimeException("Can't get connection to " + (String) enviorment.get("jdbc.url") + ".", e);
        }
    }

    /**
     * The close helpers ignore SQLException so cleanup in finally never replaces the exception the
     * method is already throwing; null arguments are skipped, which lets finally blocks pass
     * resources that were never opened.
     */
    protected void closeConnection(Connection con) {
        try {
            if (con != null) {
                con.close();
                con = null;
            }
        } catch (SQLException e) {
        }
    }

    /**
     * Used by autoRegistration after a failure; rollback errors are ignored so the original
     * failure is the one reported.
     */
    protected void roolbackConnection(Connection con) {
        try {
            if (con != null) {
                con.rollback();
            }
        } catch (SQLException e) {
        }
    }

    protected void closeStatement(Statement stmt) {
        try {
            if (stmt != null) {
                stmt.close();
                stmt = null;
            }
        } catch (SQLException e) {
        }
    }

    protected void closeResultSet(ResultSet rs) {
        try {
            if (rs != null) {
                rs.close();
                rs = null;
            }
        } catch (SQLException e) {
        }
    }
    
    /**
     * Delegates with an empty search map, so only the permission filter, when applied, narrows the
     * result.
     */
    @Override
    public Collection getUsers(Collection userPermissions, String[] attributes, int offset, int maxresult) {
        return this.getUsers(userPermissions, attributes, new HashMap(), offset, maxresult);
    }

    /**
     * Delegates with the cached extra user columns as the select list.
     */
    @Override
    public Collection getUsers(Collection userPermissions, Map searchParams, int offset, int maxresult) {
        return this.getUsers(userPermissions, userAttributes, searchParams, offset, maxresult);
    }
    
    /**
     * Builds one statement around a derived table T. The first branch selects users whose own
     * permission columns match; when permissions apply, a UNION branch adds users who belong,
     * through the link table, to a group whose permission columns match. Placeholders are bound in
     * the order they were appended: search values and permissions for the first branch, then
     * search values and permissions again for the second. UNION and the outer DISTINCT keep a user
     * matched by both branches once, and the rows are then paged in memory.
     */
    @Override
    public Collection getUsers(Collection userPermissions, String[] attributes, Map searchParams, int offset, int maxresult) {
        Connection con = null;
        PreparedStatement stmt = null;
        ResultSet rs = null;
        Collection users = new ArrayList();
        StringBuffer query = new StringBuffer();
        try {
            // Every search key is concatenated into the SQL as a column name, so the keys are
            // checked against the configured user columns before any text is built; an unknown key
            // raises IllegalArgumentException.
            checkSearchColumns(searchParams);
            // The outer select names the same columns as the inner branches, unqualified, because
            // T exposes them under their plain names.
            query.append("SELECT distinct " + userDn + ", " + userFullName);
            query.append(", " + userLoginCounter + ", " + userPasswordChanged + ", " + userDisabled + ", " + userDisabledReason);
            query.append(", " + userLastLogin + ", " + userCreated);
            for (int i = 0; i < attributes.length; i++) {
                query.append(", " + attributes[i]);
            }
            query.append(" FROM (");
            query.append("SELECT U." + userDn + ", U." + userFullName);
            query.append(", U." + userLoginCounter + ", U." + userPasswordChanged + ", U." + userDisabled + ", U." + userDisabledReason);
            query.append(", U." + userLastLogin + ", U." + userCreated);
            for (int i = 0; i < attributes.length; i++) {
                query.append(", U." + attributes[i]);
            }
            query.append(" FROM " + userTable + " U");
            // WHERE 1 = 1 lets every search filter be appended as an AND term without tracking
            // whether it is the first one.
            query.append(" WHERE 1 = 1");
            Iterator iter = searchParams.keySet().iterator();
            while (iter.hasNext()) {
                String key = (String) iter.next();
                // The literal keys logincounter and disabled are compared for equality and later
                // bound with setInt; any other key becomes a case-insensitive substring match.
                // Example: {fullname="Ros"} adds lower(U.fullname) like ? bound to %ros%.
                if ("logincounter".equals(key) || "disabled".equals(key)) {
                    query.append(" AND U." + key + " = ? ");
                } else {
                    query.append(" AND lower(U." + key + ") like ?");
                }
            }
            // The permission block opens with 1 = 0 so each permission can be added as an OR term;
            // an empty collection therefore matches nobody. A "*" field becomes 1 = 1 and gets no
            // placeholder. Example: one permission (C1, *, A2) yields AND (1 = 0 OR (U.p1 = ? AND
            // 1 = 1 AND U.p3 = ?)) with two values to bind.
            if (userPermissions != null && permission) {
                query.append(" AND (1 = 0");
                Iterator iter1 = userPermissions.iterator();
                while (iter1.hasNext()) {
                    Permission upermission = (Permission) iter1.next();
                    query.append(" OR ");
                    if ("*".equals(upermission.getCompany())) {
                        query.append("(1 = 1 ");
                    } else {
                        query.append("(U." + permissionP1 + " = ? ");
                    }
                    if ("*".equals(upermission.getDivision())) {
                        query.append("AND 1 = 1 ");
                    } else {
                        query.append("AND U." + permissionP2 + " = ? ");
                    }
                    if ("*".equals(upermission.getArea())) {
                        query.append("AND 1 = 1)");
                    } else {
                        query.append("AND U." + permissionP3 + " = ?)");
                    }
                }
                query.append(")");
            }
            // Second branch: G is the user table again, UG the link table and GG the group table;
            // the permission columns are read from the group, so users gain visibility through any
            // group they belong to.
            if (userPermissions != null && permission) {
                query.append(" UNION ");
                query.append("SELECT G." + userDn + ", G." + userFullName);
                query.append(", G." + userLoginCounter + ", G." + userPasswordChanged + ", G." + userDisabled + ", G." + userDisabledReason);
                query.append(", G." + userLastLogin + ", G." + userCreated);
                for (int i = 0; i < attributes.length; i++) {
                    query.append(", G." + attributes[i]);
                }
                query.append(" FROM " + userTable + " G, ");
                query.append(userGroupTable + " UG, ");
                query.append(groupTable + " GG ");
                // The two equalities tie each user row to its link rows and each link row to its
                // group row.
                query.append(" WHERE UG." + userDn + " = G." + userDn + " AND UG." + groupDn + " = GG." + groupDn);
                Iterator iter1 = searchParams.keySet().iterator();
                while (iter1.hasNext()) {
                    String key = (String) iter1.next();
                    if ("logincounter".equals(key) || "disabled".equals(key)) {
                        query.append(" AND G." + key + " = ? ");
                    } else {
                        query.append(" AND lower(G." + key + ") like ?");
                    }
                }
                query.append(" AND (1 = 0");
                Iterator iter2 = userPermissions.iterator();
                while (iter2.hasNext()) {
                    Permission upermission = (Permission) iter2.next();
                    query.append(" OR ");
                    if ("*".equals(upermission.getCompany())) {
                        query.append("(1 = 1 ");
                    } else {
                        query.append("(GG." + permissionP1 + " = ? ");
                    }
                    if ("*".equals(upermission.getDivision())) {
                        query.append("AND 1 = 1 ");
                    } else {
                        query.append("AND GG." + permissionP2 + " = ? ");
                    }
                    if ("*".equals(upermission.getArea())) {
                        query.append("AND 1 = 1)");
                    } else {
                        query.append("AND GG." + permissionP3 + " = ?)");
                    }
                }
                query.append(")");
            }

            // Ordering by the key column gives a stable row order, which the offset skipping below
            // relies on.
            query.append(") T ORDER BY " + userDn + " ASC");
            con = getConnection();
            // A scroll-insensitive cursor is requested; the paging itself only moves forward with
            // next().
            stmt = con.prepareStatement(query.toString(), java.sql.ResultSet.TYPE_SCROLL_INSENSITIVE, java.sql.ResultSet.CONCUR_READ_ONLY);
            // p is the running placeholder index; every ? appended above must be matched by
            // exactly one bind below, in the same order, or values land on the wrong conditions.
            int p = 1;
            Iterator iter1 = searchParams.keySet().iterator();
            while (iter1.hasNext()) {
                String key = (String) iter1.next();
                if ("logincounter".equals(key) || "disabled".equals(key)) {
                    // The value must be numeric text; Integer.parseInt throws
                    // NumberFormatException otherwise, and nothing here catches it.
                    stmt.setInt(p++, Integer.parseInt((String) searchParams.get(key)));
                } else {
                    // Lower-casing the value and wrapping it in % mirrors the lower(column) like ?
                    // condition built above.
                    stmt.setString(p++, "%" + ((String) searchParams.get(key)).toLowerCase() + "%");
                }
            }
            // Binding order for the UNION case: first-branch permissions, then the search values
            // again for the second branch, then the permissions again for the group columns.
            // Example: two search keys and one permission with all three fields set bind 2 + 3 + 2
            // + 3 = 10 values.
            if (userPermissions != null && permission) {
                Iterator iter2 = userPermissions.iterator();
                while (iter2.hasNext()) {
                    Permission upermission = (Permission) iter2.next();
                    if (!"*".equals(upermission.getCompany())) {
                        stmt.setString(p++, upermission.getCompany());
                    }
                    if (!"*".equals(upermission.getDivision())) {
                        stmt.setString(p++, upermission.getDivision());
                    }
                    if (!"*".equals(upermission.getArea())) {
                        stmt.setString(p++, upermission.getArea());
                    }
                }
                Iterator iter3 = searchParams.keySet().iterator();
                while (iter3.hasNext()) {
                    String key = (String) iter3.next();
                    if ("logincounter".equals(key) || "disabled".equals(key)) {
                        stmt.setInt(p++, Integer.parseInt((String) searchParams.get(key)));
                    } else {
                        stmt.setString(p++, "%" + ((String) searchParams.get(key)).toLowerCase() + "%");
                    }
                }
                Iterator iter4 = userPermissions.iterator();
                while (iter4.hasNext()) {
                    Permission upermission = (Permission) iter4.next();
                    if (!"*".equals(upermission.getCompany())) {
                        stmt.setString(p++, upermission.getCompany());
                    }
                    if (!"*".equals(upermission.getDivision())) {
                        stmt.setString(p++, upermission.getDivision());
                    }
                    if (!"*".equals(upermission.getArea())) {
                        stmt.setString(p++, upermission.getArea());
                    }
                }
            }
            rs = stmt.executeQuery();
            // skip the rows before the requested page
            if (offset != 0) {
                for (int o = 0; o < offset; o++) {
                    rs.next();
                }
            }
            int count = 0;
            // A row is read before the count is tested, so at least one user is returned while
            // rows remain. With maxresult 3 and ten rows after the offset, count reaches 3 and
            // three users come back; a maxresult of 0 or 1 yields at most one user.
            do {
                if (!rs.next()) {
                    return users;
                }
                // The user is built with the requested attribute names, and each attribute is
                // filled from the column of the same name.
                User user = new User(attributes);
                user.setDn(rs.getString(userDn));
                user.setFullName(rs.getString(userFullName));
                user.setLastLogin(rs.getTimestamp(userLastLogin));
                user.setLoginCounter(rs.getInt(userLoginCounter));
                // Any non-zero value in the disabled column means disabled.
                user.setDisabled(rs.getInt(userDisabled) != 0);
                user.setDisabledReason(rs.getString(userDisabledReason));
                user.setPasswordChanged(rs.getTimestamp(userPasswordChanged));
                user.setCreated(rs.getTimestamp(userCreated));
                for (int i = 0; i < attributes.length; i++) {
                    user.set(attributes[i], rs.getString(attributes[i]));
                }
                users.add(user);
            } while (++count < maxresult);
            return users;
        } catch (SQLException e) {
            throw new RuntimeException("Can't get users using search.", e);
        } finally {
            closeResultSet(rs);
            closeStatement(stmt);
            closeConnection(con);
        }
    }

    /**
     * COUNT over the entity column counts every value row whose entity is not null; the trailing
     * return 0 is reached only if the count query yields no row.
     */
    @Override
    public int countAttributeValue() {
        Connection con = null;
        PreparedStatement pstmt = null;
        ResultSet rs = null;
        try {
            String valueTable = (String) enviorment.get("value.table");
            String valueEntity = (String) enviorment.get("value.entity");
            StringBuffer sb = new StringBuffer();
            sb.append("SELECT COUNT(" + valueEntity + ") AS tot");
            sb.append(" FROM " + valueTable);
            con = getConnection();
            pstmt = con.prepareStatement(sb.toString());
            rs = pstmt.executeQuery();
            if (rs.next()) {
                return rs.getInt("tot");
            }
        } catch (SQLException ex) {
            throw new RuntimeException("Can't count attribute values.", ex);
        } finally {
            closeResultSet(rs);
            closeStatement(pstmt);
            closeConnection(con);
        }
        return 0;
    }

    /**
     * Same query shape and binding order as the search in getUsers, but selecting only the user
     * key. UNION removes duplicate keys, so a user matched both directly and through a group is
     * counted once and the total agrees with the rows getUsers pages through.
     */
    @Override
    public int countUsers(Collection userPermissions, Map searchParams) {
        Connection con = null;
        PreparedStatement stmt = null;
        ResultSet rs = null;
        try {
            checkSearchColumns(searchParams);
            StringBuffer query = new StringBuffer();
            query.append("SELECT COUNT(" + userDn + ") AS tot");
            query.append(" FROM (");
            query.append("SELECT U." + userDn);
            query.append(" FROM " + userTable + " U");
            query.append(" WHERE 1 = 1");
            Iterator iter = searchParams.keySet().iterator();
            while (iter.hasNext()) {
                String key = (String) iter.next();
                if ("logincounter".equals(key) || "disabled".equals(key)) {
                    query.append(" AND U." + key + " = ? ");
                } else {
                    query.append(" AND lower(U." + key + ") like ?");
                }
            }
            if (userPermissions != null && permission) {
                query.append(" AND (1 = 0");
                Iterator iter1 = userPermissions.iterator();
                while (iter1.hasNext()) {
                    Permission upermission = (Permission) iter1.next();
                    query.append(" OR ");
                    if ("*".equals(upermission.getCompany())) {
                        query.append("(1 = 1 ");
                    } else {
                        query.append("(U." + permissionP1 + " = ? ");
                    }
                    if ("*".equals(upermission.getDivision())) {
                        query.append("AND 1 = 1 ");
                    } else {
                        query.append("AND U." + permissionP2 + " = ? ");
                    }
                    if ("*".equals(upermission.getArea())) {
                        query.append("AND 1 = 1)");
                    } else {
                        query.append("AND U." + permissionP3 + " = ?)");
                    }
                }
                query.append(")");
            }
            if (userPermissions != null && permission) {
                query.append(" UNION ");
                query.append("SELECT G." + userDn);
                query.append(" FROM " + userTable + " G, ");
                query.append(userGroupTable + " UG, ");
                query.append(groupTable + " GG ");
                query.append(" WHERE UG." + userDn + " = G." + userDn + " AND UG." + groupDn + " = GG." + groupDn);
                Iterator iter1 = searchParams.keySet().iterator();
                while (iter1.hasNext()) {
                    String key = (String) iter1.next();
                    if ("logincounter".equals(key) || "disabled".equals(key)) {
                        query.append(" AND G." + key + " = ? ");
                    } else {
                        query.append(" AND lower(G." + key + ") like ?");
                    }
                }
                query.append(" AND (1 = 0");
                Iterator iter2 = userPermissions.iterator();
                while (iter2.hasNext()) {
                    Permission upermission = (Permission) iter2.next();
                    query.append(" OR ");
                    if ("*".equals(upermission.getCompany())) {
                        query.append("(1 = 1 ");
                    } else {
                        query.append("(GG." + permissionP1 + " = ? ");
                    }
                    if ("*".equals(upermission.getDivision())) {
                        query.append("AND 1 = 1 ");
                    } else {
                        query.append("AND GG." + permissionP2 + " = ? ");
                    }
                    if ("*".equals(upermission.getArea())) {
                        query.append("AND 1 = 1)");
                    } else {
                        query.append("AND GG." + permissionP3 + " = ?)");
                    }
                }
                query.append(")");
            }
            query.append(") T");
            con = getConnection();
            stmt = con.prepareStatement(query.toString());
            int p = 1;
            Iterator iter1 = searchParams.keySet().iterator();
            while (iter1.hasNext()) {
                String key = (String) iter1.next();
                if ("logincounter".equals(key) || "disabled".equals(key)) {
                    stmt.setInt(p++, Integer.parseInt((String) searchParams.get(key)));
                } else {
                    stmt.setString(p++, "%" + ((String) searchParams.get(key)).toLowerCase() + "%");
                }
            }
            if (userPermissions != null && permission) {
                Iterator iter2 = userPermissions.iterator();
                while (iter2.hasNext()) {
                    Permission upermission = (Permission) iter2.next();
                    if (!"*".equals(upermission.getCompany())) {
                        stmt.setString(p++, upermission.getCompany());
                    }
                    if (!"*".equals(upermission.getDivision())) {
                        stmt.setString(p++, upermission.getDivision());
                    }
                    if (!"*".equals(upermission.getArea())) {
                        stmt.setString(p++, upermission.getArea());
                    }
                }
                Iterator iter3 = searchParams.keySet().iterator();
                while (iter3.hasNext()) {
                    String key = (String) iter3.next();
                    if ("logincounter".equals(key) || "disabled".equals(key)) {
                        stmt.setInt(p++, Integer.parseInt((String) searchParams.get(key)));
                    } else {
                        stmt.setString(p++, "%" + ((String) searchParams.get(key)).toLowerCase() + "%");
                    }
                }
                Iterator iter4 = userPermissions.iterator();
                while (iter4.hasNext()) {
                    Permission upermission = (Permission) iter4.next();
                    if (!"*".equals(upermission.getCompany())) {
                        stmt.setString(p++, upermission.getCompany());
                    }
                    if (!"*".equals(upermission.getDivision())) {
                        stmt.setString(p++, upermission.getDivision());
                    }
                    if (!"*".equals(upermission.getArea())) {
                        stmt.setString(p++, upermission.getArea());
                    }
                }
            }
            // An aggregate without GROUP BY returns one row, so no match gives tot = 0.
            rs = stmt.executeQuery();
            if (rs.next()) {
                return rs.getInt("tot");
            }
        } catch (SQLException e) {
            throw new RuntimeException("Can't count users.", e);
        } finally {
            closeResultSet(rs);
            closeStatement(stmt);
            closeConnection(con);
        }
        return 0;
    }

    /**
     * Stops at the first key that is not a known column; the exception message names that key.
     */
    private void checkSearchColumns(Map searchParams) {
        Iterator iter = searchParams.keySet().iterator();
        while (iter.hasNext()) {
            String key = (String) iter.next();
            if (!isSearchColumn(key)) {
                throw new IllegalArgumentException("Unknown search parameter " + key + ".");
            }
        }
    }

    /**
     * Accepts the two literal keys the searches treat as integers, then any configured user column
     * or extra attribute, compared case-insensitively. Example: with the full-name column
     * configured as fullname, the key FullName is accepted.
     */
    private boolean isSearchColumn(String key) {
        if (key == null) {
            return false;
        }
        if ("logincounter".equals(key) || "disabled".equals(key)) {
            return true;
        }
        String[] columns = { userDn, userFullName, userLoginCounter, userPasswordChanged, userPasswordExpire, userDisabled,
                userDisabledReason, userLastLogin, userCreated, permissionP1, permissionP2, permissionP3 };
        for (int i = 0; i < columns.length; i++) {
            if (key.equalsIgnoreCase(columns[i])) {
                return true;
            }
        }
        // Null until the constructor has computed the extra columns; before that only the fixed
        // columns are accepted.
        if (userAttributes != null) {
            for (int i = 0; i < userAttributes.length; i++) {
                if (key.equalsIgnoreCase(userAttributes[i])) {
                    return true;
                }
            }
        }
        return false;
    }

    // API methods

    @Override
    public User getUser(String dn) throws PumaFinderException {
        Connection con = null;
        PreparedStatement stmt = null;
        ResultSet rs = null;
        Boolean useCaseSensitive = Boolean.valueOf((String)enviorment.get("lowercase.enabled"));
        LOG.debug("Lower case enabled: " + useCaseSensitive);
        try {
            StringBuffer query = new StringBuffer();
            query.append(
                "SELECT " + this.userDn +
                ", " + this.userFullName);
            query.append(
                ", " + this.userLoginCounter +
                ", " + this.userPasswordChanged +
                ", " + this.userDisabled +
                ", " + this.userDisabledReason);
            
            // Unlike the search methods, this select also reads the password-expire flag.
            query.append(", " + this.userLastLogin + ", " + this.userCreated+", " + this.userPasswordExpire);
            
            for (int i = 0; i < this.userAttributes.length; i++) {
                query.append(", " + this.userAttributes[i]);
            }
            query.append(
                " FROM " + this.userTable);
            if( useCaseSensitive!=null && !useCaseSensitive.booleanValue()) 
            query.append(
                " WHERE " + this.userDn + " = ?");
            else
            	query.append(
                    " WHERE lower(" + this.userDn + ") = ?");
            LOG.debug("Query getUser " + query.toString());
            con = getConnection();
            stmt = con.prepareStatement(query.toString());
            if( useCaseSensitive!=null && !useCaseSensitive.booleanValue()) 
                stmt.setString(1, dn);
            else
            	stmt.setString(1, dn.toLowerCase());
            rs = stmt.executeQuery();
            // Only the first matching row is used; a lower-cased lookup that matches several rows
            // returns whichever row the database yields first.
            if (rs.next()) {
                User user = new User();
                user.setDn(rs.getString(this.userDn));
                user.setFullName(rs.getString(this.userFullName));
                user.setLastLogin(rs.getTimestamp(this.userLastLogin));
                user.setLoginCounter(rs.getInt(this.userLoginCounter));
                user.setDisabled(rs.getInt(this.userDisabled) != 0);
                user.setDisabledReason(rs.getString(this.userDisabledReason));
                user.setPasswordChanged(rs.getTimestamp(this.userPasswordChanged));
                user.setCreated(rs.getTimestamp(this.userCreated));
                user.setPasswordExpire(!"0".equals(rs.getString(this.userPasswordExpire)));
                for (int i = 0; i < this.userAttributes.length; i++) {
                    user.set(this.userAttributes[i], rs.getString(this.userAttributes[i]));
                }
                return user;
            } else {
                // Thrown inside the try but not an SQLException, so it leaves the method unchanged
                // while finally still closes the resources. The password column is not read, so
                // the returned user carries no password.
                throw new PumaFinderException("Can't find user " + dn + ".");
            }
        } catch (SQLException e) {
        	LOG.error("Errore Sql retrieving User " + dn, e);
            throw new PumaFinderException("Can't retrieve user " + dn + ".", e);
        } finally {
            closeResultSet(rs);
            closeStatement(stmt);
            closeConnection(con);
        }
    }

    /**
     * Make a list of all the domain servers using a query.
     * @return List
     */
    @Override
    public List getDomainServerList() {
        Connection con = null;
        PreparedStatement stmt = null;
        ResultSet rs = null;
        ArrayList domainServerList = new ArrayList();
        try {
            String query =
            		"SELECT name, principal, credential, url, urlsecondary, context, query FROM t_domainserver";
            con = getConnection();
            stmt = con.prepareStatement(query);
            rs = stmt.executeQuery();
            while (rs.next()){
            	DomainServer domainServer = new DomainServer();
            	domainServer.setName(rs.getString("name").trim());
            	domainServer.setPrincipal(rs.getString("principal").trim());
            	domainServer.setCredential(rs.getString("credential").trim());
            	domainServer.setUrl(rs.getString("url").trim());
                if (rs.getString("urlsecondary") != null) {
                    domainServer.setUrlSecondary(rs.getString("urlsecondary").trim());
                }
            	domainServer.setContext(rs.getString("context").trim());
            	domainServer.setQuery(rs.getString("query").trim());
            	domainServerList.add(domainServer);
            }  
            return domainServerList;
        } catch (SQLException ex) {
            throw new SystemException("Can't get DomainServerList", ex);
        } finally {
            closeResultSet(rs);
            closeStatement(stmt);
            closeConnection(con);
        }
    }
    
    /**
     * Search a Domain in the list by his name. 
     * @param name
     * @return DomainServer
     */
    @Override
    public DomainServer getDomainServer(String name) throws PumaFinderException {
    	// Reloads the whole list on each call and returns the first entry whose name equals the
    	// argument exactly, case included; no match raises PumaFinderException.
    	List domainServerList = getDomainServerList();
    	Iterator iter = domainServerList.iterator();
        while (iter.hasNext()) {
        	DomainServer aDomainServer = (DomainServer)iter.next();
            if (aDomainServer.getName().equals(name)) {
            	return aDomainServer;
            }
        }
        throw new PumaFinderException("DomainServer not found with name="+name);       
    }

    /**
     * Remove the Domain from the DB. 
     * @param domainServer
     */
    @Override
    public void removeDomainServer (DomainServer domainServer) throws PumaPersistenceException {
        Connection con = null;
        PreparedStatement stmt = null;
        try {
            StringBuffer query = new StringBuffer();
            query.append(
                "DELETE FROM t_domainserver");
            query.append(
                " WHERE name = ?");            
            con = getConnection();
            stmt = con.prepareStatement(query.toString());    
            stmt.setString(1, domainServer.getName());    
            stmt.executeUpdate();
        } catch (SQLException e) {
            throw new PumaPersistenceException("Can't remove  domain server"  + domainServer.getName(),e);  
        } finally {
            closeStatement(stmt);
            closeConnection(con);
        }
    }
    
    @Override
    public UserTicket getUserTicket(int ticket) throws PumaFinderException {
        Connection con = null;
        PreparedStatement stmt = null;
        ResultSet rs = null;

        try {
            StringBuffer query = new StringBuffer();
            query.append(
                "SELECT " + this.userTicketPassword +
                ", "+this.userTicketUserid);
            query.append(
                " FROM " + this.userTicketTable);
            query.append(
                " WHERE " + this.userTicketId + " = ?");
            con = getConnection();
            stmt = con.prepareStatement(query.toString());
            stmt.setDouble(1, ticket);

            rs = stmt.executeQuery();
            if (rs.next()) {
                UserTicket userticket = new UserTicket();
                userticket.setPassword(rs.getString(this.userTicketPassword));
                userticket.setUserId(rs.getString(this.userTicketUserid));
                userticket.setTicket(ticket);
                return userticket;
            } else {
                throw new PumaFinderException(
                    "Can't find ticket " + ticket + ".");
            }
        } catch (SQLException e) {
            throw new PumaFinderException(
                "Can't retrieve ticket " + ticket + ".",
                e);
        } finally {
            closeResultSet(rs);
            closeStatement(stmt);
            closeConnection(con);
        }
    }

    /**
     * The SET clause follows the user's state, so the placeholder list changes per call: full
     * name; password and change date when a password is set; only the change date when a change is
     * forced; last login when present; login counter when not zero; then disabled, reason, expire
     * flag and every extra attribute except id. The bind sequence below repeats the same tests in
     * the same order, and the dn in WHERE is bound last.
     */
    @Override
    public void storeUser(User user) throws PumaPersistenceException {
        Connection con = null;
        PreparedStatement stmt = null;
        try {
            StringBuffer query = new StringBuffer();
            query.append(
                "UPDATE " + this.userTable);
            query.append(
                " SET " + this.userFullName + " = ?");
            if (user.getPassword() != null
                && !"".equals(user.getPassword())) {
                query.append(", " + this.userPassword + " = ?");
                query.append(", " + this.userPasswordChanged + " = ?");
            } else if (user.isForceChangePassword()) {
                query.append(", " + this.userPasswordChanged + " = ?");
            }
            if (user.getLastLogin() != null) {
                query.append(", " + this.userLastLogin + " = ?");
            }
            // A counter of 0 is never written, so this method cannot reset a stored counter to
            // zero.
            if (user.getLoginCounter() != 0) {
                query.append(", " + this.userLoginCounter + " = ?");
            }
            query.append(", " + this.userDisabled + " = ?");
            query.append(", " + this.userDisabledReason + " = ?");
            query.append(", " + this.userPasswordExpire + " = ?");
            for (int i = 0; i < this.userAttributes.length; i++) {
                // A column named id is skipped here and in the bind loop below, so the two loops
                // stay aligned.
                if(!this.userAttributes[i].equals("id"))
                {
                    query.append(
                    	", " + this.userAttributes[i] + " = ?");
                }
            }
            query.append(
                " WHERE " + this.userDn + " = ?");
            con = getConnection();
            stmt = con.prepareStatement(query.toString());

            int pos = 1;
            stmt.setString(pos++, user.getFullName());
            // The change date is the current time, or the epoch day in the JVM's default time zone
            // when isForceChangePassword is set. That early date is older than any threshold
            // hasPasswordExpired computes, so the stored password counts as changed long ago. If
            // parsing failed, the current time would remain.
            Timestamp passwordChangeDate = new Timestamp(System.currentTimeMillis());
            if (user.isForceChangePassword()) {
				try {
					passwordChangeDate = new Timestamp(new SimpleDateFormat("yyyy-MM-dd").parse("1970-01-01").getTime());
				} catch (ParseException e) {
					LOG.error("Errore nel generare la data di cambio password: "+e.getLocalizedMessage());
				}
			}
            if (user.getPassword() != null
                && !"".equals(user.getPassword())) {
                // The plain password on the caller's User object is replaced by its digest before
                // being bound, so the object holds the stored form after this call.
                user.setPassword(PasswordEncoder.digest(user.getPassword(), this.passwordDigest));
                stmt.setString(pos++, user.getPassword());
                stmt.setTimestamp(pos++, passwordChangeDate);
            } else if (user.isForceChangePassword()) {
                stmt.setTimestamp(pos++, passwordChangeDate);
            }
            if (user.getLastLogin() != null) {
                stmt.setTimestamp(pos++, new Timestamp(user.getLastLogin().getTime()));
            }
            if (user.getLoginCounter() != 0) {
                stmt.setInt(pos++, user.getLoginCounter());
            }
            // Disabled is stored as 1 or 0 and the expire flag as the text "1" or "0", matching
            // how getUser reads them back.
            stmt.setInt(pos++, user.isDisabled() ? 1 : 0);
            stmt.setString(pos++, user.getDisabledReason() );
            stmt.setString(pos++, user.isPasswordExpire()?"1":"0");
            for (int i = 0; i < this.userAttributes.length; i++) {
                if(!this.userAttributes[i].equals("id"))
                {
                	stmt.setString(pos++, (String)user.get(this.userAttributes[i]));
                }
            }
            // Last placeholder, so pos is not advanced. A dn matching no row updates nothing and
            // raises no error.
            stmt.setString(pos, user.getDn());
            stmt.executeUpdate();
        } catch (SQLException e) {
            throw new PumaPersistenceException(
                "Can't update user " + user.getDn() + ".",
                e);
        } finally {
            closeStatement(stmt);
            closeConnection(con);
        }
    }

    /**
     * Opens a connection in its default commit mode, delegates, and closes it; the catch only
     * rethrows.
     */
    @Override
    public void createUser(User user) throws PumaPersistenceException {
        Connection con =getConnection();
        try {
            createUser(
                user,
                con);

        } catch (PumaPersistenceException e) {
            throw e;
        }finally{
            closeConnection(con);
        }
    }

    /**
     * Inserts through the connection it is given and does not close it, so callers such as
     * autoRegistration can run it inside their own transaction. The user's password is replaced by
     * its digest on the passed object before the insert.
     */
    public void createUser(
        User user,
        Connection con)
        throws PumaPersistenceException {
        PreparedStatement stmt = null;
        try {
            user.setPassword(
                PasswordEncoder.digest(
                    user.getPassword(),
                    this.passwordDigest));
            StringBuffer query = new StringBuffer();
            query.append(
                "INSERT INTO " + this.userTable);
            query.append(
                " (" + this.userDn +
                ", " + this.userFullName + ", " + this.userPassword);
            // Fixed columns after dn, full name and password: created, login counter, change date,
            // disabled, reason and expire flag, nine in all, matching the nine fixed placeholders
            // below.
            query.append(
                " ," + this.userCreated + ", " + this.userLoginCounter + ", " + this.userPasswordChanged +
                ", " + this.userDisabled + ", " + this.userDisabledReason + ", " + this.userPasswordExpire);
            for (int i = 0; i < this.userAttributes.length; i++) {
                // Only non-null extra attributes other than id become columns, so omitted ones
                // take the column default. The same test is repeated for the placeholders and for
                // the binds, keeping the three lists the same length. Example: attributes {email,
                // phone, id} with phone null insert email only, giving ten placeholders.
                if (!this.userAttributes[i].equals("id") && user.get(this.userAttributes[i]) != null) {
                    query.append(", " + this.userAttributes[i]);
                }
            }
            query.append(") VALUES (?, ?, ?, ?, ?, ?, ?, ? , ?");
            for (int i = 0; i < this.userAttributes.length; i++) {
                if (!this.userAttributes[i].equals("id") && user.get(this.userAttributes[i]) != null) {
                    query.append(", ?");
                }
            }
            query.append(")");
            stmt = con.prepareStatement(query.toString());
            int pos = 1;

            stmt.setString(pos++, user.getDn());
            stmt.setString(pos++, user.getFullName());
            stmt.setString(pos++, user.getPassword());
            stmt.setTimestamp(pos++, new Timestamp(
                System.currentTimeMillis()));
            // A new user starts with a login counter of 0.
            stmt.setInt(pos++,0);
            // Same rule as storeUser: a forced change stores the epoch day, otherwise the creation
            // time.
            Timestamp passwordChangeDate = new Timestamp(System.currentTimeMillis());
            if (user.isForceChangePassword()) {
				try {
					passwordChangeDate = new Timestamp(new SimpleDateFormat("yyyy-MM-dd").parse("1970-01-01").getTime());
				} catch (ParseException e) {
					LOG.error("Errore nel generare la data di cambio password: "+e.getLocalizedMessage());
				}
			}
            stmt.setTimestamp(pos++, passwordChangeDate);
            stmt.setInt(pos++, user.isDisabled() ? 1 : 0);
            stmt.setString(pos++, user.getDisabledReason() );
            stmt.setString(pos++, user.isPasswordExpire()?"1":"0");
            for (int i = 0; i < this.userAttributes.length; i++) {
                if(!this.userAttributes[i].equals("id") && user.get(this.userAttributes[i]) != null)
                {
                    stmt.setString(pos++, (String)user.get(this.userAttributes[i]));
                }
            }
            stmt.executeUpdate();

        } catch (SQLException e) {
            throw new PumaPersistenceException(
                "Can't create user " + user.getDn() + ". ",
                e);
        } finally {
            closeStatement(stmt);
        }
    }
    
    
    /**
     * Runs the private insert in its own connection and closes it afterwards.
     */
    @Override
    public void createUserTicket(UserTicket userticket) throws PumaPersistenceException {
        Connection con =getConnection();
        try {
            createUserTicket(userticket,
                con);

        } catch (PumaPersistenceException e) {
            throw e;
        }finally{
            closeConnection(con);
        }
    }

    /**
     * Inserts id, password, user id and date; the id is bound as a double and the date column
     * receives the ticket's expiration date. The connection is left open for the caller.
     */
    private void createUserTicket(
    		UserTicket userticket,
        Connection con)
        throws PumaPersistenceException {
        PreparedStatement stmt = null;
        try {
            StringBuffer query = new StringBuffer();
            query.append(
                "INSERT INTO " + this.userTicketTable);
            query.append(
                " (" + this.userTicketId +
                ", " + this.userTicketPassword + ", " + this.userTicketUserid);
            query.append(
                " ," + this.userTicketDate);
            query.append(") VALUES (?, ?, ?, ?");

            query.append(")");
            stmt = con.prepareStatement(query.toString());
            int pos = 1;

            stmt.setDouble(pos++, userticket.getTicket());
            stmt.setString(pos++, userticket.getPassword());
            stmt.setString(pos++, userticket.getUserId());
            stmt.setTimestamp(pos++, new Timestamp(userticket.getExpirationdate().getTime()));
       stmt.executeUpdate();

        } catch (SQLException e) {
            throw new PumaPersistenceException(
                "Can't create userticket " + userticket.getTicket() + ".",
                e);
        } finally {
            closeStatement(stmt);
        }
    }

    /**
     * Delegates with the cached extra user columns as the select list.
     */
    @Override
    public Collection getUsers(Collection userPermissions, int offset, int maxresult) {
    	return getUsers(userPermissions, userAttributes, offset, maxresult);
    }

    /**
     * Computes the extra user columns once and caches them in the field. The ten basic names are
     * read from the map untrimmed, while the constructor trims its own copies; getAttributes
     * compares names ignoring case only, so these map values must match the column names apart
     * from case.
     */
    @Override
    public String[] getUserAttributes() {
        if (this.userAttributes == null) {
            String userTable = (String)this.enviorment.get("user.table");

            String[] userBA = new String[10];
            userBA[0] = (String)this.enviorment.get("user.dn");
            userBA[1] = (String)this.enviorment.get("user.fullName");
            userBA[2] = (String)this.enviorment.get("user.password");
            userBA[3] = (String)this.enviorment.get("user.created");
            userBA[4] = (String)this.enviorment.get("user.lastlogin");
            userBA[5] = (String)this.enviorment.get("user.logincounter");
            userBA[6] = (String)this.enviorment.get("user.passwordchanged");
            userBA[7] = (String)this.enviorment.get("user.disabled");
            userBA[8] = (String)this.enviorment.get("user.disabledreason");
            userBA[9] = (String)this.enviorment.get("user.passwordexpire");
            this.userAttributes = getAttributes(userTable, userBA);
        }

        return this.userAttributes;
    }

    /**
     * These getters return the raw map values, untrimmed, not the trimmed fields used in the
     * queries.
     */
    @Override
    public String getUserDnAttribute() {
        return (String)this.enviorment.get("user.dn");
    }

    @Override
    public String getUserFullNameAttribute() {
        return (String)this.enviorment.get("user.fullName");
    }

    @Override
    public String getGroupDnAttribute() {
        return (String)this.enviorment.get("group.dn");
    }

    @Override
    public String getGroupFullNameAttribute() {
        return (String)this.enviorment.get("group.fullName");
    }

    @Override
    public String getRoleDnAttribute() {
    	return (String)this.enviorment.get("role.dn");
    }
    
    @Override
    public String getRoleFullNameAttribute() {
    	return (String)this.enviorment.get("role.fullname");
    }
    
    
    /**
     * Reads the table's column names from the metadata of a SELECT * result and returns those not
     * in basicAttributes, lower-cased, in table order. The array size is the column count minus
     * the number of basic names, which assumes each basic name matches exactly one column.
     * Example: a user table of 13 columns containing all ten basic ones yields three names.
     */
    private String[] getAttributes(String table, String[] basicAttributes) {
        Connection con = null;
        Statement stmt = null;
        ResultSet rs = null;
        try {
            con = getConnection();
            stmt = con.createStatement();
            // The full SELECT * is executed only to obtain metadata; none of its rows are read.
            rs = stmt.executeQuery("SELECT * FROM " + table);
            ResultSetMetaData md = rs.getMetaData();
            String[] attributes = new String[md.getColumnCount() - basicAttributes.length];
            int attr = 0;
            for (int i = 1; i <= md.getColumnCount(); i++) {
                boolean ba = false;
                for (int j = 0; j < basicAttributes.length; j++) {
                    if (basicAttributes[j].equalsIgnoreCase(md.getColumnName(i))) {
                        ba = true;
                        break;
                    }
                }
                if (!ba) {
                    attributes[attr++] = md.getColumnName(i).toLowerCase();
                }
            }
            return attributes;
        } catch (SQLException e) {
            throw new RuntimeException("Can't get attributes for table " + table + ".", e);
        } finally {
            closeResultSet(rs);
            closeStatement(stmt);
            closeConnection(con);
        }
    }

    /**
     * Delegates with an empty search map.
     */
    @Override
    public Collection getGroups(Collection userPermissions, String[] attributes, int offset, int maxresult ) {
    	return getGroups(userPermissions, attributes, new HashMap(), offset, maxresult);
    }

    /**
     * Reads table and column names from the map untrimmed and the extra columns from the cached
     * groupAttributes. An unknown dn raises PumaFinderException from inside the try, which passes
     * the SQLException handler untouched.
     */
    @Override
    public Group getGroup(String dn) throws PumaFinderException {
        Connection con = null;
        PreparedStatement stmt = null;
        ResultSet rs = null;

        try {
            String groupTable = (String)this.enviorment.get("group.table");
            String groupDn = (String)this.enviorment.get("group.dn");
            String groupFullName = (String)this.enviorment.get("group.fullName");

            StringBuffer query = new StringBuffer();
            query.append("SELECT " + groupDn + ", " + groupFullName);
            for (int i = 0; i < this.groupAttributes.length; i++) {
                query.append(", " + this.groupAttributes[i]);
            }
            query.append(" FROM " + groupTable);
            query.append(" WHERE " + groupDn + " = ?");
            con = getConnection();
            stmt = con.prepareStatement(query.toString());
            stmt.setString(1, dn);

            rs = stmt.executeQuery();

            if (rs.next()) {
                Group group = new Group();
                group.setDn(rs.getString(groupDn));
                group.setFullName(rs.getString(groupFullName));
                for (int i = 0; i < this.groupAttributes.length; i++) {
                	group.set(this.groupAttributes[i], rs.getString(this.groupAttributes[i]));
                }
                return group;
            }
            throw new PumaFinderException("Can't find group " + dn + ".");
        } catch (SQLException e) {
            throw new PumaFinderException("Can't retrieve group " + dn + ".", e);
        } finally {
            closeResultSet(rs);
            closeStatement(stmt);
            closeConnection(con);
        }
    }

    /**
     * Writes the full name and every extra group column, binding whatever group.get returns, so
     * attributes absent from the group object are stored as null. The dn in WHERE is bound last;
     * an unknown dn updates nothing.
     */
    @Override
    public void storeGroup(Group group) throws PumaPersistenceException {
        Connection con = null;
        PreparedStatement stmt = null;
        try {
            String groupTable = (String)this.enviorment.get("group.table");
            String groupDn = (String)this.enviorment.get("group.dn");
            String groupFullName = (String)this.enviorment.get("group.fullName");

            StringBuffer query = new StringBuffer();
            query.append("UPDATE " + groupTable);
            query.append(" SET " + groupFullName + " = ?");
            for (int i = 0; i < this.groupAttributes.length; i++) {
                query.append(", " + this.groupAttributes[i] + " = ?");
            }
            query.append(" WHERE " + groupDn + " = ?");
            con = getConnection();
            stmt = con.prepareStatement(query.toString());

            stmt.setString(1, group.getFullName());
            int pos = 2;
            for (int i = 0; i < this.groupAttributes.length; i++) {
                stmt.setString(pos++, (String)group.get(this.groupAttributes[i]));
            }
            stmt.setString(pos, group.getDn());
            stmt.executeUpdate();
        } catch (SQLException e) {
            throw new PumaPersistenceException("Can't update group " + group.getDn() + ".", e);
        } finally {
            closeStatement(stmt);
            closeConnection(con);
        }
    }

    /**
     * Inserts dn, full name and every extra group column; unlike createUser, null attributes are
     * written too, so column defaults do not apply to them.
     */
    @Override
    public void createGroup(Group group) throws PumaPersistenceException {
        Connection con = null;
        PreparedStatement stmt = null;
        try {
            String groupTable = (String)this.enviorment.get("group.table");
            String groupDn = (String)this.enviorment.get("group.dn");
            String groupFullName = (String)this.enviorment.get("group.fullName");

            StringBuffer query = new StringBuffer();
            query.append("INSERT INTO " + groupTable);
            query.append(" (" + groupDn + ", " + groupFullName);
            for (int i = 0; i < this.groupAttributes.length; i++) {
                query.append(", " +this.groupAttributes[i]);
            }
            query.append(") VALUES (?, ?");
            for (int i = 0; i < this.groupAttributes.length; i++) {
                query.append(", ?");
            }
            query.append(")");
            con = getConnection();
            stmt = con.prepareStatement(query.toString());

            stmt.setString(1, group.getDn());
            stmt.setString(2, group.getFullName());
            int pos = 3;
            for (int i = 0; i < this.groupAttributes.length; i++) {
                stmt.setString(pos++, (String)group.get(this.groupAttributes[i]));
            }
            stmt.executeUpdate();
        } catch (SQLException e) {
            throw new PumaPersistenceException("Can't create group " + group.getDn() + ". ", e);
        } finally {
            closeStatement(stmt);
            closeConnection(con);
        }
    }

    /**
     * Inserts one value row of entity, attribute, code, description, language and position;
     * position is the only integer column.
     */
    @Override
    public void createAttributeValue(AttributeValue attributeValue) throws PumaPersistenceException {
        Connection con = null;
        PreparedStatement stmt = null;

        try {
            String valueTable = (String) enviorment.get("value.table");
            String valueEntity = (String) enviorment.get("value.entity");
            String valueAttribute = (String) enviorment.get("value.attribute");
            String valueCode = (String) enviorment.get("value.code");
            String valueDescription = (String) enviorment.get("value.description");
            String valueLanguage = (String) enviorment.get("value.language");
            String valuePosition = (String) enviorment.get("value.position");

            StringBuffer query = new StringBuffer();
            query.append("INSERT INTO " + valueTable);
            query.append(" (" + valueEntity + ", " + valueAttribute + ", " + valueCode);
            query.append(", " + valueDescription + ", " + valueLanguage + ", " + valuePosition);
            query.append(") VALUES (?, ?, ?, ?, ?, ?)");
            con = getConnection();
            stmt = con.prepareStatement(query.toString());
            stmt.setString(1, attributeValue.getEntity());
            stmt.setString(2, attributeValue.getAttribute());
            stmt.setString(3, attributeValue.getCode());
            stmt.setString(4, attributeValue.getDescription());
            stmt.setString(5, attributeValue.getLanguage());
            stmt.setInt(6, attributeValue.getPosition());
            stmt.executeUpdate();

        } catch (SQLException e) {
            throw new PumaPersistenceException("Can't create attribute value with entity = " + attributeValue.getEntity() + " and attribute = " + attributeValue.getAttribute() + ".", e);
        } finally {
            closeStatement(stmt);
            closeConnection(con);
        }
    }

    /**
     * The row key is entity, attribute, code and language; only description and position change. A
     * key matching no row updates nothing.
     */
    @Override
    public void storeAttributeValue(AttributeValue attributeValue) throws PumaPersistenceException {
        Connection con = null;
        PreparedStatement stmt = null;

        try {
            String valueTable = (String) enviorment.get("value.table");
            String valueEntity = (String) enviorment.get("value.entity");
            String valueAttribute = (String) enviorment.get("value.attribute");
            String valueCode = (String) enviorment.get("value.code");
            String valueDescription = (String) enviorment.get("value.description");
            String valueLanguage = (String) enviorment.get("value.language");
            String valuePosition = (String) enviorment.get("value.position");

            StringBuffer query = new StringBuffer();
            query.append("UPDATE " + valueTable);
            query.append(" SET ");
            query.append(valueDescription + " = ?");
            query.append("," + valuePosition + " = ?");
            query.append(" WHERE " + valueEntity + " = ?");
            query.append(" AND " + valueAttribute + " = ?");
            query.append(" AND " + valueCode + " = ?");
            query.append(" AND " + valueLanguage + " = ?");
            con = getConnection();
            stmt = con.prepareStatement(query.toString());
            stmt.setString(1, attributeValue.getDescription());
            stmt.setInt(2, attributeValue.getPosition());
            stmt.setString(3, attributeValue.getEntity());
            stmt.setString(4, attributeValue.getAttribute());
            stmt.setString(5, attributeValue.getCode());
            stmt.setString(6, attributeValue.getLanguage());
            stmt.executeUpdate();

        } catch (SQLException e) {
            throw new PumaPersistenceException("Can't update attribute value with entity = " + attributeValue.getEntity() + " and attribute = " + attributeValue.getAttribute() + " and code = " + attributeValue.getCode() + " and language = " + attributeValue.getLanguage() + ".", e);
        } finally {
            closeStatement(stmt);
            closeConnection(con);
        }
    }

    /**
     * Cached after the first call; the basic group columns are only dn and full name, so every
     * other column of the group table counts as an extra attribute.
     */
    @Override
    public String[] getGroupAttributes() {
        if (groupAttributes == null) {
            String groupTable = (String) enviorment.get("group.table");
            String groupBA[] = new String [2];
            groupBA[0] = (String) enviorment.get("group.dn");
            groupBA[1] = (String) enviorment.get("group.fullName");
            groupAttributes = getAttributes(groupTable, groupBA);
        }
        return groupAttributes;
    }

    /**
     * These overloads pass the cached groupAttributes as the select list; the by-user variants all
     * end in getGroups(String, String[]).
     */
    @Override
    public Collection getGroups(Collection userPermissions, int offset, int maxresult) {
        return getGroups(userPermissions, groupAttributes, offset, maxresult);
    }

    @Override
    public Collection getGroups(Collection userPermissions, Map searchParam, int offset, int maxresult) {
        return getGroups(userPermissions, groupAttributes, searchParam, offset, maxresult);
    }

    @Override
    public Collection getGroups(User user) {
        return getGroups(user, groupAttributes);
    }

    @Override
    public Collection getGroups(User user, String[] attributes) {
        return getGroups(user.getDn(), attributes);
    }

    @Override
    public Collection getGroups(String dn) {
        return getGroups(dn, groupAttributes);
    }

    /**
     * Joins the link table to the group table on the group key and returns every group linked to
     * the user dn; no match gives an empty collection. The extra attributes are selected
     * unqualified.
     */
    @Override
    public Collection getGroups(String dn, String[] attributes) {
        Collection groups = new ArrayList();

        Connection con = null;
        PreparedStatement stmt = null;
        ResultSet rs = null;

        try {
            String usergroupTable = (String) enviorment.get("usergroup.table");
            String groupTable = (String) enviorment.get("group.table");
            String userDn = (String) enviorment.get("user.dn");
            String groupDn = (String) enviorment.get("group.dn");
            String groupFullName = (String) enviorment.get("group.fullName");

            StringBuffer query = new StringBuffer();
            // Qualifying and aliasing the key and full name lets rs.getString read them back by
            // plain column name.
            query.append("SELECT " + groupTable + "." + groupDn + " as " + groupDn + ", " + groupTable + "." + groupFullName + " as " + groupFullName);
            for (int i = 0; i < attributes.length; i++) {
                query.append(", " + attributes[i]);
            }
            query.append(" FROM " + usergroupTable);
            query.append(" INNER JOIN " + groupTable);
            query.append(" ON " + usergroupTable + "." + groupDn);
            query.append(" = " + groupTable + "." + groupDn);
            query.append(" WHERE ");
            query.append(usergroupTable + "." + userDn + " = ?");

            con = getConnection();
            stmt = con.prepareStatement(query.toString());
            stmt.setString(1, dn);
            rs = stmt.executeQuery();
            while (rs.next()) {
                Group group = new Group(attributes);
                group.setDn(rs.getString(groupDn));
                group.setFullName(rs.getString(groupFullName));
                for (int i = 0; i < attributes.length; i++) {
                    // The key column is skipped because the dn is already set separately.
                    if (!groupDn.equalsIgnoreCase(attributes[i])) {
                        group.set(attributes[i], rs.getString(attributes[i]));
                    }
                }
                groups.add(group);
            }

            return groups;

        } catch (SQLException e) {
            throw new RuntimeException("Can't get groups by user " + dn + ".", e);
        } finally {
            closeResultSet(rs);
            closeStatement(stmt);
            closeConnection(con);
        }
    }

    @Override
    public Collection getMembers(Group group) {
        return getMembers(group, userAttributes);
    }

    @Override
    public Collection getMembers(String dn) {
        return getMembers(dn, userAttributes);
    }

    @Override
    public Collection getMembers(Group group, String[] attributes) {
        return getMembers(group.getDn(), attributes);
    }

    /**
     * Reverse of getGroups by user: joins the link table to the user table on the user key and
     * returns every user linked to the group dn. The disabled reason and password-expire flag are
     * not selected, so they stay unset on the returned users.
     */
    @Override
    public Collection getMembers(String dn, String[] attributes) {
        Collection users = new ArrayList();

        Connection con = null;
        PreparedStatement stmt = null;
        ResultSet rs = null;

        try {
            String usergroupTable = (String) enviorment.get("usergroup.table");
            String groupDn = (String) enviorment.get("group.dn");

            StringBuffer query = new StringBuffer();
            // User columns are qualified with the user table name because the link table carries a
            // column with the same key name.
            query.append("SELECT " + userTable + "." + userDn + "," + userTable + "." + userFullName);
            query.append(", " + userTable + "." + userLoginCounter + ", " + userTable + "." + userPasswordChanged + ", " + userTable + "." + userDisabled);
            query.append(", " + userTable + "." + userLastLogin + ", " + userTable + "." + userCreated);
            for (int i = 0; i < attributes.length; i++) {
                query.append(", " + attributes[i]);
            }
            query.append(" FROM " + usergroupTable);
            query.append(" INNER JOIN " + userTable);
            query.append(" ON " + usergroupTable + "." + userDn);
            query.append(" = " + userTable + "." + userDn);
            query.append(" WHERE ");
            query.append(usergroupTable + "." + groupDn + " = ?");

            con = getConnection();
            stmt = con.prepareStatement(query.toString());
            stmt.setString(1, dn);
            rs = stmt.executeQuery();
            while (rs.next()) {
                User user = new User(attributes);
                user.setDn(rs.getString(userDn));
                user.setFullName(rs.getString(userFullName));
                user.setLastLogin(rs.getTimestamp(userLastLogin));
                user.setLoginCounter(rs.getInt(userLoginCounter));
                user.setDisabled(rs.getInt(userDisabled) != 0);
                user.setPasswordChanged(rs.getTimestamp(userPasswordChanged));
                user.setCreated(rs.getTimestamp(userCreated));
                for (int i = 0; i < attributes.length; i++) {
                    if (!userDn.equalsIgnoreCase(attributes[i])) {
                        user.set(attributes[i], rs.getString(attributes[i]));
                    }
                }
                users.add(user);
            }

            return users;

        } catch (SQLException e) {
            throw new RuntimeException("Can't get users by group " + dn + ".", e);
        } finally {
            closeResultSet(rs);
            closeStatement(stmt);
            closeConnection(con);
        }
    }

    @Override
    public void addMember(Group group, User user) throws PumaPersistenceException {
        addMember(group.getDn(), user.getDn());
    }

    /**
     * The group comes first in the signature, but the user is bound first to match the column
     * order of the INSERT.
     */
    @Override
    public void addMember(String group, String user) throws PumaPersistenceException {
        Connection con = null;
        PreparedStatement stmt = null;

        try {
            String usergroupTable = (String) enviorment.get("usergroup.table");
            String userDn = (String) enviorment.get("user.dn");
            String groupDn = (String) enviorment.get("group.dn");

            StringBuffer query = new StringBuffer();
            query.append("INSERT INTO " + usergroupTable);
            query.append(" (" + userDn + ", " + groupDn + ")");
            query.append(" VALUES (?, ?)");
            con = getConnection();
            stmt = con.prepareStatement(query.toString());
            stmt.setString(1, user);
            stmt.setString(2, group);
            stmt.executeUpdate();

        } catch (SQLException e) {
            throw new PumaPersistenceException("Can't add member " + user + " to group " + group + ".", e);
        } finally {
            closeStatement(stmt);
            closeConnection(con);
        }
    }

    @Override
    public void removeMember(Group group, User user) throws PumaPersistenceException {
        removeMember(group.getDn(), user.getDn());
    }

    /**
     * Deletes the single link between this user and this group; a missing link is not reported.
     */
    @Override
    public void removeMember(String group, String user) throws PumaPersistenceException {
        Connection con = null;
        PreparedStatement stmt = null;

        try {
            String usergroupTable = (String) enviorment.get("usergroup.table");
            String userDn = (String) enviorment.get("user.dn");
            String groupDn = (String) enviorment.get("group.dn");

            StringBuffer query = new StringBuffer();
            query.append("DELETE FROM " + usergroupTable);
            query.append(" WHERE " + userDn + " = ?");
            query.append(" AND " + groupDn + " = ?");
            con = getConnection();
            stmt = con.prepareStatement(query.toString());
            stmt.setString(1, user);
            stmt.setString(2, group);
            stmt.executeUpdate();

        } catch (SQLException e) {
            throw new PumaPersistenceException("Can't remove member " + user + " from group " + group + ".", e);
        } finally {
            closeStatement(stmt);
            closeConnection(con);
        }
    }

    /**
     * Deletes by the same four-part key that storeAttributeValue uses.
     */
    @Override
    public void removeAttributeValue(String entity, String attribute, String code, String language) throws PumaPersistenceException {
        Connection con = null;
        PreparedStatement stmt = null;

        try {
            String valueTable = (String) enviorment.get("value.table");
            String valueEntity = (String) enviorment.get("value.entity");
            String valueAttribute = (String) enviorment.get("value.attribute");
            String valueCode = (String) enviorment.get("value.code");
            String valueLanguage = (String) enviorment.get("value.language");

            StringBuffer query = new StringBuffer();
            query.append("DELETE FROM " + valueTable);
            query.append(" WHERE " + valueEntity + " = ?");
            query.append(" AND " + valueAttribute + " = ?");
            query.append(" AND " + valueCode + " = ?");
            query.append(" AND " + valueLanguage + " = ?");
            con = getConnection();
            stmt = con.prepareStatement(query.toString());
            stmt.setString(1, entity);
            stmt.setString(2, attribute);
            stmt.setString(3, code);
            stmt.setString(4, language);
            stmt.executeUpdate();

        } catch (SQLException e) {
            throw new PumaPersistenceException("Can't remove attributevalue with table = " + entity + " and attribute = " + attribute + " and code = " + code + " and language = " + language, e);
        } finally {
            closeStatement(stmt);
            closeConnection(con);
        }
    }

    /**
     * Removes every link of the group and leaves the users themselves in place.
     */
    @Override
    public void removeMembers(Group group) throws PumaPersistenceException {
        Connection con = null;
        PreparedStatement stmt = null;

        try {
            String usergroupTable = (String) enviorment.get("usergroup.table");
            String groupDn = (String) enviorment.get("group.dn");

            StringBuffer query = new StringBuffer();
            query.append("DELETE FROM " + usergroupTable);
            query.append(" WHERE " + groupDn + " = ?");
            con = getConnection();
            stmt = con.prepareStatement(query.toString());
            stmt.setString(1, group.getDn());
            stmt.executeUpdate();

        } catch (SQLException e) {
            throw new PumaPersistenceException("Can't remove members from group " + group.getDn() + ".", e);
        } finally {
            closeStatement(stmt);
            closeConnection(con);
        }
    }

    /**
     * Removes every link of the user and leaves the groups in place.
     */
    @Override
    public void removeGroups(User user) throws PumaPersistenceException {
        Connection con = null;
        PreparedStatement stmt = null;

        try {
            String usergroupTable = (String) enviorment.get("usergroup.table");
            String userDn = (String) enviorment.get("user.dn");

            StringBuffer query = new StringBuffer();
            query.append("DELETE FROM " + usergroupTable);
            query.append(" WHERE " + userDn + " = ?");
            con = getConnection();
            stmt = con.prepareStatement(query.toString());
            stmt.setString(1, user.getDn());
            stmt.executeUpdate();

        } catch (SQLException e) {
            throw new PumaPersistenceException("Can't remove membership of " + user.getDn() + " from his groups.", e);
        } finally {
            closeStatement(stmt);
            closeConnection(con);
        }
    }

    /**
     * Deletes in dependency order: group links, then permission rows keyed by the group's dn in
     * the user-permission table, then the group row. Each step opens its own connection, so the
     * steps do not share a transaction and a failure in a later step leaves the earlier deletes in
     * place.
     */
    @Override
    public void removeGroup(Group group) throws PumaPersistenceException {
        removeMembers(group);
        removeUserPermission(group.getDn());

        Connection con = null;
        PreparedStatement stmt = null;

        try {
            String groupTable = (String) enviorment.get("group.table");
            String groupDn = (String) enviorment.get("group.dn");

            StringBuffer query = new StringBuffer();
            query.append("DELETE FROM " + groupTable);
            query.append(" WHERE " + groupDn + " = ?");
            con = getConnection();
            stmt = con.prepareStatement(query.toString());
            stmt.setString(1, group.getDn());
            stmt.executeUpdate();

        } catch (SQLException e) {
            throw new PumaPersistenceException("Can't remove " + group.getDn(), e);
        } finally {
            closeStatement(stmt);
            closeConnection(con);
        }
    }

    /**
     * Same order as removeGroup: group links, permission rows, then the user row, each in its own
     * connection. Actor-role rows and impersonation grants of the user are not touched here.
     */
    @Override
    public void removeUser(User user) throws PumaPersistenceException {
        removeGroups(user);
        removeUserPermission(user.getDn());

        Connection con = null;
        PreparedStatement stmt = null;

        try {
            String userTable = (String) enviorment.get("user.table");
            String userDn = (String) enviorment.get("user.dn");

            StringBuffer query = new StringBuffer();
            query.append("DELETE FROM " + userTable);
            query.append(" WHERE " + userDn + " = ?");
            con = getConnection();
            stmt = con.prepareStatement(query.toString());
            stmt.setString(1, user.getDn());
            stmt.executeUpdate();

        } catch (SQLException e) {
            throw new PumaPersistenceException("Can't remove " + user.getDn(), e);
        } finally {
            closeStatement(stmt);
            closeConnection(con);
        }
    }

    /**
     * Reads the table and key names from the map, untrimmed, and binds the ticket with setInt.
     */
    @Override
    public void removeUserTicket(int ticket) throws PumaPersistenceException {
        Connection con = null;
        PreparedStatement stmt = null;

        try {
            String userTicketTable = (String) enviorment.get("userticket.table");
            String userTicketid = (String) enviorment.get("userticket.ticket");

            StringBuffer query = new StringBuffer();
            query.append("DELETE FROM " + userTicketTable);
            query.append(" WHERE " + userTicketid + " = ?");
            con = getConnection();
            stmt = con.prepareStatement(query.toString());
            stmt.setInt(1, ticket);
            stmt.executeUpdate();

        } catch (SQLException e) {
            throw new PumaPersistenceException("Can't remove " + ticket, e);
        } finally {
            closeStatement(stmt);
            closeConnection(con);
        }
    }

    /**
     * Group search: each key is validated with isGroupColumn before being concatenated and becomes
     * a case-insensitive substring match. The permission filter uses the unqualified permission
     * columns of the group table. Binding order is the search values, then the non-wildcard
     * permission fields.
     */
    @Override
    public Collection getGroups(Collection userPermissions, String[] attributes, Map searchParams, int offset, int maxresult) {
        Connection con = null;
        PreparedStatement stmt = null;
        ResultSet rs = null;
        Collection groups = new ArrayList();

        try {
            String groupTable = (String) enviorment.get("group.table");
            String groupDn = (String) enviorment.get("group.dn");
            String groupFullName = (String) enviorment.get("group.fullName");

            StringBuffer query = new StringBuffer();
            query.append("SELECT " + groupDn + ", " + groupFullName);
            for (int i = 0; i < attributes.length; i++) {
                query.append(", " + attributes[i]);
            }
            query.append(" FROM " + groupTable);
            query.append(" WHERE 1 = 1");

            for (Iterator iter = searchParams.keySet().iterator(); iter.hasNext();) {
                String key = (String) iter.next();
                if (!isGroupColumn(key, groupDn, groupFullName)) {
                    throw new IllegalArgumentException("Unknown group search attribute " + key + ".");
                }
                query.append(" AND lower(" + key + ") like ?");
            }

            if (userPermissions != null && permission == true) {
                query.append(" AND (1 = 0");
                Iterator iter = userPermissions.iterator();
                while (iter.hasNext()) {
                    Permission upermission = (Permission) iter.next();
                    query.append(" OR ");

                    if ("*".equals(upermission.getCompany())) {
                        query.append("(1 = 1 ");
                    } else {
                        query.append("(" + permissionP1 + " = ? ");
                    }

                    if ("*".equals(upermission.getDivision())) {
                        query.append("AND 1 = 1 ");
                    } else {
                        query.append("AND " + permissionP2 + " = ? ");
                    }

                    if ("*".equals(upermission.getArea())) {
                        query.append("AND 1 = 1)");
                    } else {
                        query.append("AND " + permissionP3 + " = ?)");
                    }
                }

                // Both branches end with the same ORDER BY on the group key, so offsets page
                // through a stable order.
                query.append(") ORDER BY " + groupDn + " ASC");
            } else {
                query.append(" ORDER BY " + groupDn + " ASC");
            }

            con = getConnection();
            stmt = con.prepareStatement(query.toString(), ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_READ_ONLY);

            int p = 1;

            for (Iterator iter = searchParams.keySet().iterator(); iter.hasNext();) {
                String key = (String) iter.next();
                stmt.setString(p++, "%" + (((String) searchParams.get(key)).toLowerCase()) + "%");
            }

            if (userPermissions != null && permission == true) {
                Iterator iter = userPermissions.iterator();
                while (iter.hasNext()) {
                    Permission upermission = (Permission) iter.next();

                    if (!"*".equals(upermission.getCompany())) {
                        stmt.setString(p++, upermission.getCompany());
                    }

                    if (!"*".equals(upermission.getDivision())) {
                        stmt.setString(p++, upermission.getDivision());
                    }

                    if (!"*".equals(upermission.getArea())) {
                        stmt.setString(p++, upermission.getArea());
                    }
                }
            }

            rs = stmt.executeQuery();

            // Skips offset rows; offsets past the end simply leave nothing to read.
            if (offset != 0) {
                for (int o = 0; o < offset; o++) {
                    rs.next();
                }
            }

            int count = 0;
            // The count is tested after each addition, so a maxresult of 0 or 1 returns at most
            // one group. Example: maxresult 20 with five rows remaining returns five.
            while (rs.next()) {
                Group group = new Group(attributes);
                group.setDn(rs.getString(groupDn));
                group.setFullName(rs.getString(groupFullName));
                for (int i = 0; i < attributes.length; i++) {
                    group.set(attributes[i], rs.getString(attributes[i]));
                }

                groups.add(group);

                if (++count >= maxresult) {
                    break;
                }
            }

            return groups;

        } catch (SQLException e) {
            throw new RuntimeException("Can't get groups using search.", e);
        } finally {
            closeResultSet(rs);
            closeStatement(stmt);
            closeConnection(con);
        }
    }

    /**
     * Accepts the key and full-name columns passed in and the extra group columns, comparing names
     * case-insensitively; null is rejected.
     */
    private boolean isGroupColumn(String name, String groupDn, String groupFullName) {
        if (name == null) {
            return false;
        }
        if (name.equalsIgnoreCase(groupDn) || name.equalsIgnoreCase(groupFullName)) {
            return true;
        }
        // getGroupAttributes returns the cached array, computing it first if needed.
        String[] columns = getGroupAttributes();
        if (columns != null) {
            for (int i = 0; i < columns.length; i++) {
                if (name.equalsIgnoreCase(columns[i])) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Loads every role with SELECT *, ordered by the role key, and fills key, full name and
     * description from the configured columns, with no paging or filtering.
     */
    @Override
    public Collection getRoles() {
        Connection con = null;
        Statement stmt = null;
        ResultSet rs = null;
        Collection roles = new ArrayList();

        try {
            String roleTable = (String) enviorment.get("role.table");
            String roleDn = (String) enviorment.get("role.dn");
            String roleFullName = (String) enviorment.get("role.fullname");
            String description = (String) enviorment.get("role.description");

            String query = "SELECT * FROM " + roleTable + " ORDER BY " + roleDn;

            con = getConnection();
            stmt = con.createStatement();
            rs = stmt.executeQuery(query);
            while (rs.next()) {
                Role role = new Role();
                role.setDn(rs.getString(roleDn));
                role.setFullname(rs.getString(roleFullName));
                role.setDescription(rs.getString(description));

                roles.add(role);
            }

            return roles;

        } catch (SQLException e) {
            throw new RuntimeException("Can't get roles using search.", e);
        } finally {
            closeResultSet(rs);
            closeStatement(stmt);
            closeConnection(con);
        }
    }
	
	/**
	 * Role search with the same shape as the group search. The keys are concatenated into the text
	 * first; checkSearchColumns then verifies them against the role table's real columns before
	 * the statement is prepared, and an unknown key surfaces as RuntimeException through the
	 * SQLException handler.
	 */
	@Override
	public Collection getRoles(Collection userPermissions, 
							   String[] attributes,
	                           Map searchParams,
							   int offset,
							   int maxresult) {

		Connection con = null;
		PreparedStatement stmt = null;
		ResultSet rs = null;

		Collection roles = new ArrayList();
				
		try {
			
			String roleTable = (String)enviorment.get("role.table");
			String roleDn = (String)enviorment.get("role.dn");
			String roleFullName = (String)enviorment.get("role.fullname");
			String description = (String)enviorment.get("role.description");
			

			StringBuffer query = new StringBuffer();

			query.append("SELECT " + roleDn + 
						", " + roleFullName + 
						", " + description);
	
			for (int i = 0; i < attributes.length; i++) {
			
				query.append(", " + attributes[i]);
				
			}
		
			query.append(" FROM " + roleTable);

			query.append(" WHERE 1 = 1");

		    Iterator iter = searchParams.keySet().iterator();
	    
		    while(iter.hasNext()) {
    	    
				String key = (String)iter.next(); 
    		    
    		    query.append(" AND lower(" + key + ") like ?");
    	    
		    } 
	    		    		    
  		    if ((userPermissions != null) && (permission)) {
    		
    		    query.append(" AND (1 = 0");
    	
                Iterator iter1 = userPermissions.iterator();
    	
  		        while (iter1.hasNext()) {
    		
  		            Permission upermission = (Permission)iter1.next();
    			
  			        query.append(" OR ");
    			
  			        if ("*".equals(upermission.getCompany())) {
    			
  				        query.append("(1 = 1 ");
  			        
			        } else {
    			
  				        query.append("(" + permissionP1 + " = ? ");
  			        
			        }
    
			        if ("*".equals(upermission.getDivision())) {
    			
			            query.append("AND 1 = 1 ");
  			        
    		        } else {
    			
  				        query.append("AND " + permissionP2 + " = ? ");
  			        
    		        }
    
  			        if ("*".equals(upermission.getArea())) {
    			
  				        query.append("AND 1 = 1)");
  			        
    		        } else {
    			
  				        query.append("AND " + permissionP3 + " = ?)");

  			        }
  		        } 
  		        query.append(") ORDER BY " + roleDn + " ASC");
  		    } else {
  		        query.append(" ORDER BY " + roleDn + " ASC");
  		    }
				
			con = getConnection();
				
			checkSearchColumns(con, roleTable, searchParams);
				
			stmt = con.prepareStatement(query.toString(), ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_READ_ONLY);
			
			int p = 1;
			
			 Iterator iter1 = searchParams.keySet().iterator();
	    
		    while(iter1.hasNext()) {
    	    
				String key = (String)iter1.next(); 
                            
                            stmt.setString(p++, "%" + ((String)searchParams.get(key)).toLowerCase() + "%");
                        
		    } 
	    		    		    
  		    if ((userPermissions != null) && (permission)) {
    		
                Iterator iter2 = userPermissions.iterator();
    	
  		        while (iter2.hasNext()) {
    		
			        Permission upermission = (Permission)iter2.next();
    			
			        if (!"*".equals(upermission.getCompany())) {
    			
				        stmt.setString(p++, upermission.getCompany());
				        
			        }
    			
			        if (!"*".equals(upermission.getDivision())) {
    			
 				        stmt.setString(p++, upermission.getDivision());
 				        
			        }
    			
			        if (!"*".equals(upermission.getArea())) {
     			
				        stmt.setString(p++, upermission.getArea());
				        
			        }
  		        }
  		    }
		
			rs = stmt.executeQuery();
			
			if (offset != 0) {
				
				for (int o = 0; o < offset; o++) {
					
					rs.next();
					
				}
			}
			
			int count = 0;
			
			// Stops when rows run out or once maxresult roles have been added; since the count is
			// tested after each addition, a maxresult of 0 or 1 yields at most one role.
			for (;;) {

				if (rs.next())  {
					
					Role role = new Role();
	
					role.setDn(rs.getString(roleDn));
					role.setFullname(rs.getString(roleFullName));
					role.setDescription(rs.getString(description));
	
					for (int i = 0; i < attributes.length; i++) {
				
						// Each requested attribute is read from the column of the same name.
						role.set(attributes[i], rs.getString(attributes[i]));
				
					}
	
					roles.add(role);
					
					
				} else {
				
					break;
					
				}
				
				count++;
				
				if (count >= maxresult) {
					
					break;
					
				}
			
			}
		
			return roles;
		
		} catch (SQLException e){
		
			throw new RuntimeException("Can't get groups using search.",e);
		
		} finally {
		
			closeResultSet(rs);
			closeStatement(stmt);
			closeConnection(con);
		
		}

	}

	/**
	 * Counts roles with the same filters as the role search. The keys are verified against the
	 * role table's columns before any value is bound and before the query runs; an unknown key
	 * becomes RuntimeException.
	 */
	@Override
	public int countRoles(Collection userPermissions, 
	                           Map searchParams) {

		Connection con = null;
		PreparedStatement stmt = null;
		ResultSet rs = null;


		try {

			String roleTable = (String)enviorment.get("role.table");
			String roleDn = (String)enviorment.get("role.dn");
			

			StringBuffer query = new StringBuffer();

			query.append("SELECT COUNT(" + roleDn +") AS tot");
	
		
			query.append(" FROM " + roleTable);

			query.append(" WHERE 1 = 1");

		    Iterator iter = searchParams.keySet().iterator();
	    
		    while(iter.hasNext()) {
    	    
				String key = (String)iter.next(); 
    		    
    		    query.append(" AND lower(" + key + ") like ?");
    	    
		    } 
	    		    		    
  		    if ((userPermissions != null) && (permission)) {
    		
    		    query.append(" AND (1 = 0");
    	
                Iterator iter1 = userPermissions.iterator();
    	
  		        while (iter1.hasNext()) {
    		
  		            Permission upermission = (Permission)iter1.next();
    			
  			        query.append(" OR ");
    			
  			        if ("*".equals(upermission.getCompany())) {
    			
  				        query.append("(1 = 1 ");
  			        
			        } else {
    			
  				        query.append("(" + permissionP1 + " = ? ");
  			        
			        }
    
			        if ("*".equals(upermission.getDivision())) {
    			
			            query.append("AND 1 = 1 ");
  			        
    		        } else {
    			
  				        query.append("AND " + permissionP2 + " = ? ");
  			        
    		        }
    
  			        if ("*".equals(upermission.getArea())) {
    			
  				        query.append("AND 1 = 1)");
  			        
    		        } else {
    			
  				        query.append("AND " + permissionP3 + " = ?)");

  			        }
  		        } 
  		        query.append(")");
  		    }
				
			con = getConnection();
				
			stmt = con.prepareStatement(query.toString());
			
			checkSearchColumns(con, roleTable, searchParams);
			
			int p = 1;
			
			 Iterator iter1 = searchParams.keySet().iterator();
	    
		    while (iter1.hasNext()) {
    	    
				String key = (String)iter1.next(); 
                            
                            stmt.setString(p++, "%" + ((String)searchParams.get(key)).toLowerCase() + "%");
                        
		    } 
	    		    		    
  		    if ((userPermissions != null) && (permission)) {
    		
                Iterator iter2 = userPermissions.iterator();
    	
  		        while (iter2.hasNext()) {
    		
			        Permission upermission = (Permission)iter2.next();
    			
			        if (!"*".equals(upermission.getCompany())) {
    			
				        stmt.setString(p++, upermission.getCompany());
				        
			        }
    			
			        if (!"*".equals(upermission.getDivision())) {
    			
 				        stmt.setString(p++, upermission.getDivision());
 				        
			        }
    			
			        if (!"*".equals(upermission.getArea())) {
     			
				        stmt.setString(p++, upermission.getArea());
				        
			        }
  		        }
  		    }
		
			rs = stmt.executeQuery();
			
			if (!rs.next()) {
				
				return 0;
				
			}
			
			return rs.getInt("tot");
			
		}catch (SQLException e) {

			throw new RuntimeException("Can't count Roles." , e);

		}finally {

			closeResultSet(rs);
			closeStatement(stmt);
			closeConnection(con);

		}

	}
        	
    /**
     * True when any value row has this attribute and code, whatever its entity and language.
     */
    @Override
    public boolean existAttributeByCode(String attribute, String code) throws PumaPersistenceException {
    	
    	Connection con = null;
		PreparedStatement pstmt = null;
		ResultSet rs = null;
    	
    	try {
    	
    		String valueTable = (String)enviorment.get("value.table");
    		String valueAttribute = (String)enviorment.get("value.attribute");
    		String valueCode = (String)enviorment.get("value.code");
    		
    		StringBuffer query = new StringBuffer();
		
			query.append("SELECT * FROM " + valueTable + " WHERE " + valueAttribute + "= ?");
			query.append(" AND " + valueCode + "= ?");
			
			con = getConnection();
			
			pstmt = con.prepareStatement(query.toString());
			
			pstmt.setString(1, attribute);
			
			pstmt.setString(2, code);
			
			rs = pstmt.executeQuery();
		
			if (!rs.next()) {
			
				return false;
			
			}
			
			return true;
        	
    	} catch (SQLException e) {
		
			throw new PumaPersistenceException("Can't get attribute code = " + code + "isn't exist.",e);
		
		} finally {
		
			closeResultSet(rs);
			closeStatement(pstmt);
			closeConnection(con);
		
		}
			
    } 
    
    /**
     * Adds the description to the match; the configured description column name is trimmed here.
     */
    @Override
    public boolean existAttributeByCodeAndDescription(String attribute, String code, String description) throws PumaPersistenceException {
    	
    	Connection con = null;
		PreparedStatement pstmt = null;
		ResultSet rs = null;
    	
    	try {
    	
    		String valueTable = (String)enviorment.get("value.table");
    		String valueAttribute = (String)enviorment.get("value.attribute");
    		String valueCode = (String)enviorment.get("value.code");
    		String valueDescription = (String)enviorment.get("value.description");
    		
    		StringBuffer query = new StringBuffer();
		
			query.append("SELECT * FROM " + valueTable + " WHERE " + valueAttribute + "= ?");
			query.append(" AND " + valueCode + "= ?");
			query.append(" AND "+ valueDescription.trim() + "= ?");
			      
			
			con = getConnection();
			
			pstmt = con.prepareStatement(query.toString());
			
			pstmt.setString(1, attribute);
			
			pstmt.setString(2, code);
			
			pstmt.setString(3, description);            
			            
			
			rs = pstmt.executeQuery();
		
			if (!rs.next()) {
			
				return false;
			
			}
			
			return true;
        	
    	} catch (SQLException e) {
		
			throw new PumaPersistenceException("Can't get attribute with code = " + code + "and description = " + description + "isn't exist.",e);
		
		} finally {
		
			closeResultSet(rs);
			closeStatement(pstmt);
			closeConnection(con);
		
		}
			
    }
    
    /**
     * Adds the language to the match, again ignoring the entity.
     */
    @Override
    public boolean existAttributeByCodeAndLanguage(String attribute, String code, String language) throws PumaPersistenceException {
    	
		Connection con = null;
		PreparedStatement pstmt = null;
		ResultSet rs = null;
    	
    	try {
    	
    		String valueTable = (String)enviorment.get("value.table");
    		String valueAttribute = (String)enviorment.get("value.attribute");
    		String valueCode = (String)enviorment.get("value.code");
    		String valueLanguage = (String)enviorment.get("value.language");
    		
    		StringBuffer query = new StringBuffer();
		
			query.append("SELECT * FROM " + valueTable + " WHERE " + valueAttribute + "= ?");
			query.append(" AND " + valueCode + "= ?");
			query.append(" AND "+ valueLanguage + "= ?");
			
			con = getConnection();
			
			pstmt = con.prepareStatement(query.toString());
			
			pstmt.setString(1, attribute);
			
			pstmt.setString(2, code);
			
			pstmt.setString(3, language);
			
			
			rs = pstmt.executeQuery();
		
			if (!rs.next()) {
			
				return false;
			
			}
			
			return true;
        	
    	} catch (SQLException e) {
		
			throw new PumaPersistenceException("Can't get attribute with code = " + code + "and language = " + language + "isn't exist.",e);
		
		} finally {
		
			closeResultSet(rs);
			closeStatement(pstmt);
			closeConnection(con);
		
		}
			
    }
    
    /**
     * Maps each attribute name of one entity to its values. The query orders by attribute, then
     * position, then description, so each attribute's rows arrive together and a new list is
     * started whenever the attribute changes. Example: rows (color, 1), (color, 2), (size, 1) give
     * {color=[two values], size=[one value]}, each list already in position order.
     */
    @Override
    public Map getAttributeValues(String entity) {
    	
			
    		Connection con = null;
    		PreparedStatement pstmt = null;
    		ResultSet rs = null;
    		Collection values = null;
    		    		
    		Map attributeList = new HashMap();
    		
    		
    		
    		try {
    	
    		
				String valueTable = (String)enviorment.get("value.table");
				String valueEntity = (String)enviorment.get("value.entity");
				String valueAttribute = (String)enviorment.get("value.attribute");
				String valueCode = (String)enviorment.get("value.code");
				String valueDescription = (String)enviorment.get("value.description");
				String valueLanguage = (String)enviorment.get("value.language");
				String valuePosition = (String)enviorment.get("value.position");
    		
				StringBuffer query = new StringBuffer();
		
				// SELECT * lets the configured column names be read back by name below.
				query.append("SELECT * FROM " + valueTable + " where " + valueEntity + " = ?");
				query.append(" ORDER BY " + valueAttribute + "," + valuePosition + "," + valueDescription);
				
				con = getConnection();
			
				pstmt = con.prepareStatement(query.toString());
				
				pstmt.setString(1, entity);
				
				rs = pstmt.executeQuery();
				
				String key = "";
				
				// rows are ordered by attribute: start a new list whenever the attribute changes
				while (rs.next()) {
				
					// The list is put into the map as soon as it is created and filled afterwards,
					// so later rows of the same attribute land in that same list object.
					if (!key.equals(rs.getString(valueAttribute))) {
												
						values = new ArrayList();
						
						attributeList.put(rs.getString(valueAttribute),values);
						
						key = rs.getString(valueAttribute);
	
					}
					
					AttributeValue value = new AttributeValue();
					
					value.setEntity(rs.getString(valueEntity));
					value.setAttribute(rs.getString(valueAttribute));
					value.setCode(rs.getString(valueCode));
					value.setDescription(rs.getString(valueDescription));
					value.setLanguage(rs.getString(valueLanguage));
					value.setPosition(rs.getInt(valuePosition));
					values.add(value);
					
				}
				
				return attributeList;
				
				
    		} catch (SQLException e) {
    		
    			throw new RuntimeException("Can't get value list.",e);
    		
    		} finally {
    		
    			closeResultSet(rs);
    			closeStatement(pstmt);
    			closeConnection(con);
    		
    		}

	}//getAttributeValues
	
	/**
	 * Looks up one value by entity, attribute, code and language; unlike getRole it returns null
	 * when no row matches instead of throwing.
	 */
	@Override
	public AttributeValue getAttributeValue(String entity, String attribute, String code, String language) throws PumaFinderException {
		
		Connection con = null;
		PreparedStatement pstmt = null;
		ResultSet rs = null;
		AttributeValue attributeValue = null;
		
		try {
		
    		String valueTable = (String)enviorment.get("value.table");
			String valueEntity = (String)enviorment.get("value.entity");
			String valueAttribute = (String)enviorment.get("value.attribute");
			String valueCode = (String)enviorment.get("value.code");
			String valueDescription = (String)enviorment.get("value.description");
			String valueLanguage = (String)enviorment.get("value.language");
			String valuePosition = (String)enviorment.get("value.position");
			    		
			StringBuffer query = new StringBuffer();
		
			query.append("SELECT * FROM " + valueTable + " WHERE " + valueEntity + " = ?");
			query.append(" AND " + valueAttribute + " = ?");
			query.append(" AND " + valueCode + " = ?");
			query.append(" AND "+ valueLanguage + " = ?");
			
			con = getConnection();
			
			pstmt = con.prepareStatement(query.toString());
			
			pstmt.setString(1, entity);
			
			pstmt.setString(2, attribute);
			
			pstmt.setString(3, code);
			
			pstmt.setString(4, language);            
			            
			
			rs = pstmt.executeQuery();
		
			if (rs.next()) {

				attributeValue = new AttributeValue();
			
				attributeValue.setEntity(rs.getString(valueEntity));
				attributeValue.setAttribute(rs.getString(valueAttribute));
				attributeValue.setCode(rs.getString(valueCode));
				attributeValue.setDescription(rs.getString(valueDescription));
				attributeValue.setLanguage(rs.getString(valueLanguage));
				attributeValue.setPosition(rs.getInt(valuePosition));
			
			}
			
			return attributeValue;
        	
    	} catch (SQLException e) {
		
			throw new RuntimeException("Can't get attribute value with entity = " + entity + " attribute = " + attribute + "code = " + code +"language = " + language,e);
		
		} finally {
		
			closeResultSet(rs);
			closeStatement(pstmt);
			closeConnection(con);
		
		}
				
	}
	
	/**
	 * A missing role raises PumaFinderException; only the first matching row is read.
	 */
	@Override
	public Role getRole(String dn) throws PumaFinderException {

		Connection con = null;
		PreparedStatement stmt = null;
		ResultSet rs = null;
		Role role = null;


		try {

			String roleTable = (String)enviorment.get("role.table");
			String roleDn = (String)enviorment.get("role.dn");
			String roleFullName = (String)enviorment.get("role.fullname");
			String description = (String)enviorment.get("role.description");

			String query = "SELECT * FROM " + roleTable + " WHERE " + roleDn + "= ?";

			con = getConnection();

			stmt = con.prepareStatement(query);

			stmt.setString(1, dn);

			rs = stmt.executeQuery();

			if (!rs.next())
				throw new PumaFinderException("Can't retrieve role " + dn +".");

			role = new Role();

			role.setDn(rs.getString(roleDn));
			role.setFullname(rs.getString(roleFullName));
			role.setDescription(rs.getString(description));

			return role;

		} catch (SQLException e) {

			throw new PumaFinderException("Can't retrieve role " + dn +".", e);

		} finally {

			closeResultSet(rs);
			closeStatement(stmt);
			closeConnection(con);

		}

	}
	
	@Override
		public Collection getUsersInRole(Role role, boolean groupExtend) {
		
		return getUsersInRole(role.getDn(), groupExtend);
		
	}// getUsersInRole
	
	/**
	 * Lists the role's users with no permission filter, offset 0 and at most 1000 users.
	 */
	@Override
	public Collection getUsersInRole(String role, boolean extendToGroup) {
		
		return getUsersInRole(role, null, 0, 1000, extendToGroup);
		
	}
	
	/**
	 * Counts distinct users holding the role. Actor-role rows link a role to an actor of type 'U',
	 * a user dn, or 'G', a group dn. With extendToGroup the link table is joined for group actors
	 * and a user matches as a member of such a group or as a direct actor. Example: role R given
	 * to user u1 and to group g1 with members u1 and u2 counts 2, since COUNT(DISTINCT) merges u1.
	 */
	@Override
	public int countUsersInRole(String role, 
				     Collection userPermissions, 
				     Map searchParams,
					 boolean extendToGroup) {

		Connection con = null;
		PreparedStatement stmt = null;
		ResultSet rs = null;
		

		try {

			String actorRoleTable = (String)enviorment.get("actorRole.table");
			String actorRoleRole = (String)enviorment.get("actorRole.role");
			String actorRoleActor = (String)enviorment.get("actorRole.actor");
			String actorRoleType = (String)enviorment.get("actorRole.type");
			String usergroupTable = (String)enviorment.get("usergroup.table");
			String groupDn = (String)enviorment.get("group.dn");
			
			StringBuffer query = new StringBuffer();

			query.append("SELECT COUNT(DISTINCT " + userTable + "." + userDn  + ") AS tot");

			query.append(" FROM " + actorRoleTable);

			// The LEFT JOIN keeps direct user rows, whose link-table columns are then null, so the
			// OR in the next join can still match them through the 'U' condition.
			if (extendToGroup) {
				
				query.append(" LEFT JOIN " + usergroupTable);
				
				query.append(" ON " + actorRoleTable + "." + actorRoleActor);
				query.append(" = " + usergroupTable + "." + groupDn);
				query.append(" AND " + actorRoleTable + "." + actorRoleType);
				query.append(" = 'G'");

			}

			query.append(" INNER JOIN " + userTable);

			query.append(" ON ");
			
			if (extendToGroup) {
				
				query.append(" (" + userTable + "." + userDn );
				query.append(" = " + usergroupTable + "." + userDn );

				query.append(" AND " + actorRoleTable + "." + actorRoleType);
				query.append(" = 'G') OR ");
				
			}
			
			query.append(" (" + userTable + "." + userDn );
			query.append(" = " + actorRoleTable + "." + actorRoleActor);

			query.append(" AND " + actorRoleTable + "." + actorRoleType);
			query.append(" = 'U')");

			query.append(" WHERE " + actorRoleTable + "." + actorRoleRole + " = ?");

		    Iterator iter = searchParams.keySet().iterator();
	    
		    while(iter.hasNext()) {
    	    
				String key = (String)iter.next(); 
    		    
				// Search filters apply to user-table columns, with the two integer keys compared
				// for equality as in getUsers.
				if (("logincounter".equals(key)) || ("disabled".equals(key))) {
					
                                        query.append(" AND " + userTable + "." + key + " = ? ");
					
				} else {
					
					query.append(" AND lower(" + userTable + "." + key + ") like ?");
					
				}
    	    
		    } 
	    		    		    
  		    if ((userPermissions != null) && (permission)) {
    		
    		    query.append(" AND (1 = 0");
    	
                Iterator iter1 = userPermissions.iterator();
    	
  		        while (iter1.hasNext()) {
    		
  		            Permission upermission = (Permission)iter1.next();
    			
  			        query.append(" OR ");
    			
  			        if ("*".equals(upermission.getCompany())) {
    			
  				        query.append("(1 = 1 ");
  			        
			        } else {
    			
  				        query.append("(" + permissionP1 + " = ? ");
  			        
			        }
    
			        if ("*".equals(upermission.getDivision())) {
    			
			            query.append("AND 1 = 1 ");
  			        
    		        } else {
    			
  				        query.append("AND " + permissionP2 + " = ? ");
  			        
    		        }
    
  			        if ("*".equals(upermission.getArea())) {
    			
  				        query.append("AND 1 = 1)");
  			        
    		        } else {
    			
  				        query.append("AND " + permissionP3 + " = ?)");

  			        }
  		        } 
  		        query.append(")");
  		    }
				
			con = getConnection();
				
			stmt = con.prepareStatement(query.toString());
			
			int p = 1;
			
			// Keys are checked against the user table's columns before any value is bound; an
			// unknown key surfaces as RuntimeException.
			checkSearchColumns(con, userTable, searchParams);
			
			// The role placeholder comes first in the text, so it is bound before the search
			// values and permissions.
			stmt.setString(p++, role);
			
			 Iterator iter1 = searchParams.keySet().iterator();
	    
		    while(iter1.hasNext()) {
    	    
				String key = (String)iter1.next(); 
                                
				if (("logincounter".equals(key)) || ("disabled".equals(key))) {
						
                                  stmt.setInt(p++, Integer.parseInt((String)searchParams.get(key)));
						
				} else {
					
                                    stmt.setString(p++, "%" + ((String)searchParams.get(key)).toLowerCase() + "%");
					
				}
                        
		    } 
	    		    		    
  		    if ((userPermissions != null) && (permission)) {
    		
                Iterator iter2 = userPermissions.iterator();
    	
  		        while (iter2.hasNext()) {
    		
			        Permission upermission = (Permission)iter2.next();
    			
			        if (!"*".equals(upermission.getCompany())) {
    			
				        stmt.setString(p++, upermission.getCompany());
				        
			        }
    			
			        if (!"*".equals(upermission.getDivision())) {
    			
 				        stmt.setString(p++, upermission.getDivision());
 				        
			        }
    			
			        if (!"*".equals(upermission.getArea())) {
     			
				        stmt.setString(p++, upermission.getArea());
				        
			        }
  		        }
  		    }
		
			rs = stmt.executeQuery();
			
			if (!rs.next()) {
				
				return 0;
				
			}
			
			return rs.getInt("tot");
			
		}catch (SQLException e) {

			throw new RuntimeException("Can't count users." , e);

		}finally {

			closeResultSet(rs);
			closeStatement(stmt);
			closeConnection(con);

		}

	}
	
	@Override
	public Collection getUsersInRole(String role, 
					     Collection userPermissions, 
					     int offset,
					     int maxresult,
						 boolean extendToGroup) {

		return getUsersInRole(role, userPermissions, userAttributes, offset, maxresult, extendToGroup);

	}
	
	@Override
	public Collection getUsersInRole(String role, 
						 Collection userPermissions, 
						 Map searchParams,
						int offset,
						int maxresult,
						 boolean extendToGroup) {

		return getUsersInRole(role,  userPermissions, userAttributes, searchParams, offset, maxresult, extendToGroup);

	}// getUsersInRole

	/**
	 * Validates search keys against the real columns of a table. SELECT * with WHERE 1 = 0 returns
	 * no rows but full metadata, so the check costs one round trip. Names are compared
	 * lower-cased, and an empty map returns before any query. Failures are thrown as SQLException
	 * so callers handle them with their other database errors; the caller's connection is used and
	 * left open.
	 */
	private void checkSearchColumns(Connection con, String table, Map searchParams) throws SQLException {

		if (searchParams.isEmpty()) {
			return;
		}

		PreparedStatement st = null;
		ResultSet rs = null;

		try {

			st = con.prepareStatement("SELECT * FROM " + table + " WHERE 1 = 0");
			rs = st.executeQuery();

			ResultSetMetaData md = rs.getMetaData();
			Set columns = new HashSet();

			for (int i = 1; i <= md.getColumnCount(); i++) {
				columns.add(md.getColumnName(i).toLowerCase());
			}

			Iterator iter = searchParams.keySet().iterator();

			while (iter.hasNext()) {
				String key = (String)iter.next();
				if (!columns.contains(key.toLowerCase())) {
					throw new SQLException("Unknown search column " + key + ".");
				}
			}

		} finally {

			closeResultSet(rs);
			closeStatement(st);

		}

	}

    /**
     * Validates the requested attributes and the search keys against the user table's columns
     * before concatenating any of them, then builds the same role-membership join as
     * countUsersInRole, selecting distinct user rows ordered by user key. Binding order is role,
     * search values, then non-wildcard permission fields. Paging skips offset rows and stops after
     * maxresult users, returning at least one while rows remain.
     */
    @Override
    public Collection getUsersInRole(String role, Collection userPermissions, String[] attributes, Map searchParams, int offset, int maxresult, boolean extendToGroup) {
        Connection con = null;
        PreparedStatement stmt = null;
        ResultSet rs = null;
        Collection users = new ArrayList();
        try {
            try {

                String actorRoleTable = (String) enviorment.get("actorRole.table");
                String actorRoleRole = (String) enviorment.get("actorRole.role");
                String actorRoleType = (String) enviorment.get("actorRole.type");
                String actorRoleActor = (String) enviorment.get("actorRole.actor");

                String usergroupTable = (String) enviorment.get("usergroup.table");
                String groupDn = (String) enviorment.get("group.dn");

                // The connection is opened before the query text exists because the column check
                // needs it; the same connection then runs the query.
                con = getConnection();
                Set userColumns = getUserColumns(con);
                for (int i = 0; i < attributes.length; i++) {
                    checkUserColumn(userColumns, attributes[i]);
                }
                Iterator keyIter = searchParams.keySet().iterator();
                while (keyIter.hasNext()) {
                    checkUserColumn(userColumns, (String) keyIter.next());
                }

                StringBuffer query = new StringBuffer();
                // The key is qualified and aliased because the link table, when joined, also has a
                // column with the user key's name.
                query.append("SELECT DISTINCT " + userTable + "." + userDn + " AS " + userDn + ", " + userFullName);
                query.append(", " + userTable + "." + userLoginCounter + ", " + userTable + "." + userPasswordChanged + ", " + userTable + "." + userDisabled);
                query.append(", " + userTable + "." + userLastLogin + ", " + userTable + "." + userCreated);

                for (int i = 0; i < attributes.length; i++) {
                    query.append(", " + attributes[i]);
                }

                query.append(" FROM " + actorRoleTable);
                if (extendToGroup) {
                    query.append(" LEFT JOIN " + usergroupTable);
                    query.append(" ON " + actorRoleTable + "." + actorRoleActor);
                    query.append(" = " + usergroupTable + "." + groupDn);
                    query.append(" AND " + actorRoleTable + "." + actorRoleType);
                    query.append(" = 'G'");
                }
                query.append(" INNER JOIN " + userTable + " ON ");
                if (extendToGroup) {
                    query.append(" (" + userTable + "." + userDn);
                    query.append(" = " + usergroupTable + "." + userDn);
                    query.append(" AND " + actorRoleTable + "." + actorRoleType);
                    query.append(" = 'G') OR ");
                }
                query.append(" (" + userTable + "." + userDn);
                query.append(" = " + actorRoleTable + "." + actorRoleActor);
                query.append(" AND " + actorRoleTable + "." + actorRoleType);
                query.append(" = 'U')");
                query.append(" WHERE " + actorRoleTable + "." + actorRoleRole + " = ?");

                Iterator iter = searchParams.keySet().iterator();
                while (iter.hasNext()) {
                    String key = (String) iter.next();
                    if ("logincounter".equals(key) || "disabled".equals(key)) {
                        query.append(" AND " + userTable + "." + key + " = ? ");
                    } else {
                        query.append(" AND lower(" + userTable + "." + key + ") like ?");
                    }
                }

                if (userPermissions != null && permission) {
                    query.append(" AND (1 = 0");
                    Iterator iter1 = userPermissions.iterator();
                    while (iter1.hasNext()) {
                        Permission upermission = (Permission) iter1.next();
                        query.append(" OR ");
                        if ("*".equals(upermission.getCompany())) {
                            query.append("(1 = 1 ");
                        } else {
                            query.append("(" + permissionP1 + " = ? ");
                        }
                        if ("*".equals(upermission.getDivision())) {
                            query.append("AND 1 = 1 ");
                        } else {
                            query.append("AND " + permissionP2 + " = ? ");
                        }
                        if ("*".equals(upermission.getArea())) {
                            query.append("AND 1 = 1)");
                        } else {
                            query.append("AND " + permissionP3 + " = ?)");
                        }
                    }
                    query.append(") ORDER BY " + userDn + " ASC");
                } else {
                    query.append(" ORDER BY " + userDn + " ASC");
                }

                stmt = con.prepareStatement(query.toString(), ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_READ_ONLY);
                int p = 1;
                stmt.setString(p++, role);
                Iterator iter1 = searchParams.keySet().iterator();
                while (iter1.hasNext()) {
                    String key = (String) iter1.next();
                    if ("logincounter".equals(key) || "disabled".equals(key)) {
                        stmt.setInt(p++, Integer.parseInt((String) searchParams.get(key)));
                    } else {
                        stmt.setString(p++, "%" + ((String) searchParams.get(key)).toLowerCase() + "%");
                    }
                }

                if (userPermissions != null && permission) {
                    Iterator iter2 = userPermissions.iterator();
                    while (iter2.hasNext()) {
                        Permission upermission = (Permission) iter2.next();

                        if (!"*".equals(upermission.getCompany())) {
                            stmt.setString(p++, upermission.getCompany());
                        }
                        if (!"*".equals(upermission.getDivision())) {
                            stmt.setString(p++, upermission.getDivision());
                        }
                        if (!"*".equals(upermission.getArea())) {
                            stmt.setString(p++, upermission.getArea());
                        }
                    }
                }

                rs = stmt.executeQuery();
                if (offset != 0) {
                    for (int o = 0; o < offset; o++) {
                        rs.next();
                    }
                }
                int count = 0;
                while (rs.next()) {

                    User user = new User(attributes);
                    user.setDn(rs.getString(userDn));
                    user.setFullName(rs.getString(userFullName));
                    user.setLastLogin(rs.getTimestamp(userLastLogin));
                    user.setLoginCounter(rs.getInt(userLoginCounter));
                    user.setDisabled(rs.getInt(userDisabled) != 0);
                    user.setPasswordChanged(rs.getTimestamp(userPasswordChanged));
                    user.setCreated(rs.getTimestamp(userCreated));

                    for (int i = 0; i < attributes.length; i++) {
                        user.set(attributes[i], rs.getString(attributes[i]));
                    }

                    users.add(user);
                    count++;
                    if (count >= maxresult) {
                        break;
                    }
                }

            } catch (SQLException e) {
                throw new RuntimeException("Can't get users using search.", e);
            }
        } finally {
            closeResultSet(rs);
            closeStatement(stmt);
            closeConnection(con);
        }

        return users;
    }

    private Set getUserColumns(Connection con) throws SQLException {
        Set columns = new HashSet();
        PreparedStatement metaStmt = null;
        ResultSet metaRs = null;
        try {
            metaStmt = con.prepareStatement("SELECT * FROM " + userTable + " WHERE 1 = 0");
            metaRs = metaStmt.executeQuery();
            ResultSetMetaData md = metaRs.getMetaData();
            for (int i = 1; i <= md.getColumnCount(); i++) {
                columns.add(md.getColumnName(i).toLowerCase(Locale.ENGLISH));
            }
        } finally {
            closeResultSet(metaRs);
            closeStatement(metaStmt);
        }
        return columns;
    }

    /**
     * Rejects null and any name missing from the column set, comparing case-insensitively.
     */
    private void checkUserColumn(Set userColumns, String column) {
        if (column == null || !userColumns.contains(column.toLowerCase(Locale.ENGLISH))) {
            throw new IllegalArgumentException("Unknown user column " + column + ".");
        }
    }

    @Override
    public Collection getUsersInRole(String role, Collection userPermissions, String[] attributes, int offset, int maxresult, boolean extendToGroup) {
        return getUsersInRole(role, userPermissions, attributes, new HashMap(), offset, maxresult, extendToGroup);
    }

    @Override
    public Collection getGroupsInRole(Role role) {
        return getGroupsInRole(role.getDn());
    }

    /**
     * Returns groups linked to the role through the actor-role table, matching actor to group key.
     * The actor type is not filtered; the inner join keeps only actors equal to some group key.
     * Only the dn is set on each group.
     */
    @Override
    public Collection getGroupsInRole(String dn) {
        Collection groups = new ArrayList();
        Connection con = null;
        PreparedStatement stmt = null;
        ResultSet rs = null;
        try {
            try {

                String groupTable = (String) enviorment.get("group.table");
                String groupDn = (String) enviorment.get("group.dn");

                String actorRoleTable = (String) enviorment.get("actorRole.table");
                String actorRoleRole = (String) enviorment.get("actorRole.role");
                String actorRoleActor = (String) enviorment.get("actorRole.actor");

                StringBuffer query = new StringBuffer();
                query.append("SELECT " + groupTable + "." + groupDn);

                query.append(" FROM " + actorRoleTable);
                query.append(" INNER JOIN " + groupTable);
                query.append(" ON " + actorRoleTable + "." + actorRoleActor);
                query.append(" = " + groupTable + "." + groupDn);
                query.append(" WHERE ");
                query.append(actorRoleTable + "." + actorRoleRole + " = ?");

                con = getConnection();
                stmt = con.prepareStatement(query.toString());
                stmt.setString(1, dn);

                rs = stmt.executeQuery();

                Group group = null;
                while (rs.next()) {
                    group = new Group(groupAttributes);
                    group.setDn(rs.getString(groupDn));
                    groups.add(group);
                }

            } catch (SQLException e) {
                throw new RuntimeException("Can't get groups by role " + dn + ".", e);
            }
        } finally {
            closeResultSet(rs);
            closeStatement(stmt);
            closeConnection(con);
        }
        return groups;
    }

    @Override
    public Collection getRolesByUser(User user) {
        return getRolesByUser(user.getDn());
    }

    @Override
    public Collection getRolesByGroup(Group group) {
        return getRolesByGroup(group.getDn());
    }

    @Override
    public Collection getRolesByUser(String dn) {
        return getRolesByUser(dn, false);
    }

    /**
     * Collects the distinct roles reached from the user directly (actor type 'U') or, with
     * extendToGroup, through any group the user belongs to (type 'G'), using the join of
     * countUsersInRole plus a join to the role table. Only dn and full name are filled.
     */
    @Override
    public Collection getRolesByUser(String user, boolean extendToGroup) {
        Connection con = null;
        PreparedStatement stmt = null;
        ResultSet rs = null;
        Collection roles = new ArrayList();
        try {
            try {

                String roleTable = (String) enviorment.get("role.table");

                String actorRoleTable = (String) enviorment.get("actorRole.table");
                String actorRoleRole = (String) enviorment.get("actorRole.role");
                String actorRoleType = (String) enviorment.get("actorRole.type");
                String actorRoleActor = (String) enviorment.get("actorRole.actor");

                String usergroupTable = (String) enviorment.get("usergroup.table");
                String groupDn = (String) enviorment.get("group.dn");

                String roleDn = (String) enviorment.get("role.dn");
                String roleFullName = (String) enviorment.get("role.fullname");

                StringBuffer query = new StringBuffer();
                // DISTINCT removes duplicates when a role reaches the user both directly and
                // through a group, or through several groups.
                query.append("SELECT DISTINCT " + roleTable + ".*");

                query.append(" FROM " + actorRoleTable);
                if (extendToGroup) {
                    query.append(" LEFT JOIN " + usergroupTable);
                    query.append(" ON " + actorRoleTable + "." + actorRoleActor);
                    query.append(" = " + usergroupTable + "." + groupDn);
                    query.append(" AND " + actorRoleTable + "." + actorRoleType);
                    query.append(" = 'G'");
                }
                query.append(" INNER JOIN " + userTable + " ON ");
                if (extendToGroup) {
                    query.append(" (" + userTable + "." + userDn);
                    query.append(" = " + usergroupTable + "." + userDn);
                    query.append(" AND " + actorRoleTable + "." + actorRoleType);
                    query.append(" = 'G') OR ");
                }
                query.append(" (" + userTable + "." + userDn);
                query.append(" = " + actorRoleTable + "." + actorRoleActor);
                query.append(" AND " + actorRoleTable + "." + actorRoleType);
                query.append(" = 'U')");

                // The role table is joined last, so only assignments naming an existing role are
                // returned.
                query.append(" INNER JOIN " + roleTable + " ON " + roleTable + "." + roleDn + " = " + actorRoleTable + "." + actorRoleRole);
                query.append(" WHERE " + userTable + "." + userDn + " = ?");

                con = getConnection();
                stmt = con.prepareStatement(query.toString(), ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_READ_ONLY);
                int p = 1;
                stmt.setString(p++, user);

                rs = stmt.executeQuery();
                while (rs.next()) {
                    Role role = new Role();
                    role.setDn(rs.getString(roleDn));
                    role.setFullname(rs.getString(roleFullName));
                    roles.add(role);
                }
            } catch (SQLException e) {
                throw new RuntimeException("Can't get users using search.", e);
            }
        } finally {
            closeResultSet(rs);
            closeStatement(stmt);
            closeConnection(con);
        }

        return roles;

    }

    /**
     * Gathers the user's direct roles and the roles of every group the user belongs to; the group
     * list is fetched first, in its own connection. In the WHERE clause AND binds tighter than OR,
     * so the condition reads (actor = dn AND type 'U') OR (actor IN (...) AND type 'G').
     */
    @Override
    public Collection getAllRoles(String dn) {
        Collection roles = new ArrayList();
        Connection con = null;
        PreparedStatement stmt = null;
        ResultSet rs = null;
        Collection groups = getGroups(dn);
        try {
            try {

                String roleTable = (String) enviorment.get("role.table");

                String actorRoleTable = (String) enviorment.get("actorRole.table");
                String actorRoleRole = (String) enviorment.get("actorRole.role");
                String actorRoleActor = (String) enviorment.get("actorRole.actor");

                String roleDn = (String) enviorment.get("role.dn");
                String roleFullName = (String) enviorment.get("role.fullname");
                String actorRoleType = (String) enviorment.get("actorRole.type");

                StringBuffer rolesb = new StringBuffer("SELECT DISTINCT " + roleTable + ".* FROM ");
                rolesb.append(actorRoleTable);
                rolesb.append(" INNER JOIN " + roleTable + " ON ");
                rolesb.append(roleTable + "." + roleDn);
                rolesb.append("=" + actorRoleTable + "." + actorRoleRole);
                rolesb.append(" WHERE ");
                rolesb.append(actorRoleActor);
                rolesb.append(" = ? AND ");
                rolesb.append(actorRoleType + " = 'U'");

                // the leading placeholder keeps the IN list non-empty when the user has no groups
                rolesb.append(" OR (" + actorRoleActor);
                rolesb.append(" in (?");
                // One extra placeholder per group. Example: two groups give in (?, ?, ?), and the
                // group dns start at index 3 because index 1 holds the user dn and index 2 the
                // leading placeholder.
                for (int i = 0; i < groups.size(); i++) {
                    rolesb.append(", ?");
                }
                rolesb.append(") AND ");
                rolesb.append(actorRoleType + " = 'G')");

                con = getConnection();
                stmt = con.prepareStatement(rolesb.toString());
                stmt.setString(1, dn);
                stmt.setString(2, "");
                int i = 3;
                Iterator iter = groups.iterator();
                while (iter.hasNext()) {
                    Group group = (Group) iter.next();
                    stmt.setString(i++, group.getDn());
                }
                rs = stmt.executeQuery();

                Role role = null;
                while (rs.next()) {
                    role = new Role();
                    role.setDn(rs.getString(roleDn));
                    role.setFullname(rs.getString(roleFullName));
                    roles.add(role);
                }

            } catch (SQLException e) {
                throw new RuntimeException("Can't get roles for user " + dn + ".", e);
            }
        } finally {
            closeResultSet(rs);
            closeStatement(stmt);
            closeConnection(con);
        }
        return roles;
    }

    /**
     * Direct role assignments of the group: the actor equals the group dn and the type is 'G'.
     */
    @Override
    public Collection getRolesByGroup(String dn) {
        Collection roles = new ArrayList();
        Connection con = null;
        PreparedStatement stmt = null;
        ResultSet rs = null;
        try {
            try {

                String roleTable = (String) enviorment.get("role.table");

                String actorRoleTable = (String) enviorment.get("actorRole.table");
                String actorRoleRole = (String) enviorment.get("actorRole.role");
                String actorRoleActor = (String) enviorment.get("actorRole.actor");

                String roleDn = (String) enviorment.get("role.dn");
                String roleFullName = (String) enviorment.get("role.fullname");
                String actorRoleType = (String) enviorment.get("actorRole.type");

                StringBuffer rolesb = new StringBuffer("SELECT *");
                rolesb.append(" FROM ");
                rolesb.append(actorRoleTable);
                rolesb.append(" INNER JOIN " + roleTable + " ON ");
                rolesb.append(roleTable + "." + roleDn);
                rolesb.append("=" + actorRoleTable + "." + actorRoleRole);
                rolesb.append(" WHERE ");
                rolesb.append(actorRoleActor + " = ?");
                rolesb.append(" AND " + actorRoleType + " = 'G'");

                con = getConnection();

                stmt = con.prepareStatement(rolesb.toString());
                stmt.setString(1, dn);
                rs = stmt.executeQuery();

                Role role = null;
                while (rs.next()) {
                    role = new Role();
                    role.setDn(rs.getString(roleDn));
                    role.setFullname(rs.getString(roleFullName));
                    roles.add(role);
                }

            } catch (SQLException e) {
                throw new RuntimeException("Can't get roles for group " + dn + ".", e);
            }
        } finally {
            closeResultSet(rs);
            closeStatement(stmt);
            closeConnection(con);
        }
        return roles;
    }

    /**
     * Updates full name and description by role key; the key itself is not changed.
     */
    @Override
    public void storeRole(Role role) throws PumaPersistenceException {
        Connection con = null;
        PreparedStatement stmt = null;
        try {
            String roleTable = (String) enviorment.get("role.table");
            String roleDn = (String) enviorment.get("role.dn");
            String roleFullName = (String) enviorment.get("role.fullname");
            String roleDescription = (String) enviorment.get("role.description");

            StringBuffer query = new StringBuffer();
            query.append("UPDATE " + roleTable);
            query.append(" SET " + roleFullName + " = ?");
            query.append(", " + roleDescription + " = ?");
            query.append(" WHERE " + roleDn + " = ?");

            con = getConnection();

            stmt = con.prepareStatement(query.toString());
            stmt.setString(1, role.getFullname());
            stmt.setString(2, role.getDescription());
            stmt.setString(3, role.getDn());

            stmt.executeUpdate();

        } catch (SQLException e) {
            throw new PumaPersistenceException("Can't update role " + role.getDn() + ".", e);
        } finally {
            closeStatement(stmt);
            closeConnection(con);
        }
    }

    /**
     * Inserts full name, description and key in that column order, matching the three binds.
     */
    @Override
    public void createRole(Role role) throws PumaPersistenceException {
        Connection con = null;
        PreparedStatement stmt = null;
        try {
            String roleTable = (String) enviorment.get("role.table");
            String roleDn = (String) enviorment.get("role.dn");
            String roleFullName = (String) enviorment.get("role.fullname");
            String roleDescription = (String) enviorment.get("role.description");

            StringBuffer query = new StringBuffer();
            query.append("INSERT INTO " + roleTable);
            query.append("(" + roleFullName);
            query.append(", " + roleDescription);
            query.append(", " + roleDn);
            query.append(") VALUES (?,?,?)");

            con = getConnection();

            stmt = con.prepareStatement(query.toString());
            stmt.setString(1, role.getFullname());
            stmt.setString(2, role.getDescription());
            stmt.setString(3, role.getDn());

            stmt.executeUpdate();

        } catch (SQLException e) {
            throw new PumaPersistenceException("Can't update role " + role.getDn() + ".", e);
        } finally {
            closeStatement(stmt);
            closeConnection(con);
        }
    }

    /**
     * Uses the configured domain-server table and column names, while getDomainServerList and
     * removeDomainServer use the fixed table t_domainserver and fixed columns, so the
     * configuration must name that table and those columns for created servers to be listed and
     * removed.
     */
    @Override
    public void createDomainServer(DomainServer domainServer) throws PumaPersistenceException {
        Connection con = null;
        PreparedStatement stmt = null;

        try {
            String domainTable = (String) enviorment.get("domainserver.table");
            String domainName = (String) enviorment.get("domainserver.name");
            String domainPrincipal = (String) enviorment.get("domainserver.principal");
            String domainCredetial = (String) enviorment.get("domainserver.credential");
            String domainUrl = (String) enviorment.get("domainserver.url");
            String domainContext = (String) enviorment.get("domainserver.context");
            String domainQuery = (String) enviorment.get("domainserver.query");
            String domainUrlsecondary = (String) enviorment.get("domainserver.urlsecondary");

            StringBuffer query = new StringBuffer();
            query.append("INSERT INTO " + domainTable);
            query.append("(" + domainName);
            query.append(", " + domainPrincipal);
            query.append(", " + domainCredetial);
            query.append(", " + domainUrl);
            query.append(", " + domainContext);
            query.append(", " + domainQuery);
            query.append(", " + domainUrlsecondary);
            query.append(") VALUES (?,?,?,?,?,?,?)");

            con = getConnection();

            stmt = con.prepareStatement(query.toString());
            stmt.setString(1, domainServer.getName());
            stmt.setString(2, domainServer.getPrincipal());
            stmt.setString(3, domainServer.getCredential());
            stmt.setString(4, domainServer.getUrl());
            stmt.setString(5, domainServer.getContext());
            stmt.setString(6, domainServer.getQuery());
            stmt.setString(7, domainServer.getUrlSecondary());

            stmt.executeUpdate();

        } catch (SQLException e) {
            throw new PumaPersistenceException("Can't update role " + domainServer.getName() + ".", e);
        } finally {
            closeStatement(stmt);
            closeConnection(con);
        }
    }

	/**
	 * The name is the key and is not updated; every other column is overwritten, null values
	 * included.
	 */
	public void storeDomainServer(DomainServer domainServer) throws PumaPersistenceException {

		Connection con = null;
		PreparedStatement stmt = null;

		try {

			String domainTable = (String)enviorment.get("domainserver.table");
			String domainName = (String)enviorment.get("domainserver.name");
			String domainPrincipal = (String)enviorment.get("domainserver.principal");
			String domainCredetial = (String)enviorment.get("domainserver.credential");
			String domainUrl = (String)enviorment.get("domainserver.url");
			String domainContext = (String)enviorment.get("domainserver.context");
			String domainQuery = (String)enviorment.get("domainserver.query");
			String domainUrlsecondary = (String)enviorment.get("domainserver.urlsecondary");

			StringBuffer query = new StringBuffer();
			query.append("UPDATE " + domainTable);
			query.append(" SET " + domainPrincipal + " = ?");
			query.append(", " + domainCredetial + " = ?");
			query.append(", " + domainUrl + " = ?");
			query.append(", " + domainContext + " = ?");
			query.append(", " + domainQuery + " = ?");
			query.append(", " + domainUrlsecondary + " = ?");
			query.append(" WHERE " + domainName + " = ?");

			con = getConnection();
			stmt = con.prepareStatement(query.toString());

			stmt.setString(1, domainServer.getPrincipal());
			stmt.setString(2, domainServer.getCredential());
			stmt.setString(3, domainServer.getUrl());
			stmt.setString(4, domainServer.getContext());
			stmt.setString(5, domainServer.getQuery());
			stmt.setString(6, domainServer.getUrlSecondary());
			stmt.setString(7, domainServer.getName());

			stmt.executeUpdate();

		} catch (SQLException e) {

			throw new PumaPersistenceException("Can't update domainServer " + domainServer.getName() + ".", e);

		} finally {

			closeStatement(stmt);
			closeConnection(con);

		}
	}

	/**
	 * Deletes the role's rows from the actor-role table, matching the column named by role.dn
	 * against the role's dn.
	 */
	public void removeActorRole(Role role) throws PumaPersistenceException {

		Connection con = null;
		PreparedStatement stmt = null;

		try {

			String actorRoleTable = (String)enviorment.get("actorRole.table");
			String roleDn = (String)enviorment.get("role.dn");

			StringBuffer query = new StringBuffer();
			query.append("DELETE FROM " + actorRoleTable);
			query.append(" WHERE " + roleDn + " = ?");

			con = getConnection();
			stmt = con.prepareStatement(query.toString());

			stmt.setString(1, role.getDn());

			stmt.executeUpdate();

		} catch (SQLException e) {

			throw new PumaPersistenceException("Can't remove membership of " + role + " from his groups.", e);

		} finally {

			closeStatement(stmt);
			closeConnection(con);

		}
	}

	/**
	 * Inserts one assignment of the role to an actor; the role queries compare the type column
	 * with 'U' and 'G'.
	 */
	public void createActorRole(Role role, String dn, String type) throws PumaPersistenceException {

		Connection con = null;
		PreparedStatement stmt = null;

		try {

			String actorRoleTable = (String)enviorment.get("actorRole.table");
			String roleDn = (String)enviorment.get("actorRole.role");
			String ActorDn = (String)enviorment.get("actorRole.actor");
			String actorType = (String)enviorment.get("actorRole.type");

			StringBuffer query = new StringBuffer();
			query.append("INSERT INTO " + actorRoleTable);
			query.append(" (" + roleDn + ", " + ActorDn + ", " + actorType);
			query.append(") VALUES (?, ?, ?)");

			con = getConnection();
			stmt = con.prepareStatement(query.toString());

			stmt.setString(1, role.getDn());
			stmt.setString(2, dn);
			stmt.setString(3, type);

			stmt.executeUpdate();

		} catch (SQLException e) {

			throw new PumaPersistenceException("Can't create actorrole with " + dn + ".", e);

		} finally {

			closeStatement(stmt);
			closeConnection(con);

		}
	}

	/**
	 * Counts groups with the same search and permission filters as the group search, without
	 * paging. Binding order is the search values, then the non-wildcard permission fields.
	 */
	public int countGroups(Collection userPermissions, Map searchParams) {

		Connection con = null;
		PreparedStatement stmt = null;
		ResultSet rs = null;

		try {

			String groupTable = (String)enviorment.get("group.table");
			String groupDn = (String)enviorment.get("group.dn");

			StringBuffer query = new StringBuffer();
			query.append("SELECT COUNT(" + groupDn + ") AS tot");
			query.append(" FROM " + groupTable );
			query.append(" WHERE 1 = 1");

			Iterator iter = searchParams.keySet().iterator();
			while(iter.hasNext()) {
				String key = (String)iter.next();
				query.append(" AND lower(" + key + ") like ?");
			}

			if(userPermissions != null && permission) {

				query.append(" AND (1 = 0");

				Iterator iter1 = userPermissions.iterator();
				while(iter1.hasNext()) {
					Permission upermission = (Permission)iter1.next();
					query.append(" OR ");

					if("*".equals(upermission.getCompany())) {
						query.append("(1 = 1 ");
					} else {
						query.append("(" + permissionP1 + " = ? ");
					}

					if("*".equals(upermission.getDivision())) {
						query.append("AND 1 = 1 ");
					} else {
						query.append("AND " + permissionP2 + " = ? ");
					}

					if("*".equals(upermission.getArea())) {
						query.append("AND 1 = 1)");
					} else {
						query.append("AND " + permissionP3 + " = ?)");
					}
				}

				query.append(")");

			}

			con = getConnection();
			stmt = con.prepareStatement(query.toString());

			int p = 1;
			Iterator iter1 = searchParams.keySet().iterator();
			while(iter1.hasNext()) {
				String key = (String)iter1.next();
				stmt.setString(p++, "%" + ((String)searchParams.get(key)).toLowerCase() + "%");
			}

			if(userPermissions != null && permission) {

				Iterator iter2 = userPermissions.iterator();
				while(iter2.hasNext()) {
					Permission upermission = (Permission)iter2.next();

					if (!"*".equals(upermission.getCompany()))
						stmt.setString(p++, upermission.getCompany());
					if (!"*".equals(upermission.getDivision()))
						stmt.setString(p++, upermission.getDivision());
					if (!"*".equals(upermission.getArea()))
						stmt.setString(p++, upermission.getArea());

				}
			}

			rs = stmt.executeQuery();

			if (!rs.next())
				return 0;

			return rs.getInt("tot");

		} catch (SQLException e) {
			throw new RuntimeException("Can't count groups.", e);
		} finally {
			closeResultSet(rs);
			closeStatement(stmt);
			closeConnection(con);
		}
	}

	/**
	 * Authentication only; counters, access history and lockout are not touched.
	 */
	public boolean checkUser(String dn, String password) {

		return authenticator.authenticate(dn, password);

	}

	public boolean checkUserWithFeedback(String dn, String password) throws PumaAuthException {

		return authenticator.authenticateWithFeedback(dn, password);

	}

	public boolean checkUserAndUpdate(String dn, String password) {

		return this.checkUserAndUpdate(dn, password, "");
	}


	/**
	 * Login flow: re-enable the user if a lockout has expired, authenticate, then on success raise
	 * the login counter and last-login time through getUser and storeUser. Access history is
	 * written in finally, so every attempt is recorded, with login false whenever authentication
	 * failed or anything threw. Returns the authentication result.
	 */
	public boolean checkUserAndUpdate(String dn, String password, String ip) {

		boolean login = false;
		boolean authenticated = false;
		try {

			try {
				// Runs before authentication so a user whose lockout window has passed can log in
				// on this same attempt.
				enableUserIfDisabledForWrongPassword(dn);
				authenticated = checkUser(dn, password);

				if(authenticated) {

					// getUser sets no password on the user it returns, and storeUser writes the
					// password columns only when getPassword() is non-empty. Example: a stored
					// counter of 4 is written back as 5.
					User user = getUser(dn);
					user.setLastLogin(new Date());
					int counter = user.getLoginCounter() + 1;
					user.setLoginCounter(counter);

					storeUser(user);
					login = true;

					LOG.debug("updated user login info, dn=" + dn);

				}
			} catch(Exception ex) {
				// Any failure, including a failed store after successful authentication, becomes
				// SystemException, and the attempt is recorded as failed.
				login = false;
				LOG.error(ex);
				throw new SystemException(ex);
			}
		} finally {
			// An exception from the history write replaces any exception already propagating from
			// the try, as Java does for exceptions thrown in finally.
			try {
				addAccessHistory(dn, login, null, ip);
			}
			catch (PumaPersistenceException e) {
				throw new SystemException(e);
			}
		}
		return authenticated;
	}


	/**
	 * Same flow as checkUserAndUpdate, but PumaAuthException from the authenticator passes through
	 * unchanged so callers can report why authentication failed; other failures still become
	 * SystemException.
	 */
	public boolean checkUserAndUpdateWithFeedback(String dn, String password, String ip) throws PumaAuthException {

		boolean login = false;
		boolean authenticated = false;
		try {

			try {
				enableUserIfDisabledForWrongPassword(dn);
				authenticated = this.checkUserWithFeedback(dn, password);

				if(authenticated) {

					User user = getUser(dn);
					user.setLastLogin(new Date());
					int counter = user.getLoginCounter() + 1;
					user.setLoginCounter(counter);

					storeUser(user);
					login = true;

					LOG.debug("updated user login info, dn=" + dn);

				}
			} catch (PumaAuthException ae) {
				login = false;
				throw ae;
			} catch(Exception ex) {
				login = false;
				LOG.error(ex);
				throw new SystemException(ex);
			}
		} finally {
			try {
				addAccessHistory(dn, login, null, ip);
			}
			catch (PumaPersistenceException e) {
				throw new SystemException(e);
			}
		}
		return authenticated;
	}

	/**
	 * Runs only with accesshistory.enabled set to true. A user disabled with reason
	 * TOO_MANY_WRONG_PASSWORD is enabled again when t_accesshistory holds no failed attempt in the
	 * last password.chance.interval minutes. Example: interval 15 with the last failure 20 minutes
	 * ago re-enables the user; a failure 10 minutes ago keeps the lock.
	 */
	private void enableUserIfDisabledForWrongPassword(String dn) throws PumaPersistenceException {

		String accesshistory = (String)enviorment.get("accesshistory.enabled");
		if("true".equalsIgnoreCase(accesshistory)){
			int passwordChanceRestore = -1;
			try {
				passwordChanceRestore = Integer.valueOf((String)enviorment.get("password.chance.interval"));
			} catch(NullPointerException nex) {}
			catch (java.lang.NumberFormatException nfe) {}

			// Missing, non-numeric, zero or negative intervals fall back to one minute.
			passwordChanceRestore = passwordChanceRestore > 0 ? passwordChanceRestore : 1;

			User usr = null;
			try {
				// A missing user is logged and skipped, since usr then stays null.
				usr = getUser(dn);
			} catch (PumaFinderException e) {
				LOG.error("Can't find dn=" + dn, e);
			}

			if(usr != null && usr.isDisabled()) {

				if(DisabledReason.TOO_MANY_WRONG_PASSWORD.getValue().equals(usr.getDisabledReason())){

					Connection con = null;
					PreparedStatement stmt = null;
					ResultSet res = null;
					boolean enable = false;

					try {

						StringBuffer query = new StringBuffer();
						query.append("SELECT * FROM t_accesshistory ");
						query.append("WHERE username = ? ");
						query.append("AND createdate >= ? ");
						// success <> 1 treats every stored value other than 1 as a failure.
						query.append("AND success <> 1 ");

						con = getConnection();
						stmt = con.prepareStatement(query.toString());

						int pos = 1;
						stmt.setString(pos++, dn);
						Calendar cal = Calendar.getInstance();
						cal.add(Calendar.MINUTE, -passwordChanceRestore);
						Date startDate = cal.getTime();

						stmt.setTimestamp(pos++, new Timestamp(startDate.getTime()));

						res = stmt.executeQuery();

						// Enable only when no failed attempt falls inside the window.
						enable = true;
						if (res.next()) {
							enable = false;
						}

					} catch (SQLException e) {
						throw new PumaPersistenceException("Can't verify accesshistory for dn=" + dn + ".", e);
					} finally {
						closeResultSet(res);
						closeStatement(stmt);
						closeConnection(con);
					}

					if(enable) {
						LOG.info("Rienabling dn=" + dn + " after interruption time");
						// Clears the reason and the flag; storeUser also rewrites the user's other
						// columns from the loaded values.
						usr.setDisabledReason(DisabledReason.NONE.getValue());
						usr.setDisabled(false);
						storeUser(usr);
					}
				}
			}
		}
	}

	/**
	 * These overloads delegate to the four-argument form with no service.
	 */
	public void addAccessHistory(String dn, boolean success) throws PumaPersistenceException {

		this.addAccessHistory(dn, success, null, "");
	}

	public void addAccessHistory(String dn, boolean success, String service) throws PumaPersistenceException {

		this.addAccessHistory(dn, success, service, "");
	}

	// ip usato per la tracciatura degli accessi
	public void addAccessHistory(String dn, boolean success, String service, String ip) throws PumaPersistenceException {

		// Does nothing unless accesshistory.enabled is true. Inserts one row per attempt, then,
		// for a failure, applies the lockout rule; the administrator mail goes out only when that
		// rule has just disabled the user and password.chance.sendmail.enabled is true.
		String accesshistory = (String)enviorment.get("accesshistory.enabled");
		if("true".equalsIgnoreCase(accesshistory)){
			Connection con = null;
			PreparedStatement stmt = null;

			try {

				StringBuffer query = new StringBuffer();
				query.append("INSERT INTO t_accesshistory ");
				query.append("(accesshistoryid, username, success, service, createdate, ipaddress) ");
				query.append("VALUES (?, ?, ?, ?, ?, ?) ");

				con = getConnection();
				stmt = con.prepareStatement(query.toString());

				int pos = 1;
				// The row id is the JVM's System.nanoTime value at insert time.
				stmt.setLong(pos++, System.nanoTime());
				stmt.setString(pos++, dn);
				stmt.setBoolean(pos++, success);
				stmt.setString(pos++, service);

				Date today = Calendar.getInstance().getTime();
				stmt.setTimestamp(pos++, new Timestamp(today.getTime()));

				stmt.setString(pos++, ip);

				stmt.executeUpdate();

			} catch (SQLException e) {
				throw new PumaPersistenceException("Can't insert in accesshistory for dn=" + dn + ".", e);
			} finally {
				closeStatement(stmt);
				closeConnection(con);
			}

			// The history row is written before the lockout check, so the failure just recorded
			// counts toward the limit.
			if(!success) {

				boolean disableUserForWrongAccess = disableUserForWrongAccess(dn);
				if (disableUserForWrongAccess) {
					String sendMailToAdministrator = (String) enviorment.get("password.chance.sendmail.enabled");

					if ("true".equalsIgnoreCase(sendMailToAdministrator))
						sendMailToAdminForWrongPassword(dn, ip);
				}
			}

		}
	}

	/**
	 * Sends the lockout notice to the address in password.chance.sendmail.mailadmin. The port is
	 * 25 unless mail.smtpport is set; cc and bcc are comma-separated lists. The message is sent as
	 * text/html in UTF-8, and a MessagingException becomes SystemException, which propagates out
	 * of addAccessHistory.
	 */
	private void sendMailToAdminForWrongPassword(String dn, String ip) {

		// Host, sender, user and password are trimmed without null checks, so all four keys must
		// be present.
		String smtpHost = ((String)enviorment.get("mail.smtphost")).trim();
		Integer smtpPort = 25;

		boolean mailsmtpport = StringUtils.isNotBlank((String)enviorment.get("mail.smtpport"));
		if (mailsmtpport) {
			smtpPort = Integer.valueOf((String)enviorment.get("mail.smtpport"));
		}

		String from = ((String)enviorment.get("mail.sender")).trim();
		String mailUser= ((String)enviorment.get("mail.user")).trim();
		String mailPassword= ((String)enviorment.get("mail.password")).trim();

		String mailCC = (String)enviorment.get("mail.cc");
		String mailBCC = (String)enviorment.get("mail.bcc");

		String enableSSL = (String) enviorment.get("mail.smtp.ssl.enable");
		String SSLPort = (String) enviorment.get("mail.smtp.ssl.socketFactory.port");
		String enableTLS = (String) enviorment.get("mail.smtp.starttls.enable");
		Boolean useSmtpsProtocol = false;
		if (StringUtils.isNotBlank((String) enviorment.get("mail.useSmtpsProtocol"))){
			useSmtpsProtocol = Boolean.valueOf((String)enviorment.get("mail.useSmtpsProtocol"));
		}

		String[] to = new String[1];
		to[0] = (String)enviorment.get("password.chance.sendmail.mailadmin");

		LOG.debug("mailUser: "+mailUser);
		LOG.debug("mailPassword: "+(mailPassword.length() > 0 ? "****" : ""));

		String[] cc = new String[0];

		if(StringUtils.isNotBlank(mailCC)) {
			cc = mailCC.trim().split(",");
		}

		String[] bcc = new String[0];

		if(StringUtils.isNotBlank(mailBCC)) {
			bcc = mailBCC.trim().split(",");
		}

		String[] filename = null;
		String subject = (String)enviorment.get("password.chance.sendmail.subject");
		String message = (String)enviorment.get("password.chance.sendmail.message");

		// Every occurrence of #DN is replaced by the user dn and every #IP by the address passed
		// in.
		message = message.replace("#DN", dn);
		message = message.replace("#IP", ip);

		try {
			MailSender.send(	smtpHost, 
								smtpPort, 
								to, 
								cc, 
								bcc, 
								from, 
								subject, 
								message, 
								"charset=utf-8", 
								filename, 
								mailUser, 
								mailPassword, 
								"text/html", 
								null, 
								useSmtpsProtocol);
		} catch (MessagingException e) {
			throw new SystemException("Errore durante l'invio della mail di blocco utenza per l'utente + " + dn, e);
		}
	}

	/**
	 * Returns true only when this call disabled the user. Needs password.chance.max above 0, and
	 * an already disabled user is skipped. The query counts failures inside the interval that have
	 * no later success and returns a row when that count reaches the maximum. Example: max 3,
	 * interval 10, failures 8, 5 and 2 minutes ago with no success after them give 3 and disable;
	 * a success 4 minutes ago leaves only the failure 2 minutes ago, so 1.
	 */
	private boolean disableUserForWrongAccess(String dn) throws PumaPersistenceException {

		int passwordChanceMax = -1;
		int passwordChanceInterval = -1;

		boolean disableUser = false;

		// Both values are parsed in one try: if the maximum fails, the interval is not read and
		// stays -1; the query later uses one minute for any interval that is not positive.
		try {
			passwordChanceMax = Integer.valueOf((String)enviorment.get("password.chance.max"));
			passwordChanceInterval = Integer.valueOf((String)enviorment.get("password.chance.interval"));
		} catch(NullPointerException nex) {
		} catch (java.lang.NumberFormatException nfe) {}

		if (passwordChanceMax > 0) {
			User usr = null;
			try {
				usr = getUser(dn);
			} catch (PumaFinderException e) {
				LOG.error("Can't find dn=" + dn, e);
			}

			if(usr != null && !usr.isDisabled()) {

				// Non si disabilita l'utente administrator
				if (!"administrator".equals(dn)) {

					Connection con = null;
					PreparedStatement stmt = null;
					ResultSet res = null;

					try {

						StringBuffer query = new StringBuffer();
						query.append("SELECT * FROM ( ");
						// NOT EXISTS drops each failure followed by a later success for the same
						// user, so only the trailing run of failures counts.
						query.append("SELECT COUNT(*) AS failed FROM t_accesshistory  a1 ");
						query.append("WHERE a1.username = ? AND a1.success = 0 ");
						query.append("AND a1.createdate >= ? ");
						query.append("AND NOT EXISTS (SELECT * FROM t_accesshistory a2 ");
						query.append("WHERE a2.success = 1 ");
						query.append("AND a2.username = a1.username ");
						query.append("AND a2.createdate > a1.createdate) ");
						query.append(")  t_tmp_failures ");
						query.append("WHERE failed >= ?");

						con = getConnection();
						stmt = con.prepareStatement(query.toString());

						int pos = 1;
						stmt.setString(pos++, dn);
						Calendar cal = Calendar.getInstance();
						cal.add(Calendar.MINUTE, -(passwordChanceInterval > 0 ? passwordChanceInterval : 1));
						Date startDate = cal.getTime();

						stmt.setTimestamp(pos++, new Timestamp(startDate.getTime()));
						stmt.setInt(pos++, passwordChanceMax);

						res = stmt.executeQuery();

						// The outer WHERE failed >= ? turns the count into a yes or no: a row
						// exists only when the limit is reached.
						disableUser = res.next();

					} catch (SQLException e) {
						throw new PumaPersistenceException("Can't verify accesshistory for dn=" + dn + ".", e);
					} finally {
						closeResultSet(res);
						closeStatement(stmt);
						closeConnection(con);
					}

					if(disableUser) {
						LOG.info("Disabling dn=" + dn + " for too many wrong password");
						usr.setDisabledReason(DisabledReason.TOO_MANY_WRONG_PASSWORD.getValue());
						usr.setDisabled(true);
						storeUser(usr);
					}

				}
			}
		} else if(LOG.isDebugEnabled()) {
			LOG.debug("Il valore di password.chance.max non consente di applicare una logica di disabilitazione (\u00ef\u00bf\u00bd 0 o 1 ");
		}
		return disableUser;
	}

	/**
	 * Returns the stored password digest for an exact dn match; an unknown dn raises
	 * PumaFinderException and database errors become RuntimeException.
	 */
	public String getHashedPassword(String dn) throws PumaFinderException {

		Connection con = null;
		PreparedStatement stmt = null;
		ResultSet rs = null;

		try {

			String userTable = (String)enviorment.get("user.table");
			String userDn = (String)enviorment.get("user.dn");
			String userPassword = (String)enviorment.get("user.password");

			StringBuffer query = new StringBuffer();
			query.append("SELECT " + userPassword + " FROM " + userTable);
			query.append(" WHERE " + userDn + " = ?");

			con = getConnection();
			stmt = con.prepareStatement(query.toString());

			stmt.setString(1, dn);

			rs = stmt.executeQuery();

			if (!rs.next())
				throw new PumaFinderException("User not " + dn + " not found.");

			return rs.getString(userPassword);

		} catch (SQLException e) {

			throw new RuntimeException("Can't retrieve password for dn=" + dn + ".");

		} finally {

			closeStatement(stmt);
			closeConnection(con);

		}
	}

    /** {@inheritDoc} */
    @Override
    public Collection getPermissions(Collection userPermissions, int offset, int maxresult) {
        Connection con = null;
        PreparedStatement stmt = null;
        ResultSet rs = null;
        Collection permissions = new ArrayList();

        try {
            StringBuffer query = new StringBuffer();

            query.append("SELECT DISTINCT ");
            query.append(permissionP1 + ", " + permissionP2 + ", "
                    + permissionP3);
            query.append(" FROM (");
            query.append("SELECT DISTINCT ");
            query.append("U." + permissionP1 + ", U." + permissionP2 + ", "
                    + "U." + permissionP3);
            query.append(" FROM " + userTable + " U ");

            if ((userPermissions != null) && permission) {
                query.append(" WHERE 1 = 0");

                Iterator iter = userPermissions.iterator();

                while (iter.hasNext()) {
                    Permission upermission = (Permission) iter.next();
                    query.append(" OR ");

                    if ("*".equals(upermission.getCompany())) {
                        query.append("(1 = 1 ");
                    } else {
                        query.append("(U." + permissionP1 + " = ? ");
                    }

                    if ("*".equals(upermission.getDivision())) {
                        query.append("AND 1 = 1 ");
                    } else {
                        query.append("AND U." + permissionP2 + " = ? ");
                    }

                    if ("*".equals(upermission.getArea())) {
                        query.append("AND 1 = 1)");
                    } else {
                        query.append("AND U." + permissionP3 + " = ?)");
                    }

                    // These NOT NULL conditions follow each OR term; AND binds tighter than OR, so
                    // they belong to that term only.
                    query.append(" AND U." + permissionP1 + " IS NOT NULL");
                    query.append(" AND U." + permissionP2 + " IS NOT NULL");
                    query.append(" AND U." + permissionP3 + " IS NOT NULL");
                }
            }
            query.append(" UNION ");
            query.append("SELECT DISTINCT ");
            query.append("G." + permissionP1 + ", G." + permissionP2 + ", "
                    + "G." + permissionP3);
            query.append(" FROM " + groupTable + " G ");

            if ((userPermissions != null) && permission) {
                query.append(" WHERE 1 = 0");

                Iterator iter = userPermissions.iterator();

                while (iter.hasNext()) {
                    Permission upermission = (Permission) iter.next();
                    query.append(" OR ");

                    if ("*".equals(upermission.getCompany())) {
                        query.append("(1 = 1 ");
                    } else {
                        query.append("(G." + permissionP1 + " = ? ");
                    }

                    if ("*".equals(upermission.getDivision())) {
                        query.append("AND 1 = 1 ");
                    } else {
                        query.append("AND G." + permissionP2 + " = ? ");
                    }

                    if ("*".equals(upermission.getArea())) {
                        query.append("AND 1 = 1)");
                    } else {
                        query.append("AND G." + permissionP3 + " = ?)");
                    }

                    query.append(" AND G." + permissionP1 + " IS NOT NULL");
                    query.append(" AND G." + permissionP2 + " IS NOT NULL");
                    query.append(" AND G." + permissionP3 + " IS NOT NULL");
                }
            }

            // Sorting by all three columns gives the stable order that the absolute() positioning
            // below pages through.
            query.append(") T ");
            query.append(" ORDER BY " + permissionP1 + ", " + permissionP2
                    + ", " + permissionP3);

            con = getConnection();
            stmt = con.prepareStatement(query.toString(),
					 ResultSet.TYPE_SCROLL_SENSITIVE,
					 ResultSet.CONCUR_READ_ONLY);

            // Skips exactly the "*" fields that got no placeholder and binds company, division,
            // area in the order they were appended, so parameter indexes stay aligned with the
            // query text. The user part and the group part each hold these placeholders, so the
            // permissions are bound twice.
            if ((userPermissions != null) && permission) {
                int i = 1;
                List twice = new ArrayList(userPermissions);
                twice.addAll(userPermissions);
                Iterator iter = twice.iterator();

                while (iter.hasNext()) {
                    Permission upermission = (Permission) iter.next();

                    if (!"*".equals(upermission.getCompany())) {
                        stmt.setString(i++, upermission.getCompany());
                    }

                    if (!"*".equals(upermission.getDivision())) {
                        stmt.setString(i++, upermission.getDivision());
                    }

                    if (!"*".equals(upermission.getArea())) {
                        stmt.setString(i++, upermission.getArea());
                    }
                }
            }

            rs = stmt.executeQuery();

            if (offset != 0) {
                // absolute(offset) places the cursor on row offset, so the next() below reads row
                // offset + 1. Example: offset 10 starts the page at the eleventh triple. The
                // statement is created scrollable to allow this positioning.
                rs.absolute(offset);
            }

            int count = 0;

            // As in the other searches, the count is tested after each addition, so maxresult
            // values of 0 and 1 both return up to one triple.
            while (rs.next()) {
                Permission permission = new Permission();
                permission.setCompany(rs.getString(permissionP1));
                permission.setDivision(rs.getString(permissionP2));
                permission.setArea(rs.getString(permissionP3));
                permissions.add(permission);
                count++;

                if (count >= maxresult) {
                    break;
                }
            }
        } catch (SQLException e) {
            throw new RuntimeException("Can't get permissions.", e);
        } finally {
            closeResultSet(rs);
            closeStatement(stmt);
            closeConnection(con);
        }

        return permissions;
    }

    /** {@inheritDoc} */
    @Override
    public int countPermissions(Collection userPermissions) {
        // Counts the permissions that getPermissions lists with the same filter: the union of
        // the user and group tables.
        return getPermissions(userPermissions, 0, Integer.MAX_VALUE).size();
    }

    /** {@inheritDoc} */
    @Override
    public boolean existPermission(Permission permission)
            throws PumaPersistenceException {
        // True when the table named by userpermission.table holds any row with these three values,
        // whatever its user.
        Connection con = null;
        PreparedStatement stmt = null;
        ResultSet rs = null;

        try {
            String permissionTable = (String) enviorment.get(
                        "userpermission.table");

            String query = "SELECT * FROM " + permissionTable + " WHERE "
                    + permissionP1 + " = ? AND " + permissionP2 + " = ? AND "
                    + permissionP3 + " = ?";

            con = getConnection();
            stmt = con.prepareStatement(query);

            stmt.setString(1, permission.getCompany());
            stmt.setString(2, permission.getDivision());
            stmt.setString(3, permission.getArea());

            rs = stmt.executeQuery();

            if (!rs.next()) {
                return false;
            }
  
           return true;
        } catch (SQLException e) {
            throw new PumaPersistenceException("Can't get permission with "
                    + permission.getCompany() + " and "
                    + permission.getDivision() + " and "
                    + permission.getArea() + ".", e);
        } finally {
            closeResultSet(rs);
            closeStatement(stmt);
            closeConnection(con);
        }
    }

    /** {@inheritDoc} */
    @Override
    public boolean existUserPermission(Permission permission)
            throws PumaPersistenceException {
        // Same lookup as existPermission: any row with the three values in the user-permission
        // table.
        Connection con = null;
        PreparedStatement stmt = null;
        ResultSet rs = null;

        try {
            String userPermissionTable = (String) enviorment.get(
                        "userpermission.table");

            String query = "SELECT * FROM " + userPermissionTable
                    + " WHERE " + permissionP1 + " = ? AND " + permissionP2
                    + " = ? AND " + permissionP3 + " = ?";

            con = getConnection();
            stmt = con.prepareStatement(query);

            stmt.setString(1, permission.getCompany());
            stmt.setString(2, permission.getDivision());
            stmt.setString(3, permission.getArea());

            rs = stmt.executeQuery();

            if (!rs.next()) {
                return false;
            }
   
            return true;
        } catch (SQLException e) {
            throw new PumaPersistenceException("Can't get userpermission with "
                    + permission.getCompany() + " and "
                    + permission.getDivision() + " and "
                    + permission.getArea() + ".", e);
        } finally {
            closeResultSet(rs);
            closeStatement(stmt);
            closeConnection(con);
        }
    }

    /** {@inheritDoc} */
    @Override
    public Collection getUserPermissions(String dn) {
        Connection con = null;
        PreparedStatement stmt = null;
        ResultSet rs = null;
        Collection permissions = new ArrayList();

        try {
            String userPermissionTable = (String) enviorment.get(
                        "userpermission.table");
            String userDn = (String) enviorment.get("user.dn");

            String query = "SELECT * FROM " + userPermissionTable + " WHERE "
                    + userDn + " = ?";

            con = getConnection();
            stmt = con.prepareStatement(query);

            stmt.setString(1, dn);
            rs = stmt.executeQuery();

            while (rs.next()) {
                Permission permission = new Permission();
                permission.setCompany(rs.getString(permissionP1));
                permission.setDivision(rs.getString(permissionP2));
                permission.setArea(rs.getString(permissionP3));
                permissions.add(permission);
            }

            return permissions;
        } catch (SQLException e) {
            throw new RuntimeException("Can't get user permissions for " + dn
                    + ".", e);
        } finally {
            closeResultSet(rs);
            closeStatement(stmt);
            closeConnection(con);
        }
    }

    /** {@inheritDoc} */
    @Override
    public void addUserPermission(String dn, Permission permission)
            throws PumaPersistenceException {
        Connection con = null;
        PreparedStatement stmt = null;

        try {
            String userPermissionTable = (String) enviorment.get(
                        "userpermission.table");
            StringBuffer query = new StringBuffer();
            query.append("INSERT INTO " + userPermissionTable);
            query.append(" (" + userDn + ", " + permissionP1 + ", "
                    + permissionP2 + ", " + permissionP3);
            query.append(") VALUES (?, ?, ?, ?)");

            con = getConnection();
            stmt = con.prepareStatement(query.toString());

            stmt.setString(1, dn);
            stmt.setString(2, permission.getCompany());
            stmt.setString(3, permission.getDivision());
            stmt.setString(4, permission.getArea());

            stmt.executeUpdate();
        } catch (SQLException e) {
            throw new PumaPersistenceException("Can't add permission for "
                    + permission.getCompany() + " " + permission.getDivision()
                    + " " + permission.getArea() + " to user " + dn + ".", e);
        } finally {
            closeStatement(stmt);
            closeConnection(con);
        }
    }
    
    /** {@inheritDoc} */
    @Override
    public void addUserRole(String userDn, Role role)
            throws PumaPersistenceException {
        Connection con = null;
        PreparedStatement stmt = null;

        try {
            String actorRoleTable = (String) enviorment.get(
                        "actorRole.table");
            String actorRoleRole = (String) enviorment.get(
                        "actorRole.role");
            String actorRoleActor = (String) enviorment.get(
                        "actorRole.actor");
            String actorRoleType = (String) enviorment.get(
                        "actorRole.type");
            StringBuffer query = new StringBuffer();
            query.append("INSERT INTO " + actorRoleTable);
            query.append(" (" + actorRoleActor + ", " + actorRoleRole + ", "
                    + actorRoleType );
            query.append(") VALUES (?, ?, ?)");

            con = getConnection();
            stmt = con.prepareStatement(query.toString());

            stmt.setString(1, userDn);
            stmt.setString(2, role.getDn());
            stmt.setString(3, "U");

            stmt.executeUpdate();
        } catch (SQLException e) {
            throw new PumaPersistenceException("Can't add actorRole for user= "
                    + userDn + " and role= " + role.getFullname() + ".", e);
        } finally {
            closeStatement(stmt);
            closeConnection(con);
        }
    }
    
    /** {@inheritDoc} */
    @Override
    public void removeActorRole(String dn, String type)
        throws PumaPersistenceException {
            Connection con = null;
            PreparedStatement stmt = null;
            
            try {
                String actorRoleTable = (String) enviorment
                        .get("actorRole.table");
                String actorRoleActor = (String) enviorment.get("actorRole.actor");
                String actorRoleType = (String) enviorment.get("actorRole.type");
                
                StringBuffer query = new StringBuffer();
                query.append("DELETE FROM " + actorRoleTable);
                query.append(" WHERE " + actorRoleActor + " = ?");
                query.append(" AND " + actorRoleType + " = ?");

                con = getConnection();
                stmt = con.prepareStatement(query.toString());

                stmt.setString(1, dn);
                stmt.setString(2, type);
                
                stmt.executeUpdate();
            } catch (SQLException e) {
                throw new PumaPersistenceException("Can't remove role for user "
                        + dn + ".", e);
            } finally {
                closeStatement(stmt);
                closeConnection(con);
            }
    }

    /** {@inheritDoc} */
    @Override
    public void removeUserPermission(String dn)
        throws PumaPersistenceException {
        Connection con = null;
        PreparedStatement stmt = null;

        try {
            String userPermissionTable = (String) enviorment.get(
                        "userpermission.table");

            StringBuffer query = new StringBuffer();
            query.append("DELETE FROM " + userPermissionTable);
            query.append(" WHERE " + userDn + " = ?");

            con = getConnection();
            stmt = con.prepareStatement(query.toString());

            stmt.setString(1, dn);
            stmt.executeUpdate();
        } catch (SQLException e) {
            throw new PumaPersistenceException(
                    "Can't remove permissions for user " + dn + ".", e);
        } finally {
            closeStatement(stmt);
            closeConnection(con);
        }
    }

    /** {@inheritDoc} */
    @Override
    public void removeUserPermission(String dn, Permission permission)
        throws PumaPersistenceException {
        Connection con = null;
        PreparedStatement stmt = null;

        try {
            String userPermissionTable = (String) enviorment.get(
                        "userpermission.table");

            StringBuffer query = new StringBuffer();
            query.append("DELETE FROM " + userPermissionTable);
            query.append(" WHERE " + userDn + " = ?");
            query.append(" AND " + permissionP1 + " = ? ");
            query.append(" AND " + permissionP2 + " = ? ");
            query.append(" AND " + permissionP3 + " = ? ");

            con = getConnection();
            stmt = con.prepareStatement(query.toString());

            stmt.setString(1, dn);
            stmt.setString(2, permission.getCompany());
            stmt.setString(3, permission.getDivision());
            stmt.setString(4, permission.getArea());
            stmt.executeUpdate();
        } catch (SQLException e) {
            throw new PumaPersistenceException(
                    "Can't remove permissions for user " + dn + ".", e);
        } finally {
            closeStatement(stmt);
            closeConnection(con);
        }
    }

    /** {@inheritDoc} */
    @Override
    public Collection getAttributeValues(String entity, String attribute) {
        Collection attributes = new ArrayList();
        Connection connection = null;
        ResultSet resultSet = null;
        PreparedStatement preparedStatement = null;

        try {
            String valueTable = (String) enviorment.get("value.table");
            String valueEntity = (String) enviorment.get("value.entity");
            String valueAttribute = (String) enviorment.get("value.attribute");
            String valueCode = (String) enviorment.get("value.code");
            String valueDescription = (String) enviorment.get("value.description");
            String valueLanguage = (String) enviorment.get("value.language");
            String valuePosition = (String) enviorment.get("value.position");

            StringBuffer sb = new StringBuffer();

            sb.append("SELECT * FROM " + valueTable);

            sb.append(" where " + valueEntity + " = ?");

            sb.append(" and " + valueAttribute + " = ?");

            sb.append(" ORDER BY " + valuePosition + "," + valueDescription);

            connection = getConnection();

            preparedStatement = connection.prepareStatement(sb.toString());

            preparedStatement.setString(1, entity);
            preparedStatement.setString(2, attribute);
            resultSet = preparedStatement.executeQuery();

            while (resultSet.next()) {
                AttributeValue attributeValue = new AttributeValue();
                attributeValue.setEntity(resultSet.getString(valueEntity));
                attributeValue.setAttribute(resultSet.getString(valueAttribute));
                attributeValue.setCode(resultSet.getString(valueCode));
                attributeValue.setDescription(resultSet.getString(valueDescription));
                attributeValue.setLanguage(resultSet.getString(valueLanguage));
                attributeValue.setPosition(resultSet.getInt(valuePosition));
                attributes.add(attributeValue);
            }

            return attributes;
        } catch (SQLException exception) {
            throw new RuntimeException(
                "Can't load attributes",
                exception);
        } finally {
            closeResultSet(resultSet);
            closeStatement(preparedStatement);
            closeConnection(connection);
        }
    }

    /** {@inheritDoc} */
    @Override
    public Map getEnviorment() {
        return enviorment;
    }

    /**
       Set the configuration map.

       @param map Configuration map.
    */
    public void setEnviorment(Map map) {
        // Replaces the map for per-call lookups only; the fields set by the constructor are not
        // recomputed.
        enviorment = map;
    }

    /** {@inheritDoc} */
    @Override
    public boolean hasPasswordExpired(String user) {
        if ("administrator".equalsIgnoreCase(user)) {
            // The 'administrator' password never expires
            return false;
        }

        // get password expiration period
        int expirationPeriod = -1;

        try {
            expirationPeriod = Integer.parseInt(((String)enviorment.get("password.expiration")).trim());
        }catch(Exception e) {
            // missing or invalid setting: expiration stays disabled
        }

        if(expirationPeriod == -1) {
            // password expiration disabled
            return false;
        }

        // calc the date for the threshold (today - <expirationPeriod> days)
        Calendar c = Calendar.getInstance();
        // Threshold = now minus the period in days. Example: a period of 90 with the password
        // changed 100 days ago fails the date test.
        c.add(Calendar.DATE, -expirationPeriod);
        Date minimumDate = c.getTime();

        Connection connection = null;
        ResultSet resultSet = null;
        PreparedStatement preparedStatement = null;

        try {
            StringBuffer sb = new StringBuffer();

            sb.append("SELECT * FROM " + userTable + " ");

            sb.append("WHERE " + userDn + " = ? ");

            // The row survives, meaning not expired, when the change date is after the threshold,
            // when the fixed userdomain column is not empty, or when the expire flag is not '1'.
            // Example: a user with any userdomain value is never reported as expired here,
            // whatever the dates.
            sb.append("AND (" + userPasswordChanged + " > ?");

            sb.append(" OR " + userTable + ".userdomain <> '' OR " + userPasswordExpire + " <> '1' ) ");
            
            connection = getConnection();

            preparedStatement = connection.prepareStatement(sb.toString());
            preparedStatement.setString(1, user);
            preparedStatement.setTimestamp(2, new Timestamp(minimumDate.getTime()));
            resultSet = preparedStatement.executeQuery();

            if (!resultSet.next()) {
                return true;
            }

            return false;
        } catch (SQLException exception) {
            throw new RuntimeException("Can't check password expiration", exception);
        } finally {
            closeResultSet(resultSet);
            closeStatement(preparedStatement);
            closeConnection(connection);
        }
    }

    /**
     * Editable only for users whose userdomain attribute is null or has no characters; an unknown
     * dn is logged as a warning and reported as not editable.
     */
    @Override
    public boolean isPasswordEditable(String dn) {
        boolean editable = false;
        try {
            User user = this.getUser(dn);
            if (user.get("userdomain") == null || "".equals(user.get("userdomain"))) {
                editable =  true;
            }
        } catch (PumaFinderException ex) {
            LOG.warn(ex);
        }
        return editable;
    }

    
    /**
     * Returns true when a password change is allowed. It is also true when password.minduration is
     * missing, non-numeric or -1, when the user cannot be found, when no stored password exists,
     * or when the duration is not positive. Otherwise the change is allowed once now is after the
     * last change date, or the creation date when none is stored, plus the minimum days. Example:
     * a 2-day minimum with a change 36 hours ago returns false.
     */
    @Override
    public boolean hasPasswordReachedMinDuration(String dn) {
        
        int passwordMinDuration = -1;
        try {
            passwordMinDuration = Integer.valueOf((String) enviorment.get("password.minduration"));
        } catch(NullPointerException e) {
            return true;
        } catch(NumberFormatException e) {            
            return true;
        }
        if(passwordMinDuration == -1) {
            return true;
        }
        
        User user = null;
        try {
            user = this.getUser(dn);
            // The stored digest is loaded only to tell whether a password exists, since getUser
            // does not read it.
            user.setPassword(getHashedPassword(dn));
        } catch (PumaFinderException ex) {
            return true;
        }
        
        if(user != null && user.getPassword() != null && passwordMinDuration > 0) {            
            Calendar calendar;
            
            Date userPasswordDate = (user.getPasswordChanged() != null) ?
                    user.getPasswordChanged() : user.getCreated();
            
            calendar = Calendar.getInstance();
            calendar.setTime(userPasswordDate);
            calendar.add(Calendar.DATE, passwordMinDuration);
            
            calendar.getTime();

            // new calendar is used as the other one has already been changed 
            // (by adding passwordMinDuration days)
            Calendar c = Calendar.getInstance();
            c.setTime(userPasswordDate);
            c.add(Calendar.DATE, passwordMinDuration);
            Date today = Calendar.getInstance().getTime();
            return today.after(c.getTime());
        } else {
            return true;
        }
    }

	/**
	 * Returns true when newPassword must be rejected as a repeat; equality with the old plain
	 * password always rejects. With passwordhistory.enabled true, password.differentfromlast
	 * decides: -1 or 1 keeps only that direct check, 0 rejects any digest ever stored in
	 * t_passwordhistory, and n above 1 compares the digest with the newest n - 1 history entries.
	 * A missing or non-numeric setting rejects the change.
	 */
	private boolean checkPreviousPassword(String dn, String oldPassword,
			String newPassword) {
		boolean previous = (oldPassword.equals(newPassword));
		String passwordHistory = (String) enviorment
				.get("passwordhistory.enabled");
		if ("true".equalsIgnoreCase(passwordHistory) && !previous) {
			Connection connection = null;
			ResultSet resultSet = null;
			PreparedStatement preparedStatement = null;
			try {
				int lastDifferentPasswords = Integer.valueOf((String) enviorment
						.get("password.differentfromlast"));
				// History rows hold digests, so the new password is digested with the same
				// algorithm before comparison.
				newPassword = PasswordEncoder.digest(newPassword,
						passwordDigest);
				if (lastDifferentPasswords == -1
						|| lastDifferentPasswords == 1) {
					return previous;
				} else if (lastDifferentPasswords == 0) {
					StringBuffer sb = new StringBuffer();
					sb.append("SELECT * FROM t_passwordhistory ");
					sb.append("WHERE username = ? and password = ? ");
					connection = getConnection();
					preparedStatement = connection.prepareStatement(sb
							.toString());
					preparedStatement.setString(1, dn);
					preparedStatement.setString(2, newPassword);
					resultSet = preparedStatement.executeQuery();
					if (resultSet.next()) {
						return true;
					}
					return previous;
				} else {
					// Example: n = 3 compares the two newest history entries which, with the
					// direct comparison against the old password, covers three passwords.
					lastDifferentPasswords -= 1;
					StringBuffer sb = new StringBuffer();
					sb.append("SELECT * FROM t_passwordhistory ");
					sb.append("WHERE username = ? ");
					sb.append("ORDER BY createdate desc ");
					connection = getConnection();
					preparedStatement = connection.prepareStatement(sb
							.toString());
					preparedStatement.setString(1, dn);
					resultSet = preparedStatement.executeQuery();
					// Stops at the first match, at the end of the history, or after the allowed
					// number of entries.
					while (resultSet.next() && lastDifferentPasswords > 0
							&& !previous) {
						String oldPsw = resultSet.getString("password");
						previous = oldPsw.equals(newPassword);
						lastDifferentPasswords -= 1;
					}
					return previous;
				}
			} catch (NullPointerException e) {
				return true;
			} catch (NumberFormatException e) {
				return true;
			} catch (SQLException exception) {
				throw new RuntimeException("Can't check password history",
						exception);
			} finally {
				closeResultSet(resultSet);
				closeStatement(preparedStatement);
				closeConnection(connection);
			}
		} else {
			return previous;
		}

	}

	/**
	 * A null locale selects the bundle for the default locale.
	 */
	@Override
	public void changePassword(String dn, String oldPassword,
			String newPassword1, String newPassword2)
			throws PumaFinderException, PumaPersistenceException {
		changePassword(dn, oldPassword, newPassword1, newPassword2, null);
	}

	/**
	 * Checks run in order: non-empty dn, old password through checkUser, non-empty new password,
	 * matching confirmation, minimum duration, no repeat, and the password.checkExpression
	 * pattern. Each failure raises PumaPersistenceException, mostly with a message from
	 * resources/application. Only after all checks is the outgoing digest copied into history and
	 * the new password stored.
	 */
	@Override
	public void changePassword(String dn, String oldPassword,
			String newPassword1, String newPassword2, Locale locale)
			throws PumaFinderException, PumaPersistenceException {
		ResourceBundle generalBundle = null;
		if (locale == null)
			generalBundle = ResourceBundle.getBundle("resources/application");
		else
			generalBundle = ResourceBundle.getBundle("resources/application",
					locale);
		if (dn != null && !"".equals(dn)) {
			// check user/password
			if (!checkUser(dn, oldPassword)) {
				throw new PumaPersistenceException(generalBundle
						.getString("changepassword.checkoldpassword"));
			}
			if (newPassword1 != null && !"".equals(newPassword1)) {
				// check confirm password
				if (!newPassword1.equals(newPassword2)) {
					throw new PumaPersistenceException(generalBundle
							.getString("changepassword.newpasswordnotequal"));
				}

				// check password changed after minimum duration
				if (!hasPasswordReachedMinDuration(dn)) {
					throw new PumaPersistenceException(
							"Password cannot be changed before "
									+ enviorment.get("password.minduration")
									+ " days");
				}

				// check different from previous password
				if (checkPreviousPassword(dn, oldPassword, newPassword1)) {
					throw new PumaPersistenceException(
							generalBundle
									.getString("changepassword.newpassworddifferentfromlast"));
				}

				// check password pattern
				String checkExpression = null;
				try {
					checkExpression = (String) enviorment
							.get("password.checkExpression");
				} catch (Exception e) {
					checkExpression = null;
				}

				if (checkExpression != null) {
					// matches() requires the whole password to fit the pattern, not just a part of
					// it. The pattern is compiled on each call, so an invalid expression raises
					// PatternSyntaxException here.
					Pattern pattern = Pattern.compile(checkExpression);
					Matcher matcher = pattern.matcher(newPassword1);
					if (!matcher.matches()) {
						throw new PumaPersistenceException(
								generalBundle
										.getString("changepassword.passwordpattern"));
					}
				}

				// add password to password history
				addPasswordHistory(dn);

				// change password
				User user = getUser(dn);
				// History is written before this update, so it captures the outgoing digest.
				// storeUser digests the plain password set here and writes its own current
				// timestamp to the change column.
				user.setPassword(newPassword1);
				user.setPasswordChanged(new Date());
				storeUser(user);
			} else {
				throw new PumaPersistenceException(generalBundle
						.getString("changepassword.newpasswordempty"));
			}
		} else {
			throw new PumaPersistenceException(generalBundle
					.getString("changepassword.userempty"));
		}
	}

	/**
	 * Copies the current digest from the user table into t_passwordhistory with INSERT ... SELECT,
	 * so the value recorded is the one about to be replaced; an unknown dn inserts nothing. Runs
	 * only with passwordhistory.enabled true.
	 */
	private void addPasswordHistory(String dn) throws PumaPersistenceException {
		String passwordHistory = (String) enviorment
				.get("passwordhistory.enabled");
		if ("true".equalsIgnoreCase(passwordHistory)) {
			Connection con = null;
			PreparedStatement stmt = null;
			try {
				StringBuffer query = new StringBuffer();
				query.append("INSERT INTO t_passwordhistory ");
				query
						.append("(passwordhistoryid, username, password, createdate) ");
				query.append("SELECT ?, " + userDn + ", " + userPassword
						+ ", ? ");
				query.append(" FROM " + userTable);
				query.append(" WHERE " + userDn + " = ? ");

				con = getConnection();
				stmt = con.prepareStatement(query.toString());
				int pos = 1;
				// passwordhistoryid
				stmt.setLong(pos++, System.nanoTime());
				// createdate
				Date today = Calendar.getInstance().getTime();
				stmt.setTimestamp(pos++, new Timestamp(today.getTime()));
				stmt.setString(pos++, dn);

				stmt.executeUpdate();
			} catch (SQLException e) {
				throw new PumaPersistenceException(
						"Can't insert in passwordhistory for dn=" + dn + ".", e);
			} finally {
				closeStatement(stmt);
				closeConnection(con);
			}
		}
	}

	/**
	 * Sets a password without knowing the old one: the same checks as changePassword except the
	 * old-password and repeat checks, with fixed English messages; history is still written before
	 * the update.
	 */
	@Override
	public void newPassword(String dn, String newPassword1, String newPassword2)
			throws PumaFinderException, PumaPersistenceException {

		if (dn != null && !"".equals(dn)) {

			if (newPassword1 != null && !"".equals(newPassword1)) {
				// check confirm password
				if (!newPassword1.equals(newPassword2)) {
					throw new PumaPersistenceException(
							"New password and confirm password are not equals");
				}

				// check password changed after minimum duration
				if (!hasPasswordReachedMinDuration(dn)) {
					throw new PumaPersistenceException(
							"Password cannot be changed before "
									+ enviorment.get("password.minduration")
									+ " days");
				}

				// check password pattern
				String checkExpression = null;
				try {
					checkExpression = (String) enviorment
							.get("password.checkExpression");
				} catch (Exception e) {
					checkExpression = null;
				}

				if (checkExpression != null) {
					Pattern pattern = Pattern.compile(checkExpression);
					Matcher matcher = pattern.matcher(newPassword1);
					if (!matcher.matches()) {
						throw new PumaPersistenceException(
								"Password is not valid. Check the password policy.");
					}
				}

				// add password to password history
				addPasswordHistory(dn);

				// change password
				User user = getUser(dn);
				user.setPassword(newPassword1);
				user.setPasswordChanged(new Date());
				storeUser(user);
			} else {
				throw new PumaPersistenceException("New password is empty");
			}
		} else {
			throw new PumaPersistenceException("username is empty");
		}
	}

	/**
	 * Returns the trimmed field, unlike the getters that read the map directly.
	 */
	@Override
	public String getUserDisabledAttribute() {
		return this.userDisabled;
	}

	/**
	 * Messages whose expiration is still in the future, newest id first; each Message is built
	 * from the current result-set row. The formatter only feeds a debug line.
	 */
	@Override
	public Collection getActiveMessages() {
		Collection messages = new ArrayList();
		Connection connection = null;
		ResultSet resultSet = null;
		PreparedStatement preparedStatement = null;
		SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMddhhmm");
		try {
			StringBuffer sb = new StringBuffer();
			sb.append("SELECT * FROM t_message ");
			sb.append("WHERE expiration > ? ORDER BY idmessage DESC");
			connection = getConnection();
			preparedStatement = connection.prepareStatement(sb.toString());
			preparedStatement.setTimestamp(1, new Timestamp(System
					.currentTimeMillis()));
			LOG.debug(sdf.format(new Date(System.currentTimeMillis())));
			resultSet = preparedStatement.executeQuery();
			while (resultSet.next()) {
				Message message = new Message(resultSet);
				messages.add(message);
			}
			return messages;
		} catch (SQLException exception) {
			throw new RuntimeException("Can't load messages", exception);
		} finally {
			closeResultSet(resultSet);
			closeStatement(preparedStatement);
			closeConnection(connection);
		}
	}

	/**
	 * Every message, newest id first.
	 */
	@Override
	public Collection getMessages() {
		Collection messages = new Vector();
		Connection connection = null;
		ResultSet resultSet = null;
		PreparedStatement preparedStatement = null;
		try {
			StringBuffer sb = new StringBuffer();
			sb.append("SELECT * FROM t_message ");
			sb.append("ORDER BY idmessage DESC");
			connection = getConnection();
			preparedStatement = connection.prepareStatement(sb.toString());
			resultSet = preparedStatement.executeQuery();
			while (resultSet.next()) {
				Message message = new Message(resultSet);
				messages.add(message);
			}
			return messages;
		} catch (SQLException exception) {
			throw new RuntimeException("Can't load messages", exception);
		} finally {
			closeResultSet(resultSet);
			closeStatement(preparedStatement);
			closeConnection(connection);
		}
	}

	/**
	 * The id is the current time in milliseconds and is also set on the passed message, so the
	 * caller can use it afterwards.
	 */
	@Override
	public void addMessage(Message message) throws PumaPersistenceException {
		Connection con = null;
		PreparedStatement stmt = null;
		try {
			StringBuffer query = new StringBuffer();
			query.append("INSERT INTO t_message(idmessage, content, expiration) ");
			query.append("VALUES (?, ?, ?)");
			message.setId(System.currentTimeMillis());
			con = getConnection();
			stmt = con.prepareStatement(query.toString());
			stmt.setLong(1, message.getId());
			stmt.setString(2, message.getContent());
			stmt.setTimestamp(3, new Timestamp(message.getExpiration()
					.getTime()));
			stmt.executeUpdate();
		} catch (SQLException e) {
			throw new PumaPersistenceException("Can't add message: "
					+ message.getContent() + ".", e);
		} finally {
			closeStatement(stmt);
			closeConnection(con);
		}
	}

	/**
	 * Deleting an unknown id is not reported.
	 */
	@Override
	public void removeMessage(long id) throws PumaPersistenceException {
		Connection con = null;
		PreparedStatement stmt = null;
		try {
			StringBuffer query = new StringBuffer();
			query.append("DELETE FROM t_message");
			query.append(" WHERE idmessage = ?");
			con = getConnection();
			stmt = con.prepareStatement(query.toString());
			stmt.setLong(1, id);
			stmt.executeUpdate();
		} catch (SQLException e) {
			throw new PumaPersistenceException("Can't remove message with id "
					+ id + ".", e);
		} finally {
			closeStatement(stmt);
			closeConnection(con);
		}

	}

	/**
	 * Updates content and expiration by id; the expiration must be non-null because its getTime()
	 * is called.
	 */
	@Override
	public void updateMessage(Message message) throws PumaPersistenceException {
		Connection con = null;
		PreparedStatement stmt = null;
		try {
			StringBuffer query = new StringBuffer();
			query
					.append("UPDATE t_message SET content = ?, expiration = ? ");
			query.append("WHERE idmessage = ?");
			con = getConnection();
			stmt = con.prepareStatement(query.toString());
			stmt.setString(1, message.getContent());
			stmt.setTimestamp(2, new Timestamp(message.getExpiration()
					.getTime()));
			stmt.setLong(3, message.getId());
			stmt.executeUpdate();
		} catch (SQLException e) {
			throw new PumaPersistenceException("Can't add message: "
					+ message.getContent() + ".", e);
		} finally {
			closeStatement(stmt);
			closeConnection(con);
		}

	}

	/**
	 * A missing id raises PumaFinderException; database errors become RuntimeException.
	 */
	@Override
	public Message getMessage(long id) throws PumaFinderException {
		Connection connection = null;
		ResultSet resultSet = null;
		PreparedStatement preparedStatement = null;
		try {
			StringBuffer sb = new StringBuffer();
			sb.append("SELECT * FROM t_message ");
			sb.append("WHERE idmessage = ? ");
			connection = getConnection();
			preparedStatement = connection.prepareStatement(sb.toString());
			preparedStatement.setLong(1, id);
			resultSet = preparedStatement.executeQuery();
			if (resultSet.next()) {
				Message message = new Message(resultSet);
				return message;
			}
			throw new PumaFinderException("Can't find message " + id + ".");
		} catch (SQLException exception) {
			throw new RuntimeException("Can't load message with id " + id,
					exception);
		} finally {
			closeResultSet(resultSet);
			closeStatement(preparedStatement);
			closeConnection(connection);
		}
	}

	/**
	 * Deletes only the role row; assignments in the actor-role table are removed separately
	 * through removeActorRole.
	 */
	@Override
	public void removeRole(Role role) throws PumaPersistenceException {
		Connection con = null;
		PreparedStatement stmt = null;
		try {
			StringBuffer query = new StringBuffer();
			query.append("DELETE FROM " + enviorment.get("role.table"));
			query.append(" WHERE " + enviorment.get("role.dn") + " = ?");
			con = getConnection();
			stmt = con.prepareStatement(query.toString());
			// The role's dn is the key stored in the role dn column.
			stmt.setString(1, role.getDn());
			stmt.executeUpdate();
		} catch (SQLException e) {
			throw new PumaPersistenceException("Can't remove "
					+ role.getDn(), e);
		} finally {
			closeStatement(stmt);
			closeConnection(con);
		}
	}

	/**
	 * Builds the registration mail text and subject, then hands off to the three-argument form.
	 * Without FTL, registration.email.body from resources/custom when present, else from
	 * resources/application, is formatted with {0} = dn and {1} = plain password. With FTL the
	 * message is just dn:password, which sendAutoRegistrationEmail splits at the first colon, so
	 * the dn must not contain a colon.
	 */
	@Override
	public void autoRegistration(User user, Locale locale)
			throws MessagingException, PumaPersistenceException {
		ResourceBundle generalBundle = ResourceBundle.getBundle(
				"resources/application", locale);
		ResourceBundle customBundle = null;
		try {
			customBundle = ResourceBundle.getBundle("resources/custom", locale);
		} catch (Exception e) {
			customBundle = null;
		}
		String message;
		Boolean enableFtl = Boolean.valueOf((String) enviorment
				.get("user.autoregistration.enableftl"));
		if (!enableFtl) {

			String[] params = new String[3];
			params[0] = user.getDn();
			// The password is still plain here; createUser digests it later.
			params[1] = user.getPassword();
			String messageEmail;
			if (customBundle != null
					&& customBundle.containsKey("registration.email.body")) {
				messageEmail = customBundle
						.getString("registration.email.body");
			} else {
				messageEmail = generalBundle
						.getString("registration.email.body");
			}
			MessageFormat formatter = new MessageFormat("");
			formatter.setLocale(locale);
			formatter.applyPattern(messageEmail);
			message = formatter.format(params);

		} else {
			message = user.getDn();
			
			message +=":";
			
			message += user.getPassword();
		}

		String subject;
		if (customBundle != null
				&& customBundle.containsKey("registration.email.subject")) {
			subject = customBundle.getString("registration.email.subject");
		} else {
			subject = generalBundle.getString("registration.email.subject");
		}
		autoRegistration(user, message, subject);
	}

	/**
	 * Creates a disabled user and a validation ticket in one transaction and mails the ticket. The
	 * ticket takes the plain password before createUser replaces it with the digest, so this order
	 * matters. The ticket number is random in 0 to 999999 and expires 30 days from now. Commit
	 * comes only after the mail is handed off, so a mail failure rolls back both inserts.
	 */
	@Override
	public void autoRegistration(User user, String message, String subject)
			throws MessagingException, PumaPersistenceException {

		UserTicket userticket = new UserTicket();
		userticket.setPassword(user.getPassword());

		int ticket = new SecureRandom().nextInt(1000000);
		userticket.setTicket(ticket);
		Calendar now = Calendar.getInstance();
		now.add(Calendar.DATE, 30);
		userticket.setExpirationdate(now.getTime());
		userticket.setUserId(user.getDn());

		Connection con = getConnection();
		try {
			// Auto-commit is turned off so the ticket and user inserts, which share this
			// connection, commit or roll back together.
			con.setAutoCommit(false);
			createUserTicket(userticket, con);
			user.setDisabled(true);
			createUser(user, con);
			Boolean enableFtl = Boolean.valueOf((String) enviorment
					.get("user.autoregistration.enableftl"));
			if (enableFtl) {
				sendAutoRegistrationEmail(message, ticket, user);
			} else {
				Map enviroment = getEnviorment();
				String smtpHost = ((String) enviroment.get("mail.smtphost"))
						.trim();
				Integer smtpPort = new Integer(25);
				if (StringUtils.isNotBlank((String) enviroment
						.get("mail.smtpport"))) {
					smtpPort = Integer.valueOf((String) enviroment
							.get("mail.smtpport"));
				}
				String from = ((String) enviroment.get("mail.sender")).trim();
				String mailUser = ((String) enviroment.get("mail.user")).trim();
				String mailPassword = ((String) enviroment.get("mail.password"))
						.trim();
				String mailCC = (String) enviroment.get("mail.cc");
				String mailBCC = (String) enviroment.get("mail.bcc");
				String enableSSL = (String) enviroment
						.get("mail.smtp.ssl.enable");
				String SSLPort = (String) enviroment
						.get("mail.smtp.ssl.socketFactory.port");
				String enableTLS = (String) enviroment
						.get("mail.smtp.starttls.enable");
				Boolean useSmtpsProtocol = false;
				if (StringUtils.isNotBlank((String) enviroment
						.get("mail.useSmtpsProtocol"))) {
					useSmtpsProtocol = Boolean
							.valueOf((String) enviroment
									.get("mail.useSmtpsProtocol"));
				}
				// The recipient is the user's email attribute.
				String[] to = { (String) user.getAttributes().get("email") };
				LOG.debug("mailUser: " + mailUser);
				String[] cc = new String[] {};
				if (StringUtils.isNotBlank(mailCC)) {
					cc = mailCC.trim().split(",");
				}
				String[] bcc = new String[] {};
				if (StringUtils.isNotBlank(mailBCC)) {
					bcc = mailBCC.trim().split(",");
				}
				String[] filename = null;
				// The validation link, the configured mail.validate.url followed by
				// ticket=<number>, is appended to the body.
				message += ((String) enviroment.get("mail.validate.url"))
						.trim()
						+ "ticket=" + ticket;
				// System.getProperties() returns the JVM-wide properties object, so the mail
				// settings put here stay set for the whole process.
				Properties otherProps = System.getProperties();
				if (enableSSL != null && StringUtils.isNotBlank(enableSSL)) {
					otherProps.put("mail.smtp.ssl.enable", enableSSL);
				}
				if (SSLPort != null && StringUtils.isNotBlank(SSLPort)) {
					otherProps
							.put("mail.smtp.ssl.socketFactory.port", SSLPort);
				}
				if (enableTLS != null && StringUtils.isNotBlank(enableTLS)) {
					otherProps.put("mail.smtp.starttls.enable", enableTLS);
				}
				MailSender.send(smtpHost, smtpPort.intValue(), to, cc, bcc,
						from, subject, message, null, null, filename, mailUser,
						mailPassword, null, useSmtpsProtocol.booleanValue(), otherProps);
			}
			con.commit();
		} catch (Exception e) {
			LOG.error("Error on autoregistration process", e);
			// Any failure rolls the transaction back. A mail failure is rethrown as it is; any
			// other failure is logged and reported as PumaPersistenceException.
			roolbackConnection(con);
			if (e instanceof MessagingException) {
				throw (MessagingException) e;
			}
			throw new PumaPersistenceException();
		} finally {
			closeConnection(con);
		}
	}

	/**
	 * Enables the user bound to the given ticket; returns false if the ticket
	 * or the user cannot be found.
	 */
	@Override
	public boolean autoValidate(int ticket) {
		try {
			removeTicketExpired();
			UserTicket userTicket = null;
			try {
				userTicket = getUserTicket(ticket);
			} catch (Exception e) {
				return false;
			}
			User user = null;
			user = getUser(userTicket.getUserId());
			if (user == null) {
				return false;
			}
			user.setDisabled(false);
			// The loaded user has no password set, so storeUser skips the password columns.
			storeUser(user);
			removeUserTicket(ticket);
			return true;
		} catch (PumaFinderException e) {
			throw new RuntimeException(e);
		} catch (PumaPersistenceException e) {
			throw new RuntimeException(e);
		}
	}

	/**
	 * Deletes tickets whose column named by userticket.expirationdate is earlier than now.
	 */
	public void removeTicketExpired() throws PumaPersistenceException {
		Connection con = null;
		PreparedStatement stmt = null;
		try {
			String userTicketTable = (String) enviorment
					.get("userticket.table");
			String expirationdate = (String) enviorment
					.get("userticket.expirationdate");
			StringBuffer query = new StringBuffer();
			query.append("DELETE FROM " + userTicketTable);
			query.append(" WHERE " + expirationdate + " < ?");
			con = getConnection();
			stmt = con.prepareStatement(query.toString());
			stmt.setTimestamp(1, new Timestamp(new Date().getTime()));
			stmt.executeUpdate();
		} catch (SQLException e) {
			throw new PumaPersistenceException("Can't remove ", e);
		} finally {
			closeStatement(stmt);
			closeConnection(con);
		}
	}

	/**
	 * Compares role dns exactly, case included, against the roles getRolesByUser finds.
	 */
	@Override
	public boolean isUserInRole(String user, String role, boolean extendToGroup) {
		Collection rolesByUser = getRolesByUser(user, extendToGroup);
		Iterator iter = rolesByUser.iterator();
		while (iter.hasNext()) {
			Role r = (Role)iter.next();
			if(r.getDn().equals(role)) {
				return true;
			}
		}
		return false;
	}
	
	/**
	 * Stores a grant row (userid, actorid, actortype); canImpersonificate treats it as letting
	 * userid log in as actorid, or as any member of group actorid when the type is 'G'.
	 */
	@Override
	public void addImpersonification(String userDn, String actorDn, String type) throws PumaPersistenceException{
		Connection con = null;
		PreparedStatement stmt = null;
		try {
			StringBuilder query = new StringBuilder();
			query.append("INSERT INTO t_impersonification (userid, actorid, actortype) VALUES (?, ?, ?)");
			con = getConnection();
			stmt = con.prepareStatement(query.toString());
			stmt.setString(1, userDn);
			stmt.setString(2, actorDn);
			stmt.setString(3, type);
			stmt.executeUpdate();
		} catch (SQLException e) {
			throw new PumaPersistenceException("Can't add impersonification for user= "+userDn+" and actorDn= "+actorDn+".", e);
		} finally {
			closeStatement(stmt);
			closeConnection(con);
		}
	}

    /**
     * Deletes the one matching grant; a missing grant is not reported.
     */
    @Override
    public void removeImpersonification(String userDn, String actorDn, String type) throws PumaPersistenceException {
        Connection con = null;
        PreparedStatement stmt = null;
        try {
            StringBuilder query = new StringBuilder();
            query.append("DELETE FROM t_impersonification WHERE userid = ? AND actorid = ? AND actortype = ?");
            con = getConnection();
            stmt = con.prepareStatement(query.toString());
            stmt.setString(1, userDn);
            stmt.setString(2, actorDn);
            stmt.setString(3, type);
            stmt.executeUpdate();
        } catch (SQLException e) {
            throw new PumaPersistenceException("Can't remove impersonification for user= " + userDn + " and actorDn= "
                    + actorDn + ".", e);
        } finally {
            closeStatement(stmt);
            closeConnection(con);
        }
    }

    /**
     * Removes every grant held by the user.
     */
    @Override
    public void removeAllImpersonifications(String userDn) throws PumaPersistenceException {
        Connection con = null;
        PreparedStatement stmt = null;
        try {
            StringBuilder query = new StringBuilder();
            query.append("DELETE FROM t_impersonification WHERE userid = ?");
            con = getConnection();
            stmt = con.prepareStatement(query.toString());
            stmt.setString(1, userDn);
            stmt.executeUpdate();
        } catch (SQLException e) {
            throw new PumaPersistenceException("Can't remove impersonification for user= " + userDn + ".", e);
        } finally {
            closeStatement(stmt);
            closeConnection(con);
        }
    }

    /**
     * Users the dn may act as through type 'U' grants; the inner join drops grants whose actor is
     * not in the user table.
     */
    @Override
    public List<User> getImpersonificationUsers(String dn) {
        Connection con = null;
        PreparedStatement stmt = null;
        ResultSet rs = null;
        List<User> impersonificationUserList = new ArrayList<User>();
        try {
            StringBuilder query = new StringBuilder();
            query.append("SELECT * FROM t_impersonification I ");
            query.append("INNER JOIN " + this.userTable + " U ON U." + this.userDn + " = I.actorid ");
            query.append("WHERE I.actortype = 'U' AND I.userid = ?");
            con = getConnection();
            stmt = con.prepareStatement(query.toString(), ResultSet.TYPE_SCROLL_INSENSITIVE,
                    ResultSet.CONCUR_READ_ONLY);
            stmt.setString(1, dn);
            rs = stmt.executeQuery();
            while (rs.next()) {
                User user = new User();
                user.setDn(rs.getString(this.userDn));
                user.setFullName(rs.getString(this.userFullName));
                user.setLastLogin(rs.getTimestamp(this.userLastLogin));
                user.setLoginCounter(rs.getInt(this.userLoginCounter));
                user.setDisabled(rs.getInt(this.userDisabled) != 0);
                user.setPasswordChanged(rs.getTimestamp(this.userPasswordChanged));
                user.setCreated(rs.getTimestamp(this.userCreated));
                for (int i = 0; i < this.userAttributes.length; i++) {
                    user.set(this.userAttributes[i], rs.getString(this.userAttributes[i]));
                }
                impersonificationUserList.add(user);
            }
            return impersonificationUserList;
        } catch (SQLException e) {
            throw new SystemException("Can't get impersonification users list for user " + dn + ".", e);
        } finally {
            closeResultSet(rs);
            closeStatement(stmt);
            closeConnection(con);
        }
    }

    /**
     * Group grants of the dn. The LEFT JOIN keeps grants whose actor is not a group, such as the
     * *ALL_USERS marker, so the dn is taken from actorid and the name and attributes stay null for
     * those.
     */
    @Override
    public List<Group> getImpersonificationGroups(String dn) {
        Connection con = null;
        PreparedStatement stmt = null;
        ResultSet rs = null;
        List<Group> impersonificationGroupList = new ArrayList<Group>();
        try {
            StringBuilder query = new StringBuilder();
            query.append("SELECT * FROM t_impersonification I ");
            query.append("LEFT JOIN " + this.groupTable + " G ON G." + this.groupDn + " = I.actorid ");
            query.append("WHERE I.actortype = 'G' AND I.userid = ?");
            con = getConnection();
            stmt = con.prepareStatement(query.toString(), ResultSet.TYPE_SCROLL_INSENSITIVE,
                    ResultSet.CONCUR_READ_ONLY);
            stmt.setString(1, dn);
            rs = stmt.executeQuery();
            while (rs.next()) {
                Group group = new Group();
                group.setDn(rs.getString("actorid"));
                group.setFullName(rs.getString(this.groupFullName));
                for (int i = 0; i < this.groupAttributes.length; i++) {
                    group.set(this.groupAttributes[i], rs.getString(this.groupAttributes[i]));
                }
                impersonificationGroupList.add(group);
            }
            return impersonificationGroupList;
        } catch (SQLException e) {
            throw new SystemException("Can't get impersonification groups list for user " + dn + ".", e);
        } finally {
            closeResultSet(rs);
            closeStatement(stmt);
            closeConnection(con);
        }
    }

    /**
     * One row per impersonation attempt, with a nanoTime id and the current time.
     */
    @Override
    public void addImpersonificationLog(String loggeduser, String realuser, boolean success)
            throws PumaPersistenceException {
        Connection con = null;
        PreparedStatement stmt = null;
        try {
            StringBuffer query = new StringBuffer();
            query.append("INSERT INTO t_impersonificationlog ");
            query.append("(logid, loggeduser, realuser, success, createdate) ");
            query.append("VALUES (?, ?, ?, ?, ?) ");
            con = getConnection();
            stmt = con.prepareStatement(query.toString());
            int pos = 1;
            stmt.setLong(pos++, System.nanoTime());
            stmt.setString(pos++, loggeduser);
            stmt.setString(pos++, realuser);
            stmt.setBoolean(pos++, success);
            Date today = Calendar.getInstance().getTime();
            stmt.setTimestamp(pos++, new Timestamp(today.getTime()));
            stmt.executeUpdate();
        } catch (SQLException e) {
            throw new PumaPersistenceException("Can't insert impersonification logs for logged user " + loggeduser
                    + ".", e);
        } finally {
            closeStatement(stmt);
            closeConnection(con);
        }
    }

    /**
     * Log rows where userDn was the real user, in no requested order.
     */
    @Override
    public List<ImpersonificationLog> getImpersonificationLogByRealUser(String userDn) {
        Connection con = null;
        PreparedStatement stmt = null;
        ResultSet rs = null;
        List<ImpersonificationLog> logs = new ArrayList<ImpersonificationLog>();
        try {
            StringBuilder query = new StringBuilder();
            query.append("SELECT * FROM t_impersonificationlog ");
            query.append("WHERE realuser = ?");
            con = getConnection();
            stmt = con.prepareStatement(query.toString(), ResultSet.TYPE_SCROLL_INSENSITIVE,
                    ResultSet.CONCUR_READ_ONLY);
            stmt.setString(1, userDn);
            rs = stmt.executeQuery();
            while (rs.next()) {
                ImpersonificationLog log = new ImpersonificationLog();
                log.setRealUser(rs.getString("realuser"));
                log.setLoggedUser(rs.getString("loggeduser"));
                log.setSuccess(rs.getInt("success"));
                log.setCreateDate(rs.getTimestamp("createdate"));
                logs.add(log);
            }
            return logs;
        } catch (SQLException e) {
            throw new SystemException("Can't get impersonification logs for real user " + userDn + ".", e);
        } finally {
            closeResultSet(rs);
            closeStatement(stmt);
            closeConnection(con);
        }
    }

    /**
     * Log rows where userDn was the logged user, in no requested order.
     */
    @Override
    public List<ImpersonificationLog> getImpersonificationLogByLoggedUser(String userDn) {
        Connection con = null;
        PreparedStatement stmt = null;
        ResultSet rs = null;
        List<ImpersonificationLog> logs = new ArrayList<ImpersonificationLog>();
        try {
            StringBuilder query = new StringBuilder();
            query.append("SELECT * FROM t_impersonificationlog ");
            query.append("WHERE loggeduser = ?");
            con = getConnection();
            stmt = con.prepareStatement(query.toString(), ResultSet.TYPE_SCROLL_INSENSITIVE,
                    ResultSet.CONCUR_READ_ONLY);
            stmt.setString(1, userDn);
            rs = stmt.executeQuery();
            while (rs.next()) {
                ImpersonificationLog log = new ImpersonificationLog();
                log.setRealUser(rs.getString("realuser"));
                log.setLoggedUser(rs.getString("loggeduser"));
                log.setSuccess(rs.getInt("success"));
                log.setCreateDate(rs.getTimestamp("createdate"));
                logs.add(log);
            }
            return logs;
        } catch (SQLException e) {
            throw new SystemException("Can't get impersonification logs for logged user " + userDn + ".", e);
        } finally {
            closeResultSet(rs);
            closeStatement(stmt);
            closeConnection(con);
        }
    }
    /**
     * True when any of three grants exists for realUser: a type 'U' grant naming loggedUser, a
     * type 'G' grant on a group containing loggedUser in t_usergroup, or a type 'G' grant with
     * actorid *ALL_USERS. The parameters alternate realUser and loggedUser in the order of the
     * three branches.
     */
    @Override
    public boolean canImpersonificate(String realUser, String loggedUser) {
        Connection con = null;
        PreparedStatement stmt = null;
        ResultSet rs = null;
        try {
            StringBuilder query = new StringBuilder();
            query.append("select distinct actorid from t_impersonification ");
            query.append("where userid = ? and actortype = 'U' and actorid = ? ");
            query.append("union ");
            query.append("select distinct g.uid from t_usergroup g ");
            query.append("inner join t_impersonification i on i.actorid = g.gid and i.actortype = 'G' ");
            query.append("where userid = ? and g.uid = ? ");
            query.append("union ");
            query.append("select actorid from t_impersonification ");
            query.append("where userid = ? and actorid = '*ALL_USERS' and actortype = 'G' ");
            con = getConnection();
            stmt = con.prepareStatement(query.toString(), ResultSet.TYPE_SCROLL_INSENSITIVE,
                    ResultSet.CONCUR_READ_ONLY);
            int p = 1;
            stmt.setString(p++, realUser);
            stmt.setString(p++, loggedUser);
            stmt.setString(p++, realUser);
            stmt.setString(p++, loggedUser);
            stmt.setString(p++, realUser);
            rs = stmt.executeQuery();
            if (rs.next()) {
                return true;
            }
            return false;
        } catch (SQLException e) {
            throw new SystemException("Can't check impersonification real user " + realUser + " and logged user "
                    + loggedUser + ".", e);
        } finally {
            closeResultSet(rs);
            closeStatement(stmt);
            closeConnection(con);
        }
    }

    /**
     * The code is a random UUID string linked to the user until the expiration; null is returned
     * if the insert reported no row.
     */
    @Override
    public String createAuthCode(String userDn, Date expiration) {
        Connection con = null;
        PreparedStatement stmt = null;
        try {
            String authCode = UUID.randomUUID().toString();
            StringBuilder query = new StringBuilder();
            query.append("insert into t_authcode ");
            query.append("(authcode, userid, expiration) ");
            query.append("values (?, ?, ?) ");
            con = getConnection();
            stmt = con.prepareStatement(query.toString(), ResultSet.TYPE_SCROLL_INSENSITIVE,
                    ResultSet.CONCUR_READ_ONLY);
            int p = 1;
            stmt.setString(p++, authCode);
            stmt.setString(p++, userDn);
            stmt.setTimestamp(p++, new Timestamp(expiration.getTime()));
            int i = stmt.executeUpdate();
            if (i <= 0) {
                return null;
            }
            LOG.debug("Generated authcode for user " + userDn + " with expiration " + expiration);
            return authCode;
        } catch (SQLException e) {
            throw new SystemException("Can't create authcode for user " + userDn + ".", e);
        } finally {

            closeStatement(stmt);
            closeConnection(con);
        }
    }

    /**
     * Deletes codes whose expiration has passed; the return value is always null and the count
     * goes only to the debug log.
     */
    @Override
    public String cleanAuthCode() {
        Connection con = null;
        PreparedStatement stmt = null;
        try {
            StringBuilder query = new StringBuilder();
            query.append("delete from t_authcode ");
            query.append("where expiration < ? ");
            con = getConnection();
            stmt = con.prepareStatement(query.toString(), ResultSet.TYPE_SCROLL_INSENSITIVE,
                    ResultSet.CONCUR_READ_ONLY);
            int p = 1;
            stmt.setTimestamp(p++, new Timestamp(System.currentTimeMillis()));
            int i = stmt.executeUpdate();
            LOG.debug("Deleted " + i + " expired auth codes");
            return null;
        } catch (SQLException e) {
            throw new SystemException("Error cleaning expired authcode.", e);
        } finally {

            closeStatement(stmt);
            closeConnection(con);
        }
    }

    /**
     * Returns the user while the code's expiration is now or later, otherwise null. The code is
     * not deleted on use, so it resolves again until it expires and cleanAuthCode removes it.
     */
    @Override
    public String resolveAuthCode(String authCode) {
        Connection con = null;
        PreparedStatement stmt = null;
        ResultSet rs = null;
        try {
            StringBuilder query = new StringBuilder();
            query.append("select userid from t_authcode ");
            query.append("where authcode = ? and expiration >= ?");
            con = getConnection();
            stmt = con.prepareStatement(query.toString(), ResultSet.TYPE_SCROLL_INSENSITIVE,
                    ResultSet.CONCUR_READ_ONLY);
            int p = 1;
            stmt.setString(p++, authCode);
            stmt.setTimestamp(p++, new Timestamp(System.currentTimeMillis()));
            rs = stmt.executeQuery();
            if (rs.next()) {
                String userid = rs.getString("userid");
                LOG.debug("Authcode resolved with user " + userid);
                return userid;
            } else {
                LOG.debug("Auth code not found or expired");
                return null;
            }
        } catch (SQLException e) {
            throw new SystemException("Can't resolve the user associated with auth code " + authCode + ".", e);
        } finally {
            closeResultSet(rs);
            closeStatement(stmt);
            closeConnection(con);
        }
    }

    /**
     * Disables local users, those with USERDOMAIN null or empty, other than administrator, whose
     * last login, or creation when they never logged in, is on or before now minus fromDays, with
     * reason INACTIVITY. Returns the number of rows updated; a negative fromDays does nothing and
     * returns 0. Example: fromDays 90 disables a user last seen 100 days ago but keeps one created
     * 30 days ago who never logged in.
     */
    @Override
    public int disableInactiveUser(int fromDays) {
        if (fromDays >= 0) {
            Connection con = null;
            PreparedStatement stmt = null;
            try {
                // build update query
                StringBuilder query = new StringBuilder();
                query.append("UPDATE " + this.userTable);
                query.append(" SET " + this.userDisabled + " = 1, " + this.userDisabledReason + " = ? ");
                query.append(" WHERE (" + this.userLastLogin + " <= ?");
                query.append(" OR (" + this.userLastLogin + " IS NULL AND " + this.userCreated + " <= ? ))");
                // Already disabled users keep their existing reason.
                query.append(" AND " + this.userDisabled + " = 0");
                query.append(" AND ( USERDOMAIN IS NULL or USERDOMAIN = '') and "+this.userDn+" <> 'administrator' ");
                con = getConnection();
                stmt = con.prepareStatement(query.toString(), ResultSet.TYPE_SCROLL_INSENSITIVE,
                        ResultSet.CONCUR_READ_ONLY);
                int p = 1;
                Calendar calendar = Calendar.getInstance();
                calendar.add(Calendar.DATE, -fromDays);
                Date inactiveDate = calendar.getTime();
                stmt.setString(p++, DisabledReason.INACTIVITY.getValue());
                stmt.setTimestamp(p++, new Timestamp(inactiveDate.getTime()));
                stmt.setTimestamp(p++, new Timestamp(inactiveDate.getTime()));
                int disabled = stmt.executeUpdate();
                LOG.debug("Deleted " + disabled + " inactive users");
                return disabled;
            } catch (SQLException e) {
                throw new SystemException("Can't disable users inactive for " + fromDays + " days.", e);
            } finally {
                closeStatement(stmt);
                closeConnection(con);
            }
        }
        return 0;
    }

    public DataSource getDataSource() {
        return dataSource;
    }

    /**
     * Changes the source getConnection uses from now on; the authenticator keeps the DataSource it
     * was built with.
     */
    public void setDataSource(DataSource dataSource) {
        this.dataSource = dataSource;
    }

    /**
     * Static, so it reads mail settings from the manager returned by PumaManagerFactory rather
     * than from this instance. The recipient is userObject, else the user in the data model, else
     * the one loaded by userid. The template is tried in a language-specific form, then as given;
     * the first output line becomes the subject and the rest the HTML body.
     */
    public static void sendEmail(String userid, String templateName, Map<String, Object> dataModel, User userObject)
            throws Exception {
        try {
            Map enviroment = PumaManagerFactory.getPumaManager().getEnviorment();
            String smtpHost = ((String) enviroment.get("mail.smtphost")).trim();
            // Host, port, sender, user and password are trimmed without null checks, so all five
            // must be configured.
            String smtpPort = ((String) enviroment.get("mail.smtpport")).trim();
            String from = ((String) enviroment.get("mail.sender")).trim();
            String mailUser = ((String) enviroment.get("mail.user")).trim();
            String mailPassword = ((String) enviroment.get("mail.password")).trim();
            String enableSSL = (String) enviroment.get("mail.smtp.ssl.enable");
            String SSLPort = (String) enviroment.get("mail.smtp.ssl.socketFactory.port");
            String enableTLS = (String) enviroment.get("mail.smtp.starttls.enable");
            Boolean useSmtpsProtocol = false;
            if (StringUtils.isNotBlank((String) enviroment.get("mail.useSmtpsProtocol"))) {
                useSmtpsProtocol = Boolean.valueOf((String) enviroment.get("mail.useSmtpsProtocol"));
            }

            User user;
            if (userObject != null) {
                user = userObject;
            } else {

                user = (User) dataModel.get("user");
                if (user == null) {
                    user = PumaManagerFactory.getPumaManager().getUser(userid);
                }

            }
            MultiPartEmail email = new HtmlEmail();
            email.setHostName(smtpHost);
            // A non-numeric port is ignored, leaving the mail library's default port.
            try {
                int portNumber = Integer.parseInt(smtpPort);
                email.setSmtpPort(portNumber);
            } catch (Exception e) {
            }
            email.setFrom(from);
            email.addTo((String) user.get("email"));
            // Authentication is set only when a mail user is configured.
            if (StringUtils.isNotBlank(mailUser)) {
                email.setAuthentication(mailUser, mailPassword);
            }
            String language = (String) user.get("language");

            if (enableSSL != null && StringUtils.isNotBlank(enableSSL))
                email.setSSL(Boolean.parseBoolean(enableSSL));
            if (SSLPort != null && StringUtils.isNotBlank(SSLPort))
                email.setSslSmtpPort(SSLPort);
            if (enableTLS != null && StringUtils.isNotBlank(enableTLS))
                email.setTLS(Boolean.parseBoolean(enableTLS));

            // fall back to the default template when the localized one can't be loaded
            Template template = null;
            try {
                // Example: templateName Welcome.ftl with language it tries
                // resources/Welcome_it.ftl; any failure there, a null language included, falls
                // back to resources/Welcome.ftl.
                String ltemplate = templateName.replace(".ftl", "_" + language + ".ftl");
                template = freeMarkerConfiguration.getTemplate("resources/" + ltemplate);
            } catch (Exception e) {
                template = freeMarkerConfiguration.getTemplate("resources/" + templateName);
            }
            StringWriter out = new StringWriter();
            template.process(dataModel, out);
            out.flush();
            String message = out.toString();
            // first line is the subject, the rest is the body
            int i = message.indexOf("\n");
            String subject = message.substring(0, i);
            subject = subject.replaceAll("\r", "");
            String body = message.substring(i);
            // Plain-text output is converted: when the body has no <br>, newlines become <br> and
            // carriage returns are removed; bodies already containing <br> are sent as written.
            if (body.indexOf("<br>") == -1) {
                body = body.replaceAll("\n", "<br>");
                body = body.replaceAll("\r", "");
            }
            body = body.trim();
            ((HtmlEmail) email).setHtmlMsg(body);
            email.setSubject(subject);

            email.send();
        } catch (PumaFinderException e) {
            throw new Exception("Utente " + userid + " non trovato", e);
        } catch (TemplateException e) {
            throw new Exception("Errore durante l'elaborazione dell'email con template " + templateName, e);
        } catch (EmailException e) {
            throw new Exception("Errore durante l'invio dell'email con template " + templateName, e);
        } catch (IOException e) {
            throw new Exception("Errore durante la lettura del template " + templateName, e);
        }

    }

    public static void sendEmail(String userid, String templateName, Map<String, Object> dataModel) throws Exception {
        sendEmail(userid, templateName, dataModel, null);
    }

    /**
     * Splits the dn:password message built by autoRegistration at the first colon and passes
     * username, password, the user and the ticket number as text to AutoRegistration.ftl. The user
     * object is passed on, so sendEmail does no lookup.
     */
    public static void sendAutoRegistrationEmail(String message, Integer ticket, User user) throws Exception {
        int separator = message.indexOf(":");
        String username = message.substring(0, separator);
        String password = message.substring(separator + 1);
        Map<String, Object> dataModel = new HashMap<String, Object>();
        dataModel.put("username", username);
        dataModel.put("password", password);
        dataModel.put("user", user);
        dataModel.put("validation", "" + ticket);
        sendEmail(username, "AutoRegistration.ftl", dataModel, user);
    }

}
