/*
 * Keeps one process-wide factory that builds an LDAPProvider on first request and returns that
 * same object afterwards. The implementing class name comes from the "ldap.provider.class" entry
 * of the PumaManager environment and is loaded by reflection, so that class needs a public
 * no-argument constructor.
 */
package it.norvitra.puma.core;

import it.norvitra.lib.exception.SystemException;

import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class LDAPProviderFactory
{
	private static final Log LOG = LogFactory
			.getLog(LDAPProviderFactory.class);

	private static LDAPProviderFactory instance = new LDAPProviderFactory();

	private LDAPProvider ldapProvider;

	private LDAPProviderFactory()
	{
		;
	}

	public static LDAPProviderFactory getInstance()
	{
		return instance;
	}

	public LDAPProvider getProvider()
	{
		if (ldapProvider == null)
		{
			try
			{
				String ldapPrividerClassName = getDefaultLDAPPrividerClassName();
				ldapProvider = (LDAPProvider) Class.forName(
						ldapPrividerClassName).newInstance();
			}
			catch (Exception ex)
			{
				LOG.error(ex);
				// Any failure is logged and rethrown as SystemException, and ldapProvider stays
				// null so a later call tries again. A missing configuration key also lands here,
				// since its trim throws inside the try.
				throw new SystemException("unable to create LDAPProvider", ex);
			}
		}
		return ldapProvider;
	}

	private String getDefaultLDAPPrividerClassName()
	{
		Map enviorment = PumaManagerFactory.getPumaManager().getEnviorment();
		String ldapProviderName = ((String) enviorment
				.get("ldap.provider.class")).trim();
		LOG.debug("ldapProviderName=" + ldapProviderName);
		return ldapProviderName;
	}

}
