/*
 * Operator enum with a display text and a lenient parser that defaults to MATCHES.
 */
package com.mitebex.apex.model;

/**
 * How a subscription predicate value is compared with an event value: the whole value must match,
 * or the event value must contain it.
 */
public enum PredicateOperatorType {
    MATCHES,
    CONTAINS;

    public String getName() {
        return name();
    }

    /**
     * Turns the constant name into title case: "CONTAINS" becomes "Contains", and an underscore
     * becomes a space with the next letter kept upper case.
     */
    public String getFormattedName() {
        StringBuffer sb = new StringBuffer(getName());
        boolean nextIsUpperCase = false;
        // Starting at 1 keeps the first letter; later letters are lowered unless they follow an
        // underscore, so MATCHES gives Matches.
        for (int i = 1; i < sb.length(); i++) {
            char c = sb.charAt(i);
            if (c == '_') {
                sb.setCharAt(i, ' ');
                nextIsUpperCase = true;
            } else if (nextIsUpperCase) {
                sb.setCharAt(i, Character.toUpperCase(c));
                nextIsUpperCase = false;
            } else {
                sb.setCharAt(i, Character.toLowerCase(c));
            }
        }
        return sb.toString();
    }

    /**
     * Null or blank gives PredicateOperatorType.MATCHES. Other text is trimmed and upper-cased, and an unknown name
     * throws IllegalArgumentException.
     */
    public static PredicateOperatorType convertToEnumType(String typeStr) {
        // Default for null or blank text, so a missing operator means a whole-value match.
        PredicateOperatorType result = PredicateOperatorType.MATCHES;
        if (typeStr != null) {
            typeStr = typeStr.trim();
            if (typeStr.length() > 0) {
                // For example " contains " becomes CONTAINS, while "equals" throws
                // IllegalArgumentException.
                result = Enum.valueOf(PredicateOperatorType.class, typeStr.toUpperCase());
            }
        }
        return result;
    }
}
