/*
 * Shares one lazily created instance that posts messages through the Puma manager and serves the
 * active-message list from a time-based cache. The cache interval comes from the manager
 * environment, and the lock object guards both instance creation and cache refresh.
 */
package it.norvitra.puma.plugin;

import it.norvitra.puma.core.Message;
import it.norvitra.puma.core.PumaManagerFactory;
import it.norvitra.puma.core.PumaPersistenceException;

import java.util.Collection;
import java.util.Map;

/**
 * 
 * Il vantaggio di questo plugin assume significato se viene utilizzato da una applicazione. 
 * Si potr√† infatti utilizzare il tag message-board, che visualizza sulla pagina i messaggi attivi.
 * 
 */

public class MessageBoard {
	
	private static Object synchro = new Object();
	/**
	 * volatile lets the unsynchronized first null check in getInstance see a fully constructed
	 * instance.
	 */
	private static volatile MessageBoard messageBoard;
	
	private Collection messages;
	private long lastUpdate = 0;
	private long cacheInterval;
	
	
	private MessageBoard() {
		Map pumaEnviorments = PumaManagerFactory.getPumaManager().getEnviorment();
		try {
			// The setting is in seconds, so "30" gives 30000 ms; a missing or non-numeric value
			// makes parsing throw, which falls back to 10000 ms.
			cacheInterval = Long.parseLong((String)pumaEnviorments.get("message.cacheinterval"));
			cacheInterval = cacheInterval * 1000;
		} catch (Exception e) {
			cacheInterval = 10000;
		}
	}

	public static MessageBoard getInstance() {
		if (messageBoard == null)
			synchronized(synchro) {
				if (messageBoard == null)
					messageBoard = new MessageBoard();
		}
		return messageBoard;
	}
	
	public boolean sendMessage(Message message) {
		try {
			PumaManagerFactory.getPumaManager().addMessage(message);
			return true;
		} catch (PumaPersistenceException e) {
		}
		// false means the manager rejected the write with PumaPersistenceException.
		return false;
	}
	public Collection getActiveMessages() {
		long current = System.currentTimeMillis();
		// lastUpdate starts at 0, so the first call loads the list; the check is repeated inside
		// the lock so threads that waited on it do not reload again.
		if (current - lastUpdate > cacheInterval) {
			synchronized(synchro) {
				if (current - lastUpdate > cacheInterval) {
					messages = PumaManagerFactory.getPumaManager().getActiveMessages();
					lastUpdate = System.currentTimeMillis();
				}
			}
		}
		return this.messages;
	}
	public Collection getMessages() {
		return PumaManagerFactory.getPumaManager().getMessages();
	}
}
