/*
 * Lists the custom field value types, each with a fixed display description, and offers lookups
 * from text, a sorted list of names, the subset used as predicates and a comparator that orders
 * types by description. Text lookup and getTypeStrings both rest on toString returning the
 * constant name, and the predicate array is filled in a static block that runs after the constants
 * exist.
 */
package com.mitebex.apex.model;

import com.mitebex.foundation.log.LogProxy;
import com.mitebex.foundation.utility.StringUtility;

import java.util.Collection;
import java.util.Comparator;
import java.util.TreeSet;

public enum CustomType {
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
    },
    /** A separator between groups of custom fields; it holds no value. */
    DIVIDER {

        public String getDescription() {
            return DIVIDER_DESCRIPTION;
        }
    };

    /**
     * Assigned once in the static block below; getPredicateTypes returns this same array, not a
     * copy, so a change to its elements is seen by every caller.
     */
    public static final CustomType PREDICATE_TYPES[];
    protected static final String STRING_DESCRIPTION = "Text";
    protected static final String BOOLEAN_DESCRIPTION = "Checkbox";
    protected static final String INTEGER_DESCRIPTION = "Integer";
    protected static final String FLOAT_DESCRIPTION = "Decimal";
    protected static final String LIST_DESCRIPTION = "List";
    protected static final String PASSWORD_DESCRIPTION = "Password";
    protected static final String DIVIDER_DESCRIPTION = "Divider";
    protected static final String NO_DESCRIPTION = "None";

    private CustomType() {
    }

    public String getDescription() {
        return NO_DESCRIPTION;
    }

    /**
     * Null or blank gives STRING; otherwise the text is trimmed and upper-cased, so "divider"
     * gives DIVIDER and an unknown name throws IllegalArgumentException.
     */
    public static CustomType convertToEnumType(String typeStr) {
        CustomType result = CustomType.STRING;

        if (typeStr != null) {
            typeStr = typeStr.trim();
            if (typeStr.length() > 0) {
                typeStr = typeStr.toUpperCase();
                result = Enum.valueOf(CustomType.class, typeStr);
            }
        }

        return result;
    }

    public static Collection < String > getTypeStrings() {
        TreeSet < String > result = new TreeSet<>();
        CustomType types[] = CustomType.values();
        CustomType allTypes[] = types;
        int length = allTypes.length;
        for (int i = 0; i < length; i++) {
            CustomType type = allTypes[i];
            // The TreeSet sorts the names and holds each once.
            result.add(StringUtility.initialUpperCase(type.toString()));
        }

        return result;
    }

    /**
     * Returns name(), so getTypeStrings and CustomFieldImpl.getType work from constant names.
     */
    public String toString() {
        return getName();
    }

    public String getName() {
        return name();
    }

    /**
     * @return name with underscores replaced by spaces, the first character
     *         kept, the first character of each following word in upper case
     *         and the rest in lower case. For example: Xyz Elephant would be
     *         returned for XYZ_ELEPHANT and Chicken would be returned for CHICKEN.
     */
    public String getFormattedName() {
        StringBuffer buffer = new StringBuffer(getName());
        boolean capitalizeNext = false;
        // The loop starts at index 1 so the first character is never touched. For XYZ_ELEPHANT,
        // index 3 becomes a space and the flag keeps index 4 in upper case.
        for (int i = 1; i < buffer.length(); i++) {
            char c = buffer.charAt(i);
            if (c == '_') {
                buffer.setCharAt(i, ' ');
                capitalizeNext = true;
            } else if (capitalizeNext) {
                buffer.setCharAt(i, Character.toUpperCase(c));
                capitalizeNext = false;
            } else {
                buffer.setCharAt(i, Character.toLowerCase(c));
            }
        }

        return buffer.toString();
    }

    public static CustomType[] getTypes() {
        return CustomType.values();
    }

    public static CustomType[] getPredicateTypes() {
        return PREDICATE_TYPES;
    }

    static {
        PREDICATE_TYPES = (new CustomType[] {
                STRING, LIST
        });
    }

    public static class DefaultCustomTypeComparator implements Comparator < CustomType > {

    	public int compare(CustomType customType1, CustomType customType2) {
            // Either argument null throws ClassCastException with a message from LogProxy.
            if (customType1 == null || customType2 == null) {
                throw new ClassCastException(new LogProxy(com.mitebex.apex.model.CustomType.DefaultCustomTypeComparator.class).logString(LogMessages.INVALID_CUSTOM_TYPE_NULL_COMPARE));
            } else {
                // Ordering is by description, not declaration: BOOLEAN (Checkbox) comes before
                // FLOAT (Decimal), then DIVIDER, INTEGER, LIST, PASSWORD and STRING (Text).
                return customType1.getDescription().compareToIgnoreCase(customType2.getDescription());
            }
        }
    }

    public static Comparator < CustomType > getDefaultCustomTypeComparator() {
        // A new comparator is created on each call; it keeps no state.
        return new DefaultCustomTypeComparator();
    }
}
