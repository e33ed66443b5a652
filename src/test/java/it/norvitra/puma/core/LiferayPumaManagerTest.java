/*
 * Builds a LiferayPumaManager over an in-memory H2 database filled with user, class name, custom
 * field and role tables. It checks users with their custom fields, roles reached directly and
 * through user groups, and the attribute list. SiamDBPumaManagerTest supplies env and db, and db
 * creates the database from the given statements. The main manager is static and built once. The
 * last test uses a second database in which the custom field tables appear only after the manager
 * exists.
 */
package it.norvitra.puma.core;

import static org.junit.Assert.*;

import java.util.Arrays;
import java.util.List;

import org.junit.BeforeClass;
import org.junit.Test;

public class LiferayPumaManagerTest {
	private static LiferayPumaManager manager;

	@BeforeClass
	public static void setUp() throws Exception {
		// The user class name, inserted as ClassName_ row 1, so class id 1 marks user rows
		// throughout the fixture.
		String user = "'com.liferay.portal.model.User'";
		// VALUE is a keyword in H2 2.x; the given SQL reads ClassName_.value
		manager = new LiferayPumaManager(SiamDBPumaManagerTest.env(), SiamDBPumaManagerTest.db(
				"jdbc:h2:mem:liferay;DB_CLOSE_DELAY=-1;NON_KEYWORDS=VALUE",
				"CREATE TABLE User_ (userId INT, screenName VARCHAR(75), emailAddress VARCHAR(75),"
						+ " firstName VARCHAR(75), lastName VARCHAR(75))",
				"CREATE TABLE ClassName_ (classNameId INT, value VARCHAR(200))",
				"CREATE TABLE ExpandoTable (tableId INT, classNameId INT, name VARCHAR(75))",
				"CREATE TABLE ExpandoColumn (columnId INT, tableId INT, name VARCHAR(75))",
				"CREATE TABLE ExpandoValue (tableId INT, columnId INT, classNameId INT, classPK INT, data_ VARCHAR(200))",
				"CREATE TABLE Role_ (roleId INT, classNameId INT, name VARCHAR(75))",
				"CREATE TABLE Users_Roles (userId INT, roleId INT)",
				"CREATE TABLE Users_UserGroups (userId INT, userGroupId INT)",
				"CREATE TABLE Group_ (groupId INT, classNameId INT, classPK INT)",
				"CREATE TABLE Groups_Roles (groupId INT, roleId INT)",
				"INSERT INTO User_ VALUES (701, 'jdoe', 'jdoe@localhost', 'John', 'Doe'), (702, 'ann', NULL, 'Ann', 'Roe')",
				"INSERT INTO ClassName_ VALUES (1, " + user + "), (2, 'com.liferay.portal.model.UserGroup'),"
						+ " (3, 'com.liferay.portal.model.Role'), (4, 'com.liferay.portal.model.Organization')",
				"INSERT INTO ExpandoTable VALUES (10, 1, 'CUSTOM_FIELDS'), (11, 1, 'OTHER'), (12, 4, 'CUSTOM_FIELDS')",
				"INSERT INTO ExpandoColumn VALUES (20, 10, 'badge'), (21, 10, 'office'), (22, 11, 'hidden'), (23, 12, 'org')",
				"INSERT INTO ExpandoValue VALUES (10, 20, 1, 701, 'B-7'), (10, 21, 1, 701, 'Rome'), (10, 20, 1, 702, 'B-8'),"
						+ " (11, 22, 1, 701, 'no'), (12, 23, 4, 701, 'no')",
				"INSERT INTO Role_ VALUES (30, 3, 'Direct'), (31, 3, 'ViaGroup'), (32, 3, 'Other')",
				"INSERT INTO Users_Roles VALUES (701, 30), (702, 32)",
				"INSERT INTO Users_UserGroups VALUES (701, 40), (701, 41)",
				// user group 40 holds ViaGroup and Direct; 41 is a plain group (classPK of a
				// different class) whose role must not be reached
				"INSERT INTO Group_ VALUES (50, 2, 40), (51, 4, 41)",
				"INSERT INTO Groups_Roles VALUES (50, 31), (50, 30), (51, 32)"));
	}

	@Test
	public void getUserWithCustomFields() throws Exception {
		// Users are looked up by userId passed as text, and the dn is that id.
		User user = manager.getUser("701");
		assertEquals("701", user.getDn());
		// The full name is firstName and lastName joined by a space.
		assertEquals("John Doe", user.getFullName());
		assertEquals("jdoe@localhost", user.get("emailAddress"));
		assertEquals("B-7", user.get("badge"));
		assertEquals("Rome", user.get("office"));
		// hidden comes from a table not named CUSTOM_FIELDS and org from another class's table, so
		// neither is read.
		assertNull(user.get("hidden"));
		assertNull(user.get("org"));
		assertEquals("B-8", manager.getUser("702").get("badge"));
		// User 702 has no office value, which gives null rather than an empty string.
		assertNull(manager.getUser("702").get("office"));
		try {
			manager.getUser("799");
			fail();
		} catch (PumaFinderException expected) {
		}
	}

	@Test
	public void rolesDirectAndThroughUserGroups() {
		assertEquals(Arrays.asList("Direct"), SiamDBPumaManagerTest.dns(manager.getRolesByUser("701", false)));
		// false gives direct roles only; true adds roles of user groups found through Group_ rows
		// of class 2, so group 41, stored under class 4, does not add Other. Direct is reached
		// both ways but listed once.
		assertEquals(Arrays.asList("Direct", "ViaGroup"), SiamDBPumaManagerTest.dns(manager.getRolesByUser("701", true)));
		assertEquals(Arrays.asList("Other"), SiamDBPumaManagerTest.dns(manager.getRolesByUser("702", true)));
	}

	@Test
	public void userAttributesListBaseColumnsThenCustomFields() {
		List<String> attributes = Arrays.asList(manager.getUserAttributes());
		// The base names do not follow the test User_ table: status is listed although that table
		// has no such column, and the custom fields come after the base names.
		assertEquals(16, attributes.size());
		assertEquals(Arrays.asList("uuid_", "userId"), attributes.subList(0, 2));
		assertTrue(attributes.containsAll(Arrays.asList("status", "badge", "office")));
	}

	@Test
	public void customFieldsMissingAtStartAreReadLater() throws Exception {
		String url = "jdbc:h2:mem:liferaylate;DB_CLOSE_DELAY=-1;NON_KEYWORDS=VALUE";
		// The late database has only User_ when the manager is built, so no custom field tables
		// exist at that point.
		LiferayPumaManager late = new LiferayPumaManager(SiamDBPumaManagerTest.env(), SiamDBPumaManagerTest.db(url,
				"CREATE TABLE User_ (userId INT, firstName VARCHAR(75), lastName VARCHAR(75))",
				"INSERT INTO User_ VALUES (701, 'John', 'Doe')"));
		// Adds empty custom field tables afterwards through the same URL; DB_CLOSE_DELAY=-1 keeps
		// the in-memory database alive between connections.
		SiamDBPumaManagerTest.db(url, "CREATE TABLE ClassName_ (classNameId INT, value VARCHAR(200))",
				"CREATE TABLE ExpandoTable (tableId INT, classNameId INT, name VARCHAR(75))",
				"CREATE TABLE ExpandoColumn (columnId INT, tableId INT, name VARCHAR(75))",
				"CREATE TABLE ExpandoValue (tableId INT, columnId INT, classNameId INT, classPK INT, data_ VARCHAR(200))");
		// The lookup must succeed once the tables exist, even though they hold no values.
		assertEquals("John Doe", late.getUser("701").getFullName());
	}
}
