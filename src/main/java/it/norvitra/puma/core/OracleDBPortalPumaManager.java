package it.norvitra.puma.core;

import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.HashMap;

import javax.sql.DataSource;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

import java.util.Base64;

/**
 * Estension class for OracleDBPumaManager
 * that enable addition of roles and groups to a liferay portal instance via json call
 *
 */
public class OracleDBPortalPumaManager extends OracleDBPumaManager {

    /** log */
    private static final Log log = LogFactory.getLog( OracleDBPortalPumaManager.class);

    /** liferay string param charset */
    private String charset = "UTF-8";

    /** baseUrl for json liferay call */
    private String jsonBaseUrl = "";

    /** liferay version number */
    private int portalVersion = 0;

    /**
     * constructor
     * @param enviroment hawshmap with enviroment variables
     */
    public OracleDBPortalPumaManager(HashMap enviroment) {
        this(enviroment, null);
    }

    /**
     * constructor passing datasource
     * @param enviroment hawshmap with enviroment variables
     * @param dataSourceParam the datasource
     */
    public OracleDBPortalPumaManager(HashMap enviroment, DataSource dataSourceParam) {
        super(enviroment, dataSourceParam);
        try {
            // A missing or non-numeric portal.version leaves portalVersion at 0, which selects the
            // pre-62 URL and query formats in every method below.
            portalVersion = Integer.parseInt((String) this.enviorment.get("portal.version"));
        } catch (Exception e) {
            log.error(
                    "Missing Puma Properties = portal.version, setted by default at 0");
        }

        //set url base for json
        jsonBaseUrl = (String) this.enviorment.get("portal.jsonBaseUrl");
        //generate right url for liferay json call regarding portal version
        if (portalVersion < 62) {
            jsonBaseUrl += "/api/secure/json";
        } else {
            jsonBaseUrl += "/api/jsonws";

        }

    }


    @Override
    public void createRole(Role role) throws PumaPersistenceException {
        // The database role is created first. Portal failures below are only logged, so the role
        // stays stored even if the portal call fails. executeCall turns HTTP errors into an empty
        // or partial response. Only UnsupportedEncodingException is caught here, so a runtime
        // exception reaches the caller, for example from substring when no comma follows roleId.
        super.createRole(role);
        try {
            //Extablish json call string for liferay
            String query = getAddRoleQueryString(role);
            //exec call for role creation
            String response = executeCallAuth(query);
            //extract roleId
            String roleId = "";
            if (response.contains("roleId")) {
                // The offset 8 skips the six letters of roleId plus the closing quote and colon,
                // so {"roleId":12345,"name":...} yields 12345. If the response has no roleId,
                // roleId stays empty and the update call is still sent with it.
                response = response.substring(response.indexOf("roleId") + 8);
                roleId = response.substring(0, response.indexOf(","));
                log.debug("RoleId to update: "+roleId);
            }
            //Extablish json call string for liferay for puma subtype set
            query = setRoleSubTypeQueryString(role, roleId);
            //exec call for role subtype
            response = executeCallAuth(query);

        } catch (UnsupportedEncodingException e) {
            //on Error only log -> do not propagate error
            log.error("LIFERAY ROLE CRATION FAILED: Error econding url parameter",
                      e);
        }
    }

    /**
     * Execute call authenticated with the configured portal user
     * @param query the query string
     * @return the response of the query
     */
    private String executeCallAuth(String query) {
        String response = "";
        // Below 62 the query is a query string and needs "?". From 62 the query already starts
        // with "/", so it is appended directly.
        if (portalVersion < 62) {
            response =
                    executeCall(jsonBaseUrl + "?" + query, (String) this.enviorment.get("portal.user"),
                                (String) this.enviorment.get("portal.password"));
        } else {
            response =
                    executeCall(jsonBaseUrl + query, (String) this.enviorment.get("portal.user"),
                                (String) this.enviorment.get("portal.password"));


        }

        return response;
    }

    @Override
    public void createGroup(Group group) throws PumaPersistenceException {
        // As in createRole, the database group is stored first and a portal failure is only
        // logged.
        super.createGroup(group);
        try {
            //Extablish json call string for liferay
            String query = getAddGroupQueryString(group);
            //exec call for group creation
            executeCallAuth(query);


        } catch (UnsupportedEncodingException e) {
            //on Error only log -> do not propagate error
            log.error("LIFERAY GROUP CRATION FAILED: Error econding url parameter",
                      e);
        }
    }

    /**
     * Generate json call query string for role addition
     * @param role the role to add
     * @return the query string
     * @throws UnsupportedEncodingException
     */
    private String getAddRoleQueryString(Role role) throws UnsupportedEncodingException {

        String param1 = "com.liferay.portal.service.RoleServiceUtil";
        String param2 = "addRole";
        String param3 = "[name,titleMap,descriptionMap,type]";
        String param4 = role.getDn();
        String param5 = "";
        String param6 = "";
        String param7 = "1";
        String query = "";

        if (portalVersion < 62) {
            query =
                    String.format("serviceClassName=%s&serviceMethodName=%s&serviceParameters=%s&name=%s&titleMap=%s&descriptionMap=%s&type=%s",
                                  URLEncoder.encode(param1, this.charset),
                                  URLEncoder.encode(param2, this.charset),
                                  URLEncoder.encode(param3, this.charset),
                                  URLEncoder.encode(param4, this.charset),
                                  URLEncoder.encode(param5, this.charset),
                                  URLEncoder.encode(param6, this.charset),
                                  URLEncoder.encode(param7, this.charset));
        } else {
            param1 = "/role/add-role";
            param5 = "{}";
            param6 = "{}";
            // From 62 the title and description maps are sent as "{}", encoded as %7B%7D. A dn of
            // admin gives /role/add-role/name/admin/titleMap/%7B%7D/descriptionMap/%7B%7D/type/1.
            query = param1 + String.format("/name/%s/titleMap/%s/descriptionMap/%s/type/%s",
                                           URLEncoder.encode(param4, this.charset),
                                           URLEncoder.encode(param5, this.charset),
                                           URLEncoder.encode(param6, this.charset),
                                           URLEncoder.encode(param7, this.charset));
        }
        return query;
    }

    /**
     * Generate json call query string for role addition of Puma subtype
     * @param role role to assign
     * @param roleId liferay role id
     * @return the query string
     * @throws UnsupportedEncodingException
     */
    private String setRoleSubTypeQueryString(Role role,
                                             String roleId) throws UnsupportedEncodingException {

        String param1 = "com.liferay.portal.service.RoleServiceUtil";
        String param2 = "updateRole";
        String param3 = "[roleId,name,titleMap,descriptionMap,subtype]";
        String param4 = role.getDn();
        String param5 = "";
        String param6 = "";
        String param8 = "PUMA";
        String query = "";

        if (portalVersion < 62) {
            query =
                    String.format("serviceClassName=%s&serviceMethodName=%s&serviceParameters=%s&roleId=%s&name=%s&titleMap=%s&descriptionMap=%s&subtype=%s",
                                  URLEncoder.encode(param1, this.charset),
                                  URLEncoder.encode(param2, this.charset),
                                  URLEncoder.encode(param3, this.charset),
                                  URLEncoder.encode(roleId, this.charset),
                                  URLEncoder.encode(param4, this.charset),
                                  URLEncoder.encode(param5, this.charset),
                                  URLEncoder.encode(param6, this.charset),
                                  URLEncoder.encode(param8, this.charset));
        } else {
            param1 = "/role/update-role";
            param5 = "{}";
            param6 = "{}";
            // This path uses hyphenated parameter names and sets the subtype PUMA on the role
            // found by roleId.
            query = param1 + String.format("/role-id/%s/name/%s/title-map/%s/description-map/%s/subtype/%s",
                                           URLEncoder.encode(roleId, this.charset),
                                           URLEncoder.encode(param4, this.charset),
                                           URLEncoder.encode(param5, this.charset),
                                           URLEncoder.encode(param6, this.charset),
                                           URLEncoder.encode(param8, this.charset));

        }
        return query;

    }

    /**
     * Generate json call query string for group addition
     * @param group the group
     * @return the query string
     * @throws UnsupportedEncodingException
     */
    private String getAddGroupQueryString(Group group) throws UnsupportedEncodingException {

        String param1 = "com.liferay.portal.service.UserGroupServiceUtil";
        String param2 = "addUserGroup";
        String param3 = "[name,description]";
        // The portal group name is the PUMA dn and its description is the full name.
        String param4 = group.getDn();
        String param5 = group.getFullName();
        String query = "";


        if (portalVersion < 62) {
            query = String.format("serviceClassName=%s&serviceMethodName=%s&serviceParameters=%s&name=%s&description=%s",
                                  URLEncoder.encode(param1, this.charset),
                                  URLEncoder.encode(param2, this.charset),
                                  URLEncoder.encode(param3, this.charset),
                                  URLEncoder.encode(param4, this.charset),
                                  URLEncoder.encode(param5, this.charset));
        } else {
            param1 = "/usergroup/add-user-group";
            query = param1 + String.format("/name/%s/description/%s",
                                           URLEncoder.encode(param4, this.charset),
                                           URLEncoder.encode(param5, this.charset));


        }
        return query;
    }

    /**
     * executes liferay call
     * @param targetURL the target url
     * @param user the user
     * @param password thepassword
     * @return the response
     */
    private String executeCall(String targetURL, String user,
                               String password) {
        HttpURLConnection connection = null;
        String response = "";
        try {
            log.debug("Call: "+targetURL);
            URL url = new URL(targetURL);
            connection = (HttpURLConnection) url.openConnection();
            connection.setRequestMethod("POST");
            Base64.Encoder enc = Base64.getEncoder();
            String userpassword = user + ":" + password;
            // getBytes() uses the platform default charset to encode the credentials.
            String encodedAuthorization = enc.encodeToString(userpassword.getBytes());
            connection.setRequestProperty("Authorization", "Basic " +
                                          encodedAuthorization);
            // Reading the content length sends the request. A length of zero leaves the response
            // empty and only logs a warning; -1, when the server sends none, reads to the end.
            int len = connection.getContentLength();
            log.debug("Content-Length: "+len);
            if (len != 0) {
                log.debug("=== RESPONSE CONTENT ===");
                InputStream input = connection.getInputStream();
                response = new String(input.readAllBytes(), this.charset);
                log.debug("LIFERAY Response: "+response);
                input.close();
            } else {
                log.warn("No Content Available for call: "+targetURL);
            }


        } catch (Exception e) {

            // Any failure is logged and whatever was read so far is returned, so callers get an
            // empty or partial string instead of an exception.
            log.error("Error executing call: "+targetURL, e);
            return response;

        } finally {

            // This runs on both the normal and the error path, so the connection is always
            // released.
            if (connection != null) {
                connection.disconnect();
            }
        }
        return response;
    }

}
