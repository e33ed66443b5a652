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

	static HashMap env(String... overrides) throws Exception {
		Properties p = new Properties();
		p.load(PumaManager.class.getResourceAsStream("defaults.properties"));
		HashMap env = new HashMap(p);
		for (int i = 0; i < overrides.length; i += 2)
			env.put(overrides[i], overrides[i + 1]);
		return env;
	}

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
		JdbcDataSource main = db("jdbc:h2:mem:s7main;DB_CLOSE_DELAY=-1;INIT=RUNSCRIPT FROM 'classpath:puma-schema.sql'",
				"INSERT INTO t_user (uid, fullname, company, passwordchanged, passwordexpire) VALUES"
						+ " ('s7u1', 'S7 One', 'C1', NOW(), 1), ('s7u2', 'S7 Two', 'C2', NOW(), 1),"
						+ " ('s7old', 'S7 Old', 'C2', DATEADD(DAY, -90, NOW()), 1)",
				"INSERT INTO t_group (gid, fullname, company) VALUES ('s7g1', 'S7 G1', 'C1'), ('s7g2', 'S7 G2', 'C2')",
				"INSERT INTO t_usergroup (uid, gid) VALUES ('s7u2', 's7g1')",
				"INSERT INTO t_role (rid, fullname) VALUES ('s7r1', 'S7 R1'), ('s7r2', 'S7 R2')",
				"INSERT INTO t_actorrole (rid, actorid, actortype) VALUES ('s7r2', 's7g1', 'G')");
		JdbcDataSource siam = db("jdbc:h2:mem:s7siam;DB_CLOSE_DELAY=-1",
				"CREATE TABLE CR_UTENTE_PROFILO (UP_UID VARCHAR(100), UP_GRUPPI VARCHAR(255),"
						+ " UP_RUOLI VARCHAR(255), UP_COMPANYDEFAULT CHAR(1))",
				"INSERT INTO CR_UTENTE_PROFILO VALUES ('s7u1', 's7g1;s7g2;', 's7r1;', 'S'),"
						+ " ('s7u2', 's7g1;', NULL, 'S'), ('s7old', 's7g2;', 's7r1;', 'N')");
		manager = new SiamDBPumaManager(env("password.expiration", "30"), main, siam);
	}

	static List<String> dns(Collection principals) {
		TreeSet<String> dns = new TreeSet<String>();
		for (Object p : principals)
			dns.add(((Principal) p).getDn());
		return new ArrayList<String>(dns);
	}

	@Test
	public void groupsMembersAndRolesComeFromSiam() {
		assertEquals(Arrays.asList("s7g1", "s7g2"), dns(manager.getGroups("s7u1")));
		assertEquals(Arrays.asList("s7u1", "s7u2"), dns(manager.getMembers("s7g1")));
		assertEquals(Arrays.asList(), dns(manager.getGroups("s7old")));
		assertEquals(Arrays.asList("s7r1"), dns(manager.getRolesByUser("s7u1", false)));
		assertEquals(Arrays.asList("s7r1", "s7r2"), dns(manager.getAllRoles("s7u1")));
		assertEquals(Arrays.asList("s7r2"), dns(manager.getRolesByUser("s7u2", true)));
		assertEquals(Arrays.asList("s7u1"), dns(manager.getUsersInRole("s7r1", false)));
		assertEquals(Arrays.asList("s7u1", "s7u2"), dns(manager.getUsersInRole("s7r2", true)));
		assertEquals(1, manager.countUsersInRole("s7r1", null, new HashMap(), true));
		HashMap search = new HashMap();
		search.put("fullname", "two");
		assertEquals(1, manager.countUsersInRole("s7r2", null, search, true));
	}

	@Test
	public void adminAccountsNeverExpire() {
		assertTrue(manager.hasPasswordExpired("s7old"));
		assertFalse(manager.hasPasswordExpired("s7u1"));
		for (String admin : new String[] { "siamadmin", "sintraadmin", "siasadmin" })
			assertFalse(admin, manager.hasPasswordExpired(admin));
	}

	@Test
	public void userAndGroupSearchAndCount() throws Exception {
		HashMap users = new HashMap();
		users.put("uid", "S7U");
		assertEquals(Arrays.asList("s7u1", "s7u2"), dns(manager.getUsers(null, users, 0, 10)));
		assertEquals(2, manager.countUsers(null, users));
		assertEquals("S7 Two", manager.getUser("S7U2").getFullName());
		Permission c1 = new Permission();
		c1.setCompany("C1");
		c1.setDivision("*");
		c1.setArea("*");
		List perms = Arrays.asList(c1);
		// s7u2 (company C2) is granted through its group s7g1 (company C1)
		assertEquals(Arrays.asList("s7u1", "s7u2"), dns(manager.getUsers(perms, users, 0, 10)));
		assertEquals(2, manager.countUsers(perms, users));
		assertEquals(Arrays.asList("s7u2"), dns(manager.getUsers(perms, users, 1, 10)));
		HashMap groups = new HashMap();
		groups.put("gid", "s7g");
		assertEquals(Arrays.asList("s7g1", "s7g2"), dns(manager.getGroups(null, groups, 0, 10)));
		assertEquals(2, manager.countGroups(null, groups));
		assertEquals(Arrays.asList("s7g1"), dns(manager.getGroups(perms, groups, 0, 10)));
		assertEquals(1, manager.countGroups(perms, groups));
	}
}
