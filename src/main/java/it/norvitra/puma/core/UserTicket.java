/*
 * Carries one self-registration ticket as a serializable bean: the number sent in the validation
 * mail, the registering user's id, the password and the expiry date. After that date autoValidate
 * refuses the ticket and removeTicketExpired deletes it.
 */
package it.norvitra.puma.core;

import java.io.Serializable;
import java.util.Date;

/**
 * Ticket of a self-registration: the user, the password and the date the ticket expires.
 */
public class UserTicket implements Serializable {
	private int ticket;
	private String userId;
	private String password;
	private Date expirationdate;

	public int getTicket() {
		return ticket;
	}

	public void setTicket(int ticket) {
		this.ticket = ticket;
	}

	public String getUserId() {
		return userId;
	}

	public void setUserId(String userId) {
		this.userId = userId;
	}

	public String getPassword() {
		return password;
	}

	public void setPassword(String password) {
		this.password = password;
	}

	public Date getExpirationdate() {
		return expirationdate;
	}

	public void setExpirationdate(Date expirationdate) {
		this.expirationdate = expirationdate;
	}
}
