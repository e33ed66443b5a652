/*
 * Tests permissions granted to one user, the paged permission list with and without a filter, and
 * per-entity attribute values. The tests use the factory's manager or a second DBPumaManager built
 * with permission=true. Every test keeps its data under the user grantee or the entity product,
 * and tearDown removes the grantee's permissions, the grantee user and every value listed for
 * product, so each test can reuse the same names. perm is shared with DBUsersTest, and key
 * flattens a permission to company/division/area so that sets and lists can be compared.
 */
package it.norvitra.puma.core;

import static org.junit.Assert.*;

import java.util.*;

import org.junit.After;
import org.junit.Test;

/** Permissions, user permissions and attribute values. */
public class DBPermissionsValuesTest {

	private final PumaManager pm = PumaManagerFactory.getPumaManager();

	/**
	 * Runs even when a test made no grantee or no values; getAttributeValues returns a map from
	 * attribute name to a collection of AttributeValue, and every element is removed by its
	 * four-part key.
	 */
	@After
	public void tearDown() throws Exception {
		pm.removeUserPermission("grantee");
		User u = new User();
		u.setDn("grantee");
		pm.removeUser(u);
		for (Object o : pm.getAttributeValues("product").values()) {
			for (Object v : (Collection) o) {
				AttributeValue av = (AttributeValue) v;
				pm.removeAttributeValue(av.getEntity(), av.getAttribute(), av.getCode(), av.getLanguage());
			}
		}
	}

	private static Permission perm(String c, String d, String a) {
		return DBUsersTest.perm(c, d, a);
	}

	/** The user grantee with the given permission columns. */
	private void permissionUser(String company, String division, String area) throws Exception {
		// Built with the manager's extra attribute names so that company, division and area go
		// into the user's extra columns.
		User u = new User(pm.getUserAttributes());
		u.setDn("grantee");
		u.setFullName("Permission user");
		u.setPassword("pw");
		u.set("company", company);
		u.set("division", division);
		u.set("area", area);
		pm.createUser(u);
	}

	/**
	 * Example: company A, division B, area C gives A/B/C; a null column shows as the text null.
	 */
	private static String key(Permission p) {
		return p.getCompany() + "/" + p.getDivision() + "/" + p.getArea();
	}

	private AttributeValue value(String attribute, String code, String description, String language, int position) throws Exception {
		AttributeValue v = new AttributeValue();
		v.setEntity("product");
		v.setAttribute(attribute);
		v.setCode(code);
		v.setDescription(description);
		v.setLanguage(language);
		v.setPosition(position);
		pm.createAttributeValue(v);
		return v;
	}

	@Test
	public void permissionsAndUserPermissions() throws Exception {
		permissionUser("Globex", "Finance", "Milan");

		pm.addUserPermission("grantee", perm("Globex", "Finance", "Milan"));
		pm.addUserPermission("grantee", perm("Globex", "Finance", "Naples"));
		assertTrue(pm.existUserPermission(perm("Globex", "Finance", "Naples")));
		assertTrue(pm.existPermission(perm("Globex", "Finance", "Milan")));
		// A star in a query permission is not a wildcard for existUserPermission: only an exact
		// stored row counts.
		assertFalse(pm.existUserPermission(perm("Globex", "*", "Naples")));
		Set<String> mine = new TreeSet<String>();
		for (Object o : pm.getUserPermissions("grantee")) {
			mine.add(key((Permission) o));
		}
		assertEquals(new TreeSet<String>(Arrays.asList("Globex/Finance/Milan", "Globex/Finance/Naples")), mine);

		// the list is the distinct permission columns of users and groups, ordered and paged
		List<String> all = new ArrayList<String>();
		// Reads from offset 0 with a very large maxresult so the whole list comes back, then finds
		// the position of the grantee's row in order to request exactly that page.
		for (Object o : pm.getPermissions(null, 0, 100000)) {
			all.add(key((Permission) o));
		}
		int at = all.indexOf("Globex/Finance/Milan");
		assertTrue(at >= 0);
		assertEquals(1, Collections.frequency(all, "Globex/Finance/Milan"));
		// the count goes with the list
		assertEquals(all.size(), pm.countPermissions(null));
		// Offset at with maxresult 1 returns just the row at that index, so offsets count rows in
		// the same order as the full list.
		List page = (List) pm.getPermissions(null, at, 1);
		assertEquals(1, page.size());
		assertEquals("Globex/Finance/Milan", key((Permission) page.get(0)));

		pm.removeUserPermission("grantee", perm("Globex", "Finance", "Milan"));
		assertFalse(pm.existUserPermission(perm("Globex", "Finance", "Milan")));
		assertEquals(1, pm.getUserPermissions("grantee").size());
		// The one-argument form drops every permission of the user at once.
		pm.removeUserPermission("grantee");
		assertTrue(pm.getUserPermissions("grantee").isEmpty());
	}

	@Test
	public void permissionListAndCountWithFilter() throws Exception {
		// Copies the shared environment so that permission=true affects only the new manager; null
		// is passed as the second constructor argument.
		HashMap env = new HashMap(pm.getEnviorment());
		env.put("permission", "true");
		PumaManager filtered = new DBPumaManager(env, null);
		permissionUser("Initech", "Legal", "Turin");
		pm.addUserPermission("grantee", perm("Initech", "Legal", "Turin"));
		pm.addUserPermission("grantee", perm("Initech", "Audit", "Turin"));

		// The star in division matches both rows by pattern, yet only the Legal row is listed: the
		// list is built from user and group columns, and the Audit row exists only as a user
		// permission.
		List filter = Collections.singletonList(perm("Initech", "*", "Turin"));
		Collection listed = filtered.getPermissions(filter, 0, 10);
		assertEquals(1, listed.size());
		assertEquals(1, filtered.countPermissions(filter));
		assertEquals("Initech/Legal/Turin", key((Permission) listed.iterator().next()));
		// On a manager with permission=true, an empty filter list matches nothing.
		assertEquals(0, filtered.countPermissions(Collections.EMPTY_LIST));
	}

	@Test
	public void attributeValues() throws Exception {
		// Counts first because other rows may already exist, then checks for a difference of four.
		int before = pm.countAttributeValue();
		value("color", "R", "Red", "en", 2);
		// Same entity, attribute and code in another language makes a separate row, because the
		// language is part of the key.
		value("color", "R", "Rosso", "it", 2);
		value("color", "B", "Blue", "en", 1);
		value("size", "L", "Large", "en", 0);
		assertEquals(before + 4, pm.countAttributeValue());

		AttributeValue red = pm.getAttributeValue("product", "color", "R", "it");
		assertEquals("Rosso", red.getDescription());
		assertEquals(2, red.getPosition());
		// A language with no row gives null rather than a finder exception.
		assertNull(pm.getAttributeValue("product", "color", "R", "de"));
		red.setDescription("Rosso scuro");
		red.setPosition(5);
		pm.storeAttributeValue(red);
		assertEquals("Rosso scuro", pm.getAttributeValue("product", "color", "R", "it").getDescription());

		assertTrue(pm.existAttributeByCode("color", "B"));
		assertFalse(pm.existAttributeByCode("color", "L"));
		assertTrue(pm.existAttributeByCodeAndDescription("color", "R", "Red"));
		assertFalse(pm.existAttributeByCodeAndDescription("color", "R", "Blue"));
		assertTrue(pm.existAttributeByCodeAndLanguage("color", "R", "it"));
		assertFalse(pm.existAttributeByCodeAndLanguage("color", "B", "it"));

		List<String> colors = new ArrayList<String>();
		for (Object o : pm.getAttributeValues("product", "color")) {
			colors.add(((AttributeValue) o).getDescription());
		}
		// The order agrees with sorting by position: Blue 1, Red 2, and Rosso scuro 5 after the
		// store above.
		assertEquals(Arrays.asList("Blue", "Red", "Rosso scuro"), colors);
		Map byAttribute = pm.getAttributeValues("product");
		// The single-argument form groups by attribute name, one list per attribute.
		assertEquals(new HashSet(Arrays.asList("color", "size")), byAttribute.keySet());
		assertEquals(3, ((Collection) byAttribute.get("color")).size());
		assertEquals("Large", ((AttributeValue) ((List) byAttribute.get("size")).get(0)).getDescription());

		// Removal takes the full key, so only the English row goes and the Italian one stays.
		pm.removeAttributeValue("product", "color", "R", "en");
		assertFalse(pm.existAttributeByCodeAndLanguage("color", "R", "en"));
		assertTrue(pm.existAttributeByCodeAndLanguage("color", "R", "it"));
	}
}
