package com.quabelor.model.oncall;

// SKELETON
public enum OncallShiftNotificationStatus {
    COMPLETED, FAILED, DISABLED, PENDING;
}
