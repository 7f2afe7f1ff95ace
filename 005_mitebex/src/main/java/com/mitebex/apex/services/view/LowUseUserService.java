/*
 * Declares counter increments for notifications and replies per person and device type, each
 * returning a boolean. It also declares three organization reports over a range of years and
 * months, each filtered by a threshold.
 */
package com.mitebex.apex.services.view;

import com.mitebex.apex.model.devices.DeviceType;

public interface LowUseUserService {

    boolean increaseNotificationCounter(long orgId, long personId, DeviceType deviceType, long deltaNotificationCount);

    boolean increaseReplyCounter(long orgId, long personId, DeviceType deviceType, long deltaReplyCount);

    long getNotificationReport(long orgId, int startYear, int startMonth, int endYear, int endMonth, long threshold);

    long getResponseReport(long orgId, int startYear, int startMonth, int endYear, int endMonth, long threshold);

    long getDeviceReport(long orgId, int startYear, int startMonth, int endYear, int endMonth, long threshold);
}
