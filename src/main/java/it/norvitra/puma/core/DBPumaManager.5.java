package it.norvitra.puma.core;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

/**
 * JDBC-backed PumaManager. Table and column names come from the enviorment map and the fields, and
 * they are concatenated into the SQL; only values are bound as parameters. Each method opens its
 * own connection and closes result set, statement and connection in that order in a finally block.
 * Read methods wrap SQLException in RuntimeException, and write methods wrap it in
 * PumaPersistenceException.
 */
public class DBPumaManager implements PumaManager {

    protected Map enviorment;
    protected String groupAttributes[];
    protected String userTable;
    protected String groupTable;
    protected String userDn;
    protected String groupDn;
    protected String userFullName;
    protected String permissionP1;
    protected String permissionP2;
    protected String permissionP3;
    protected boolean permission;
    protected String userCreated;
    protected String userLoginCounter;
    protected String userPasswordChanged;
    protected String userDisabled;
    protected String userLastLogin;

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
                // This local shadows the groupDn field for the rest of the method. The joins below
                // use the "group.dn" value from enviorment.
                String groupDn = (String) enviorment.get("group.dn");

                con = getConnection();
                // Attribute names and search keys are concatenated into the SQL text rather than
                // bound. So each one is checked against the real columns of the user table before
                // any query text is built. An unknown or null name throws
                // IllegalArgumentException.
                Set userColumns = getUserColumns(con);
                for (int i = 0; i < attributes.length; i++) {
                    checkUserColumn(userColumns, attributes[i]);
                }
                Iterator keyIter = searchParams.keySet().iterator();
                while (keyIter.hasNext()) {
                    checkUserColumn(userColumns, (String) keyIter.next());
                }

                StringBuffer query = new StringBuffer();
                // The dn is aliased to its bare column name so that rs.getString(userDn) can read
                // it back. DISTINCT collapses a user reached both directly and through one or more
                // groups.
                query.append("SELECT DISTINCT " + userTable + "." + userDn + " AS " + userDn + ", " + userFullName);
                query.append(", " + userTable + "." + userLoginCounter + ", " + userTable + "." + userPasswordChanged + ", " + userTable + "." + userDisabled);
                query.append(", " + userTable + "." + userLastLogin + ", " + userTable + "." + userCreated);

                for (int i = 0; i < attributes.length; i++) {
                    query.append(", " + attributes[i]);
                }

                query.append(" FROM " + actorRoleTable);
                // With extendToGroup, group rows of the actor-role table are joined to their
                // members through the user-group table. The user join below then accepts either a
                // member of such a group or a user assigned directly with type 'U'.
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
                    // These two keys compare for equality with an int parameter. Any other key
                    // does a case-insensitive substring match, so "smi" binds "%smi%".
                    if ("logincounter".equals(key) || "disabled".equals(key)) {
                        query.append(" AND " + userTable + "." + key + " = ? ");
                    } else {
                        query.append(" AND lower(" + userTable + "." + key + ") like ?");
                    }
                }

                if (userPermissions != null && permission) {
                    // Starting with "1 = 0" lets every permission be appended as " OR (...)" with
                    // no special first case. If the collection is empty, the clause stays "1 = 0"
                    // and no user is returned. With a null collection, or with permission off, no
                    // filter is added at all.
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
                    // Ordering by dn is added only when the permission filter is applied. Without
                    // it, row order, and so which rows offset skips, is left to the database.
                    query.append(") ORDER BY " + userDn + " ASC");
                }

                stmt = con.prepareStatement(query.toString(), ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_READ_ONLY);
                int p = 1;
                stmt.setString(p++, role);
                // This loop must visit the keys in the same order as the loop that appended their
                // placeholders, because parameters are bound by position. It walks the same
                // unchanged map's key set, so the order matches. Any new filter must be added to
                // both loops at the same position.
                Iterator iter1 = searchParams.keySet().iterator();
                while (iter1.hasNext()) {
                    String key = (String) iter1.next();
                    if ("logincounter".equals(key) || "disabled".equals(key)) {
                        // A non-numeric value throws NumberFormatException here. That exception is
                        // not an SQLException, so it escapes unwrapped.
                        stmt.setInt(p++, Integer.parseInt((String) searchParams.get(key)));
                    } else {
                        stmt.setString(p++, "%" + ((String) searchParams.get(key)).toLowerCase() + "%");
                    }
                }

                // Binding must mirror the placeholder loop above. A "*" component wrote "1 = 1"
                // and no placeholder, so it binds nothing here. For example, company "A", division
                // "*", area "X" produces "(p1 = ? AND 1 = 1 AND p3 = ?)" and binds exactly two
                // values.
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
                // Rows are skipped one at a time. If offset is larger than the row count, the loop
                // below sees no rows and returns an empty collection.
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
                    // Any nonzero value in the disabled column counts as disabled.
                    user.setDisabled(rs.getInt(userDisabled) != 0);
                    user.setPasswordChanged(rs.getTimestamp(userPasswordChanged));
                    user.setCreated(rs.getTimestamp(userCreated));

                    for (int i = 0; i < attributes.length; i++) {
                        user.set(attributes[i], rs.getString(attributes[i]));
                    }

                    users.add(user);
                    count++;
                    // The count is checked after the add, so a maxresult of zero or less still
                    // returns at most one user.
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
            // "WHERE 1 = 0" returns no rows but still carries the result-set metadata. That
            // metadata lists every column of the user table.
            metaStmt = con.prepareStatement("SELECT * FROM " + userTable + " WHERE 1 = 0");
            metaRs = metaStmt.executeQuery();
            ResultSetMetaData md = metaRs.getMetaData();
            for (int i = 1; i <= md.getColumnCount(); i++) {
                // The English locale keeps lower-casing independent of the default locale. Under
                // some locales an "I" would otherwise map to a different letter, and the lookup
                // would fail.
                columns.add(md.getColumnName(i).toLowerCase(Locale.ENGLISH));
            }
        } finally {
            closeResultSet(metaRs);
            closeStatement(metaStmt);
        }
        return columns;
    }

    private void checkUserColumn(Set userColumns, String column) {
        // The check ignores case, so "FullName" passes when the table reports "fullname".
        if (column == null || !userColumns.contains(column.toLowerCase(Locale.ENGLISH))) {
            throw new IllegalArgumentException("Unknown user column " + column + ".");
        }
    }

    @Override
    public Collection getUsersInRole(String role, Collection userPermissions, String[] attributes, int offset, int maxresult, boolean extendToGroup) {
        // An empty search map adds no filter conditions.
        return getUsersInRole(role, userPermissions, attributes, new HashMap(), offset, maxresult, extendToGroup);
    }

    @Override
    public Collection getGroupsInRole(Role role) {
        return getGroupsInRole(role.getDn());
    }

    @Override
    public Collection getGroupsInRole(String dn) {
        Collection groups = new ArrayList();
        Connection con = null;
        PreparedStatement stmt = null;
        ResultSet rs = null;
        try {
            try {

                String roleTable = (String) enviorment.get("role.table");
                String roleDn = (String) enviorment.get("role.dn");

                String groupTable = (String) enviorment.get("group.table");
                String groupDn = (String) enviorment.get("group.dn");
                String groupFullName = (String) enviorment.get("group.fullName");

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
                String roleDescription = (String) enviorment.get("role.description");

                StringBuffer query = new StringBuffer();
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

                query.append(" INNER JOIN " + roleTable + " ON " + roleTable + "." + roleDn + " = " + actorRoleTable + "." + roleDn);
                query.append(" WHERE " + userTable + "." + userDn + " = ?");

                con = getConnection();
                stmt = con.prepareStatement(query.toString(), ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_READ_ONLY);
                int p = 1;
                stmt.setString(p++, user);

                rs = stmt.executeQuery();
                while (rs.next()) {
                    // The role rows are read from the table joined in by DISTINCT roleTable.*, so
                    // the role's own column names apply.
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

    @Override
    public Collection getAllRoles(String dn) {
        Collection roles = new ArrayList();
        Connection con = null;
        PreparedStatement stmt = null;
        ResultSet rs = null;
        // The groups are loaded before this method opens its own connection. Their count decides
        // how many IN placeholders are written.
        Collection groups = getGroups(dn);
        try {
            try {

                String roleTable = (String) enviorment.get("role.table");

                String groupTable = (String) enviorment.get("group.table");
                String groupDn = (String) enviorment.get("group.dn");
                String groupFullName = (String) enviorment.get("group.fullName");

                String actorRoleTable = (String) enviorment.get("actorRole.table");
                String actorRoleRole = (String) enviorment.get("actorRole.role");
                String actorRoleActor = (String) enviorment.get("actorRole.actor");

                String roleDn = (String) enviorment.get("role.dn");
                String roleFullName = (String) enviorment.get("role.fullname");
                String roleDescription = (String) enviorment.get("role.description");
                String actorRoleType = (String) enviorment.get("actorRole.type");

                StringBuffer rolesb = new StringBuffer("SELECT * FROM ");
                rolesb.append(actorRoleTable);
                rolesb.append(" INNER JOIN t_role ON ");
                rolesb.append(roleTable + "." + roleDn);
                rolesb.append("=" + actorRoleTable + "." + actorRoleRole);
                rolesb.append(" WHERE ");
                rolesb.append(actorRoleActor);
                rolesb.append(" = ? AND ");
                // AND binds tighter than OR, so the direct-user condition needs no parentheses of
                // its own.
                rolesb.append(actorRoleType + " = 'U'");

                // the leading placeholder keeps the IN list non-empty when the user has no groups
                rolesb.append(" OR (" + actorRoleActor);
                rolesb.append(" in (?");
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

    @Override
    public Collection getRolesByGroup(String dn) {
        Collection roles = new ArrayList();
        Connection con = null;
        PreparedStatement stmt = null;
        ResultSet rs = null;
        try {
            try {

                String roleTable = (String) enviorment.get("role.table");

                String groupTable = (String) enviorment.get("group.table");
                String groupDn = (String) enviorment.get("group.dn");
                String groupFullName = (String) enviorment.get("group.fullName");

                String actorRoleTable = (String) enviorment.get("actorRole.table");
                String actorRoleRole = (String) enviorment.get("actorRole.role");
                String actorRoleActor = (String) enviorment.get("actorRole.actor");

                String roleDn = (String) enviorment.get("role.dn");
                String roleFullName = (String) enviorment.get("role.fullname");
                String roleDescription = (String) enviorment.get("role.description");
                String actorRoleType = (String) enviorment.get("actorRole.type");

                StringBuffer rolesb = new StringBuffer("SELECT *");
                rolesb.append(" FROM ");
                rolesb.append(actorRoleTable);
                rolesb.append(" INNER JOIN t_role ON ");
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
            // The column order full name, description, dn must match the three bind positions
            // below.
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
}
