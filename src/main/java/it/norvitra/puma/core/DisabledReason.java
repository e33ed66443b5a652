/*
 * Lists why an account is disabled, each constant carrying a stored code from "0" to "3", a name
 * and a message bundle key; factory maps a stored code back to its constant.
 */
package it.norvitra.puma.core;

public enum DisabledReason {
	NONE("0","NONE", "disabledreason.none"),
	ADMIN_CHOICE("1","ADMIN_CHOICE", "disabledreason.adminChoice"),
	INACTIVITY("2","INACTIVITY", "disabledreason.inactivity"),
	TOO_MANY_WRONG_PASSWORD("3","TOO_MANY_WRONG_PASSWORD", "disabledreason.tooManyWrongPassword");
	
	private String value;
	private String description;
	private String bundle;
	
	private DisabledReason (String value, String description, String bundle){
		this.value = value;
		this.description = description;
		this.bundle = bundle;
	}
	
	/**
	 * Linear scan over values(). An unknown or null code returns null, or raises an AssertionError
	 * first when assertions are enabled.
	 */
	public static DisabledReason factory(String value) {
		for (DisabledReason t : DisabledReason.values()) {
			if (t.value.equals(value)) {
				return t;
			}
		}
		assert false;
		return null;
	}
	
	public String getDescription() {
		return description;
	}
	public void setDescription(String description) {
		this.description = description;
	}
	public String getValue() {
		return value;
	}
	public void setValue(String value) {
		this.value = value;
	}
	public String getBundle() {
		return bundle;
	}
	public void setBundle(String bundle) {
		this.bundle = bundle;
	}
	
}
