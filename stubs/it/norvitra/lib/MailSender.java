/*
 * Stand-in for the maker's library class of the same name, which can't be had: sends a mail
 * through JavaMail with the two static send overloads that this project calls.
 */
package it.norvitra.lib;

import java.util.Properties;

import javax.mail.Message;
import javax.mail.MessagingException;
import javax.mail.Session;
import javax.mail.Transport;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeMessage;

public class MailSender {

	/**
	 * charset is a content type parameter such as "charset=utf-8"; contentType defaults to
	 * text/plain. The callers pass no attachments and no reply-to address, so those are not sent.
	 */
	public static void send(String host, int port, String[] to, String[] cc, String[] bcc, String from,
			String subject, String body, String charset, String[] filenames, String user, String password,
			String contentType, String replyTo, boolean useSmtpsProtocol) throws MessagingException {
		send(host, port, to, cc, bcc, from, subject, body, contentType, charset, filenames, user, password,
				replyTo, useSmtpsProtocol, null);
	}

	public static void send(String host, int port, String[] to, String[] cc, String[] bcc, String from,
			String subject, String body, String contentType, String charset, String[] filenames, String user,
			String password, String replyTo, boolean useSmtpsProtocol, Properties otherProps)
			throws MessagingException {
		String protocol = useSmtpsProtocol ? "smtps" : "smtp";
		Properties props = new Properties();
		if (otherProps != null) {
			props.putAll(otherProps);
		}
		props.put("mail." + protocol + ".host", host);
		props.put("mail." + protocol + ".port", String.valueOf(port));
		boolean auth = user != null && user.length() > 0;
		props.put("mail." + protocol + ".auth", String.valueOf(auth));
		Session session = Session.getInstance(props);

		MimeMessage message = new MimeMessage(session);
		message.setFrom(new InternetAddress(from));
		addRecipients(message, Message.RecipientType.TO, to);
		addRecipients(message, Message.RecipientType.CC, cc);
		addRecipients(message, Message.RecipientType.BCC, bcc);
		message.setSubject(subject, "utf-8");

		String type = contentType == null ? "text/plain" : contentType;
		message.setContent(body, type + "; " + (charset == null ? "charset=utf-8" : charset));

		Transport transport = session.getTransport(protocol);
		try {
			if (auth) {
				transport.connect(host, port, user, password);
			} else {
				transport.connect(host, port, null, null);
			}
			transport.sendMessage(message, message.getAllRecipients());
		} finally {
			transport.close();
		}
	}

	private static void addRecipients(MimeMessage message, Message.RecipientType type, String[] addresses)
			throws MessagingException {
		if (addresses == null) {
			return;
		}
		for (int i = 0; i < addresses.length; i++) {
			if (addresses[i] != null && addresses[i].trim().length() > 0) {
				message.addRecipient(type, new InternetAddress(addresses[i].trim()));
			}
		}
	}
}
