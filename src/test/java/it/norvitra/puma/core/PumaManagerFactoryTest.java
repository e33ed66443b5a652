/*
 * Tests the manager PumaManagerFactory builds from defaults.properties and the test
 * puma.properties. It is reused until reset, a failed build gives null or an exception, a JNDI
 * Reference builds a separate manager, and a given DataSource takes the place of the JDBC driver
 * settings. tearDown resets the factory after every test, so each test starts without a cached
 * manager.
 */
package it.norvitra.puma.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.util.Enumeration;
import java.util.Properties;

import javax.naming.Reference;
import javax.naming.StringRefAddr;

import org.h2.jdbcx.JdbcDataSource;
import org.junit.After;
import org.junit.Test;

public class PumaManagerFactoryTest {

	/**
	 * The in-memory database the failure test locks; DB_CLOSE_DELAY=-1 keeps it alive between
	 * connections, so a password change persists for the factory's next connection.
	 */
	private static final String URL = "jdbc:h2:mem:puma;DB_CLOSE_DELAY=-1";

	@After
	public void tearDown() {
		PumaManagerFactory.reset();
	}

	@Test
	public void buildsConfiguredManagerOnceUntilReset() {
		PumaManager manager = PumaManagerFactory.getPumaManager();
		assertTrue(manager instanceof DBPumaManager);
		// a default and a test setting both reach the manager
		assertEquals("t_user", manager.getEnviorment().get("user.table"));
		assertEquals("org.h2.Driver", manager.getEnviorment().get("jdbc.driverclass"));
		assertSame(manager, PumaManagerFactory.getPumaManager());
		// The exception variant returns the same cached instance when building succeeds.
		assertSame(manager, PumaManagerFactory.getPumaManagerWithException(null));
		PumaManagerFactory.reset();
		// After reset a new instance is built.
		assertNotSame(manager, PumaManagerFactory.getPumaManager());
	}

	@Test
	public void failureGivesNullOrException() throws Exception {
		PumaManagerFactory.reset();
		try (Connection con = DriverManager.getConnection(URL, "sa", "")) {
			// With SA's password changed, the factory's connection fails and so does building the
			// manager.
			con.createStatement().execute("ALTER USER SA SET PASSWORD 'locked'");
		}
		try {
			// getPumaManager turns the failure into null, while getPumaManagerWithException throws
			// a RuntimeException whose message names DBPumaManager.
			assertNull(PumaManagerFactory.getPumaManager());
			try {
				PumaManagerFactory.getPumaManagerWithException(null);
				fail("no exception");
			} catch (RuntimeException e) {
				assertTrue(e.getMessage().contains("DBPumaManager"));
			}
		} finally {
			// The finally block connects with the new password and restores the empty one, so
			// later tests in the same JVM can connect.
			try (Connection con = DriverManager.getConnection(URL, "sa", "locked")) {
				con.createStatement().execute("ALTER USER SA SET PASSWORD ''");
			}
		}
	}

	@Test
	public void objectFactoryBuildsManagerFromReference() throws Exception {
		Properties settings = new Properties();
		settings.load(PumaManager.class.getResourceAsStream("defaults.properties"));
		settings.load(PumaManager.class.getResourceAsStream("/puma.properties"));
		Reference reference = new Reference(PumaManager.class.getName());
		for (Enumeration keys = settings.propertyNames(); keys.hasMoreElements();) {
			String key = (String) keys.nextElement();
			// Each setting becomes a StringRefAddr holding its trimmed value.
			reference.add(new StringRefAddr(key, settings.getProperty(key).trim()));
		}
		// getObjectInstance builds a new manager from the reference, distinct from the factory's
		// cached one.
		PumaManager manager = (PumaManager) new PumaManagerFactory().getObjectInstance(reference, null, null, null);
		assertNotSame(manager, PumaManagerFactory.getPumaManager());

		User user = new User(manager.getUserAttributes());
		user.setDn("jndi");
		user.setFullName("Jndi User");
		user.setPassword("Secret123");
		manager.createUser(user);
		assertEquals("Jndi User", manager.getUser("jndi").getFullName());
		assertTrue(manager.checkUser("jndi", "Secret123"));
	}

	@Test
	public void givenDataSourceIsUsedOverTheDriverSettings() throws Exception {
		// This database is separate from the configured one, so finding the row through given
		// shows that the DataSource was used.
		JdbcDataSource given = SiamDBPumaManagerTest.db(
				"jdbc:h2:mem:given;DB_CLOSE_DELAY=-1;INIT=RUNSCRIPT FROM 'classpath:puma-schema.sql'");
		PumaManagerFactory.reset();
		PumaManager manager = PumaManagerFactory.getPumaManager(given);
		User user = new User(manager.getUserAttributes());
		user.setDn("given");
		user.setPassword("Secret123");
		manager.createUser(user);
		assertTrue(manager.checkUser("given", "Secret123"));
		try (Connection con = given.getConnection()) {
			ResultSet rs = con.createStatement().executeQuery("SELECT COUNT(*) FROM t_user WHERE uid = 'given'");
			rs.next();
			assertEquals(1, rs.getInt(1));
		}
	}
}
