package it.norvitra.puma.core;

import static org.junit.Assert.*;

import java.util.*;

import org.junit.After;
import org.junit.Test;

/** Jobs 4 and 5: groups, membership, roles and actor roles. */
public class DBGroupsRolesTest {

	private final PumaManager pm = PumaManagerFactory.getPumaManager();
	private final List<Object> made = new ArrayList<Object>();

	@After
	public void tearDown() throws Exception {
		for (Object o : made) {
			if (o instanceof Role) {
				pm.removeActorRole((Role) o);
				pm.removeRole((Role) o);
			} else if (o instanceof Group) {
				pm.removeGroup((Group) o);
			} else {
				pm.removeUser((User) o);
			}
		}
	}

	private User user(String dn) throws Exception {
		User u = new User(pm.getUserAttributes());
		u.setDn(dn);
		u.setFullName("User " + dn);
		u.setPassword("pw");
		u.set("company", dn);
		pm.createUser(u);
		made.add(u);
		return u;
	}

	private Group group(String dn, String name, String company) throws Exception {
		Group g = new Group(pm.getGroupAttributes());
		g.setDn(dn);
		g.setFullName(name);
		g.set("company", company);
		pm.createGroup(g);
		made.add(0, g);
		return g;
	}

	private Role role(String dn, String name) throws Exception {
		Role r = new Role();
		r.setDn(dn);
		r.setFullname(name);
		r.setDescription("Role " + dn);
		pm.createRole(r);
		made.add(0, r);
		return r;
	}

	private static Map search(String k, String v) {
		Map m = new HashMap();
		m.put(k, v);
		return m;
	}

	private static Set<String> dns(Collection c) {
		Set<String> s = new TreeSet<String>();
		for (Object o : c) {
			s.add(((Principal) o).getDn());
		}
		return s;
	}

	/** A manager built with permission=true (the live one read permission=false when built). */
	private PumaManager filtered() {
		HashMap env = new HashMap(pm.getEnviorment());
		env.put("permission", "true");
		return new DBPumaManager(env, null);
	}

	private static List company(String company) {
		Permission p = new Permission();
		p.setCompany(company);
		p.setDivision("*");
		p.setArea("*");
		return Collections.singletonList(p);
	}

	private static Set<String> set(String... s) {
		return new TreeSet<String>(Arrays.asList(s));
	}

	@Test
	public void groupsAndMembership() throws Exception {
		User u1 = user("d4gm1");
		user("d4gm2");
		Group g = group("d4grpA", "Sales North", "d4C");
		group("d4grpB", "Sales South", "d4C");
		group("d4grpC", "Buyers", "d4Z");

		Group got = pm.getGroup("d4grpA");
		assertEquals("Sales North", got.getFullName());
		assertEquals("d4C", got.get("company"));
		got.setFullName("Sales East");
		got.set("area", "d4A");
		pm.storeGroup(got);
		assertEquals("Sales East", pm.getGroup("d4grpA").getFullName());
		assertEquals("d4A", pm.getGroup("d4grpA").get("area"));

		Map sales = search("fullname", "SALES");
		sales.put("gid", "d4grp");
		assertEquals(set("d4grpA", "d4grpB"), dns(pm.getGroups(null, sales, 0, 10)));
		assertEquals(3, pm.countGroups(null, search("gid", "D4GRP")));
		assertEquals(1, pm.countGroups(null, search("company", "d4z")));
		assertEquals(2, pm.getGroups(null, search("gid", "d4grp"), 1, 10).size());
		assertEquals(1, pm.getGroups(null, search("gid", "d4grp"), 0, 1).size());
		assertEquals(set("d4grpA", "d4grpB"), dns(filtered().getGroups(company("d4C"), search("gid", "d4grp"), 0, 10)));
		assertEquals(1, filtered().countGroups(company("d4Z"), search("gid", "d4grp")));
		try {
			pm.getGroups(null, search("nosuchcolumn", "x"), 0, 10);
			fail("unknown group column accepted");
		} catch (IllegalArgumentException expected) {
		}

		pm.addMember(g, u1);
		pm.addMember("d4grpB", "d4gm1");
		pm.addMember("d4grpB", "d4gm2");
		assertEquals(set("d4gm1", "d4gm2"), dns(pm.getMembers("d4grpB")));
		assertEquals(set("d4grpA", "d4grpB"), dns(pm.getGroups(u1)));
		pm.removeMember("d4grpB", "d4gm1");
		assertEquals(set("d4grpA"), dns(pm.getGroups("d4gm1")));
		assertEquals(set("d4gm2"), dns(pm.getMembers(pm.getGroup("d4grpB"))));

		pm.removeGroup(g);
		assertEquals(set(), dns(pm.getGroups("d4gm1")));
		try {
			pm.getGroup("d4grpA");
			fail("removed group still found");
		} catch (PumaFinderException expected) {
		}
	}

	@Test
	public void rolesGrantedToUsersAndGroups() throws Exception {
		user("d4ru1");
		user("d4ru2");
		user("d4ru3");
		group("d4rg1", "Role group", "d4C");
		pm.addMember("d4rg1", "d4ru2");
		pm.addMember("d4rg1", "d4ru1");
		Role admin = role("d4roleA", "Admins");
		Role reader = role("d4roleB", "Readers");

		Role got = pm.getRole("d4roleA");
		assertEquals("Admins", got.getFullname());
		assertEquals("Role d4roleA", got.getDescription());
		got.setFullname("Administrators");
		got.setDescription("changed");
		pm.storeRole(got);
		assertEquals("Administrators", pm.getRole("d4roleA").getFullname());
		assertEquals("changed", pm.getRole("d4roleA").getDescription());

		pm.addUserRole("d4ru1", admin);
		pm.createActorRole(admin, "d4rg1", "G");
		pm.createActorRole(reader, "d4ru3", "U");

		assertEquals(set("d4roleA"), dns(pm.getRolesByUser("d4ru1")));
		assertEquals(set(), dns(pm.getRolesByUser("d4ru2")));
		assertEquals(set("d4roleA"), dns(pm.getRolesByUser("d4ru2", true)));
		assertEquals(set("d4roleA"), dns(pm.getRolesByGroup("d4rg1")));
		assertEquals(set("d4roleA"), dns(pm.getAllRoles("d4ru2")));
		assertEquals(set("d4roleB"), dns(pm.getAllRoles("d4ru3")));
		// d4ru1 holds d4roleA directly and through d4rg1: listed and counted once
		assertEquals(1, pm.getAllRoles("d4ru1").size());
		assertEquals(set("d4rg1"), dns(pm.getGroupsInRole("d4roleA")));

		assertEquals(set("d4ru1"), dns(pm.getUsersInRole("d4roleA", false)));
		assertEquals(set("d4ru1", "d4ru2"), dns(pm.getUsersInRole(admin, true)));
		assertEquals(1, pm.countUsersInRole("d4roleA", null, new HashMap(), false));
		assertEquals(2, pm.countUsersInRole("d4roleA", null, new HashMap(), true));
		assertEquals(1, pm.countUsersInRole("d4roleA", null, search("fullname", "RU2"), true));
		assertEquals(set("d4ru2"), dns(pm.getUsersInRole("d4roleA", null, search("uid", "RU2"), 0, 10, true)));
		assertEquals(1, pm.getUsersInRole("d4roleA", null, 1, 10, true).size());
		assertEquals(1, pm.getUsersInRole("d4roleA", null, 0, 1, true).size());
		assertEquals(set("d4ru1"), dns(pm.getUsersInRole("d4roleA", null, search("logincounter", "0"), 0, 10, false)));
		assertEquals(set("d4ru2"), dns(filtered().getUsersInRole("d4roleA", company("d4ru2"), 0, 10, true)));
		assertEquals(0, filtered().countUsersInRole("d4roleA", company("d4ru2"), new HashMap(), false));

		assertTrue(pm.isUserInRole("d4ru1", "d4roleA", false));
		assertFalse(pm.isUserInRole("d4ru2", "d4roleA", false));
		assertTrue(pm.isUserInRole("d4ru2", "d4roleA", true));
		assertFalse(pm.isUserInRole("d4ru3", "d4roleA", true));

		assertEquals(set("d4roleA", "d4roleB"), dns(pm.getRoles(null, new String[0], search("rid", "D4ROLE"), 0, 10)));
		assertEquals(set("d4roleB"), dns(pm.getRoles(null, new String[0], search("rid", "d4role"), 1, 10)));
		assertEquals(1, pm.countRoles(null, search("fullname", "reader")));
		assertTrue(dns(pm.getRoles()).containsAll(set("d4roleA", "d4roleB")));
		// roles carry the permission columns too; these have none set
		assertEquals(0, filtered().countRoles(company("d4C"), search("rid", "d4role")));
		assertEquals(set("d4roleA", "d4roleB"), dns(filtered().getRoles(company("*"), new String[0], search("rid", "d4role"), 0, 10)));
		try {
			pm.countRoles(null, search("nosuchcolumn", "x"));
			fail("unknown role column accepted");
		} catch (RuntimeException expected) {
		}

		pm.removeActorRole("d4ru1", "U");
		assertFalse(pm.isUserInRole("d4ru1", "d4roleA", false));
		pm.removeRole(reader);
		try {
			pm.getRole("d4roleB");
			fail("removed role still found");
		} catch (PumaFinderException expected) {
		}
	}
}
