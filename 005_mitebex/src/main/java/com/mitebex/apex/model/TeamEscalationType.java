/*
 * Defines three escalation levels and lists their names as strings, in declaration order, for
 * display.
 */
package com.mitebex.apex.model;

import java.util.ArrayList;
import java.util.List;

public enum TeamEscalationType {

    None,
    Peer,
    Management;

    public static List<String> getViewableTeamEscalationTypeStrings() {
        ArrayList<String> escalationTypeStrings = new ArrayList<String>();
        for (TeamEscalationType type : TeamEscalationType.values()) {
            // No toString override appears here, so each entry is the constant's declared name.
            escalationTypeStrings.add(type.toString());
        }
        return escalationTypeStrings;
    }
}
