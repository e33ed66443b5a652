/*
 * Tests password checks against the digested password in the database and, for a user with a
 * userdomain, through an LDAP provider bound to an in-memory UnboundID directory. startLdap builds
 * the directory once per class with one person entry and an admin bind. It also reserves deadUrl,
 * a localhost port that was opened and closed, so nothing should listen on it. Each test builds
 * its DomainServer with domain(), and removeDomain deletes any stored one. The support class
 * undoes the inherited set and user calls.
 */
package it.norvitra.puma.core;

import static org.junit.Assert.*;

import it.norvitra.puma.core.ldap.ActiveDirectoryProvider;
import it.norvitra.puma.core.ldap.EmilceramicaLDAPProvider;
import it.norvitra.puma.core.ldap.FincuoghiActiveDirectoryProvider;
import it.norvitra.puma.core.ldap.MarazziLDAPProvider;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.logging.Handler;
import java.util.logging.LogRecord;

import javax.naming.NameNotFoundException;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import com.unboundid.ldap.listener.InMemoryDirectoryServer;
import com.unboundid.ldap.listener.InMemoryDirectoryServerConfig;
import com.unboundid.ldap.listener.InMemoryListenerConfig;

/** Password check in the database and against a domain's LDAP server. */
public class AuthenticationTest extends AuthTestSupport {
	private static final String DN = "cn=ldap,ou=people,dc=puma,dc=test";
	private static InMemoryDirectoryServer ldap;
	private static String liveUrl;
	private static String deadUrl;
	/**
	 * Follows the directory's access log: incremented on each CONNECT record and decremented on
	 * each DISCONNECT, so it returns to its earlier value once the providers close what they
	 * opened.
	 */
	private static final AtomicInteger openConnections = new AtomicInteger();
	private DomainServer domain;

	@BeforeClass
	public static void startLdap() throws Exception {
		InMemoryDirectoryServerConfig config = new InMemoryDirectoryServerConfig("dc=puma,dc=test");
		config.addAdditionalBindCredentials("cn=admin", "adminPw");
		// A null schema turns off schema checking, so the entry can carry sAMAccountName and
		// userPrincipalName beside objectClass person.
		config.setSchema(null);
		// the access log counts the connections the directory holds open
		config.setAccessLogHandler(new Handler() {
			public void publish(LogRecord record) {
				if (record.getMessage().contains(" CONNECT "))
					openConnections.incrementAndGet();
				else if (record.getMessage().contains(" DISCONNECT "))
					openConnections.decrementAndGet();
			}
			public void flush() {
			}
			public void close() {
			}
		});
		config.setListenerConfigs(InMemoryListenerConfig.createLDAPConfig("ldap", InetAddress.getByName("localhost"), 0, null));
		ldap = new InMemoryDirectoryServer(config);
		ldap.add("dn: dc=puma,dc=test", "objectClass: domain", "dc: puma");
		ldap.add("dn: ou=people,dc=puma,dc=test", "objectClass: organizationalUnit", "ou: people");
		ldap.add("dn: " + DN, "objectClass: person", "cn: ldap", "sn: Ldap", "sAMAccountName: ldap",
				"distinguishedName: " + DN, "userPrincipalName: ldap@puma.test", "userPassword: ldapPw");
		ldap.startListening();
		liveUrl = "ldap://localhost:" + ldap.getListenPort();
		// Binding port 0 picks a free port, and closing the socket at once leaves a URL on which
		// connections are refused.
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
		server.setName("dom");
		server.setPrincipal("cn=admin");
		server.setCredential("adminPw");
		server.setUrl(url);
		server.setUrlSecondary(urlSecondary);
		server.setContext("ou=people,dc=puma,dc=test");
		server.setQuery("");
		return server;
	}

	@Test
	public void checkUserAgainstDigestedPasswordWithReasonCodes() throws Exception {
		User user = user("auth1", "Secret", null);
		assertTrue(manager.checkUser("auth1", "Secret"));
		assertTrue(manager.checkUserWithFeedback("auth1", "Secret"));
		assertFalse(manager.checkUser("auth1", "Wrong"));

		// A blank user id, an empty password, a wrong password, an unknown user and a disabled
		// account with the right password each give their own reason bundle key.
		assertEquals(PumaAuthException.AUTH_NO_USR, reason(" ", "Secret"));
		assertEquals(PumaAuthException.AUTH_NO_PWD, reason("auth1", ""));
		assertEquals(PumaAuthException.AUTH_PUMA_INVALID, reason("auth1", "Wrong"));
		assertEquals(PumaAuthException.AUTH_USR_NOT_EXISTS, reason("nobody", "Secret"));
		user.setDisabled(true);
		manager.storeUser(user);
		assertEquals(PumaAuthException.AUTH_DISABLED, reason("auth1", "Secret"));
	}

	@Test
	public void domainUserLogsInThroughLdapProvider() throws Exception {
		set("ldap.provider.class", ActiveDirectoryProvider.class.getName());
		set("ldap.copy.password", "false");
		domain = domain(deadUrl, liveUrl);
		manager.createDomainServer(domain);
		User user = user("ldap", "dbPw", "dom");
		user.set("ldapdn", DN);
		manager.storeUser(user);

		// the primary refuses the connection: the secondary URL authenticates
		assertTrue(manager.checkUser("ldap", "ldapPw"));
		// With ldap.copy.password false, the database password dbPw is refused for a domain user,
		// and the stored digest stays that of dbPw (SHA-256 in the test settings).
		assertEquals(PumaAuthException.AUTH_LDAP_INVALID, reason("ldap", "dbPw"));
		assertEquals(PasswordEncoder.digest("dbPw", "SHA-256"), manager.getHashedPassword("ldap"));

		// copy password: the LDAP password's digest is stored and used when LDAP refuses
		set("ldap.copy.password", "true");
		assertTrue(manager.checkUser("ldap", "ldapPw"));
		assertEquals(PasswordEncoder.digest("ldapPw", "SHA-256"), manager.getHashedPassword("ldap"));
		// Storing the server with only the dead URL makes LDAP unreachable. The next check then
		// passes on the copied digest, while a wrong password gets the combined LDAP-and-database
		// reason.
		manager.storeDomainServer(domain(deadUrl, null));
		assertTrue(manager.checkUser("ldap", "ldapPw"));
		assertEquals(PumaAuthException.AUTH_LDAP_PUMA_INVALID, reason("ldap", "Wrong"));
	}

	@Test
	public void providersFindLoginIdInDirectory() throws Exception {
		DomainServer server = domain(liveUrl, null);
		assertEquals(DN, new ActiveDirectoryProvider().getUserLoginId(server, "ldap"));
		// This provider returns the userPrincipalName, where the other two return the
		// distinguished name.
		assertEquals("ldap@puma.test", new FincuoghiActiveDirectoryProvider().getUserLoginId(server, "ldap"));
		assertEquals(DN, new MarazziLDAPProvider().getUserLoginId(server, "ldap"));
		try {
			// The id "*" must be searched literally; matching it as a wildcard would find the
			// person entry instead of throwing NameNotFoundException.
			new ActiveDirectoryProvider().getUserLoginId(server, "*");
			fail("a wildcard in the user id must not match");
		} catch (NameNotFoundException expected) {
		}
		// Emilceramica takes the login id from the user's ldapdn column in puma
		User user = user("ldap", "dbPw", null);
		user.set("ldapdn", DN);
		manager.storeUser(user);
		assertEquals(DN, new EmilceramicaLDAPProvider().getUserLoginId(server, "ldap"));
	}

	@Test
	public void loginIdLookupLeavesNoConnectionOpen() throws Exception {
		int before = openConnections.get();
		assertEquals(DN, new ActiveDirectoryProvider().getUserLoginId(domain(liveUrl, null), "ldap"));
		// Waits up to 50 × 100 ms, five seconds, for the directory to log the disconnect before
		// comparing the counts.
		for (int i = 0; i < 50 && openConnections.get() > before; i++)
			Thread.sleep(100);
		assertEquals(before, openConnections.get());
	}
}
