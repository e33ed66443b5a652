/*
 * Base class for tests that change the manager's live settings map and create users. set records
 * each key's first value before overwriting or removing it, and user creates a user and remembers
 * its dn. restore runs after each test: it puts the recorded values back and deletes those users
 * together with their access and password history rows.
 */
package it.norvitra.puma.core;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.junit.After;

/** Shared set-up of the authentication, login and password tests: live settings restored and users removed after each test. */
public abstract class AuthTestSupport {
	protected PumaManager manager = PumaManagerFactory.getPumaManager();
	private Map saved = new HashMap();
	private List users = new ArrayList();

	protected void set(String key, String value) {
		Map env = manager.getEnviorment();
		// Only the first change of a key is saved, so restore brings back the value from before
		// the test even when a test sets the key several times. A saved null means the key was
		// absent and is removed again.
		if (!saved.containsKey(key))
			saved.put(key, env.get(key));
		if (value == null)
			env.remove(key);
		else
			env.put(key, value);
	}

	protected User user(String dn, String password, String domain) throws Exception {
		User user = new User(manager.getUserAttributes());
		user.setDn(dn);
		user.setFullName(dn);
		user.setPassword(password);
		if (domain != null)
			user.set("userdomain", domain);
		manager.createUser(user);
		users.add(dn);
		return manager.getUser(dn);
	}

	/**
	 * Returns the reason bundle key of a refused login, or null when the check passes.
	 */
	protected String reason(String dn, String password) {
		try {
			manager.checkUserWithFeedback(dn, password);
			return null;
		} catch (PumaAuthException e) {
			return e.getReasonBundle();
		}
	}

	/** Runs an update or a count on the test database, binding the values as parameters. */
	protected int sql(String statement, Object... values) throws Exception {
		Map env = manager.getEnviorment();
		Connection con = DriverManager.getConnection((String) env.get("jdbc.url"), (String) env.get("jdbc.user"), (String) env.get("jdbc.password"));
		try {
			PreparedStatement stmt = con.prepareStatement(statement);
			for (int i = 0; i < values.length; i++)
				stmt.setObject(i + 1, values[i]);
			// Anything that does not start with SELECT runs as an update and returns its row
			// count. A SELECT must yield one row, and its first column is returned.
			if (!statement.startsWith("SELECT"))
				return stmt.executeUpdate();
			ResultSet rs = stmt.executeQuery();
			rs.next();
			return rs.getInt(1);
		} finally {
			con.close();
		}
	}

	@After
	public void restore() throws Exception {
		Map env = manager.getEnviorment();
		for (Iterator it = saved.entrySet().iterator(); it.hasNext();) {
			Map.Entry e = (Map.Entry) it.next();
			if (e.getValue() == null)
				env.remove(e.getKey());
			else
				env.put(e.getKey(), e.getValue());
		}
		for (Iterator it = users.iterator(); it.hasNext();) {
			String dn = (String) it.next();
			manager.removeUser(manager.getUser(dn));
			sql("DELETE FROM t_accesshistory WHERE username = ?", dn);
			sql("DELETE FROM t_passwordhistory WHERE username = ?", dn);
		}
	}
}
