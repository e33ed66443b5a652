/*
 * Oracle-specific data access for users, groups, roles and permissions kept in relational tables,
 * whose table and column names come from the inherited configuration map enviorment and from
 * inherited name fields. Each public method builds an SQL string from those names and opens a
 * connection with getConnection. It then binds values to the placeholders in exactly the order
 * they were appended, maps each row to a Group, User, Role or Permission, and closes the result
 * set, statement and connection in finally. SQLExceptions are rethrown as unchecked exceptions.
 * Several queries repeat the same search and permission filter shapes, so each appending loop and
 * its binding loop must change together.
 */
package it.norvitra.puma.core;

import it.norvitra.lib.exception.SystemException;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import javax.sql.DataSource;

/**
 * The group-extended queries use Oracle's (+) outer-join marker, which ties this class to Oracle
 * SQL.
 */
public class OracleDBPumaManager extends DBPumaManager {

	private static SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

	/**
	 * Create a DBPumaManager object containing the specified DataSource.
	 * @param enviroment A HashMap containing the configuration properties.
	 * @param dataSource A DataSource containing a connection to a database.
	 */
	public OracleDBPumaManager(HashMap enviroment, DataSource dataSource) {
		super(enviroment, dataSource);
	}

	/**
	 * Create a DBPumaManager object.
	 * @param enviorment A HashMap containing the configuration properties.
	 */
	public OracleDBPumaManager(HashMap enviorment) {
		super(enviorment);
	}

	/**
	 * Returns one Group per row of the user-group link table joined to the group table, for the
	 * user whose key equals dn. The dn and full-name columns are aliased to their own configured
	 * names so rs.getString can find them. Extra attributes are appended unqualified, so each must
	 * be a column name that is unambiguous across both tables. An empty attributes array gives
	 * just dn and full name.
	 */
	@Override
	public Collection getGroups(String dn, String[] attributes) {
		Collection groups = new ArrayList();

		Connection con = null;
		PreparedStatement stmt = null;
		ResultSet rs = null;

	    try {
			// Table and column names from the configuration map are concatenated into the SQL
			// text; only dn travels as a bind value.
			String usergroupTable = (String)enviorment.get("usergroup.table");
			String groupTable = (String)enviorment.get("group.table");
			String groupDn = (String)enviorment.get("group.dn");
			String groupFullName = (String)enviorment.get("group.fullName");

			StringBuffer query = new StringBuffer();
			query.append("SELECT "+groupTable+"."+groupDn+" "+groupDn+", "+groupTable+"."+groupFullName+" "+groupFullName);
			for (int i=0; i<attributes.length; i++) {
				query.append(", "+attributes[i]);
			}
			query.append(" FROM "+usergroupTable);
			query.append(", "+groupTable);
			query.append(" WHERE "+usergroupTable+"."+groupDn);
			query.append(" = "+groupTable+"."+groupDn);
			query.append(" AND ");
			// userDn here is the inherited field, not a local; this column of the link table is
			// matched against the bound dn.
			query.append(usergroupTable+"."+userDn+" = ?");

			con = getConnection();
			stmt = con.prepareStatement(query.toString());
			stmt.setString(1, dn);
			rs = stmt.executeQuery();
			
			while (rs.next()) {
				Group group = new Group(attributes);
				group.setDn(rs.getString(groupDn));
				group.setFullName(rs.getString(groupFullName));
				for (int i=0; i<attributes.length; i++) {
					// An attribute equal to the group dn column, ignoring case, is skipped because
					// setDn already holds that value; e.g. attributes {"DN_COL", "mail"} with
					// group.dn "dn_col" only sets mail.
					if (!groupDn.equalsIgnoreCase(attributes[i])) {
						group.set(attributes[i], rs.getString(attributes[i]));
					}
				}
				groups.add(group);
			}

			return groups;
		} catch (SQLException e) {
			throw new RuntimeException("Can't get groups by user "+dn+".", e);
		} finally {
			closeResultSet(rs);
			closeStatement(stmt);
			closeConnection(con);
		}

    }

	/**
	 * Mirror of getGroups from the other side: returns a User for each link-table row whose group
	 * column equals dn, joined to the user table, and fills the fixed login, password, disabled
	 * and creation fields from the inherited column names. The local userFullName, read from
	 * user.fullName, shadows any inherited field of that name.
	 */
	@Override
	public Collection getMembers(String dn, String[] attributes) {
		Collection users = new ArrayList();

		Connection con = null;
		PreparedStatement stmt = null;
		ResultSet rs = null;

		try {
			String usergroupTable = (String)enviorment.get("usergroup.table");
			String userFullName = (String)enviorment.get("user.fullName");
			String groupDn = (String)enviorment.get("group.dn");

			StringBuffer query = new StringBuffer();
			// Only the dn column gets an alias; the other fixed columns are read back by their
			// bare names, which matches the label a qualified column gets in the result.
			query.append("SELECT "+userTable+"."+userDn+" "+userDn+","+userTable+"."+userFullName);
			query.append(", "+userTable+"."+userLoginCounter+", "+userTable+"."+userPasswordChanged+", "+userTable+"."+userDisabled);
			query.append(", "+userTable+"."+userLastLogin+", "+userTable+"."+userCreated);
			for (int i=0; i<attributes.length; i++) {
				query.append(", "+attributes[i]);
			}
			query.append(" FROM "+usergroupTable);
			query.append(", "+userTable);
			query.append(" WHERE "+usergroupTable+"."+userDn);
			query.append(" = "+userTable+"."+userDn);
			query.append(" AND ");
			query.append(usergroupTable+"."+groupDn+" = ?");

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
				// Any non-zero value in the disabled column means disabled; a SQL NULL reads as 0
				// through getInt and so counts as enabled.
				user.setDisabled(rs.getInt(userDisabled) == 0 ? false : true);
				user.setPasswordChanged(rs.getTimestamp(userPasswordChanged));
				user.setCreated(rs.getTimestamp(userCreated));
				for (int i=0; i<attributes.length; i++) {
					if (!userDn.equalsIgnoreCase(attributes[i])) {
						user.set(attributes[i], rs.getString(attributes[i]));
					}
				}
				users.add(user);
			}

			return users;
		} catch (SQLException e) {
			throw new RuntimeException("Can't get users by group "+dn+".", e);
		} finally {
			closeResultSet(rs);
			closeStatement(stmt);
			closeConnection(con);
		}

	}

	/**
	 * Counts distinct users holding role. They can hold it directly through actor-role rows of
	 * type 'U', or, when extendToGroup is true, through rows of type 'G' whose actor is a group
	 * the user belongs to. COUNT(DISTINCT) makes a user reachable both ways count once.
	 * searchParams and userPermissions narrow the count with the same clause shapes getUsersInRole
	 * uses for its list.
	 */
	@Override
	public int countUsersInRole(String role, Collection userPermissions, Map searchParams, boolean extendToGroup) {
		Connection con = null;
		PreparedStatement stmt = null;
		ResultSet rs = null;

		try {
			//fields from env table
			String userTable = (String) enviorment.get("user.table");
			String userDn = (String) enviorment.get("user.dn");
			String permissionP1 = (String) enviorment.get("permission.p1");
			String permissionP2 = (String) enviorment.get("permission.p2");
			String permissionP3 = (String) enviorment.get("permission.p3");
			String actorRoleTable = (String) enviorment.get("actorRole.table");
			String actorRoleRole = (String) enviorment.get("actorRole.role");
			String actorRoleActor = (String) enviorment.get("actorRole.actor");
			String actorRoleType = (String) enviorment.get("actorRole.type");
			String usergroupTable = (String) enviorment.get("usergroup.table");
			String groupDn = (String) enviorment.get("group.dn");

			con = getConnection();
			// Column names of the user table are read first so that search keys, which become part
			// of the SQL text, can be checked against real columns before they are appended.
			Set userColumns = getColumnNames(con, userTable);

			StringBuffer query = new StringBuffer();

			query.append("SELECT COUNT(DISTINCT " + userTable + "." + userDn + ") AS tot");

			//table
			query.append(" FROM " + actorRoleTable);
			if (extendToGroup) {
				query.append(" , " + usergroupTable);
			}
			query.append(", " + userTable);

			//role filter
			query.append(" WHERE " + actorRoleTable + "." + actorRoleRole + " = ?");

			if (extendToGroup) {
				query.append(" AND " + actorRoleTable + "." + actorRoleActor);
				// The (+) marks the user-group side as optional, so actor-role rows whose actor is
				// not a group still survive the join and can match the 'U' branch below.
				query.append(" = " + usergroupTable + "." + groupDn + "(+)");

				query.append(" AND ((" + userTable + "." + userDn);
				query.append(" = " + usergroupTable + "." + userDn);

				query.append(" AND " + actorRoleTable + "." + actorRoleType);
				query.append(" = 'G') OR ");
			}

			// With extendToGroup the clause reads role = ? AND actor = group(+) AND ((user =
			// member AND type 'G') OR (user = actor AND type 'U')). Without it, only the
			// parenthesised 'U' branch is ANDed in, which is why the extra closing parenthesis
			// below is appended only in the extended case.
			query.append((extendToGroup ? " (" : " AND (") + userTable + "." + userDn);
			query.append(" = " + actorRoleTable + "." + actorRoleActor);

			query.append(" AND " + actorRoleTable + "." + actorRoleType);
			query.append(" = 'U')");

			if (extendToGroup) {
				query.append(")");
			}

			//search filter
			Iterator iter = searchParams.keySet().iterator();
			while (iter.hasNext()) {
				String key = (String) iter.next();
				String value = (String) searchParams.get(key);
				// Entries whose value is null or only blanks add no condition and no placeholder;
				// the binding loop applies the same test so the two stay in step.
				if (value != null && !"".equals(value.trim())) {
					// Keys are compared in upper case with the English locale against the column
					// set. An unknown key raises SQLException before any query runs, and the catch
					// turns it into RuntimeException.
					if (!userColumns.contains(key.toUpperCase(Locale.ENGLISH))) {
						throw new SQLException("Unknown search field " + key + ".");
					}
					query.append(" AND Lower(" + userTable + "." + key + ") like ?");
				}
			}

			//permissions filter
			if (userPermissions != null) {
				//where
				query.append(" AND (1 = 0");
				// The filter starts from 1 = 0 and ORs in one clause per permission, so a non-null
				// empty collection matches nothing while null skips the filter entirely. A '*' in
				// company, division or area becomes 1 = 1 with no placeholder; e.g. company "A",
				// division "*", area "X" appends (P1 = ? AND 1 = 1 AND P3 = ?) and later binds A
				// then X.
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
				query.append(")");
			}

			//set param to preparestatement
			stmt = con.prepareStatement(query.toString());

			// Binding follows append order exactly: role first, then one value per non-blank
			// search entry in key-iteration order, then the non-'*' parts of each permission.
			// Iterating the same unchanged map twice gives the same key order.
			int p = 1;

			//role
			stmt.setString(p++, role);

			//search filter
			Iterator iter1 = searchParams.keySet().iterator();
			while (iter1.hasNext()) {
				String key = (String) iter1.next();
				String value = (String) searchParams.get(key);
				if (value != null && !"".equals(value.trim())) {
					// Search values are lowercased and wrapped in % for a contains match against
					// Lower(column); e.g. "Ros" binds "%ros%". Only the blank check trims, so
					// surrounding spaces stay in the pattern.
					stmt.setString(p++, "%" + ((String) searchParams.get(key)).toLowerCase() + "%");
				}
			}
			//permission filter
			if (userPermissions != null) {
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

			// A COUNT without GROUP BY yields one row, so the fallback of 0 is reached only if no
			// row comes back.
			if (rs.next()) {
				return rs.getInt("tot");
			}
			return 0;

		} catch (SQLException e) {
			throw new RuntimeException("Can't count users.", e);
		} finally {
			closeResultSet(rs);
			closeStatement(stmt);
			closeConnection(con);
		}
	}

	/**
	 * Returns one page of users holding role, ordered by user dn. Direct 'U' grants form the first
	 * SELECT. With extendToGroup, a second SELECT over group membership and 'G' grants is joined
	 * by UNION, which also drops users found both ways. Each SELECT carries its own copy of the
	 * role, search and permission filters, so every placeholder set is bound twice in the same
	 * order.
	 */
	@Override
	public Collection getUsersInRole(String role, Collection userPermissions, String[] attributes, Map searchParams, int offset, int maxresult, boolean extendToGroup) {
		Connection con = null;
		PreparedStatement stmt = null;
		ResultSet rs = null;
		Collection users = new ArrayList();

		try {
			String actorRoleTable = (String) enviorment.get("actorRole.table");
			String actorRoleRole = (String) enviorment.get("actorRole.role");
			String actorRoleType = (String) enviorment.get("actorRole.type");
			String actorRoleActor = (String) enviorment.get("actorRole.actor");
			String usergroupTable = (String) enviorment.get("usergroup.table");
			String groupDn = (String) enviorment.get("group.dn");

			con = getConnection();
			// The user table and user column names used below are inherited fields, unlike
			// countUsersInRole, which reads its own from the map.
			Set userColumns = getColumnNames(con, userTable);

			StringBuffer query = new StringBuffer();

			//START find by single user
			query.append("SELECT DISTINCT " + userTable + "." + userDn + " AS " + userDn + ", " + userFullName);
			query.append(", " + userTable + "." + userLoginCounter + ", " + userTable + "." + userPasswordChanged + ", " + userTable + "." + userDisabled);
			query.append(", " + userTable + "." + userLastLogin + ", " + userTable + "." + userCreated);

			// Aliasing the dn column to its own name lets ORDER BY name it bare after the UNION
			// and lets rs.getString(userDn) find it.
			for (int i = 0; i < attributes.length; i++) {
				query.append(", " + attributes[i]);
			}

			//table
			query.append(" FROM " + actorRoleTable + ", " + userTable);

			//filter
			query.append(" WHERE " + userTable + "." + userDn + " = " + actorRoleTable + "." + actorRoleActor);
			query.append(" AND " + actorRoleTable + "." + actorRoleType + " = 'U'");

			//role filter
			query.append(" AND " + actorRoleTable + "." + actorRoleRole + " = ? ");

			//search filter
			Iterator iter = searchParams.keySet().iterator();
			while (iter.hasNext()) {
				String key = (String) iter.next();
				String value = (String) searchParams.get(key);
				if (value != null && !"".equals(value.trim())) {
					if (!userColumns.contains(key.toUpperCase(Locale.ENGLISH))) {
						throw new SQLException("Unknown search field " + key + ".");
					}
					query.append(" AND Lower(" + userTable + "." + key + ") like ?");
				}
			}

			//permissions filter
			if (userPermissions != null) {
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

				query.append(")");
			}
			//END find by single user


			//START find by group
			if (extendToGroup) {
				// UNION needs the second SELECT list to match the first in count and type, so the
				// column list, attributes included, is repeated verbatim.
				query.append(" UNION ");
				query.append("SELECT DISTINCT " + userTable + "." + userDn + " AS " + userDn + ", " + userFullName);
				query.append(", " + userTable + "." + userLoginCounter + ", " + userTable + "." + userPasswordChanged + ", " + userTable + "." + userDisabled);
				query.append(", " + userTable + "." + userLastLogin + ", " + userTable + "." + userCreated);

				for (int i = 0; i < attributes.length; i++) {
					query.append(", " + attributes[i]);
				}

				//table
				query.append(" FROM " + actorRoleTable + ", " + usergroupTable + ", " + userTable);
	
				//filter
				query.append(" WHERE " + userTable + "." + userDn + " = " + usergroupTable + "." + userDn);
				// Group path: the user joins its membership rows, and the membership's group joins
				// an actor-role row of type 'G' for the same role.
				query.append(" AND " + usergroupTable + "." + groupDn + " = " + actorRoleTable + "." + actorRoleActor);
				query.append(" AND " + actorRoleTable + "." + actorRoleType + " = 'G'");

				//role filter
				query.append(" AND " + actorRoleTable + "." + actorRoleRole + " = ? ");
	
				//search filter
				Iterator iter1 = searchParams.keySet().iterator();
				while (iter1.hasNext()) {
					String key = (String) iter1.next();
					String value = (String) searchParams.get(key);
					if (value != null && !"".equals(value.trim())) {
						if (!userColumns.contains(key.toUpperCase(Locale.ENGLISH))) {
							throw new SQLException("Unknown search field " + key + ".");
						}
						query.append(" AND Lower(" + userTable + "." + key + ") like ?");
					}
				}
	
				//permissions filter
				if (userPermissions != null) {
					query.append(" AND (1 = 0");
	
					Iterator iter2 = userPermissions.iterator();
					while (iter2.hasNext()) {
						Permission upermission = (Permission) iter2.next();
	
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
			}

			//order by
			query.append(" ORDER BY " + userDn + " ASC");

			//END find by group

			stmt = con.prepareStatement(query.toString(), ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_READ_ONLY);

			// Placeholder order is the direct SELECT's role, search and permission values, then,
			// if extended, the same three sets again for the UNION part.
			int p = 1;

			//role
			stmt.setString(p++, role);

			//search filter
			Iterator iter1 = searchParams.keySet().iterator();
			while (iter1.hasNext()) {
				String key = (String) iter1.next();
				String value = (String) searchParams.get(key);
				if (value != null && !"".equals(value.trim())) {
					stmt.setString(p++, "%" + ((String) searchParams.get(key)).toLowerCase() + "%");
				}
			}
			//permission filter
			if (userPermissions != null) {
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

			//param for union
			if (extendToGroup) {
				
				//role
				stmt.setString(p++, role);

				// Second pass over searchParams for the UNION SELECT; it must apply the same blank
				// test as the appending loops.
				Iterator iter2 = searchParams.keySet().iterator();
				while (iter2.hasNext()) {
					String key = (String) iter2.next();
					String value = (String) searchParams.get(key);
					if (value != null && !"".equals(value.trim())) {
						stmt.setString(p++, "%" + ((String) searchParams.get(key)).toLowerCase() + "%");
					}
				}
				//permission filter
				if (userPermissions != null) {
					Iterator iter3 = userPermissions.iterator();
					while (iter3.hasNext()) {
						Permission upermission = (Permission) iter3.next();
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
			}

			rs = stmt.executeQuery();

			//skip the first offset records
			if (offset != 0) {
				// Offset rows are consumed one next() at a time before the page is read; e.g.
				// offset 20 and maxresult 10 returns rows 21 to 30.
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
				user.setDisabled(rs.getInt(userDisabled) == 0 ? false : true);
				user.setPasswordChanged(rs.getTimestamp(userPasswordChanged));
				user.setCreated(rs.getTimestamp(userCreated));

				for (int i = 0; i < attributes.length; i++) {
					user.set(attributes[i], rs.getString(attributes[i]));
				}

				users.add(user);

				count++;
				// The check follows the add, so a maxresult of zero or less still returns one user
				// when a row is available.
				if (count >= maxresult) {
					break;
				}
			}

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
	 * dn is a role identifier here. The method returns the groups listed as actors of that role,
	 * joined to the group table so that only actors existing as groups appear. Only setDn is
	 * filled, on a Group built with the inherited groupAttributes.
	 */
	@Override
	public Collection getGroupsInRole(String dn) {
		Collection groups = new ArrayList();

		Connection con = null;
		PreparedStatement stmt = null;
		ResultSet rs = null;

	    try {
			String groupTable = (String)enviorment.get("group.table");
			String groupDn = (String)enviorment.get("group.dn");
			String actorRoleTable = (String)enviorment.get("actorRole.table");
			String actorRoleRole = (String)enviorment.get("actorRole.role");
			String actorRoleActor = (String)enviorment.get("actorRole.actor");

			StringBuffer query = new StringBuffer();
			query.append("SELECT "+groupTable+"."+groupDn+" "+groupDn);
			query.append(" FROM "+actorRoleTable);
			query.append(", "+groupTable);
			query.append(" WHERE "+actorRoleTable+"."+actorRoleActor);
			query.append(" = "+groupTable+"."+groupDn);
			query.append(" AND ");
			query.append(actorRoleTable+"."+actorRoleRole+" = ?");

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

			return groups;
		} catch (SQLException e) {
			throw new RuntimeException("Can't get groups by role "+dn+".", e);
		} finally {
			closeResultSet(rs);
			closeStatement(stmt);
			closeConnection(con);
		}
	}

	/**
	 * Returns the distinct roles of user, held directly or, with extendToGroup, through group
	 * membership, using the same outer-join pattern as countUsersInRole. Whole role rows are
	 * selected, and each is read back through the configured dn and full-name column names.
	 */
	@Override
	public Collection getRolesByUser(String user, boolean extendToGroup) {
		
		Connection con = null;
		PreparedStatement stmt = null;
		ResultSet rs = null;

		Collection roles = new ArrayList();

		try {
			String roleTable = (String) enviorment.get("role.table");
			String userTable = (String) enviorment.get("user.table");
			String userDn = (String) enviorment.get("user.dn");
			String actorRoleTable = (String) enviorment.get("actorRole.table");
			String actorRoleRole = (String) enviorment.get("actorRole.role");
			String actorRoleType = (String) enviorment.get("actorRole.type");
			String actorRoleActor = (String) enviorment.get("actorRole.actor");
			String usergroupTable = (String) enviorment.get("usergroup.table");
			String groupDn = (String) enviorment.get("group.dn");
			String roleDn = (String) enviorment.get("role.dn");
			String roleFullName = (String) enviorment.get("role.fullname");

			StringBuffer query = new StringBuffer();
			query.append("SELECT DISTINCT " + roleTable + ".* ");

			//table
			query.append(" FROM " + actorRoleTable);
			if (extendToGroup) {
				query.append(" , " + usergroupTable);
			}
			query.append(", " + roleTable);
			query.append(", " + userTable);

			//where
			query.append(" WHERE ");

			if (extendToGroup) {
				query.append(actorRoleTable + "." + actorRoleActor);
				// With extendToGroup the WHERE begins with the outer join; otherwise it begins
				// directly with the parenthesised 'U' clause, so neither form needs a leading AND.
				query.append(" = " + usergroupTable + "." + groupDn + "(+)");

				query.append(" AND ((" + userTable + "." + userDn);
				query.append(" = " + usergroupTable + "." + userDn);

				query.append(" AND " + actorRoleTable + "." + actorRoleType);
				query.append(" = 'G') OR ");
			}

			query.append(" (" + userTable + "." + userDn);
			query.append(" = " + actorRoleTable + "." + actorRoleActor);

			query.append(" AND " + actorRoleTable + "." + actorRoleType);
			query.append(" = 'U')");

			if (extendToGroup) {
				query.append(")");
			}

			query.append(" AND " + roleTable + "." + roleDn);
			query.append(" = " + actorRoleTable + "." + actorRoleRole);

			// The user dn is the only parameter; it restricts both branches because they share the
			// same user table row.
			query.append(" AND " + userTable + "." + userDn + " = ?");

			con = getConnection();
			stmt = con.prepareStatement(query.toString(), ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_READ_ONLY);

			int p = 1;

			//user 
			stmt.setString(p++, user);

			rs = stmt.executeQuery();

			Role role = null;
			while (rs.next()) {
				role = new Role();
				role.setDn(rs.getString(roleDn));
				role.setFullname(rs.getString(roleFullName));
				
				roles.add(role);
			}
			

			return roles;

		} catch (SQLException e) {
			throw new RuntimeException("Can't get users using search.", e);
		} finally {
			closeResultSet(rs);
			closeStatement(stmt);
			closeConnection(con);
		}
	}

	/**
	 * Get all user roles (roles of the user, roles of user's groups)
	 * @param dn the user dn
	 * @return the roles of the user and of the user's groups
	 */
	@Override
	public Collection getAllRoles(String dn) {
		Collection roles = new ArrayList();

		Connection con = null;
		PreparedStatement stmt = null;
		ResultSet rs = null;

		// getGroups(dn) runs before the try, so an exception it throws is not wrapped by this
		// method's catch.
		Collection groups = getGroups(dn);

		try {
			String roleTable = (String) enviorment.get("role.table");
			String actorRoleTable = (String) enviorment.get("actorRole.table");
			String actorRoleRole = (String) enviorment.get("actorRole.role");
			String actorRoleActor = (String) enviorment.get("actorRole.actor");
			String roleDn = (String) enviorment.get("role.dn");
			String roleFullName = (String) enviorment.get("role.fullname");
			String actorRoleType = (String) enviorment.get("actorRole.type");

			int i;
			StringBuffer rolesb = new StringBuffer("SELECT DISTINCT " + roleTable + ".* FROM ");
			rolesb.append(actorRoleTable);
			rolesb.append(", " + roleTable + " WHERE ");
			rolesb.append(roleTable + "." + roleDn);
			rolesb.append("=" + actorRoleTable + "." + actorRoleRole);
			// Inside the parentheses AND binds tighter than OR, so the condition reads (actor = dn
			// AND type 'U') OR (actor in groups AND type 'G'). The actor and type columns are
			// unqualified.
			rolesb.append(" AND (");
			rolesb.append(actorRoleActor);
			rolesb.append(" = ? AND ");
			rolesb.append(actorRoleType + " = 'U'");
			rolesb.append(" OR (" + actorRoleActor);
			// The IN list opens with one placeholder bound to an empty string and gets one more
			// per group, so it is never syntactically empty when the user has no groups. E.g. two
			// groups give in (?, ?, ?), with dn at 1, the filler at 2 and the group dns at 3 and
			// 4.
			rolesb.append(" in (?");
			for (i = 0; i < groups.size(); i++) {
				rolesb.append(", ?");
			}
			rolesb.append(") AND ");
			rolesb.append(actorRoleType + " = 'G'))");

			con = getConnection();

			stmt = con.prepareStatement(rolesb.toString());
			stmt.setString(1, dn);
			stmt.setString(2, "");
			i = 3;

			// Groups are bound in the collection's iteration order starting at index 3, matching
			// the placeholders appended in the loop above.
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

			return roles;
		} catch (SQLException e) {
			throw new RuntimeException("Can't get roles for user " + dn + ".", e);
		} finally {
			closeResultSet(rs);
			closeStatement(stmt);
			closeConnection(con);
		}
	}

	@Override
	public Collection getRolesByGroup(String dn) {
		Collection roles = new ArrayList();

		Connection con = null;
		PreparedStatement stmt = null;
		ResultSet rs = null;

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
			rolesb.append(", " + roleTable + " WHERE ");
			rolesb.append(roleTable + "." + roleDn);
			rolesb.append("=" + actorRoleTable + "." + actorRoleRole);
			rolesb.append(" AND " + actorRoleActor + " = ?");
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

			return roles;

		} catch (SQLException e) {
			throw new RuntimeException("Can't get roles for group "+dn+".", e);
		} finally {
			closeResultSet(rs);
			closeStatement(stmt);
			closeConnection(con);
		}

	}


	@Override
	public Collection getPermissions(Collection userPermissions, int offset, int maxresult) {
		Connection con = null;
		PreparedStatement stmt = null;
		ResultSet rs = null;

		Collection permissions = new ArrayList();

	    try {
			StringBuffer query = new StringBuffer();
			query.append("SELECT DISTINCT ");
			query.append(permissionP1+", "+permissionP2+", "+permissionP3);
			query.append(" FROM "+userTable);
			
			//permissions filter
			if (userPermissions != null) {
				//where
				query.append(" WHERE 1 = 0");
				Iterator iter1 = userPermissions.iterator();
				while (iter1.hasNext()) {
					Permission upermission = (Permission)iter1.next();
					
					query.append(" OR ");
					if ("*".equals(upermission.getCompany())) {
						query.append("(1 = 1 ");
					} else {
						query.append("("+permissionP1+" = ? ");
					}
					if ("*".equals(upermission.getDivision())) {
						query.append("AND 1 = 1 ");
					} else {
						query.append("AND "+permissionP2+" = ? ");
					}
					if ("*".equals(upermission.getArea())) {
						query.append("AND 1 = 1)");
					} else {
						query.append("AND "+permissionP3+" = ?)");
					}
				}
			}

			//order by
			query.append(" ORDER BY "+permissionP1+", "+permissionP2+", "+permissionP3);
			
			con = getConnection();
			// A scrollable result set is needed for rs.absolute below.
			stmt = con.prepareStatement(query.toString(),ResultSet.TYPE_SCROLL_SENSITIVE, ResultSet.CONCUR_READ_ONLY);

			//set param to preparestatement
			if (userPermissions != null) {
				// Numbering starts at 1 because this query has no parameters other than the
				// permission values.
				int i = 1;
				Iterator iter1 = userPermissions.iterator();
				while (iter1.hasNext()) {
					Permission upermission = (Permission)iter1.next();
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

			//position the cursor on record offset, so reading starts after it
			if (offset != 0) {
				// absolute(offset) puts the cursor on row offset, so the first next() reads row
				// offset + 1; e.g. offset 10 with maxresult 5 returns rows 11 to 15.
				rs.absolute(offset);
			}
			
			int count = 0;
			while (rs.next()) {

				Permission permission = new Permission();
				permission.setCompany(rs.getString(permissionP1));
				permission.setDivision(rs.getString(permissionP2));
				permission.setArea(rs.getString(permissionP3));
				
				permissions.add(permission);
				
				count++;
				if (count>=maxresult) break;
			}
			
			return permissions;
			
		} catch (SQLException e) {
			throw new RuntimeException("Can't get permissions.", e);
		} finally {
			closeResultSet(rs);
			closeStatement(stmt);
			closeConnection(con);
		}
	}

	/**
	 * Can a real user impersonificate the logged user
	 * @param realUser real user name
	 * @param loggedUser logged user
	 * @return true if the real user can impersonificate the logged user
	 */
	@Override
	public boolean canImpersonificate(String realUser, String loggedUser) {
		// The query unions three grants for realUser: a 'U' row naming loggedUser directly, a 'G'
		// row naming a group that has loggedUser as a member, and a 'G' row whose actor is the
		// literal *ALL_USERS. Any returned row means true. Table names are fixed here rather than
		// read from configuration, and failures surface as SystemException instead of
		// RuntimeException.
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
			stmt = con.prepareStatement(query.toString(),ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_READ_ONLY);

			// Five placeholders are bound as realUser, loggedUser, realUser, loggedUser, realUser,
			// following the three branches in order.
			int p = 1;
			stmt.setString(p ++, realUser);
			stmt.setString(p ++, loggedUser);
			stmt.setString(p ++, realUser);
			stmt.setString(p ++, loggedUser);
			stmt.setString(p ++, realUser);
			rs = stmt.executeQuery();
			if (!rs.next()) {
				return false;
			} else {
				return true;
			}
			
		} catch (SQLException e) {
			throw new SystemException("Can't check impersonification real user "+realUser+" and logged user "+loggedUser+".",e);
		} finally {
			closeResultSet(rs);
			closeStatement(stmt);
			closeConnection(con);
		}
	}

	/**
	 * Returns the upper-cased column names of table by running a query whose WHERE 1 = 0 yields no
	 * rows but still carries result metadata. The caller's connection is used and left open; only
	 * the statement and result set are closed here.
	 */
	private Set getColumnNames(Connection con, String table) throws SQLException {
		Set columns = new HashSet();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try {
			stmt = con.prepareStatement("SELECT * FROM " + table + " WHERE 1 = 0");
			rs = stmt.executeQuery();
			ResultSetMetaData md = rs.getMetaData();
			for (int i = 1; i <= md.getColumnCount(); i++) {
				columns.add(md.getColumnName(i).toUpperCase(Locale.ENGLISH));
			}
		} finally {
			closeResultSet(rs);
			closeStatement(stmt);
		}
		return columns;
	}

}
