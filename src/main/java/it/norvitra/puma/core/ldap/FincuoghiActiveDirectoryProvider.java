package it.norvitra.puma.core.ldap;

/**
 *
 * Active Directory provider that uses userPrincipalName instead of distinguishedName
 *
 */
public class FincuoghiActiveDirectoryProvider extends ActiveDirectoryProvider {

	/* (non-Javadoc)
	 * @see it.norvitra.puma.core.LDAPProvider#getUserLoginAttributeName()
	 */
	@Override
	protected String getUserLoginAttributeName() {
		// Only the login attribute changes. The user search filter is inherited from
		// ActiveDirectoryProvider.
		return "userPrincipalName";
	}

}
