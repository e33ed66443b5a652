/*
 * Renders webapp/tags.jsp for two users and checks the HTML the tags produce. Setup creates "user"
 * and "admin", both with a company and a division, and five "profile" attribute values in Italian,
 * then starts the webapp. The test adds three messages, one already expired, and records them so
 * teardown can delete them along with the users and values. Each page request first clears the
 * message board's cache, so messages added since the last request appear.
 */
package it.norvitra.puma.taglib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import it.norvitra.puma.TestWebapp;
import it.norvitra.puma.core.AttributeValue;
import it.norvitra.puma.core.Message;
import it.norvitra.puma.core.PumaManager;
import it.norvitra.puma.core.PumaManagerFactory;
import it.norvitra.puma.core.User;
import it.norvitra.puma.plugin.MessageBoard;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/** The tags of META-INF/puma.tld used from webapp/tags.jsp. */
public class TagsTest {
	/**
	 * Each row holds attribute, code and description. The row index becomes the position, so Red
	 * (0) is listed before Blue (1).
	 */
	private static final String[][] VALUES = { { "color", "red", "Red" }, { "color", "blue", "Blue" },
			{ "size", "large", "Large" }, { "company", "acme", "Acme" }, { "company", "globex", "Globex" } };
	private static PumaManager manager;
	/**
	 * Collects every Message added by addMessage, so tearDown can remove each one by its id.
	 */
	private static List messages = new ArrayList();

	@BeforeClass
	public static void setUpClass() throws Exception {
		manager = PumaManagerFactory.getPumaManager();
		for (String dn : new String[] { "user", "admin" }) {
			User u = new User(manager.getUserAttributes());
			u.setDn(dn);
			u.setPassword("pw");
			u.setPasswordExpire(false);
			// The quotes and the ampersand let the test check that the locked value is
			// HTML-escaped.
			u.set("company", "umbrella \"R&D\"");
			u.set("division", "sales");
			manager.createUser(u);
		}
		for (int i = 0; i < VALUES.length; i++) {
			AttributeValue v = new AttributeValue();
			v.setEntity("profile");
			v.setAttribute(VALUES[i][0]);
			v.setCode(VALUES[i][1]);
			v.setDescription(VALUES[i][2]);
			v.setLanguage("it");
			v.setPosition(i);
			manager.createAttributeValue(v);
		}
		TestWebapp.start();
	}

	@AfterClass
	public static void tearDownClass() throws Exception {
		TestWebapp.stop();
		manager.removeUser(manager.getUser("user"));
		manager.removeUser(manager.getUser("admin"));
		for (String[] v : VALUES)
			manager.removeAttributeValue("profile", v[0], v[1], "it");
		for (Object m : messages)
			manager.removeMessage(((Message) m).getId());
	}

	private static String page(String user) throws Exception {
		// the board caches the active messages: let it read them again
		Field lastUpdate = MessageBoard.class.getDeclaredField("lastUpdate");
		lastUpdate.setAccessible(true);
		lastUpdate.setLong(MessageBoard.getInstance(), 0);
		// Opens the page without a session cookie and returns the body as a string.
		return TestWebapp.body(TestWebapp.open("/tags.jsp", user, null));
	}

	private static void addMessage(String content, long expiresIn) throws Exception {
		Message m = new Message();
		m.setContent(content);
		// A negative expiresIn gives a message that is already past: -3600000 ms is one hour ago,
		// so "old news" is not active.
		m.setExpiration(new Date(System.currentTimeMillis() + expiresIn));
		manager.addMessage(m);
		messages.add(m);
		Thread.sleep(5); // the id is the time in milliseconds
	}

	@Test
	public void tagsRenderThroughTheTld() throws Exception {
		String page = page("user");
		// Messages already in the database decide this first check, so it is compared with
		// getActiveMessages rather than a fixed answer.
		assertEquals(!manager.getActiveMessages().isEmpty(), page.contains("messages present"));

		addMessage("first news", 3600000);
		addMessage("second news", 3600000);
		addMessage("old news", -3600000);
		page = page("user");
		// The color list must start with an empty option, and the option checks that follow are
		// placed after it.
		int blank = page.indexOf("<select class=\"textInput\" style=\"width:200\" style=\"width:100;\" name=\"color\">\n"
				+ "<option value=\"\"></option>");
		assertTrue(page, blank >= 0);
		assertTrue(page.indexOf("<option value=\"red\">Red</option>") > blank);
		// Blue comes after Red because of its higher position. The lack of a space before
		// "selected" matches the markup the tag prints.
		assertTrue(page.indexOf("<option value=\"blue\"selected>Blue</option>") > page.indexOf("Red"));
		assertTrue(page.contains("Large\n<input type=\"hidden\" name=\"size\" value=\"large\">"));
		assertTrue(page.contains("<input type=\"text\" style=\"width:200\" class=\"textInput\" name=\"note\" id=\"attribute.note\" value=\"typed\" size=\"50\">"));
		// with no value the list selects nothing
		assertTrue(page.contains("<option value=\"blue\">Blue</option>"));
		// not in pumaadmin: the permission column shows the user's own value, locked and escaped
		assertTrue(page.contains("umbrella &quot;R&amp;D&quot;\n<input type=\"hidden\" name=\"company\" value=\"umbrella &quot;R&amp;D&quot;\">"));
		assertTrue(page.contains("sales\n<input type=\"hidden\" name=\"division\" value=\"sales\">"));
		// For "user" the company list is replaced by the user's own value, so no option code from
		// the list appears.
		assertFalse(page.contains("acme"));

		// "second news" was added later and so has the larger id, yet it is listed first.
		assertTrue(page.indexOf("msg=second news;") < page.indexOf("msg=first news;"));
		// Without this check, the line above would also pass if "second news" were missing, since
		// indexOf would return -1.
		assertTrue(page.indexOf("msg=second news;") >= 0);
		assertFalse(page.contains("old news"));
		assertTrue(page.contains("messages present"));

		// The pager shows page 2 as active, with previous and next links to pages 1 and 3.
		assertTrue(page.contains("<ul class=\"pagination pagination-sm\">\n<li><a href=\"?p=1\">&laquo;</a></li>\n"
				+ "<li><a href=\"?p=1\">1</a></li>\n<li class=\"active\"><a href=\"#\">2</a></li>\n"
				+ "<li><a href=\"?p=3\">&raquo;</a></li>\n</ul>"));
		// A pager tag given no bean prints this text instead of links.
		assertTrue(page.contains("PagerBean not found."));

		// For admin the company field is a full list of the stored values.
		page = page("admin");
		assertTrue(page.contains("name=\"company\">\n<option value=\"acme\">Acme</option>"));
		// admin's fields are open, and a reused tag keeps no value of the previous request
		assertFalse(page.contains("umbrella"));
		assertFalse(page.contains("sales"));
	}
}
