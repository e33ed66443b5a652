/*
 * Tests impersonification rules, the impersonification log, and login as another user through
 * checkUser and checkUserWithFeedback. setUp creates five users and the group team with
 * groupmember in it, and saves the impersonification.enabled value of the shared environment.
 * tearDown puts that value back, clears each user's rules and removes the users and the group. A
 * rule is added as real user, target and type, U for a user and G for a group. The login tests
 * build new managers to show that these settings are read when a manager is constructed.
 */
package it.norvitra.puma.core;

import static org.junit.Assert.*;

import java.sql.Connection;
import java.sql.Statement;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/** Impersonification lists, logs, canImpersonificate and the impersonification login. */
public class ImpersonificationTest {

	/**
	 * Each name is created in setUp and removed in tearDown; each password is Pw followed by the
	 * name, which the login test types after the separator.
	 */
	private static final String[] USERS = { "realuser", "colleague", "groupmember", "stranger", "helpdesk" };
	private PumaManager manager;
	private Map env;
	/**
	 * Kept as a raw object, possibly null, because tearDown writes it back into the map that
	 * loginAsAnotherUser changes.
	 */
	private Object enabled;

	@Before
	public void setUp() throws Exception {
		manager = PumaManagerFactory.getPumaManager();
		// Later puts go into this returned map, and tearDown restores the one key they change.
		env = manager.getEnviorment();
		enabled = env.get("impersonification.enabled");
		for (int i = 0; i < USERS.length; i++) {
			User u = new User(manager.getUserAttributes());
			u.setDn(USERS[i]);
			u.setFullName(USERS[i]);
			u.setPassword("Pw" + USERS[i]);
			manager.createUser(u);
		}
		Group g = new Group(manager.getGroupAttributes());
		g.setDn("team");
		g.setFullName("Team group");
		manager.createGroup(g);
		manager.addMember("team", "groupmember");
	}

	@After
	public void tearDown() throws Exception {
		env.put("impersonification.enabled", enabled);
		for (int i = 0; i < USERS.length; i++) {
			manager.removeAllImpersonifications(USERS[i]);
			manager.removeUser(manager.getUser(USERS[i]));
		}
		manager.removeGroup(manager.getGroup("team"));
	}

	@Test
	public void impersonificationsListsAndRights() throws Exception {
		manager.addImpersonification("realuser", "colleague", "U");
		manager.addImpersonification("realuser", "team", "G");
		// *ALL_USERS with type G lets helpdesk act as any user, as the check against stranger
		// shows.
		manager.addImpersonification("helpdesk", "*ALL_USERS", "G");

		List users = manager.getImpersonificationUsers("realuser");
		assertEquals(1, users.size());
		assertEquals("colleague", ((User) users.get(0)).getDn());
		List groups = manager.getImpersonificationGroups("realuser");
		assertEquals(1, groups.size());
		assertEquals("team", ((Group) groups.get(0)).getDn());
		assertEquals("Team group", ((Group) groups.get(0)).getFullName());

		assertTrue(manager.canImpersonificate("realuser", "colleague"));
		// realuser holds no rule on groupmember itself; the right comes from the G rule on team.
		assertTrue("through the group", manager.canImpersonificate("realuser", "groupmember"));
		assertFalse(manager.canImpersonificate("realuser", "stranger"));
		assertFalse("not the other way round", manager.canImpersonificate("colleague", "realuser"));
		assertTrue(manager.canImpersonificate("helpdesk", "stranger"));

		// Removal needs the same three values that were used to add the rule.
		manager.removeImpersonification("realuser", "colleague", "U");
		assertTrue(manager.getImpersonificationUsers("realuser").isEmpty());
		assertFalse(manager.canImpersonificate("realuser", "colleague"));
		assertEquals(1, manager.getImpersonificationGroups("realuser").size());
		manager.removeAllImpersonifications("realuser");
		assertTrue(manager.getImpersonificationGroups("realuser").isEmpty());
		assertFalse(manager.canImpersonificate("realuser", "groupmember"));
	}

	@Test
	public void logsByRealAndByLoggedUser() throws Exception {
		// Counts are taken first because log rows from earlier runs may exist; later checks
		// compare against them.
		int real = manager.getImpersonificationLogByRealUser("realuser").size();
		int logged = manager.getImpersonificationLogByLoggedUser("colleague").size();
		manager.addImpersonificationLog("colleague", "realuser", true);
		manager.addImpersonificationLog("groupmember", "realuser", false);

		List byReal = manager.getImpersonificationLogByRealUser("realuser");
		assertEquals(real + 2, byReal.size());
		List byLogged = manager.getImpersonificationLogByLoggedUser("colleague");
		assertEquals(logged + 1, byLogged.size());
		// Takes the last entry as the one just added, so the list is expected to run oldest first.
		ImpersonificationLog log = (ImpersonificationLog) byLogged.get(byLogged.size() - 1);
		assertEquals("realuser", log.getRealUser());
		assertEquals("colleague", log.getLoggedUser());
		// The success flag true is read back as 1.
		assertEquals(1, log.getSuccess());
		assertNotNull(log.getCreateDate());
		// the log's own createdate column is read whatever the users' created column is called
		try (Connection c = ((DBPumaManager) manager).getConnection(); Statement s = c.createStatement()) {
			// Opens a raw connection from the manager to create a view that exposes the user
			// table's createdate under the name created.
			s.execute("CREATE VIEW IF NOT EXISTS v_user AS SELECT *, createdate AS created FROM t_user");
		}
		HashMap renamed = new HashMap(env);
		renamed.put("user.table", "v_user");
		renamed.put("user.created", "created");
		PumaManager other = new DBPumaManager(renamed);
		// Only the first entry of each list is checked; the rows logged above make sure there is
		// one.
		assertNotNull(other.getImpersonificationLogByRealUser("realuser").get(0).getCreateDate());
		assertNotNull(other.getImpersonificationLogByLoggedUser("colleague").get(0).getCreateDate());
	}

	@Test
	public void loginAsAnotherUser() throws Exception {
		manager.addImpersonification("realuser", "colleague", "U");
		// The password field holds the real user's name, the # separator and the real user's own
		// password.
		assertFalse("impersonification is off by default", manager.checkUser("colleague", "realuser#Pwrealuser"));

		// The authenticator reads the setting when it is built: a manager built after the setting uses it.
		env.put("impersonification.enabled", "true");
		// Built after the put so that its authenticator sees enabled set to true; the older
		// manager still refuses.
		PumaManager on = new DBPumaManager((HashMap) env);
		List before = manager.getImpersonificationLogByLoggedUser("colleague");
		assertTrue(on.checkUserWithFeedback("colleague", "realuser#Pwrealuser"));
		try {
			// A wrong real-user password fails with the impersonification reason, and the attempt
			// is still logged as a failure.
			on.checkUserWithFeedback("colleague", "realuser#wrong");
			fail();
		} catch (PumaAuthException e) {
			assertEquals(PumaAuthException.AUTH_IMPERSONIFICATION, e.getReasonBundle());
		}
		// Read through the older manager against the same database, so it sees both attempts.
		List after = manager.getImpersonificationLogByLoggedUser("colleague");
		assertEquals("both attempts logged", before.size() + 2, after.size());
		assertEquals("one of them a success", successes(before) + 1, successes(after));

		try {
			// realuser has no rule for stranger, so the reason is the general invalid one, not the
			// impersonification one.
			on.checkUserWithFeedback("stranger", "realuser#Pwrealuser");
			fail("realuser may not act as stranger");
		} catch (PumaAuthException e) {
			assertEquals(PumaAuthException.AUTH_PUMA_INVALID, e.getReasonBundle());
		}
		// A plain password without the separator still logs in normally on the enabled manager.
		assertTrue(on.checkUserWithFeedback("colleague", "Pwcolleague"));
	}

	@Test
	public void noSeparatorSettingWhenImpersonificationIsOff() throws Exception {
		// Drops the separator setting from a copy; building the manager and a plain login must
		// still work without it.
		HashMap settings = new HashMap(env);
		settings.remove("impersonification.separatorChar");
		PumaManager off = new DBPumaManager(settings);
		assertTrue(off.checkUserWithFeedback("colleague", "Pwcolleague"));
	}

	/**
	 * Sums getSuccess over the list; since success is read back as 1, as logsByRealAndByLoggedUser
	 * checks, this counts successful attempts.
	 */
	private static int successes(List logs) {
		int n = 0;
		for (int i = 0; i < logs.size(); i++)
			n += ((ImpersonificationLog) logs.get(i)).getSuccess();
		return n;
	}
}
