/*
 * Holds the settings of one domain's LDAP server as plain serializable bean properties, with no
 * checks on any value. The tests fill it with a bind principal and credential, a primary and an
 * optional secondary URL, the search base in context and a query. The manager stores it through
 * createDomainServer and storeDomainServer and tries the secondary URL when the primary refuses
 * the connection.
 */
package it.norvitra.puma.core;

import java.io.Serializable;

/**
 * LDAP server of a user domain: the account that searches it, its URLs, the search context and
 * the query.
 */
public class DomainServer implements Serializable {
	private String name;
	private String principal;
	private String credential;
	private String url;
	private String context;
	private String query;
	/**
	 * May be null; the tests set it to null for a server that has a primary URL only.
	 */
	private String urlSecondary;

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getPrincipal() {
		return principal;
	}

	public void setPrincipal(String principal) {
		this.principal = principal;
	}

	public String getCredential() {
		return credential;
	}

	public void setCredential(String credential) {
		this.credential = credential;
	}

	public String getUrl() {
		return url;
	}

	public void setUrl(String url) {
		this.url = url;
	}

	public String getContext() {
		return context;
	}

	public void setContext(String context) {
		this.context = context;
	}

	public String getQuery() {
		return query;
	}

	public void setQuery(String query) {
		this.query = query;
	}

	public String getUrlSecondary() {
		return urlSecondary;
	}

	public void setUrlSecondary(String urlSecondary) {
		this.urlSecondary = urlSecondary;
	}
}
