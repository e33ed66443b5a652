/*
 * Tests groups, membership, roles and role grants on the live PumaManager and on managers built
 * from copied settings. Every user, group and role a helper creates goes into made. Groups and
 * roles are put at the front, so tearDown removes them, and a role's actor grants, before the
 * users. filtered builds a second manager with permission=true so that permission lists passed to
 * searches take effect. renamedRoles points a manager at views of the role tables to check
 * configurable table and column names.
 */
package it.norvitra.puma.core;

import static org.junit.Assert.*;

import java.sql.Connection;
import java.sql.Statement;
import java.util.*;

import org.junit.After;
import org.junit.Test;

/** Groups, membership, roles and actor roles. */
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
		// Each user's company is its own dn, so a company permission equal to a user id selects
		// just that user in filtered searches.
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

	/**
	 * Builds a one-entry search map of column to value; the searches below match on part of the
	 * value and ignore case, as SALES and GRP show.
	 */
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
		// A copy, so the live settings stay unchanged for the other tests.
		HashMap env = new HashMap(pm.getEnviorment());
		env.put("permission", "true");
		return new DBPumaManager(env, null);
	}

	/** The settings of m with the role and actor-role tables read through views of other names. */
	static HashMap renamedRoles(DBPumaManager m) throws Exception {
		try (Connection c = m.getConnection(); Statement s = c.createStatement()) {
			// IF NOT EXISTS lets repeated runs reuse the views; v_actorrole renames rid to roleid,
			// which actorRole.role below names as the role column.
			s.execute("CREATE VIEW IF NOT EXISTS v_role AS SELECT * FROM t_role");
			s.execute("CREATE VIEW IF NOT EXISTS v_actorrole AS SELECT rid AS roleid, actorid, actortype FROM t_actorrole");
		}
		HashMap env = new HashMap(m.getEnviorment());
		env.put("role.table", "v_role");
		env.put("actorRole.table", "v_actorrole");
		env.put("actorRole.role", "roleid");
		return env;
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
		User u1 = user("member1");
		user("member2");
		Group g = group("grpA", "Sales North", "Acme");
		group("grpB", "Sales South", "Acme");
		group("grpC", "Buyers", "Zenith");

		Group got = pm.getGroup("grpA");
		assertEquals("Sales North", got.getFullName());
		assertEquals("Acme", got.get("company"));
		got.setFullName("Sales East");
		got.set("area", "North");
		pm.storeGroup(got);
		assertEquals("Sales East", pm.getGroup("grpA").getFullName());
		assertEquals("North", pm.getGroup("grpA").get("area"));

		Map sales = search("fullname", "SALES");
		sales.put("gid", "grp");
		// Both entries must match, "grp" in gid and "SALES" in fullname, which leaves out grpC
		// (Buyers).
		assertEquals(set("grpA", "grpB"), dns(pm.getGroups(null, sales, 0, 10)));
		assertEquals(3, pm.countGroups(null, search("gid", "GRP")));
		assertEquals(1, pm.countGroups(null, search("company", "zenith")));
		// Offset 1 with limit 10 skips one of the three grp groups, and limit 1 returns one, so
		// the last two arguments are a start row and a row count.
		assertEquals(2, pm.getGroups(null, search("gid", "grp"), 1, 10).size());
		assertEquals(1, pm.getGroups(null, search("gid", "grp"), 0, 1).size());
		// With a company permission only groups of that company are returned: Acme gives grpA and
		// grpB, and Zenith counts grpC alone.
		assertEquals(set("grpA", "grpB"), dns(filtered().getGroups(company("Acme"), search("gid", "grp"), 0, 10)));
		assertEquals(1, filtered().countGroups(company("Zenith"), search("gid", "grp")));
		try {
			// A search key that is not a group column raises IllegalArgumentException.
			pm.getGroups(null, search("nosuchcolumn", "x"), 0, 10);
			fail("unknown group column accepted");
		} catch (IllegalArgumentException expected) {
		}

		pm.addMember(g, u1);
		pm.addMember("grpB", "member1");
		pm.addMember("grpB", "member2");
		assertEquals(set("member1", "member2"), dns(pm.getMembers("grpB")));
		assertEquals(set("grpA", "grpB"), dns(pm.getGroups(u1)));
		pm.removeMember("grpB", "member1");
		assertEquals(set("grpA"), dns(pm.getGroups("member1")));
		assertEquals(set("member2"), dns(pm.getMembers(pm.getGroup("grpB"))));

		pm.removeGroup(g);
		assertEquals(set(), dns(pm.getGroups("member1")));
		try {
			pm.getGroup("grpA");
			fail("removed group still found");
		} catch (PumaFinderException expected) {
		}
	}

	@Test
	public void rolesGrantedToUsersAndGroups() throws Exception {
		user("roleuser1");
		user("roleuser2");
		user("roleuser3");
		group("rolegroup", "Role group", "Acme");
		pm.addMember("rolegroup", "roleuser2");
		pm.addMember("rolegroup", "roleuser1");
		Role admin = role("roleA", "Admins");
		Role reader = role("roleB", "Readers");

		Role got = pm.getRole("roleA");
		assertEquals("Admins", got.getFullname());
		assertEquals("Role roleA", got.getDescription());
		got.setFullname("Administrators");
		got.setDescription("changed");
		pm.storeRole(got);
		assertEquals("Administrators", pm.getRole("roleA").getFullname());
		assertEquals("changed", pm.getRole("roleA").getDescription());

		pm.addUserRole("roleuser1", admin);
		// "G" grants the role to a group and "U" to a user; removeActorRole with "U" later revokes
		// roleuser1's direct grant made by addUserRole.
		pm.createActorRole(admin, "rolegroup", "G");
		pm.createActorRole(reader, "roleuser3", "U");

		assertEquals(set("roleA"), dns(pm.getRolesByUser("roleuser1")));
		assertEquals(set(), dns(pm.getRolesByUser("roleuser2")));
		// Without the flag only direct grants count, so roleuser2 has no role; with true, its
		// membership in rolegroup brings in roleA.
		assertEquals(set("roleA"), dns(pm.getRolesByUser("roleuser2", true)));
		assertEquals(set("roleA"), dns(pm.getRolesByGroup("rolegroup")));
		assertEquals(set("roleA"), dns(pm.getAllRoles("roleuser2")));
		assertEquals(set("roleB"), dns(pm.getAllRoles("roleuser3")));
		// roleuser1 holds roleA directly and through rolegroup: listed and counted once
		assertEquals(1, pm.getAllRoles("roleuser1").size());
		assertEquals(set("rolegroup"), dns(pm.getGroupsInRole("roleA")));
		// The same queries through the renamed views must give the same roles, showing that the
		// table and column names come from the settings.
		PumaManager renamed = new DBPumaManager(renamedRoles((DBPumaManager) pm), null);
		assertEquals(set("roleA"), dns(renamed.getRolesByUser("roleuser2", true)));
		assertEquals(set("roleA"), dns(renamed.getAllRoles("roleuser2")));
		assertEquals(set("roleA"), dns(renamed.getRolesByGroup("rolegroup")));

		assertEquals(set("roleuser1"), dns(pm.getUsersInRole("roleA", false)));
		assertEquals(set("roleuser1", "roleuser2"), dns(pm.getUsersInRole(admin, true)));
		assertEquals(1, pm.countUsersInRole("roleA", null, new HashMap(), false));
		assertEquals(2, pm.countUsersInRole("roleA", null, new HashMap(), true));
		// The search narrows the two users holding roleA directly or through the group to the one
		// whose full name, "User roleuser2", contains USER2.
		assertEquals(1, pm.countUsersInRole("roleA", null, search("fullname", "USER2"), true));
		assertEquals(set("roleuser2"), dns(pm.getUsersInRole("roleA", null, search("uid", "USER2"), 0, 10, true)));
		assertEquals(1, pm.getUsersInRole("roleA", null, 1, 10, true).size());
		assertEquals(1, pm.getUsersInRole("roleA", null, 0, 1, true).size());
		// With direct grants only, roleuser1 is the single candidate, and the search on
		// logincounter 0 keeps it.
		assertEquals(set("roleuser1"), dns(pm.getUsersInRole("roleA", null, search("logincounter", "0"), 0, 10, false)));
		// company("roleuser2") keeps only roleuser2, who holds roleA only through the group, so
		// the direct-only count for that company is zero.
		assertEquals(set("roleuser2"), dns(filtered().getUsersInRole("roleA", company("roleuser2"), 0, 10, true)));
		assertEquals(0, filtered().countUsersInRole("roleA", company("roleuser2"), new HashMap(), false));

		assertTrue(pm.isUserInRole("roleuser1", "roleA", false));
		assertFalse(pm.isUserInRole("roleuser2", "roleA", false));
		assertTrue(pm.isUserInRole("roleuser2", "roleA", true));
		assertFalse(pm.isUserInRole("roleuser3", "roleA", true));

		assertEquals(set("roleA", "roleB"), dns(pm.getRoles(null, new String[0], search("rid", "ROLE"), 0, 10)));
		assertEquals(set("roleB"), dns(pm.getRoles(null, new String[0], search("rid", "role"), 1, 10)));
		assertEquals(1, pm.countRoles(null, search("fullname", "reader")));
		assertTrue(dns(pm.getRoles()).containsAll(set("roleA", "roleB")));
		// roles carry the permission columns too; these have none set
		assertEquals(0, filtered().countRoles(company("Acme"), search("rid", "role")));
		// A "*" company returns both roles, so "*" is not compared as a literal company value.
		assertEquals(set("roleA", "roleB"), dns(filtered().getRoles(company("*"), new String[0], search("rid", "role"), 0, 10)));
		try {
			pm.countRoles(null, search("nosuchcolumn", "x"));
			fail("unknown role column accepted");
		} catch (RuntimeException expected) {
		}

		// Removes roleuser1's "U" grants, here its direct roleA; roleuser1 is still in rolegroup,
		// but the check with false ignores group grants and now finds none.
		pm.removeActorRole("roleuser1", "U");
		assertFalse(pm.isUserInRole("roleuser1", "roleA", false));
		pm.removeRole(reader);
		try {
			pm.getRole("roleB");
			fail("removed role still found");
		} catch (PumaFinderException expected) {
		}
	}
}
