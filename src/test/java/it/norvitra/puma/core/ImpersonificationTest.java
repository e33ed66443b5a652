package it.norvitra.puma.core;

import static org.junit.Assert.*;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/** Job 14 (impersonification lists, logs, canImpersonificate) and the impersonification login of job 10. */
public class ImpersonificationTest {

	private static final String[] USERS = { "m5ireal", "m5ia", "m5ib", "m5ic", "m5iall" };
	private PumaManager manager;
	private Map env;
	private Object enabled;

	@Before
	public void setUp() throws Exception {
		manager = PumaManagerFactory.getPumaManager();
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
		g.setDn("m5ig");
		g.setFullName("M5 group");
		manager.createGroup(g);
		manager.addMember("m5ig", "m5ib");
	}

	@After
	public void tearDown() throws Exception {
		env.put("impersonification.enabled", enabled);
		for (int i = 0; i < USERS.length; i++) {
			manager.removeAllImpersonifications(USERS[i]);
			manager.removeUser(manager.getUser(USERS[i]));
		}
		manager.removeGroup(manager.getGroup("m5ig"));
	}

	@Test
	public void impersonificationsListsAndRights() throws Exception {
		manager.addImpersonification("m5ireal", "m5ia", "U");
		manager.addImpersonification("m5ireal", "m5ig", "G");
		manager.addImpersonification("m5iall", "*ALL_USERS", "G");

		List users = manager.getImpersonificationUsers("m5ireal");
		assertEquals(1, users.size());
		assertEquals("m5ia", ((User) users.get(0)).getDn());
		List groups = manager.getImpersonificationGroups("m5ireal");
		assertEquals(1, groups.size());
		assertEquals("m5ig", ((Group) groups.get(0)).getDn());
		assertEquals("M5 group", ((Group) groups.get(0)).getFullName());

		assertTrue(manager.canImpersonificate("m5ireal", "m5ia"));
		assertTrue("through the group", manager.canImpersonificate("m5ireal", "m5ib"));
		assertFalse(manager.canImpersonificate("m5ireal", "m5ic"));
		assertFalse("not the other way round", manager.canImpersonificate("m5ia", "m5ireal"));
		assertTrue(manager.canImpersonificate("m5iall", "m5ic"));

		manager.removeImpersonification("m5ireal", "m5ia", "U");
		assertTrue(manager.getImpersonificationUsers("m5ireal").isEmpty());
		assertFalse(manager.canImpersonificate("m5ireal", "m5ia"));
		assertEquals(1, manager.getImpersonificationGroups("m5ireal").size());
		manager.removeAllImpersonifications("m5ireal");
		assertTrue(manager.getImpersonificationGroups("m5ireal").isEmpty());
		assertFalse(manager.canImpersonificate("m5ireal", "m5ib"));
	}

	@Test
	public void logsByRealAndByLoggedUser() throws Exception {
		int real = manager.getImpersonificationLogByRealUser("m5ireal").size();
		int logged = manager.getImpersonificationLogByLoggedUser("m5ia").size();
		manager.addImpersonificationLog("m5ia", "m5ireal", true);
		manager.addImpersonificationLog("m5ib", "m5ireal", false);

		List byReal = manager.getImpersonificationLogByRealUser("m5ireal");
		assertEquals(real + 2, byReal.size());
		List byLogged = manager.getImpersonificationLogByLoggedUser("m5ia");
		assertEquals(logged + 1, byLogged.size());
		ImpersonificationLog log = (ImpersonificationLog) byLogged.get(byLogged.size() - 1);
		assertEquals("m5ireal", log.getRealUser());
		assertEquals("m5ia", log.getLoggedUser());
		assertEquals(1, log.getSuccess());
		assertNotNull(log.getCreateDate());
	}

	@Test
	public void loginAsAnotherUser() throws Exception {
		manager.addImpersonification("m5ireal", "m5ia", "U");
		assertFalse("impersonification is off by default", manager.checkUser("m5ia", "m5ireal#Pwm5ireal"));

		// The authenticator reads the setting when it is built: a manager built after the setting uses it.
		env.put("impersonification.enabled", "true");
		PumaManager on = new DBPumaManager((HashMap) env);
		List before = manager.getImpersonificationLogByLoggedUser("m5ia");
		assertTrue(on.checkUserWithFeedback("m5ia", "m5ireal#Pwm5ireal"));
		try {
			on.checkUserWithFeedback("m5ia", "m5ireal#wrong");
			fail();
		} catch (PumaAuthException e) {
			assertEquals("authexception.impersonification", e.getReasonBundle());
		}
		List after = manager.getImpersonificationLogByLoggedUser("m5ia");
		assertEquals("both attempts logged", before.size() + 2, after.size());
		assertEquals("one of them a success", successes(before) + 1, successes(after));

		try {
			on.checkUserWithFeedback("m5ic", "m5ireal#Pwm5ireal");
			fail("m5ireal may not act as m5ic");
		} catch (PumaAuthException e) {
			assertEquals("authexception.pumainvalid", e.getReasonBundle());
		}
		assertTrue(on.checkUserWithFeedback("m5ia", "Pwm5ia"));
	}

	private static int successes(List logs) {
		int n = 0;
		for (int i = 0; i < logs.size(); i++)
			n += ((ImpersonificationLog) logs.get(i)).getSuccess();
		return n;
	}
}
