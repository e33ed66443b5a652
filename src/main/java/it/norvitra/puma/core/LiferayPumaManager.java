package it.norvitra.puma.core;

import it.norvitra.lib.exception.SystemException;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import javax.mail.MessagingException;
import javax.naming.InitialContext;
import javax.naming.NamingException;
import javax.sql.DataSource;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Implementation of Puma Manager for Liferay.
 * 
 */
public class LiferayPumaManager implements PumaManager {
	// Log
	private static final Log LOG = LogFactory
			.getLog(LiferayPumaManager.class);

	// parametri di inizializzazione
	protected Map enviorment;

	/**
	 * Holds the base column names plus the custom field names. The constructor fills it through
	 * getUserAttributes, so constructing a manager needs a reachable database.
	 */
	protected String[] userAttributes;

	protected DataSource dataSource;

	/**
	 * Built from the same map and from the dataSource field, which is null when jdbc.driverclass
	 * is used.
	 */
	protected Autheticator authenticator;

	public LiferayPumaManager(HashMap enviroment) {
		this(enviroment, null);
	}

	/**
	 * Costruttore manager con datasource passato in override.
	 * 
	 * @param enviroment
	 * @param dataSourceParam
	 */
	public LiferayPumaManager(HashMap enviroment, DataSource dataSourceParam) {
		this.enviorment = enviroment;

		// verifica se dati sorgente
		this.dataSource = dataSourceParam; // se settata in override

		// A DataSource supplied by the caller skips both driver loading and the JNDI lookup.
		if (this.dataSource == null) {
			try {
				// If jdbc.driverclass is present, connections come from DriverManager and the JNDI
				// lookup is skipped, so dataSource stays null in this mode.
				if (enviroment.containsKey("jdbc.driverclass")) {
					// Loads the JDBC driver class so DriverManager can find it. The connection
					// itself is opened later in getConnection from jdbc.url, jdbc.user and
					// jdbc.password.
					Class.forName((String) enviroment.get("jdbc.driverclass"));
				} else {
					InitialContext context = new InitialContext();
					this.dataSource = (DataSource) context
							.lookup("java:comp/env/"
									+ (String) enviroment.get("jdbc.datasource"));
				}
			} catch (NamingException e) {
				// Wrapped as unchecked, so construction fails when no connection source can be set
				// up.
				throw new RuntimeException("Can't get datasource "
						+ (String) enviroment.get("jdbc.datasource") + ".", e);
			} catch (ClassNotFoundException e) {
				throw new RuntimeException("Can't find class "
						+ (String) enviroment.get("jdbc.driverclass") + ".", e);
			}
		}

		// mapping authenticator
		authenticator = new Autheticator(enviroment, dataSource);

		// get user attributes
		userAttributes = getUserAttributes();

		LOG.debug("Liferay Puma Manager initialized.");
	}

	/**
	 * Recupero connessione database.
	 * 
	 * @return
	 */
	protected Connection getConnection() {
		// Opens a new connection on every call. The caller owns it and must close it, as the
		// methods here do in their finally blocks.
		try {
			if (dataSource == null && enviorment.containsKey("jdbc.driverclass")) {
				return DriverManager.getConnection(
						(String) enviorment.get("jdbc.url"),
						(String) enviorment.get("jdbc.user"),
						(String) enviorment.get("jdbc.password"));
			} else {
				// A DataSource passed to the constructor, looked up or set later comes first.
				// Without it or jdbc.driverclass, every call throws.
				if (dataSource != null) {
					return dataSource.getConnection();
				} else {
					throw new RuntimeException(
							"Define enviorment variables before using Puma Manager.");
				}
			}
		} catch (SQLException e) {
			throw new RuntimeException("Can't get connection to "
					+ (String) enviorment.get("jdbc.url") + ".", e);
		}
	}

	/**
	 * Close errors are swallowed so cleanup in finally blocks never hides the original exception.
	 * Setting con to null clears only this local parameter.
	 */
	protected void closeConnection(Connection con) {
		try {
			if (con != null) {
				con.close();
				con = null;
			}
		} catch (SQLException e) {
			// do nothing
		}
	}

	/**
	 * Errors are swallowed. A rollback undoes work only when auto-commit is off on this
	 * connection.
	 */
	protected void roolbackConnection(Connection con) {
		try {
			if (con != null) {
				con.rollback();
			}
		} catch (SQLException e) {
			// do nothing
		}
	}

	/**
	 * Errors are swallowed, as in closeConnection. Setting stmt to null affects only the
	 * parameter.
	 */
	protected void closeStatement(Statement stmt) {
		try {
			if (stmt != null) {
				stmt.close();
				stmt = null;
			}
		} catch (SQLException e) {
			// do nothing
		}
	}

	/**
	 * Errors are swallowed. Setting rs to null affects only the parameter.
	 */
	protected void closeResultSet(ResultSet rs) {
		try {
			if (rs != null) {
				rs.close();
				rs = null;
			}
		} catch (SQLException e) {
			// do nothing
		}
	}

	/**
	 * Loads the User_ row for a numeric userId, then adds the custom field values using the same
	 * connection.
	 */
	public User getUser(String dn) throws PumaFinderException {
		Connection con = null;
		PreparedStatement stmt = null;
		ResultSet rs = null;
		
		try {
			// buid query
			StringBuffer query = new StringBuffer();
			query.append("SELECT *");
			query.append(" FROM User_");
			query.append(" WHERE userId = ?");
			
			con = getConnection();

			stmt = con
					.prepareStatement(
							query.toString());
			// dn must be the numeric userId as a decimal string, for example "42". Null,
			// non-numeric or out-of-int-range text throws NumberFormatException, which is not an
			// SQLException and escapes the catch below.
			stmt.setInt(1, Integer
					.valueOf(dn));

			rs = stmt.executeQuery();

			// Only the first row is read. No row means no user with that id.
			if (rs.next()) {

				// user founded
				User user = new User();

				// default attribute
				user.setDn(rs.getString("userId"));
				// Plain concatenation: firstName "A" and lastName "B" give "A B". A null part
				// appears as the text "null".
				user.setFullName(rs.getString("firstName") + " "
						+ rs.getString("lastName"));

				// set attributes (read again if the constructor could not read them)
				String[] userAttributes = getUserAttributes();
				if (userAttributes == null) {
					throw new PumaFinderException("Can't read the attributes of user " + dn + ".");
				}
				for (int i = 0; i < userAttributes.length; i++) {
					// Custom field names in userAttributes are not columns of User_, so getString
					// throws for them. The error is logged at debug level and skipped, and the
					// expando query below fills the value in later.
					try {
						user.set(userAttributes[i], rs
								.getString(userAttributes[i]));
					} catch (Exception e) {
						LOG
								.debug(
										"Error setting base property: "
												+ userAttributes[i]
												+ " for user: "
												+ dn
												+ ". Ignoring it, if current property is extended.",
										e);
					}
				}
				
				// Closed here because rs and stmt are reassigned to the second query. The finally
				// block closes only the result set and statement held at that point.
				this.closeResultSet(rs);
				this.closeStatement(stmt);
				
				// extendend attributes
				query = new StringBuffer();
				// Reads this user's custom field values from the CUSTOM_FIELDS expando table of
				// the User class, matching classPK to the userId.
				query.append("select ec.name, ev.data_  ");
				query.append("from ClassName_ c join ExpandoTable et on c.classNameId = et.classNameId and et.name = 'CUSTOM_FIELDS' ");
				query.append("join ExpandoColumn ec on ec.tableId = et.tableId ");
				query.append("join ExpandoValue ev on ev.tableid = ec.tableid and ev.columnid = ec.columnid and ev.classNameId = c.classNameId ");
				query.append("where c.value = 'com.liferay.portal.model.User' and ev.classPK = ? ");
				
				stmt = con.prepareStatement(query.toString());
				stmt.setInt(1, Integer.valueOf(dn));
				
				rs = stmt.executeQuery();				
				
				// Each row is one custom field of this user. These are set after the base columns,
				// so a custom field with the same name as a base column replaces its value.
				while (rs.next()) {
					user.set(rs.getString(1), rs.getString(2));
				}								

				return user;

			} else {

				throw new PumaFinderException("Can't find user " + dn + ".");
			}

		} catch (SQLException e) {

			throw new PumaFinderException("Can't retrieve user " + dn + ".", e);
		}

		finally {

			closeResultSet(rs);
			closeStatement(stmt);
			closeConnection(con);
		}
	}

	public String[] getUserAttributes() {

		// This is a lazily filled cache. It is assigned only after the whole custom field query
		// succeeds. On SQLException the error is logged, null is returned, and the next call
		// queries again.
		if (userAttributes == null) {

			// standard properties
			List<String> attributes = new ArrayList();
			// These are the base column names of User_, read by getUser with getString. Custom
			// field names are appended after them in query order, with no duplicate check.
			attributes.add("uuid_");
			attributes.add("userId");
			attributes.add("companyId");
			attributes.add("defaultUser");
			attributes.add("contactId");
			attributes.add("screenName");
			attributes.add("emailAddress");
			attributes.add("openId");
			attributes.add("languageId");
			attributes.add("firstName");
			attributes.add("lastName");
			attributes.add("jobTitle");
			attributes.add("emailAddressVerified");
			attributes.add("status");

			Connection con = null;
			PreparedStatement stmt = null;
			ResultSet rs = null;
			
			try {

				// get additional properties (custom fields)
				StringBuffer query = new StringBuffer();
				query
						.append("select ec.name ");
				query
						.append("from ClassName_ c join ExpandoTable et on c.classNameId = et.classNameId and et.name = 'CUSTOM_FIELDS' ");
				query.append("join ExpandoColumn ec on ec.tableId = et.tableId ");
				query
						.append("where c.value = 'com.liferay.portal.model.User' ");
				
				con = getConnection();
				
				stmt = con.prepareStatement(query.toString());
				rs = stmt.executeQuery();
				
				while (rs.next()) {
					attributes.add(rs.getString(1));
				}
				
				userAttributes = attributes.toArray(new String[attributes.size()]);
				
			} catch (SQLException e) {

				// Not rethrown, so the constructor still completes with userAttributes left null.
				LOG.error("Error using User definition.", e);
			} finally {
				closeResultSet(rs);
				closeStatement(stmt);
				closeConnection(con);
			}
		}

		return userAttributes;
	}

	/**
	 * @param user
	 *            userid (syntax numeric string)
	 * @param extendToGroup
	 *            flag to retrieve also the roles of the user groups
	 */
	public Collection getRolesByUser(String user, boolean extendToGroup) {
		
		Connection con = null;
		PreparedStatement stmt = null;
		ResultSet rs = null;

		// predisposition result
		Collection roles = new ArrayList();

		try {
			
			StringBuffer query = new StringBuffer();
			query.append("select name from Users_Roles u join Role_ r on u.roleid = r.roleid ");
			query.append("where u.userid = ? ");
			if (extendToGroup) {
				// UNION removes duplicate rows, so a role held both directly and through a user
				// group appears once.
				query.append("union select r.name from Users_UserGroups u ");
						// Roles of user groups are reached through the Group_ row whose classPK is
						// the user group id and whose class name is UserGroup.
						query.append("join Group_ g on u.usergroupid = g.classpk ");
						query.append("join Groups_Roles gr on g.groupId = gr.groupId ");
						query.append("join Role_ r on r.roleId = gr.roleId ");
						query.append("join ClassName_ c on c.value = 'com.liferay.portal.model.UserGroup' and c.classnameid = g.classnameid ");
						query.append("join ClassName_ c1 on c1.value = 'com.liferay.portal.model.Role' and c1.classnameid = r.classnameid ");
						query.append("where u.userid = ?");
			}

			con = getConnection();
			
			stmt = con.prepareStatement(query.toString(), ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_READ_ONLY);
			
			// Every ? appended to the query needs one bound value: one when extendToGroup is
			// false, two when it adds the group branch.
			int p = 1;
			// user must be a numeric string, otherwise NumberFormatException escapes the
			// SQLException catch.
			stmt.setInt(p++,Integer.parseInt(user));
			
			if (extendToGroup) {
				stmt.setInt(p++,Integer.parseInt(user)); 
			}
			
			rs = stmt.executeQuery();
			
			// iterate
			while (rs.next()) {

				Role role = new Role();
				role.setDn(rs.getString("name"));
				role.setFullname(rs.getString("name"));

				roles.add(role);
			}

			return roles;
		}

		catch (SQLException e) {
			// SQL failures become unchecked here, whereas getUser declares PumaFinderException.
			throw new RuntimeException("Can't get users using search.", e);
		}

		finally {
			closeResultSet(rs);
			closeStatement(stmt);
			closeConnection(con);
		}
	}

	public DataSource getDataSource() {
		return dataSource;
	}

	/**
	 * getConnection uses this only when the map holds jdbc.datasource and not jdbc.driverclass.
	 * The authenticator keeps the DataSource it received at construction.
	 */
	public void setDataSource(DataSource dataSource) {
		this.dataSource = dataSource;
	}

	/**
	 * Unused method
	 * 
	 * @param dn
	 * @param oldPassword
	 * @param newPassword1
	 * @param newPassword2
	 * @param locale
	 * @throws PumaFinderException
	 * @throws PumaPersistenceException
	 */
	public void changePassword(String dn, String oldPassword,
			String newPassword1, String newPassword2, Locale locale)
			throws PumaFinderException, PumaPersistenceException {

		// do nothing
	}

	/**
	 * Unused method
	 * 
	 * @param group
	 * @param user
	 * @throws PumaPersistenceException
	 */
	public void addMember(Group group, User user) throws PumaPersistenceException {
		// do nothing
	}

	/**
	 * Unused method
	 * 
	 * @param group
	 * @param user
	 * @throws PumaPersistenceException
	 */
	public void addMember(String group, String user)
			throws PumaPersistenceException {
		// do nothing
	}

	/**
	 * Unused method
	 * 
	 * @param message
	 * @throws PumaPersistenceException
	 */
	public void addMessage(Message message) throws PumaPersistenceException {
		// do nothing

	}

	/**
	 * Unused method
	 * 
	 * @param dn
	 * @param permission
	 * @throws PumaPersistenceException
	 */
	public void addUserPermission(String dn, Permission permission)
			throws PumaPersistenceException {
		// do nothing

	}

	/**
	 * Unused method
	 * 
	 * @param userDn
	 * @param role
	 * @throws PumaPersistenceException
	 */
	public void addUserRole(String userDn, Role role)
			throws PumaPersistenceException {
		// do nothing

	}

	/**
	 * Unused method
	 * 
	 * @param user
	 * @param locale
	 * @throws MessagingException
	 * @throws PumaPersistenceException
	 */
	public void autoRegistration(User user, Locale locale)
			throws MessagingException, PumaPersistenceException {
		// do nothing

	}

	/**
	 * Unused method
	 * 
	 * @param user
	 * @param message
	 * @param subject
	 * @throws MessagingException
	 * @throws PumaPersistenceException
	 */
	public void autoRegistration(User user, String message, String subject)
			throws MessagingException, PumaPersistenceException {
		// do nothing

	}

	/**
	 * Unused method
	 * 
	 * @param ticket
	 * @return
	 * @throws SystemException
	 */
	public boolean autoValidate(int ticket) throws SystemException {
		// always false
		return false;
	}

	/**
	 * Unused method
	 * 
	 * @param dn
	 * @param oldPassword
	 * @param newPassword1
	 * @param newPassword2
	 * @throws PumaPersistenceException
	 */
	public void changePassword(String dn, String oldPassword,
			String newPassword1, String newPassword2)
			throws PumaFinderException, PumaPersistenceException {
		// do nothing

	}

	/**
	 * Unused method
	 * 
	 * @param dn
	 * @param password
	 * @return
	 */
	public boolean checkUser(String dn, String password) {
		// always false
		return false;
	}

	/**
	 * Unused method
	 * 
	 * @param dn
	 * @param password
	 * @param ip
	 * @return
	 */
	public boolean checkUserAndUpdate(String dn, String password, String ip) {
		// always false
		return false;
	}

	/**
	 * Unused method
	 * 
	 * @return
	 */
	public int countAttributeValue() {
		// always 0
		return 0;
	}

	/**
	 * Unused method
	 * 
	 * @param userPermissions
	 * @param searchParams
	 * @return
	 */
	public int countGroups(Collection userPermissions, Map searchParams) {
		// always 0
		return 0;
	}

	/**
	 * Unused method
	 * 
	 * @param userPermissions
	 * @return
	 */
	public int countPermissions(Collection userPermissions) {
		// always 0
		return 0;
	}

	/**
	 * Unused method
	 * 
	 * @param userPermissions
	 * @param searchParams
	 * @return
	 */
	public int countUsers(Collection userPermissions, Map searchParams) {
		// always 0
		return 0;

	}

	/**
	 * Unused method
	 * 
	 * @param role
	 * @param userPermissions
	 * @param searchParams
	 * @param extendToGroup
	 * @return
	 */
	public int countUsersInRole(String role, Collection userPermissions, Map searchParams,
			boolean extendToGroup) {
		// always 0
		return 0;

	}

	/**
	 * Unused method
	 * 
	 * @param role
	 * @param dn
	 * @param type
	 * @throws PumaPersistenceException
	 */
	public void createActorRole(Role role, String dn, String type)
			throws PumaPersistenceException {
		// do nothing

	}

	/**
	 * Unused method
	 * 
	 * @param attributeValue
	 * @throws PumaPersistenceException
	 */
	public void createAttributeValue(AttributeValue attributeValue)
			throws PumaPersistenceException {
		// do nothing

	}

	/**
	 * Unused method
	 * 
	 * @param group
	 * @throws PumaPersistenceException
	 */
	public void createGroup(Group group) throws PumaPersistenceException {
		// do nothing

	}

	/**
	 * Unused method
	 * 
	 * @param role
	 * @throws PumaPersistenceException
	 */
	public void createRole(Role role) throws PumaPersistenceException {
		// do nothing

	}

	/**
	 * Unused method
	 * 
	 * @param user
	 * @throws PumaPersistenceException
	 */
	public void createUser(User user) throws PumaPersistenceException {
		// do nothing

	}

	/**
	 * Unused method
	 * 
	 * @param userticket
	 * @throws PumaPersistenceException
	 */
	public void createUserTicket(UserTicket userticket)
			throws PumaPersistenceException {
		// do nothing

	}

	/**
	 * Unused method
	 * 
	 * @param attribute
	 * @param code
	 * @return
	 * @throws PumaPersistenceException
	 */
	public boolean existAttributeByCode(String attribute, String code)
			throws PumaPersistenceException {
		// always false
		return false;

	}

	/**
	 * Unused method
	 * 
	 * @param attribute
	 * @param code
	 * @param description
	 * @return
	 * @throws PumaPersistenceException
	 */
	public boolean existAttributeByCodeAndDescription(String attribute,
			String code, String description) throws PumaPersistenceException {
		// always false
		return false;

	}

	/**
	 * Unused method
	 * 
	 * @param attribute
	 * @param code
	 * @param language
	 * @return
	 * @throws PumaPersistenceException
	 */
	public boolean existAttributeByCodeAndLanguage(String attribute,
			String code, String language) throws PumaPersistenceException {
		// always false
		return false;

	}

	/**
	 * Unused method
	 * 
	 * @param permission
	 * @return
	 * @throws PumaPersistenceException
	 */
	public boolean existPermission(Permission permission)
			throws PumaPersistenceException {
		// always false
		return false;
	}

	/**
	 * Unused method
	 * 
	 * @param permission
	 * @return
	 * @throws PumaPersistenceException
	 */
	public boolean existUserPermission(Permission permission)
			throws PumaPersistenceException {
		// always false
		return false;
	}

	/**
	 * Unused method
	 * 
	 * @return
	 */
	public Collection getActiveMessages() {
		// Returns null rather than an empty collection, as the other collection getters here do.
		// Callers must check for null before iterating.
		return null;
	}

	/**
	 * Unused method
	 * 
	 * @param dn
	 * @return
	 */
	public Collection getAllRoles(String dn) {
		return null;
	}

	/**
	 * Unused method
	 * 
	 * @param entity
	 * @param attribute
	 * @param code
	 * @param language
	 * @return
	 * @throws PumaFinderException
	 */
	public AttributeValue getAttributeValue(String entity, String attribute,
			String code, String language) throws PumaFinderException {
		return null;
	}

	/**
	 * Unused method
	 * 
	 * @param entity
	 * @param attribute
	 * @return
	 */
	public Collection getAttributeValues(String entity, String attribute) {
		return null;
	}

	/**
	 * Unused method
	 * 
	 * @param entity
	 * @return
	 */
	public Map getAttributeValues(String entity) {
		return null;
	}

	/**
	 * Unused method
	 */
	public DomainServer getDomainServer(String name) throws PumaFinderException {
		return null;
	}

	/**
	 * Unused method
	 */
	public List getDomainServerList() {
		return null;
	}

	/**
	 * Returns null. The map given to the constructor is held only in the protected enviorment
	 * field.
	 */
	public Map getEnviorment() {
		return null;
	}

	/**
	 * Unused method
	 * 
	 * @param dn
	 * @return
	 * @throws PumaFinderException
	 */
	public Group getGroup(String dn) throws PumaFinderException {
		return null;
	}

	/**
	 * Unused method
	 * 
	 * @return
	 */
	public String[] getGroupAttributes() {
		return null;
	}

	/**
	 * Unused method
	 * 
	 * @return
	 */
	public String getGroupDnAttribute() {
		return null;
	}

	/**
	 * Unused method
	 * 
	 * @return
	 */
	public String getGroupFullNameAttribute() {
		return null;
	}

	/**
	 * Unused method
	 * 
	 * @param userPermissions
	 * @param attributes
	 * @param offset
	 * @param maxresult
	 * @return
	 */
	public Collection getGroups(Collection userPermissions, String[] attributes, int offset,
			int maxresult) {
		return null;
	}

	/**
	 * Unused method
	 * 
	 * @param userPermissions
	 * @param offset
	 * @param maxresult
	 * @return
	 */
	public Collection getGroups(Collection userPermissions, int offset, int maxresult) {
		return null;
	}

	/**
	 * Unused method
	 * 
	 * @param userPermissions
	 * @param attributes
	 * @param searchParams
	 * @param offset
	 * @param maxresult
	 * @return
	 */
	public Collection getGroups(Collection userPermissions, String[] attributes,
			Map searchParams, int offset, int maxresult) {
		return null;
	}

	/**
	 * Unused method
	 * 
	 * @param userPermissions
	 * @param searchParams
	 * @param offset
	 * @param maxresult
	 * @return
	 */
	public Collection getGroups(Collection userPermissions, Map searchParams, int offset,
			int maxresult) {
		return null;
	}

	/**
	 * Unused method
	 * 
	 * @param user
	 * @return
	 */
	public Collection getGroups(User user) {
		return null;
	}

	/**
	 * Unused method
	 * 
	 * @param dn
	 * @return
	 */
	public Collection getGroups(String dn) {
		return null;
	}

	/**
	 * Unused method
	 * 
	 * @param dn
	 * @param attributes
	 * @return
	 */
	public Collection getGroups(String dn, String[] attributes) {
		return null;
	}

	/**
	 * Unused method
	 * 
	 * @param user
	 * @param attributes
	 * @return
	 */
	public Collection getGroups(User user, String[] attributes) {
		return null;
	}

	/**
	 * Unused method
	 * 
	 * @param role
	 * @return
	 */
	public Collection getGroupsInRole(Role role) {
		return null;
	}

	/**
	 * Unused method
	 * 
	 * @param roleDn
	 * @return
	 */
	public Collection getGroupsInRole(String roleDn) {
		return null;
	}

	/**
	 * Unused method
	 * 
	 * @param dn
	 * @return
	 * @throws PumaFinderException
	 */
	public String getHashedPassword(String dn) throws PumaFinderException {
		return null;
	}

	/**
	 * Unused method
	 * 
	 * @param group
	 * @param attributes
	 * @return
	 */
	public Collection getMembers(Group group, String[] attributes) {
		return null;
	}

	/**
	 * Unused method
	 * 
	 * @param group
	 * @return
	 */
	public Collection getMembers(Group group) {
		return null;
	}

	/**
	 * Unused method
	 * 
	 * @param dn
	 * @return
	 */
	public Collection getMembers(String dn) {
		return null;
	}

	/**
	 * Unused method
	 * 
	 * @param dn
	 * @param attributes
	 * @return
	 */
	public Collection getMembers(String dn, String[] attributes) {
		return null;
	}

	/**
	 * Unused method
	 * 
	 * @param id
	 * @return
	 * @throws PumaFinderException
	 */
	public Message getMessage(long id) throws PumaFinderException {
		return null;
	}

	/**
	 * Unused method
	 * 
	 * @return
	 */
	public Collection getMessages() {
		return null;
	}

	/**
	 * Unused method
	 * 
	 * @param userPermissions
	 * @param offset
	 * @param maxresult
	 * @return
	 */
	public Collection getPermissions(Collection userPermissions, int offset, int maxresult) {
		return null;
	}

	/**
	 * Unused method
	 * 
	 * @param dn
	 * @return
	 * @throws PumaFinderException
	 */
	public Role getRole(String dn) throws PumaFinderException {
		return null;
	}

	/**
	 * Unused method
	 * 
	 * @return
	 */
	public Collection getRoles() {
		return null;
	}

	/**
	 * Unused method
	 * 
	 * @param dn
	 * @return
	 */
	public Collection getRolesByGroup(String dn) {
		return null;
	}

	/**
	 * Unused method
	 * 
	 * @param dn
	 * @return
	 */
	public Collection getRolesByGroup(Group dn) {
		return null;
	}

	/**
	 * Unused method
	 * 
	 * @param user
	 * @return
	 */
	public Collection getRolesByUser(User user) {
		return null;
	}

	/**
	 * Unused method
	 * 
	 * @param user
	 * @return
	 */
	public Collection getRolesByUser(String user) {
		return null;
	}

	/**
	 * Unused method
	 * 
	 * @return
	 */
	public String getUserDisabledAttribute() {
		return null;
	}

	/**
	 * Unused method
	 * 
	 * @return
	 */
	public String getUserDnAttribute() {
		return null;
	}

	/**
	 * Unused method
	 * 
	 * @return
	 */
	public String getUserFullNameAttribute() {
		return null;
	}

	/**
	 * Unused method
	 * 
	 * @param dn
	 * @return
	 */
	public Collection getUserPermissions(String dn) {
		return null;
	}

	/**
	 * Unused method
	 * 
	 * @param ticket
	 * @return
	 * @throws PumaFinderException
	 */
	public UserTicket getUserTicket(int ticket) throws PumaFinderException {
		return null;
	}

	/**
	 * Unused method
	 * 
	 * @param userPermissions
	 * @param attributes
	 * @param offset
	 * @param maxresult
	 * @return
	 */
	public Collection getUsers(Collection userPermissions, String[] attributes,
			int offset, int maxresult) {
		return null;
	}

	/**
	 * Unused method
	 * 
	 * @param userPermissions
	 * @param offset
	 * @param maxresult
	 * @return
	 */
	public Collection getUsers(Collection userPermissions, int offset, int maxresult) {
		return null;
	}

	/**
	 * Unused method
	 * 
	 * @param userPermissions
	 * @param attributes
	 * @param searchParams
	 * @param offset
	 * @param maxresult
	 * @return
	 */
	public Collection getUsers(Collection userPermissions, String[] attributes,
			Map searchParams, int offset, int maxresult) {
		return null;
	}

	/**
	 * Unused method
	 * 
	 * @param userPermissions
	 * @param searchParams
	 * @param offset
	 * @param maxresult
	 * @return
	 */
	public Collection getUsers(Collection userPermissions, Map searchParams,
			int offset, int maxresult) {
		return null;
	}

	/**
	 * Unused method
	 * 
	 * @param role
	 * @param extendToGroup
	 * @return
	 */
	public Collection getUsersInRole(Role role, boolean extendToGroup) {
		return null;
	}

	/**
	 * Unused method
	 * 
	 * @param roleDn
	 * @param extendToGroup
	 * @return
	 */
	public Collection getUsersInRole(String roleDn, boolean extendToGroup) {
		return null;
	}

	/**
	 * Unused method
	 * 
	 * @param role
	 * @return
	 */
	public Collection getUsersInRole(String role, Collection userPermissions,
			String[] attributes, int offset, int maxresult, boolean extendToGroup) {
		return null;
	}

	/**
	 * Unused method
	 * 
	 * @param role
	 * @param userPermissions
	 * @param offset
	 * @param maxresult
	 * @param extendToGroup
	 * @return
	 */
	public Collection getUsersInRole(String role, Collection userPermissions, int offset,
			int maxresult, boolean extendToGroup) {
		return null;
	}

	/**
	 * Unused method
	 * 
	 * @param role
	 * @param userPermissions
	 * @param attributes
	 * @param searchParams
	 * @param offset
	 * @param maxresult
	 * @param extendToGroup
	 * @return
	 */
	public Collection getUsersInRole(String role, Collection userPermissions,
			String[] attributes, Map searchParams, int offset, int maxresult,
			boolean extendToGroup) {
		return null;
	}

	/**
	 * Unused method
	 * 
	 * @param role
	 * @param userPermissions
	 * @param searchParams
	 * @param offset
	 * @param maxresult
	 * @param extendToGroup
	 * @return
	 */
	public Collection getUsersInRole(String role, Collection userPermissions,
			Map searchParams, int offset, int maxresult, boolean extendToGroup) {
		return null;
	}

	/**
	 * Unused method
	 * 
	 * @param user
	 * @return
	 */
	public boolean hasPasswordExpired(String user) {
		return false;
	}

	/**
	 * Unused method
	 * 
	 * @param userDn
	 * @return
	 */
	public boolean hasPasswordReachedMinDuration(String userDn) {
		return false;
	}

	/**
	 * Unused method
	 * 
	 * @param dn
	 * @return
	 */
	public boolean isPasswordEditable(String dn) {
		return false;
	}

	/**
	 * Unused method
	 * 
	 * @param user
	 * @param role
	 * @param extendToGroup
	 * @return
	 */
	public boolean isUserInRole(String user, String role, boolean extendToGroup) {
		return false;
	}

	/**
	 * Unused method
	 * 
	 * @param role
	 * @throws PumaPersistenceException
	 */
	public void removeActorRole(Role role) throws PumaPersistenceException {
		// do nothing
	}

	/**
	 * Unused method
	 * 
	 * @param dn
	 * @param type
	 * @throws PumaPersistenceException
	 */
	public void removeActorRole(String dn, String type)
			throws PumaPersistenceException {
		// do nothing
	}

	/**
	 * Unused method
	 * 
	 * @param entity
	 * @param attribute
	 * @param code
	 * @param language
	 * @throws PumaPersistenceException
	 */
	public void removeAttributeValue(String entity, String attribute,
			String code, String language) throws PumaPersistenceException {
		// do nothing
	}

	/**
	 * Unused method
	 * 
	 * @param group
	 * @throws PumaPersistenceException
	 */
	public void removeGroup(Group group) throws PumaPersistenceException {
		// do nothing

	}

	/**
	 * Unused method
	 * 
	 * @param user
	 * @throws PumaPersistenceException
	 */
	public void removeGroups(User user) throws PumaPersistenceException {
		// do nothing

	}

	/**
	 * Unused method
	 * 
	 * @param group
	 * @param user
	 * @throws PumaPersistenceException
	 */
	public void removeMember(Group group, User user)
			throws PumaPersistenceException {
		// do nothing

	}

	/**
	 * Unused method
	 * 
	 * @param group
	 * @param user
	 * @throws PumaPersistenceException
	 */
	public void removeMember(String group, String user)
			throws PumaPersistenceException {
		// do nothing

	}

	/**
	 * Unused method
	 * 
	 * @param group
	 * @throws PumaPersistenceException
	 */
	public void removeMembers(Group group) throws PumaPersistenceException {
		// do nothing

	}

	/**
	 * Unused method
	 * 
	 * @param id
	 * @throws PumaPersistenceException
	 */
	public void removeMessage(long id) throws PumaPersistenceException {
		// do nothing

	}

	/**
	 * Unused method
	 * 
	 * @param role
	 * @throws PumaPersistenceException
	 */
	public void removeRole(Role role) throws PumaPersistenceException {
		// do nothing

	}

	/**
	 * Unused method
	 * 
	 * @param user
	 * @throws PumaPersistenceException
	 */
	public void removeUser(User user) throws PumaPersistenceException {
		// do nothing

	}

	/**
	 * Unused method
	 * 
	 * @param dn
	 * @param permission
	 * @throws PumaPersistenceException
	 */
	public void removeUserPermission(String dn, Permission permission)
			throws PumaPersistenceException {
		// do nothing

	}

	/**
	 * Unused method
	 * 
	 * @param dn
	 * @throws PumaPersistenceException
	 */
	public void removeUserPermission(String dn) throws PumaPersistenceException {
		// do nothing

	}

	/**
	 * Unused method
	 * 
	 * @param ticket
	 * @throws PumaPersistenceException
	 */
	public void removeUserTicket(int ticket) throws PumaPersistenceException {
		// do nothing
	}

	/**
	 * Unused method
	 * 
	 * @param attributeValue
	 * @throws PumaPersistenceException
	 */
	public void storeAttributeValue(AttributeValue attributeValue)
			throws PumaPersistenceException {
		// do nothing

	}

	/**
	 * Unused method
	 * 
	 * @param group
	 * @throws PumaPersistenceException
	 */
	public void storeGroup(Group group) throws PumaPersistenceException {
		// do nothing

	}

	/**
	 * Unused method
	 * 
	 * @param role
	 * @throws PumaPersistenceException
	 */
	public void storeRole(Role role) throws PumaPersistenceException {
		// do nothing

	}

	/**
	 * Unused method
	 * 
	 * @param user
	 * @throws PumaPersistenceException
	 */
	public void storeUser(User user) throws PumaPersistenceException {
		// do nothing

	}

	/**
	 * Unused method
	 * 
	 * @param message
	 * @throws PumaPersistenceException
	 */
	public void updateMessage(Message message) throws PumaPersistenceException {
		// do nothing

	}

	/**
	 * The methods below have no behaviour in this manager: getters return null, counts return 0,
	 * checks return false and updates do nothing.
	 */
	public Collection getRoles(Collection userPermissions, String[] attributes,
			Map searchParams, int offset, int maxresult) {
		return null;
	}

	public int countRoles(Collection userPermissions, Map searchParams) {
		return 0;
	}

	public String getRoleDnAttribute() {
		return null;
	}

	public String getRoleFullNameAttribute() {
		return null;
	}

	public void createDomainServer(DomainServer domainServer)
			throws PumaPersistenceException {

	}

	public void storeDomainServer(DomainServer domainServer)
			throws PumaPersistenceException {

	}

	public void removeDomainServer(DomainServer domainServer)
			throws PumaPersistenceException {

	}

	public void addImpersonification(String userDn, String actorDn, String type)
			throws PumaPersistenceException {

	}

	public void removeImpersonification(String userDn, String actorDn, String type)
			throws PumaPersistenceException {

	}

	public void removeAllImpersonifications(String userDn)
			throws PumaPersistenceException {

	}

	public List<User> getImpersonificationUsers(String userDn) {
		return null;
	}

	public List<Group> getImpersonificationGroups(String userDn) {
		return null;
	}

	public void addImpersonificationLog(String loggeduser, String realuser, boolean success)
			throws PumaPersistenceException {

	}

	public List<ImpersonificationLog> getImpersonificationLogByRealUser(
			String userDn) {
		return null;
	}

	public List<ImpersonificationLog> getImpersonificationLogByLoggedUser(
			String userDn) {
		return null;
	}

	/**
	 * Impersonation is always refused by this manager.
	 */
	public boolean canImpersonificate(String realUser, String loggedUser) {
		return false;
	}

	public void newPassword(String dn, String newPassword1, String newPassword2)
			throws PumaFinderException, PumaPersistenceException {

	}

	public String createAuthCode(String userDn, Date expiration) {
		return null;
	}

	public String cleanAuthCode() {
		return null;
	}

	public String resolveAuthCode(String authCode) {
		return null;
	}

	/**
	 * Reports 0 users disabled and changes nothing.
	 */
	public int disableInactiveUser(int fromDays) {
		return 0;
	}

	/**
	 * Always returns false without throwing, so a credential check through this manager never
	 * succeeds.
	 */
	public boolean checkUserWithFeedback(String dn, String password)
			throws PumaAuthException {
		return false;
	}

	public boolean checkUserAndUpdateWithFeedback(String dn, String password,
			String ipAddress) throws PumaAuthException {
		return false;
	}

	public boolean checkUserAndUpdate(String dn, String password) {
		return false;
	}

	public void addAccessHistory(String dn, boolean success, String service)
			throws PumaPersistenceException {
		
	}

	public void addAccessHistory(String dn, boolean success, String service,
			String ip) throws PumaPersistenceException {
		
	}
}
