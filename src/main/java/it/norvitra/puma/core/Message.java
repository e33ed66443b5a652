/*
 * Holds a message's id, text and expiration date, filled either through setters or directly from a
 * database row.
 */
package it.norvitra.puma.core;

import java.io.Serializable;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Date;

/**
* Message with content and expiration date.
*/
public class Message implements Serializable {

	public Message() {
		super();
	}

	/**
	 * Reads the row the cursor is on, so the caller must already have advanced rs onto a row with
	 * the columns idmessage, content and expiration.
	 */
	public Message(ResultSet rs) throws SQLException {
		this.id = rs.getLong("idmessage");
		this.content = rs.getString("content");
		this.expiration = rs.getTimestamp("expiration");
	}

	private long id;

	private String content;
	
	private Date expiration;
	
	public Date getExpiration() {
		return expiration;
	}

	public long getId() {
		return id;
	}
	
	public String getContent() {
		return content;
	}

	public void setExpiration(Date expiration) {
		this.expiration = expiration;
	}

	public void setId(long id) {
		this.id = id;
	}

	public void setContent(String content) {
		this.content = content;
	}

}
