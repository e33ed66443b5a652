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
import java.util.Map;
import java.util.Set;

/**
 * Role and attribute lookups over JDBC. Table and column names come from the enviorment map and
 * are written into the SQL text; caller values are bound as parameters. The permission filter
 * applies only when the permission flag is set and a permission collection is given.
 */
public class DBPumaManager implements PumaManager {

	protected Map enviorment;
	
	protected String[] userAttributes;
	
	protected String userTable;		
	protected String userDn;

	protected String groupDn;

	protected String permissionP1;
	protected String permissionP2;
	protected String permissionP3;
        protected boolean permission;
	
	/**
	 * Returns at most maxresult roles after skipping offset rows, filtered by searchParams and,
	 * when enabled, by userPermissions. Each role also carries the requested extra attributes.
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
	
			// Extra attribute columns are selected by name and read back under the same name
			// below, so each entry must be a column of the role table.
			for (int i = 0; i < attributes.length; i++) {
			
				query.append(", " + attributes[i]);
				
			}
		
			query.append(" FROM " + roleTable);

			// The constant true condition lets every search term be appended with AND, even when
			// searchParams is empty.
			query.append(" WHERE 1 = 1");

		    Iterator iter = searchParams.keySet().iterator();
	    
		    while(iter.hasNext()) {
    	    
				String key = (String)iter.next(); 
    		    
    		    query.append(" AND lower(" + key + ") like ?");
    	    
		    } 
	    		    		    
  		    // Each permission adds one OR branch of three equality tests on permissionP1,
  		    // permissionP2 and permissionP3. A "*" part becomes a constant true term with no
  		    // placeholder. For example, company A, division "*" and area X give "(P1 = ? AND 1 = 1
  		    // AND P3 = ?)" and bind two values. Because the group starts from "1 = 0", a non-null
  		    // but empty collection matches no rows.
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
  		    }
				
			con = getConnection();
				
			// Search keys are spliced into the SQL as column names, so they are checked against
			// the role table's columns before the query runs. An unknown key ends in the
			// RuntimeException below.
			checkSearchColumns(con, roleTable, searchParams);
				
			stmt = con.prepareStatement(query.toString(), ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_READ_ONLY);
			
			// Placeholders are numbered in the order they appear in the SQL: search terms first,
			// then permission values. This binding must walk searchParams and userPermissions in
			// the same order as the building loop above, and skip exactly the "*" parts that were
			// written as constant terms.
			int p = 1;
			
			 Iterator iter1 = searchParams.keySet().iterator();
	    
		    while(iter1.hasNext()) {
    	    
				String key = (String)iter1.next(); 
                            
                            // Each value matches as a case-insensitive substring: "Adm" is bound
                            // as "%adm%" against lower(column). A null value throws
                            // NullPointerException here.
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
			
			// The scrollable cursor is moved past the first offset rows. An offset beyond the end
			// leaves the cursor after the last row, and an empty collection is returned.
			if (offset != 0) {
				
				for (int o = 0; o < offset; o++) {
					
					rs.next();
					
				}
			}
			
			int count = 0;
			
			for (;;) {

				if (rs.next())  {
					
					Role role = new Role();
	
					role.setDn(rs.getString(roleDn));
					role.setFullname(rs.getString(roleFullName));
					role.setDescription(rs.getString(description));
	
					for (int i = 0; i < attributes.length; i++) {
				
						role.set(attributes[i], rs.getString(attributes[i]));
				
					}
	
					roles.add(role);
					
					
				} else {
				
					break;
					
				}
				
				// The limit is checked only after a row is added, so a maxresult of 0 or less
				// still returns one row when any row remains.
				count++;
				
				if (count >= maxresult) {
					
					break;
					
				}
			
			}
		
			return roles;
		
		} catch (SQLException e){
		
			// Any SQLException, including an unknown search column, is rethrown unchecked.
			throw new RuntimeException("Can't get groups using search.",e);
		
		} finally {
		
			// Resources are released in the reverse order of opening, whether the method returns
			// or throws.
			closeResultSet(rs);
			closeStatement(stmt);
			closeConnection(con);
		
		}

	}

	/**
	 * Counts the roles that getRoles would match with the same filters, without paging.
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
			String roleFullName = (String)enviorment.get("role.fullname");
			String description = (String)enviorment.get("role.description");
			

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
			
			// A COUNT query yields one row. The guard returns 0 if the driver returns none.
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
     * True when at least one value row has this attribute and code. SQL errors become
     * PumaPersistenceException.
     */
    @Override
    public boolean existAttributeByCode(String attribute, String code) throws PumaPersistenceException {
    	
    	Connection con = null;
		PreparedStatement pstmt = null;
		ResultSet rs = null;
    	
    	try {
    	
    		String valueTable = (String)enviorment.get("value.table");
    		String valueEntity = (String)enviorment.get("value.entity");
    		String valueAttribute = (String)enviorment.get("value.attribute");
    		String valueCode = (String)enviorment.get("value.code");
    		String valueDescription = (String)enviorment.get("value.description");
    		String valueLanguage = (String)enviorment.get("value.language");
    		String valuePosition = (String)enviorment.get("value.position");
    		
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
    
    @Override
    public boolean existAttributeByCodeAndDescription(String attribute, String code, String description) throws PumaPersistenceException {
    	
    	Connection con = null;
		PreparedStatement pstmt = null;
		ResultSet rs = null;
    	
    	try {
    	
    		String valueTable = (String)enviorment.get("value.table");
    		String valueEntity = (String)enviorment.get("value.entity");
    		String valueAttribute = (String)enviorment.get("value.attribute");
    		String valueCode = (String)enviorment.get("value.code");
    		String valueDescription = (String)enviorment.get("value.description");
    		String valueLanguage = (String)enviorment.get("value.language");
    		String valuePosition = (String)enviorment.get("value.position");
    		
    		StringBuffer query = new StringBuffer();
		
			query.append("SELECT * FROM " + valueTable + " WHERE " + valueAttribute + "= ?");
			query.append(" AND " + valueCode + "= ?");
			// The configured description column name is trimmed before use; the description value
			// is bound unchanged.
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
     * True when at least one value row has this attribute, code and language.
     */
    @Override
    public boolean existAttributeByCodeAndLanguage(String attribute, String code, String language) throws PumaPersistenceException {
    	
		Connection con = null;
		PreparedStatement pstmt = null;
		ResultSet rs = null;
    	
    	try {
    	
    		String valueTable = (String)enviorment.get("value.table");
    		String valueEntity = (String)enviorment.get("value.entity");
    		String valueAttribute = (String)enviorment.get("value.attribute");
    		String valueCode = (String)enviorment.get("value.code");
    		String valueDescription = (String)enviorment.get("value.description");
    		String valueLanguage = (String)enviorment.get("value.language");
    		String valuePosition = (String)enviorment.get("value.position");
    		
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
     * Maps each attribute of the entity to its values, ordered by position and then by
     * description. An entity with no rows gives an empty map.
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
		
				query.append("SELECT * FROM " + valueTable + " where " + valueEntity + " = ?");
				query.append(" ORDER BY " + valueAttribute + "," + valuePosition + "," + valueDescription);
				
				con = getConnection();
			
				pstmt = con.prepareStatement(query.toString());
				
				pstmt.setString(1, entity);
				
				rs = pstmt.executeQuery();
				
				String key = "";
				
				// rows are ordered by attribute: start a new list whenever the attribute changes
				while (rs.next()) {
				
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
					// getInt returns 0 when the position column is SQL NULL.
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
	 * Returns null when no row matches. If several rows match, only the first is used.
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
	 * Throws PumaFinderException when no role has this dn. Only the dn, full name and description
	 * are filled.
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
	
	@Override
	public Collection getUsersInRole(String role, boolean extendToGroup) {
		
		// No permission filter, starting at the first user, at most 1000 users.
		return getUsersInRole(role, null, 0, 1000, extendToGroup);
		
	}
	
	/**
	 * Counts the users reachable from the role, optionally through groups, filtered by
	 * searchParams and, when enabled, by userPermissions.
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
			// This local hides the groupDn field, so the join uses the "group.dn" entry from
			// enviorment.
			String groupDn = (String)enviorment.get("group.dn");
			
			StringBuffer query = new StringBuffer();

			query.append("SELECT COUNT(" + userTable + "." + userDn  + ") AS tot");

			query.append(" FROM " + actorRoleTable);

			// With extendToGroup, actor rows of type 'G' reach users through the user-group table.
			// Rows of type 'U' always join users directly. Without it, only 'U' rows are counted.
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
    		    
				// logincounter and disabled are compared for equality and bound as integers; every
				// other key is a case-insensitive substring match.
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
			
			// Search keys are checked against the user table, since the filters below are written
			// against its columns.
			checkSearchColumns(con, userTable, searchParams);
			
			// The role is placeholder 1 because the role condition comes before every search term
			// in the SQL.
			stmt.setString(p++, role);
			
			 Iterator iter1 = searchParams.keySet().iterator();
	    
		    while(iter1.hasNext()) {
    	    
				String key = (String)iter1.next(); 
                                
				if (("logincounter".equals(key)) || ("disabled".equals(key))) {
						
                                  // A value that is not a decimal integer throws
                                  // NumberFormatException, which the SQLException handler does not
                                  // catch.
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

		// Uses the configured userAttributes as the extra columns for each user.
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
	 * Throws SQLException if any key of searchParams is not a column of table. Names are compared
	 * case-insensitively. An empty map returns without touching the database. The caller's
	 * connection is left open.
	 */
	private void checkSearchColumns(Connection con, String table, Map searchParams) throws SQLException {

		if (searchParams.isEmpty()) {
			return;
		}

		PreparedStatement st = null;
		ResultSet rs = null;

		try {

			// "1 = 0" returns no rows, but the result set still carries the table's column
			// metadata.
			st = con.prepareStatement("SELECT * FROM " + table + " WHERE 1 = 0");
			rs = st.executeQuery();

			ResultSetMetaData md = rs.getMetaData();
			Set columns = new HashSet();

			// JDBC column indexes start at 1. Names are lower-cased so the key check ignores case.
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
}
