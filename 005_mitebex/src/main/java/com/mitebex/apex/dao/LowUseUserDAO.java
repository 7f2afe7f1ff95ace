/*
 * Declares the storage behind low-use user reporting. updateData records a user, site and device
 * type at an acquisition time against a bookmark. processExpired takes the days to keep and a
 * per-batch limit. Six report queries share one signature of day bounds, duration bounds and a
 * bookmark, and three of them are deleted-user variants.
 */
package com.mitebex.apex.dao;

import com.mitebex.apex.model.devices.DeviceType;

public interface LowUseUserDAO {

    boolean updateData(long userID, long siteID, DeviceType deviceType, long acquisitionTime, long bookmarkId);

    int processExpired(int daysToKeep, int limitPerBulb);

    long getNotificationReport(long userID, int minDays, int maxDays, int minDurationDays, int maxDurationDays, long bookmarkId);

    long getResponseReport(long userID, int minDays, int maxDays, int minDurationDays, int maxDurationDays, long bookmarkId);

    long getDeviceReport(long userID, int minDays, int maxDays, int minDurationDays, int maxDurationDays, long bookmarkId);

    long getDeletedUserNotificationReport(long userID, int minDays, int maxDays, int minDurationDays, int maxDurationDays, long bookmarkId);

    long getDeletedUserResponseReport(long userID, int minDays, int maxDays, int minDurationDays, int maxDurationDays, long bookmarkId);

    long getDeletedUserDeviceReport(long userID, int minDays, int maxDays, int minDurationDays, int maxDurationDays, long bookmarkId);
}
