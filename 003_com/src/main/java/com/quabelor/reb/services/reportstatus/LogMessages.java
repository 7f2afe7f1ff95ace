package com.quabelor.reb.services.reportstatus;

// SKELETON
public enum LogMessages {
    SEND_STATUS_UPDATE_SUCCESSFUL, SEND_STATUS_UPDATE_FAILED, SEND_STATUS_UPDATE_EXCEPTION, JOB_TIMING_LOG;
}
