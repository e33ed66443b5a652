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
	private static final String[][] VALUES = { { "w8list", "w8a", "W8 A" }, { "w8list", "w8b", "W8 B" },
			{ "w8one", "w8x", "W8 X" }, { "company", "w8c1", "W8 C1" }, { "company", "w8c2", "W8 C2" } };
	private static PumaManager manager;
	private static List messages = new ArrayList();

	@BeforeClass
	public static void setUpClass() throws Exception {
		manager = PumaManagerFactory.getPumaManager();
		for (String dn : new String[] { "w8user", "w8admin" }) {
			User u = new User(manager.getUserAttributes());
			u.setDn(dn);
			u.setPassword("w8pw");
			u.setPasswordExpire(false);
			u.set("company", "w8co");
			manager.createUser(u);
		}
		for (int i = 0; i < VALUES.length; i++) {
			AttributeValue v = new AttributeValue();
			v.setEntity("w8e");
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
		manager.removeUser(manager.getUser("w8user"));
		manager.removeUser(manager.getUser("w8admin"));
		for (String[] v : VALUES)
			manager.removeAttributeValue("w8e", v[0], v[1], "it");
		for (Object m : messages)
			manager.removeMessage(((Message) m).getId());
	}

	private static String page(String user) throws Exception {
		// the board caches the active messages: let it read them again
		Field lastUpdate = MessageBoard.class.getDeclaredField("lastUpdate");
		lastUpdate.setAccessible(true);
		lastUpdate.setLong(MessageBoard.getInstance(), 0);
		return TestWebapp.body(TestWebapp.open("/tags.jsp", user, null));
	}

	private static void addMessage(String content, long expiresIn) throws Exception {
		Message m = new Message();
		m.setContent(content);
		m.setExpiration(new Date(System.currentTimeMillis() + expiresIn));
		manager.addMessage(m);
		messages.add(m);
		Thread.sleep(5); // the id is the time in milliseconds
	}

	@Test
	public void tagsRenderThroughTheTld() throws Exception {
		String page = page("w8user");
		assertEquals(!manager.getActiveMessages().isEmpty(), page.contains("w8present"));

		addMessage("w8msg1", 3600000);
		addMessage("w8msg2", 3600000);
		addMessage("w8gone", -3600000);
		page = page("w8user");
		int blank = page.indexOf("<select class=\"textInput\" style=\"width:200\" style=\"width:100;\" name=\"w8list\">\n"
				+ "<option value=\"\"></option>");
		assertTrue(page, blank >= 0);
		assertTrue(page.indexOf("<option value=\"w8a\">W8 A</option>") > blank);
		assertTrue(page.indexOf("<option value=\"w8b\"selected>W8 B</option>") > page.indexOf("W8 A"));
		assertTrue(page.contains("W8 X\n<input type=\"hidden\" name=\"w8one\" value=\"w8x\">"));
		assertTrue(page.contains("<input type=\"text\" style=\"width:200\" class=\"textInput\" name=\"w8none\" id=\"attribute.w8none\" value=\"w8typed\" size=\"50\">"));
		// not in pumaadmin: the permission column shows the user's own value, locked
		assertTrue(page.contains("w8co\n<input type=\"hidden\" name=\"company\" value=\"w8co\">"));
		assertFalse(page.contains("w8c1"));

		assertTrue(page.indexOf("msg=w8msg2;") < page.indexOf("msg=w8msg1;"));
		assertTrue(page.indexOf("msg=w8msg2;") >= 0);
		assertFalse(page.contains("w8gone"));
		assertTrue(page.contains("w8present"));

		assertTrue(page.contains("<ul class=\"pagination pagination-sm\">\n<li><a href=\"?p=1\">&laquo;</a></li>\n"
				+ "<li><a href=\"?p=1\">w8p1</a></li>\n<li class=\"active\"><a href=\"#\">w8p2</a></li>\n"
				+ "<li><a href=\"?p=3\">&raquo;</a></li>\n</ul>"));
		assertTrue(page.contains("PagerBean not found."));

		page = page("w8admin");
		assertTrue(page.contains("name=\"company\">\n<option value=\"w8c1\">W8 C1</option>"));
		assertFalse(page.contains("value=\"w8co\""));
	}
}
