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
 * Job 19: the Oracle SQL overrides of OracleDBPumaManager on H2 in Oracle mode. The two "(+)"
 * outer joins (extendToGroup=true in countUsersInRole and getRolesByUser) need a real Oracle and
 * are not run here.
 */
public class OracleDBPumaManagerTest {

	private static List dns(Collection principals) {
		List dns = new ArrayList();
		for (Iterator it = principals.iterator(); it.hasNext();) {
			dns.add(((Principal) it.next()).getDn());
		}
		return dns;
	}

	@Test
	public void oracleOverrides() throws Exception {
		PumaManager m = new OracleDBPumaManager(PortalPumaManagerTest.env("jdbc:h2:mem:p7ora;MODE=Oracle"));
		Group group = new Group(m.getGroupAttributes());
		group.setDn("p7og");
		group.setFullName("p7 group");
		m.createGroup(group);
		for (String dn : new String[] {"p7o1", "p7o2", "p7o3"}) {
			User user = new User(m.getUserAttributes());
			user.setDn(dn);
			user.setFullName("p7 " + dn);
			user.setPassword("p7Secret1");
			user.set("company", "p7co");
			user.set("division", "p7dv");
			user.set("area", dn);
			m.createUser(user);
		}
		m.addMember(group, m.getUser("p7o1"));
		Role role = new Role();
		role.setDn("p7or");
		role.setFullname("p7 role");
		m.createRole(role);
		m.createActorRole(role, "p7o2", "U");
		m.createActorRole(role, "p7og", "G");
		m.addImpersonification("p7o3", "p7og", "G");

		assertEquals("[p7og]", dns(m.getGroups("p7o1")).toString());
		assertEquals("[p7o1]", dns(m.getMembers("p7og")).toString());
		assertEquals("[p7og]", dns(m.getGroupsInRole("p7or")).toString());
		assertEquals("[p7or]", dns(m.getRolesByGroup("p7og")).toString());
		assertEquals("[p7or]", dns(m.getRolesByUser("p7o2", false)).toString());
		assertEquals("[p7or]", dns(m.getAllRoles("p7o1")).toString());
		assertEquals("[]", dns(m.getRolesByUser("p7o1", false)).toString());

		Map search = new HashMap();
		search.put("fullName", "P7 P7O");
		String[] attrs = m.getUserAttributes();
		assertEquals("[p7o2]", dns(m.getUsersInRole("p7or", null, attrs, search, 0, 10, false)).toString());
		assertEquals("[p7o1, p7o2]", dns(m.getUsersInRole("p7or", null, attrs, search, 0, 10, true)).toString());
		assertEquals("[p7o2]", dns(m.getUsersInRole("p7or", null, attrs, search, 1, 10, true)).toString());
		assertEquals(1, m.countUsersInRole("p7or", null, search, false));
		Permission perm = new Permission();
		perm.setCompany("p7co");
		perm.setDivision("*");
		perm.setArea("p7o2");
		List perms = new ArrayList();
		perms.add(perm);
		assertEquals(0, m.countUsersInRole("p7or", new ArrayList(), search, false));
		assertEquals(1, m.countUsersInRole("p7or", perms, search, false));
		Permission found = (Permission) m.getPermissions(perms, 0, 10).iterator().next();
		assertEquals("p7co/p7dv/p7o2", found.getCompany() + "/" + found.getDivision() + "/" + found.getArea());
		search.put("fullname) like ? or (1", "x");
		try {
			m.countUsersInRole("p7or", null, search, false);
			fail("unknown search field accepted");
		} catch (RuntimeException expected) {
		}

		// p7o1 holds the role through the group and now directly too: listed once
		m.createActorRole(role, "p7o1", "U");
		assertEquals("[p7or]", dns(m.getAllRoles("p7o1")).toString());

		assertTrue(m.canImpersonificate("p7o3", "p7o1"));
		assertFalse(m.canImpersonificate("p7o3", "p7o2"));
	}
}
