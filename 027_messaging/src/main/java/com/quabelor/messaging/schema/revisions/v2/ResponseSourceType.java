/*
 * Five plain constants: a browser, two mobile platforms and two chat apps.
 */
package com.quabelor.messaging.schema.revisions.v2;

/**
 * Where a response was given; the same sources as the v2 responses ResponseSource.
 */
public enum ResponseSourceType {
    BROWSER,
    IOS,
    ANDROID,
    MS_TEAMS,
    SLACK
}
