/*
 * Enumerates failure outcomes such as busy lines, timeouts, failed authentication and hang-ups, as
 * constants with no behaviour.
 */
package com.mitebex.apex.model.notifications;

public enum FailureType {
    FAILED_AUTHENTICATION,
    FAX_DETECT,
    LEFT_VOICEMAIL,
    LINE_BUSY,
    NO_ANSWER,
    NO_DIAL_TONE,
    OPERATOR_INTERCEPT,
    TIMED_OUT,
    QUERY_FAILED,
    USER_RESPONSE_TIMEOUT,
    USER_HUNG_UP,
    USER_HUNG_UP_AFTER_AUTHENTICATION,
    USER_HUNG_UP_DURING_NOTIFICATION;
}
