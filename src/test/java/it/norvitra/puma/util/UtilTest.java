/*
 * Starts the test webapp for the class and checks the JSON servlet's response along with the
 * password generator.
 */
package it.norvitra.puma.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import it.norvitra.puma.TestWebapp;

import java.net.HttpURLConnection;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

public class UtilTest {

	@BeforeClass
	public static void setUpClass() throws Exception {
		TestWebapp.start();
	}

	@AfterClass
	public static void tearDownClass() throws Exception {
		TestWebapp.stop();
	}

	@Test
	public void jsonObjectIsSentWithoutClass() throws Exception {
		// filter=no: the security filter lets the request through without a user in the database
		HttpURLConnection c = TestWebapp.open("/json?filter=no", "user", null);
		assertEquals(200, c.getResponseCode());
		assertTrue(c.getContentType().startsWith("application/json"));
		// Whitespace is stripped so the checks do not depend on how the JSON is laid out.
		String json = TestWebapp.body(c).replaceAll("\\s", "");
		assertTrue(json, json.startsWith("{") && json.contains("\"code\":\"json\""));
		// The accented character must arrive intact through the response encoding.
		assertTrue(json.contains("\"description\":\"caff\u00e8\""));
		assertFalse(json.contains("class"));
	}

	@Test
	public void generatedPasswordHasLengthAndOnlyDigitsAndLetters() {
		String password = PasswordGenerator.generatePassword(200);
		assertEquals(200, password.length());
		assertTrue(password, password.matches("[0-9a-zA-Z]+"));
		// A length of zero gives an empty string rather than an error.
		assertEquals("", PasswordGenerator.generatePassword(0));
	}
}
