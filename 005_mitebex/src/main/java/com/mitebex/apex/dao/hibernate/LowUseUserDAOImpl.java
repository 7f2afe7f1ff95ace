/*
 * Maintains and reports on per-person monthly usage rows (LowUseUserData) keyed by organization,
 * person, device type, year and month. updateData writes through a named SQL query, and
 * processExpired purges rows up to a year and month cutoff. Six report methods count the PERSON
 * recipients of an organization by their usage in an inclusive year and month window, compared
 * against a threshold. The three deleted-user reports switch off the ExcludeDeletedRecipients
 * session filter for their query and restore it in a finally block. Each report maps a null count
 * to 0.
 */
package com.mitebex.apex.dao.hibernate;

import com.mitebex.apex.dao.LowUseUserDAO;
import com.mitebex.apex.model.devices.DeviceType;

import org.hibernate.Query;
import org.hibernate.SQLQuery;
import org.hibernate.classic.Session;

public class LowUseUserDAOImpl extends DBMetaDataDAOImpl implements LowUseUserDAO {

    /**
     * Months compare as a (year, month) pair: with checkYear Y and checkMonth 3, rows from any
     * year before Y and months 1 to 3 of Y match, while month 4 of Y survives.
     */
    private static final String HSQ_DELETE_EXPIRED_DATA = "delete from com.mitebex.apex.model.LowUseUserData " +
            "where year < :checkYear or (year = :checkYear and month <= :checkMonth) ";

    /**
     * Counts PERSON recipients of the org who are not among the people whose notificationCount,
     * summed over the window, exceeds threshold, so anyone with no rows in the window is counted.
     * The bounds are inclusive: start Y/11 and end Y+1/2 keep months 11 and 12 of Y and months 1
     * and 2 of Y+1.
     */
    private static final String HSQ_EXTRACT_NOTIFICATIONS_USAGE = "select count(distinct id) from com.mitebex.apex.model.RecipientImpl " +
            "rcpt where organization.id = :orgID and category = 'PERSON' and id not in " +
            "(select personId from com.mitebex.apex.model.LowUseUserData where orgId = :orgID and " +
            "(year > :startYear or (year = :startYear and month >= :startMonth)) and " +
            " (year < :endYear or (year = :endYear and month <= :endMonth)) group by personId having sum(notificationCount) > :threshold)";

    /**
     * Same shape as the notification query but sums replyCount per person.
     */
    private static final String HSQ_EXTRACT_RESPONSES_USAGE = "select count(distinct id) from com.mitebex.apex.model.RecipientImpl " +
            "rcpt where organization.id = :orgID and category = 'PERSON' and id not in " +
            "(select personId from com.mitebex.apex.model.LowUseUserData where orgId = :orgID and " +
            "(year > :startYear or (year = :startYear and month >= :startMonth)) and " +
            " (year < :endYear or (year = :endYear and month <= :endMonth)) group by personId having sum(replyCount) > :threshold) ";

    /**
     * count(deviceType) counts a person's non-BROWSER usage rows in the window, not distinct
     * device types, so one phone reported in three months counts as 3.
     */
    private static final String HSQ_EXTRACT_DEVICE_USAGE = "select count(distinct id) from com.mitebex.apex.model.RecipientImpl " +
            "rcpt where organization.id = :orgID and category = 'PERSON' and id not in " +
            "(select personId from com.mitebex.apex.model.LowUseUserData where orgId = :orgID and " +
            "deviceType <> 'BROWSER' and (year > :startYear or (year = :startYear and month >= :startMonth)) and " +
            " (year < :endYear or (year = :endYear and month <= :endMonth)) group by personId having count(deviceType) > :threshold)";

    /**
     * Uses id in and <= threshold, so only people with at least one usage row in the window are
     * counted. A recipient whose deletedId is null fails the <> comparison under SQL null rules
     * and is left out.
     */
    private static final String HSQ_EXTRACT_DELETED_NOTIFICATIONS_USAGE = "select count(distinct id) from com.mitebex.apex.model.RecipientImpl " +
            "rcpt where organization.id = :orgID and category = 'PERSON' and rcpt.deletedId <> :deleteID and id in " +
            "(select personId from com.mitebex.apex.model.LowUseUserData where orgId = :orgID and " +
            "(year > :startYear or (year = :startYear and month >= :startMonth)) and " +
            " (year < :endYear or (year = :endYear and month <= :endMonth)) group by personId having sum(notificationCount) <= :threshold)";

    /**
     * Deleted-user counterpart of the responses query: summed replyCount at or below threshold.
     */
    private static final String HSQ_EXTRACT_DELETED_RESPONSES_USAGE = "select count(distinct id) from com.mitebex.apex.model.RecipientImpl " +
            "rcpt where organization.id = :orgID and category = 'PERSON' and rcpt.deletedId <> :deleteID and id in " +
            "(select personId from com.mitebex.apex.model.LowUseUserData where orgId = :orgID and " +
            "(year > :startYear or (year = :startYear and month >= :startMonth)) and " +
            " (year < :endYear or (year = :endYear and month <= :endMonth)) group by personId having sum(replyCount) <= :threshold) ";

    /**
     * Deleted-user counterpart of the device query: non-BROWSER row count at or below threshold.
     */
    private static final String HSQ_EXTRACT_DELETED_DEVICE_USAGE = "select count(distinct id) from com.mitebex.apex.model.RecipientImpl " +
            "rcpt where organization.id = :orgID and category = 'PERSON' and rcpt.deletedId <> :deleteID and id in " +
            "(select personId from com.mitebex.apex.model.LowUseUserData where orgId = :orgID and " +
            "deviceType <> 'BROWSER' and (year > :startYear or (year = :startYear and month >= :startMonth)) and " +
            " (year < :endYear or (year = :endYear and month <= :endMonth)) group by personId having count(deviceType) <= :threshold)";

    public LowUseUserDAOImpl() {
    }

    /**
     * Positions 0 to 4 must follow the placeholder order of UPDATE_LOW_USE_DATA, and deviceType
     * must be non-null because toString is called on it. The method returns true when at least one
     * row changed, so false means the statement matched nothing.
     */
    public boolean updateData(long orgId, long personId, DeviceType deviceType, final long updateNotificationCount, long updateReplyCount) {
        // Uses the named SQL query UPDATE_LOW_USE_DATA with positional parameters
        SQLQuery updateQuery = (SQLQuery) getSession().getNamedQuery("UPDATE_LOW_USE_DATA");
        updateQuery.setParameter(0, orgId);
        updateQuery.setParameter(1, personId);
        updateQuery.setParameter(2, deviceType.toString()); // Device type is passed as its string form
        updateQuery.setParameter(3, updateNotificationCount);
        updateQuery.setParameter(4, updateReplyCount);
        if (updateQuery.executeUpdate() > 0) {
            return true;
        } else {
            return false;
        }
    }

    /*
    * Deletes usage data dated up to and including the given year and month.
    */

    public int processExpired(final int year, final int month) {
        // A bulk HQL delete that runs in the database and returns the number of rows removed.
        Query deleteQuery = getSession().createQuery(HSQ_DELETE_EXPIRED_DATA);
        deleteQuery.setParameter("checkYear", year);
        deleteQuery.setParameter("checkMonth", month);
        return deleteQuery.executeUpdate();
    }

    public long getNotificationReport(final long orgId, final int startYear, final int startMonth, final int endYear, final int endMonth, final long threshold) {
        // The window and threshold values go straight into the query; no check here that the start
        // comes before the end.
        Query query = getSession().createQuery(HSQ_EXTRACT_NOTIFICATIONS_USAGE);
        query.setParameter("orgID", orgId);
        query.setParameter("startYear", startYear);
        query.setParameter("startMonth", startMonth);
        query.setParameter("endYear", endYear);
        query.setParameter("endMonth", endMonth);
        query.setParameter("threshold", threshold);
        // A null result is reported as 0 so callers always get a primitive count.
        Long result = (Long) query.uniqueResult();
        if (result == null) {
            return 0;
        }
        return result.longValue();
    }

    public long getResponseReport(final long orgId, final int startYear, final int startMonth, final int endYear, final int endMonth, final long threshold) {
        // Binds exactly as getNotificationReport does; only the query, which sums replyCount,
        // differs.
        Query query = getSession().createQuery(HSQ_EXTRACT_RESPONSES_USAGE);
        query.setParameter("orgID", orgId);
        query.setParameter("startYear", startYear);
        query.setParameter("startMonth", startMonth);
        query.setParameter("endYear", endYear);
        query.setParameter("endMonth", endMonth);
        query.setParameter("threshold", threshold);
        Long result = (Long) query.uniqueResult();
        if (result == null) {
            return 0;
        }
        return result.longValue();
    }

    public long getDeviceReport(final long orgId, final int startYear, final int startMonth, final int endYear, final int endMonth, final long threshold) {
        // Binds exactly as the other reports; the threshold here limits a row count rather than a
        // sum.
        Query query = getSession().createQuery(HSQ_EXTRACT_DEVICE_USAGE);
        query.setParameter("orgID", orgId);
        query.setParameter("startYear", startYear);
        query.setParameter("startMonth", startMonth);
        query.setParameter("endYear", endYear);
        query.setParameter("endMonth", endMonth);
        query.setParameter("threshold", threshold);
        Long result = (Long) query.uniqueResult();
        if (result == null) {
            return 0;
        }
        return result.longValue();
    }

    public long getDeletedUserNotificationReport(final long orgId, final int startYear, final int startMonth, final int endYear, final int endMonth, final long threshold) {
        // disableDeleteFilter records whether the filter had been on, so the finally block turns
        // it back on only in that case, even when the query throws.
        boolean disableFilter = disableDeleteFilter();
        try {
            Query query = getSession().createQuery(HSQ_EXTRACT_DELETED_NOTIFICATIONS_USAGE);
            query.setParameter("deleteID", -1L); // Only recipients whose deletedId differs from -1 are counted
            query.setParameter("orgID", orgId);
            query.setParameter("startYear", startYear);
            query.setParameter("startMonth", startMonth);
            query.setParameter("endYear", endYear);
            query.setParameter("endMonth", endMonth);
            query.setParameter("threshold", threshold);
            Long result = (Long) query.uniqueResult();
            if (result == null) {
                return 0;
            }
            return result.longValue();
        } finally {
            enableDeleteFilter(disableFilter);
        }

    }

    public long getDeletedUserResponseReport(final long orgId, final int startYear, final int startMonth, final int endYear, final int endMonth, final long threshold) {
        // Same filter save and restore as getDeletedUserNotificationReport around the replyCount
        // query.
        boolean disableFilter = disableDeleteFilter();
        try {
            Query query = getSession().createQuery(HSQ_EXTRACT_DELETED_RESPONSES_USAGE);
            query.setParameter("deleteID", -1L); // Only recipients whose deletedId differs from -1 are counted
            query.setParameter("orgID", orgId);
            query.setParameter("startYear", startYear);
            query.setParameter("startMonth", startMonth);
            query.setParameter("endYear", endYear);
            query.setParameter("endMonth", endMonth);
            query.setParameter("threshold", threshold);
            Long result = (Long) query.uniqueResult();
            if (result == null) {
                return 0;
            }
            return result.longValue();
        } finally {
            enableDeleteFilter(disableFilter);
        }
    }

    public long getDeletedUserDeviceReport(final long orgId, final int startYear, final int startMonth, final int endYear, final int endMonth, final long threshold) {
        // Same filter save and restore around the device row-count query.
        boolean disableFilter = disableDeleteFilter();
            try {
                Query query = getSession().createQuery(HSQ_EXTRACT_DELETED_DEVICE_USAGE);
                query.setParameter("deleteID", -1L); // Only recipients whose deletedId differs from -1 are counted
                query.setParameter("orgID", orgId);
                query.setParameter("startYear", startYear);
                query.setParameter("startMonth", startMonth);
                query.setParameter("endYear", endYear);
                query.setParameter("endMonth", endMonth);
                query.setParameter("threshold", threshold);
                Long result = (Long) query.uniqueResult();
                if (result == null) {
                    return 0;
                }
                return result.longValue();
            } finally {
                enableDeleteFilter(disableFilter);
            }
    }

    /**
     * Returns true only when the filter was enabled and has just been disabled; false means
     * nothing changed and nothing has to be restored.
     */
    private boolean disableDeleteFilter() {
        // Disable delete filter (if on)
        boolean enableFilter = false;
        Session session = (Session) getSession();
        if (session.getEnabledFilter("ExcludeDeletedRecipients") != null) {
            session.disableFilter("ExcludeDeletedRecipients");
            enableFilter = true;
        }

        return enableFilter;
    }

    /**
     * Re-enables the filter by name only when the flag from disableDeleteFilter is true, leaving a
     * filter that was already off untouched.
     */
    private void enableDeleteFilter(final boolean disabled) {
        if (disabled){
            getSession().enableFilter("ExcludeDeletedRecipients");
        }
    }

}
