package com.mitebex.apex.services.reportstatus;

/**
 * The kinds of status callbacks an event can report to the callback URLs of its message panel.
 */
public enum CallbackType {

    /** Status changes of the event. */
    EVENT_STATUS,
    /** Delivery status of the notifications. */
    DELIVERY_STATUS,
    /** Responses of the recipients. */
    RESPONSE_STATUS
}
