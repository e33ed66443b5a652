/*
 * Each test starts a JDK HttpServer on a free localhost port whose single handler records the
 * method, URI and Authorization header of every request in calls and answers with the current
 * status. URIs naming add-role or addRole get a JSON body with roleId 4711, all others get {}.
 * manager builds a plain or an Oracle-mode manager aimed at that server. createRoleAndGroup clears
 * calls, creates a role and a group, checks that both rows are stored and that exactly three
 * requests were made, and the tests then compare those requests for portal versions 61 and 62.
 */
package it.norvitra.puma.core;

import static org.junit.Assert.*;

import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Properties;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import com.sun.net.httpserver.HttpServer;

/**
 * DBPortalPumaManager and OracleDBPortalPumaManager store the role or group and call the
 * portal's JSON web service, here a JDK HttpServer on localhost that records each call.
 */
public class PortalPumaManagerTest {

	private HttpServer server;
	private final List calls = new ArrayList();
	/**
	 * Status the handler sends; portalErrorKeepsRowsStored sets it to 500.
	 */
	private int status = 200;
	/**
	 * When true the handler passes length 0 to sendResponseHeaders, which makes HttpServer send a
	 * chunked body without Content-Length.
	 */
	private boolean chunked;

	@Before
	public void startPortal() throws Exception {
		server = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
		server.createContext("/", ex -> {
			String uri = ex.getRequestURI().toString();
			// The handler runs on server threads, so additions to the list are synchronized.
			synchronized (calls) {
				calls.add(ex.getRequestMethod() + " " + uri + " " + ex.getRequestHeaders().getFirst("Authorization"));
			}
			// 4711 is the roleId the manager must carry into the following update-role call.
			byte[] body = (uri.contains("add-role") || uri.contains("=addRole") ? "{\"roleId\":4711,\"name\":\"x\"}" : "{}").getBytes("UTF-8");
			ex.sendResponseHeaders(status, chunked ? 0 : body.length);
			ex.getResponseBody().write(body);
			ex.close();
		});
		server.start();
	}

	@After
	public void stopPortal() {
		server.stop(0);
	}

	/**
	 * Also used by other tests: loads defaults.properties and points the manager at an in-memory
	 * H2 database that DB_CLOSE_DELAY=-1 keeps alive between connections and that INIT builds from
	 * puma-schema.sql.
	 */
	static HashMap env(String url) throws Exception {
		Properties p = new Properties();
		p.load(PumaManagerFactory.class.getResourceAsStream("defaults.properties"));
		HashMap env = new HashMap(p);
		env.put("jdbc.driverclass", "org.h2.Driver");
		env.put("jdbc.url", url + ";DB_CLOSE_DELAY=-1;INIT=RUNSCRIPT FROM 'classpath:puma-schema.sql'");
		env.put("jdbc.user", "sa");
		env.put("jdbc.password", "");
		return env;
	}

	private PumaManager manager(boolean oracle, String version) throws Exception {
		// The plain and Oracle variants use different database names, so both can be built in one
		// test without sharing tables.
		HashMap env = oracle ? env("jdbc:h2:mem:oracle;MODE=Oracle") : env("jdbc:h2:mem:variants");
		env.put("portal.jsonBaseUrl", "http://localhost:" + server.getAddress().getPort());
		env.put("portal.version", version);
		env.put("portal.user", "admin");
		env.put("portal.password", "adminpw");
		return oracle ? new OracleDBPortalPumaManager(env) : new DBPortalPumaManager(env);
	}

	private void createRoleAndGroup(PumaManager m, String id) throws Exception {
		calls.clear();
		Role role = new Role();
		role.setDn(id + "r");
		role.setFullname("Role " + id);
		m.createRole(role);
		Group group = new Group(m.getGroupAttributes());
		group.setDn(id + "g");
		group.setFullName("Group " + id);
		m.createGroup(group);
		assertEquals("Role " + id, m.getRole(id + "r").getFullname());
		assertEquals("Group " + id, m.getGroup(id + "g").getFullName());
		// When the count is not 3 (add role, update role, add group), the message shows the
		// recorded calls.
		assertEquals(calls.toString(), 3, calls.size());
	}

	private static String auth() {
		// Expected end of each recorded line: a space, then Basic with admin:adminpw in Base64.
		return " Basic " + Base64.getEncoder().encodeToString("admin:adminpw".getBytes());
	}

	@Test
	public void portalBelow62() throws Exception {
		// i is 0 for the plain manager and 1 for the Oracle one, and the id changes each round so
		// names stay unique.
		for (int i = 0; i < 2; i++) {
			String id = "oldportal" + i;
			createRoleAndGroup(manager(i == 1, "61"), id);
			// Below 6.2 every call goes to one json endpoint and names the service class, method
			// and parameter list in the query string, where %5B and %5D are the encoded brackets.
			String base = "POST /api/secure/json?serviceClassName=com.liferay.portal.service.";
			assertEquals(base + "RoleServiceUtil&serviceMethodName=addRole&serviceParameters=%5Bname%2CtitleMap%2CdescriptionMap%2Ctype%5D"
					+ "&name=" + id + "r&titleMap=&descriptionMap=&type=1" + auth(), calls.get(0));
			assertEquals(base + "RoleServiceUtil&serviceMethodName=updateRole&serviceParameters=%5BroleId%2Cname%2CtitleMap%2CdescriptionMap%2Csubtype%5D"
					+ "&roleId=4711&name=" + id + "r&titleMap=&descriptionMap=&subtype=PUMA" + auth(), calls.get(1));
			assertEquals(base + "UserGroupServiceUtil&serviceMethodName=addUserGroup&serviceParameters=%5Bname%2Cdescription%5D"
					+ "&name=" + id + "g&description=Group+" + id + auth(), calls.get(2));
		}
	}

	@Test
	public void portal62() throws Exception {
		for (int i = 0; i < 2; i++) {
			String id = "newportal" + i;
			createRoleAndGroup(manager(i == 1, "62"), id);
			// From 6.2 the parameters are path segments, %7B%7D is an empty map, and update-role
			// uses hyphenated names.
			assertEquals("POST /api/jsonws/role/add-role/name/" + id + "r/titleMap/%7B%7D/descriptionMap/%7B%7D/type/1" + auth(), calls.get(0));
			assertEquals("POST /api/jsonws/role/update-role/role-id/4711/name/" + id + "r/title-map/%7B%7D/description-map/%7B%7D/subtype/PUMA" + auth(), calls.get(1));
			assertEquals("POST /api/jsonws/usergroup/add-user-group/name/" + id + "g/description/Group+" + id + auth(), calls.get(2));
		}
		// an answer without Content-Length (chunked) is read too
		chunked = true;
		for (int i = 0; i < 2; i++) {
			createRoleAndGroup(manager(i == 1, "62"), "chunked" + i);
			// Reading the chunked add-role answer still yields 4711 for the update call.
			assertTrue(calls.get(1).toString().contains("/role-id/4711/"));
		}
	}

	@Test
	public void portalErrorKeepsRowsStored() throws Exception {
		status = 500;
		for (int i = 0; i < 2; i++) {
			String id = "refused" + i;
			createRoleAndGroup(manager(i == 1, "62"), id);
			// With status 500 no roleId is read, so update-role goes out with an empty role-id,
			// and the role and group rows are still stored, as createRoleAndGroup checks.
			assertTrue(calls.get(1).toString().contains("/role-id//name/" + id + "r/"));
		}
	}
}
