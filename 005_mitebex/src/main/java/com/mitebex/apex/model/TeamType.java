/*
 * Defines four team types with a display label for each. toString gives the raw constant name,
 * while getFormattedName returns fixed labels for three types and builds the rest from the
 * constant name.
 */
package com.mitebex.apex.model;

import java.util.ArrayList;
import java.util.Collection;

public enum TeamType {
    BASIC,
    EVENT_BASED_ROUND_ROBIN,
    TIME_BASED_ROUND_ROBIN,
    COVERAGE_BASED_ROTATION
    ;


    /**
     * Filled by the static block below in declaration order.
     */
    public static final Collection<TeamType> TEAM_TYPES;

    static {
        TEAM_TYPES = new ArrayList<TeamType>();
        TEAM_TYPES.add(BASIC);
        TEAM_TYPES.add(EVENT_BASED_ROUND_ROBIN);
        TEAM_TYPES.add(TIME_BASED_ROUND_ROBIN);
        TEAM_TYPES.add(COVERAGE_BASED_ROTATION);
    }

    public String getName() {
        return name();
    }

    @Override
    public String toString() {
        return getName();
    }

    public String getFormattedName() {
        switch (this) {
            case BASIC:
                return "Basic";
            case EVENT_BASED_ROUND_ROBIN:
                return "Event Round Robin";
            case TIME_BASED_ROUND_ROBIN:
                return "Rotation";
            default:
                // Only COVERAGE_BASED_ROTATION reaches here. Underscores become spaces and each
                // following letter is uppercased, so it yields "Coverage Based Rotation".
                StringBuffer buffer = new StringBuffer(getName());

                boolean capitalizeNext = false;

                // Starting at index 1 leaves the first character in its original uppercase.
                for (int i = 1; i < buffer.length(); i++) {
                    char c = buffer.charAt(i);
                    if (c == '_') {
                        buffer.setCharAt(i, ' ');
                        capitalizeNext = true;
                    } else {
                        if (capitalizeNext) {
                            buffer.setCharAt(i, Character.toUpperCase(c));
                            capitalizeNext = false;
                        } else {
                            buffer.setCharAt(i, Character.toLowerCase(c));
                        }
                    }
                }

                return buffer.toString();

        }
    }


}
