/*
 * Base for directory back ends that connect through JNDI and turn a user id into the login id used
 * for binding. createDirContext performs a simple LDAP v3 bind that follows referrals and has a
 * connect timeout. getUserLoginId binds with the domain's service account, searches the subtree
 * under the domain context with a subclass filter, and returns the first match's login attribute.
 * Subclasses supply only that filter and the attribute name.
 */
package it.norvitra.puma.core;

import java.util.Properties;

import javax.naming.Context;
import javax.naming.NameNotFoundException;
import javax.naming.NamingEnumeration;
import javax.naming.NamingException;
import javax.naming.directory.Attribute;
import javax.naming.directory.Attributes;
import javax.naming.directory.DirContext;
import javax.naming.directory.InitialDirContext;
import javax.naming.directory.SearchControls;
import javax.naming.directory.SearchResult;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public abstract class LDAPProvider {
	final private static Log LOG = LogFactory.getLog(LDAPProvider.class);

	public DirContext createDirContext(DomainServer domainServer)
			throws NamingException {
		return createDirContext(domainServer.getUrl(), domainServer
				.getPrincipal(), domainServer.getCredential());
	}

	public DirContext createDirContext(String ldapUrl, String principal,
			String credentials) throws NamingException {
		LOG.debug("connecting to ldapUrl=" + ldapUrl + ", principal="
				+ principal);

		// A rejected bind, such as wrong credentials, throws NamingException from the
		// InitialDirContext constructor, and Autheticator counts that as a failed login.
		Properties env = new Properties();
		env.put(Context.INITIAL_CONTEXT_FACTORY,
				"com.sun.jndi.ldap.LdapCtxFactory");
		env.put(Context.PROVIDER_URL, ldapUrl);
		env.put(Context.SECURITY_AUTHENTICATION, "simple");
		env.put(Context.SECURITY_PRINCIPAL, principal);
		env.put(Context.SECURITY_CREDENTIALS, credentials);
		env.put(Context.REFERRAL, "follow");
		// The connect timeout is 5000 milliseconds, so an unreachable server raises an error after
		// that wait.
		env.put("com.sun.jndi.ldap.connect.timeout", "5000");
		env.put("java.naming.ldap.version", "3");

		DirContext dirContext = new InitialDirContext(env);
		LOG.debug("created dirContext with success");

		return dirContext;
	}

	protected String getUserLoginId(DirContext context,
			String searchContext, String userId) throws NamingException,
			javax.naming.NameNotFoundException {
		// get and build search filter
		String searchUserFilter = getSearchUserFilter(userId);
		LOG.debug("searchUserFilter=\"" + searchUserFilter + "\"");

		// do a search and find ldapUserDn
		SearchControls searchControls = new SearchControls();
		searchControls.setSearchScope(SearchControls.SUBTREE_SCOPE);

		String loginAttributeName = getUserLoginAttributeName();
		LOG.debug("loginAttributeName=" + loginAttributeName);
        // Only the login attribute is requested, so the search returns no other attributes of the
        // entry.
        String attrs[] = new String[] { loginAttributeName };
        searchControls.setReturningAttributes(attrs);

		NamingEnumeration persons = context.search(searchContext,
				searchUserFilter, searchControls);

		// Only the first result is used. No match throws NameNotFoundException, and a found entry
		// lacking the attribute throws NoSuchAttributeException.
		if (persons != null && persons.hasMore()) {
			SearchResult searchResult = (SearchResult) persons.next();
			persons.close();
			LOG.debug("found on ldap user " + userId);

			Attributes attributes = searchResult.getAttributes();
			LOG.debug("attributes=" + attributes);

			Attribute attribute = attributes.get(loginAttributeName);
			if (attribute == null)
				throw new javax.naming.directory.NoSuchAttributeException(loginAttributeName
						+ " not found for userId " + userId + " on ldap server");
			// For a multi-valued attribute, only the first value is taken, cast to String.
			String userLoginId = (String) attribute.get(0);
			LOG.debug("userLoginId=" + userLoginId);
			return userLoginId;
		} else {
			throw new javax.naming.NameNotFoundException("userId " + userId
					+ " not found on ldap server");
		}
	}

    /**
     * Opens its own service context and closes it in finally, while the protected overload leaves
     * closing the context to its caller.
     */
    public String getUserLoginId(DomainServer domainServer, String userId) throws NamingException,
			NameNotFoundException {

		DirContext dirContext = null;

		try {
			// first create a context to ldap server (using domainServer
			// credentials)
			dirContext = createDirContext(domainServer);
			// search the login id to be used to connect to ldap server
			String ldapUserDn = getUserLoginId(dirContext, domainServer.getContext(), userId);
			return ldapUserDn;
		} finally {
			if (dirContext != null)
				dirContext.close();
		}
	}

	/**
	 * Must return a search filter matching the directory entry for the given user id.
	 */
	protected abstract String getSearchUserFilter(String userId);

	protected abstract String getUserLoginAttributeName();

}
