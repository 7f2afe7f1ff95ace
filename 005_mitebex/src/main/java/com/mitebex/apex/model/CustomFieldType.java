/*
 * Defines six field value types, each returning a fixed display description, with helpers that
 * parse a type name, list all names sorted and return every constant. Parsing treats null or blank
 * input as STRING and otherwise needs an exact constant name after trimming and upper-casing.
 */
package com.mitebex.apex.model;

import com.mitebex.foundation.utility.StringUtility;

import java.util.Collection;
import java.util.TreeSet;

public enum CustomFieldType {

    STRING {

        public String getDescription() {
            return STRING_DESCRIPTION;
        }
    },
    BOOLEAN {

        public String getDescription() {
            return BOOLEAN_DESCRIPTION;
        }
    },
    INTEGER {

        public String getDescription() {
            return INTEGER_DESCRIPTION;
        }
    },
    FLOAT {

        public String getDescription() {
            return FLOAT_DESCRIPTION;
        }
    },
    LIST {

        public String getDescription() {
            return LIST_DESCRIPTION;
        }
    },
    PASSWORD {

        public String getDescription() {
            return PASSWORD_DESCRIPTION;
        }
    };

    protected static final String STRING_DESCRIPTION = "Text";
    protected static final String BOOLEAN_DESCRIPTION = "Checkbox";
    protected static final String INTEGER_DESCRIPTION = "Integer";
    protected static final String FLOAT_DESCRIPTION = "Decimal";
    protected static final String LIST_DESCRIPTION = "List";
    protected static final String PASSWORD_DESCRIPTION = "Password";
    protected static final String NO_DESCRIPTION = "None";

    private CustomFieldType() {
    }

    public String getDescription() {
        return NO_DESCRIPTION;
    }

    /**
     * Example: " integer " becomes INTEGER; "number" makes Enum.valueOf throw
     * IllegalArgumentException.
     */
    public static CustomFieldType convertToEnumType(String typeStr) {
        CustomFieldType result = CustomFieldType.STRING;

        if (typeStr != null) {
            typeStr = typeStr.trim();
            if (typeStr.length() > 0) {
                typeStr = typeStr.toUpperCase();
                result = Enum.valueOf(CustomFieldType.class, typeStr);
            }
        }

        return result;
    }

    public static Collection < String > getTypeStrings() {
        // A TreeSet keeps the names sorted and each held once; toString is not overridden here, so
        // each entry starts from the constant's name().
        TreeSet < String > result = new TreeSet<>();
        CustomFieldType types[] = CustomFieldType.values();
        CustomFieldType allTypes[] = types;
        int length = allTypes.length;
        for (int i = 0; i < length; i++) {
            CustomFieldType type = allTypes[i];
            result.add(StringUtility.initialUpperCase(type.toString()));
        }

        return result;
    }

    public static CustomFieldType[] getTypes() {
        // values() hands back a new array on each call, so callers may change it without affecting
        // the enum.
        return CustomFieldType.values();
    }

}
