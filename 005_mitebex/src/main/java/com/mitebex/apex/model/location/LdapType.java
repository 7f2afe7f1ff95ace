package com.mitebex.apex.model.location;

public enum LdapType {
    SIMPLE,
    ANONYMOUS,
    BOUND;

    private static final String I18N_LABEL_PREFIX = "common.enum.label.ldap.type.";

    /**
     * Method to retrieve the value of this LDAP type.
     *
     * @return Returns the enum's name.
     */
    public String getValue() {
        // Same as name(), so the value round-trips through valueOf.
        return this.name();
    } // End method


    /**
     * Method to retrieve the label of this LDAP type.
     *
     * @return Returns the i18n label of this LDAP type.
     */
    public String getLabel() {
        // Example: BOUND gives common.enum.label.ldap.type.bound for i18n lookup.
        return I18N_LABEL_PREFIX + this.name().toLowerCase();
    } // End method

} // End enum LdapType
