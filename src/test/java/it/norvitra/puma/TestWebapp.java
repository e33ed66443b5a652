package it.norvitra.puma;

import it.norvitra.puma.core.AttributeValue;
import it.norvitra.puma.plugin.SecurityFilter;
import it.norvitra.puma.util.JsonUtils;

import java.io.File;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Base64;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.catalina.Context;
import org.apache.catalina.startup.Tomcat;
import org.apache.tomcat.util.descriptor.web.FilterDef;
import org.apache.tomcat.util.descriptor.web.FilterMap;
import org.apache.tomcat.util.descriptor.web.LoginConfig;
import org.apache.tomcat.util.descriptor.web.SecurityCollection;
import org.apache.tomcat.util.descriptor.web.SecurityConstraint;
import org.apache.tomcat.util.scan.StandardJarScanFilter;
import org.apache.tomcat.util.scan.StandardJarScanner;

/**
 * Embedded Tomcat with the test webapp (src/test/resources/webapp) on a free localhost port:
 * BASIC authentication by Tomcat's own realm (users olduser, newuser, user, admin, password
 * "pw"; admin in role pumaadmin), SecurityFilter on every path and a servlet at /json that
 * sends an AttributeValue through JsonUtils (also mapped at /change, the change-password page).
 */
public class TestWebapp {
	public static final String[] USERS = { "olduser", "newuser", "user", "admin" };
	private static Tomcat tomcat;

	public static void start() throws Exception {
		tomcat = new Tomcat();
		tomcat.setBaseDir(new File("target/tomcat").getAbsolutePath());
		tomcat.setHostname("localhost");
		tomcat.setPort(0);
		tomcat.getConnector().setProperty("address", "localhost");
		for (String u : USERS)
			tomcat.addUser(u, "pw");
		tomcat.addRole("admin", "pumaadmin");
		File docBase = new File(TestWebapp.class.getResource("/webapp").toURI());
		Context ctx = tomcat.addWebapp("", docBase.getAbsolutePath());
		// the TLD is in META-INF of the main classes directory, not of a jar: scan directories only
		StandardJarScanner scanner = (StandardJarScanner) ctx.getJarScanner();
		scanner.setScanAllDirectories(true);
		((StandardJarScanFilter) scanner.getJarScanFilter()).setTldSkip("*.jar");
		((StandardJarScanFilter) scanner.getJarScanFilter()).setPluggabilitySkip("*.jar");

		FilterDef fd = new FilterDef();
		fd.setFilterName("security");
		fd.setFilterClass(SecurityFilter.class.getName());
		fd.addInitParameter("changePasswordURL", "/change");
		ctx.addFilterDef(fd);
		FilterMap fm = new FilterMap();
		fm.setFilterName("security");
		fm.addURLPattern("/*");
		ctx.addFilterMap(fm);

		SecurityCollection all = new SecurityCollection();
		all.addPattern("/*");
		SecurityConstraint sc = new SecurityConstraint();
		sc.addCollection(all);
		sc.addAuthRole(SecurityConstraint.ROLE_ALL_AUTHENTICATED_USERS);
		ctx.addConstraint(sc);
		LoginConfig lc = new LoginConfig();
		lc.setAuthMethod("BASIC");
		ctx.setLoginConfig(lc);
		ctx.addSecurityRole("pumaadmin");

		Tomcat.addServlet(ctx, "json", new HttpServlet() {
			protected void doGet(HttpServletRequest req, HttpServletResponse resp) {
				AttributeValue v = new AttributeValue();
				v.setCode("json");
				v.setDescription("caff\u00e8");
				JsonUtils.sendJsonObjectInResponse(v, resp);
			}
		});
		ctx.addServletMappingDecoded("/json", "json");
		ctx.addServletMappingDecoded("/change", "json");
		tomcat.start();
	}

	public static void stop() throws Exception {
		tomcat.stop();
		tomcat.destroy();
	}

	public static String url(String path) {
		return "http://localhost:" + tomcat.getConnector().getLocalPort() + path;
	}

	/** Opens path as user (no redirects followed), sending the session cookie if given. */
	public static HttpURLConnection open(String path, String user, String cookie) throws Exception {
		HttpURLConnection c = (HttpURLConnection) new URL(url(path)).openConnection();
		c.setInstanceFollowRedirects(false);
		c.setRequestProperty("Authorization", "Basic "
				+ Base64.getEncoder().encodeToString((user + ":pw").getBytes(StandardCharsets.UTF_8)));
		if (cookie != null)
			c.setRequestProperty("Cookie", cookie);
		return c;
	}

	public static String body(HttpURLConnection c) throws Exception {
		try (InputStream in = c.getResponseCode() < 400 ? c.getInputStream() : c.getErrorStream()) {
			return new String(in.readAllBytes(), StandardCharsets.UTF_8);
		}
	}
}
