package it.norvitra.puma.core.ldap;

import it.norvitra.puma.core.LDAPProvider;

/**
 *
 * Provider to access to Microsoft Active Directory LDAP
 *
 */
public class ActiveDirectoryProvider extends LDAPProvider {

	/* (non-Javadoc)
	 * @see it.norvitra.puma.core.LDAPProvider#getSearchUserFilter(java.lang.String)
	 */
	@Override
	protected String getSearchUserFilter(String userId) {
		// The user id is escaped so characters such as * or ( cannot change the filter. For
		// example, "a*b" becomes samAccountName=a\2ab.
		String userFilter = "samAccountName="+escapeFilterValue(userId);
		return userFilter;
	}

	/* (non-Javadoc)
	 * @see it.norvitra.puma.core.LDAPProvider#getUserLoginAttributeName()
	 */
	@Override
	protected String getUserLoginAttributeName() {
		return "distinguishedName";
	}

	/** Escapes the LDAP filter special characters (RFC 4515) in a value. */
	private static String escapeFilterValue(String value) {
		if (value == null) {
			return null;
		}
		StringBuilder sb = new StringBuilder();
		// Each special character becomes a backslash followed by its two-digit hex code. All other
		// characters pass through unchanged.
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
