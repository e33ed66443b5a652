/*
 * Checks the security filter through the running test webapp, with two users created once for the
 * class and removed after the webapp stops. A user flagged to change the password is redirected to
 * the change page, which it can still reach with filter=no. A user whose password was valid when
 * its session began keeps that session even after the allowed age drops to zero days. Each test
 * sets the expiration to 30 and later writes back the value it replaced.
 */
package it.norvitra.puma.plugin;

import static org.junit.Assert.assertEquals;

import it.norvitra.puma.TestWebapp;
import it.norvitra.puma.core.PumaManager;
import it.norvitra.puma.core.PumaManagerFactory;
import it.norvitra.puma.core.User;

import java.net.HttpURLConnection;
import java.net.URLEncoder;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

public class SecurityFilterTest {
	private static PumaManager manager;
	/**
	 * Holds what put returned in setUp, so tearDown can write that value back after the test
	 * changes it.
	 */
	private Object expiration;

	@BeforeClass
	public static void setUpClass() throws Exception {
		manager = PumaManagerFactory.getPumaManager();
		// olduser changed the password in 1970, newuser now; both passwords can expire
		for (String dn : new String[] { "olduser", "newuser" }) {
			User u = new User(manager.getUserAttributes());
			u.setDn(dn);
			u.setPassword("pw");
			u.setForceChangePassword(dn.equals("olduser"));
			manager.createUser(u);
		}
		TestWebapp.start();
	}

	@AfterClass
	public static void tearDownClass() throws Exception {
		TestWebapp.stop();
		manager.removeUser(manager.getUser("olduser"));
		manager.removeUser(manager.getUser("newuser"));
	}

	@Before
	public void setUp() {
		// Runs before each test, so a test that sets the expiration to 0 does not affect the next
		// one.
		expiration = manager.getEnviorment().put("password.expiration", "30");
	}

	@After
	public void tearDown() {
		manager.getEnviorment().put("password.expiration", expiration);
	}

	@Test
	public void expiredPasswordIsRedirectedValidOneCheckedOncePerSession() throws Exception {
		HttpURLConnection c = TestWebapp.open("/json", "olduser", null);
		assertEquals(302, c.getResponseCode());
		// The Location carries the absolute URL of the original request, URL-encoded in UTF-8, as
		// the return address.
		String returnURL = URLEncoder.encode(TestWebapp.url("/json"), "UTF-8");
		assertEquals("/change?returnURL=" + returnURL + "&filter=no", c.getHeaderField("Location"));
		// filter=no lets only the change-password page through
		assertEquals(200, TestWebapp.open("/change?filter=no", "olduser", null).getResponseCode());
		// The same flag on any other path is still redirected.
		assertEquals(302, TestWebapp.open("/json?filter=no", "olduser", null).getResponseCode());

		c = TestWebapp.open("/json", "newuser", null);
		assertEquals(200, c.getResponseCode());
		// Keeps only the name=value part of the cookie, without its attributes, so it can be sent
		// back as a Cookie header.
		String session = c.getHeaderField("Set-Cookie").split(";")[0];
		// with no days of validity newuser's password has expired too, but its session was checked
		manager.getEnviorment().put("password.expiration", "0");
		// A request with no session cookie starts a new session, so the password is checked again.
		assertEquals(302, TestWebapp.open("/json", "newuser", null).getResponseCode());
		assertEquals(200, TestWebapp.open("/json", "newuser", session).getResponseCode());
	}
}
