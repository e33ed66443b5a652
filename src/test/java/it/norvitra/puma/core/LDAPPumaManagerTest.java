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
		InMemoryDirectoryServerConfig config = new InMemoryDirectoryServerConfig("dc=s7test");
		config.addAdditionalBindCredentials("cn=s7admin", "s7secret");
		config.setListenerConfigs(InMemoryListenerConfig.createLDAPConfig("s7", InetAddress.getLoopbackAddress(), 0, null));
		server = new InMemoryDirectoryServer(config);
		server.add("dn: dc=s7test", "objectClass: domain", "dc: s7test");
		server.add("dn: ou=people,dc=s7test", "objectClass: organizationalUnit", "ou: people");
		server.add("dn: uid=s7jdoe,ou=people,dc=s7test", "objectClass: inetOrgPerson", "uid: s7jdoe",
				"cn: S7 John Doe", "sn: Doe", "mail: s7jdoe@localhost");
		server.add("dn: uid=s7ann,ou=people,dc=s7test", "objectClass: inetOrgPerson", "uid: s7ann",
				"cn: S7 Ann Roe", "sn: Roe");
		server.add("dn: cn=s7nobody,dc=s7test", "objectClass: organizationalRole", "cn: s7nobody");
		server.startListening();
		manager = new LDAPPumaManager(SiamDBPumaManagerTest.env("ldap.PROVIDER_URL",
				"ldap://localhost:" + server.getListenPort(), "ldap.SECURITY_PRINCIPAL", "cn=s7admin",
				"ldap.SECURITY_CREDENTIALS", "s7secret", "ldap.BASE_SEARCH", "ou=people,dc=s7test",
				"ldap.EPERSON_ATTRIBUTE_LIST", "uid,cn,mail", "ldap.USER_FILTER", "objectClass=person",
				"user.fullName", "cn"));
	}

	@AfterClass
	public static void tearDown() {
		server.shutDown(true);
	}

	@Test
	public void getUserFromDirectory() throws Exception {
		User user = manager.getUser("s7jdoe");
		assertEquals("s7jdoe", user.getDn());
		assertEquals("S7 John Doe", user.getFullName());
		assertEquals("s7jdoe@localhost", user.get("mail"));
		assertEquals("*", user.get("company"));
		assertEquals("", manager.getUser("s7ann").get("mail"));
	}

	@Test
	public void missingUserGivesFinderException() {
		// no such user, a filter wildcard, and an entry outside the user filter
		for (String dn : new String[] { "s7ghost", "s7*", "s7nobody" }) {
			try {
				manager.getUser(dn);
				fail(dn);
			} catch (PumaFinderException expected) {
			}
		}
		try {
			manager.getUsers(null, 0, 10);
			fail();
		} catch (NotImplementedException expected) {
		}
	}
}
