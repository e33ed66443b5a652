package it.norvitra.puma.core;

import it.norvitra.lib.MailSender;
import it.norvitra.lib.exception.SystemException;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.Calendar;
import java.util.Collection;
import java.util.Date;
import java.util.Iterator;
import java.util.Map;

import javax.mail.MessagingException;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class DBPumaManager implements PumaManager {

	private static final Log LOG = LogFactory.getLog(DBPumaManager.class);

	protected Map enviorment;
	protected String userTable;
	protected String groupTable;
	protected String userDn;
	protected String groupDn;

	protected String permissionP1;
	protected String permissionP2;
	protected String permissionP3;
	protected boolean permission;

	protected String userPassword;

	protected Autheticator authenticator;

	public void storeDomainServer(DomainServer domainServer) throws PumaPersistenceException {

		Connection con = null;
		PreparedStatement stmt = null;

		try {

			String domainTable = (String)enviorment.get("domainserver.table");
			String domainName = (String)enviorment.get("domainserver.name");
			String domainPrincipal = (String)enviorment.get("domainserver.principal");
			String domainCredetial = (String)enviorment.get("domainserver.credential");
			String domainUrl = (String)enviorment.get("domainserver.url");
			String domainContext = (String)enviorment.get("domainserver.context");
			String domainQuery = (String)enviorment.get("domainserver.query");
			String domainUrlsecondary = (String)enviorment.get("domainserver.urlsecondary");

			StringBuffer query = new StringBuffer();
			query.append("UPDATE " + domainTable);
			query.append(" SET " + domainPrincipal + " = ?");
			query.append(", " + domainCredetial + " = ?");
			query.append(", " + domainUrl + " = ?");
			query.append(", " + domainContext + " = ?");
			query.append(", " + domainQuery + " = ?");
			query.append(", " + domainUrlsecondary + " = ?");
			query.append(" WHERE " + domainName + " = ?");

			con = getConnection();
			stmt = con.prepareStatement(query.toString());

			stmt.setString(1, domainServer.getPrincipal());
			stmt.setString(2, domainServer.getCredential());
			stmt.setString(3, domainServer.getUrl());
			stmt.setString(4, domainServer.getContext());
			stmt.setString(5, domainServer.getQuery());
			stmt.setString(6, domainServer.getUrlSecondary());
			stmt.setString(7, domainServer.getName());

			stmt.executeUpdate();

		} catch (SQLException e) {

			throw new PumaPersistenceException("Can't update domainServer " + domainServer.getName() + ".", e);

		} finally {

			closeStatement(stmt);
			closeConnection(con);

		}
	}

	public void removeActorRole(Role role) throws PumaPersistenceException {

		Connection con = null;
		PreparedStatement stmt = null;

		try {

			String actorRoleTable = (String)enviorment.get("actorRole.table");
			String roleDn = (String)enviorment.get("role.dn");

			StringBuffer query = new StringBuffer();
			query.append("DELETE FROM " + actorRoleTable);
			query.append(" WHERE " + roleDn + " = ?");

			con = getConnection();
			stmt = con.prepareStatement(query.toString());

			stmt.setString(1, role.getDn());

			stmt.executeUpdate();

		} catch (SQLException e) {

			throw new PumaPersistenceException("Can't remove membership of " + role + " from his groups.", e);

		} finally {

			closeStatement(stmt);
			closeConnection(con);

		}
	}

	public void createActorRole(Role role, String dn, String type) throws PumaPersistenceException {

		Connection con = null;
		PreparedStatement stmt = null;

		try {

			String actorRoleTable = (String)enviorment.get("actorRole.table");
			String roleDn = (String)enviorment.get("actorRole.role");
			String ActorDn = (String)enviorment.get("actorRole.actor");
			String actorType = (String)enviorment.get("actorRole.type");

			StringBuffer query = new StringBuffer();
			query.append("INSERT INTO " + actorRoleTable);
			query.append(" (" + roleDn + ", " + ActorDn + ", " + actorType);
			query.append(") VALUES (?, ?, ?)");

			con = getConnection();
			stmt = con.prepareStatement(query.toString());

			stmt.setString(1, role.getDn());
			stmt.setString(2, dn);
			stmt.setString(3, type);

			stmt.executeUpdate();

		} catch (SQLException e) {

			throw new PumaPersistenceException("Can't create actorrole with " + dn + ".", e);

		} finally {

			closeStatement(stmt);
			closeConnection(con);

		}
	}

	public int countGroups(Collection userPermissions, Map searchParams) {

		Connection con = null;
		PreparedStatement stmt = null;
		ResultSet rs = null;

		try {

			String groupTable = (String)enviorment.get("group.table");
			String groupDn = (String)enviorment.get("group.dn");
			String groupFullName = (String)enviorment.get("group.fullName");

			StringBuffer query = new StringBuffer();
			query.append("SELECT COUNT(" + groupDn + ") AS tot");
			query.append(" FROM " + groupTable );
			query.append(" WHERE 1 = 1");

			Iterator iter = searchParams.keySet().iterator();
			while(iter.hasNext()) {
				String key = (String)iter.next();
				query.append(" AND lower(" + key + ") like ?");
			}

			if(userPermissions != null && permission) {

				query.append(" AND (1 = 0");

				Iterator iter1 = userPermissions.iterator();
				while(iter1.hasNext()) {
					Permission upermission = (Permission)iter1.next();
					query.append(" OR ");

					if("*".equals(upermission.getCompany())) {
						query.append("(1 = 1 ");
					} else {
						query.append("(" + permissionP1 + " = ? ");
					}

					if("*".equals(upermission.getDivision())) {
						query.append("AND 1 = 1 ");
					} else {
						query.append("AND " + permissionP2 + " = ? ");
					}

					if("*".equals(upermission.getArea())) {
						query.append("AND 1 = 1)");
					} else {
						query.append("AND " + permissionP3 + " = ?)");
					}
				}

				query.append(")");

			}

			con = getConnection();
			stmt = con.prepareStatement(query.toString());

			int p = 1;
			Iterator iter1 = searchParams.keySet().iterator();
			while(iter1.hasNext()) {
				String key = (String)iter1.next();
				stmt.setString(p++, "%" + ((String)searchParams.get(key)).toLowerCase() + "%");
			}

			if(userPermissions != null && permission) {

				Iterator iter2 = userPermissions.iterator();
				while(iter2.hasNext()) {
					Permission upermission = (Permission)iter2.next();

					if (!"*".equals(upermission.getCompany()))
						stmt.setString(p++, upermission.getCompany());
					if (!"*".equals(upermission.getDivision()))
						stmt.setString(p++, upermission.getDivision());
					if (!"*".equals(upermission.getArea()))
						stmt.setString(p++, upermission.getArea());

				}
			}

			rs = stmt.executeQuery();

			if (!rs.next())
				return 0;

			return rs.getInt("tot");

		} catch (SQLException e) {
			throw new RuntimeException("Can't count groups.", e);
		} finally {
			closeResultSet(rs);
			closeStatement(stmt);
			closeConnection(con);
		}
	}

	public boolean checkUser(String dn, String password) {

		return authenticator.authenticate(dn, password);

	}

	public boolean checkUserWithFeedback(String dn, String password) throws PumaAuthException {

		return authenticator.authenticateWithFeedback(dn, password);

	}

	public boolean checkUserAndUpdate(String dn, String password) {

		return this.checkUserAndUpdate(dn, password, "");
	}


	public boolean checkUserAndUpdate(String dn, String password, String ip) {

		boolean login = false;
		boolean authenticated = false;
		try {

			try {
				enableUserIfDisabledForWrongPassword(dn);
				authenticated = checkUser(dn, password);

				if(authenticated) {

					User user = getUser(dn);
					user.setLastLogin(new Date());
					int counter = user.getLoginCounter() + 1;
					user.setLoginCounter(counter);

					storeUser(user);
					login = true;

					LOG.debug("updated user login info, dn=" + dn);

				}
			} catch(Exception ex) {
				login = false;
				LOG.error(ex);
				throw new SystemException(ex);
			}
		} finally {
			try {
				addAccessHistory(dn, login, null, ip);
			}
			catch (PumaPersistenceException e) {
				throw new SystemException(e);
			}
		}
		return authenticated;
	}


	public boolean checkUserAndUpdateWithFeedback(String dn, String password, String ip) throws PumaAuthException {

		boolean login = false;
		boolean authenticated = false;
		try {

			try {
				enableUserIfDisabledForWrongPassword(dn);
				authenticated = this.checkUserWithFeedback(dn, password);

				if(authenticated) {

					User user = getUser(dn);
					user.setLastLogin(new Date());
					int counter = user.getLoginCounter() + 1;
					user.setLoginCounter(counter);

					storeUser(user);
					login = true;

					LOG.debug("updated user login info, dn=" + dn);

				}
			} catch (PumaAuthException ae) {
				login = false;
				throw ae;
			} catch(Exception ex) {
				login = false;
				LOG.error(ex);
				throw new SystemException(ex);
			}
		} finally {
			try {
				addAccessHistory(dn, login, null, ip);
			}
			catch (PumaPersistenceException e) {
				throw new SystemException(e);
			}
		}
		return authenticated;
	}

	private void enableUserIfDisabledForWrongPassword(String dn) throws PumaPersistenceException {

		String accesshistory = (String)enviorment.get("accesshistory.enabled");
		if("true".equalsIgnoreCase(accesshistory)){
			int passwordChanceRestore = -1;
			try {
				passwordChanceRestore = Integer.valueOf((String)enviorment.get("password.chance.interval"));
			} catch(NullPointerException nex) {}
			catch (java.lang.NumberFormatException nfe) {}

			passwordChanceRestore = passwordChanceRestore > 0 ? passwordChanceRestore : 1;

			User usr = null;
			try {
				usr = getUser(dn);
			} catch (PumaFinderException e) {
				LOG.error("Can't find dn=" + dn, e);
			}

			if(usr != null && usr.isDisabled()) {

				if(DisabledReason.TOO_MANY_WRONG_PASSWORD.equals(usr.getDisabledReason())){

					Connection con = null;
					PreparedStatement stmt = null;
					ResultSet res = null;
					boolean enable = false;

					try {

						StringBuffer query = new StringBuffer();
						query.append("SELECT * FROM t_accesshistory ");
						query.append("WHERE username = ? ");
						query.append("AND createdate >= ? ");
						query.append("AND success <> 1 ");

						con = getConnection();
						stmt = con.prepareStatement(query.toString());

						int pos = 1;
						stmt.setString(pos++, dn);
						Calendar cal = Calendar.getInstance();
						cal.add(Calendar.MINUTE, -passwordChanceRestore);
						Date startDate = cal.getTime();

						stmt.setTimestamp(pos++, new Timestamp(startDate.getTime()));

						res = stmt.executeQuery();

						enable = true;
						if (res.next()) {
							enable = false;
						}

					} catch (SQLException e) {
						throw new PumaPersistenceException("Can't verify accesshistory for dn=" + dn + ".", e);
					} finally {
						closeResultSet(res);
						closeStatement(stmt);
						closeConnection(con);
					}

					if(enable) {
						LOG.info("Rienabling dn=" + dn + " after interruption time");
						usr.setDisabledReason(DisabledReason.NONE.getValue());
						usr.setDisabled(false);
						storeUser(usr);
					}
				}
			}
		}
	}

	public void addAccessHistory(String dn, boolean success) throws PumaPersistenceException {

		this.addAccessHistory(dn, success, null, "");
	}

	public void addAccessHistory(String dn, boolean success, String service) throws PumaPersistenceException {

		this.addAccessHistory(dn, success, service, "");
	}

	// ip usato per la tracciatura degli accessi
	public void addAccessHistory(String dn, boolean success, String service, String ip) throws PumaPersistenceException {

		String accesshistory = (String)enviorment.get("accesshistory.enabled");
		if("true".equalsIgnoreCase(accesshistory)){
			Connection con = null;
			PreparedStatement stmt = null;

			try {

				StringBuffer query = new StringBuffer();
				query.append("INSERT INTO t_accesshistory ");
				query.append("(accesshistoryid, username, success, service, createdate, ipaddress) ");
				query.append("VALUES (?, ?, ?, ?, ?, ?) ");

				con = getConnection();
				stmt = con.prepareStatement(query.toString());

				int pos = 1;
				stmt.setLong(pos++, System.nanoTime());
				stmt.setString(pos++, dn);
				stmt.setBoolean(pos++, success);
				stmt.setString(pos++, service);

				Date today = Calendar.getInstance().getTime();
				stmt.setTimestamp(pos++, new Timestamp(today.getTime()));

				stmt.setString(pos++, ip);

				stmt.executeUpdate();

			} catch (SQLException e) {
				throw new PumaPersistenceException("Can't insert in accesshistory for dn=" + dn + ".", e);
			} finally {
				closeStatement(stmt);
				closeConnection(con);
			}

			if(!success) {

				boolean disableUserForWrongAccess = disableUserForWrongAccess(dn);
				if (disableUserForWrongAccess) {
					String sendMailToAdministrator = (String) enviorment.get("password.chance.sendmail.enabled");

					sendMailToAdminForWrongPassword(dn, ip);
				}
			}

		}
	}

	private void sendMailToAdminForWrongPassword(String dn, String ip) {

		String smtpHost = ((String)enviorment.get("mail.smtphost")).trim();
		Integer smtpPort = 25;

		boolean mailsmtpport = StringUtils.isNotBlank((String)enviorment.get("mail.smtpport"));
		if (mailsmtpport) {
			smtpPort = Integer.valueOf((String)enviorment.get("mail.smtpport"));
		}

		String from = ((String)enviorment.get("mail.sender")).trim();
		String mailUser= ((String)enviorment.get("mail.user")).trim();
		String mailPassword= ((String)enviorment.get("mail.password")).trim();

		String mailCC = (String)enviorment.get("mail.cc");
		String mailBCC = (String)enviorment.get("mail.bcc");

		String enableSSL = (String) enviorment.get("mail.smtp.ssl.enable");
		String SSLPort = (String) enviorment.get("mail.smtp.ssl.socketFactory.port");
		String enableTLS = (String) enviorment.get("mail.smtp.starttls.enable");
		Boolean useSmtpsProtocol = false;
		if (StringUtils.isNotBlank((String) enviorment.get("mail.useSmtpsProtocol"))){
			useSmtpsProtocol = Boolean.valueOf((String)enviorment.get("mail.useSmtpsProtocol"));
		}

		String[] to = new String[1];
		to[0] = (String)enviorment.get("password.chance.sendmail.mailadmin");

		LOG.debug("mailUser: "+mailUser);
		LOG.debug("mailPassword: "+(mailPassword.length() > 0 ? "****" : ""));

		String[] cc = new String[0];

		if(StringUtils.isNotBlank(mailCC)) {
			cc = mailCC.trim().split(",");
		}

		String[] bcc = new String[0];

		if(StringUtils.isNotBlank(mailBCC)) {
			bcc = mailBCC.trim().split(",");
		}

		String[] filename = null;
		String subject = (String)enviorment.get("password.chance.sendmail.subject");
		String message = (String)enviorment.get("password.chance.sendmail.message");

		message = message.replace("#DN", dn);
		message = message.replace("#IP", ip);

		try {
			MailSender.send(	smtpHost, 
								smtpPort, 
								to, 
								cc, 
								bcc, 
								from, 
								subject, 
								message, 
								"charset=utf-8", 
								filename, 
								mailUser, 
								mailPassword, 
								"text/html", 
								null, 
								useSmtpsProtocol);
		} catch (MessagingException e) {
			throw new SystemException("Errore durante l'invio della mail di blocco utenza per l'utente + " + dn, e);
		}
	}

	private boolean disableUserForWrongAccess(String dn) throws PumaPersistenceException {

		int passwordChanceMax = -1;
		int passwordChanceInterval = -1;

		boolean disableUser = false;

		try {
			passwordChanceMax = Integer.valueOf((String)enviorment.get("password.chance.max"));
			passwordChanceInterval = Integer.valueOf((String)enviorment.get("password.chance.interval"));
		} catch(NullPointerException nex) {
		} catch (java.lang.NumberFormatException nfe) {}

		if (passwordChanceMax > 0) {
			User usr = null;
			try {
				usr = getUser(dn);
			} catch (PumaFinderException e) {
				LOG.error("Can't find dn=" + dn, e);
			}

			if(usr != null && !usr.isDisabled()) {

				// Non si disabilita l'utente administrator
				if (!"administrator".equals(dn)) {

					Connection con = null;
					PreparedStatement stmt = null;
					ResultSet res = null;
					boolean disable = false;

					try {

						StringBuffer query = new StringBuffer();
						query.append("SELECT * FROM ( ");
						query.append("SELECT COUNT(*) AS failed FROM t_accesshistory  a1 ");
						query.append("WHERE a1.username = ? AND a1.success = 0 ");
						query.append("AND a1.createdate >= ? ");
						query.append("AND NOT EXISTS (SELECT * FROM t_accesshistory a2 ");
						query.append("WHERE a2.success = 1 ");
						query.append("AND a2.username = a1.username ");
						query.append("AND a2.createdate > a1.createdate) ");
						query.append(")  t_tmp_failures ");
						query.append("WHERE failed >= ?");

						con = getConnection();
						stmt = con.prepareStatement(query.toString());

						int pos = 1;
						stmt.setString(pos++, dn);
						Calendar cal = Calendar.getInstance();
						cal.add(Calendar.MINUTE, -(passwordChanceInterval > 0 ? passwordChanceInterval : 1));
						Date startDate = cal.getTime();

						stmt.setTimestamp(pos++, new Timestamp(startDate.getTime()));
						stmt.setInt(pos++, passwordChanceMax);

						res = stmt.executeQuery();

						disableUser = res.next();

					} catch (SQLException e) {
						throw new PumaPersistenceException("Can't verify accesshistory for dn=" + dn + ".", e);
					} finally {
						closeResultSet(res);
						closeStatement(stmt);
						closeConnection(con);
					}

					if(disableUser) {
						LOG.info("Disabling dn=" + dn + " for too many wrong password");
						usr.setDisabledReason(DisabledReason.TOO_MANY_WRONG_PASSWORD.getValue());
						usr.setDisabled(true);
						storeUser(usr);
					}

				}
			}
		} else if(LOG.isDebugEnabled()) {
			LOG.debug("Il valore di password.chance.max non consente di applicare una logica di disabilitazione (\u00ef\u00bf\u00bd 0 o 1 ");
		}
		return disableUser;
	}

	public String getHashedPassword(String dn) throws PumaFinderException {

		Connection con = null;
		PreparedStatement stmt = null;
		ResultSet rs = null;

		try {

			String userTable = (String)enviorment.get("user.table");
			String userDn = (String)enviorment.get("user.dn");
			String userPassword = (String)enviorment.get("user.password");

			StringBuffer query = new StringBuffer();
			query.append("SELECT " + userPassword + " FROM " + userTable);
			query.append(" WHERE " + userDn + " = ?");

			con = getConnection();
			stmt = con.prepareStatement(query.toString());

			stmt.setString(1, dn);

			rs = stmt.executeQuery();

			if (!rs.next())
				throw new PumaFinderException("User not " + dn + " not found.");

			return rs.getString(userPassword);

		} catch (SQLException e) {

			throw new RuntimeException("Can't retrieve password for dn=" + dn + ".");

		} finally {

			closeStatement(stmt);
			closeConnection(con);

		}
	}

}
