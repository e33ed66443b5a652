/*
 * Removes a user by first running the database stored procedure dbo.spDeleteUser with the user's
 * dn, then passing the same user to the inherited removal; the connection comes from the inherited
 * getConnection.
 */
package it.norvitra.puma.core;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.HashMap;

import javax.sql.DataSource;

/**
 * Estensione di DBPortalPumaManager che elimina l'utente anche tramite stored procedure.
 */
public class ManpowerPumaManager extends DBPortalPumaManager {
	public ManpowerPumaManager(HashMap enviroment, DataSource dataSourceParam) {
		super(enviroment, dataSourceParam);
	}

	public ManpowerPumaManager(HashMap enviroment) {
		super(enviroment);
	}

	public void removeUser(User user) throws PumaPersistenceException {
		Connection con = null;
		PreparedStatement stmt = null;
		try {
			StringBuffer query = new StringBuffer("{call dbo.spDeleteUser (?)}");
			con = getConnection();

			stmt = con.prepareCall(query.toString());
			int p = 1;
			stmt.setString(p++, user.getDn());

			stmt.execute();
		} catch (SQLException e) {
			throw new PumaPersistenceException("Can't remove " + user.getDn(), e);
		} finally {
			closeStatement(stmt);
			closeConnection(con);
		}
		// Reached only after the procedure call succeeded and its statement and connection were
		// closed; an SQLException throws before this line, so the inherited removal is skipped.
		super.removeUser(user);
	}
}
