/*
 * Runs the Oracle SQL of OracleDBPumaManager against H2 in Oracle mode with one fixture: three
 * clerks, a team group holding clerk1, an approver role given to clerk2 directly and to team as a
 * group, and clerk3 allowed to act for team. It checks group, member and role lookups, the same
 * role lookups on a manager built from DBGroupsRolesTest.renamedRoles, paged and filtered role
 * searches and counts, permission filtering, rejection of an unknown search key, and
 * impersonation.
 */
package it.norvitra.puma.core;

import static org.junit.Assert.*;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.junit.Test;

/**
 * The Oracle SQL overrides of OracleDBPumaManager on H2 in Oracle mode. The two "(+)"
 * outer joins (extendToGroup=true in countUsersInRole and getRolesByUser) need a real Oracle and
 * are not run here.
 */
public class OracleDBPumaManagerTest {

	/**
	 * Maps principals to their dns in iteration order, so the expected strings depend on the order
	 * in which the manager returns them.
	 */
	private static List dns(Collection principals) {
		List dns = new ArrayList();
		for (Iterator it = principals.iterator(); it.hasNext();) {
			dns.add(((Principal) it.next()).getDn());
		}
		return dns;
	}

	@Test
	public void oracleOverrides() throws Exception {
		PumaManager m = new OracleDBPumaManager(PortalPumaManagerTest.env("jdbc:h2:mem:oracle;MODE=Oracle"));
		Group group = new Group(m.getGroupAttributes());
		group.setDn("team");
		group.setFullName("Team");
		m.createGroup(group);
		for (String dn : new String[] {"clerk1", "clerk2", "clerk3"}) {
			User user = new User(m.getUserAttributes());
			user.setDn(dn);
			user.setFullName("Employee " + dn);
			user.setPassword("Secret1");
			user.set("company", "Acme");
			user.set("division", "Sales");
			user.set("area", dn);
			m.createUser(user);
		}
		m.addMember(group, m.getUser("clerk1"));
		Role role = new Role();
		role.setDn("approver");
		role.setFullname("Approver");
		m.createRole(role);
		m.createActorRole(role, "clerk2", "U");
		m.createActorRole(role, "team", "G");
		m.addImpersonification("clerk3", "team", "G");

		assertEquals("[team]", dns(m.getGroups("clerk1")).toString());
		assertEquals("[clerk1]", dns(m.getMembers("team")).toString());
		assertEquals("[team]", dns(m.getGroupsInRole("approver")).toString());
		assertEquals("[approver]", dns(m.getRolesByGroup("team")).toString());
		assertEquals("[approver]", dns(m.getRolesByUser("clerk2", false)).toString());
		// clerk1 gets approver through team in getAllRoles, but getRolesByUser with false returns
		// only direct grants, so for clerk1 it is empty.
		assertEquals("[approver]", dns(m.getAllRoles("clerk1")).toString());
		assertEquals("[]", dns(m.getRolesByUser("clerk1", false)).toString());
		PumaManager renamed = new OracleDBPumaManager(DBGroupsRolesTest.renamedRoles((DBPumaManager) m));
		assertEquals("[approver]", dns(renamed.getRolesByGroup("team")).toString());
		assertEquals("[approver]", dns(renamed.getRolesByUser("clerk2", false)).toString());
		assertEquals("[approver]", dns(renamed.getAllRoles("clerk1")).toString());

		Map search = new HashMap();
		// All three full names contain this text in another case, so the match ignores case;
		// clerk3 is still left out because it holds no role.
		search.put("fullName", "EMPLOYEE CLERK");
		String[] attrs = m.getUserAttributes();
		assertEquals("[clerk2]", dns(m.getUsersInRole("approver", null, attrs, search, 0, 10, false)).toString());
		// With true, group members are included, so clerk1 joins through team; offset 1 on that
		// list skips clerk1 and leaves clerk2.
		assertEquals("[clerk1, clerk2]", dns(m.getUsersInRole("approver", null, attrs, search, 0, 10, true)).toString());
		assertEquals("[clerk2]", dns(m.getUsersInRole("approver", null, attrs, search, 1, 10, true)).toString());
		assertEquals(1, m.countUsersInRole("approver", null, search, false));
		Permission perm = new Permission();
		perm.setCompany("Acme");
		perm.setDivision("*");
		perm.setArea("clerk2");
		List perms = new ArrayList();
		perms.add(perm);
		// An empty permission list matches nobody, while null applies no permission filter at all.
		assertEquals(0, m.countUsersInRole("approver", new ArrayList(), search, false));
		// Company Acme, any division and area clerk2 match only clerk2, whose area is its own dn.
		assertEquals(1, m.countUsersInRole("approver", perms, search, false));
		Permission found = (Permission) m.getPermissions(perms, 0, 10).iterator().next();
		assertEquals("Acme/Sales/clerk2", found.getCompany() + "/" + found.getDivision() + "/" + found.getArea());
		// A key that is not a known field, here one that reads like SQL, must make the count throw
		// rather than become part of the query.
		search.put("fullname) like ? or (1", "x");
		try {
			m.countUsersInRole("approver", null, search, false);
			fail("unknown search field accepted");
		} catch (RuntimeException expected) {
		}

		// clerk1 holds the role through the group and now directly too: listed once
		m.createActorRole(role, "clerk1", "U");
		// A direct grant and a group grant of the same role give one entry, not two.
		assertEquals("[approver]", dns(m.getAllRoles("clerk1")).toString());

		// clerk3 may act for clerk1, a member of team, but not for clerk2, who is outside it.
		assertTrue(m.canImpersonificate("clerk3", "clerk1"));
		assertFalse(m.canImpersonificate("clerk3", "clerk2"));
	}
}
