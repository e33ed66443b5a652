package it.norvitra.puma.core;

import static org.junit.Assert.*;

import java.sql.Timestamp;
import java.util.Locale;
import java.util.ResourceBundle;

import org.junit.Test;

/** Job 12: changing, expiring and reading passwords. */
public class PasswordTest extends A5Support {
	private final ResourceBundle bundle = ResourceBundle.getBundle("resources/application");

	private String refusal(String dn, String oldPassword, String new1, String new2) throws Exception {
		try {
			manager.changePassword(dn, oldPassword, new1, new2, Locale.ENGLISH);
			return null;
		} catch (PumaPersistenceException e) {
			return e.getMessage();
		}
	}

	private void passwordChangedDaysAgo(String dn, int days) throws Exception {
		sql("UPDATE t_user SET passwordchanged = ? WHERE uid = ?",
				new Timestamp(System.currentTimeMillis() - days * 24L * 3600 * 1000), dn);
	}

	@Test
	public void changePasswordReplacesTheDigest() throws Exception {
		user("a5pwd1", "a5Old1", null);
		manager.changePassword("a5pwd1", "a5Old1", "a5New1", "a5New1");
		assertTrue(manager.checkUser("a5pwd1", "a5New1"));
		assertFalse(manager.checkUser("a5pwd1", "a5Old1"));
		assertEquals(PasswordEncoder.digest("a5New1", "SHA-256"), manager.getHashedPassword("a5pwd1"));
		try {
			manager.getHashedPassword("a5nobody");
			fail("unknown user has a password");
		} catch (PumaFinderException expected) {
		}
	}

	@Test
	public void changePasswordRefusals() throws Exception {
		user("a5pwd2", "a5First1", null);
		assertEquals(bundle.getString("changepassword.checkoldpassword"), refusal("a5pwd2", "a5Bad", "a5Next1", "a5Next1"));
		assertEquals(bundle.getString("changepassword.newpasswordnotequal"), refusal("a5pwd2", "a5First1", "a5Next1", "a5Next2"));
		set("password.checkExpression", "[A-Za-z0-9]+[0-9]");
		assertEquals(bundle.getString("changepassword.passwordpattern"), refusal("a5pwd2", "a5First1", "a5Next", "a5Next"));

		set("passwordhistory.enabled", "true");
		set("password.differentfromlast", "3");
		assertNull(refusal("a5pwd2", "a5First1", "a5next1", "a5next1"));
		assertEquals(bundle.getString("changepassword.newpassworddifferentfromlast"), refusal("a5pwd2", "a5next1", "a5next1", "a5next1"));
		assertEquals(bundle.getString("changepassword.newpassworddifferentfromlast"), refusal("a5pwd2", "a5next1", "a5First1", "a5First1"));
		set("password.minduration", "1");
		assertEquals("Password cannot be changed before 1 days", refusal("a5pwd2", "a5next1", "a5third3", "a5third3"));
		assertTrue(manager.checkUser("a5pwd2", "a5next1"));
	}

	@Test
	public void expiryMinDurationEditableAndNewPassword() throws Exception {
		user("a5pwd3", "a5Secret", null);
		user("a5pwd4", "a5Secret", "a5dom");
		set("password.expiration", "30");
		set("password.minduration", "2");
		assertFalse(manager.hasPasswordExpired("a5pwd3"));
		assertFalse(manager.hasPasswordReachedMinDuration("a5pwd3"));
		passwordChangedDaysAgo("a5pwd3", 40);
		passwordChangedDaysAgo("a5pwd4", 40);
		assertTrue(manager.hasPasswordExpired("a5pwd3"));
		assertTrue(manager.hasPasswordReachedMinDuration("a5pwd3"));
		assertFalse(manager.hasPasswordExpired("a5pwd4"));
		assertFalse(manager.hasPasswordExpired("administrator"));

		assertTrue(manager.isPasswordEditable("a5pwd3"));
		assertFalse(manager.isPasswordEditable("a5pwd4"));

		manager.newPassword("a5pwd3", "a5Fresh1", "a5Fresh1");
		assertTrue(manager.checkUser("a5pwd3", "a5Fresh1"));
		assertFalse(manager.hasPasswordExpired("a5pwd3"));
	}
}
