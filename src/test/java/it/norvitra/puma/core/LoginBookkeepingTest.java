/*
 * Checks, through the manager and the set, user and sql helpers of AuthTestSupport, that password
 * checks update the login counter, the last login and the access history, and that repeated wrong
 * passwords lock a user. The lock test starts a GreenMail SMTP server on a free port and points
 * the mail settings at it before any failure, so the lock mail can be read back. stopMail shuts
 * that server down after each test. Elapsed time is simulated by rewriting createdate in
 * t_accesshistory rather than by waiting.
 */
package it.norvitra.puma.core;

import static org.junit.Assert.*;

import java.net.ServerSocket;
import java.sql.Timestamp;

import javax.mail.internet.MimeMessage;

import org.junit.After;
import org.junit.Test;

import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.GreenMailUtil;
import com.icegreen.greenmail.util.ServerSetup;

/** Login counter, last login, access history, lock after too many wrong passwords. */
public class LoginBookkeepingTest extends AuthTestSupport {
	/**
	 * Only the lock test creates a server; in the other test it stays null, which is why stopMail
	 * checks for null.
	 */
	private GreenMail greenMail;

	@After
	public void stopMail() {
		if (greenMail != null)
			greenMail.stop();
	}

	/**
	 * Counts one user's history rows with the given outcome: 1 for a successful check and 0 for a
	 * failed one, as the assertions below use them.
	 */
	private int history(String dn, int success) throws Exception {
		return sql("SELECT COUNT(*) FROM t_accesshistory WHERE username = ? AND success = ?", dn, success);
	}

	@Test
	public void checkUserAndUpdateCountsLoginsAndHistory() throws Exception {
		set("accesshistory.enabled", "true");
		user("book1", "Secret", null);
		assertTrue(manager.checkUserAndUpdate("book1", "Secret"));
		assertTrue(manager.checkUserAndUpdateWithFeedback("book1", "Secret", "localhost"));
		// Both successful checks count, the one with a host and the one without, so the counter
		// ends at 2 with two success rows, while the wrong password adds one failure row and no
		// login.
		assertFalse(manager.checkUserAndUpdate("book1", "Wrong", "localhost"));

		User user = manager.getUser("book1");
		assertEquals(2, user.getLoginCounter());
		assertNotNull(user.getLastLogin());
		assertEquals(2, history("book1", 1));
		assertEquals(1, history("book1", 0));
	}

	@Test
	public void lockAfterMaxFailuresMailsAdministratorAndReenablesAfterInterval() throws Exception {
		// Binding port 0 lets the system pick a free port, which is closed at once so that
		// GreenMail can bind it.
		ServerSocket free = new ServerSocket(0);
		int port = free.getLocalPort();
		free.close();
		greenMail = new GreenMail(new ServerSetup(port, "localhost", ServerSetup.PROTOCOL_SMTP));
		greenMail.start();
		set("mail.smtphost", "localhost");
		set("mail.smtpport", String.valueOf(port));
		set("accesshistory.enabled", "true");
		set("password.chance.max", "3");
		set("password.chance.interval", "30");
		user("lock1", "Secret", null);

		// With password.chance.max at 3, the first two failures leave the user enabled; the third,
		// made through the feedback variant, is the one that locks.
		assertFalse(manager.checkUserAndUpdate("lock1", "Wrong", "localhost"));
		assertFalse(manager.checkUserAndUpdate("lock1", "Wrong", "localhost"));
		assertFalse(manager.getUser("lock1").isDisabled());
		try {
			manager.checkUserAndUpdateWithFeedback("lock1", "Wrong", "localhost");
			fail("wrong password accepted");
		} catch (PumaAuthException e) {
			// The feedback variant reports the locking failure as an invalid-credentials reason,
			// not as a lock.
			assertEquals(PumaAuthException.AUTH_PUMA_INVALID, e.getReasonBundle());
		}
		User user = manager.getUser("lock1");
		assertTrue(user.isDisabled());
		assertEquals(DisabledReason.TOO_MANY_WRONG_PASSWORD, user.getDisabledReasonEnum());

		// Waits up to 5000 ms for one message instead of reading the inbox at once.
		assertTrue(greenMail.waitForIncomingEmail(5000, 1));
		MimeMessage mail = greenMail.getReceivedMessages()[0];
		// The single mail goes to administrator@localhost, is titled User locked and names the
		// locked user in its body.
		assertEquals("administrator@localhost", mail.getAllRecipients()[0].toString());
		assertEquals("User locked", mail.getSubject());
		assertTrue(GreenMailUtil.getBody(mail).contains("lock1"));
		// with the mail turned off a lock sends none
		set("password.chance.sendmail.enabled", "false");
		user("lock2", "Secret", null);
		for (int i = 0; i < 3; i++)
			assertFalse(manager.checkUserAndUpdate("lock2", "Wrong", "localhost"));
		assertTrue(manager.getUser("lock2").isDisabled());
		// Still one message in total, so locking lock2 sent none.
		assertEquals(1, greenMail.getReceivedMessages().length);

		// still locked within the interval, even with the right password
		assertFalse(manager.checkUserAndUpdate("lock1", "Secret", "localhost"));
		// once the failures are older than password.chance.interval the user is enabled again
		sql("UPDATE t_accesshistory SET createdate = ? WHERE username = ?",
				new Timestamp(System.currentTimeMillis() - 31 * 60 * 1000L), "lock1");
		// The history rows were back-dated 31 minutes against an interval of 30, so the earlier
		// failures no longer count, and the right password both succeeds and lifts the lock.
		assertTrue(manager.checkUserAndUpdate("lock1", "Secret", "localhost"));
		user = manager.getUser("lock1");
		assertFalse(user.isDisabled());
		// Enabling resets the reason to NONE as well as the disabled flag.
		assertEquals(DisabledReason.NONE, user.getDisabledReasonEnum());
	}
}
