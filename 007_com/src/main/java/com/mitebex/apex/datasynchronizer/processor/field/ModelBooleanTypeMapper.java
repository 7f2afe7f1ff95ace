/*
 * Converts Y/N style staging text to Boolean and back. toModelObject trims the value and looks it
 * up in the two accepted sets of BooleanMap; toStringValue writes the canonical Y or N.
 */
package com.mitebex.apex.datasynchronizer.processor.field;

import com.mitebex.foundation.log.SuppressExceptionLogging;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

/**
 * Maps Y/N style staging values to Boolean. Boolean values are written back as "Y" or "N". An empty
 * value maps to null; an unknown value gives a warning and maps to null.
 */
public class ModelBooleanTypeMapper extends AbstractModelTypeMapper implements ModelTypeMapper {

    /**
     * The staging strings accepted for each boolean value.
     */
    public enum BooleanMap {
        /**
         * Matching is exact after trimming, so only the listed spellings pass: 'Yes' and 'yes'
         * match, 'yEs' does not.
         */
        TRUE("Y", "y", "YES", "yes", "Yes", "T", "t", "TRUE", "true", "True", "1"),
        FALSE("N", "n", "NO", "no", "No", "F", "f", "FALSE", "false", "False", "0");

        private final Set<String> stringValues;

        BooleanMap(String... values) {
            // Wrapped as unmodifiable so callers of getStringValues cannot change the accepted
            // spellings.
            this.stringValues = Collections.unmodifiableSet(new HashSet<String>(Arrays.asList(values)));
        }

        public Set<String> getStringValues() {
            return stringValues;
        }
    }

    private static final String TRUE_STRING = "Y";
    private static final String FALSE_STRING = "N";

    @Override
    public Class getModelClass() {
        return Boolean.class;
    }

    @Override
    public void setOrgId(long orgId) {
        // booleans do not depend on the organization
    }

    @Override
    @SuppressExceptionLogging
    public Object toModelObject(String value) {
        // Null, empty and all-blank input such as '  ' map to null without any warning.
        if (value == null || value.trim().length() == 0) {
            return null;
        }
        String trimmed = value.trim();
        if (BooleanMap.TRUE.getStringValues().contains(trimmed)) {
            return Boolean.TRUE;
        }
        if (BooleanMap.FALSE.getStringValues().contains(trimmed)) {
            return Boolean.FALSE;
        }
        // An unrecognised value such as 'maybe' goes to warnMapFailure; if that returns, the
        // result is null, the same as for an empty value.
        warnMapFailure(value, value + " is not a valid boolean value. Try 'Y' or 'N'.");
        return null;
    }

    @Override
    public String toStringValue(Object modelObject) {
        if (modelObject == null) {
            return null;
        }
        // A model value that is not a Boolean fails here with a ClassCastException; Boolean.TRUE
        // gives 'Y'.
        return ((Boolean) modelObject).booleanValue() ? TRUE_STRING : FALSE_STRING;
    }
}
