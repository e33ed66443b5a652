/*
 * Serializable record of one impersonification attempt: the account logged into, the real user
 * acting as it, the outcome as an int, and when it happened.
 */
package it.norvitra.puma.core;

import java.io.Serializable;
import java.util.Date;

public class ImpersonificationLog implements Serializable {
	private String loggedUser;
	private String realUser;
	private int success;
	/**
	 * The creation date as a java.util.Date; this bean never fills it itself.
	 */
	private Date createDate;

	public String getLoggedUser() {
		return loggedUser;
	}

	public void setLoggedUser(String loggedUser) {
		this.loggedUser = loggedUser;
	}

	public String getRealUser() {
		return realUser;
	}

	public void setRealUser(String realUser) {
		this.realUser = realUser;
	}

	public int getSuccess() {
		return success;
	}

	public void setSuccess(int success) {
		this.success = success;
	}

	public Date getCreateDate() {
		return createDate;
	}

	public void setCreateDate(Date createDate) {
		this.createDate = createDate;
	}
}
