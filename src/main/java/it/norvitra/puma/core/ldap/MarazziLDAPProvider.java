/*
 * LDAP provider that finds users by cn with a subtree search and builds their login name from the
 * first hit. getUserLoginId builds its query from this class's getSearchUserFilter and
 * getUserLoginAttributeName. It then joins the result's relative name with the search base.
 */
package it.norvitra.puma.core.ldap;

import it.norvitra.puma.core.LDAPProvider;

import javax.naming.NameNotFoundException;
import javax.naming.NamingEnumeration;
import javax.naming.NamingException;
import javax.naming.directory.DirContext;
import javax.naming.directory.SearchControls;
import javax.naming.directory.SearchResult;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 *
 * LDAP provider that searches users by cn
 *
 */
public class MarazziLDAPProvider extends LDAPProvider {
	private static final Log LOG = LogFactory.getLog(MarazziLDAPProvider.class);
	
	/* (non-Javadoc)
	 * @see it.norvitra.puma.core.LDAPProvider#getSearchUserFilter(java.lang.String)
	 */
	@Override
	protected String getSearchUserFilter(String userId) {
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

	/**
	 * Cerca l'utente in tutto il sottoalbero di searchContext e restituisce
	 * il nome del primo risultato seguito da searchContext.
	 */
	@Override
	protected String getUserLoginId(DirContext context, String searchContext, String userId) throws NamingException, NameNotFoundException {
		String searchUserFilter = getSearchUserFilter(userId);
		LOG.debug("searchUserFilter=\""+searchUserFilter+"\"");
		SearchControls searchControls = new SearchControls();
		// Subtree scope finds the entry at any depth below searchContext, not only among its
		// direct children.
		searchControls.setSearchScope(SearchControls.SUBTREE_SCOPE);
		String loginAttributeName = getUserLoginAttributeName();
		LOG.debug("loginAttributeName="+loginAttributeName);
		// Only the login attribute is requested; the returned login name comes from the result's
		// name, not from this attribute's value.
		String attrs[] = { loginAttributeName };
		searchControls.setReturningAttributes(attrs);
		NamingEnumeration persons = context.search(searchContext,searchUserFilter, searchControls);
		// Only the first match is used, and any further matches are dropped when the enumeration
		// is closed.
		if (persons!=null && persons.hasMore()) {
			SearchResult searchResult = (SearchResult)persons.next();
			persons.close();
			// getName is relative to searchContext, so the base is appended: name cn=jdoe,ou=staff
			// with base o=org gives cn=jdoe,ou=staff,o=org.
			String userLoginId = searchResult.getName()+","+searchContext;
			LOG.debug("userLoginId="+userLoginId);
			return userLoginId;
		}
		
		// Also reached when the search yields a null enumeration.
		throw new NameNotFoundException("userId "+userId+" not found on ldap server");
	}

	/** Escapes the LDAP filter special characters (RFC 4515) in a value. */
	private static String escapeFilterValue(String value) {
		if (value == null) {
			return null;
		}
		StringBuilder sb = new StringBuilder();
		for (char c : value.toCharArray()) {
			// Each filter metacharacter becomes a backslash plus two hex digits, so a)b turns into
			// a\29b; a null value returns null and the filter reads cn=null.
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
