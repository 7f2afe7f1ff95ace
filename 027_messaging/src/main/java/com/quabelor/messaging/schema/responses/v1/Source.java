/*
 * Five constants; their declared order fixes ordinal() and the order of values().
 */
package com.quabelor.messaging.schema.responses.v1;

/**
 * Where a response was given; the same sources as the v2 ResponseSource.
 */
public enum Source {
    BROWSER,
    IOS,
    ANDROID,
    MS_TEAMS,
    SLACK
}
