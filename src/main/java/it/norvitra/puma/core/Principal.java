package it.norvitra.puma.core;

import java.io.Serializable;
import java.util.Map;
import java.util.TreeMap;

/**
 * PUMA Principal Object
 *
 */
public abstract class Principal implements java.security.Principal,
                                           Serializable {

    /**
     * the dn
     */
    protected String dn;

    /**
     * the full name of the principal
     */
    protected String fullName;

    /**
     * the ordered list of attributes
     */
    protected String[] attributesKeys;

    /** the generic attribute
     * implemented as a Map<sting,object>
     */
    protected Map attributes = new TreeMap();

    /**
     * constructor
     */
    public Principal() {
    }

    /**
     * get the dn (for interface java.security.Principal)
     * @return the dn
     */
    public String getName() {
        // The java.security.Principal name is the dn.
        return this.getDn();
    }

    /**
     * constructor passing attributesKey array
     * @param attributesKeys
     */
    public Principal(String[] attributesKeys) {

        this.attributesKeys = attributesKeys;

        //initialize attributes
        //represented as a map
        for (int i = 0; i < attributesKeys.length; i++) {
            // Keys are lowercased here and in get and set, so attribute lookup ignores case. Every
            // declared attribute starts as "".
            String key = attributesKeys[i].toLowerCase();
            //all principal's attributes have default value ""
            attributes.put(key, "");
        }


    }

    /**
     * get the value of attribute by its code
     * @param name the attribute code
     * @return the attribute value
     */
    public Object get(String name) {
        name = name.toLowerCase();
        Object value = attributes.get(name);

        return value;
    }

    /**
     * sets the attribute value
     * @param name the code
     * @param value the value
     */
    public void set(String name, Object value) {
        name = name.toLowerCase();
        attributes.put(name, value);
    }

    /**
     * Get all the attributes of the principal
     * @return a Map containing for each attribute the couple: attribute code - attribute value
     */
    public Map getAttributes() {
        // This returns the live map, so changes made by callers affect this principal.
        return attributes;
    }

    /**
     * The puma dn of the principal
     * @return the puma dn
     */
    public String getDn() {
        return dn;
    }

    /**
     * set The attributes Map of the principal
     * @param attributes
     */
    public void setAttributes(Map attributes) {
        // A replacement map must hold lowercase keys, or get cannot find them.
        this.attributes = attributes;
    }

    /**
     * Sets the puma dn
     * @param dn the puma dn
     */
    public void setDn(String dn) {
        this.dn = dn;
    }

    /**
     *  gets the fullname of the principal
     * @return the fullname
     */
    public String getFullName() {
        return fullName;
    }

    /**
     * sets the fullname of the principal
     * @param fullName the fullname
     */
    public void setFullName(String fullName) {
        this.fullName = fullName;
    }

    /**
     * get the ordered attributes keys of the principal
     * @return the ordered attributes keys
     */
    public String[] getAttributesKeys() {
        return attributesKeys;
    }

    /**
     * set the ordered attributes keys of the principal
     * @param attributesKeys
     */
    public void setAttributesKeys(String[] attributesKeys) {
        this.attributesKeys = attributesKeys;
    }

    /**
     * get the attributes values of the principal, ordered as the attributes keys
     * @return the ordered attributes values
     */
    public String[] getAttributesValues() {

        // One value per key, in the keys' order; every value must be a String. Map entries
        // without a key are left out, and a key missing from the map gives null.
        String[] values = new String[attributesKeys.length];
        for (int i = 0; i < attributesKeys.length; i++) {
            String key = attributesKeys[i].toLowerCase();
            values[i] = (String) attributes.get(key);
        }
        return values;
    }

}
