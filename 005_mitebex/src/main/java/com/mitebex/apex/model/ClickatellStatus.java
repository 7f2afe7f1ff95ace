/*
 * Maps three-digit status code strings to named delivery states, finds a state by its code, and
 * lists the names of all states.
 */
package com.mitebex.apex.model;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public enum ClickatellStatus {
    
    MESSAGE_UNKNOWN ("001"),
    MESSAGE_QUEUED ("002"),
    DELIVERED_TO_GATEWAY ("003"),
    RECEIVED_BY_RECIPIENT ("004"),
    ERROR_WITH_MESSAGE ("005"),
    USER_CANCELLED_MESSAGE_DELIVERY ("006"),
    ERROR_DELIVERING_MESSAGE ("007"),
    MESSAGE_RECEIVED_BY_GATEWAY ("008"),
    ROUTING_ERROR ("009"),
    MESSAGE_EXPIRED ("010"),
    MESSAGE_QUEUED_FOR_LATER_DELIVERY ("011"),
    OUT_OF_CREDIT ("012");
    
    /**
     * Codes are zero-padded and matched exactly, so "1" does not find MESSAGE_UNKNOWN's "001".
     */
    private final String code;
    
    private ClickatellStatus (String statuscode) {
        code = statuscode;
    }
    public String getStatusCode() {
        return code;
    }
    
    /**
     * Scans the constants in declaration order; any code that matches none, including null, falls
     * back to MESSAGE_UNKNOWN. For example, "013" gives MESSAGE_UNKNOWN.
     */
    public static ClickatellStatus convertToEnum(String statusCode) {
        for(ClickatellStatus cs : values())
            if (cs.getStatusCode().equals(statusCode))
                return cs;
        
        return MESSAGE_UNKNOWN;
    }
    
    /**
     * Returns constant names such as OUT_OF_CREDIT, not codes, in declaration order, in a new list
     * on each call.
     */
    public static Collection<String> getStatusDescriptionsAsStrings() {
        List<String> descriptions = new ArrayList<String>();
        for(ClickatellStatus cs : values())
            descriptions.add(cs.name());
        
        return descriptions;
    }
}
