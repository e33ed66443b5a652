/*
 * Covers changePassword and its refusals, expiry and minimum-duration checks, editability and
 * newPassword, using the manager and helpers of AuthTestSupport. Refusals are compared with the
 * texts in resources/application, so the tests follow that bundle rather than fixed strings.
 * passwordChangedDaysAgo back-dates passwordchanged to simulate elapsed days.
 */
package it.norvitra.puma.core;

import static org.junit.Assert.*;

import java.sql.Timestamp;
import java.util.Locale;
import java.util.ResourceBundle;

import org.junit.Test;

/** Changing, expiring and reading passwords. */
public class PasswordTest extends AuthTestSupport {
	private final ResourceBundle bundle = ResourceBundle.getBundle("resources/application");

	/**
	 * Returns null when the change goes through and the exception message when it is refused, so
	 * each case is a single assertEquals.
	 */
	private String refusal(String dn, String oldPassword, String new1, String new2) throws Exception {
		try {
			manager.changePassword(dn, oldPassword, new1, new2, Locale.ENGLISH);
			return null;
		} catch (PumaPersistenceException e) {
			return e.getMessage();
		}
	}

	private void passwordChangedDaysAgo(String dn, int days) throws Exception {
		// days is multiplied with 24L first, so the milliseconds are computed as a long; 40 days,
		// for example, would overflow an int.
		sql("UPDATE t_user SET passwordchanged = ? WHERE uid = ?",
				new Timestamp(System.currentTimeMillis() - days * 24L * 3600 * 1000), dn);
	}

	@Test
	public void changePasswordReplacesTheDigest() throws Exception {
		user("pwd1", "Old1", null);
		manager.changePassword("pwd1", "Old1", "New1", "New1");
		assertTrue(manager.checkUser("pwd1", "New1"));
		assertFalse(manager.checkUser("pwd1", "Old1"));
		// The stored value is the SHA-256 digest of the new password as PasswordEncoder produces
		// it.
		assertEquals(PasswordEncoder.digest("New1", "SHA-256"), manager.getHashedPassword("pwd1"));
		try {
			manager.getHashedPassword("nobody");
			fail("unknown user has a password");
		} catch (PumaFinderException expected) {
		}
	}

	@Test
	public void changePasswordRefusals() throws Exception {
		user("pwd2", "First1", null);
		assertEquals(bundle.getString("changepassword.checkoldpassword"), refusal("pwd2", "Bad", "Next1", "Next1"));
		assertEquals(bundle.getString("changepassword.newpasswordnotequal"), refusal("pwd2", "First1", "Next1", "Next2"));
		set("password.checkExpression", "[A-Za-z0-9]+[0-9]");
		// Next has no trailing digit, so it fails the pattern even though both entries agree.
		assertEquals(bundle.getString("changepassword.passwordpattern"), refusal("pwd2", "First1", "Next", "Next"));

		set("passwordhistory.enabled", "true");
		set("password.differentfromlast", "3");
		// Lower-case next1 still matches the pattern set above, so this change is accepted.
		assertNull(refusal("pwd2", "First1", "next1", "next1"));
		// The current next1 and the earlier First1 are both among the last 3 passwords, so each is
		// refused.
		assertEquals(bundle.getString("changepassword.newpassworddifferentfromlast"), refusal("pwd2", "next1", "next1", "next1"));
		assertEquals(bundle.getString("changepassword.newpassworddifferentfromlast"), refusal("pwd2", "next1", "First1", "First1"));
		set("password.minduration", "1");
		// The change to next1 has just happened, so a minimum of 1 day refuses this one; the
		// message is built from the number rather than taken from the bundle.
		assertEquals("Password cannot be changed before 1 days", refusal("pwd2", "next1", "third3", "third3"));
		// The refused change left next1 in place.
		assertTrue(manager.checkUser("pwd2", "next1"));
	}

	@Test
	public void expiryMinDurationEditableAndNewPassword() throws Exception {
		user("pwd3", "Secret", null);
		// pwd4 is created with dom as its third argument, and below its password neither expires
		// nor is editable.
		user("pwd4", "Secret", "dom");
		set("password.expiration", "30");
		set("password.minduration", "2");
		assertFalse(manager.hasPasswordExpired("pwd3"));
		assertFalse(manager.hasPasswordReachedMinDuration("pwd3"));
		// 40 days is past both the 30-day expiration and the 2-day minimum.
		passwordChangedDaysAgo("pwd3", 40);
		passwordChangedDaysAgo("pwd4", 40);
		assertTrue(manager.hasPasswordExpired("pwd3"));
		assertTrue(manager.hasPasswordReachedMinDuration("pwd3"));
		assertFalse(manager.hasPasswordExpired("pwd4"));
		assertFalse(manager.hasPasswordExpired("administrator"));

		assertTrue(manager.isPasswordEditable("pwd3"));
		assertFalse(manager.isPasswordEditable("pwd4"));

		manager.newPassword("pwd3", "Fresh1", "Fresh1");
		assertTrue(manager.checkUser("pwd3", "Fresh1"));
		// newPassword takes no old password, and the new password also starts a fresh expiry
		// period.
		assertFalse(manager.hasPasswordExpired("pwd3"));
	}
}
