package it.norvitra.puma.core;

import static org.junit.Assert.*;

import it.norvitra.puma.core.ldap.ActiveDirectoryProvider;
import it.norvitra.puma.core.ldap.EmilceramicaLDAPProvider;
import it.norvitra.puma.core.ldap.FincuoghiActiveDirectoryProvider;
import it.norvitra.puma.core.ldap.MarazziLDAPProvider;

import java.net.InetAddress;
import java.net.ServerSocket;

import javax.naming.NameNotFoundException;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import com.unboundid.ldap.listener.InMemoryDirectoryServer;
import com.unboundid.ldap.listener.InMemoryDirectoryServerConfig;
import com.unboundid.ldap.listener.InMemoryListenerConfig;

/** Jobs 10 and 23: password check in the database and against a domain's LDAP server. */
public class AuthenticationTest extends A5Support {
	private static final String DN = "cn=a5ldap,ou=people,dc=a5,dc=test";
	private static InMemoryDirectoryServer ldap;
	private static String liveUrl;
	private static String deadUrl;
	private DomainServer domain;

	@BeforeClass
	public static void startLdap() throws Exception {
		InMemoryDirectoryServerConfig config = new InMemoryDirectoryServerConfig("dc=a5,dc=test");
		config.addAdditionalBindCredentials("cn=a5admin", "a5adminPw");
		config.setSchema(null);
		config.setListenerConfigs(InMemoryListenerConfig.createLDAPConfig("a5", InetAddress.getByName("localhost"), 0, null));
		ldap = new InMemoryDirectoryServer(config);
		ldap.add("dn: dc=a5,dc=test", "objectClass: domain", "dc: a5");
		ldap.add("dn: ou=people,dc=a5,dc=test", "objectClass: organizationalUnit", "ou: people");
		ldap.add("dn: " + DN, "objectClass: person", "cn: a5ldap", "sn: A5", "sAMAccountName: a5ldap",
				"distinguishedName: " + DN, "userPrincipalName: a5ldap@a5.test", "userPassword: a5ldapPw");
		ldap.startListening();
		liveUrl = "ldap://localhost:" + ldap.getListenPort();
		ServerSocket closed = new ServerSocket(0);
		deadUrl = "ldap://localhost:" + closed.getLocalPort();
		closed.close();
	}

	@AfterClass
	public static void stopLdap() {
		ldap.shutDown(true);
	}

	@After
	public void removeDomain() throws Exception {
		if (domain != null)
			manager.removeDomainServer(domain);
	}

	private DomainServer domain(String url, String urlSecondary) {
		DomainServer server = new DomainServer();
		server.setName("a5dom");
		server.setPrincipal("cn=a5admin");
		server.setCredential("a5adminPw");
		server.setUrl(url);
		server.setUrlSecondary(urlSecondary);
		server.setContext("ou=people,dc=a5,dc=test");
		server.setQuery("");
		return server;
	}

	@Test
	public void checkUserAgainstDigestedPasswordWithReasonCodes() throws Exception {
		User user = user("a5auth1", "a5Secret", null);
		assertTrue(manager.checkUser("a5auth1", "a5Secret"));
		assertTrue(manager.checkUserWithFeedback("a5auth1", "a5Secret"));
		assertFalse(manager.checkUser("a5auth1", "a5Wrong"));

		assertEquals(PumaAuthException.AUTH_NO_USR, reason(" ", "a5Secret"));
		assertEquals(PumaAuthException.AUTH_NO_PWD, reason("a5auth1", ""));
		assertEquals(PumaAuthException.AUTH_PUMA_INVALID, reason("a5auth1", "a5Wrong"));
		assertEquals(PumaAuthException.AUTH_USR_NOT_EXISTS, reason("a5nobody", "a5Secret"));
		user.setDisabled(true);
		manager.storeUser(user);
		assertEquals(PumaAuthException.AUTH_DISABLED, reason("a5auth1", "a5Secret"));
	}

	@Test
	public void domainUserLogsInThroughLdapProvider() throws Exception {
		set("ldap.provider.class", ActiveDirectoryProvider.class.getName());
		set("ldap.copy.password", "false");
		domain = domain(deadUrl, liveUrl);
		manager.createDomainServer(domain);
		User user = user("a5ldap", "a5dbPw", "a5dom");
		user.set("ldapdn", DN);
		manager.storeUser(user);

		// the primary refuses the connection: the secondary URL authenticates
		assertTrue(manager.checkUser("a5ldap", "a5ldapPw"));
		assertEquals(PumaAuthException.AUTH_LDAP_INVALID, reason("a5ldap", "a5dbPw"));
		assertEquals(PasswordEncoder.digest("a5dbPw", "SHA-256"), manager.getHashedPassword("a5ldap"));

		// copy password: the LDAP password's digest is stored and used when LDAP refuses
		set("ldap.copy.password", "true");
		assertTrue(manager.checkUser("a5ldap", "a5ldapPw"));
		assertEquals(PasswordEncoder.digest("a5ldapPw", "SHA-256"), manager.getHashedPassword("a5ldap"));
		manager.storeDomainServer(domain(deadUrl, null));
		assertTrue(manager.checkUser("a5ldap", "a5ldapPw"));
		assertEquals(PumaAuthException.AUTH_LDAP_PUMA_INVALID, reason("a5ldap", "a5Wrong"));
	}

	@Test
	public void providersFindLoginIdInDirectory() throws Exception {
		DomainServer server = domain(liveUrl, null);
		assertEquals(DN, new ActiveDirectoryProvider().getUserLoginId(server, "a5ldap"));
		assertEquals("a5ldap@a5.test", new FincuoghiActiveDirectoryProvider().getUserLoginId(server, "a5ldap"));
		assertEquals(DN, new MarazziLDAPProvider().getUserLoginId(server, "a5ldap"));
		try {
			new ActiveDirectoryProvider().getUserLoginId(server, "a5*");
			fail("a wildcard in the user id must not match");
		} catch (NameNotFoundException expected) {
		}
		// Emilceramica takes the login id from the user's ldapdn column in puma
		User user = user("a5ldap", "a5dbPw", null);
		user.set("ldapdn", DN);
		manager.storeUser(user);
		assertEquals(DN, new EmilceramicaLDAPProvider().getUserLoginId(server, "a5ldap"));
	}
}
