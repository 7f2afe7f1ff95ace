/*
 * Enumerates the values a v2 Response holds in its responseSource field.
 */
package com.quabelor.messaging.schema.responses.v2;

public enum ResponseSource {
    BROWSER,
    IOS,
    ANDROID,
    MS_TEAMS,
    SLACK
}
