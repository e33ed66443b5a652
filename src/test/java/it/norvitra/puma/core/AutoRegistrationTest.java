/*
 * Tests self-registration end to end with a GreenMail SMTP server on a free localhost port.
 * autoRegistration stores a disabled user and a ticket and mails the validation link, and
 * autoValidate enables the user and consumes the ticket. A failed mail leaves neither the user nor
 * the ticket behind. setUp saves the settings in KEYS and points mail.smtpport and
 * mail.validate.url at the test server and link; tearDown puts the saved values back. The mail
 * text comes from resource bundles when user.autoregistration.enableftl is false and from
 * templates when it is true.
 */
package it.norvitra.puma.core;

import static org.junit.Assert.*;

import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.GreenMailUtil;
import com.icegreen.greenmail.util.ServerSetup;

import java.net.ServerSocket;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.mail.MessagingException;
import javax.mail.internet.MimeMessage;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/** Self-registration, validation tickets and templated mail, received by GreenMail. */
public class AutoRegistrationTest {

	private static final String[] KEYS = { "mail.smtpport", "user.autoregistration.enableftl", "mail.validate.url" };
	private DBPumaManager manager;
	private GreenMail greenMail;
	private Map saved = new HashMap();

	@Before
	public void setUp() {
		manager = (DBPumaManager) PumaManagerFactory.getPumaManager();
		for (String k : KEYS) {
			saved.put(k, manager.getEnviorment().get(k));
		}
		// Port 0 lets GreenMail take a free port, which is then written into mail.smtpport so that
		// the manager sends to it.
		greenMail = new GreenMail(new ServerSetup(0, "localhost", ServerSetup.PROTOCOL_SMTP));
		greenMail.start();
		manager.getEnviorment().put("mail.smtpport", String.valueOf(greenMail.getSmtp().getPort()));
		manager.getEnviorment().put("mail.validate.url", "http://localhost/validate?");
	}

	@After
	public void tearDown() {
		greenMail.stop();
		manager.getEnviorment().putAll(saved);
	}

	private User user(String dn, String language) {
		User u = new User(manager.getUserAttributes());
		u.setDn(dn);
		u.setFullName(dn);
		u.setPassword("pw-" + dn);
		u.set("email", dn + "@localhost");
		u.set("language", language);
		return u;
	}

	/**
	 * Counts a user's t_userticket rows over a separate JDBC connection built from the manager's
	 * jdbc settings.
	 */
	private int ticketsOf(String dn) throws Exception {
		Map env = manager.getEnviorment();
		Connection con = DriverManager.getConnection((String) env.get("jdbc.url"), (String) env.get("jdbc.user"),
				(String) env.get("jdbc.password"));
		try {
			ResultSet rs = con.createStatement().executeQuery("SELECT COUNT(*) FROM t_userticket WHERE userid = '" + dn + "'");
			rs.next();
			return rs.getInt(1);
		} finally {
			con.close();
		}
	}

	/**
	 * A user counts as not stored when getUser throws PumaFinderException, and its ticket count
	 * must also be zero, so the registration left nothing behind.
	 */
	private void assertNotStored(String dn) throws Exception {
		try {
			manager.getUser(dn);
			fail("user " + dn + " stored");
		} catch (PumaFinderException expected) {
		}
		assertEquals(0, ticketsOf(dn));
	}

	/**
	 * Returns a port that was free a moment ago and is now closed, so sending mail there fails
	 * with a refused connection.
	 */
	private static int closedPort() throws Exception {
		ServerSocket s = new ServerSocket(0);
		int port = s.getLocalPort();
		s.close();
		return port;
	}

	@Test
	public void bundleMailRegistersDisabledUserAndValidatesOnce() throws Exception {
		manager.getEnviorment().put("user.autoregistration.enableftl", "false");
		manager.autoRegistration(user("registrant", null), Locale.ENGLISH);
		assertTrue(manager.getUser("registrant").isDisabled());
		MimeMessage[] mails = greenMail.getReceivedMessages();
		assertEquals(1, mails.length);
		assertEquals("registrant@localhost", mails[0].getAllRecipients()[0].toString());
		assertEquals("Your registration", mails[0].getSubject());
		String body = GreenMailUtil.getBody(mails[0]);
		// The English bundle text names the user and the plain password. The link is
		// mail.validate.url followed by ticket= and the number, which the pattern extracts for
		// validation.
		assertTrue(body, body.startsWith("Welcome registrant, your password is pw-registrant."));
		Matcher m = Pattern.compile("http://localhost/validate\\?ticket=(\\d+)").matcher(body);
		assertTrue(body, m.find());
		int ticket = Integer.parseInt(m.group(1));
		assertEquals("registrant", manager.getUserTicket(ticket).getUserId());

		assertTrue(manager.autoValidate(ticket));
		assertFalse(manager.getUser("registrant").isDisabled());
		// A second validation of the same ticket fails because the first one removed it, as the
		// zero count then confirms.
		assertFalse(manager.autoValidate(ticket));
		assertEquals(0, ticketsOf("registrant"));

		// resources/custom_zz overrides the subject; the body still comes from resources/application
		manager.autoRegistration(user("localized", null), new Locale("zz"));
		mails = greenMail.getReceivedMessages();
		assertEquals("Custom registration", mails[1].getSubject());
		assertTrue(GreenMailUtil.getBody(mails[1]).startsWith("Welcome localized, your password is pw-localized."));

		// nothing listens: the mail fails and neither the ticket nor the user stays
		manager.getEnviorment().put("mail.smtpport", String.valueOf(closedPort()));
		// With bundle mail the send failure reaches the caller as MessagingException; in the
		// template test it arrives as PumaPersistenceException.
		try {
			manager.autoRegistration(user("unsent", null), Locale.ENGLISH);
			fail();
		} catch (MessagingException expected) {
		}
		assertNotStored("unsent");
	}

	@Test
	public void templateMailUsesLanguageVariant() throws Exception {
		manager.getEnviorment().put("user.autoregistration.enableftl", "true");
		// The user's language column, not the Locale argument, picks the template variant: "zz"
		// gets the variant with the Italian text although both calls pass English.
		manager.autoRegistration(user("italian", "zz"), Locale.ENGLISH);
		manager.autoRegistration(user("english", null), Locale.ENGLISH);
		MimeMessage[] mails = greenMail.getReceivedMessages();
		assertEquals(2, mails.length);
		assertEquals("Registrazione", mails[0].getSubject());
		assertTrue(GreenMailUtil.getBody(mails[0]).contains("Benvenuto italian, ticket "));
		assertEquals("english@localhost", mails[1].getAllRecipients()[0].toString());
		assertEquals("Your registration", mails[1].getSubject());
		String body = GreenMailUtil.getBody(mails[1]);
		assertTrue(body, body.contains("Welcome english,<br>your password is pw-english."));
		assertTrue(manager.getUser("english").isDisabled());
		assertEquals(1, ticketsOf("english"));

		manager.getEnviorment().put("mail.smtpport", String.valueOf(closedPort()));
		try {
			manager.autoRegistration(user("unmailed", null), Locale.ENGLISH);
			fail();
		} catch (PumaPersistenceException expected) {
		}
		assertNotStored("unmailed");
	}

	@Test
	public void expiredAndUnknownTicketsDoNotValidate() throws Exception {
		manager.createUser(user("ticketholder", null));
		UserTicket expired = new UserTicket();
		expired.setTicket(1600601);
		expired.setUserId("ticketholder");
		expired.setExpirationdate(new Date(System.currentTimeMillis() - 60000));
		UserTicket valid = new UserTicket();
		valid.setTicket(1600602);
		valid.setUserId("ticketholder");
		valid.setExpirationdate(new Date(System.currentTimeMillis() + 3600000));
		// Tickets are created directly with fixed numbers. removeTicketExpired must delete only
		// the one that expired a minute ago and keep the one valid for an hour.
		manager.createUserTicket(expired);
		manager.createUserTicket(valid);
		manager.removeTicketExpired();
		assertEquals("ticketholder", manager.getUserTicket(1600602).getUserId());
		assertEquals(1, ticketsOf("ticketholder"));

		// The expired ticket is inserted again so that autoValidate itself meets an expired
		// ticket; 1600699 was never created.
		manager.createUserTicket(expired);
		assertFalse(manager.autoValidate(1600601));
		assertFalse(manager.autoValidate(1600699));
		manager.removeUserTicket(1600602);
		assertEquals(0, ticketsOf("ticketholder"));
	}

	@Test
	public void sendEmailSendsTemplateToUserEmail() throws Exception {
		manager.createUser(user("recipient", null));
		Map<String, Object> model = new HashMap<String, Object>();
		model.put("username", "recipient");
		model.put("password", "x");
		model.put("validation", "7");
		// The mail reaches the address in the stored user's email attribute, so the user is
		// created first; the model supplies the template's username, password and validation
		// values.
		DBPumaManager.sendEmail("recipient", "AutoRegistration.ftl", model);
		MimeMessage[] mails = greenMail.getReceivedMessages();
		assertEquals(1, mails.length);
		assertEquals("recipient@localhost", mails[0].getAllRecipients()[0].toString());
		assertTrue(GreenMailUtil.getBody(mails[0]).contains("Your validation ticket is 7."));
	}
}
