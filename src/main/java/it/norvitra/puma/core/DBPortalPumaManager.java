/*
 * Extends DBPumaManager so that creating a role or group also creates it in a portal, through the
 * portal's JSON web service over HTTP POST with basic authentication. The constructor reads
 * portal.version and portal.jsonBaseUrl and picks the endpoint style. Below version 62 it uses a
 * query string under /api/secure/json; otherwise it uses path segments under /api/jsonws. Each
 * query builder emits the matching format, executeCallAuth joins it to the base URL with the
 * portal.user credentials, and executeCall returns the response body. Portal failures are logged
 * rather than thrown, so the superclass record remains when the portal call fails.
 */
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

public class DBPortalPumaManager extends DBPumaManager {

	private static final Log log = LogFactory.getLog(DBPortalPumaManager.class);

	private String charset = "UTF-8";
	private String jsonBaseUrl = "";
	/**
	 * Stays 0 when portal.version is missing or not a number, which selects the older query-string
	 * format.
	 */
	private int portalVersion = 0;
	
	public DBPortalPumaManager(HashMap enviroment) {
		this(enviroment, null);
	}

	public DBPortalPumaManager(HashMap enviroment, DataSource dataSource) {
		super(enviroment, dataSource);
		try {
			portalVersion =  Integer.parseInt((String) enviorment.get("portal.version"));
		} catch ( Exception e ) {
			log.error("Missing Puma Properties = portal.version, setted by default at 0");
		}
		jsonBaseUrl = (String) enviorment.get("portal.jsonBaseUrl");
		if ( portalVersion < 62 ){
			jsonBaseUrl += "/api/secure/json";
		} else {
			jsonBaseUrl += "/api/jsonws";			
		}
	}
	
	/**
	 * The portal role is created after the superclass role, then updated to subtype PUMA using the
	 * roleId parsed from the add response.
	 */
	public void createRole(Role role) throws PumaPersistenceException {
		super.createRole(role);
		String query;
		try {
			query = getAddRoleQueryString(role);
			String response = executeCallAuth(query);
			String roleId = "";
			// The id is found by text search: for a response {"roleId":123,"name":"x"}, indexOf
			// gives 2, plus 8 lands on the 1, and the text up to the next comma is 123. If roleId
			// is absent, the update is still sent with an empty roleId.
			if (response.contains("roleId")) {
				response = response.substring(response.indexOf("roleId")+8);
				roleId = response.substring(0, response.indexOf(","));
				log.debug("RoleId to update: "+roleId);
			}
			query = setRoleSubTypeQueryString(role, roleId);
			executeCallAuth(query);
		} catch (UnsupportedEncodingException e) {
			log.error("LIFERAY ROLE CRATION FAILED: Error econding url parameter", e);
		}
	}
	
	/**
	 * The older style appends the query after a question mark; the newer builders start with a
	 * slash and are appended directly.
	 */
	private String executeCallAuth(String query){
		String response = "";
		if ( portalVersion < 62 ){
			response = executeCall(jsonBaseUrl+"?"+query, (String) enviorment.get("portal.user"), (String) enviorment.get("portal.password"));
		} else {
			response = executeCall(jsonBaseUrl+query, (String) enviorment.get("portal.user"), (String) enviorment.get("portal.password"));
		}
		return response;
			
	}

	public void createGroup(Group group) throws PumaPersistenceException {
		super.createGroup(group);
		String query;
		try {
			query = getAddGroupQueryString(group);			
			executeCallAuth(query);
		} catch (UnsupportedEncodingException e) {
			log.error("LIFERAY GROUP CRATION FAILED: Error econding url parameter", e);
			}
	}

	/**
	 * Both formats send the role DN as the name and a fixed type of 1. Example in the newer format
	 * for DN managers: /role/add-role/name/managers/titleMap/%7B%7D/descriptionMap/%7B%7D/type/1,
	 * since URLEncoder turns the braces into %7B and %7D.
	 */
	private String getAddRoleQueryString(Role role) throws UnsupportedEncodingException {
		String param1 = "com.liferay.portal.service.RoleServiceUtil"; // serviceClassName
		String param2 = "addRole"; //serviceMethodName
		String param3 = "[name,titleMap,descriptionMap,type]"; //serviceParameters
		String param4 = role.getDn(); // name
		String param5 = ""; //titleMap
		String param6 = ""; //descriptionMap
		String param7 = "1"; //type
		String query = "";
		if ( portalVersion < 62 ){
			query = String.format(
					"serviceClassName=%s&serviceMethodName=%s&serviceParameters=%s&name=%s&titleMap=%s&descriptionMap=%s&type=%s",
										URLEncoder.encode(param1, this.charset),	// serviceClassName
										URLEncoder.encode(param2, this.charset),	// serviceMethodName
										URLEncoder.encode(param3, this.charset),	// serviceParameters
										URLEncoder.encode(param4, this.charset),	// name
										URLEncoder.encode(param5, this.charset),	// titleMap
										URLEncoder.encode(param6, this.charset),	// descriptionMap
										URLEncoder.encode(param7, this.charset));	// type
		} else {
			param1 = "/role/add-role";
			param5 = "{}"; //titleMap
			param6 = "{}"; //descriptionMap
			query = param1 + String.format(
					"/name/%s/titleMap/%s/descriptionMap/%s/type/%s",
					URLEncoder.encode(param4, this.charset),	// name
					URLEncoder.encode(param5, this.charset),	// titleMap
					URLEncoder.encode(param6, this.charset),	// descriptionMap
					URLEncoder.encode(param7, this.charset));	// type
		}

		return query;
	}

	/**
	 * Same two formats for the update. The newer path uses the segment names role-id, title-map
	 * and description-map, unlike the titleMap and descriptionMap segments used for add-role.
	 */
	private String setRoleSubTypeQueryString(Role role, String roleId) throws UnsupportedEncodingException {
		String param1 = "com.liferay.portal.service.RoleServiceUtil"; // serviceClassName
		String param2 = "updateRole"; //serviceMethodName
		String param3 = "[roleId,name,titleMap,descriptionMap,subtype]"; //serviceParameters
		String param4 = role.getDn(); // name
		String param5 = ""; //titleMap
		String param6 = ""; //descriptionMap
		String param8 = "PUMA"; //subtype
		String query = "";
		if ( portalVersion < 62 ){
			query = String.format(
					"serviceClassName=%s&serviceMethodName=%s&serviceParameters=%s&roleId=%s&name=%s&titleMap=%s&descriptionMap=%s&subtype=%s",
										URLEncoder.encode(param1, this.charset),	// serviceClassName
										URLEncoder.encode(param2, this.charset),	// serviceMethodName
										URLEncoder.encode(param3, this.charset),	// serviceParameters
										URLEncoder.encode(roleId, this.charset),	// roleId
										URLEncoder.encode(param4, this.charset),	// name
										URLEncoder.encode(param5, this.charset),	// titleMap
										URLEncoder.encode(param6, this.charset),	// descriptionMap
										URLEncoder.encode(param8, this.charset));	// subType
		} else {
			param1 = "/role/update-role";
			param5 = "{}"; //titleMap
			param6 = "{}"; //descriptionMap
			query = param1 + String.format(
					"/role-id/%s/name/%s/title-map/%s/description-map/%s/subtype/%s",
					URLEncoder.encode(roleId, this.charset),	// roleId
					URLEncoder.encode(param4, this.charset),	// name
					URLEncoder.encode(param5, this.charset),	// titleMap
					URLEncoder.encode(param6, this.charset),	// descriptionMap
					URLEncoder.encode(param8, this.charset));	// subType
		}
		return query;
	}

	private String getAddGroupQueryString(Group group) throws UnsupportedEncodingException {
		//http://localhost/api/secure/json?serviceClassName=com.liferay.portal.service.UserGroupServiceUtil&serviceMethodName=addUserGroup&serviceParameters=[name,description]&name=you_role_name&description=long_description
		String param1 = "com.liferay.portal.service.UserGroupServiceUtil";
		String param2 = "addUserGroup";
		String param3 = "[name,description]";
		// The group DN becomes the portal name and its full name the description.
		String param4 = group.getDn(); // name
		String param5 = group.getFullName(); // description
		String query = "";
		if ( portalVersion < 62 ){
			query = String.format(
					"serviceClassName=%s&serviceMethodName=%s&serviceParameters=%s&name=%s&description=%s",
										URLEncoder.encode(param1, this.charset),
										URLEncoder.encode(param2, this.charset),
										URLEncoder.encode(param3, this.charset),
										URLEncoder.encode(param4, this.charset),
										URLEncoder.encode(param5, this.charset));
		} else {
			param1 = "/usergroup/add-user-group";
			query = param1 + String.format(
					"/name/%s/description/%s",
					URLEncoder.encode(param4, this.charset),
					URLEncoder.encode(param5, this.charset));
		}
		return query;
	}

	/**
	 * Sends a POST with no body and a Basic Authorization header made from user:password, encoded
	 * in Base64 from the platform default charset. The body is read unless Content-Length is 0; a
	 * missing header gives -1, so the body is still read. Any exception is logged and returns the
	 * empty string, the same value as an empty reply.
	 */
	private String executeCall(String targetURL, String user, String password) {
		HttpURLConnection connection = null;
		String response = "";
		try {
			//Create connection
			log.debug("Call: "+targetURL);

			URL url = new URL(targetURL);
			connection = (HttpURLConnection) url.openConnection();
			connection.setRequestMethod("POST");

			Base64.Encoder enc = Base64.getEncoder();
			String userpassword = user + ":" + password;
			String encodedAuthorization = enc.encodeToString(userpassword.getBytes());
			connection.setRequestProperty("Authorization", "Basic "+ encodedAuthorization);

			int len = connection.getContentLength();
			log.debug("Content-Length: "+len);
			if ( len != 0 ) {
				log.debug("=== RESPONSE CONTENT ===") ;
				InputStream input = connection.getInputStream();
				response = new String(input.readAllBytes(), this.charset);
				log.debug("LIFERAY Response: "+response);
				input.close();
			} else {
				log.warn("No Content Available for call: "+targetURL);
			}
		} catch (Exception e) {
			log.error("Error executing call: "+targetURL, e);
		} finally {
			if(connection != null) {
				connection.disconnect(); 
		    }
		}
		return response;
	}
}
