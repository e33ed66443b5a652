/*
 * Filter that sends logged-in users whose password has expired to a change-password page, with the
 * original URL as returnURL. The check runs once per session: after a pass, a session flag skips
 * it, while an expired user is redirected and the chain stops.
 */
package it.norvitra.puma.plugin;

import it.norvitra.puma.core.PumaManagerFactory;

import java.io.IOException;
import java.net.URI;
import java.net.URLEncoder;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

public class SecurityFilter implements Filter {

	private String SECURITY_ATTRIBUTE = "puma.security";
	FilterConfig filterConfig;
	String changePasswordUrl;

	public void init(FilterConfig filterConfig) throws ServletException {
		this.filterConfig = filterConfig;
		// Used both as the redirect target and, through its path part, to recognise the
		// change-password page itself.
		changePasswordUrl = filterConfig.getInitParameter("changePasswordURL");
	}

	public void doFilter(ServletRequest request, ServletResponse response,
			FilterChain chain) throws IOException, ServletException {
		HttpServletRequest httpRequest = (HttpServletRequest)request;
		HttpServletResponse httpResponse = (HttpServletResponse)response;
		// getSession() creates a session when none exists, so the flag can be stored even on a
		// first request.
		HttpSession session = httpRequest.getSession();

		// se la sessione e' gia' stata controllata non eseguo nessun controllo.
		if (session.getAttribute(SECURITY_ATTRIBUTE)==null && httpRequest.getRemoteUser()!=null) {
			
			// il parametro filter=no viene visto per buono solo sulla pagina di cambio password.
			if (!"no".equals(httpRequest.getParameter("filter"))
					|| !httpRequest.getRequestURI().equals(URI.create(changePasswordUrl).getPath())) {
				
				boolean expired = PumaManagerFactory.getPumaManager().hasPasswordExpired(httpRequest.getRemoteUser());
				if (expired) {
					// The full request URL is encoded so its own query characters stay inside the
					// returnURL parameter; filter=no lets the change-password page load without
					// being redirected again.
					String returnURL = URLEncoder.encode(httpRequest.getRequestURL().toString(), "UTF-8");
					httpResponse.sendRedirect(changePasswordUrl+"?returnURL="+returnURL+"&filter=no");
					return;
				}
				else
					session.setAttribute(SECURITY_ATTRIBUTE, "checked");
			}
		}

		chain.doFilter(request, response);
	}

	public void destroy() {
		this.filterConfig = null;
	}

}
