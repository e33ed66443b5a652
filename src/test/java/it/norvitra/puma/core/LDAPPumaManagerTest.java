/*
 * Starts an in-memory LDAP server on a free loopback port with a few entries, builds an
 * LDAPPumaManager pointed at it, and checks how directory entries become users. The server and the
 * manager are static: setUp builds them once for both tests and tearDown shuts the server down.
 * The manager's settings choose the search base, the person filter, the attributes read and the
 * attribute that supplies the full name.
 */
package it.norvitra.puma.core;

import static org.junit.Assert.*;

import java.net.InetAddress;

import org.apache.commons.lang.NotImplementedException;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import com.unboundid.ldap.listener.InMemoryDirectoryServer;
import com.unboundid.ldap.listener.InMemoryDirectoryServerConfig;
import com.unboundid.ldap.listener.InMemoryListenerConfig;

public class LDAPPumaManagerTest {
	private static InMemoryDirectoryServer server;
	private static LDAPPumaManager manager;

	@BeforeClass
	public static void setUp() throws Exception {
		InMemoryDirectoryServerConfig config = new InMemoryDirectoryServerConfig("dc=test");
		config.addAdditionalBindCredentials("cn=admin", "secret");
		// Port 0 lets the system choose a free port, and getListenPort then passes it into the
		// manager's URL.
		config.setListenerConfigs(InMemoryListenerConfig.createLDAPConfig("ldap", InetAddress.getLoopbackAddress(), 0, null));
		server = new InMemoryDirectoryServer(config);
		server.add("dn: dc=test", "objectClass: domain", "dc: test");
		server.add("dn: ou=people,dc=test", "objectClass: organizationalUnit", "ou: people");
		server.add("dn: uid=jdoe,ou=people,dc=test", "objectClass: inetOrgPerson", "uid: jdoe",
				"cn: John Doe", "sn: Doe", "mail: jdoe@localhost");
		server.add("dn: uid=ann,ou=people,dc=test", "objectClass: inetOrgPerson", "uid: ann",
				"cn: Ann Roe", "sn: Roe");
		// This entry sits outside ou=people and is not a person, so lookups must not find it.
		server.add("dn: cn=nobody,dc=test", "objectClass: organizationalRole", "cn: nobody");
		server.startListening();
		manager = new LDAPPumaManager(SiamDBPumaManagerTest.env("ldap.PROVIDER_URL",
				"ldap://localhost:" + server.getListenPort(), "ldap.SECURITY_PRINCIPAL", "cn=admin",
				"ldap.SECURITY_CREDENTIALS", "secret", "ldap.BASE_SEARCH", "ou=people,dc=test",
				"ldap.EPERSON_ATTRIBUTE_LIST", "uid,cn,mail", "ldap.USER_FILTER", "objectClass=person",
				"user.fullName", "cn"), null);
	}

	@AfterClass
	public static void tearDown() {
		server.shutDown(true);
	}

	@Test
	public void getUserFromDirectory() throws Exception {
		User user = manager.getUser("jdoe");
		assertEquals("jdoe", user.getDn());
		assertEquals("John Doe", user.getFullName());
		assertEquals("jdoe@localhost", user.get("mail"));
		// company is not read from the directory, and a directory user gets the wildcard * for it.
		assertEquals("*", user.get("company"));
		// An attribute that is listed but absent on the entry comes back as an empty string, not
		// null.
		assertEquals("", manager.getUser("ann").get("mail"));
	}

	@Test
	public void missingUserGivesFinderException() {
		// no such user, a filter wildcard, and an entry outside the user filter
		for (String dn : new String[] { "ghost", "*", "nobody" }) {
			// The * dn must find nothing, so it does not act as a filter wildcard.
			try {
				manager.getUser(dn);
				fail(dn);
			} catch (PumaFinderException expected) {
			}
		}
		try {
			// Listing users is not supported by this manager and throws NotImplementedException.
			manager.getUsers(null, 0, 10);
			fail();
		} catch (NotImplementedException expected) {
		}
	}
}
