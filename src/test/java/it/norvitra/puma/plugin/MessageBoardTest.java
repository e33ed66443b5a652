/*
 * Tests MessageBoard with message.cacheinterval set to 1 second. setUp saves the old value and
 * drops the board singleton so that the next getInstance reads the new interval. tearDown restores
 * the value, drops the board again and removes every message sent. The test checks that all stored
 * messages are listed, that only unexpired ones are active, and that a new message appears among
 * the active ones only after the cache interval.
 */
package it.norvitra.puma.plugin;

import static org.junit.Assert.*;

import it.norvitra.puma.core.Message;
import it.norvitra.puma.core.PumaManager;
import it.norvitra.puma.core.PumaManagerFactory;

import java.lang.reflect.Field;
import java.util.*;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/** MessageBoard stores sent messages and caches the active ones for message.cacheinterval seconds. */
public class MessageBoardTest {

	private final PumaManager pm = PumaManagerFactory.getPumaManager();
	private final List<Message> sent = new ArrayList<Message>();
	/**
	 * The previous value of message.cacheinterval, possibly null, put back after the test.
	 */
	private Object interval;

	/** The board is a singleton that reads message.cacheinterval when built: drop it so it is built again. */
	private static void dropBoard() throws Exception {
		Field f = MessageBoard.class.getDeclaredField("messageBoard");
		f.setAccessible(true);
		f.set(null, null);
	}

	@Before
	public void setUp() throws Exception {
		interval = pm.getEnviorment().put("message.cacheinterval", "1");
		dropBoard();
	}

	@After
	public void tearDown() throws Exception {
		pm.getEnviorment().put("message.cacheinterval", interval);
		dropBoard();
		for (Message m : sent) {
			pm.removeMessage(m.getId());
		}
	}

	private Message send(String content, long expiresInMillis) throws Exception {
		// The 2 ms pause keeps two messages sent one after the other from getting the same id.
		Thread.sleep(2); // ids are the creation time in milliseconds
		Message m = new Message();
		m.setContent(content);
		// A negative offset gives a message that has already expired.
		m.setExpiration(new Date(System.currentTimeMillis() + expiresInMillis));
		assertTrue(MessageBoard.getInstance().sendMessage(m));
		sent.add(m);
		return m;
	}

	private static Set<String> contents(Collection messages) {
		Set<String> s = new TreeSet<String>();
		for (Object o : messages) {
			s.add(((Message) o).getContent());
		}
		return s;
	}

	@Test
	public void sendAndCachedActiveMessages() throws Exception {
		MessageBoard board = MessageBoard.getInstance();
		Message first = send("board first", 3600000L);
		send("board expired", -1000L);
		assertEquals("board first", pm.getMessage(first.getId()).getContent());
		// getMessages lists expired messages too.
		assertTrue(contents(board.getMessages()).contains("board expired"));

		Collection active = board.getActiveMessages();
		assertTrue(contents(active).contains("board first"));
		assertFalse(contents(active).contains("board expired"));

		send("board second", 3600000L);
		// The previous call cached the active list, so the new message is missing until the
		// interval passes.
		assertFalse("read again within the cache interval", contents(board.getActiveMessages()).contains("board second"));
		// 1100 ms is just over the 1-second interval.
		Thread.sleep(1100);
		assertTrue("read again after the cache interval", contents(board.getActiveMessages()).contains("board second"));
	}
}
