/*
 * Records per-person, per-device-type notification and reply counts for an organization and
 * produces three usage reports. Each report sums a DAO count for current users with a matching
 * count for deleted users over a start and end year and month. All work goes through the injected
 * LowUseUserDAO, which must be set through setLowUseUserDAO before any other method is called.
 */
package com.mitebex.apex.services;

import com.mitebex.apex.TelviRoObject;
import com.mitebex.apex.dao.LowUseUserDAO;
import com.mitebex.apex.model.devices.DeviceType;
import com.mitebex.apex.services.view.LowUseUserService;

public class LowUseUserServiceImpl extends TelviRoObject implements LowUseUserService {

    private LowUseUserDAO lowUseUserDAO;

    public boolean increaseNotificationCounter(long orgId, long personId, DeviceType deviceType, long deltaNotificationCount) {
        // Passes the delta as the notification increment and 0 as the reply increment, so one DAO
        // update method covers both counters; the boolean result comes straight from the DAO.
        return getLowUseUserDAO().updateData(orgId, personId, deviceType, deltaNotificationCount, 0);
    }

    public boolean increaseReplyCounter(long orgId, long personId, DeviceType deviceType, long deltaReplyCount) {
        // Mirror of the notification counter: the notification increment is 0 and only the reply
        // count moves.
        return getLowUseUserDAO().updateData(orgId, personId, deviceType, 0, deltaReplyCount);
    }

    public long getNotificationReport(long orgId, int startYear, int startMonth, int endYear, int endMonth, long threshold) {
        // Adds the two DAO counts; for example, 12 current and 3 deleted users give 15. The
        // threshold and date range go to both queries unchanged.
        long activeUserCount = getLowUseUserDAO().getNotificationReport(orgId, startYear, startMonth, endYear, endMonth, threshold);
        long inactiveUserCount =
                getLowUseUserDAO().getDeletedUserNotificationReport(orgId, startYear, startMonth, endYear, endMonth, threshold);
        return (activeUserCount + inactiveUserCount);
    }


    public long getResponseReport(long orgId, int startYear, int startMonth, int endYear, int endMonth, long threshold) {
        long activeUserCount = getLowUseUserDAO().getResponseReport(orgId, startYear, startMonth, endYear, endMonth, threshold);
        long inactiveUserCount = getLowUseUserDAO().getDeletedUserResponseReport(orgId, startYear, startMonth, endYear, endMonth, threshold);
        return (activeUserCount + inactiveUserCount);
    }


    public long getDeviceReport(long orgId, int startYear, int startMonth, int endYear, int endMonth, long threshold) {
        long activeUserCount = getLowUseUserDAO().getDeviceReport(orgId, startYear, startMonth, endYear, endMonth, threshold);
        long inactiveUserCount = getLowUseUserDAO().getDeletedUserDeviceReport(orgId, startYear, startMonth, endYear, endMonth, threshold);
        return (activeUserCount + inactiveUserCount);
    }


    public LowUseUserDAO getLowUseUserDAO() {
        return lowUseUserDAO;
    }


    public void setLowUseUserDAO(LowUseUserDAO lowUseUserDAO) {
        this.lowUseUserDAO = lowUseUserDAO;
    }
}
