/*
 * Holds the id, send date and processing status of a shift notification; it declares no accessors.
 */
package com.quabelor.model.oncall;

import java.util.Date;

/**
 * A stored notification of an on-call shift: when it is to be sent, and how far it got. The
 * reminder preprocessing job deletes the processed ones by status and notify date.
 */
public class OncallShiftNotification {

    private long id;
    private Date notifyDate;
    private OncallShiftNotificationStatus status;
}
