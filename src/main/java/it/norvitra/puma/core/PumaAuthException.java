package it.norvitra.puma.core;

/**
 * Implements a puma authentication exception
 */
public class PumaAuthException extends Exception {

    /** constant exception codes as keys for the message bundle */
    public static final String AUTH_NO_USR = "authexception.nouser";
    public static final String AUTH_NO_PWD = "authexception.nopassword";
    public static final String AUTH_DISABLED = "authexception.disabled";
    public static final String AUTH_LDAP_INVALID = "authexception.ldapinvalid";
    public static final String AUTH_PUMA_INVALID = "authexception.pumainvalid";
    public static final String AUTH_LDAP_PUMA_INVALID = "authexception.ldappumainvalid";
    public static final String AUTH_USR_NOT_EXISTS = "authexception.usernotexists";
    public static final String AUTH_IMPERSONIFICATION = "authexception.impersonification";
    public static final String AUTH_GENERIC = "authexception.generic";

    /** the bundle message code assigned to this exception */
    private String reasonBundle;

    /**
     * constructor
     * @param reasonBundle the bundle message code
     * @param cause the cause
     */
    public PumaAuthException(String reasonBundle, Throwable cause) {
        // The bundle code also serves as the exception message.
        super(reasonBundle, cause);
        this.reasonBundle = reasonBundle;
    }

    /**
     * constructor
     * @param reasonBundle the bundle message code
     */
    public PumaAuthException(String reasonBundle) {
        // getMessage() returns null here, so the code is available only through getReasonBundle.
        super();
        this.reasonBundle = reasonBundle;
    }

    /**
     * get The assigned reason bundle code
     * @return The assigned reason bundle code
     */
    public String getReasonBundle() {
        return reasonBundle;
    }

}
