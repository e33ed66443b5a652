/*
 * Tests how users are created, stored, read and removed, how search, counting and paging work, and
 * how the permission filter narrows users, all through the factory's manager. The user helper
 * stores a user with its extra columns filled and records the dn. tearDown removes every recorded
 * group and then every recorded user, so a test that fails midway leaves nothing behind. search
 * turns alternating key and value arguments into the map passed to getUsers and countUsers, and
 * dns reduces results to an ordered list of dns for comparison.
 */
package it.norvitra.puma.core;

import static org.junit.Assert.*;

import java.util.*;

import org.junit.After;
import org.junit.Test;

/** Users through the manager from PumaManagerFactory; search, paging, permission filter. */
public class DBUsersTest {

	private final PumaManager pm = PumaManagerFactory.getPumaManager();
	/**
	 * Filled as rows are created and read only by tearDown.
	 */
	private final List<String> users = new ArrayList<String>();
	private final List<String> groups = new ArrayList<String>();

	@After
	public void tearDown() throws Exception {
		for (String g : groups) {
			Group group = new Group();
			group.setDn(g);
			pm.removeGroup(group);
		}
		for (String u : users) {
			User user = new User();
			user.setDn(u);
			pm.removeUser(user);
		}
	}

	private User user(String dn, String name, String company, String division, String area) throws Exception {
		User u = new User(pm.getUserAttributes());
		u.setDn(dn);
		u.setFullName(name);
		u.setPassword("Pw" + dn);
		u.set("email", dn + "@localhost");
		u.set("company", company);
		u.set("division", division);
		u.set("area", area);
		pm.createUser(u);
		users.add(dn);
		return u;
	}

	private static Map search(String... kv) {
		Map m = new HashMap();
		// Steps over the arguments in pairs; an odd count makes kv[i + 1] throw
		// ArrayIndexOutOfBoundsException, and a repeated key keeps its last value.
		for (int i = 0; i < kv.length; i += 2) {
			m.put(kv[i], kv[i + 1]);
		}
		return m;
	}

	private static List<String> dns(Collection c) {
		List<String> l = new ArrayList<String>();
		for (Object o : c) {
			l.add(((Principal) o).getDn());
		}
		return l;
	}

	/**
	 * Package visible so that DBPermissionsValuesTest builds its permissions the same way.
	 */
	static Permission perm(String c, String d, String a) {
		Permission p = new Permission();
		p.setCompany(c);
		p.setDivision(d);
		p.setArea(a);
		return p;
	}

	@Test
	public void createStoreGetRemoveUser() throws Exception {
		user("mario", "Mario Rossi", "Acme", "Sales", "North");
		User got = pm.getUser("mario");
		assertEquals("Mario Rossi", got.getFullName());
		assertEquals("mario@localhost", got.get("email"));
		assertEquals("Acme", got.get("company"));
		assertFalse(got.isDisabled());
		assertEquals(0, got.getLoginCounter());

		// Changes a basic field, an extra column, the disabled flag and the login counter, so one
		// storeUser call is checked for all of them.
		got.setFullName("Mario Bianchi");
		got.set("area", "South");
		got.setDisabled(true);
		got.setLoginCounter(3);
		pm.storeUser(got);
		User stored = pm.getUser("mario");
		assertEquals("Mario Bianchi", stored.getFullName());
		assertEquals("South", stored.get("area"));
		assertTrue(stored.isDisabled());
		assertEquals(3, stored.getLoginCounter());

		pm.removeUser(stored);
		try {
			pm.getUser("mario");
			fail("removed user still found");
		} catch (PumaFinderException expected) {
		}
	}

	@Test
	public void extraAttributesAreTheOtherUserColumns() {
		List<String> attrs = Arrays.asList(pm.getUserAttributes());
		assertTrue(attrs.containsAll(Arrays.asList("email", "language", "userdomain", "company", "division", "area")));
		// Basic columns such as uid, password and disabled are kept out of the extra attribute
		// names.
		assertFalse(attrs.contains("uid") || attrs.contains("password") || attrs.contains("disabled"));
	}

	@Test
	public void attributesValuesFollowTheKeys() {
		User u = new User(pm.getUserAttributes());
		u.set("email", "vals@localhost");
		u.set("nickname", "not a column");
		// Values line up with keys index for index, even after setting a name that is not a
		// column, which is why indexOf on the keys finds the email value.
		List<String> keys = Arrays.asList(u.getAttributesKeys());
		String[] values = u.getAttributesValues();
		assertEquals(keys.size(), values.length);
		assertEquals("vals@localhost", values[keys.indexOf("email")]);
	}

	@Test
	public void searchParamsCountAndPaging() throws Exception {
		user("search1", "Anna Verdi", "Acme", "Sales", "North");
		user("search2", "Bruno VERDI", "Acme", "Sales", "North");
		User third = user("search3", "Carla Neri", "Acme", "Sales", "North");
		third.setLoginCounter(7);
		third.setDisabled(true);
		pm.storeUser(third);

		// case-insensitive substring match, on basic and extra columns
		assertEquals(Arrays.asList("search1", "search2"), dns(pm.getUsers(null, search("uid", "SEARCH", "fullname", "verdi"), 0, 10)));
		// Entries are combined and each one narrows the match: uid plus fullname Verdi gives 2,
		// while email SEARCH alone matches all three addresses.
		assertEquals(2, pm.countUsers(null, search("uid", "search", "fullname", "Verdi")));
		assertEquals(3, pm.countUsers(null, search("email", "SEARCH")));
		// logincounter and disabled compare as integers
		assertEquals(Arrays.asList("search3"), dns(pm.getUsers(null, search("uid", "search", "logincounter", "7"), 0, 10)));
		// disabled 0 leaves out search3, which was stored disabled above.
		assertEquals(2, pm.countUsers(null, search("uid", "search", "disabled", "0")));
		// paging: offset skips, maxresult limits, ordered by dn
		assertEquals(Arrays.asList("search2", "search3"), dns(pm.getUsers(null, search("uid", "search"), 1, 10)));
		assertEquals(Arrays.asList("search1", "search2"), dns(pm.getUsers(null, search("uid", "search"), 0, 2)));
		// An offset equal to the number of matches, 3, gives an empty result rather than an error.
		assertTrue(pm.getUsers(null, search("uid", "search"), 3, 10).isEmpty());
		// the extra attributes are read into the listed users
		User listed = (User) pm.getUsers(null, search("uid", "search3"), 0, 1).iterator().next();
		assertEquals("search3@localhost", listed.get("email"));
		assertTrue(listed.isDisabled());

		// Search keys must be searchable columns: an unknown name and password are both rejected
		// with IllegalArgumentException, in listing and in counting.
		try {
			pm.getUsers(null, search("nosuchcolumn", "x"), 0, 10);
			fail("unknown column accepted");
		} catch (IllegalArgumentException expected) {
		}
		try {
			pm.countUsers(null, search("password", "x"));
			fail("unknown search column accepted");
		} catch (IllegalArgumentException expected) {
		}
	}

	@Test
	public void permissionFilterWithStarsAndGroups() throws Exception {
		// perm1 matches by its own columns, perm2 only through permgroup's columns once it is a
		// member, and perm3 differs from perm1 only in company.
		user("perm1", "Direct", "Acme", "Sales", "North");
		user("perm2", "Through group", "Other", "Other", "Other");
		user("perm3", "Other", "Zenith", "Sales", "North");
		Group g = new Group(pm.getGroupAttributes());
		g.setDn("permgroup");
		g.setFullName("Perm group");
		g.set("company", "Acme");
		g.set("division", "Export");
		g.set("area", "North");
		pm.createGroup(g);
		groups.add("permgroup");
		pm.addMember("permgroup", "perm2");

		// the live manager read permission=false when built: permissions are ignored
		Map search = search("uid", "perm");
		// With permissions ignored, even an empty list counts all three perm users.
		assertEquals(3, pm.countUsers(Collections.EMPTY_LIST, search));

		// a manager built with permission=true filters on the user's and its groups' columns
		HashMap env = new HashMap(pm.getEnviorment());
		env.put("permission", "true");
		PumaManager filtered = new DBPumaManager(env, null);
		// The star in division lets perm1 match on its own columns and perm2 through permgroup's
		// Export division; perm3 fails on company.
		List one = Collections.singletonList(perm("Acme", "*", "North"));
		assertEquals(Arrays.asList("perm1", "perm2"), dns(filtered.getUsers(one, search, 0, 10)));
		assertEquals(2, filtered.countUsers(one, search));
		List exact = Collections.singletonList(perm("Acme", "Sales", "North"));
		assertEquals(Arrays.asList("perm1"), dns(filtered.getUsers(exact, search, 0, 10)));
		List stars = Collections.singletonList(perm("*", "Sales", "*"));
		assertEquals(Arrays.asList("perm1", "perm3"), dns(filtered.getUsers(stars, search, 0, 10)));
		// The permissions in a list are alternatives: the first matches perm3 by company and the
		// second matches perm2 through the group's division, giving two.
		List two = Arrays.asList(perm("Zenith", "*", "*"), perm("*", "Export", "*"));
		assertEquals(2, filtered.countUsers(two, search));
		// On this manager an empty list matches no one, while null turns the filter off and all
		// three are counted.
		assertTrue(filtered.getUsers(Collections.EMPTY_LIST, search, 0, 10).isEmpty());
		assertEquals(3, filtered.countUsers(null, search));
	}
}
