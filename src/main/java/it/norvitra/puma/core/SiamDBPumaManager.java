/*
 * Serves user, group and role lookups from two databases: account, group and role rows come from
 * the main connection, while membership comes from the Siam data source, where each
 * CR_UTENTE_PROFILO row holds a user's groups and roles as semicolon-separated text. The
 * membership methods first turn that text into sets of DNs through the private map helpers on the
 * Siam connection. They then query the main connection with an IN list built by placeholders, one
 * marker per DN. The search and count methods instead build SQL from search-parameter keys and
 * permission triples, and must bind values in exactly the order the clauses were appended. The
 * constructors resolve the Siam data source once, either from an argument or through JNDI, and
 * each query method opens and closes its own connections.
 */
package it.norvitra.puma.core;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import javax.naming.InitialContext;
import javax.naming.NamingException;
import javax.sql.DataSource;

import org.apache.commons.lang.StringUtils;

/**
 * Extends the inherited database manager with the Siam membership source: table and column names
 * such as userTable, userDn, groupTable and permissionP1 to permissionP3, plus getConnection and
 * the close helpers, are inherited, and this class decides which DNs to look up.
 */
public class SiamDBPumaManager extends DBPumaManager 
{
	// Nome JNDI del datasource Siam
	public static String DATASOURCE_SIAM_PARAM = "jdbc.datasourceSiam";
	/**
	 * Relative JNDI name; checkSiamDatasource prefixes it with java:comp/env/, so the default
	 * resolves to java:comp/env/jdbc/siam.
	 */
	public static String DATASOURCE_SIAM_DEFAULT = "jdbc/siam";
	
	// DataSource per le utenze Siam
	protected DataSource dataSourceSiam;
	
	/**
	 * Takes the Siam data source directly, so the JNDI lookup in checkSiamDatasource is skipped
	 * unless the argument is null.
	 */
	public SiamDBPumaManager(HashMap enviroment, DataSource dataSource, DataSource dataSourceSiam)
	{
		super(enviroment, dataSource);
		this.dataSourceSiam = dataSourceSiam;
		// Runs after the field is assigned so that a non-null argument wins over the environment
		// setting; a failed lookup escapes the constructor as a RuntimeException.
		checkSiamDatasource(enviroment);
	}
	
    /**
     * The Siam field is still null at this point, so the Siam data source is always looked up
     * through JNDI.
     */
    public SiamDBPumaManager(HashMap enviroment, DataSource dataSource)
    {
        super(enviroment, dataSource);
		checkSiamDatasource(enviroment);
    }
 
    /**
     * Passes only the environment map to the inherited constructor; the Siam data source is then
     * found through JNDI like the two-argument form.
     */
    public SiamDBPumaManager(HashMap enviroment)
    {
        super(enviroment);
		checkSiamDatasource(enviroment);
    }

    /**
     * Three fixed account names are never reported as expired, whatever their stored dates; every
     * other name goes to the inherited check. The comparison is exact and case-sensitive, so a
     * differently cased spelling of those names falls through to the inherited rule.
     */
    public boolean hasPasswordExpired(String user)
    {
    	if (("siamadmin".equals(user)) ||
    		(("sintraadmin".equals(user))) ||
    		(("siasadmin".equals(user))) )
    		return false;
    	else
    		return super.hasPasswordExpired(user);
    }

	 /**
	  * Resolves the Siam data source only when none was supplied. The JNDI name comes from the
	  * environment value under DATASOURCE_SIAM_PARAM, or from DATASOURCE_SIAM_DEFAULT when that
	  * value is missing. A NamingException is wrapped, so construction fails instead of leaving
	  * the field null for later queries.
	  */
	 private void checkSiamDatasource(HashMap enviroment) throws RuntimeException
	{
		if (dataSourceSiam == null) {
			// A non-String value under the key fails here with a ClassCastException.
			String dsName = (enviroment.get(DATASOURCE_SIAM_PARAM) == null) ? DATASOURCE_SIAM_DEFAULT :
																					(String)enviroment.get(DATASOURCE_SIAM_PARAM);
			try {
				InitialContext context = new InitialContext();
				// Names are resolved inside the component environment; for example, a configured
				// name jdbc/other is looked up as java:comp/env/jdbc/other.
				dataSourceSiam = (DataSource) context.lookup("java:comp/env/" + dsName);
			} catch (NamingException e) {
				throw new RuntimeException("Can't get datasource " + dsName + ".", e);
			}
		}
	}
	 
	/**
	 * Hands out a new connection from the Siam data source on each call; the caller owns it and
	 * closes it in its finally block.
	 */
	protected Connection getSiamConnection() throws SQLException 
	{
		return dataSourceSiam.getConnection();
	}

	/**
	 * Builds the marker list for an SQL IN clause: count 3 gives ?,?,? and count 1 gives a single
	 * ?. Count 0 gives an empty string, which would produce an invalid in (), so each caller in
	 * this class returns early on an empty set before calling it.
	 */
	private static String placeholders(int count)
	{
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < count; i++)
		{
			// A comma precedes every marker except the first, so the list never ends with a comma.
			if (i > 0)
			{
				sb.append(",");
			}
			sb.append("?");
		}
		return sb.toString();
	}
	
	/*
	 * Groups management
	 */

	public Collection getGroups(String dn, String[] attributes)
	{
		// Returns the groups of user dn. The group DNs come from the user's Siam profile, while
		// names and the requested extra columns come from the main group table. A user with no
		// Siam groups gets an empty list without any query on the main database.
		Collection groups = new ArrayList();
		Connection con = null;
		PreparedStatement stmt = null;
		ResultSet rs = null;

		Map<String, String> groupsMap = getGroupsMapFromSiamByUserDN(dn);
		// Returning here keeps the IN list from ever being empty.
		if (groupsMap.isEmpty())
		{
			return groups;
		}
		String elencoInGroup = placeholders(groupsMap.size());
		
		try 
		{
			// Group table fields
			String groupTable = (String) enviorment.get("group.table");
			// These are local values read from the environment under group.table, group.dn and
			// group.fullName, shadowing the inherited fields of the same names that getUsers uses;
			// a missing key turns into the text null inside the SQL.
			String groupDn = (String) enviorment.get("group.dn");
			String groupFullName = (String) enviorment.get("group.fullName");

			// Prepare query
			StringBuilder query = new StringBuilder();
			// Extended attribute names are appended unqualified and unquoted, so each must be a
			// plain column name of the group table.
			query.append("SELECT " + groupTable + "." + groupDn + ", " + groupTable + "." + groupFullName);
	
			// Extended attributes
			for (int i = 0; i < attributes.length; i++) 
			{
				query.append(", " + attributes[i]);
			}
	
			query.append(" FROM " + groupTable);
			// There is one marker per group DN collected from Siam; for example, two groups give
			// in (?,?).
			query.append(" WHERE " + groupTable + "." + groupDn + " in (" + elencoInGroup + ")");
	
			// Execute query
			con = getConnection();
			stmt = con.prepareStatement(query.toString());
			int p = 1;
			// Binds the DNs in key-set order; the order does not matter to IN, but the number of
			// binds must equal the markers generated from the same map's size.
			for (String grp : groupsMap.keySet())
			{
				stmt.setString(p++, grp);
			}
			rs = stmt.executeQuery();
	
			// Parse user groups
			while (rs.next()) 
			{
				Group group = new Group(attributes);
				group.setDn(rs.getString(groupDn));
				group.setFullName(rs.getString(groupFullName));
				// Extended attributes
				for (int i = 0; i < attributes.length; i++) 
				{
					// An attribute naming the DN column is skipped because setDn already filled
					// it; the name comparison ignores case.
					if (!groupDn.equalsIgnoreCase(attributes[i])) 
					{
						group.set(attributes[i], rs.getString(attributes[i]));
					}
				}
				groups.add(group);
			}
		} catch (SQLException e) 
		{
			e.printStackTrace();
			// The SQLException is printed and then rethrown unchecked, so callers receive a
			// RuntimeException that carries the user DN.
			throw new RuntimeException("Can't get groups by user " + dn + ".", e);
		} finally 
		{
			// Closes in reverse order of opening; the finally block also runs when a step failed
			// before rs or stmt were assigned, and then passes null for them.
			closeResultSet(rs);
			closeStatement(stmt);
			closeConnection(con);
		}

		return groups;
	}

	/**
	 * Returns the members of group dn: user DNs whose Siam profile lists the group, filled in from
	 * the main user table with name, login counter, password-change time, disabled flag, last
	 * login, creation time and the requested extra columns. If the group has no Siam members, the
	 * result is an empty list and no main-database query runs.
	 */
	public Collection getMembers(String dn, String[] attributes)
	{
		// Get group users
		Collection users = new ArrayList();
		Connection con = null;
		PreparedStatement stmt = null;
		ResultSet rs = null;
		
		Map<String, String> usersMap = getUserMapFromSiamByGroupDN(dn);
		if (usersMap.isEmpty())
		{
			return users;
		}
		String elencoInUsers = placeholders(usersMap.size());
		
			
		try 
		{
			// User table fields
			String userFullName = (String) enviorment.get("user.fullName");
			
			// Prepare query
			StringBuffer query = new StringBuffer();
			// userTable and the other user column names are inherited fields, except userFullName,
			// which is the local value read just above from the environment key user.fullName.
			query.append("SELECT " + userTable + "." + userDn + " ," + userTable + "." + userFullName);
			query.append(", " + userTable + "." + userLoginCounter + ", " + userTable + "." + userPasswordChanged
						+ ", " + userTable + "." + userDisabled);
			query.append(", " + userTable + "." + userLastLogin + ", " + userTable + "." + userCreated);
			// Extended attributes
			for (int i = 0; i < attributes.length; i++) 
			{
				query.append(", " + attributes[i]);
			}
			query.append(" FROM " + userTable);
			// Only DNs found in Siam are fetched, so a Siam member with no row in the main user
			// table simply does not appear in the result.
			query.append(" WHERE " + userTable + "." + userDn + " in (" + elencoInUsers + ") ");
	
			// Execute query
			con = getConnection();
			stmt = con.prepareStatement(query.toString());
			int p = 1;
			for (String myUser : usersMap.keySet())
			{
				stmt.setString(p++, myUser);
			}
			rs = stmt.executeQuery();
	
			// Parse group members
			while (rs.next()) {
				User user = new User(attributes);
				user.setDn(rs.getString(userDn));
				user.setFullName(rs.getString(userFullName));
				user.setLastLogin(rs.getTimestamp(userLastLogin));
				user.setLoginCounter(rs.getInt(userLoginCounter));
				// The disabled column is read as an integer; any non-zero value means disabled,
				// and SQL NULL reads as 0 and therefore as enabled.
				user.setDisabled(rs.getInt(userDisabled) != 0);
				user.setPasswordChanged(rs.getTimestamp(userPasswordChanged));
				user.setCreated(rs.getTimestamp(userCreated));
				// Extended attributes
				for (int i = 0; i < attributes.length; i++) 
				{
					// As in the single-user group lookup, a requested attribute equal to the DN
					// column is not read a second time.
					if (!userDn.equalsIgnoreCase(attributes[i])) 
					{
						user.set(attributes[i], rs.getString(attributes[i]));
					}
				}
				users.add(user);
			}
		} catch (SQLException e) 
		{
			throw new RuntimeException("Can't get users by group " + dn + ".", e);
		} finally 
		{
			closeResultSet(rs);
			closeStatement(stmt);
			closeConnection(con);
		}
	
		return users;
	}

	/*
	 * Users role management
	 */

	public int countUsersInRole(String role, Collection userPermissions,  Map searchParams, boolean extendToGroup)
	{
		// Counts the users holding role, either directly through their Siam profile or, when
		// extendToGroup is set, through any group that getGroupsInRole returns for the role. The
		// collected DNs are then filtered and counted in the main user table by searchParams and
		// userPermissions, so a DN without a user row is not counted.
		Connection con = null;
		PreparedStatement stmt = null;
		ResultSet rs = null;

		Map<String, String> myUsers = new HashMap<String, String>();
		Map<String, String> tmpMap;
		try 
		{
			// Group members are collected first, and the direct role holders added afterwards only
			// contribute DNs not already present.
			if (extendToGroup)
			{
				// Accodamento degli utenti appartenenti a gruppi in ruolo alla struttura dati degli utenti
				Collection<Group> listGroup = getGroupsInRole(role);
				for (Group group : listGroup)
				{
					tmpMap = getUserMapFromSiamByGroupDN(group.getDn());
					for (String key : tmpMap.keySet())
					{
						// Keys and values are the same DN, so keeping the first entry or
						// overwriting it gives the same map; the check only avoids redundant puts.
						if (!myUsers.containsKey(key))
						{
							myUsers.put(key, tmpMap.get(key));
						}
					}
				}
			}
			// Accodamento degli utenti associati al ruolo
			tmpMap = getUserMapFromSiamByRoleDN(role);
			for (String key : tmpMap.keySet())
			{
				if (!myUsers.containsKey(key))
				{
					myUsers.put(key, tmpMap.get(key));
				}
			}
			// With no candidate DN, the count ends at 0 before any main-database work; the finally
			// block still runs, with all resources null.
			if (myUsers.size() == 0)
			{
				return 0;
			}
			String elencoInUser = placeholders(myUsers.size());
			
			// User table fields
			String userTable = (String) enviorment.get("user.table");
			// These local user table and DN column names come from the environment and shadow the
			// inherited ones that getUsersInRole uses.
			String userDn = (String) enviorment.get("user.dn");
			
			
			// Permission table fields
			String permissionP1 = (String) enviorment.get("permission.p1");
			// These are the three permission columns compared against a Permission's company,
			// division and area, in that order.
			String permissionP2 = (String) enviorment.get("permission.p2");
			String permissionP3 = (String) enviorment.get("permission.p3");

			// Prepare query
			StringBuffer query = new StringBuffer();
			// The count is aliased tot and read back by that name at the end.
			query.append("SELECT COUNT(" + userTable + "." + userDn + ") AS tot");
			query.append(" FROM " + userTable);
			query.append(" WHERE " + userTable + "." + userDn + " in (" + elencoInUser + ") ");

			// Search parameters
			Iterator iter    = searchParams.keySet().iterator();
			// Adds one AND clause per non-blank search value; keys become column names verbatim,
			// so each key must name a column of the user table.
			while (iter.hasNext()) 
			{
				String key    = (String) iter.next();
				String value = (String)searchParams.get(key);
				// Null and whitespace-only values add neither a clause nor a bind value; the
				// binding loop below repeats exactly these tests so that markers and values stay
				// aligned.
				if (value == null)
				{
					continue;
				}
				else if (value.trim().equals(""))
				{
					continue;
				}
				// Manage special search parameters
				else if ("logincounter".equals(key) ||
						"disabled".equals(key)) {
					// logincounter and disabled are compared for equality as integers; every other
					// key is a case-insensitive substring match.
					query.append(" AND " + userTable + "." + key + " = ? ");
				} else {
					// Lower() on the column is paired with a lower-cased %value% pattern, so for
					// example the value Ros matches both rossi and ROSSI.
					query.append(" AND Lower(" + userTable + "." + key + ") like ? ");
				}
			}
			// Search permessions
			if (userPermissions != null) {
				// Subquery on users
				query.append(" AND (1 = 0");
				// The permission OR list is seeded with 1 = 0: an empty collection therefore
				// matches nothing, while a null collection adds no permission filter at all.
				Iterator iter1 = userPermissions.iterator();
				while (iter1.hasNext()) {
					Permission upermission = (Permission)iter1.next();
					query.append(" OR ");
					// A "*" part becomes 1 = 1 and takes no bind value; for example, company A,
					// division * and area X yield (permissionP1 = ? AND 1 = 1 AND permissionP3 =
					// ?), which later binds A and then X.
					if ("*".equals(upermission.getCompany()))
					{
						query.append("(1 = 1 ");
					} else
					{
						query.append("(" + permissionP1 + " = ? ");
					}
					if ("*".equals(upermission.getDivision()))
					{
						query.append("AND 1 = 1 ");
					} else
					{
						query.append("AND " + permissionP2 + " = ? ");
					}
					if ("*".equals(upermission.getArea()))
					{
						query.append("AND 1 = 1)");
					} else
					{
						query.append("AND " + permissionP3 + " = ?)");
					}
				}
				query.append(")");
			}

			// Execute query
			con = getConnection();
			stmt = con.prepareStatement(query.toString());

			// The bind order mirrors the SQL text: first the DN list, then the search values, then
			// the permission values.
			int p = 1;
			// Set user list
			for (String myUser : myUsers.keySet())
			{
				stmt.setString(p++, myUser);
			}
			// Set search parameters
			Iterator iter1 = searchParams.keySet().iterator();
			// Relies on searchParams giving the same keys in the same order as in the building
			// pass and not changing in between; otherwise values would land on the wrong markers.
			while (iter1.hasNext()) {
				String key = (String)iter1.next();
				String value = (String)searchParams.get(key);
				if (value == null)
				{
					continue;
				}
				else if (value.trim().equals(""))
				{
					continue;
				}
				// Manage special search parameters
				if ("logincounter".equals(key) ||
						"disabled".equals(key)) {
					// Integer keys are trimmed and parsed; a non-numeric value throws
					// NumberFormatException, which is not caught here.
					stmt.setInt(p++, Integer.parseInt(value.trim()));
				} else {
		            // The pattern value is lower-cased but not trimmed, unlike the integer case.
		            stmt.setString(p++, "%" + value.toLowerCase() + "%");
				}
			}
			// Set search permessions
			if (userPermissions != null) {
				Iterator iter2 = userPermissions.iterator();
				while (iter2.hasNext()) {
					Permission upermission = (Permission)iter2.next();
					// Skips "*" parts exactly as the building loop did, so the number of setString
					// calls equals the number of markers written.
					if (!"*".equals(upermission.getCompany()))
					{
						stmt.setString(p++, upermission.getCompany());
					}
					if (!"*".equals(upermission.getDivision()))
					{
						stmt.setString(p++, upermission.getDivision());
					}
					if (!"*".equals(upermission.getArea()))
					{
						stmt.setString(p++, upermission.getArea());
					}
				}
			}
			rs = stmt.executeQuery();

			// An aggregate query without GROUP BY yields one row, but a missing row would still be
			// reported as 0.
			if (!rs.next())
			{
				return 0;
			}
			return rs.getInt("tot");
		} catch (SQLException e) 
		{
			throw new RuntimeException("Can't count users.", e);
		} finally 
		{
			closeResultSet(rs);
			closeStatement(stmt);
			closeConnection(con);
		}
	}

	/**
	 * Lists the users holding role, collected as in countUsersInRole, filtered by searchParams and
	 * userPermissions, sorted by DN and paged by offset and maxresult. Here the table and column
	 * names are the inherited fields, and the Siam lookups run outside the try, so their failures
	 * surface with their own messages.
	 */
	public Collection getUsersInRole(String role, Collection userPermissions,  String[] attributes, Map searchParams, int offset, int maxresult, boolean extendToGroup)
	{
		Connection con = null;
		PreparedStatement stmt = null;
		ResultSet rs = null;
		Collection users = new ArrayList();

		Map<String, String> myUsers = new HashMap<String, String>();
		Map<String, String> tmpMap;
		if (extendToGroup)
		{
			// Accodamento degli utenti appartenenti a gruppi in ruolo alla struttura dati degli utenti
			Collection<Group> listGroup = getGroupsInRole(role);
			for (Group group : listGroup)
			{
				tmpMap = getUserMapFromSiamByGroupDN(group.getDn());
				for (String key : tmpMap.keySet())
				{
					if (!myUsers.containsKey(key))
					{
						myUsers.put(key, tmpMap.get(key));
					}
				}
			}
		}
		// Accodamento degli utenti associati al ruolo
		tmpMap = getUserMapFromSiamByRoleDN(role);
		for (String key : tmpMap.keySet())
		{
			if (!myUsers.containsKey(key))
			{
				myUsers.put(key, tmpMap.get(key));
			}
		}
		
		// With no candidate DN, the empty list is returned without opening a main connection.
		if (myUsers.size() == 0)
		{
			return users;
		}
		
		String elencoInUser = placeholders(myUsers.size());

		try
		{
			// Prepare query
			StringBuffer query = new StringBuffer();
			// DISTINCT removes identical rows, and the DN is aliased to its own column name so
			// that getString(userDn) below finds it; the full-name column is not table-qualified.
			query.append("SELECT DISTINCT " + userTable + "." + userDn + " AS " + userDn + ", " + userFullName);
			query.append(", " + userTable + "." + userLoginCounter + ", " + userTable + "." + userPasswordChanged + ", " + userTable + "." + userDisabled);
			query.append(", " + userTable + "." + userLastLogin + ", " + userTable + "." + userCreated);
			// Extended attributes
			for (int i = 0; i < attributes.length; i++) {
				query.append(", " + attributes[i]);
			}
			query.append(" FROM  " + userTable);
			query.append(" WHERE " + userTable + "." + userDn + " in ( " + elencoInUser + ") ");

			// User search params
			Iterator iter    = searchParams.keySet().iterator();
			while (iter.hasNext()) {
				String key    = (String) iter.next();
				String value = (String)searchParams.get(key);
				if (value == null)
				{
					continue;
				}
				else if (value.trim().equals(""))
				{
					continue;
				}
				// Manage special search parameters
				else if ("logincounter".equals(key) ||
						"disabled".equals(key)) {
					query.append(" AND " + userTable + "." + key + " = ?");
				} else {
					query.append(" AND Lower(" + userTable + "." + key + ") like ?");
				}
			}
			// Search permessions
			if (userPermissions != null) {
				// Subquery on users
				query.append(" AND (1 = 0");
				Iterator iter1 = userPermissions.iterator();
				while (iter1.hasNext()) {
					Permission upermission = (Permission)iter1.next();
					query.append(" OR ");
					if ("*".equals(upermission.getCompany()))
					{
						query.append("(1 = 1 ");
					} else
					{
						query.append("(" + permissionP1 + " = ? ");
					}
					if ("*".equals(upermission.getDivision()))
					{
						query.append("AND 1 = 1 ");
					} else
					{
						query.append("AND " + permissionP2 + " = ? ");
					}
					if ("*".equals(upermission.getArea()))
					{
						query.append("AND 1 = 1)");
					} else
					{
						query.append("AND " + permissionP3 + " = ?)");
					}
				}
				query.append(")");
			} 
			// Sorting by DN fixes the row order, and the offset skipping below depends on that
			// order for consistent pages.
			query.append(" ORDER BY " + userDn + " ASC");

			// Execute query
			con = getConnection();
			// Requests a scroll-insensitive, read-only cursor, although the paging below moves
			// only forward with next().
			stmt = con.prepareStatement(query.toString(), ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_READ_ONLY);

			int p = 1;
			// Set user list
			for (String myUser : myUsers.keySet())
			{
				stmt.setString(p++, myUser);
			}
			// Set search parameters
			Iterator iter1 = searchParams.keySet().iterator();
			while (iter1.hasNext()) {
				String key = (String)iter1.next();
				String value = (String)searchParams.get(key);
				if (value == null)
				{
					continue;
				}
				else if (value.trim().equals(""))
				{
					continue;
				}
				// Manage special search parameters
				if ("logincounter".equals(key) ||
						"disabled".equals(key)) 
				{
					stmt.setInt(p++, Integer.parseInt(value.trim()));
				} else {
					stmt.setString(p++, "%" + ((String)searchParams.get(key)).toLowerCase() + "%");
				}
			}
			// Set search permessions
			if (userPermissions != null) {
				Iterator iter2 = userPermissions.iterator();
				while (iter2.hasNext()) {
					Permission upermission = (Permission)iter2.next();
					if (!"*".equals(upermission.getCompany())){
						stmt.setString(p++, upermission.getCompany());
					}
					if (!"*".equals(upermission.getDivision())){
						stmt.setString(p++, upermission.getDivision());
					}
					if (!"*".equals(upermission.getArea())){
						stmt.setString(p++, upermission.getArea());
					}
				}
				
			} 
			rs = stmt.executeQuery();

			// Skips offset rows one at a time; if fewer rows exist, the extra next() calls return
			// false and the read loop then finds nothing. For example, offset 20 with maxresult 10
			// returns the 21st to 30th users in DN order.
			if (offset != 0){
				for(int o = 0; o < offset; o++){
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
				// Extended attributes
				for (int i = 0; i < attributes.length; i++) {
					// Every requested attribute is read here, including one that equals the DN
					// column.
					user.set(attributes[i], rs.getString(attributes[i]));
				}
				users.add(user);
				count++;
				// The limit is checked after each add, so the loop stops as soon as maxresult
				// users have been collected.
				if (count >= maxresult){
					break;
				}
			}
		} catch (SQLException e)
		{
			throw new RuntimeException("Can't get users using search.", e);
		} finally 
		{
			closeResultSet(rs);
			closeStatement(stmt);
			closeConnection(con);
		}

		return users;
	}

	/**
	 * Find user role DN and FullName.
	 *
	 * @param user the DN of the user.
	 * @return the roles of the user.
	 */
	public Collection getRolesByUser(String user, boolean extendToGroup)
	{
		// Returns the roles of user. Role DNs come from the user's Siam profile and, when
		// extendToGroup is set, from getRolesByGroup for each Siam group of the user; names come
		// from the main role table.
		Connection con = null;
		PreparedStatement stmt = null;
		ResultSet rs = null;
		Collection roles = new ArrayList();
		
		// Accodamento dei ruoli associati all'utente
		Map<String, String> myRoles = new HashMap<String, String>();
		// The empty map created above is replaced by the Siam result, which is then extended in
		// place.
		myRoles = getRolesMapFromSiamByUserDN(user);

		// Accodamento dei ruoli associati ai gruppi dell'utente
		if (extendToGroup)
		{
			Map<String, String> tmpMap =getGroupsMapFromSiamByUserDN(user);
			for (String grpDN: tmpMap.keySet())
			{
				// Each group's roles are merged by DN, so a role reached both directly and through
				// a group appears once.
				Collection<Role> listRoles = getRolesByGroup(grpDN);
				for (Role role : listRoles)
				{
					if (!myRoles.containsKey(role.getDn()))
					{
						myRoles.put(role.getDn(), role.getDn());
					}
				}
			}
		}

		// Se non ci sono ruoli -> esce!
		if (myRoles.size() == 0)
		{
			// With no role at all, the empty list is returned without querying the role table.
			return roles;
		}
		
		// Costruzione elenco in ruolo
		String elencoInRole = placeholders(myRoles.size());
		
		try
		{
			// Role table fields
			String roleTable = (String) enviorment.get("role.table");
			String roleDn = (String) enviorment.get("role.dn");
			// The full-name column comes from the key role.fullname, spelled in lower case, unlike
			// user.fullName and group.fullName.
			String roleFullName = (String) enviorment.get("role.fullname");

			// Prepare query
			StringBuffer query = new StringBuffer();
				
			// Selects every column, but only the DN and full-name columns are read from each row.
			query.append("SELECT DISTINCT " + roleTable + ".* "); 
			query.append(" FROM  " + roleTable);
			query.append(" WHERE " + roleTable + "." + roleDn + " in ( " + elencoInRole + " ) ");

			// Execute query
			con = getConnection();
			stmt = con.prepareStatement(query.toString(), ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_READ_ONLY);
			int p = 1;
			for (String myRole : myRoles.keySet())
			{
				stmt.setString(p++, myRole);
			}
			rs = stmt.executeQuery();

			while (rs.next())
			{
				Role role = new Role();
				role.setDn(rs.getString(roleDn));
				role.setFullname(rs.getString(roleFullName));
				roles.add(role);
			}
		} catch (SQLException e) 
		{
			throw new RuntimeException("Can't get users using search.", e);
		} finally 
		{
			closeResultSet(rs);
			closeStatement(stmt);
			closeConnection(con);
		}
		return roles;
	}

	/**
	 * Same as getRolesByUser with group-derived roles included.
	 */
	public Collection getAllRoles(String dn)
	{
		return getRolesByUser(dn, true);
	}

	/**
	 * Reads UP_GRUPPI from the user's Siam profile rows marked UP_COMPANYDEFAULT = 'S' and splits
	 * it into a set of group DNs, held as a map whose keys and values are equal.
	 */
	private Map<String, String> getGroupsMapFromSiamByUserDN(String userDN)
	{
		Connection con = null;
		PreparedStatement stmt = null;
		ResultSet rs = null;
		Map<String, String> elencoInGroup= new HashMap<String, String>();
		StringBuilder sb = new StringBuilder();
		sb.append(" SELECT UP_GRUPPI FROM CR_UTENTE_PROFILO ");
		sb.append("  WHERE UP_UID = ? AND UP_COMPANYDEFAULT ='S'");
		try
		{
			con = getSiamConnection();

			stmt = con.prepareStatement(sb.toString());
			stmt.setString(1, userDN);
			rs = stmt.executeQuery();
			
			while (rs.next())
			{
				String val = rs.getString(1);

				// A null or empty value contributes nothing.
				if ((val == null) || (val.length() == 0))
				{
					continue;
				} else if ((val != null) && ((val.contains(";"))))
				{
					// Only values containing a semicolon are split, so a value holding a single
					// group with no semicolon adds nothing. split drops trailing empty strings, so
					// G1;G2; gives G1 and G2.
					String[] grps = val.split(";");
					for (String grp : grps)
					{
						// Entries are trimmed, so G1; G2 also yields G1 and G2, and a group
						// repeated in the list only overwrites its own key.
						grp = grp.trim();
						
						if (!elencoInGroup.containsKey(val))
						{
							elencoInGroup.put(grp, grp);
						}
					}
				}
			}
		} catch (SQLException e)
		{
			throw new RuntimeException("Errore ricerca gruppi su SIAM", e);
		} finally
		{
			closeResultSet(rs);
			closeStatement(stmt);
			closeConnection(con);
		}
		return elencoInGroup;
	}
	
	/**
	 * Joins the user's Siam groups into a quoted comma list in key-set order; for example, G1 and
	 * G2 give 'G1','G2'. A comma is added once the text is longer than two characters, which is
	 * true after the first quoted entry of any non-empty name.
	 */
	private String getGroupsFromSiamByUserDN(String userDN)
	{
		Map<String, String> myMap = getGroupsMapFromSiamByUserDN(userDN);
		String elencoInGroup = "";
		for (String grp : myMap.keySet())
		{
			if (elencoInGroup.length() > 2)
			{
				elencoInGroup += ",";
			}
			elencoInGroup += "'" + grp + "'";
		}
		return elencoInGroup;
	}
	
	/**
	 * Applies the same parsing as getGroupsMapFromSiamByUserDN to UP_RUOLI: values containing a
	 * semicolon are split, trimmed and collected as role DNs.
	 */
	private Map<String, String> getRolesMapFromSiamByUserDN(String userDN)
	{
		Connection con = null;
		PreparedStatement stmt = null;
		ResultSet rs = null;
		Map<String, String> elencoRole= new HashMap<String, String>();
		StringBuilder sb = new StringBuilder();
		sb.append(" SELECT UP_RUOLI FROM CR_UTENTE_PROFILO ");
		sb.append("  WHERE UP_UID = ? AND UP_COMPANYDEFAULT ='S'");
		try
		{
			con = getSiamConnection();

			stmt = con.prepareStatement(sb.toString());
			stmt.setString(1, userDN);
			rs = stmt.executeQuery();
			
			while (rs.next())
			{
				String val = rs.getString(1);

				if ((val == null) || (val.length() == 0))
				{
					continue;
				} else if ((val != null) && ((val.contains(";"))))
				{
					String[] roles = val.split(";");
					for (String role : roles)
					{
						role = role.trim();
						
						if (!elencoRole.containsKey(val))
						{
							elencoRole.put(role, role);
						}
					}
				}
			}
		} catch (SQLException e)
		{
			throw new RuntimeException("Errore ricerca gruppi su SIAM", e);
		} finally
		{
			closeResultSet(rs);
			closeStatement(stmt);
			closeConnection(con);
		}
		return elencoRole;
	}

	/**
	 * Builds a quoted comma list of the user's Siam roles, in the same way as
	 * getGroupsFromSiamByUserDN.
	 */
	private String getRolesFromSiamByUserDN(String userDN)
	{
		String elencoInRole = "";
		Map<String, String> myMap = getRolesMapFromSiamByUserDN(userDN);
		for (String role : myMap.keySet())
		{
			if (elencoInRole.length() > 2)
			{
				elencoInRole += ",";
			}
			elencoInRole += "'" + role + "'";
		}
		return elencoInRole;
	}

	/**
	 * Builds a quoted comma list of the users whose Siam profile lists groupDN, taken from
	 * getUserMapFromSiamByGroupDN.
	 */
	private String getUserFromSiamByGroupDN(String groupDN)
	{
		String elencoInUser = "";
		Map<String, String> myMap = getUserMapFromSiamByGroupDN(groupDN);
		for (String user : myMap.keySet())
		{
			if (elencoInUser.length() > 2)
			{
				elencoInUser += ",";
			}
			elencoInUser += "'" + user + "'"; 
		}
		return elencoInUser;
	}
	/**
	 * Finds the users whose default-company Siam profile lists groupDN in UP_GRUPPI: a LIKE
	 * narrows the rows, then each row's list is split to confirm an exact entry.
	 */
	private Map<String, String> getUserMapFromSiamByGroupDN(String groupDN)
	{
		Map<String, String> elencoInUser = new HashMap<String, String>();

		Connection con = null;
		PreparedStatement stmt = null;
		ResultSet rs = null;
		StringBuilder sb = new StringBuilder();
		sb.append(" SELECT distinct UP_UID, UP_GRUPPI FROM CR_UTENTE_PROFILO ");
		sb.append("  WHERE UP_GRUPPI like ? AND UP_COMPANYDEFAULT ='S'");
		try
		{
			con = getSiamConnection();

			stmt = con.prepareStatement(sb.toString());
			// The pattern puts a semicolon after the DN, as in %ADM;%, so entries are expected to
			// be followed by a semicolon in the stored list.
			stmt.setString(1, "%" + groupDN + ";%");
			rs = stmt.executeQuery();
			
			while (rs.next())
			{
				String user = rs.getString(1);
				// like also matches longer names that end the same way: keep exact entries only
				for (String entry : rs.getString(2).split(";"))
				{
					// LIKE never matches a NULL column, so getString(2) above is non-null; for
					// example, the row SUPERADM;ADM; keeps the user for ADM, while the row
					// SUPERADM; does not.
					if (entry.trim().equals(groupDN))
					{
						elencoInUser.put(user, user);
					}
				}
			}
			
		} catch (SQLException e)
		{
			throw new RuntimeException("Errore ricerca gruppi su SIAM", e);
		} finally
		{
			closeResultSet(rs);
			closeStatement(stmt);
			closeConnection(con);
		}
		return elencoInUser;
	}
	
	/**
	 * Runs the same lookup as getUserMapFromSiamByGroupDN on the role list UP_RUOLI: a LIKE on
	 * %roleDN;% followed by an exact match of a trimmed entry.
	 */
	private Map<String, String> getUserMapFromSiamByRoleDN(String roleDN)
	{
		Map<String, String> elencoInUser = new HashMap<String, String>();

		Connection con = null;
		PreparedStatement stmt = null;
		ResultSet rs = null;
		StringBuilder sb = new StringBuilder();
		sb.append(" SELECT distinct UP_UID, UP_RUOLI FROM CR_UTENTE_PROFILO ");
		sb.append("  WHERE UP_RUOLI like ? AND UP_COMPANYDEFAULT ='S'");
		try
		{
			con = getSiamConnection();

			stmt = con.prepareStatement(sb.toString());
			stmt.setString(1, "%" + roleDN + ";%");
			rs = stmt.executeQuery();
			
			while (rs.next())
			{
				String user = rs.getString(1);
				// like also matches longer names that end the same way: keep exact entries only
				for (String entry : rs.getString(2).split(";"))
				{
					if (entry.trim().equals(roleDN))
					{
						elencoInUser.put(user, user);
					}
				}
			}
			
		} catch (SQLException e)
		{
			throw new RuntimeException("Errore ricerca gruppi su SIAM", e);
		} finally
		{
			closeResultSet(rs);
			closeStatement(stmt);
			closeConnection(con);
		}
		return elencoInUser;
	}
	
	/*
	 * Users management
	 */
	 
    /**
     * Find a collection of users providing search parameters, offset and max result.
     *
     * @param userPermissions user permissions.
     * @param attributes the extended user attributes to retrieve.
     * @param searchParams the search filters (parameterName, parameterValue as Strings)
     * @param offset starting offset (0 based)
     * @param maxresult max result.
     * @return the collection of users.
     */
    public Collection getUsers(Collection userPermissions, String[] attributes, Map searchParams, int offset, int maxresult) {
        // Searches the main user table without any Siam data. Users matching searchParams and
        // userPermissions come from the user table. When permissions are given, users belonging to
        // a group whose own permission columns match are added by a UNION, and the combined
        // derived table T is sorted by DN and paged.
        Connection con = null;
        PreparedStatement stmt = null;
        ResultSet rs = null;
        Collection users = new ArrayList();

        try {
            // Prepare query
            StringBuffer query = new StringBuffer();
            // The outer SELECT names columns without qualifiers because they come from the derived
            // table T; extended attributes are listed in both the outer and the inner selects so
            // they pass through the subquery.
            query.append("SELECT distinct " + userDn + ", " + userFullName);
            query.append(", " + userLoginCounter + ", " + userPasswordChanged + ", " + userDisabled);
            query.append(", " + userLastLogin + ", " + userCreated);
            // Extended attributes
            for (int i = 0; i < attributes.length; i++) {
                query.append(", " + attributes[i]);
            }
            query.append(" FROM (");

			// query on users
            query.append("SELECT U." + userDn + ", U." + userFullName);
            query.append(", U." + userLoginCounter + ", U." + userPasswordChanged + ", U." + userDisabled);
            query.append(", U." + userLastLogin + ", U." + userCreated);
            // Extended attributes
            for (int i = 0; i < attributes.length; i++) {
                query.append(", U." + attributes[i]);
            }
            query.append(" FROM " + userTable + " U");
            // WHERE 1 = 1 lets every later filter start with AND.
            query.append(" WHERE 1 = 1");
            // User search params
            Iterator iter    = searchParams.keySet().iterator();
            while (iter.hasNext()) {
                String key    = (String) iter.next();
                // StringUtils.isBlank skips null, empty and whitespace-only values; every later
                // pass over searchParams repeats this same test, so markers and bind values stay
                // paired.
                if (StringUtils.isBlank((String)searchParams.get(key))) continue;
                // Manage special search parameters
                if ("logincounter".equals(key) ||
                    "disabled".equals(key)) {
                    query.append(" AND U." + key + " = ? ");
                } else {
                    query.append(" AND Lower(U." + key + ") like ?");
                }
            }
            
			// Permessi di utente
			if (userPermissions != null) {
				// Subquery on users
				query.append(" AND (1 = 0");
				Iterator iter1 = userPermissions.iterator();
				while (iter1.hasNext()) {
					Permission upermission = (Permission)iter1.next();
					query.append(" OR ");
					if ("*".equals(upermission.getCompany())){
						query.append("(1 = 1 ");
					}else{
						query.append("(U." + permissionP1 + " = ? ");
					}
					if ("*".equals(upermission.getDivision())){
						query.append("AND 1 = 1 ");
					}else{
						query.append("AND U." + permissionP2 + " = ? ");
					}
					if ("*".equals(upermission.getArea())){
						query.append("AND 1 = 1)");
					}else{
						query.append("AND U." + permissionP3 + " = ?)");
					}
				}
				query.append(")");
			} 
			// Subquery on group users
			if (userPermissions != null) {
				// Union
				query.append(" UNION ");
				// The group branch joins the user, user-group and group tables on the DN columns
				// and applies the same search filters to the user side; the permission test,
				// however, uses the group's columns, so a user can also qualify through a group's
				// permissions.
				query.append("SELECT G." + userDn + ", G." + userFullName);
				query.append(", G." + userLoginCounter + ", G." + userPasswordChanged + ", G." + userDisabled);
				query.append(", G." + userLastLogin + ", G." + userCreated);
				// Extended attributes
				for (int i = 0; i < attributes.length; i++) {
					query.append(", G." + attributes[i]);
				}
				query.append(" FROM " + userTable + " G, ");
				query.append(userGroupTable + " UG, ");
				query.append(groupTable + " GG ");
				query.append(" WHERE UG." + userDn + " = G." + userDn + " AND UG." + groupDn + " = GG." + groupDn);
				// User search params
				Iterator iter1    = searchParams.keySet().iterator();
				while (iter1.hasNext()) {
					String key    = (String) iter1.next();
					if (StringUtils.isBlank((String)searchParams.get(key))) continue;
					// Manage special search parameters
					if ("logincounter".equals(key) ||
						"disabled".equals(key)) {
						query.append(" AND G." + key + " = ? ");
					} else {
						query.append(" AND Lower(G." + key + ") like ?");
					}
				}
				// Builds the permission OR list for the group branch with the same "*" rules as
				// the user branch, but against GG.
				query.append(" AND (1 = 0");
				Iterator iter2 = userPermissions.iterator();
				while (iter2.hasNext()) {
					Permission upermission = (Permission)iter2.next();
					query.append(" OR ");
					if ("*".equals(upermission.getCompany())){
						query.append("(1 = 1 ");
					}else{
						query.append("(GG." + permissionP1 + " = ? ");
					}
					if ("*".equals(upermission.getDivision())){
						query.append("AND 1 = 1 ");
					}else{
						query.append("AND GG." + permissionP2 + " = ? ");
					}
					if ("*".equals(upermission.getArea())){
						query.append("AND 1 = 1)");
					}else{
						query.append("AND GG." + permissionP3 + " = ?)");
					}
				}
				query.append(")");
			}
            // UNION already removes duplicate rows, so a user found by both branches appears once;
            // the outer DISTINCT also covers the case without a union.
            query.append(") T ORDER BY " + userDn + " ASC");

            // Execute query
            con = getConnection();
            stmt = con.prepareStatement(query.toString(), ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_READ_ONLY);

            // Bind order: search values and permissions for the user branch, then, only when there
            // is a union, search values and permissions again for the group branch. For example,
            // one name filter and one permission with company A and the rest "*" give four
            // markers: %name%, A, %name%, A.
            int p = 1;
            // Set search parameters
            Iterator iter1 = searchParams.keySet().iterator();
            while (iter1.hasNext()) {
                String key = (String)iter1.next();
                if (StringUtils.isBlank((String)searchParams.get(key))) continue;
                // Manage special search parameters
                if ("logincounter".equals(key) ||
                    "disabled".equals(key)) {
                    // The integer value is parsed without trimming here, so a value such as " 1"
                    // throws NumberFormatException.
                    stmt.setInt(p++, Integer.parseInt((String)searchParams.get(key)));
                } else {
                    stmt.setString(p++, "%" + ((String)searchParams.get(key)).toLowerCase() + "%");
                }
            }
			// Set search permessions
			if (userPermissions != null) {
				Iterator iter2 = userPermissions.iterator();
				while (iter2.hasNext()) {
					Permission upermission = (Permission)iter2.next();
					
					if (!"*".equals(upermission.getCompany())){
						stmt.setString(p++, upermission.getCompany());
					}
					if (!"*".equals(upermission.getDivision())){
						stmt.setString(p++, upermission.getDivision());
					}
					if (!"*".equals(upermission.getArea())){
						stmt.setString(p++, upermission.getArea());
					}
				}
				// Set also parameters for union
	            Iterator iter3 = searchParams.keySet().iterator();
	            while (iter3.hasNext()) {
	                String key = (String)iter3.next();
	                if (StringUtils.isBlank((String)searchParams.get(key))) continue;
	                // Manage special search parameters
	                if ("logincounter".equals(key) ||
	                    "disabled".equals(key)) {
	                    stmt.setInt(p++, Integer.parseInt((String)searchParams.get(key)));
	                } else {
	                    stmt.setString(p++, "%" + ((String)searchParams.get(key)).toLowerCase() + "%");
	                }
	            }
	            Iterator iter4 = userPermissions.iterator();
	            while (iter4.hasNext()) {
	                Permission upermission = (Permission)iter4.next();
	                if (!"*".equals(upermission.getCompany())){
	                    stmt.setString(p++, upermission.getCompany());
	                }
	                if (!"*".equals(upermission.getDivision())){
	                    stmt.setString(p++, upermission.getDivision());
	                }
	                if (!"*".equals(upermission.getArea())){
	                    stmt.setString(p++, upermission.getArea());
	                }
	            }
	        } 
            rs = stmt.executeQuery();

            // Forward skipping works as in getUsersInRole; an offset past the end leaves an empty
            // page.
            if (offset != 0){
                for(int o = 0; o < offset; o++)
					rs.next();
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
                // Extended attributes
                for (int i = 0; i < attributes.length; i++) {
                    user.set(attributes[i], rs.getString(attributes[i]));
                }
                users.add(user);
                count++;
                if (count >= maxresult){
                    break;
                }
            }
        } catch (SQLException e)  {
            throw new RuntimeException("Can't get users using search.", e);
        } finally {
            closeResultSet(rs);
            closeStatement(stmt);
            closeConnection(con);
        }

        return users;
    }

    /**
     * Count users providing search parameters.
     * @param userPermissions user permissions.
     * @param searchParams search parameters.
     * @return the users count.
     */
    public int countUsers(Collection userPermissions,  Map searchParams) {
        // Counts the users matching the same filters as getUsers, using the same derived table
        // built from the user branch and, when permissions are given, from the group branch.
        Connection con = null;
        PreparedStatement stmt = null;
        ResultSet rs = null;

        try {
            // Prepare query
            StringBuffer query = new StringBuffer();

			// USERS
            query.append("SELECT COUNT(" + userDn + ") AS tot");
            // Only the DN column passes through the derived table, and UNION deduplicates it, so a
            // user who qualifies both directly and through a group is counted once.
            query.append(" FROM (");
			// query on users
            query.append("SELECT U." + userDn);
			query.append(" FROM " + userTable + " U");
			query.append(" WHERE 1 = 1");
			// User search params
			Iterator iter    = searchParams.keySet().iterator();
			while (iter.hasNext()) {
				String key    = (String) iter.next();
				if (StringUtils.isBlank((String)searchParams.get(key))) continue;
				// Manage special search parameters
				if ("logincounter".equals(key) ||
					"disabled".equals(key)) {
					query.append(" AND U." + key + " = ? ");
				} else {
					query.append(" AND Lower(U." + key + ") like ?");
				}
			}
			// Permessi di utente
			if (userPermissions != null) {
				// Subquery on users
				query.append(" AND (1 = 0");
				Iterator iter1 = userPermissions.iterator();
				while (iter1.hasNext()) {
					Permission upermission = (Permission)iter1.next();
					query.append(" OR ");
					if ("*".equals(upermission.getCompany())){
						query.append("(1 = 1 ");
					}else{
						query.append("(U." + permissionP1 + " = ? ");
					}
					if ("*".equals(upermission.getDivision())){
						query.append("AND 1 = 1 ");
					}else{
						query.append("AND U." + permissionP2 + " = ? ");
					}
					if ("*".equals(upermission.getArea())){
						query.append("AND 1 = 1)");
					}else{
						query.append("AND U." + permissionP3 + " = ?)");
					}
				}
				query.append(")");
			}
			// Subquery on group users
			if (userPermissions != null) {
				// Union
				query.append(" UNION ");
				// The group branch selects only the DN, so the two sides of the UNION have
				// matching column lists.
				query.append("SELECT G." + userDn);
				query.append(" FROM " + userTable + " G, ");
				query.append(userGroupTable + " UG, ");
				query.append(groupTable + " GG ");
				query.append(" WHERE UG." + userDn + " = G." + userDn + " AND UG." + groupDn + " = GG." + groupDn);
				// User search params
				Iterator iter1    = searchParams.keySet().iterator();
				while (iter1.hasNext()) {
					String key    = (String) iter1.next();
					if (StringUtils.isBlank((String)searchParams.get(key))) continue;
					// Manage special search parameters
					if ("logincounter".equals(key) ||
						"disabled".equals(key)) {
						query.append(" AND G." + key + " = ? ");
					} else {
						query.append(" AND Lower(G." + key + ") like ?");
					}
				}
				query.append(" AND (1 = 0");
				Iterator iter2 = userPermissions.iterator();
				while (iter2.hasNext()) {
					Permission upermission = (Permission)iter2.next();
					query.append(" OR ");
					if ("*".equals(upermission.getCompany())){
						query.append("(1 = 1 ");
					}else{
						query.append("(GG." + permissionP1 + " = ? ");
					}
					if ("*".equals(upermission.getDivision())){
						query.append("AND 1 = 1 ");
					}else{
						query.append("AND GG." + permissionP2 + " = ? ");
					}
					if ("*".equals(upermission.getArea())){
						query.append("AND 1 = 1)");
					}else{
						query.append("AND GG." + permissionP3 + " = ?)");
					}
				}
				query.append(")");
			}
            // Closes the derived table and gives it the alias T.
            query.append(") T");

            // Execute query
            con = getConnection();
            stmt = con.prepareStatement(query.toString());

			// The bind order is the same as in getUsers: the user-branch search values and
			// permissions first, then the group-branch copies only when there is a union.
			int p = 1;
			// Set search parameters
			Iterator iter1 = searchParams.keySet().iterator();
			while (iter1.hasNext()) {
				String key = (String)iter1.next();
				if (StringUtils.isBlank((String)searchParams.get(key))) continue;
				// Manage special search parameters
				if ("logincounter".equals(key) ||
					"disabled".equals(key)) {
					stmt.setInt(p++, Integer.parseInt((String)searchParams.get(key)));
				} else {
					stmt.setString(p++, "%" + ((String)searchParams.get(key)).toLowerCase() + "%");
				}
			}
			// Set search permessions
			if (userPermissions != null) {
				Iterator iter2 = userPermissions.iterator();
				while (iter2.hasNext()) {
					Permission upermission = (Permission)iter2.next();

					if (!"*".equals(upermission.getCompany())){
						stmt.setString(p++, upermission.getCompany());
					}
					if (!"*".equals(upermission.getDivision())){
						stmt.setString(p++, upermission.getDivision());
					}
					if (!"*".equals(upermission.getArea())){
						stmt.setString(p++, upermission.getArea());
					}
				}
				Iterator iter3 = searchParams.keySet().iterator();
				while (iter3.hasNext()) {
					String key = (String)iter3.next();
					if (StringUtils.isBlank((String)searchParams.get(key))) continue;
					// Manage special search parameters
					if ("logincounter".equals(key) ||
						"disabled".equals(key)) {
						stmt.setInt(p++, Integer.parseInt((String)searchParams.get(key)));
					} else {
						stmt.setString(p++, "%" + ((String)searchParams.get(key)).toLowerCase() + "%");
					}
				}
				// Set also parameters for union
				Iterator iter4 = userPermissions.iterator();
				while (iter4.hasNext()) {
					Permission upermission = (Permission)iter4.next();
					if (!"*".equals(upermission.getCompany())){
						stmt.setString(p++, upermission.getCompany());
					}
					if (!"*".equals(upermission.getDivision())){
						stmt.setString(p++, upermission.getDivision());
					}
					if (!"*".equals(upermission.getArea())){
						stmt.setString(p++, upermission.getArea());
					}
				}
			}
            rs = stmt.executeQuery();

            // An aggregate without GROUP BY returns one row, but a missing row would still give 0.
            if (!rs.next())
                return 0;
            return rs.getInt("tot");
        } catch (SQLException e) {
            throw new RuntimeException("Can't count users.", e);
        } finally {
            closeResultSet(rs);
            closeStatement(stmt);
            closeConnection(con);
        }
    }

    /**
     * Find user by DN.
     *
     * @param dn the user DN.
     * @return the USER found.
     * @throws PumaFinderException
     */
    public User getUser(String dn) throws PumaFinderException {
        // Loads one user by DN from the main user table, matching case-insensitively. The extended
        // attributes come from getUserAttributes rather than from a list supplied by the caller.
        Connection con = null;
        PreparedStatement stmt = null;
        ResultSet rs = null;

        try {
            // Prepare query
            StringBuffer query = new StringBuffer();
            query.append("SELECT " + userDn + ", " + userFullName);
            query.append(", " + userLoginCounter + ", " + userPasswordChanged + ", " + userDisabled);
            query.append(", " + userLastLogin + ", " + userCreated);
            for (int i = 0; i < getUserAttributes().length; i++) {
                query.append(", " + getUserAttributes()[i]);
            }
            query.append(" FROM " + userTable);
            // Both sides are lower-cased, so CN=Rossi finds a row stored as cn=rossi; if several
            // rows differ only by case, the first row returned is used.
            query.append(" WHERE Lower(" + userDn + ") = ?");

            // Execute
            con = getConnection();
            stmt = con.prepareStatement(query.toString());
            // A null dn fails here with NullPointerException after the connection was opened; the
            // finally block still closes it.
            stmt.setString(1, dn.toLowerCase());
            rs = stmt.executeQuery();
			
            // No matching row throws PumaFinderException, and SQL failures are wrapped in the same
            // type below.
            if (!rs.next())
                throw new PumaFinderException("Can't find user " + dn + ".");
    
            // Parse user
            User user = new User();
            // Here User is built with the no-argument constructor, while the list methods pass the
            // attribute names to the constructor.
            user.setDn(rs.getString(userDn));
            user.setFullName(rs.getString(userFullName));
            user.setLastLogin(rs.getTimestamp(userLastLogin));
            user.setLoginCounter(rs.getInt(userLoginCounter));
            user.setDisabled(rs.getInt(userDisabled) != 0);
            user.setPasswordChanged(rs.getTimestamp(userPasswordChanged));
            user.setCreated(rs.getTimestamp(userCreated));
 
            // Extended attributes
            for (int i = 0; i < getUserAttributes().length; i++) {
                user.set(getUserAttributes()[i], rs.getString(getUserAttributes()[i]));
            }

            return user;
        } catch (SQLException e) {
            throw new PumaFinderException("Can't retrieve user " + dn + ".", e);
        } finally {
            closeResultSet(rs);
            closeStatement(stmt);
            closeConnection(con);
        }
    }

    /*
     * Groups management
     */
    
    public Collection getGroups(Collection userPermissions, String[] attributes, Map searchParams, int offset, int maxresult)
	{
		// Searches the main group table with searchParams and userPermissions, sorted by group DN
		// and paged by offset and maxresult; unlike getGroups(dn, attributes), it uses no Siam
		// data.
		Connection con = null;
		PreparedStatement stmt = null;
		ResultSet rs = null;
		Collection groups = new ArrayList();
	
		try 
		{
			// Group table fields
			String groupTable = (String) enviorment.get("group.table");
			// These local names come from the environment and shadow the inherited group fields.
			String groupDn = (String) enviorment.get("group.dn");
			String groupFullName = (String) enviorment.get("group.fullName");
			
			// Prepare query
			StringBuffer query = new StringBuffer();
			query.append("SELECT " + groupDn + ", " + groupFullName);
			// Extended attributes
			for (int i = 0; i < attributes.length; i++) {
				query.append(", " + attributes[i]);
			}
			query.append(" FROM " + groupTable);
			query.append(" WHERE 1 = 1");
			// Group search params
			Iterator iter    = searchParams.keySet().iterator();
			while (iter.hasNext()) 
			{
				String key    = (String) iter.next();
				if (StringUtils.isBlank((String)searchParams.get(key))) continue;
				// Manage special search parameters
				if ("logincounter".equals(key) ||
						"disabled".equals(key)) {
					// Search keys are applied to the group table as column names, and logincounter
					// and disabled keep their integer equality here as well.
					query.append(" AND " + key + " = ? ");
				} else {
					query.append(" AND Lower(" + key + ") like ?");
				}
			}
			// Permessi del gruppi
			if (userPermissions != null) {
				query.append(" AND (1 = 0");
				Iterator iter1 = userPermissions.iterator();
				while (iter1.hasNext()) 
				{
					Permission upermission = (Permission)iter1.next();
					query.append(" OR ");
					if ("*".equals(upermission.getCompany()))
					{
						query.append("(1 = 1 ");
					}
					else
					{
						query.append("(" + permissionP1 + " = ? ");
					}
					if ("*".equals(upermission.getDivision()))
					{
						query.append("AND 1 = 1 ");
					}
					else
					{
						query.append("AND " + permissionP2 + " = ? ");
					}
					if ("*".equals(upermission.getArea()))
					{
						query.append("AND 1 = 1)");
					}
					else
					{
						query.append("AND " + permissionP3 + " = ?)");
					}
				}
				// ORDER BY is appended in both branches, after the permission OR list is closed
				// when there is one.
				query.append(") ORDER BY " + groupDn + " ASC");
			}
			else
			{
				query.append(" ORDER BY " + groupDn + " ASC");
			}
			// Execute query
			con = getConnection();
			stmt = con.prepareStatement(query.toString(), ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_READ_ONLY);
			int p = 1;
			
			// Set search parameters
			Iterator iter1 = searchParams.keySet().iterator();
			while (iter1.hasNext()) 
			{
				String key = (String)iter1.next();
				if (StringUtils.isBlank((String)searchParams.get(key))) continue;
				// Manage special search parameters
				if ("logincounter".equals(key) ||
						"disabled".equals(key)) {
					stmt.setInt(p++, Integer.parseInt((String)searchParams.get(key)));
				} else {
					stmt.setString(p++, "%" + ((String)searchParams.get(key)).toLowerCase() + "%");
				}
			}
			// Set search permessions
			if (userPermissions != null) {
				Iterator iter2 = userPermissions.iterator();
				while (iter2.hasNext()) {
					Permission upermission = (Permission)iter2.next();
					if (!"*".equals(upermission.getCompany()))
					{
						stmt.setString(p++, upermission.getCompany());
					}
					if (!"*".equals(upermission.getDivision()))
					{
						stmt.setString(p++, upermission.getDivision());
					}
					if (!"*".equals(upermission.getArea()))
					{
						stmt.setString(p++, upermission.getArea());
					}
				}
			}
			rs = stmt.executeQuery();
	
			// Skips offset rows with next(); skipping past the end leaves the page empty.
			if (offset != 0)
			{
				for(int o = 0; o < offset; o++)
				{
					rs.next();
				}
			}
	
			int count = 0;
			while (rs.next())
			{
				Group group = new Group(attributes);
				group.setDn(rs.getString(groupDn));
				group.setFullName(rs.getString(groupFullName));
				// Extended attributes
				for (int i = 0; i < attributes.length; i++) 
				{
					group.set(attributes[i], rs.getString(attributes[i]));
				}
				groups.add(group);
				count++;
				// Stops once maxresult groups have been added.
				if (count >= maxresult)
				{
					break;
				}
			}
		} catch (SQLException e) 
		{
			throw new RuntimeException("Can't get groups using search.", e);
		} finally 
		{
			closeResultSet(rs);
			closeStatement(stmt);
			closeConnection(con);
		}
	
		return groups;
	}
    
    /**
     * Counts the groups matching the same search and permission filters as the paged group search,
     * without ordering or paging.
     */
    public int countGroups(Collection userPermissions,  Map searchParams) 
	{
        Connection con = null;
        PreparedStatement stmt = null;
        ResultSet rs = null;

        try 
		{
            // Group table fields
            String groupTable = (String) enviorment.get("group.table");
            String groupDn = (String) enviorment.get("group.dn");
            
            // Prepare query
            StringBuffer query = new StringBuffer();
            query.append("SELECT COUNT(" + groupDn + ") AS tot");
            query.append(" FROM " + groupTable);
            query.append(" WHERE 1 = 1");
            // Group search params
            Iterator iter    = searchParams.keySet().iterator();
            while (iter.hasNext()) 
			{
                String key    = (String) iter.next();
                if (StringUtils.isBlank((String)searchParams.get(key))) continue;
                // Manage special search parameters
                if ("logincounter".equals(key) ||
                    "disabled".equals(key)) 
				{
                    query.append(" AND " + key + " = ? ");
                } else 
				{
                    query.append(" AND Lower(" + key + ") like ?");
                }
            }
			// Permessi del gruppi
			if (userPermissions != null) {
				query.append(" AND (1 = 0");
				Iterator iter1 = userPermissions.iterator();
				while (iter1.hasNext()) 
				{
					Permission upermission = (Permission)iter1.next();
					query.append(" OR ");
					if ("*".equals(upermission.getCompany()))
					{
						query.append("(1 = 1 ");
					}
					else
					{
						query.append("(" + permissionP1 + " = ? ");
					}
					if ("*".equals(upermission.getDivision()))
					{
						query.append("AND 1 = 1 ");
					}
					else
					{
						query.append("AND " + permissionP2 + " = ? ");
					}
					if ("*".equals(upermission.getArea()))
					{
						query.append("AND 1 = 1)");
					}
					else
					{
						query.append("AND " + permissionP3 + " = ?)");
					}
				}
				query.append(")");
			}
			// Execute query
			con = getConnection();
			stmt = con.prepareStatement(query.toString());
			// Binds the search values and then the permission values, in the order their clauses
			// were appended.
			int p = 1;
			
            // Set search parameters
            Iterator iter1 = searchParams.keySet().iterator();
            while (iter1.hasNext()) 
			{
                String key = (String)iter1.next();
                if (StringUtils.isBlank((String)searchParams.get(key))) continue;
                // Manage special search parameters
                if ("logincounter".equals(key) ||
                    "disabled".equals(key)) 
				{
                    stmt.setInt(p++, Integer.parseInt((String)searchParams.get(key)));
                } else 
				{
                    stmt.setString(p++, "%" + ((String)searchParams.get(key)).toLowerCase() + "%");
                }
            }
			// Set search permessions
			if (userPermissions != null) {
				Iterator iter2 = userPermissions.iterator();
				while (iter2.hasNext()) {
					Permission upermission = (Permission)iter2.next();
					if (!"*".equals(upermission.getCompany()))
					{
						stmt.setString(p++, upermission.getCompany());
					}
					if (!"*".equals(upermission.getDivision()))
					{
						stmt.setString(p++, upermission.getDivision());
					}
					if (!"*".equals(upermission.getArea()))
					{
						stmt.setString(p++, upermission.getArea());
					}
				}
			}
            rs = stmt.executeQuery();

            // A missing row gives 0; otherwise the aliased count is returned.
            if (!rs.next())
                return 0;
            return rs.getInt("tot");
        } catch (SQLException e) 
		{
            throw new RuntimeException("Can't count groups.", e);
        } finally 
		{
            closeResultSet(rs);
            closeStatement(stmt);
            closeConnection(con);
        }
    }
    
}
