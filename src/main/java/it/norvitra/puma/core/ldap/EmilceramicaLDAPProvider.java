/*
 * LDAP provider that matches users by cn but takes the login name from the PUMa user store rather
 * than from the directory. getUserLoginId fetches the user through the PumaManager singleton and
 * returns its ldapdn attribute. A user missing from the store and an empty ldapdn both surface as
 * NameNotFoundException.
 */
package it.norvitra.puma.core.ldap;

import it.norvitra.puma.core.LDAPProvider;
import it.norvitra.puma.core.PumaFinderException;
import it.norvitra.puma.core.PumaManagerFactory;
import it.norvitra.puma.core.User;

import javax.naming.NameNotFoundException;
import javax.naming.NamingException;
import javax.naming.directory.DirContext;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class EmilceramicaLDAPProvider extends LDAPProvider {
	private static final Log LOG = LogFactory.getLog(EmilceramicaLDAPProvider.class);
	
	/* (non-Javadoc)
	 * @see it.norvitra.puma.core.LDAPProvider#getSearchUserFilter(java.lang.String)
	 */
	@Override
	protected String getSearchUserFilter(String userId) {
		// The id is escaped before joining, so a(b gives cn=a\28b; a null id gives the text
		// cn=null.
		String userFilter = "cn="+escapeFilterValue(userId);
		return userFilter;
	}

	/* (non-Javadoc)
	 * @see it.norvitra.puma.core.LDAPProvider#getUserLoginAttributeName()
	 */
	@Override
	protected String getUserLoginAttributeName() {
		return "dn";
	}
	
	/** Cerca il ldapdn su puma per quel particolare userId e lo restituisce.
	 */
	@Override
	protected String getUserLoginId(DirContext context, String searchContext, String userId) throws NamingException, NameNotFoundException {
		LOG.debug("Searching ldap dn for user "+userId);
		try {
			// context and searchContext are not consulted, so no directory search happens here. If
			// the factory returns null, this throws NullPointerException.
			User user = PumaManagerFactory.getPumaManager().getUser(userId);
			String ldapdn = (String)user.get("ldapdn");
			// A whitespace-only ldapdn counts as absent, the same as null.
			if(ldapdn==null || "".equals(ldapdn.trim())){
				throw new NameNotFoundException("ldapdn not found on puma for userId "+userId);
			}
			LOG.debug("Fuund ldap dn for user "+userId+": "+ldapdn);
			return ldapdn;
		} catch (PumaFinderException e) {
			// The store's lookup failure becomes a naming error, but the original exception is not
			// attached as its cause.
			throw new NameNotFoundException("userId "+userId+" not found on puma");
		}
	}

	/** Escapes the LDAP filter special characters (RFC 4515) in a value. */
	private static String escapeFilterValue(String value) {
		if (value == null) {
			return null;
		}
		StringBuilder sb = new StringBuilder();
		// Each filter metacharacter is replaced by a backslash and two hex digits, and other
		// characters pass unchanged; for example a*b becomes a\2ab.
		for (char c : value.toCharArray()) {
			switch (c) {
			case '\\': sb.append("\\5c"); break;
			case '*': sb.append("\\2a"); break;
			case '(': sb.append("\\28"); break;
			case ')': sb.append("\\29"); break;
			case '\0': sb.append("\\00"); break;
			default: sb.append(c);
			}
		}
		return sb.toString();
	}

	
}
