/*
 * Five constants, declared in the same order as responses v1 Source.
 */
package com.quabelor.messaging.schema.revisions.v1;

/**
 * Where a response was given; the same sources as the v2 responses ResponseSource.
 */
public enum SourceType {
    BROWSER,
    IOS,
    ANDROID,
    MS_TEAMS,
    SLACK
}
