/*
 * Runs the usage-report queries and maintenance statements behind LowUseUserDAO on the Hibernate
 * session returned by getSession(). Every query text, parameter name and filter name comes from
 * constants filled once at class load by decode, so the methods only bind arguments and execute.
 * Three report methods each return a single Long figure. Three deleted-user variants run the same
 * way, but with the session filter named NAMES[10] suspended for the query and restored
 * afterwards. updateData issues native SQL, while processExpired and the reports use HQL.
 */
package com.mitebex.apex.dao.hibernate;

import com.mitebex.apex.dao.LowUseUserDAO;
import com.mitebex.apex.model.devices.DeviceType;

import org.hibernate.SQLQuery;

public class LowUseUserDAOImpl extends DBMetaDataDAOImpl implements
		LowUseUserDAO {

	/**
	 * Each HSQ constant is HQL passed to createQuery; only NAMES[9] is run as native SQL, through
	 * createSQLQuery.
	 */
	private static final String HSQ_EXTRACT_NOTIFICATIONS_USAGE;
	private static final String HSQ_EXTRACT_RESPONSES_USAGE;
	private static final String HSQ_EXTRACT_DEVICE_USAGE;
	private static final String HSQ_EXTRACT_DELETED_NOTIFICATIONS_USAGE;
    private static final String HSQ_EXTRACT_DELETED_RESPONSES_USAGE;
    private static final String HSQ_EXTRACT_DELETED_DEVICE_USAGE;
	private static final String HSQ_DELETE_EXPIRED_DATA;

	// query parameter names, the update SQL (index 9) and the delete filter name (index 10)
	private static final String[] NAMES;

	// all strings are stored encoded and decoded when the class is loaded
	static {
		HSQ_EXTRACT_DELETED_DEVICE_USAGE = decode("");
		HSQ_EXTRACT_DELETED_NOTIFICATIONS_USAGE = decode("");
		HSQ_EXTRACT_DEVICE_USAGE = decode("");
		HSQ_EXTRACT_NOTIFICATIONS_USAGE = decode("");
		HSQ_DELETE_EXPIRED_DATA = decode("");
		HSQ_EXTRACT_DELETED_RESPONSES_USAGE = decode("");
		HSQ_EXTRACT_RESPONSES_USAGE = decode("");

		// The methods rely on fixed slots: 0 minDays, 1 userID, 2 bookmarkId, 3 minDurationDays, 4
		// maxDays, 5 the parameter bound to -1L in the deleted-user reports, 6 maxDurationDays, 7
		// daysToKeep, 8 limitPerBulb. Reordering the slots would silently bind arguments to the
		// wrong parameters.
		String[] n = new String[11];
		n[0] = decode("");
		n[1] = decode("");
		n[2] = decode("");
		n[3] = decode("");
		n[4] = decode("");
		n[5] = decode("");
		n[6] = decode("");
		n[7] = decode("");
		n[8] = decode("");
		n[9] = decode("");
		n[10] = decode("");
		NAMES = n;
	}

	/**
	 * Binds the five arguments by zero-based position, so their order must match the placeholders
	 * in NAMES[9]. deviceType is sent as its toString() text and must not be null. Returns true
	 * when at least one row was affected and false when none matched.
	 */
	public boolean updateData(long userID, long siteID, DeviceType deviceType,
			long acquisitionTime, long bookmarkId) {

		SQLQuery preparedQuery = this.getSession().createSQLQuery(
				NAMES[9]);
		preparedQuery.setParameter(0, userID);
		preparedQuery.setParameter(1, siteID);
		preparedQuery.setParameter(2, deviceType.toString());
		preparedQuery.setParameter(3, acquisitionTime);
		preparedQuery.setParameter(4, bookmarkId);

		if (preparedQuery.executeUpdate() > 0) {
			return true;
		}
		return false;
	}

	/**
	 * Binds the retention window and the per-run limit by name, runs the HQL bulk statement, and
	 * returns the number of rows the database reports as affected.
	 */
	public int processExpired(int daysToKeep, int limitPerBulb) {
		org.hibernate.Query query = this.getSession().createQuery(
				HSQ_DELETE_EXPIRED_DATA);
		query.setParameter(NAMES[7], daysToKeep);
		query.setParameter(NAMES[8], limitPerBulb);
		return query.executeUpdate();
	}

	/**
	 * uniqueResult yields null when no row comes back, which is mapped to 0 here. It throws if
	 * more than one row results, and the cast assumes the HQL selects a Long. The two reports
	 * below repeat these bindings and this null handling.
	 */
	public long getNotificationReport(long userID, int minDays, int maxDays,
			int minDurationDays, int maxDurationDays, long bookmarkId) {
		
		org.hibernate.Query query = this.getSession().createQuery(
				HSQ_EXTRACT_NOTIFICATIONS_USAGE);
		query.setParameter(NAMES[1], userID);
		query.setParameter(NAMES[0], minDays);
		query.setParameter(NAMES[4], maxDays);
		query.setParameter(NAMES[3], minDurationDays);
		query.setParameter(NAMES[6], maxDurationDays);
		query.setParameter(NAMES[2], bookmarkId);
		Long result = (Long) query.uniqueResult();
		if (result == null) {
			return 0;
		} else {
			return result;
		}

	}

	public long getResponseReport(long userID, int minDays, int maxDays,
			int minDurationDays, int maxDurationDays, long bookmarkId) {
		
		org.hibernate.Query query = this.getSession().createQuery(
				HSQ_EXTRACT_RESPONSES_USAGE);
		query.setParameter(NAMES[1], userID);
		query.setParameter(NAMES[0], minDays);
		query.setParameter(NAMES[4], maxDays);
		query.setParameter(NAMES[3], minDurationDays);
		query.setParameter(NAMES[6], maxDurationDays);
		query.setParameter(NAMES[2], bookmarkId);
		Long result = (Long) query.uniqueResult();
		if (result == null) {
			return 0;
		} else {
			return result;
		}
	}

	public long getDeviceReport(long userID, int minDays, int maxDays,
			int minDurationDays, int maxDurationDays, long bookmarkId) {

		org.hibernate.Query query = this.getSession().createQuery(
				HSQ_EXTRACT_DEVICE_USAGE);
		query.setParameter(NAMES[1], userID);
		query.setParameter(NAMES[0], minDays);
		query.setParameter(NAMES[4], maxDays);
		query.setParameter(NAMES[3], minDurationDays);
		query.setParameter(NAMES[6], maxDurationDays);
		query.setParameter(NAMES[2], bookmarkId);
		Long result = (Long) query.uniqueResult();
		if (result == null) {
			return 0;
		} else {
			return result;
		}
	}

    /**
     * Uses the same bindings as getNotificationReport, plus NAMES[5] fixed at -1L. The deletion
     * filter is suspended while the query runs, so rows it would restrict are visible.
     */
    public long getDeletedUserNotificationReport(long userID, int minDays, int maxDays,
            int minDurationDays, int maxDurationDays, long bookmarkId) {

	    boolean existingFilter = disableDeleteFilter();
	    try {
	        org.hibernate.Query query = this.getSession().createQuery(HSQ_EXTRACT_DELETED_NOTIFICATIONS_USAGE);
	        query.setParameter(NAMES[5], -1L);
	        query.setParameter(NAMES[1], userID);
	        query.setParameter(NAMES[0], minDays);
	        query.setParameter(NAMES[4], maxDays);
	        query.setParameter(NAMES[3], minDurationDays);
	        query.setParameter(NAMES[6], maxDurationDays);
	        query.setParameter(NAMES[2], bookmarkId);
	        Long result = (Long) query.uniqueResult();
	        return (result == null) ? 0 : result;
        } finally {
            enableDeleteFilter(existingFilter);
        }
    }

    public long getDeletedUserResponseReport(long userID, int minDays, int maxDays,
            int minDurationDays, int maxDurationDays, long bookmarkId) {

        boolean existingFilter = disableDeleteFilter();
        try {
            org.hibernate.Query query = this.getSession().createQuery(HSQ_EXTRACT_DELETED_RESPONSES_USAGE);
            query.setParameter(NAMES[5], -1L);
            query.setParameter(NAMES[1], userID);
            query.setParameter(NAMES[0], minDays);
            query.setParameter(NAMES[4], maxDays);
            query.setParameter(NAMES[3], minDurationDays);
            query.setParameter(NAMES[6], maxDurationDays);
            query.setParameter(NAMES[2], bookmarkId);
            Long result = (Long) query.uniqueResult();
            return (result == null) ? 0 : result;
        } finally {
            enableDeleteFilter(existingFilter);
        }
    }

    public long getDeletedUserDeviceReport(long userID, int minDays, int maxDays,
            int minDurationDays, int maxDurationDays, long bookmarkId) {

        boolean existingFilter = disableDeleteFilter();
        try {
            org.hibernate.Query query = this.getSession().createQuery(HSQ_EXTRACT_DELETED_DEVICE_USAGE);
            query.setParameter(NAMES[5], -1L);
            query.setParameter(NAMES[1], userID);
            query.setParameter(NAMES[0], minDays);
            query.setParameter(NAMES[4], maxDays);
            query.setParameter(NAMES[3], minDurationDays);
            query.setParameter(NAMES[6], maxDurationDays);
            query.setParameter(NAMES[2], bookmarkId);
            Long result = (Long) query.uniqueResult();
            return (result == null) ? 0 : result;
        } finally {
            enableDeleteFilter(existingFilter);
        }
    }

    private boolean disableDeleteFilter() {
        org.hibernate.classic.Session session = ((org.hibernate.classic.Session)this.getSession());
        // getEnabledFilter returns null when the filter is not active. The returned boolean
        // records that state, so enableDeleteFilter re-enables only a filter this method switched
        // off and leaves a session that never had it active unchanged.
        boolean existingFilter = session.getEnabledFilter(NAMES[10]) != null;
        if (existingFilter) {
            session.disableFilter(NAMES[10]);
        }
        return existingFilter;
    }
    
    private void enableDeleteFilter(boolean existingFilter) {
        if (existingFilter) {
            this.getSession().enableFilter(NAMES[10]);
        }
    }

    // XORs each character with a repeating five-character key
    private static String decode(String encoded) {
        // Works on the copy from toCharArray, so the argument is untouched, and a null argument
        // throws NullPointerException. The output has the same length as the input, and because
        // XOR is its own inverse, decoding a result again gives back the input. For example,
        // position 7 takes case 2 (7 % 5 = 2) and is XORed with 'y'.
        char[] chars = encoded.toCharArray();
        for (int i = 0, j = chars.length; i < j; i++) {
            char c = chars[i];
            switch (i % 5) {
              case 0:
                c ^= '@';
                break;
                
              case 1:
                c ^= 'k';
                break;
                
              case 2:
                c ^= 'y';
                break;
                
              case 3:
                c ^= 's';
                break;
                
              default:
                c ^= 'S';
                break;
            }
            chars[i] = c;
        }
        
        // intern() returns the JVM's canonical instance, so equal decoded strings share one
        // object.
        return new String(chars).intern();
    }
}
