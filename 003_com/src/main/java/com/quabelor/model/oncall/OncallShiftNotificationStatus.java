/*
 * Lists the four states a shift notification can be in.
 */
package com.quabelor.model.oncall;

/**
 * The processing states of an on-call shift notification.
 */
public enum OncallShiftNotificationStatus {
    PENDING,
    COMPLETED,
    FAILED,
    DISABLED
}
