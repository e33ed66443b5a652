/*
 * Exercises message and domain-server storage through the factory's manager; each test creates
 * rows, checks reads, updates and listings, and then removes the rows in a finally block. The
 * message helper builds an unsaved message whose expiration lies the given number of milliseconds
 * from now, so a negative amount gives one already expired. contents reduces a collection of
 * messages to a sorted set of their texts for membership checks. Each test confirms removal
 * afterwards by expecting PumaFinderException on lookup.
 */
package it.norvitra.puma.core;

import static org.junit.Assert.*;

import java.util.*;

import org.junit.Test;

/** Messages and domain servers. */
public class DBMessagesDomainServersTest {

	private final PumaManager pm = PumaManagerFactory.getPumaManager();

	/**
	 * Builds a message that is not yet stored; with -3600000 the expiration is one hour in the
	 * past, which getActiveMessages must leave out.
	 */
	static Message message(String content, long expiresInMillis) throws InterruptedException {
		Thread.sleep(2); // ids are the creation time in milliseconds
		Message m = new Message();
		m.setContent(content);
		m.setExpiration(new Date(System.currentTimeMillis() + expiresInMillis));
		return m;
	}

	/**
	 * Casts each element to Message, so a collection holding anything else throws
	 * ClassCastException; the TreeSet also merges duplicate texts.
	 */
	static Set<String> contents(Collection messages) {
		Set<String> s = new TreeSet<String>();
		for (Object o : messages) {
			s.add(((Message) o).getContent());
		}
		return s;
	}

	@Test
	public void messages() throws Exception {
		Message active = message("active message", 3600000L);
		pm.addMessage(active);
		Message expired = message("expired message", -3600000L);
		pm.addMessage(expired);
		// Cleanup sits in finally so a failed assertion still removes both messages and later runs
		// do not find them.
		try {
			assertEquals("active message", pm.getMessage(active.getId()).getContent());
			assertTrue(contents(pm.getMessages()).containsAll(Arrays.asList("active message", "expired message")));
			Set<String> current = contents(pm.getActiveMessages());
			assertTrue(current.contains("active message"));
			assertFalse(current.contains("expired message"));

			// Moving the expiration an hour ahead along with the new text is what lets the once
			// expired message show up among the active ones.
			expired.setContent("revived message");
			expired.setExpiration(new Date(System.currentTimeMillis() + 3600000L));
			pm.updateMessage(expired);
			assertEquals("revived message", pm.getMessage(expired.getId()).getContent());
			assertTrue(contents(pm.getActiveMessages()).contains("revived message"));
		} finally {
			pm.removeMessage(active.getId());
			pm.removeMessage(expired.getId());
		}
		// Runs after cleanup and outside the finally, so it checks that removeMessage took effect.
		try {
			pm.getMessage(active.getId());
			fail("removed message still found");
		} catch (PumaFinderException expected) {
		}
	}

	@Test
	public void domainServers() throws Exception {
		DomainServer ds = new DomainServer();
		ds.setName("office");
		ds.setPrincipal("cn=admin");
		ds.setCredential("secret");
		ds.setUrl("ldap://localhost:389");
		ds.setContext("dc=office,dc=local");
		ds.setQuery("(sAMAccountName={0})");
		pm.createDomainServer(ds);
		// Lookups go by the name set above, which is also what the listing check searches for.
		try {
			DomainServer got = pm.getDomainServer("office");
			assertEquals("cn=admin", got.getPrincipal());
			assertEquals("ldap://localhost:389", got.getUrl());
			assertNull(got.getUrlSecondary());
			assertEquals("(sAMAccountName={0})", got.getQuery());

			got.setUrl("ldap://localhost:1389");
			got.setUrlSecondary("ldap://localhost:2389");
			got.setContext("dc=branch,dc=local");
			pm.storeDomainServer(got);
			DomainServer stored = pm.getDomainServer("office");
			assertEquals("ldap://localhost:1389", stored.getUrl());
			assertEquals("ldap://localhost:2389", stored.getUrlSecondary());
			assertEquals("dc=branch,dc=local", stored.getContext());

			boolean listed = false;
			for (Object o : pm.getDomainServerList()) {
				listed |= "office".equals(((DomainServer) o).getName());
			}
			assertTrue(listed);
		} finally {
			pm.removeDomainServer(ds);
		}
		try {
			pm.getDomainServer("office");
			fail("removed domain server still found");
		} catch (PumaFinderException expected) {
		}
		// a server without a query would break every domain user's login: it is refused
		ds.setQuery(null);
		// Reuses the removed server with its query cleared; creation must fail with
		// PumaPersistenceException, so this block needs no cleanup.
		try {
			pm.createDomainServer(ds);
			fail("domain server without a query stored");
		} catch (PumaPersistenceException expected) {
		}
	}
}
