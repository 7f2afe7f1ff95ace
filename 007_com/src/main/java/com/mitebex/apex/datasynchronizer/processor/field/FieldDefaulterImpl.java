/*
 * Swaps in a configured default for missing input: blank or null values get the default, and any
 * other value passes through unchanged.
 */
package com.mitebex.apex.datasynchronizer.processor.field;

import com.mitebex.apex.TelviRoObject;

public class FieldDefaulterImpl extends TelviRoObject implements FieldDefaulter {

    private String defaultValue;

    @Override
    public String defaultValue(final String value) {
        // "  " trims to empty and gets the default, while " a " is returned untrimmed.
        if (value == null || value.trim().length() == 0) {
            return this.getDefaultValue();
        }

        return value;
    }

    @Override
    public boolean hasDefault() {
        // Only null and "" count as no default, so a default of " " has length one and counts.
        if (this.defaultValue == null || this.defaultValue.length() <= 0 ) {
            return false;
        }

        return true;
    }

    /**
     * @return the defaultValue
     */
    protected String getDefaultValue() {
        return this.defaultValue;
    }

    /**
     * @param defaultValue the defaultValue to set
     */
    public void setDefaultValue(final String defaultValue) {
        this.defaultValue = defaultValue;
    }

}
