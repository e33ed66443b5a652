package it.norvitra.puma.core;

import static org.junit.Assert.*;

import java.util.*;

import org.junit.Test;

/** Jobs 8 and 9: messages and domain servers. */
public class DBMessagesDomainServersTest {

	private final PumaManager pm = PumaManagerFactory.getPumaManager();

	static Message message(String content, long expiresInMillis) throws InterruptedException {
		Thread.sleep(2); // ids are the creation time in milliseconds
		Message m = new Message();
		m.setContent(content);
		m.setExpiration(new Date(System.currentTimeMillis() + expiresInMillis));
		return m;
	}

	static Set<String> contents(Collection messages) {
		Set<String> s = new TreeSet<String>();
		for (Object o : messages) {
			s.add(((Message) o).getContent());
		}
		return s;
	}

	@Test
	public void messages() throws Exception {
		Message active = message("d4 active", 3600000L);
		pm.addMessage(active);
		Message expired = message("d4 expired", -3600000L);
		pm.addMessage(expired);
		try {
			assertEquals("d4 active", pm.getMessage(active.getId()).getContent());
			assertTrue(contents(pm.getMessages()).containsAll(Arrays.asList("d4 active", "d4 expired")));
			Set<String> current = contents(pm.getActiveMessages());
			assertTrue(current.contains("d4 active"));
			assertFalse(current.contains("d4 expired"));

			expired.setContent("d4 revived");
			expired.setExpiration(new Date(System.currentTimeMillis() + 3600000L));
			pm.updateMessage(expired);
			assertEquals("d4 revived", pm.getMessage(expired.getId()).getContent());
			assertTrue(contents(pm.getActiveMessages()).contains("d4 revived"));
		} finally {
			pm.removeMessage(active.getId());
			pm.removeMessage(expired.getId());
		}
		try {
			pm.getMessage(active.getId());
			fail("removed message still found");
		} catch (PumaFinderException expected) {
		}
	}

	@Test
	public void domainServers() throws Exception {
		DomainServer ds = new DomainServer();
		ds.setName("d4domain");
		ds.setPrincipal("cn=admin");
		ds.setCredential("secret");
		ds.setUrl("ldap://localhost:389");
		ds.setContext("dc=d4,dc=local");
		ds.setQuery("(sAMAccountName={0})");
		pm.createDomainServer(ds);
		try {
			DomainServer got = pm.getDomainServer("d4domain");
			assertEquals("cn=admin", got.getPrincipal());
			assertEquals("ldap://localhost:389", got.getUrl());
			assertNull(got.getUrlSecondary());
			assertEquals("(sAMAccountName={0})", got.getQuery());

			got.setUrl("ldap://localhost:1389");
			got.setUrlSecondary("ldap://localhost:2389");
			got.setContext("dc=d4b,dc=local");
			pm.storeDomainServer(got);
			DomainServer stored = pm.getDomainServer("d4domain");
			assertEquals("ldap://localhost:1389", stored.getUrl());
			assertEquals("ldap://localhost:2389", stored.getUrlSecondary());
			assertEquals("dc=d4b,dc=local", stored.getContext());

			boolean listed = false;
			for (Object o : pm.getDomainServerList()) {
				listed |= "d4domain".equals(((DomainServer) o).getName());
			}
			assertTrue(listed);
		} finally {
			pm.removeDomainServer(ds);
		}
		try {
			pm.getDomainServer("d4domain");
			fail("removed domain server still found");
		} catch (PumaFinderException expected) {
		}
		// a server without a query would break every domain user's login: it is refused
		ds.setQuery(null);
		try {
			pm.createDomainServer(ds);
			fail("domain server without a query stored");
		} catch (PumaPersistenceException expected) {
		}
	}
}
