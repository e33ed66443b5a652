package it.norvitra.puma.core;

import it.norvitra.lib.MailSender;
import java.security.SecureRandom;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.text.MessageFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.Date;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.ResourceBundle;
import java.util.Vector;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.mail.MessagingException;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Database-backed PumaManager. Settings come from the enviorment map as strings, and a flag counts
 * as on only when its value is "true", in any case.
 */
public class DBPumaManager implements PumaManager {

	private static final Log LOG = LogFactory.getLog(DBPumaManager.class);

	protected Map enviorment;

	/**
	 * userTable, userDn and userPassword are pasted into SQL text as table and column names, so
	 * they must hold plain identifiers.
	 */
	protected String userTable;

	protected String userDn;

	protected String userPassword;

	protected String userDisabled;

	protected String userTicketTable;

	/**
	 * Passed to PasswordEncoder.digest so that a new password can be compared with the digests
	 * stored in t_passwordhistory.
	 */
	protected String passwordDigest;

	/**
	 * Returns true when the new password must be refused. With history off, only the old and new
	 * plain passwords are compared.
	 */
	private boolean checkPreviousPassword(String dn, String oldPassword,
			String newPassword) {
		boolean previous = (oldPassword.equals(newPassword));
		String passwordHistory = (String) enviorment
				.get("passwordhistory.enabled");
		if ("true".equalsIgnoreCase(passwordHistory) && !previous) {
			Connection connection = null;
			ResultSet resultSet = null;
			PreparedStatement preparedStatement = null;
			try {
				// password.differentfromlast counts the old password too. For example, 3 checks
				// the old password plus the two newest history rows. 0 checks the whole history,
				// and -1 or 1 checks only the old password.
				int lastDifferentPasswords = Integer.valueOf((String) enviorment
						.get("password.differentfromlast"));
				newPassword = PasswordEncoder.digest(newPassword,
						passwordDigest);
				// The old password was already compared above, so there is no query here.
				if (lastDifferentPasswords == -1
						|| lastDifferentPasswords == 1) {
					return previous;
				} else if (lastDifferentPasswords == 0) {
					StringBuffer sb = new StringBuffer();
					sb.append("SELECT * FROM t_passwordhistory ");
					sb.append("WHERE username = ? and password = ? ");
					connection = getConnection();
					preparedStatement = connection.prepareStatement(sb
							.toString());
					preparedStatement.setString(1, dn);
					preparedStatement.setString(2, newPassword);
					resultSet = preparedStatement.executeQuery();
					if (resultSet.next()) {
						return true;
					}
					return previous;
				} else {
					// One slot of the count is used up by the old password, which was compared
					// before the query.
					lastDifferentPasswords -= 1;
					StringBuffer sb = new StringBuffer();
					sb.append("SELECT * FROM t_passwordhistory ");
					sb.append("WHERE username = ? ");
					sb.append("ORDER BY createdate desc ");
					connection = getConnection();
					preparedStatement = connection.prepareStatement(sb
							.toString());
					preparedStatement.setString(1, dn);
					resultSet = preparedStatement.executeQuery();
					// Rows come newest first. The loop stops at the first match or when the count
					// runs out.
					while (resultSet.next() && lastDifferentPasswords > 0
							&& !previous) {
						String oldPsw = resultSet.getString("password");
						previous = oldPsw.equals(newPassword);
						lastDifferentPasswords -= 1;
					}
					return previous;
				}
			} catch (NullPointerException e) {
				return true;
			} catch (NumberFormatException e) {
				return true;
			} catch (SQLException exception) {
				throw new RuntimeException("Can't check password history",
						exception);
			} finally {
				closeResultSet(resultSet);
				closeStatement(preparedStatement);
				closeConnection(connection);
			}
		} else {
			return previous;
		}

	}

	@Override
	public void changePassword(String dn, String oldPassword,
			String newPassword1, String newPassword2)
			throws PumaFinderException, PumaPersistenceException {
		changePassword(dn, oldPassword, newPassword1, newPassword2, null);
	}

	@Override
	public void changePassword(String dn, String oldPassword,
			String newPassword1, String newPassword2, Locale locale)
			throws PumaFinderException, PumaPersistenceException {
		// A null locale falls back to the default bundle.
		ResourceBundle generalBundle = null;
		if (locale == null)
			generalBundle = ResourceBundle.getBundle("resources/application");
		else
			generalBundle = ResourceBundle.getBundle("resources/application",
					locale);
		if (dn != null && !"".equals(dn)) {
			// check user/password
			if (!checkUser(dn, oldPassword)) {
				throw new PumaPersistenceException(generalBundle
						.getString("changepassword.checkoldpassword"));
			}
			if (newPassword1 != null && !"".equals(newPassword1)) {
				// check confirm password
				if (!newPassword1.equals(newPassword2)) {
					throw new PumaPersistenceException(generalBundle
							.getString("changepassword.newpasswordnotequal"));
				}

				// check password changed after minimum duration
				if (!hasPasswordReachedMinDuration(dn)) {
					throw new PumaPersistenceException(
							"Password cannot be changed before "
									+ enviorment.get("password.minduration")
									+ " days");
				}

				// check different from previous password
				if (checkPreviousPassword(dn, oldPassword, newPassword1)) {
					throw new PumaPersistenceException(
							generalBundle
									.getString("changepassword.newpassworddifferentfromlast"));
				}

				// check password pattern
				String checkExpression = null;
				try {
					checkExpression = (String) enviorment
							.get("password.checkExpression");
				} catch (Exception e) {
					checkExpression = null;
				}

				// matches() needs the whole password to fit the expression, not just a part of it.
				if (checkExpression != null) {
					Pattern pattern = Pattern.compile(checkExpression);
					Matcher matcher = pattern.matcher(newPassword1);
					if (!matcher.matches()) {
						throw new PumaPersistenceException(
								generalBundle
										.getString("changepassword.passwordpattern"));
					}
				}

				// add password to password history
				addPasswordHistory(dn);

				// change password
				User user = getUser(dn);
				user.setPassword(newPassword1);
				user.setPasswordChanged(new Date());
				storeUser(user);
			} else {
				throw new PumaPersistenceException(generalBundle
						.getString("changepassword.newpasswordempty"));
			}
		} else {
			throw new PumaPersistenceException(generalBundle
					.getString("changepassword.userempty"));
		}
	}

	/**
	 * Inserts nothing when no user row has this dn. The history id comes from System.nanoTime().
	 */
	private void addPasswordHistory(String dn) throws PumaPersistenceException {
		String passwordHistory = (String) enviorment
				.get("passwordhistory.enabled");
		if ("true".equalsIgnoreCase(passwordHistory)) {
			Connection con = null;
			PreparedStatement stmt = null;
			try {
				StringBuffer query = new StringBuffer();
				query.append("INSERT INTO t_passwordhistory ");
				query
						.append("(passwordhistoryid, username, password, createdate) ");
				query.append("SELECT ?, " + userDn + ", " + userPassword
						+ ", ? ");
				query.append(" FROM " + userTable);
				query.append(" WHERE " + userDn + " = ? ");

				con = getConnection();
				stmt = con.prepareStatement(query.toString());
				int pos = 1;
				// passwordhistoryid
				stmt.setLong(pos++, System.nanoTime());
				// createdate
				Date today = Calendar.getInstance().getTime();
				stmt.setTimestamp(pos++, new Timestamp(today.getTime()));
				stmt.setString(pos++, dn);

				stmt.executeUpdate();
			} catch (SQLException e) {
				throw new PumaPersistenceException(
						"Can't insert in passwordhistory for dn=" + dn + ".", e);
			} finally {
				closeStatement(stmt);
				closeConnection(con);
			}
		}
	}

	/**
	 * Same steps as changePassword, but without the old-password check or the history comparison.
	 * The outgoing password is still added to the history, and the messages are fixed English
	 * text.
	 */
	@Override
	public void newPassword(String dn, String newPassword1, String newPassword2)
			throws PumaFinderException, PumaPersistenceException {

		if (dn != null && !"".equals(dn)) {

			if (newPassword1 != null && !"".equals(newPassword1)) {
				// check confirm password
				if (!newPassword1.equals(newPassword2)) {
					throw new PumaPersistenceException(
							"New password and confirm password are not equals");
				}

				// check password changed after minimum duration
				if (!hasPasswordReachedMinDuration(dn)) {
					throw new PumaPersistenceException(
							"Password cannot be changed before "
									+ enviorment.get("password.minduration")
									+ " days");
				}

				// check password pattern
				String checkExpression = null;
				try {
					checkExpression = (String) enviorment
							.get("password.checkExpression");
				} catch (Exception e) {
					checkExpression = null;
				}

				if (checkExpression != null) {
					Pattern pattern = Pattern.compile(checkExpression);
					Matcher matcher = pattern.matcher(newPassword1);
					if (!matcher.matches()) {
						throw new PumaPersistenceException(
								"Password is not valid. Check the password policy.");
					}
				}

				// add password to password history
				addPasswordHistory(dn);

				// change password
				User user = getUser(dn);
				user.setPassword(newPassword1);
				user.setPasswordChanged(new Date());
				storeUser(user);
			} else {
				throw new PumaPersistenceException("New password is empty");
			}
		} else {
			throw new PumaPersistenceException("username is empty");
		}
	}

	@Override
	public String getUserDisabledAttribute() {
		return this.userDisabled;
	}

	@Override
	public Collection getActiveMessages() {
		Collection messages = new ArrayList();
		Connection connection = null;
		ResultSet resultSet = null;
		PreparedStatement preparedStatement = null;
		SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMddhhmm");
		try {
			StringBuffer sb = new StringBuffer();
			sb.append("SELECT * FROM t_message ");
			sb.append("WHERE expiration > ? ORDER BY idmessage DESC");
			connection = getConnection();
			preparedStatement = connection.prepareStatement(sb.toString());
			preparedStatement.setTimestamp(1, new Timestamp(System
					.currentTimeMillis()));
			LOG.debug(sdf.format(new Date(System.currentTimeMillis())));
			resultSet = preparedStatement.executeQuery();
			while (resultSet.next()) {
				Message message = new Message(resultSet);
				messages.add(message);
			}
			return messages;
		} catch (SQLException exception) {
			throw new RuntimeException("Can't load messages", exception);
		} finally {
			closeResultSet(resultSet);
			closeStatement(preparedStatement);
			closeConnection(connection);
		}
	}

	@Override
	public Collection getMessages() {
		Collection messages = new Vector();
		Connection connection = null;
		ResultSet resultSet = null;
		PreparedStatement preparedStatement = null;
		try {
			StringBuffer sb = new StringBuffer();
			sb.append("SELECT * FROM t_message ");
			sb.append("ORDER BY idmessage DESC");
			connection = getConnection();
			preparedStatement = connection.prepareStatement(sb.toString());
			resultSet = preparedStatement.executeQuery();
			while (resultSet.next()) {
				Message message = new Message(resultSet);
				messages.add(message);
			}
			return messages;
		} catch (SQLException exception) {
			throw new RuntimeException("Can't load messages", exception);
		} finally {
			closeResultSet(resultSet);
			closeStatement(preparedStatement);
			closeConnection(connection);
		}
	}

	@Override
	public void addMessage(Message message) throws PumaPersistenceException {
		Connection con = null;
		PreparedStatement stmt = null;
		try {
			StringBuffer query = new StringBuffer();
			query.append("INSERT INTO t_message(idmessage, content, expiration) ");
			query.append("VALUES (?, ?, ?)");
			// Any id already set on the message is replaced. The caller's object carries the new
			// id afterwards. The expiration must be set, or getTime() fails.
			message.setId(System.currentTimeMillis());
			con = getConnection();
			stmt = con.prepareStatement(query.toString());
			stmt.setLong(1, message.getId());
			stmt.setString(2, message.getContent());
			stmt.setTimestamp(3, new Timestamp(message.getExpiration()
					.getTime()));
			stmt.executeUpdate();
		} catch (SQLException e) {
			throw new PumaPersistenceException("Can't add message: "
					+ message.getContent() + ".", e);
		} finally {
			closeStatement(stmt);
			closeConnection(con);
		}
	}

	@Override
	public void removeMessage(long id) throws PumaPersistenceException {
		Connection con = null;
		PreparedStatement stmt = null;
		try {
			StringBuffer query = new StringBuffer();
			query.append("DELETE FROM t_message");
			query.append(" WHERE idmessage = ?");
			con = getConnection();
			stmt = con.prepareStatement(query.toString());
			stmt.setLong(1, id);
			stmt.executeUpdate();
		} catch (SQLException e) {
			throw new PumaPersistenceException("Can't remove message with id "
					+ id + ".", e);
		} finally {
			closeStatement(stmt);
			closeConnection(con);
		}

	}

	/**
	 * Matches on id only. If no row has that id, nothing is changed and nothing is reported.
	 */
	@Override
	public void updateMessage(Message message) throws PumaPersistenceException {
		Connection con = null;
		PreparedStatement stmt = null;
		try {
			StringBuffer query = new StringBuffer();
			query
					.append("UPDATE t_message SET content = ?, expiration = ? ");
			query.append("WHERE idmessage = ?");
			con = getConnection();
			stmt = con.prepareStatement(query.toString());
			stmt.setString(1, message.getContent());
			stmt.setTimestamp(2, new Timestamp(message.getExpiration()
					.getTime()));
			stmt.setLong(3, message.getId());
			stmt.executeUpdate();
		} catch (SQLException e) {
			throw new PumaPersistenceException("Can't add message: "
					+ message.getContent() + ".", e);
		} finally {
			closeStatement(stmt);
			closeConnection(con);
		}

	}

	@Override
	public Message getMessage(long id) throws PumaFinderException {
		Connection connection = null;
		ResultSet resultSet = null;
		PreparedStatement preparedStatement = null;
		try {
			StringBuffer sb = new StringBuffer();
			sb.append("SELECT * FROM t_message ");
			sb.append("WHERE idmessage = ? ");
			connection = getConnection();
			preparedStatement = connection.prepareStatement(sb.toString());
			preparedStatement.setLong(1, id);
			resultSet = preparedStatement.executeQuery();
			if (resultSet.next()) {
				Message message = new Message(resultSet);
				return message;
			}
			// A missing message raises PumaFinderException, while a database failure becomes a
			// RuntimeException.
			throw new PumaFinderException("Can't find message " + id + ".");
		} catch (SQLException exception) {
			throw new RuntimeException("Can't load message with id " + id,
					exception);
		} finally {
			closeResultSet(resultSet);
			closeStatement(preparedStatement);
			closeConnection(connection);
		}
	}

	@Override
	public void removeRole(Role role) throws PumaPersistenceException {
		Connection con = null;
		PreparedStatement stmt = null;
		try {
			StringBuffer query = new StringBuffer();
			query.append("DELETE FROM t_role");
			query.append(" WHERE rid = ?");
			con = getConnection();
			stmt = con.prepareStatement(query.toString());
			// The role's dn is the key stored in the rid column.
			stmt.setString(1, role.getDn());
			stmt.executeUpdate();
		} catch (SQLException e) {
			throw new PumaPersistenceException("Can't remove "
					+ role.getDn(), e);
		} finally {
			closeStatement(stmt);
			closeConnection(con);
		}
	}

	@Override
	public void autoRegistration(User user, Locale locale)
			throws MessagingException, PumaPersistenceException {
		ResourceBundle generalBundle = ResourceBundle.getBundle(
				"resources/application", locale);
		// The custom bundle is optional. When it exists, it overrides the general bundle key by
		// key.
		ResourceBundle customBundle = null;
		try {
			customBundle = ResourceBundle.getBundle("resources/custom", locale);
		} catch (Exception e) {
			customBundle = null;
		}
		String message;
		Boolean enableFtl = Boolean.valueOf((String) enviorment
				.get("user.autoregistration.enableftl"));
		if (!enableFtl) {

			// In the body pattern, {0} is the dn and {1} is the plain password.
			String[] params = new String[3];
			params[0] = user.getDn();
			params[1] = user.getPassword();
			String messageEmail;
			if (customBundle != null
					&& customBundle.containsKey("registration.email.body")) {
				messageEmail = customBundle
						.getString("registration.email.body");
			} else {
				messageEmail = generalBundle
						.getString("registration.email.body");
			}
			MessageFormat formatter = new MessageFormat("");
			formatter.setLocale(locale);
			formatter.applyPattern(messageEmail);
			message = formatter.format(params);

		} else {
			// With enableftl on, the message is just "dn:password", for example "u1:pw9", and
			// sendAutoRegistrationEmail builds the mail from it.
			message = user.getDn();
			
			message +=":";
			
			message += user.getPassword();
		}

		String subject;
		if (customBundle != null
				&& customBundle.containsKey("registration.email.subject")) {
			subject = customBundle.getString("registration.email.subject");
		} else {
			subject = generalBundle.getString("registration.email.subject");
		}
		autoRegistration(user, message, subject);
	}

	@Override
	public void autoRegistration(User user, String message, String subject)
			throws MessagingException, PumaPersistenceException {

		UserTicket userticket = new UserTicket();
		userticket.setPassword(user.getPassword());

		// The ticket is a number from 0 to 999999 and stays valid for 30 days.
		int ticket = new SecureRandom().nextInt(1000000);
		userticket.setTicket(ticket);
		Calendar now = Calendar.getInstance();
		now.add(Calendar.DATE, 30);
		userticket.setExpirationdate(now.getTime());
		userticket.setUserId(user.getDn());

		Connection con = getConnection();
		try {
			// The ticket and the disabled user are written in one transaction. It is committed
			// only after the mail has been sent.
			con.setAutoCommit(false);
			createUserTicket(userticket, con);
			// The user stays disabled until autoValidate receives this ticket.
			user.setDisabled(true);
			createUser(user, con);
			Boolean enableFtl = Boolean.valueOf((String) enviorment
					.get("user.autoregistration.enableftl"));
			if (enableFtl) {
				sendAutoRegistrationEmail(message, ticket, user);
			} else {
				Map enviroment = getEnviorment();
				String smtpHost = ((String) enviroment.get("mail.smtphost"))
						.trim();
				// Port 25 is used when mail.smtpport is blank.
				Integer smtpPort = new Integer(25);
				if (StringUtils.isNotBlank((String) enviroment
						.get("mail.smtpport"))) {
					smtpPort = Integer.valueOf((String) enviroment
							.get("mail.smtpport"));
				}
				String from = ((String) enviroment.get("mail.sender")).trim();
				String mailUser = ((String) enviroment.get("mail.user")).trim();
				String mailPassword = ((String) enviroment.get("mail.password"))
						.trim();
				String mailCC = (String) enviroment.get("mail.cc");
				String mailBCC = (String) enviroment.get("mail.bcc");
				String enableSSL = (String) enviroment
						.get("mail.smtp.ssl.enable");
				String SSLPort = (String) enviroment
						.get("mail.smtp.ssl.socketFactory.port");
				String enableTLS = (String) enviroment
						.get("mail.smtp.starttls.enable");
				Boolean useSmtpsProtocol = false;
				if (StringUtils.isNotBlank((String) enviroment
						.get("mail.useSmtpsProtocol"))) {
					useSmtpsProtocol = Boolean
							.valueOf((String) enviroment
									.get("mail.useSmtpsProtocol"));
				}
				String[] to = { (String) user.getAttributes().get("email") };
				LOG.debug("mailUser: " + mailUser);
				String[] cc = new String[] {};
				if (StringUtils.isNotBlank(mailCC)) {
					// cc and bcc are comma-separated lists. Only the whole string is trimmed, not
					// each address.
					cc = mailCC.trim().split(",");
				}
				String[] bcc = new String[] {};
				if (StringUtils.isNotBlank(mailBCC)) {
					bcc = mailBCC.trim().split(",");
				}
				String[] filename = null;
				// The ticket is appended as "ticket=N", so mail.validate.url must end with "?" or
				// "&". For example, a value ending in "?" gives "...?ticket=42".
				message += ((String) enviroment.get("mail.validate.url"))
						.trim()
						+ "ticket=" + ticket;
				Properties otherProps = System.getProperties();
				// Each SSL or TLS setting is passed on only when it is non-blank.
				if (enableSSL != null && StringUtils.isNotBlank(enableSSL)) {
					otherProps.put("mail.smtp.ssl.enable", enableSSL);
				}
				if (SSLPort != null && StringUtils.isNotBlank(SSLPort)) {
					otherProps
							.put("mail.smtp.ssl.socketFactory.port", SSLPort);
				}
				if (enableTLS != null && StringUtils.isNotBlank(enableTLS)) {
					otherProps.put("mail.smtp.starttls.enable", enableTLS);
				}
				MailSender.send(smtpHost, smtpPort.intValue(), to, cc, bcc,
						from, subject, message, null, null, filename, mailUser,
						mailPassword, null, useSmtpsProtocol.booleanValue(), otherProps);
			}
			con.commit();
		} catch (Exception e) {
			LOG.error("Error on autoregistration process", e);
			// A mail failure rolls the transaction back and is rethrown as it is. Any other
			// failure is logged and reported as PumaPersistenceException.
			if (e instanceof MessagingException) {
				roolbackConnection(con);
				throw (MessagingException) e;
			}
			throw new PumaPersistenceException();
		} finally {
			closeConnection(con);
		}
	}

	/**
	 * Enables the user bound to the given ticket; returns false if the ticket
	 * or the user cannot be found.
	 */
	@Override
	public boolean autoValidate(int ticket) {
		try {
			// Expired tickets are purged first, so they can no longer be found and validated.
			removeTicketExpired();
			UserTicket userTicket = null;
			try {
				userTicket = getUserTicket(ticket);
			} catch (Exception e) {
				return false;
			}
			User user = null;
			user = getUser(userTicket.getUserId());
			if (user == null) {
				return false;
			}
			user.setDisabled(false);
			storeUser(user);
			// The ticket is deleted only after the enabled user is stored, which makes it
			// single-use.
			removeUserTicket(ticket);
			return true;
		} catch (PumaFinderException e) {
			throw new RuntimeException(e);
		} catch (PumaPersistenceException e) {
			throw new RuntimeException(e);
		}
	}

	public void removeTicketExpired() throws PumaPersistenceException {
		Connection con = null;
		PreparedStatement stmt = null;
		try {
			// These locals shadow the userTicketTable field. The table and column names come from
			// the environment at each call.
			String userTicketTable = (String) enviorment
					.get("userticket.table");
			String expirationdate = (String) enviorment
					.get("userticket.expirationdate");
			StringBuffer query = new StringBuffer();
			query.append("DELETE FROM " + userTicketTable);
			query.append(" WHERE " + expirationdate + " < ?");
			con = getConnection();
			stmt = con.prepareStatement(query.toString());
			stmt.setTimestamp(1, new Timestamp(new Date().getTime()));
			stmt.executeUpdate();
		} catch (SQLException e) {
			throw new PumaPersistenceException("Can't remove ", e);
		} finally {
			closeStatement(stmt);
			closeConnection(con);
		}
	}

	@Override
	public boolean isUserInRole(String user, String role, boolean extendToGroup) {
		Collection rolesByUser = getRolesByUser(user, extendToGroup);
		Iterator iter = rolesByUser.iterator();
		while (iter.hasNext()) {
			Role r = (Role)iter.next();
			// The role dn is compared exactly and is case-sensitive.
			if(r.getDn().equals(role)) {
				return true;
			}
		}
		return false;
	}
	
	@Override
	public void addImpersonification(String userDn, String actorDn, String type) throws PumaPersistenceException{
		Connection con = null;
		PreparedStatement stmt = null;
		try {
			StringBuilder query = new StringBuilder();
			query.append("INSERT INTO t_impersonification (userid, actorid, actortype) VALUES (?, ?, ?)");
			con = getConnection();
			stmt = con.prepareStatement(query.toString());
			stmt.setString(1, userDn);
			stmt.setString(2, actorDn);
			stmt.setString(3, type);
			stmt.executeUpdate();
		} catch (SQLException e) {
			throw new PumaPersistenceException("Can't add impersonification for user= "+userDn+" and actorDn= "+actorDn+".", e);
		} finally {
			closeStatement(stmt);
			closeConnection(con);
		}
	}

}
