/*
 * Serializable bean for one coded value of an entity attribute: its code, a description in a given
 * language, and a display position. It only holds these values with getters and setters and does
 * no sorting, lookup or validation itself.
 */
package it.norvitra.puma.core;

import java.io.Serializable;

public class AttributeValue implements Serializable {
	private String entity;
	private String attribute;
	private String code;
	private String description;
	private String language;
	/**
	 * Plain int, so a position that was never set reads as 0.
	 */
	private int position;

	public String getAttribute() {
		return attribute;
	}

	public String getCode() {
		return code;
	}

	public String getEntity() {
		return entity;
	}

	public String getLanguage() {
		return language;
	}

	public void setAttribute(String attribute) {
		this.attribute = attribute;
	}

	public void setCode(String code) {
		this.code = code;
	}

	public void setEntity(String entity) {
		this.entity = entity;
	}

	public void setLanguage(String language) {
		this.language = language;
	}

	public String getDescription() {
		return description;
	}

	public int getPosition() {
		return position;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public void setPosition(int position) {
		this.position = position;
	}
}
