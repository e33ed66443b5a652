/*
 * A Principal whose members are fetched from the PumaManager on the first getMembers call and then
 * cached; toString returns the DN.
 */
package it.norvitra.puma.core;

import java.util.Collection;

public class Group extends Principal {
	private Collection members;

	public Group(String[] attrs) {
		super(attrs);
	}
	
	public Group() {
	}
	
	public Collection getMembers() {
		if (members == null)
			members = PumaManagerFactory.getPumaManager().getMembers(this);
		return members;
	}

	public String toString() {
		return this.getDn();
	}
}
