/*
 * Three levels of password rules, each with the text shown for it; getLabel returns that text, and
 * the constant name is what is stored.
 */
package com.mitebex.apex.model.location;

/**
 * The password complexity rules a company can require. Stored by name; the label is shown in the
 * company settings.
 */
public enum OrgPasswordComplexity {
    NONE("None"),
    NON_ALPHA("Must contain a non-alphabetic character"),
    STRONG("Must contain upper and lower case letters, a digit and a symbol");

    private final String label;

    private OrgPasswordComplexity(String label) {
        this.label = label;
    }

    public String getLabel() {
        return label;
    }
}
