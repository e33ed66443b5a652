package it.norvitra.puma.core;

import freemarker.template.Configuration;
import freemarker.template.Template;
import freemarker.template.TemplateException;
import it.norvitra.lib.exception.SystemException;

import java.io.IOException;
import java.io.StringWriter;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import javax.sql.DataSource;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.commons.mail.EmailException;
import org.apache.commons.mail.HtmlEmail;
import org.apache.commons.mail.MultiPartEmail;

public class DBPumaManager implements PumaManager {

    private static final Log LOG = LogFactory.getLog(DBPumaManager.class);

    protected String[] userAttributes;

    protected String[] groupAttributes;

    protected DataSource dataSource;

    protected String userTable;

    protected String groupTable;

    protected String userDn;

    protected String groupDn;

    protected String userFullName;

    protected String userCreated;

    protected String userLoginCounter;

    protected String userPasswordChanged;

    protected String userDisabled;

    protected String userDisabledReason;

    protected String userLastLogin;

    protected String groupFullName;

    @Override
    public void removeImpersonification(String userDn, String actorDn, String type) throws PumaPersistenceException {
        Connection con = null;
        PreparedStatement stmt = null;
        try {
            StringBuilder query = new StringBuilder();
            query.append("DELETE FROM t_impersonification WHERE userid = ? AND actorid = ? AND actortype = ?");
            con = getConnection();
            stmt = con.prepareStatement(query.toString());
            stmt.setString(1, userDn);
            stmt.setString(2, actorDn);
            stmt.setString(3, type);
            stmt.executeUpdate();
        } catch (SQLException e) {
            throw new PumaPersistenceException("Can't remove impersonification for user= " + userDn + " and actorDn= "
                    + actorDn + ".", e);
        } finally {
            closeStatement(stmt);
            closeConnection(con);
        }
    }

    @Override
    public void removeAllImpersonifications(String userDn) throws PumaPersistenceException {
        Connection con = null;
        PreparedStatement stmt = null;
        try {
            StringBuilder query = new StringBuilder();
            query.append("DELETE FROM t_impersonification WHERE userid = ?");
            con = getConnection();
            stmt = con.prepareStatement(query.toString());
            stmt.setString(1, userDn);
            stmt.executeUpdate();
        } catch (SQLException e) {
            throw new PumaPersistenceException("Can't remove impersonification for user= " + userDn + ".", e);
        } finally {
            closeStatement(stmt);
            closeConnection(con);
        }
    }

    @Override
    public List<User> getImpersonificationUsers(String dn) {
        Connection con = null;
        PreparedStatement stmt = null;
        ResultSet rs = null;
        List<User> impersonificationUserList = new ArrayList<User>();
        try {
            StringBuilder query = new StringBuilder();
            query.append("SELECT * FROM t_impersonification I ");
            query.append("INNER JOIN " + this.userTable + " U ON U." + this.userDn + " = I.actorid ");
            query.append("WHERE I.actortype = 'U' AND I.userid = ?");
            con = getConnection();
            stmt = con.prepareStatement(query.toString(), ResultSet.TYPE_SCROLL_INSENSITIVE,
                    ResultSet.CONCUR_READ_ONLY);
            stmt.setString(1, dn);
            rs = stmt.executeQuery();
            while (rs.next()) {
                User user = new User();
                user.setDn(rs.getString(this.userDn));
                user.setFullName(rs.getString(this.userFullName));
                user.setLastLogin(rs.getTimestamp(this.userLastLogin));
                user.setLoginCounter(rs.getInt(this.userLoginCounter));
                user.setDisabled(rs.getInt(this.userDisabled) != 0);
                user.setPasswordChanged(rs.getTimestamp(this.userPasswordChanged));
                user.setCreated(rs.getTimestamp(this.userCreated));
                for (int i = 0; i < this.userAttributes.length; i++) {
                    user.set(this.userAttributes[i], rs.getString(this.userAttributes[i]));
                }
                impersonificationUserList.add(user);
            }
            return impersonificationUserList;
        } catch (SQLException e) {
            throw new SystemException("Can't get impersonification users list for user " + dn + ".", e);
        } finally {
            closeResultSet(rs);
            closeStatement(stmt);
            closeConnection(con);
        }
    }

    @Override
    public List<Group> getImpersonificationGroups(String dn) {
        Connection con = null;
        PreparedStatement stmt = null;
        ResultSet rs = null;
        List<Group> impersonificationGroupList = new ArrayList<Group>();
        try {
            StringBuilder query = new StringBuilder();
            query.append("SELECT * FROM t_impersonification I ");
            query.append("LEFT JOIN " + this.groupTable + " G ON G." + this.groupDn + " = I.actorid ");
            query.append("WHERE I.actortype = 'G' AND I.userid = ?");
            con = getConnection();
            stmt = con.prepareStatement(query.toString(), ResultSet.TYPE_SCROLL_INSENSITIVE,
                    ResultSet.CONCUR_READ_ONLY);
            stmt.setString(1, dn);
            rs = stmt.executeQuery();
            while (rs.next()) {
                Group group = new Group();
                group.setDn(rs.getString("actorid"));
                group.setFullName(rs.getString(this.groupFullName));
                for (int i = 0; i < this.groupAttributes.length; i++) {
                    group.set(this.groupAttributes[i], rs.getString(this.groupAttributes[i]));
                }
                impersonificationGroupList.add(group);
            }
            return impersonificationGroupList;
        } catch (SQLException e) {
            throw new SystemException("Can't get impersonification groups list for user " + dn + ".", e);
        } finally {
            closeResultSet(rs);
            closeStatement(stmt);
            closeConnection(con);
        }
    }

    @Override
    public void addImpersonificationLog(String loggeduser, String realuser, boolean success)
            throws PumaPersistenceException {
        Connection con = null;
        PreparedStatement stmt = null;
        try {
            StringBuffer query = new StringBuffer();
            query.append("INSERT INTO t_impersonificationlog ");
            query.append("(logid, loggeduser, realuser, success, createdate) ");
            query.append("VALUES (?, ?, ?, ?, ?) ");
            con = getConnection();
            stmt = con.prepareStatement(query.toString());
            int pos = 1;
            stmt.setLong(pos++, System.nanoTime());
            stmt.setString(pos++, loggeduser);
            stmt.setString(pos++, realuser);
            stmt.setBoolean(pos++, success);
            Date today = Calendar.getInstance().getTime();
            stmt.setTimestamp(pos++, new Timestamp(today.getTime()));
            stmt.executeUpdate();
        } catch (SQLException e) {
            throw new PumaPersistenceException("Can't insert impersonification logs for logged user " + loggeduser
                    + ".", e);
        } finally {
            closeStatement(stmt);
            closeConnection(con);
        }
    }

    @Override
    public List<ImpersonificationLog> getImpersonificationLogByRealUser(String userDn) {
        Connection con = null;
        PreparedStatement stmt = null;
        ResultSet rs = null;
        List<ImpersonificationLog> logs = new ArrayList<ImpersonificationLog>();
        try {
            StringBuilder query = new StringBuilder();
            query.append("SELECT * FROM t_impersonificationlog ");
            query.append("WHERE realuser = ?");
            con = getConnection();
            stmt = con.prepareStatement(query.toString(), ResultSet.TYPE_SCROLL_INSENSITIVE,
                    ResultSet.CONCUR_READ_ONLY);
            stmt.setString(1, userDn);
            rs = stmt.executeQuery();
            while (rs.next()) {
                ImpersonificationLog log = new ImpersonificationLog();
                log.setRealUser(rs.getString("realuser"));
                log.setLoggedUser(rs.getString("loggeduser"));
                log.setSuccess(rs.getInt("success"));
                log.setCreateDate(rs.getTimestamp(this.userCreated));
                logs.add(log);
            }
            return logs;
        } catch (SQLException e) {
            throw new SystemException("Can't get impersonification logs for real user " + userDn + ".", e);
        } finally {
            closeResultSet(rs);
            closeStatement(stmt);
            closeConnection(con);
        }
    }

    @Override
    public List<ImpersonificationLog> getImpersonificationLogByLoggedUser(String userDn) {
        Connection con = null;
        PreparedStatement stmt = null;
        ResultSet rs = null;
        List<ImpersonificationLog> logs = new ArrayList<ImpersonificationLog>();
        try {
            StringBuilder query = new StringBuilder();
            query.append("SELECT * FROM t_impersonificationlog ");
            query.append("WHERE loggeduser = ?");
            con = getConnection();
            stmt = con.prepareStatement(query.toString(), ResultSet.TYPE_SCROLL_INSENSITIVE,
                    ResultSet.CONCUR_READ_ONLY);
            stmt.setString(1, userDn);
            rs = stmt.executeQuery();
            while (rs.next()) {
                ImpersonificationLog log = new ImpersonificationLog();
                log.setRealUser(rs.getString("realuser"));
                log.setLoggedUser(rs.getString("loggeduser"));
                log.setSuccess(rs.getInt("success"));
                log.setCreateDate(rs.getTimestamp(this.userCreated));
                logs.add(log);
            }
            return logs;
        } catch (SQLException e) {
            throw new SystemException("Can't get impersonification logs for logged user " + userDn + ".", e);
        } finally {
            closeResultSet(rs);
            closeStatement(stmt);
            closeConnection(con);
        }
    }
    @Override
    public boolean canImpersonificate(String realUser, String loggedUser) {
        Connection con = null;
        PreparedStatement stmt = null;
        ResultSet rs = null;
        try {
            StringBuilder query = new StringBuilder();
            query.append("select distinct actorid from t_impersonification ");
            query.append("where userid = ? and actortype = 'U' and actorid = ? ");
            query.append("union ");
            query.append("select distinct g.uid from t_usergroup g ");
            query.append("inner join t_impersonification i on i.actorid = g.gid and i.actortype = 'G' ");
            query.append("where userid = ? and g.uid = ? ");
            query.append("union ");
            query.append("select actorid from t_impersonification ");
            query.append("where userid = ? and actorid = '*ALL_USERS' and actortype = 'G' ");
            con = getConnection();
            stmt = con.prepareStatement(query.toString(), ResultSet.TYPE_SCROLL_INSENSITIVE,
                    ResultSet.CONCUR_READ_ONLY);
            int p = 1;
            stmt.setString(p++, realUser);
            stmt.setString(p++, loggedUser);
            stmt.setString(p++, realUser);
            stmt.setString(p++, loggedUser);
            stmt.setString(p++, realUser);
            rs = stmt.executeQuery();
            if (rs.next()) {
                return true;
            }
            return false;
        } catch (SQLException e) {
            throw new SystemException("Can't check impersonification real user " + realUser + " and logged user "
                    + loggedUser + ".", e);
        } finally {
            closeResultSet(rs);
            closeStatement(stmt);
            closeConnection(con);
        }
    }

    @Override
    public String createAuthCode(String userDn, Date expiration) {
        Connection con = null;
        PreparedStatement stmt = null;
        try {
            String authCode = UUID.randomUUID().toString();
            StringBuilder query = new StringBuilder();
            query.append("insert into t_authcode ");
            query.append("(authcode, userid, expiration) ");
            query.append("values (?, ?, ?) ");
            con = getConnection();
            stmt = con.prepareStatement(query.toString(), ResultSet.TYPE_SCROLL_INSENSITIVE,
                    ResultSet.CONCUR_READ_ONLY);
            int p = 1;
            stmt.setString(p++, authCode);
            stmt.setString(p++, userDn);
            stmt.setTimestamp(p++, new Timestamp(expiration.getTime()));
            int i = stmt.executeUpdate();
            if (i <= 0) {
                return null;
            }
            LOG.debug("Generated authcode for user " + userDn + " with expiration " + expiration);
            return authCode;
        } catch (SQLException e) {
            throw new SystemException("Can't create authcode for user " + userDn + ".", e);
        } finally {

            closeStatement(stmt);
            closeConnection(con);
        }
    }

    @Override
    public String cleanAuthCode() {
        Connection con = null;
        PreparedStatement stmt = null;
        try {
            String authCode = UUID.randomUUID().toString();
            StringBuilder query = new StringBuilder();
            query.append("delete from t_authcode ");
            query.append("where expiration < ? ");
            con = getConnection();
            stmt = con.prepareStatement(query.toString(), ResultSet.TYPE_SCROLL_INSENSITIVE,
                    ResultSet.CONCUR_READ_ONLY);
            int p = 1;
            stmt.setTimestamp(p++, new Timestamp(System.currentTimeMillis()));
            int i = stmt.executeUpdate();
            LOG.debug("Deleted " + i + " expired auth codes");
            return null;
        } catch (SQLException e) {
            throw new SystemException("Error cleaning expired authcode.", e);
        } finally {

            closeStatement(stmt);
            closeConnection(con);
        }
    }

    @Override
    public String resolveAuthCode(String authCode) {
        Connection con = null;
        PreparedStatement stmt = null;
        ResultSet rs = null;
        try {
            StringBuilder query = new StringBuilder();
            query.append("select userid from t_authcode ");
            query.append("where authcode = ? and expiration >= ?");
            con = getConnection();
            stmt = con.prepareStatement(query.toString(), ResultSet.TYPE_SCROLL_INSENSITIVE,
                    ResultSet.CONCUR_READ_ONLY);
            int p = 1;
            stmt.setString(p++, authCode);
            stmt.setTimestamp(p++, new Timestamp(System.currentTimeMillis()));
            rs = stmt.executeQuery();
            if (rs.next()) {
                String userid = rs.getString("userid");
                LOG.debug("Authcode resolved with user " + userid);
                return userid;
            } else {
                LOG.debug("Auth code not found or expired");
                return null;
            }
        } catch (SQLException e) {
            throw new SystemException("Can't resolve the user associated with auth code " + authCode + ".", e);
        } finally {
            closeResultSet(rs);
            closeStatement(stmt);
            closeConnection(con);
        }
    }

    @Override
    public int disableInactiveUser(int fromDays) {
        if (fromDays >= 0) {
            Connection con = null;
            PreparedStatement stmt = null;
            try {
                // build update query
                StringBuilder query = new StringBuilder();
                query.append("UPDATE " + this.userTable);
                query.append(" SET " + this.userDisabled + " = 1, " + this.userDisabledReason + " = ? ");
                query.append(" WHERE (" + this.userLastLogin + " <= ?");
                query.append(" OR (" + this.userLastLogin + " IS NULL AND " + this.userCreated + " <= ? ))");
                query.append(" AND " + this.userDisabled + " = 0");
                query.append(" AND ( USERDOMAIN IS NULL or USERDOMAIN = '') and "+this.userDn+" <> 'administrator' ");
                con = getConnection();
                stmt = con.prepareStatement(query.toString(), ResultSet.TYPE_SCROLL_INSENSITIVE,
                        ResultSet.CONCUR_READ_ONLY);
                int p = 1;
                Calendar calendar = Calendar.getInstance();
                calendar.add(Calendar.DATE, -fromDays);
                Date inactiveDate = calendar.getTime();
                stmt.setString(p++, DisabledReason.INACTIVITY.getValue());
                stmt.setTimestamp(p++, new Timestamp(inactiveDate.getTime()));
                stmt.setTimestamp(p++, new Timestamp(inactiveDate.getTime()));
                int disabled = stmt.executeUpdate();
                LOG.debug("Deleted " + disabled + " inactive users");
                return disabled;
            } catch (SQLException e) {
                throw new SystemException("Can't disable users inactive for " + fromDays + " days.", e);
            } finally {
                closeStatement(stmt);
                closeConnection(con);
            }
        }
        return 0;
    }

    public DataSource getDataSource() {
        return dataSource;
    }

    public void setDataSource(DataSource dataSource) {
        this.dataSource = dataSource;
    }

    private static Configuration freeMarkerConfiguration = new Configuration();

    public static void sendEmail(String userid, String templateName, Map<String, Object> dataModel, User userObject)
            throws Exception {
        try {
            Map enviroment = PumaManagerFactory.getPumaManager().getEnviorment();
            String smtpHost = ((String) enviroment.get("mail.smtphost")).trim();
            String smtpPort = ((String) enviroment.get("mail.smtpport")).trim();
            String from = ((String) enviroment.get("mail.sender")).trim();
            String mailUser = ((String) enviroment.get("mail.user")).trim();
            String mailPassword = ((String) enviroment.get("mail.password")).trim();
            String enableSSL = (String) enviroment.get("mail.smtp.ssl.enable");
            String SSLPort = (String) enviroment.get("mail.smtp.ssl.socketFactory.port");
            String enableTLS = (String) enviroment.get("mail.smtp.starttls.enable");
            Boolean useSmtpsProtocol = false;
            if (StringUtils.isNotBlank((String) enviroment.get("mail.useSmtpsProtocol"))) {
                useSmtpsProtocol = Boolean.valueOf((String) enviroment.get("mail.useSmtpsProtocol"));
            }

            User user;
            if (userObject != null) {
                user = userObject;
            } else {

                user = (User) dataModel.get("user");
                if (user == null) {
                    user = PumaManagerFactory.getPumaManager().getUser(userid);
                }

            }
            MultiPartEmail email = new HtmlEmail();
            email.setHostName(smtpHost);
            try {
                int portNumber = Integer.parseInt(smtpPort);
                email.setSmtpPort(portNumber);
            } catch (Exception e) {
            }
            email.setFrom(from);
            email.addTo((String) user.get("email"));
            if (StringUtils.isNotBlank(mailUser)) {
                email.setAuthentication(mailUser, mailPassword);
            }
            String language = (String) user.get("language");

            if (enableSSL != null && StringUtils.isNotBlank(enableSSL))
                email.setSSL(Boolean.parseBoolean(enableSSL));
            if (SSLPort != null && StringUtils.isNotBlank(SSLPort))
                email.setSslSmtpPort(SSLPort);
            if (enableTLS != null && StringUtils.isNotBlank(enableTLS))
                email.setTLS(Boolean.parseBoolean(enableTLS));

            // fall back to the default template when the localized one can't be loaded
            Template template = null;
            try {
                String ltemplate = templateName.replace(".ftl", "_" + language + ".ftl");
                template = freeMarkerConfiguration.getTemplate("resources/" + ltemplate);
            } catch (Exception e) {
                template = freeMarkerConfiguration.getTemplate("resources/" + templateName);
            }
            StringWriter out = new StringWriter();
            template.process(dataModel, out);
            out.flush();
            String message = out.toString();
            // first line is the subject, the rest is the body
            int i = message.indexOf("\n");
            String subject = message.substring(0, i);
            subject = subject.replaceAll("\r", "");
            String body = message.substring(i);
            if (body.indexOf("<br>") == -1) {
                body = body.replaceAll("\n", "<br>");
                body = body.replaceAll("\r", "");
            }
            body = body.trim();
            ((HtmlEmail) email).setHtmlMsg(body);
            email.setSubject(subject);

            email.send();
        } catch (PumaFinderException e) {
            throw new Exception("Utente " + userid + " non trovato", e);
        } catch (TemplateException e) {
            throw new Exception("Errore durante l'elaborazione dell'email con template " + templateName, e);
        } catch (EmailException e) {
            throw new Exception("Errore durante l'invio dell'email con template " + templateName, e);
        } catch (IOException e) {
            throw new Exception("Errore durante la lettura del template " + templateName, e);
        }

    }

    public static void sendEmail(String userid, String templateName, Map<String, Object> dataModel) throws Exception {
        sendEmail(userid, templateName, dataModel, null);
    }

    public static void sendAutoRegistrationEmail(String message, Integer ticket, User user) throws Exception {
        int separator = message.indexOf(":");
        String username = message.substring(0, separator);
        String password = message.substring(separator + 1);
        Map<String, Object> dataModel = new HashMap<String, Object>();
        dataModel.put("username", username);
        dataModel.put("password", password);
        dataModel.put("user", user);
        dataModel.put("validation", "" + ticket);
        sendEmail(username, "AutoRegistration.ftl", dataModel, user);
    }

}
