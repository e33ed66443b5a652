/*
 * Tests that removing a user through ManpowerPumaManager calls dbo.spDeleteUser before it deletes
 * the user and its memberships, and that a refusing procedure leaves the user intact. The
 * procedure is this class's static spDeleteUser, registered as an H2 alias, and it records each
 * accepted name in the shared deleted list.
 */
package it.norvitra.puma.core;

import static org.junit.Assert.*;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.junit.Test;

/**
 * ManpowerPumaManager.removeUser runs the stored procedure dbo.spDeleteUser (here an H2
 * alias for {@link #spDeleteUser}) and then the normal removal.
 */
public class ManpowerPumaManagerTest {

	/**
	 * Static because H2 calls the alias as a static method; it is never cleared, so the expected
	 * contents assume one run per JVM.
	 */
	static final List deleted = new ArrayList();

	public static void spDeleteUser(String dn) throws SQLException {
		// A name ending in fail makes the procedure throw, and the manager must report that as a
		// PumaPersistenceException before removing anything.
		if (dn.endsWith("fail")) {
			throw new SQLException("procedure refused " + dn);
		}
		deleted.add(dn);
	}

	@Test
	public void removeUserRunsProcedureThenRemoves() throws Exception {
		HashMap env = PortalPumaManagerTest.env("jdbc:h2:mem:variants");
		PumaManager m = new ManpowerPumaManager(env);
		try (Connection con = DriverManager.getConnection((String) env.get("jdbc.url"), "sa", "");
				Statement st = con.createStatement()) {
			st.execute("CREATE SCHEMA IF NOT EXISTS dbo");
			st.execute("CREATE ALIAS IF NOT EXISTS dbo.spDeleteUser FOR \"" + getClass().getName() + ".spDeleteUser\"");
		}
		Group group = new Group(m.getGroupAttributes());
		group.setDn("staff");
		group.setFullName("Staff");
		m.createGroup(group);
		for (String dn : new String[] {"userok", "userfail"}) {
			User user = new User(m.getUserAttributes());
			user.setDn(dn);
			user.setFullName("Employee " + dn);
			user.setPassword("Secret1");
			m.createUser(user);
			m.addMember(group, user);
		}

		m.removeUser(m.getUser("userok"));
		assertEquals("[userok]", deleted.toString());
		try {
			m.getUser("userok");
			fail("user still there");
		} catch (PumaFinderException expected) {
		}
		assertTrue(m.getGroups("userok").isEmpty());

		try {
			m.removeUser(m.getUser("userfail"));
			fail("failing procedure must throw");
		} catch (PumaPersistenceException expected) {
		}
		// The failed call added nothing to deleted, and the user, its full name and its one group
		// membership are all still there.
		assertEquals("[userok]", deleted.toString());
		assertEquals("Employee userfail", m.getUser("userfail").getFullName());
		assertEquals(1, m.getGroups("userfail").size());
	}
}
