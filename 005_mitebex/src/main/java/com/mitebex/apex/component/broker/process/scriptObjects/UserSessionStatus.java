/*
 * Lists session outcomes: general states first, then call-level outcomes such as busy line, no
 * answer, voicemail, timeouts and hang-ups.
 */
package com.mitebex.apex.component.broker.process.scriptObjects;

public enum UserSessionStatus
{
    COMPLETED,
    PROCESSING,
    DELIVERED,
    RESPONDED,
    FAILED,
    FAILED_AUTHENTICATION,

    FAX_DETECT,
    LEFT_VOICEMAIL,
    LINE_BUSY,
    NO_ANSWER,
    NO_DIAL_TONE,
    NO_RINGBACK,
    OPERATOR_INTERCEPT,
    TIMED_OUT,
    QUERY_FAILED,
    USER_RESPONSE_TIMEOUT,
    USER_HUNG_UP,
    USER_HUNG_UP_AFTER_AUTHENTICATION,
    USER_HUNG_UP_DURING_NOTIFICATION
}
