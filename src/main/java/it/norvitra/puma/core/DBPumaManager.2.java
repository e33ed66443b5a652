package it.norvitra.puma.core;

import it.norvitra.lib.exception.SystemException;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * PumaManager over JDBC tables. Table and column names come from the fields below and are
 * concatenated into the SQL text. Only the looked-up values are bound as parameters. Each public
 * method opens and closes its own connection.
 */
public class DBPumaManager implements PumaManager {
    
    private static final Log LOG = LogFactory.getLog(DBPumaManager.class);

    // Enviorment    
    protected Map enviorment;
    
    /**
     * Extra user columns beyond the ten basic ones. They are read and written as strings by name.
     * getUser, storeUser and createUser loop over this array, so it must be filled first (see
     * getUserAttributes).
     */
    protected String[] userAttributes;

    protected String[] groupAttributes;

    protected String userTable;
    protected String groupTable;

    protected String userDn;

    protected String groupDn;

    protected String userFullName;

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

    // API methods

    @Override
    public User getUser(String dn) throws PumaFinderException {
        Connection con = null;
        PreparedStatement stmt = null;
        ResultSet rs = null;
        // Boolean.valueOf gives TRUE only for "true" in any case. A missing key or any other text
        // gives FALSE, which selects the exact-match query below.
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
            
            query.append(", " + this.userLastLogin + ", " + this.userCreated+", " + this.userPasswordExpire);
            
            for (int i = 0; i < this.userAttributes.length; i++) {
                query.append(", " + this.userAttributes[i]);
            }
            query.append(
                " FROM " + this.userTable);
            // The WHERE clause and the bound value must use the same branch: lower(column) pairs
            // with dn.toLowerCase(), and the plain column with dn unchanged.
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
            // Only the first matching row is used. A missing user is thrown inside the try, so it
            // is not caught as an SQLException and is not logged here.
            if (rs.next()) {
                User user = new User();
                user.setDn(rs.getString(this.userDn));
                user.setFullName(rs.getString(this.userFullName));
                user.setLastLogin(rs.getTimestamp(this.userLastLogin));
                user.setLoginCounter(rs.getInt(this.userLoginCounter));
                // getInt reads SQL NULL as 0, so a NULL column means not disabled.
                user.setDisabled(rs.getInt(this.userDisabled) != 0);
                user.setDisabledReason(rs.getString(this.userDisabledReason));
                user.setPasswordChanged(rs.getTimestamp(this.userPasswordChanged));
                user.setCreated(rs.getTimestamp(this.userCreated));
                // Any value other than "0", including NULL, means the password expires.
                user.setPasswordExpire(!"0".equals(rs.getString(this.userPasswordExpire)));
                for (int i = 0; i < this.userAttributes.length; i++) {
                    user.set(this.userAttributes[i], rs.getString(this.userAttributes[i]));
                }
                return user;
            } else {
                throw new PumaFinderException("Can't find user " + dn + ".");
            }
        } catch (SQLException e) {
        	LOG.error("Errore Sql retrieving User " + dn, e);
            throw new PumaFinderException("Can't retrieve user " + dn + ".", e);
        } finally {
            // Closed in reverse order of opening: result set, statement, connection.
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
        // Loads every row of t_domainserver on each call.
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
            	// trim() is called directly on every column except urlsecondary, so those columns
            	// are expected to be non-null.
            	domainServer.setName(rs.getString("name").trim());
            	domainServer.setPrincipal(rs.getString("principal").trim());
            	domainServer.setCredential(rs.getString("credential").trim());
            	domainServer.setUrl(rs.getString("url").trim());
                // urlsecondary is optional. When it is NULL, the setter is not called at all.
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
    	// Re-reads the whole table on each lookup. The first exact, case-sensitive name match
    	// wins, and no match throws.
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
            // A name that matches no row deletes nothing and raises no error.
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
            // The int ticket is bound as a double, which holds any int exactly.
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
     * The SET clause depends on the user's state: an empty or null password leaves the password
     * column unchanged, a null last login leaves that column unchanged, and a login counter of 0
     * leaves the counter unchanged.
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
            if (user.getLoginCounter() != 0) {
                query.append(", " + this.userLoginCounter + " = ?");
            }
            query.append(", " + this.userDisabled + " = ?");
            query.append(", " + this.userDisabledReason + " = ?");
            query.append(", " + this.userPasswordExpire + " = ?");
            for (int i = 0; i < this.userAttributes.length; i++) {
                // "id" is never written. The comparison is case-sensitive, but getAttributes
                // lowercases column names, so an "ID" column arrives here as "id".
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

            // Bindings must follow exactly the same conditions and order as the SET clause above.
            // Example: with a password, a last login, a counter of 5 and two non-id attributes,
            // the parameters are fullName 1, password 2, changed 3, lastLogin 4, counter 5,
            // disabled 6, reason 7, expire 8, attributes 9 and 10, and dn 11.
            int pos = 1;
            stmt.setString(pos++, user.getFullName());
            Timestamp passwordChangeDate = new Timestamp(System.currentTimeMillis());
            // A forced change stores 1970-01-01 at midnight in the JVM's default time zone instead
            // of now. If parsing fails, the current time is kept.
            if (user.isForceChangePassword()) {
				try {
					passwordChangeDate = new Timestamp(new SimpleDateFormat("yyyy-MM-dd").parse("1970-01-01").getTime());
				} catch (ParseException e) {
					LOG.error("Errore nel generare la data di cambio password: "+e.getLocalizedMessage());
				}
			}
            if (user.getPassword() != null
                && !"".equals(user.getPassword())) {
                // Stores the digest back into the user, so after this call getPassword() returns
                // the digest, not the clear text.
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
            stmt.setInt(pos++, user.isDisabled() ? 1 : 0);
            stmt.setString(pos++, user.getDisabledReason() );
            stmt.setString(pos++, user.isPasswordExpire()?"1":"0");
            for (int i = 0; i < this.userAttributes.length; i++) {
                if(!this.userAttributes[i].equals("id"))
                {
                	stmt.setString(pos++, (String)user.get(this.userAttributes[i]));
                }
            }
            // The last placeholder is the WHERE dn, so pos is not advanced.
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

    @Override
    public void createUser(User user) throws PumaPersistenceException {
        // The connection is obtained before the try and is always closed in finally. The
        // two-argument overload leaves it open.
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
     * Uses the caller's connection and never closes it; the caller owns it. Only the statement is
     * closed here. The password is replaced by its digest before the insert.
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
            query.append(
                " ," + this.userCreated + ", " + this.userLoginCounter + ", " + this.userPasswordChanged +
                ", " + this.userDisabled + ", " + this.userDisabledReason + ", " + this.userPasswordExpire);
            // Attributes that are null on the user are left out of the column list, so the table's
            // own default applies. This loop, the placeholder loop and the binding loop must use
            // the same condition, or the counts differ.
            for (int i = 0; i < this.userAttributes.length; i++) {
                if (!this.userAttributes[i].equals("id") && user.get(this.userAttributes[i]) != null) {
                    query.append(", " + this.userAttributes[i]);
                }
            }
            // Nine fixed placeholders: dn, fullName, password, created, loginCounter,
            // passwordChanged, disabled, disabledReason, passwordExpire.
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
            // New users always start with a login counter of 0.
            stmt.setInt(pos++,0);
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
    
    
    @Override
    public void createUserTicket(UserTicket userticket) throws PumaPersistenceException {
        // Same ownership rule as createUser: this method closes the connection it opened.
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

            // getExpirationdate() must be non-null, since getTime() is called on it.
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

    @Override
    public Collection getUsers(Collection userPermissions, int offset, int maxresult) {
    	// Passes the cached field, not getUserAttributes(), so the list holds whatever has already
    	// been loaded.
    	return getUsers(userPermissions, userAttributes, offset, maxresult);
    }

    @Override
    public String[] getUserAttributes() {
        // Computed once and cached. The returned array is the field itself. The ten basic columns
        // named in the environment are excluded; all remaining columns of the user table become
        // extra attributes.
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
    
    
    private String[] getAttributes(String table, String[] basicAttributes) {
        Connection con = null;
        Statement stmt = null;
        ResultSet rs = null;
        try {
            con = getConnection();
            stmt = con.createStatement();
            // The query is run only to read column metadata.
            rs = stmt.executeQuery("SELECT * FROM " + table);
            ResultSetMetaData md = rs.getMetaData();
            // Sizing assumes each basic name matches exactly one column. Example: 14 columns minus
            // 10 basic names gives 4 slots. A basic name with no matching column leaves a null
            // slot at the end.
            String[] attributes = new String[md.getColumnCount() - basicAttributes.length];
            int attr = 0;
            for (int i = 1; i <= md.getColumnCount(); i++) {
                boolean ba = false;
                for (int j = 0; j < basicAttributes.length; j++) {
                	String b = md.getColumnName(i);

                    b = basicAttributes[j];
                    if (basicAttributes[j].equalsIgnoreCase(md.getColumnName(i))) {
                        ba = true;
                        break;
                    }
                }
                if (!ba) {
                    // Names are lowercased, so later lookups and the "id" check use lowercase
                    // names.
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

    @Override
    public Collection getGroups(Collection userPermissions, String[] attributes, int offset, int maxresult ) {
    	// Delegates with an empty filter map.
    	return getGroups(userPermissions, attributes, new HashMap(), offset, maxresult);
    }

    @Override
    public Group getGroup(String dn) throws PumaFinderException {
        Connection con = null;
        PreparedStatement stmt = null;
        ResultSet rs = null;

        try {
            // Table and column names are read from the environment on every call, not from the
            // groupTable, groupDn and groupFullName fields.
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
            // Parameter 1 is the full name, attributes start at 2, and dn is last. Every attribute
            // is written, and a missing one is stored as NULL.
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
            // Placeholders 1 and 2 are dn and full name. Example: three attributes take positions
            // 3 to 5.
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

}
