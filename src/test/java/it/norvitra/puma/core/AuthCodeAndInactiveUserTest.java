/*
 * Checks two maintenance paths of the live PumaManager against its database. Auth codes resolve to
 * a user only until their expiry date, and cleanAuthCode deletes them once expired.
 * disableInactiveUser disables users idle past a day limit while sparing active, domain and
 * administrator accounts. Users the test creates are listed in created so that tearDown removes
 * them. The private sql helper reads the JDBC settings from the manager's map to inspect or
 * backdate rows directly.
 */
package it.norvitra.puma.core;

import static org.junit.Assert.*;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Timestamp;
import java.util.Date;
import java.util.Map;

import org.junit.After;
import org.junit.Test;

/** Auth codes and disableInactiveUser. */
public class AuthCodeAndInactiveUserTest {

	private static final long DAY = 24L * 3600 * 1000;
	/**
	 * 7300 days back, twice the 3650-day limit passed to disableInactiveUser, so users dated with
	 * it are well past the limit.
	 */
	private static final Date LONG_AGO = new Date(System.currentTimeMillis() - 7300 * DAY);
	private PumaManager manager = PumaManagerFactory.getPumaManager();
	/**
	 * Empty by default, so tearDown removes nothing after authCodes; disableInactiveUsers replaces
	 * it before creating its users.
	 */
	private String[] created = {};

	@After
	public void tearDown() throws Exception {
		for (int i = 0; i < created.length; i++)
			manager.removeUser(manager.getUser(created[i]));
	}

	@Test
	public void authCodes() throws Exception {
		String valid = manager.createAuthCode("codeuser", new Date(System.currentTimeMillis() + DAY));
		String expired = manager.createAuthCode("oldcodeuser", new Date(System.currentTimeMillis() - DAY));
		assertNotNull(valid);
		assertFalse(valid.equals(expired));
		assertEquals("codeuser", manager.resolveAuthCode(valid));
		assertNull("an expired code is not resolved", manager.resolveAuthCode(expired));
		// The expired code still has its row; resolveAuthCode only refuses to resolve it until
		// cleanAuthCode deletes it.
		assertEquals(1, sql("SELECT COUNT(*) FROM t_authcode WHERE authcode = ?", expired));

		manager.cleanAuthCode();
		assertEquals("the expired code is cleaned", 0, sql("SELECT COUNT(*) FROM t_authcode WHERE authcode = ?", expired));
		assertEquals("codeuser", manager.resolveAuthCode(valid));
	}

	@Test
	public void disableInactiveUsers() throws Exception {
		// "administrator" is created, and later removed, only when it does not exist yet, so
		// tearDown never deletes an account that was there before the test.
		boolean admin = !exists("administrator");
		created = admin ? new String[] { "idleuser", "neverlogged", "activeuser", "domainuser", "administrator" }
				: new String[] { "idleuser", "neverlogged", "activeuser", "domainuser" };
		for (int i = 0; i < created.length; i++) {
			User u = new User(manager.getUserAttributes());
			u.setDn(created[i]);
			u.setPassword("Pw" + created[i]);
			if (created[i].equals("domainuser"))
				u.set("userdomain", "corp");
			manager.createUser(u);
			if (!created[i].equals("neverlogged")) {
				u = manager.getUser(created[i]);
				// activeuser logs in now; idleuser and domainuser get a last login 7300 days ago,
				// so only domainuser's userdomain should keep it enabled.
				u.setLastLogin(created[i].equals("activeuser") ? new Date() : LONG_AGO);
				manager.storeUser(u);
			}
		}
		// never logged in and created long ago
		sql("UPDATE t_user SET createdate = ? WHERE uid = ?", "neverlogged");

		assertTrue(manager.disableInactiveUser(3650) >= 2);
		assertTrue(manager.getUser("idleuser").isDisabled());
		assertEquals(DisabledReason.INACTIVITY, manager.getUser("idleuser").getDisabledReasonEnum());
		assertTrue(manager.getUser("neverlogged").isDisabled());
		assertFalse(manager.getUser("activeuser").isDisabled());
		assertFalse("never a domain user", manager.getUser("domainuser").isDisabled());
		if (admin)
			assertFalse("never administrator", manager.getUser("administrator").isDisabled());
	}

	private boolean exists(String dn) {
		try {
			manager.getUser(dn);
			return true;
		} catch (PumaFinderException e) {
			return false;
		}
	}

	/** Runs a count query on one string parameter, or an update setting created to long ago. */
	private int sql(String query, String value) throws Exception {
		Map env = manager.getEnviorment();
		Connection con = DriverManager.getConnection((String) env.get("jdbc.url"), (String) env.get("jdbc.user"),
				(String) env.get("jdbc.password"));
		try {
			PreparedStatement stmt = con.prepareStatement(query);
			if (query.startsWith("UPDATE")) {
				stmt.setTimestamp(1, new Timestamp(LONG_AGO.getTime()));
				stmt.setString(2, value);
				return stmt.executeUpdate();
			}
			stmt.setString(1, value);
			ResultSet rs = stmt.executeQuery();
			rs.next();
			return rs.getInt(1);
		} finally {
			con.close();
		}
	}
}
