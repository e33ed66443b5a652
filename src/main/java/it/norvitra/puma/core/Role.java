/*
 * Serializable principal holding a distinguished name, a full name and a description.
 */
package it.norvitra.puma.core;

import java.io.Serializable;

public class Role extends Principal implements Serializable {
	private  String dn;
    private String fullname;
    private String description;
    
    @Override
    public String getName() {
        // No separate name is stored, so name and dn always match, and setDn changes both.
        return getDn();
    }
    
    public String getDescription() {
        return description;
    }

    @Override
    public String getDn() {
        return dn;
    }

    public String getFullname() {
        return fullname;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    @Override
    public void setDn(String dn) {
        this.dn = dn;
    }

    public void setFullname(String fullname) {
        this.fullname = fullname;
    }

}
