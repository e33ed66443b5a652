package it.norvitra.puma.core;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.Date;
import java.util.Iterator;
import java.util.Map;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * JDBC implementation of PumaManager. Table and column names come from the fields and the
 * configuration map and are concatenated into the SQL, while the values are always bound as
 * parameters. Each method gets its own connection and closes it in finally.
 */
public class DBPumaManager implements PumaManager {
    private static final Log LOG = LogFactory.getLog(DBPumaManager.class);
    /** Configuration map. */
    protected Map enviorment;

    /** User table name. */
    protected String userTable;

    /** Group table name. */
    protected String groupTable;

    /**
     * Column holding the user DN in the user and user-permission tables.
     */
    protected String userDn;

    /**
     * The permission columns map to company, division and area, in that order (P1, P2, P3).
     */
    protected String permissionP1;

    protected String permissionP2;

    protected String permissionP3;

    /**
     * When false, the permission collection passed to the query methods is ignored and no filter
     * is applied.
     */
    protected boolean permission;

    /**
     * Column names for the password-changed timestamp and the expire flag.
     */
    protected String userPasswordChanged;

    protected String userPasswordExpire;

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

            // Within each OR term, AND binds tighter than OR, so a row matches only if its columns
            // equal that permission's non-"*" fields and all three columns are non-null. "WHERE 1
            // = 0" seeds the chain, so an empty collection selects no rows, while a null
            // collection or a false permission flag adds no WHERE and selects every row.
            if ((userPermissions != null) && permission) {
                query.append(" WHERE 1 = 0");

                Iterator iter = userPermissions.iterator();

                while (iter.hasNext()) {
                    Permission upermission = (Permission) iter.next();
                    query.append(" OR ");

                    // A "*" field becomes "1 = 1" and gets no placeholder, so that field matches
                    // any value and the number of parameters depends on how many fields are not
                    // "*".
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

                    query.append(" AND U." + permissionP1 + " IS NOT NULL");
                    query.append(" AND U." + permissionP2 + " IS NOT NULL");
                    query.append(" AND U." + permissionP3 + " IS NOT NULL");
                }
            }
            // UNION merges user and group rows and drops duplicates. The outer query exists so
            // that ORDER BY applies to the merged set.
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

            query.append(") T ");
            query.append(" ORDER BY " + permissionP1 + ", " + permissionP2
                    + ", " + permissionP3);

            con = getConnection();
            // A scrollable result set is required for the absolute() call that applies the offset.
            stmt = con.prepareStatement(query.toString(),
					 ResultSet.TYPE_SCROLL_SENSITIVE,
					 ResultSet.CONCUR_READ_ONLY);

            // Skips exactly the "*" fields that got no placeholder and binds company, division,
            // area in the order they were appended, so parameter indexes stay aligned with the
            // query text.
            if ((userPermissions != null) && permission) {
                int i = 1;
                Iterator iter = userPermissions.iterator();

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

            // absolute(N) lands on row N and next() then reads row N+1, so offset 20 returns rows
            // starting at the 21st. An offset past the last row leaves the cursor after the end
            // and the result is empty.
            if (offset != 0) {
                rs.absolute(offset);
            }

            int count = 0;

            while (rs.next()) {
                Permission permission = new Permission();
                // Result columns are read by the same names used in the SELECT list.
                permission.setCompany(rs.getString(permissionP1));
                permission.setDivision(rs.getString(permissionP2));
                permission.setArea(rs.getString(permissionP3));
                permissions.add(permission);
                count++;

                // Stops once maxresult rows have been collected.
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
        Connection con = null;
        PreparedStatement stmt = null;
        ResultSet rs = null;

        try {
            // Counts rows of the table configured under "userpermission.table", not the union of
            // user and group tables that getPermissions reads. Here the columns are unqualified
            // and there are no IS NOT NULL checks.
            String permissionTable = (String) enviorment.get(
                        "userpermission.table");

            StringBuffer query = new StringBuffer();
            query.append("SELECT COUNT(*) AS TOT FROM " + permissionTable);

            if ((userPermissions != null) && permission) {
                query.append(" WHERE 1 = 0");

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
            }

            con = getConnection();
            stmt = con.prepareStatement(query.toString());

            if ((userPermissions != null) && permission) {
                int i = 1;
                Iterator iter = userPermissions.iterator();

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

            // Returns 0 if no row comes back.
            if (!rs.next()) {
                return 0;
            }

            return rs.getInt("TOT");
        } catch (SQLException e) {
            throw new RuntimeException("Can't count permission.", e);
        } finally {
            closeResultSet(rs);
            closeStatement(stmt);
            closeConnection(con);
        }
    }

    /** {@inheritDoc} */
    @Override
    public boolean existPermission(Permission permission)
            throws PumaPersistenceException {
        Connection con = null;
        PreparedStatement stmt = null;
        ResultSet rs = null;

        try {
            String permissionTable = (String) enviorment.get(
                        "userpermission.table");

            // Exact match on all three fields: "*" has no wildcard meaning here.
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
        Connection con = null;
        PreparedStatement stmt = null;
        ResultSet rs = null;

        try {
            String userPermissionTable = (String) enviorment.get(
                        "userpermission.table");

            // The query is the same as in existPermission, against the same configured table.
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
            // This local shadows the userDn field: the column name here is read from "user.dn" in
            // the configuration map, while the other methods use the field.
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
            // The userDn field names the DN column; dn is the bound value.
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
            // The actor type is fixed to "U" for rows added here. removeActorRole deletes by
            // whatever type it is given.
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
                String actorRoleRole = (String) enviorment.get("actorRole.role");
                String actorRoleActor = (String) enviorment.get("actorRole.actor");
                String actorRoleType = (String) enviorment.get("actorRole.type");
                
                StringBuffer query = new StringBuffer();
                // Deletes every row for this actor and type, whatever the role.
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
            // Deletes every permission row of the user.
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
            // Deletes only the row that matches the user and all three permission fields exactly.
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

            // Results are ordered by position, then description. Rows of every language are
            // returned, since the language column is read but not filtered.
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
                // With JDBC getInt, a SQL NULL position becomes 0.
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
        // The map is stored as given, and every later query reads its table and column names from
        // it.
        enviorment = map;
    }

    /** {@inheritDoc} */
    @Override
    public boolean hasPasswordExpired(String user) {
        // The match ignores case, so "Administrator" is exempt too.
        if ("administrator".equalsIgnoreCase(user)) {
            // The 'administrator' password never expires
            return false;
        }

        // get password expiration period
        int expirationPeriod = -1;

        try {
            // Any failure, whether a missing key, a non-numeric value or something else, leaves
            // the period at -1, which disables expiration.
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
        c.add(Calendar.DATE, -expirationPeriod);
        Date minimumDate = c.getTime();

        Connection connection = null;
        ResultSet resultSet = null;
        PreparedStatement preparedStatement = null;

        try {
            StringBuffer sb = new StringBuffer();

            sb.append("SELECT * FROM " + userTable + " ");

            sb.append("WHERE " + userDn + " = ? ");

            sb.append("AND (" + userPasswordChanged + " > ?");

            // A row qualifies if the password changed after the threshold, or if userdomain or the
            // expire column exempts it. No qualifying row, which includes an unknown user, means
            // the password has expired.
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
     * Editable only when the user's userdomain is null or empty. If the lookup fails, the error is
     * logged and the result is false.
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
     * Returns true, so a change is allowed, whenever the check cannot apply: a missing or
     * non-numeric setting, -1, a failed lookup, no user password, or a duration of zero or less.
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
        } catch (PumaFinderException ex) {
            return true;
        }
        
        if(user != null && user.getPassword() != null && passwordMinDuration > 0) {            
            Calendar calendar;
            
            // Falls back to the creation date when the password was never changed.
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
            // The comparison is strict: with a duration of 3 days, the result becomes true only
            // after exactly 3 days have passed since the change, measured to the millisecond.
            return today.after(c.getTime());
        } else {
            return true;
        }
    }

}
