package it.norvitra.puma.core;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.Map;

/**
 * Reads and writes users, groups, memberships, attribute values and roles in a relational
 * database. Table and column names come either from the enviorment map or from the fields set on
 * this instance. Every method opens its own connection and closes its result set, statement and
 * connection in finally, in that order.
 */
public class DBPumaManager implements PumaManager {
    /** Puma enviorment, used to read database mapping */
    protected Map enviorment;

    /** User attributes */
    protected String[] userAttributes;

    /** Group attributes */
    protected String[] groupAttributes;

    /** User table */
    protected String userTable;

    /** Group table */
    protected String groupTable;

    /** Column with userdn */
    protected String userDn;

    /** Column with groupdn */
    protected String groupDn;

    /** Columns with full name */
    protected String userFullName;

    /** Permission attribute P1 */
    protected String permissionP1;

    /** Permission attribute P2 */
    protected String permissionP2;

    /** Permission attribute P3 */
    protected String permissionP3;

    /** If the permission system is active */
    protected boolean permission;

    /** User creation date */
    protected String userCreated;

    /** Number of logins */
    protected String userLoginCounter;

    /** Password modification date */
    protected String userPasswordChanged;

    /** User disabled */
    protected String userDisabled;

    /** Last login date */
    protected String userLastLogin;

    /** User ticket table */
    protected String userTicketTable;

    /** Group full name column */
    protected String groupFullName;

    @Override
    public void createAttributeValue(AttributeValue attributeValue) throws PumaPersistenceException {
        // Column names come from the "value.*" keys of the enviorment, and values are bound as
        // parameters. Any SQLException, such as a duplicate row, is rethrown as
        // PumaPersistenceException.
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
            // Position is bound as an int, so the column must accept an integer value.
            stmt.setInt(6, attributeValue.getPosition());
            stmt.executeUpdate();

        } catch (SQLException e) {
            throw new PumaPersistenceException("Can't create attribute value with entity = " + attributeValue.getEntity() + " and attribute = " + attributeValue.getAttribute() + ".", e);
        } finally {
            closeStatement(stmt);
            closeConnection(con);
        }
    }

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
            // The row is found by entity, attribute, code and language, and only the description
            // and position change. If no row matches, nothing is updated and no exception is
            // thrown.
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

    @Override
    public String[] getGroupAttributes() {
        // Computed on the first call and cached in the field, so later calls return the same
        // array. The dn and full name columns are passed to getAttributes together with the group
        // table.
        if (groupAttributes == null) {
            String groupTable = (String) enviorment.get("group.table");
            String groupBA[] = new String [2];
            groupBA[0] = (String) enviorment.get("group.dn");
            groupBA[1] = (String) enviorment.get("group.fullName");
            groupAttributes = getAttributes(groupTable, groupBA);
        }
        return groupAttributes;
    }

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
            // Each column is aliased to its own name so it can be read back by the configured
            // name. The join brings in the group dn column from both tables, so the unqualified
            // name alone would be ambiguous.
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
                    // The dn has already been set through setDn, so an extra attribute with the
                    // same name, compared ignoring case, is skipped.
                    if (!groupDn.equalsIgnoreCase(attributes[i])) {
                        group.set(attributes[i], rs.getString(attributes[i]));
                    }
                }
                groups.add(group);
            }

            return groups;

        } catch (SQLException e) {
            // Read methods wrap SQLException in an unchecked RuntimeException, while write methods
            // throw the checked PumaPersistenceException.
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
            // Unlike most methods, this query uses the instance fields for the user table and
            // columns, and reads only the usergroup table and group dn from the enviorment. Every
            // user column is qualified with the user table, because the join also carries the user
            // dn column.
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
                // The disabled flag is stored as a number, and any nonzero value means disabled.
                // getInt reads SQL NULL as 0, so a NULL counts as enabled and a NULL login counter
                // reads as 0.
                user.setDisabled(rs.getInt(userDisabled) != 0);
                // getTimestamp returns null for SQL NULL, so these dates may be null on the user.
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
            // The column list puts the user dn first, so the user is bound to parameter 1 and the
            // group to parameter 2.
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
            // Every row with this user and group pair is deleted, so duplicate memberships all go
            // in one call. Removing a membership that does not exist is not an error.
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

    @Override
    public void removeMembers(Group group) throws PumaPersistenceException {
        Connection con = null;
        PreparedStatement stmt = null;

        try {
            String usergroupTable = (String) enviorment.get("usergroup.table");
            String groupDn = (String) enviorment.get("group.dn");

            StringBuffer query = new StringBuffer();
            // Deletes every membership row of the group. A group with no members simply deletes
            // nothing.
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

    @Override
    public void removeGroup(Group group) throws PumaPersistenceException {
        // Memberships and permission rows of the group are deleted before the group row. Each step
        // uses its own connection with no shared transaction, so if the final delete fails, the
        // memberships and permissions are already gone.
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

    @Override
    public void removeUser(User user) throws PumaPersistenceException {
        // Memberships and permission rows are deleted before the user row. As in removeGroup, a
        // failure in the final delete leaves those earlier deletes in place.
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
            // Tickets are matched as integers, not as strings.
            stmt.setInt(1, ticket);
            stmt.executeUpdate();

        } catch (SQLException e) {
            throw new PumaPersistenceException("Can't remove " + ticket, e);
        } finally {
            closeStatement(stmt);
            closeConnection(con);
        }
    }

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
            // "1 = 1" lets every later condition start with AND, whether or not any search key or
            // permission follows.
            query.append(" WHERE 1 = 1");

            for (Iterator iter = searchParams.keySet().iterator(); iter.hasNext();) {
                String key = (String) iter.next();
                // Search keys are written into the SQL as column names, so only the group dn, the
                // full name or a configured group attribute is accepted, ignoring case. Any other
                // key throws IllegalArgumentException before a connection is opened.
                if (!isGroupColumn(key, groupDn, groupFullName)) {
                    throw new IllegalArgumentException("Unknown group search attribute " + key + ".");
                }
                query.append(" AND lower(" + key + ") like ?");
            }

            // Each permission adds one OR branch inside "(1 = 0 ...)", so an empty permission
            // collection matches no group at all. A "*" value turns that level into "1 = 1" and
            // binds no parameter. For example, company "A", division "*", area "X" gives "OR (P1 =
            // ? AND 1 = 1 AND P3 = ?)" with two parameters. The filter applies only when the
            // permission flag is on and the collection is not null.
            if (userPermissions != null && permission == true) {
                query.append(" AND (1 = 0");
                Iterator iter = userPermissions.iterator();
                while (iter.hasNext()) {
                    Permission upermission = (Permission) iter.next();
                    query.append(" OR ");

                    // Only the exact string "*" is a wildcard. Any other value, including null, is
                    // bound as a parameter and compared with "=".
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

                // The ORDER BY is appended only in this branch, so rows come back ordered by group
                // dn only when the permission filter is applied.
                query.append(") ORDER BY " + groupDn + " ASC");
            }

            con = getConnection();
            stmt = con.prepareStatement(query.toString(), ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_READ_ONLY);

            // Parameters are bound in the same order the placeholders were appended: first the
            // search values in key order, then each permission's non-"*" values. Both passes walk
            // the same map and collection, so the two loops must keep that order and the same "*"
            // tests.
            int p = 1;

            for (Iterator iter = searchParams.keySet().iterator(); iter.hasNext();) {
                String key = (String) iter.next();
                // Matching is a case-insensitive substring test: the column is wrapped in lower()
                // and the value is lower-cased between "%" signs, so "Sales" becomes "%sales%". A
                // null search value throws NullPointerException here.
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

            // Paging is done on the client: the first offset rows are read and thrown away before
            // any group is built.
            if (offset != 0) {
                for (int o = 0; o < offset; o++) {
                    rs.next();
                }
            }

            int count = 0;
            while (rs.next()) {
                Group group = new Group(attributes);
                group.setDn(rs.getString(groupDn));
                group.setFullName(rs.getString(groupFullName));
                for (int i = 0; i < attributes.length; i++) {
                    group.set(attributes[i], rs.getString(attributes[i]));
                }

                groups.add(group);

                // The count is checked after the row is added, so a maxresult of 0 or less still
                // returns one group. A positive maxresult returns at most that many.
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
     * A null name is never a group column. Checking the configured attributes may fill the
     * groupAttributes cache as a side effect.
     */
    private boolean isGroupColumn(String name, String groupDn, String groupFullName) {
        if (name == null) {
            return false;
        }
        if (name.equalsIgnoreCase(groupDn) || name.equalsIgnoreCase(groupFullName)) {
            return true;
        }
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

            // Columns are read by their configured names out of "SELECT *". The full name key here
            // is lower-case "role.fullname", unlike "group.fullName".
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

}
