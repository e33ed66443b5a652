/*
 * Principal for a user that carries the password, account-state flags, login statistics and dates.
 * Its groups and permissions are loaded lazily from the PumaManager singleton the first time each
 * is requested, then cached.
 */
package it.norvitra.puma.core;

import java.util.Collection;
import java.util.Date;

import org.apache.commons.lang.StringUtils;

/**
 *
 * Entity bean to represent puma user
 * 
 */
public class User extends Principal {
    
    private String password;
    private Collection groups;
    private Collection permissions;
    
    private boolean disabled = false;
    /** intero rappresentativo della motivazione della disabilitazione
     * di un utente. */
    private String disabledReason = "0"; 
    private Date created; 
    private Date passwordChanged; 
    private int loginCounter;
    private Date lastLogin;
    /**
     * By default the password is subject to expiry and no forced change is requested.
     */
    private boolean passwordExpire = true;
    private boolean forceChangePassword = false;

    public User(String[] attributes) {
    	super(attributes);
    }
    public User() {
    }

    public String getPassword() {
        return password;
    }

    public void setPassword(String password) {
        this.password = password;
    }
    
    public Collection getGroups() {
    	if (groups==null) {
            // Uses the no-argument factory call, so a manager created here gets a null DataSource;
            // if the factory returns null, this line throws NullPointerException. A null result is
            // not cached and is fetched again on the next call.
            groups = PumaManagerFactory.getPumaManager().getGroups(this);
    	}
    	return groups;
    }
    
    public Collection getPermissions() {
    	if (permissions==null) {
            // Looked up by dn rather than by this object. Nothing in this class clears the cache,
            // so later changes are not seen on this instance.
            permissions = PumaManagerFactory.getPumaManager().getUserPermissions(getDn());
    	}
    	return permissions;
    }

    
    @Override
    public String toString() {
        // Returns the dn, which is null until setDn is called.
        return getDn();
    }

	public boolean isDisabled() {
		return disabled;
	}

	public Date getLastLogin() {
		return lastLogin;
	}

	public int getLoginCounter() {
		return loginCounter;
	}

	public Date getPasswordChanged() {
		return passwordChanged;
	}

	public void setDisabled(boolean b) {
		disabled = b;
	}

	public void setLastLogin(Date date) {
		lastLogin = date;
	}

	public void setLoginCounter(int i) {
		loginCounter = i;
	}

	public void setPasswordChanged(Date date) {
		passwordChanged = date;
	}

	public Date getCreated() {
		return created;
	}

	public void setCreated(Date date) {
		created = date;
	}
	public boolean isPasswordExpire() {
		return passwordExpire;
	}
	public void setPasswordExpire(boolean passwordExpire) {
		this.passwordExpire = passwordExpire;
	}
	public String getDisabledReason() {
		return disabledReason;
	}
	public void setDisabledReason(String disabledReason) {
		this.disabledReason = disabledReason;
	}
	public DisabledReason getDisabledReasonEnum() {
		// Blank means null, empty or whitespace-only, and all of these give null without calling
		// the factory; the default "0" is not blank, so it goes to the factory.
		if (StringUtils.isNotBlank(getDisabledReason())) {
			return DisabledReason.factory(getDisabledReason());
		}
		return null;
	}
	public boolean isForceChangePassword() {
		return forceChangePassword;
	}
	public void setForceChangePassword(boolean forceChangePassword) {
		this.forceChangePassword = forceChangePassword;
	}
}
