package it.norvitra.puma.plugin;

import static org.junit.Assert.assertEquals;

import it.norvitra.puma.TestWebapp;
import it.norvitra.puma.core.PumaManager;
import it.norvitra.puma.core.PumaManagerFactory;
import it.norvitra.puma.core.User;

import java.net.HttpURLConnection;
import java.net.URLEncoder;
import java.util.Map;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

public class SecurityFilterTest {
	private static PumaManager manager;
	private Object expiration;

	@BeforeClass
	public static void setUpClass() throws Exception {
		manager = PumaManagerFactory.getPumaManager();
		// w8old changed the password in 1970, w8ok now; both passwords can expire
		for (String dn : new String[] { "w8old", "w8ok" }) {
			User u = new User(manager.getUserAttributes());
			u.setDn(dn);
			u.setPassword("w8pw");
			u.setForceChangePassword(dn.equals("w8old"));
			manager.createUser(u);
		}
		TestWebapp.start();
	}

	@AfterClass
	public static void tearDownClass() throws Exception {
		TestWebapp.stop();
		manager.removeUser(manager.getUser("w8old"));
		manager.removeUser(manager.getUser("w8ok"));
	}

	@Before
	public void setUp() {
		expiration = manager.getEnviorment().put("password.expiration", "30");
	}

	@After
	public void tearDown() {
		manager.getEnviorment().put("password.expiration", expiration);
	}

	@Test
	public void expiredPasswordIsRedirectedValidOneCheckedOncePerSession() throws Exception {
		HttpURLConnection c = TestWebapp.open("/json", "w8old", null);
		assertEquals(302, c.getResponseCode());
		String returnURL = URLEncoder.encode(TestWebapp.url("/json"), "UTF-8");
		assertEquals("/change?returnURL=" + returnURL + "&filter=no", c.getHeaderField("Location"));
		assertEquals(200, TestWebapp.open("/json?filter=no", "w8old", null).getResponseCode());

		c = TestWebapp.open("/json", "w8ok", null);
		assertEquals(200, c.getResponseCode());
		String session = c.getHeaderField("Set-Cookie").split(";")[0];
		// with no days of validity w8ok's password has expired too, but its session was checked
		manager.getEnviorment().put("password.expiration", "0");
		assertEquals(302, TestWebapp.open("/json", "w8ok", null).getResponseCode());
		assertEquals(200, TestWebapp.open("/json", "w8ok", session).getResponseCode());
	}
}
