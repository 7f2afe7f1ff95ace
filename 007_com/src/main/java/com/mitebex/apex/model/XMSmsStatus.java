/*
 * Maps gateway status codes to constants. convertToEnum scans all values in declaration order, and
 * getStatusCode gives the code back.
 */
package com.mitebex.apex.model;

/**
 * Delivery statuses reported by the XM SMS gateway callback, keyed by three-digit string codes
 * (the codes of the Clickatell protocol the gateway speaks, see ClickatellStatus).
 */
public enum XMSmsStatus {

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

    private final String code;

    private XMSmsStatus(String statusCode) {
        code = statusCode;
    }

    public String getStatusCode() {
        return code;
    }

    /**
     * Exact string match. Unknown codes and null give MESSAGE_UNKNOWN.
     */
    public static XMSmsStatus convertToEnum(String statusCode) {
        // The comparison is on the exact text, so "4" does not match "004" and yields
        // MESSAGE_UNKNOWN. Because "001" also maps to MESSAGE_UNKNOWN, a reported unknown status
        // and an unmatched code look the same to callers.
        for (XMSmsStatus status : values()) {
            if (status.getStatusCode().equals(statusCode)) {
                return status;
            }
        }
        return MESSAGE_UNKNOWN;
    }
}
