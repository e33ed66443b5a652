/*
 * Tests SiamDBPumaManager built on two data sources. setUp fills the main database with users,
 * groups, roles and one group role. It fills a second database whose CR_UTENTE_PROFILO rows list
 * each user's groups and roles as semicolon-terminated names, with a company-default flag. The
 * tests check that group and role lookups follow the second database, that three admin accounts
 * never expire, and that user and group searches honour filters, paging and permissions.
 */
package it.norvitra.puma.core;

import static org.junit.Assert.*;

import java.sql.Connection;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Properties;
import java.util.TreeSet;

import org.h2.jdbcx.JdbcDataSource;
import org.junit.BeforeClass;
import org.junit.Test;

public class SiamDBPumaManagerTest {
	private static SiamDBPumaManager manager;

	/**
	 * Overrides are read as alternating keys and values and put over the defaults, so
	 * password.expiration, 30 replaces that one setting.
	 */
	static HashMap env(String... overrides) throws Exception {
		Properties p = new Properties();
		p.load(PumaManager.class.getResourceAsStream("defaults.properties"));
		HashMap env = new HashMap(p);
		for (int i = 0; i < overrides.length; i += 2)
			env.put(overrides[i], overrides[i + 1]);
		return env;
	}

	/**
	 * Runs each statement on one connection, then returns the source; callers add
	 * DB_CLOSE_DELAY=-1 so the data outlives that connection.
	 */
	static JdbcDataSource db(String url, String... sql) throws Exception {
		JdbcDataSource ds = new JdbcDataSource();
		ds.setURL(url);
		try (Connection c = ds.getConnection(); Statement s = c.createStatement()) {
			for (String q : sql)
				s.execute(q);
		}
		return ds;
	}

	@BeforeClass
	public static void setUp() throws Exception {
		// In the main database only u2 belongs to g1, only g1 holds r2, and old changed its
		// password 90 days ago.
		JdbcDataSource main = db("jdbc:h2:mem:main;DB_CLOSE_DELAY=-1;INIT=RUNSCRIPT FROM 'classpath:puma-schema.sql'",
				"INSERT INTO t_user (uid, fullname, company, passwordchanged, passwordexpire) VALUES"
						+ " ('u1', 'One', 'C1', NOW(), 1), ('u2', 'Two', 'C2', NOW(), 1),"
						+ " ('old', 'Old', 'C2', DATEADD(DAY, -90, NOW()), 1), ('tail', 'Tail', 'C3', NOW(), 1)",
				"INSERT INTO t_group (gid, fullname, company) VALUES ('g1', 'G1', 'C1'), ('g2', 'G2', 'C2')",
				"INSERT INTO t_usergroup (uid, gid) VALUES ('u2', 'g1')",
				"INSERT INTO t_role (rid, fullname) VALUES ('r1', 'R1'), ('r2', 'R2')",
				"INSERT INTO t_actorrole (rid, actorid, actortype) VALUES ('r2', 'g1', 'G')");
		JdbcDataSource siam = db("jdbc:h2:mem:siam;DB_CLOSE_DELAY=-1",
				"CREATE TABLE CR_UTENTE_PROFILO (UP_UID VARCHAR(100), UP_GRUPPI VARCHAR(255),"
						+ " UP_RUOLI VARCHAR(255), UP_COMPANYDEFAULT CHAR(1))",
				"INSERT INTO CR_UTENTE_PROFILO VALUES ('u1', 'g1;g2;', 'r1;', 'S'),"
						+ " ('u2', 'g1;', NULL, 'S'), ('old', 'g2;', 'r1;', 'N'),"
						// tail's group and role names end like g1 and r1 but are others
						+ " ('tail', 'xg1;', 'xr1;', 'S')");
		manager = new SiamDBPumaManager(env("password.expiration", "30"), main, siam);
	}

	/**
	 * Collects dns into a TreeSet, so the lists are sorted and free of duplicates whatever order
	 * the manager returns.
	 */
	static List<String> dns(Collection principals) {
		TreeSet<String> dns = new TreeSet<String>();
		for (Object p : principals)
			dns.add(((Principal) p).getDn());
		return new ArrayList<String>(dns);
	}

	@Test
	public void groupsMembersAndRolesComeFromSiam() {
		assertEquals(Arrays.asList("g1", "g2"), dns(manager.getGroups("u1")));
		// tail lists xg1, which must not count as g1.
		assertEquals(Arrays.asList("u1", "u2"), dns(manager.getMembers("g1")));
		// old lists g2 yet gets no groups; its row is the only one with N as company default.
		assertEquals(Arrays.asList(), dns(manager.getGroups("old")));
		assertEquals(Arrays.asList("r1"), dns(manager.getRolesByUser("u1", false)));
		// getAllRoles adds r2, which u1 gets through group g1.
		assertEquals(Arrays.asList("r1", "r2"), dns(manager.getAllRoles("u1")));
		// With true, u2 gets r2 through g1 even though its role column is NULL.
		assertEquals(Arrays.asList("r2"), dns(manager.getRolesByUser("u2", true)));
		assertEquals(Arrays.asList("u1"), dns(manager.getUsersInRole("r1", false)));
		// Extending r2 to groups lists both members of g1.
		assertEquals(Arrays.asList("u1", "u2"), dns(manager.getUsersInRole("r2", true)));
		assertEquals(1, manager.countUsersInRole("r1", null, new HashMap(), true));
		HashMap search = new HashMap();
		// Lower-case two matches the full name Two.
		search.put("fullname", "two");
		assertEquals(1, manager.countUsersInRole("r2", null, search, true));
	}

	@Test
	public void adminAccountsNeverExpire() {
		// old changed its password 90 days ago, past the 30 set in setUp.
		assertTrue(manager.hasPasswordExpired("old"));
		assertFalse(manager.hasPasswordExpired("u1"));
		// These accounts have no rows in either database and still never count as expired.
		for (String admin : new String[] { "siamadmin", "sintraadmin", "siasadmin" })
			assertFalse(admin, manager.hasPasswordExpired(admin));
	}

	@Test
	public void userAndGroupSearchAndCount() throws Exception {
		HashMap users = new HashMap();
		users.put("uid", "U");
		// empty filters are ignored, as in the role searches
		users.put("logincounter", "");
		users.put("email", null);
		// U matches u1 and u2, and old and tail contain no u, so matching ignores case.
		assertEquals(Arrays.asList("u1", "u2"), dns(manager.getUsers(null, users, 0, 10)));
		assertEquals(2, manager.countUsers(null, users));
		// getUser also ignores case in the dn.
		assertEquals("Two", manager.getUser("U2").getFullName());
		Permission c1 = new Permission();
		c1.setCompany("C1");
		c1.setDivision("*");
		c1.setArea("*");
		List perms = Arrays.asList(c1);
		// u2 (company C2) is granted through its group g1 (company C1)
		assertEquals(Arrays.asList("u1", "u2"), dns(manager.getUsers(perms, users, 0, 10)));
		assertEquals(2, manager.countUsers(perms, users));
		// Offset 1 skips u1.
		assertEquals(Arrays.asList("u2"), dns(manager.getUsers(perms, users, 1, 10)));
		HashMap groups = new HashMap();
		groups.put("gid", "g");
		groups.put("fullname", null);
		assertEquals(Arrays.asList("g1", "g2"), dns(manager.getGroups(null, groups, 0, 10)));
		assertEquals(2, manager.countGroups(null, groups));
		// Only g1 has company C1, so the permission filter keeps one group.
		assertEquals(Arrays.asList("g1"), dns(manager.getGroups(perms, groups, 0, 10)));
		assertEquals(1, manager.countGroups(perms, groups));
	}
}
