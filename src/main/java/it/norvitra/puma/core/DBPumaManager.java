package it.norvitra.puma.core;

import freemarker.template.Configuration;
import freemarker.template.DefaultObjectWrapper;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import javax.naming.InitialContext;
import javax.naming.NamingException;
import javax.sql.DataSource;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Reads users from the configured user, group and user-group tables. Every table and column name
 * comes from the environment map and is pasted into SQL text. Only values are bound as parameters.
 */
public class DBPumaManager implements PumaManager {

    private static final Log LOG = LogFactory.getLog(DBPumaManager.class);

    protected Map enviorment;
    protected String[] userAttributes;
    protected String[] systemUserAttributes;
    protected String[] groupAttributes;
    protected String[] roleAttributes;
    protected DataSource dataSource;

    protected String userTable;
    protected String groupTable;
    protected String userGroupTable;
    protected String userDn;
    protected String groupDn;
    protected String userFullName;

    protected String permissionP1;
    protected String permissionP2;
    protected String permissionP3;
    protected boolean permission;

    protected String userPassword;
    protected String userCreated;
    protected String userLoginCounter;
    protected String userPasswordChanged;
    protected String userPasswordExpire;
    protected String userDisabled;
    protected String userDisabledReason;
    protected String userLastLogin;
    
    protected String userTicketTable;
    protected String userTicketPassword;
    protected String userTicketDate;
    protected String userTicketUserid;
    protected String userTicketId;

    protected String passwordDigest;
    protected String groupFullName;
    
    protected Autheticator authenticator;
    
    /**
     * One FreeMarker configuration is shared by all instances. It loads templates from the
     * classpath root.
     */
    private static Configuration freeMarkerConfiguration = new Configuration();
    static {
        freeMarkerConfiguration.setObjectWrapper(new DefaultObjectWrapper()); 
        freeMarkerConfiguration.setClassForTemplateLoading(DBPumaManager.class, "/");
    }
    
    public DBPumaManager(HashMap enviroment) {
        this(enviroment, null);
    }

    /**
     * If a DataSource is given, it is used as is. Otherwise "jdbc.driverclass" takes precedence:
     * the driver is loaded and dataSource stays null, so connections come from DriverManager.
     * Without that key, the DataSource is looked up in JNDI under "java:comp/env/" plus the
     * "jdbc.datasource" value.
     */
    public DBPumaManager(HashMap enviroment, DataSource dataSourceParam) {
        this.enviorment = enviroment;
        this.dataSource = dataSourceParam;
        if (dataSource == null) {
            try {
                if (enviroment.containsKey("jdbc.driverclass")) {
                    Class.forName((String) enviroment.get("jdbc.driverclass"));
                } else {
                    InitialContext context = new InitialContext();
                    dataSource = (DataSource) context.lookup("java:comp/env/" + (String) enviroment.get("jdbc.datasource"));
                }
            } catch (NamingException e) {
                throw new RuntimeException("Can't get datasource " + (String) enviroment.get("jdbc.datasource") + ".", e);
            } catch (ClassNotFoundException e) {
                throw new RuntimeException("Can't find class " + (String) enviroment.get("jdbc.driverclass") + ".", e);
            }
        } 
        // The authenticator gets the same, possibly null, DataSource.
        this.authenticator = new Autheticator(enviroment, dataSource);
        // Each key read below must be present. A missing one makes trim() throw a
        // NullPointerException and the constructor fails.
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
        // Boolean.valueOf enables permission filtering only for "true", in any case. Any other
        // text, including "yes" or "1", leaves it off.
        this.permission = Boolean.valueOf(((String) enviroment.get("permission")).trim()).booleanValue();
        this.userLoginCounter = ((String) enviroment.get("user.logincounter")).trim();
        this.userPasswordChanged = ((String) enviroment.get("user.passwordchanged")).trim();
        this.userPasswordExpire = ((String) enviroment.get("user.passwordexpire")).trim();
        this.userDisabled = ((String) enviroment.get("user.disabled")).trim();
        this.userDisabledReason = ((String) enviroment.get("user.disabledreason")).trim();
        this.userLastLogin = ((String) enviroment.get("user.lastlogin")).trim();
        this.userCreated = ((String) enviroment.get("user.created")).trim();
        this.groupFullName = ((String) enviroment.get("group.fullName")).trim();
        this.userAttributes = getUserAttributes();
        this.groupAttributes = getGroupAttributes();
        this.passwordDigest = ((String) enviroment.get("password.digest")).trim();
        LOG.debug("Puma Manager initialized.");
    }

    /**
     * The precedence here matches the constructor: "jdbc.driverclass" first, then
     * "jdbc.datasource". With neither key no connection is possible.
     */
    protected Connection getConnection() {
        try {
            if (enviorment.containsKey("jdbc.driverclass")) {
                return DriverManager.getConnection((String) enviorment.get("jdbc.url"), (String) enviorment.get("jdbc.user"), (String) enviorment.get("jdbc.password"));
            } else if (enviorment.containsKey("jdbc.datasource")) {
                return dataSource.getConnection();
            } else {
                throw new RuntimeException("Define enviorment variables before using Puma Manager.");
            }
        } catch (SQLException e) {
            throw new RuntimeException("Can't get connection to " + (String) enviorment.get("jdbc.url") + ".", e);
        }
    }

    /**
     * Close failures are swallowed so that cleanup in a finally block can go on to the next
     * resource and does not replace the exception already thrown.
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
     * A failed rollback is ignored in the same way.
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
    
    @Override
    public Collection getUsers(Collection userPermissions, String[] attributes, int offset, int maxresult) {
        // An empty map means no search filter.
        return this.getUsers(userPermissions, attributes, new HashMap(), offset, maxresult);
    }

    @Override
    public Collection getUsers(Collection userPermissions, Map searchParams, int offset, int maxresult) {
        // Falls back to the attribute list built in the constructor.
        return this.getUsers(userPermissions, userAttributes, searchParams, offset, maxresult);
    }
    
    @Override
    public Collection getUsers(Collection userPermissions, String[] attributes, Map searchParams, int offset, int maxresult) {
        Connection con = null;
        PreparedStatement stmt = null;
        ResultSet rs = null;
        Collection users = new ArrayList();
        StringBuffer query = new StringBuffer();
        try {
            // Search keys become column names in the SQL text, so they must pass this check before
            // any of them is appended.
            checkSearchColumns(searchParams);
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
            query.append(" WHERE 1 = 1");
            Iterator iter = searchParams.keySet().iterator();
            while (iter.hasNext()) {
                String key = (String) iter.next();
                // Only the exact lowercase keys "logincounter" and "disabled" get integer
                // equality. Every other key gets a case-insensitive substring match.
                if ("logincounter".equals(key) || "disabled".equals(key)) {
                    query.append(" AND U." + key + " = ? ");
                } else {
                    query.append(" AND lower(U." + key + ") like ?");
                }
            }
            // The clause starts from "1 = 0" so that each permission can be ORed in. An empty
            // permission collection therefore matches no user at all.
            if (userPermissions != null && permission) {
                query.append(" AND (1 = 0");
                Iterator iter1 = userPermissions.iterator();
                while (iter1.hasNext()) {
                    Permission upermission = (Permission) iter1.next();
                    query.append(" OR ");
                    // A "*" part adds no placeholder, and the binding loops below skip it the same
                    // way. For company "A", division "*" and area "X" this gives "(U.p1 = ? AND 1
                    // = 1 AND U.p3 = ?)" with two bound values.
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
            // G is the user table again. The permission columns are read from the group row GG,
            // not from the user.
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

            query.append(") T ORDER BY " + userDn + " ASC");
            con = getConnection();
            // A scroll-insensitive cursor is requested; the rows before the page are skipped below
            // by calling next().
            stmt = con.prepareStatement(query.toString(), java.sql.ResultSet.TYPE_SCROLL_INSENSITIVE, java.sql.ResultSet.CONCUR_READ_ONLY);
            // Values are bound in the order their placeholders were appended: search values for U,
            // permissions for U, search values for G, permissions for G. If either the builder or
            // the binder changes, both must change together. Each pass over searchParams assumes
            // the unchanged map yields its keys in the same order every time.
            int p = 1;
            Iterator iter1 = searchParams.keySet().iterator();
            while (iter1.hasNext()) {
                String key = (String) iter1.next();
                if ("logincounter".equals(key) || "disabled".equals(key)) {
                    // A value that is not an integer throws NumberFormatException. It is not
                    // wrapped like the SQLException below.
                    stmt.setInt(p++, Integer.parseInt((String) searchParams.get(key)));
                } else {
                    // The value is lowercased and wrapped in "%", so "Ros" becomes "%ros%" and
                    // matches anywhere in the column.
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
            rs = stmt.executeQuery();
            // skip the rows before the requested page
            if (offset != 0) {
                for (int o = 0; o < offset; o++) {
                    rs.next();
                }
            }
            int count = 0;
            // Offset 20 with maxresult 10 returns rows 21 to 30. Because the test comes after
            // adding, a maxresult of zero or less still returns one user if one is available.
            do {
                if (!rs.next()) {
                    return users;
                }
                User user = new User(attributes);
                user.setDn(rs.getString(userDn));
                user.setFullName(rs.getString(userFullName));
                user.setLastLogin(rs.getTimestamp(userLastLogin));
                user.setLoginCounter(rs.getInt(userLoginCounter));
                // Any non-zero value counts as disabled.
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
            // Binding order follows placeholder order, exactly as in getUsers.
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
     * Throws IllegalArgumentException on the first key that is not a known column. Nothing is sent
     * to the database before this check passes.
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
     * A null key is rejected. Configured column names are compared ignoring case. The two integer
     * keys are accepted by their literal names whatever the configured column names are.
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
        // The attribute list may still be null if this is reached before the constructor has set
        // it.
        if (userAttributes != null) {
            for (int i = 0; i < userAttributes.length; i++) {
                if (key.equalsIgnoreCase(userAttributes[i])) {
                    return true;
                }
            }
        }
        return false;
    }
    
}
