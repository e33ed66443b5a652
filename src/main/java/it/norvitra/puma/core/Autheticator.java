/*
 * Checks a login and password either against an LDAP directory or against the local user table,
 * chosen per user. The constructor resolves the JDBC source from the environment map, and
 * authenticateToPuma later uses it through getConnection. authenticateWithFeedback looks the user
 * up through PumaManagerFactory and picks the route by the user's userdomain attribute. When that
 * fails and impersonification is enabled, it may split the password into another user's id and
 * password and recurse on them. Failures surface as PumaAuthException with a reason bundle, and
 * authenticate turns those into false.
 */
package it.norvitra.puma.core;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Map;

import javax.naming.InitialContext;
import javax.naming.NamingException;
import javax.naming.directory.DirContext;
import javax.sql.DataSource;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class Autheticator {
	final private static Log LOG = LogFactory.getLog(Autheticator.class);

	/**
	 * Configuration map read throughout: JDBC settings, impersonification switches,
	 * ldap.copy.password and the user table and column names.
	 */
	private Map enviorment;

	protected DataSource dataSource;
	protected boolean impersonificationEnabled;
	protected String impersonificationSeparatorChar;

	public Autheticator(Map enviorment) {
		this(enviorment, null);
	}

	public Autheticator(Map enviorment, DataSource dataSource) {
		this.enviorment = enviorment;
		this.dataSource = dataSource;

		// With no DataSource passed, a jdbc.driverclass key selects plain DriverManager
		// connections: the driver is loaded here and the connection is made in getConnection.
		// Without that key, the DataSource is looked up in JNDI under java:comp/env/ plus the
		// jdbc.datasource value.
		if (dataSource == null) {
			try {
				if (enviorment.containsKey("jdbc.driverclass")) {
					Class.forName((String) enviorment.get("jdbc.driverclass"));
				} else {
					InitialContext ctx = new InitialContext();
					this.dataSource = (DataSource) ctx.lookup("java:comp/env/" + (String) enviorment.get("jdbc.datasource"));
				}
			} catch (NamingException ex) {
				LOG.error(ex);
				throw new RuntimeException("Can't get datasource " + (String)enviorment.get("jdbc.datasource") + ".", ex);
			} catch (ClassNotFoundException ex) {
				LOG.error(ex);
				throw new RuntimeException("Can't find class " + (String)enviorment.get("jdbc.driverclass") + ".", ex);
			}
		}

		// parseBoolean gives false for a missing key, so impersonification stays off unless the
		// key says true; once it is on, the separator key must be present because it is read and
		// trimmed here.
		impersonificationEnabled = Boolean.parseBoolean((String)enviorment.get("impersonification.enabled"));
		if (impersonificationEnabled)
			impersonificationSeparatorChar = ((String)enviorment.get("impersonification.separatorChar")).trim();
	}

	/**
	 * Returns true or throws; it never returns false. A blank user id or password is rejected
	 * before any lookup.
	 */
	public boolean authenticateWithFeedback(String userId, String password) throws PumaAuthException {
		if (userId == null || "".equals(userId.trim()))
			throw new PumaAuthException(PumaAuthException.AUTH_NO_USR);
		if (password == null || "".equals(password.trim()))
			throw new PumaAuthException(PumaAuthException.AUTH_NO_PWD);

		boolean authenticated = false;

		try {
			String authErrorBundle = null;
			PumaManager pumaManager = PumaManagerFactory.getPumaManager();
			User user = pumaManager.getUser(userId);

			// A disabled user is refused before any password check, so even a correct password
			// fails.
			if (user.isDisabled()) {
				throw new PumaAuthException(PumaAuthException.AUTH_DISABLED);
			}

			String userdomain = (String)user.getAttributes().get("userdomain");
			String copyPassword = (String)enviorment.get("ldap.copy.password");

			// A non-blank userdomain routes to that domain's LDAP server; the secondary URL is
			// tried only when the primary rejects the login and the secondary URL is non-empty.
			if (userdomain != null && !"".equals(userdomain.trim())) {
				DomainServer domainServer = pumaManager.getDomainServer(userdomain);
				authenticated = authenticateToLDAP(domainServer, domainServer.getUrl(), userId, password);
				if (!authenticated) {
					// Set before the secondary attempt, so this reason remains if the secondary
					// also fails.
					authErrorBundle = PumaAuthException.AUTH_LDAP_INVALID;
					if (domainServer.getUrlSecondary() != null && !"".equals(domainServer.getUrlSecondary())) {
						LOG.info("Trying to authenticate vs secondary LDAP server. Url: " + domainServer.getUrlSecondary());
						authenticated = authenticateToLDAP(domainServer, domainServer.getUrlSecondary(), userId, password);
					}
				}
				// With ldap.copy.password set to true, a successful LDAP login stores the password
				// on the user record. A failed one falls back to the stored password check, so a
				// previously copied password can still let the user in.
				if ("true".equalsIgnoreCase(copyPassword)) {
						if (authenticated) {
							user.setPassword(password);
							pumaManager.storeUser(user);
						} else {
							authenticated = authenticateToPuma(user.getDn(), password);
							if (!authenticated) {
								authErrorBundle = PumaAuthException.AUTH_LDAP_PUMA_INVALID;
							}
						}
				}
			} else {
				authenticated = authenticateToPuma(user.getDn(), password);
				if (!authenticated)
					authErrorBundle = PumaAuthException.AUTH_PUMA_INVALID;
			}
//Impersonification
			if (authenticated) {
				// A direct success returns here, before impersonification is considered.
				return authenticated;
			}
			// Only a separator at index 1 or later counts, so the real user id is never empty.
			// Example with separator # and password admin#secret: realUser is admin and the
			// password tried is secret.
			if (impersonificationEnabled && password.indexOf(impersonificationSeparatorChar) > 0) {
				String realUser = password.substring(0, password.indexOf(impersonificationSeparatorChar));
				if (checkImpersonificationUser(realUser, userId)) {
					String realUserPassword = password.substring(password.indexOf(impersonificationSeparatorChar) + impersonificationSeparatorChar.length());
					LOG.info("User " + realUser + " try access the system using " + userId + " impersonification.");
					try {
						// The recursion runs the whole check for the real user, including its own
						// impersonification step; any failure there is caught, recorded as
						// AUTH_IMPERSONIFICATION, and leaves authenticated false.
						authenticated = authenticateWithFeedback(realUser, realUserPassword);
					} catch (PumaAuthException ae) {
						authErrorBundle = PumaAuthException.AUTH_IMPERSONIFICATION;
					}
					// Every attempt by a permitted real user is logged with its outcome.
					if (authenticated) {
						PumaManagerFactory.getPumaManager().addImpersonificationLog(userId, realUser, true);
					} else {
						PumaManagerFactory.getPumaManager().addImpersonificationLog(userId, realUser, false);
					}
				}
			}
//Impersonification
			if (!authenticated) {
				throw new PumaAuthException(authErrorBundle);
			} else {
				return authenticated;
			}
		} catch (PumaFinderException fe) {
			// A user that getUser cannot find becomes AUTH_USR_NOT_EXISTS.
			throw new PumaAuthException(PumaAuthException.AUTH_USR_NOT_EXISTS, fe);
		} catch (PumaAuthException ae) {
			// Rethrown unchanged so the catch-all below does not rewrap it as AUTH_GENERIC.
			throw ae;
		} catch (Exception ex) {
			LOG.error("errors while authenticating user " + userId, ex);
			throw new PumaAuthException(PumaAuthException.AUTH_GENERIC, ex);
		} finally {
			LOG.debug("userId=" + userId + ", authenticated=" + authenticated);
		}
	}

	/**
	 * Logs the reason bundle and returns false instead of throwing; other exceptions have already
	 * been turned into PumaAuthException by authenticateWithFeedback.
	 */
	public boolean authenticate(String userId, String password) {
		try {
			return authenticateWithFeedback(userId, password);
		} catch (PumaAuthException e) {
			LOG.info("User " + userId + " not authenticated. Reason is: " + e.getReasonBundle());
			return false;
		}
	}

	/**
	 * Two binds: first as the domain's service principal, to search the user's login id under the
	 * domain context; then as that login id with the given password. Success of the second bind is
	 * the proof, and any NamingException, including a user who is not found, yields false.
	 */
	private boolean authenticateToLDAP(DomainServer domainServer, String serverUrl, String userId, String password) {
		LOG.debug("authenticateToLDAP, userId=" + userId);

		LDAPProvider ldapProvider = LDAPProviderFactory.getInstance().getProvider();
		LOG.debug("using ldap provider " + ldapProvider.getClass().getName());

		DirContext dirContext = null;

		try {
			// first create a context to ldap server (using domainServer
			// credentials)
			dirContext = ldapProvider.createDirContext(serverUrl, domainServer
					.getPrincipal(), domainServer.getCredential());
			// search the login id to be used to connect to ldap server
			String ldapUserId = ldapProvider.getUserLoginId(dirContext, domainServer
					.getContext(), userId);

			// The service context is closed before the variable is reused, since the finally block
			// closes only the second context.
			if (dirContext != null)
				closeDirContext(dirContext);
			LOG.debug("ldapUserId=" + ldapUserId + " for user=" + userId);

			// try to connect to ldap server using ldapUserId and provided
			// password
			dirContext = ldapProvider.createDirContext(serverUrl, ldapUserId, password);
			return true;
		} catch (NamingException ex) {
			LOG.warn("WARNING: authenticateToLDAP failed. LADPServer: " + serverUrl + " for user " + userId, ex);
			return false;
		} finally {
			closeDirContext(dirContext);
		}
	}

	private void closeDirContext(DirContext dirContext) {
		if (dirContext != null) {
			try {
				dirContext.close();
			} catch (NamingException ex) {
			}
		}
	}

	/**
	 * Called with the user's DN. It builds SELECT * FROM table WHERE dnColumn = ? AND
	 * passwordColumn = ?, taking the table and column names from the environment, and binds the
	 * password after passing it through PasswordEncoder with the password.digest setting. Any
	 * matching row means success.
	 */
	private boolean authenticateToPuma(String userId, String password) {
		LOG.debug("authenticateToPuma, userId=" + userId);

		Connection con = null;
		PreparedStatement stmt = null;
		ResultSet rs = null;
		
		try {
			String userTable = (String)enviorment.get("user.table");
			String userDn = (String)enviorment.get("user.dn");
			String userPassword = (String)enviorment.get("user.password");
			String passwordDigest = (String)enviorment.get("password.digest");
			String userdomain = (String)enviorment.get("user.userdomain");
			LOG.debug("authenticating user " + userDn + ", userdomain=" + userdomain);

			StringBuffer query = new StringBuffer();
			query.append("SELECT * FROM " + userTable);
			query.append(" WHERE " + userDn + " = ?");
			query.append(" AND " + userPassword + " = ?");

			con = getConnection();
			stmt = con.prepareStatement(query.toString());
			stmt.setString(1, userId);

			int pos = 2;

			// An empty password is bound as it is, without digesting.
			if (password != null && !"".equals(password)) {
				password = PasswordEncoder.digest(password, passwordDigest);
			}

			stmt.setString(pos++, password);

			rs = stmt.executeQuery();
			if (!rs.next())
				return false;
			return true;
		} catch (SQLException ex) {
			LOG.error(ex);
			// The SQL error becomes a RuntimeException, which authenticateWithFeedback reports as
			// AUTH_GENERIC.
			throw new RuntimeException("Can't check user with dn=" + userId);
		} finally {
			closeStatement(stmt);
			closeConnection(con);
		}
	}

	protected boolean checkImpersonificationUser(String realUser, String loggedUser) {
		return PumaManagerFactory.getPumaManager().canImpersonificate(realUser, loggedUser);
	}

	/**
	 * DriverManager with jdbc.url, jdbc.user and jdbc.password is used when there is no DataSource
	 * and a driver class was configured; otherwise the DataSource supplies the connection.
	 */
	protected Connection getConnection() {
		try {
			if (dataSource == null && enviorment.containsKey("jdbc.driverclass")) {
				return DriverManager.getConnection((String)enviorment.get("jdbc.url"), (String)enviorment.get("jdbc.user"), (String)enviorment.get("jdbc.password"));
			} else if (dataSource != null) {
				return dataSource.getConnection();
			} else {
				throw new RuntimeException("Define enviorment variables before using Puma Manager.");
			}
		} catch (SQLException ex) {
			LOG.error(ex);
			throw new RuntimeException("Can't get connection to " + (String)enviorment.get("jdbc.url") + ".", ex);
		}
	}

	/**
	 * These close helpers skip null and swallow close errors, so cleanup in finally blocks cannot
	 * replace the method's own result or exception.
	 */
	protected void closeConnection(Connection con) {
		try {
			if (con != null)
				con.close();
		} catch (SQLException e) {
		}
	}

	protected void closeStatement(Statement stmt) {
		try {
			if (stmt != null)
				stmt.close();
		} catch (SQLException e) {
		}
	}

	protected void closeResultSet(ResultSet rs) {
		try {
			if (rs != null)
				rs.close();
		} catch (SQLException e) {
		}
	}	
}
