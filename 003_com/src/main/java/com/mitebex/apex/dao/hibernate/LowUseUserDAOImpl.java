/*
 * Reads and updates usage counts through Hibernate for one organisation, a month/day range and a
 * tag, and purges expired data. Every report query binds the range the same way and turns a null
 * unique result into 0. The deleted-user reports switch off the session filter named by NAMES[7]
 * and restore it in a finally block, so the session's filter state after the call matches its
 * state before. updateData bypasses HQL and runs a JDBC callable statement on the session's
 * connection through doWork.
 */
package com.mitebex.apex.dao.hibernate;

import com.mitebex.apex.dao.LowUseUserDAO;
import com.mitebex.apex.model.devices.DeviceType;

import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.SQLException;

import org.hibernate.Query;
import org.hibernate.classic.Session;
import org.hibernate.jdbc.Work;

public class LowUseUserDAOImpl extends DBMetaDataDAOImpl implements LowUseUserDAO {

	/**
	 * Each HQL string is produced once at class load by decode and shared by every instance.
	 */
	private static final String HSQ_EXTRACT_RESPONSES_USAGE = decode("");
	private static final String HSQ_EXTRACT_DEVICE_USAGE = decode("");
	private static final String HSQ_EXTRACT_DELETED_DEVICE_USAGE = decode("");
	private static final String HSQ_EXTRACT_DELETED_NOTIFICATIONS_USAGE = decode("");
	private static final String HSQ_DELETE_EXPIRED_DATA = decode("");
	private static final String HSQ_EXTRACT_DELETED_RESPONSES_USAGE = decode("");
	private static final String HSQ_EXTRACT_NOTIFICATIONS_USAGE = decode("");
	
	// Query parameter names and the name of the delete filter
	private static final String[] NAMES = {
		decode(""), decode(""), decode(""), decode(""), decode(""),
		decode(""), decode(""), decode(""), decode(""), decode("")
	};
	
	@Override
	public boolean updateData(final long orgId, final long personId, final DeviceType deviceType, final long updateNotificationCount, final long updateReplyCount) {
		// A one-element array lets the anonymous Work callback pass its result out, since captured
		// locals must be effectively final.
		final boolean[] result = {false};
		getSession().doWork(new Work() {
			
			@Override
			public void execute(Connection connection) throws SQLException {
				String sql = "";
				CallableStatement cs = connection.prepareCall(sql);
				cs.setObject(1, orgId);
				cs.setObject(2, personId);
				// deviceType is sent as its toString text; a null deviceType throws
				// NullPointerException here.
				cs.setObject(3, deviceType.toString());
				cs.setObject(4, updateNotificationCount);
				cs.setObject(5, updateReplyCount);
				// True when the statement reports at least one affected row; the exact count is
				// discarded.
				result[0] = cs.executeUpdate() > 0;
			}
		});
		return result[0];
	}
	
	@Override
	public int processExpired(final int fromDay, final int toDay) {
		// Returns the number of rows the bulk HQL statement affected.
		Query q = getSession().createQuery(HSQ_DELETE_EXPIRED_DATA);
		q.setParameter(NAMES[8], fromDay);
		q.setParameter(NAMES[9], toDay);
		return q.executeUpdate();
	}
	
	@Override
	public long getNotificationReport(long orgId, int monthFrom, int dayFrom, int monthTo, int dayTo, long tagId) {
		Query q = getSession().createQuery(HSQ_EXTRACT_NOTIFICATIONS_USAGE);
		q.setParameter(NAMES[1], orgId);
		q.setParameter(NAMES[0], monthFrom);
		q.setParameter(NAMES[6], monthTo);
		q.setParameter(NAMES[3], dayFrom);
		q.setParameter(NAMES[2], dayTo);
		q.setParameter(NAMES[5], tagId);
		// uniqueResult gives null when nothing matches and throws if the query yields more than
		// one row; null is reported as 0 so the return never unboxes null.
		Long result = (Long) q.uniqueResult();
		if(result == null) {
			return 0;
		}
		return result;
	}

	@Override
	public long getResponseReport(long orgId, int monthFrom, int dayFrom, int monthTo, int dayTo, long tagId) {
		// Same bindings and null-to-zero handling as getNotificationReport, on the response query.
		Query q = getSession().createQuery(HSQ_EXTRACT_RESPONSES_USAGE);
		q.setParameter(NAMES[1], orgId);
		q.setParameter(NAMES[0], monthFrom);
		q.setParameter(NAMES[6], monthTo);
		q.setParameter(NAMES[3], dayFrom);
		q.setParameter(NAMES[2], dayTo);
		q.setParameter(NAMES[5], tagId);
		Long result = (Long) q.uniqueResult();
		if(result == null) {
			return 0;
		}
		return result;
	}
	
	@Override
	public long getDeviceReport(long orgId, int monthFrom, int dayFrom, int monthTo, int dayTo, long tagId) {
		// Same bindings and null-to-zero handling, on the device query.
		Query q = getSession().createQuery(HSQ_EXTRACT_DEVICE_USAGE);
		q.setParameter(NAMES[1], orgId);
		q.setParameter(NAMES[0], monthFrom);
		q.setParameter(NAMES[6], monthTo);
		q.setParameter(NAMES[3], dayFrom);
		q.setParameter(NAMES[2], dayTo);
		q.setParameter(NAMES[5], tagId);
		Long result = (Long) q.uniqueResult();
		if(result == null) {
			return 0;
		}
		return result;
	}

	@Override
	public long getDeletedUserNotificationReport(long orgId, int monthFrom,
			int dayFrom, int monthTo, int dayTo, long tagId) {
		// The filter must be off before the query is created and run so that rows it would hide
		// are counted; the finally block restores it even if the query throws.
		boolean restore = disableDeleteFilter();
		try {
			Query q = getSession().createQuery(HSQ_EXTRACT_DELETED_NOTIFICATIONS_USAGE);
			// Fixed -1 for the extra parameter that only the deleted-user queries take.
			q.setParameter(NAMES[4], -1L);
			q.setParameter(NAMES[1], orgId);
			q.setParameter(NAMES[0], monthFrom);
			q.setParameter(NAMES[6], monthTo);
			q.setParameter(NAMES[3], dayFrom);
			q.setParameter(NAMES[2], dayTo);
			q.setParameter(NAMES[5], tagId);
			Long result = (Long) q.uniqueResult();
			if(result == null) {
				return 0;
			}
			return result;
		} finally {
			enableDeleteFilter(restore);
		}
	}

	@Override
	public long getDeletedUserResponseReport(long orgId, int monthFrom,
			int dayFrom, int monthTo, int dayTo, long tagId) {
		boolean restore = disableDeleteFilter();
		try {
			Query q = getSession().createQuery(HSQ_EXTRACT_DELETED_RESPONSES_USAGE);
			q.setParameter(NAMES[4], -1L);
			q.setParameter(NAMES[1], orgId);
			q.setParameter(NAMES[0], monthFrom);
			q.setParameter(NAMES[6], monthTo);
			q.setParameter(NAMES[3], dayFrom);
			q.setParameter(NAMES[2], dayTo);
			q.setParameter(NAMES[5], tagId);
			Long result = (Long) q.uniqueResult();
			if(result == null) {
				return 0;
			}
			return result;
		} finally {
			enableDeleteFilter(restore);
		}
	}

	@Override
	public long getDeletedUserDeviceReport(long orgId, int monthFrom,
			int dayFrom, int monthTo, int dayTo, long tagId) {
		boolean restore = disableDeleteFilter();
		try {
			Query q = getSession().createQuery(HSQ_EXTRACT_DELETED_DEVICE_USAGE);
			q.setParameter(NAMES[4], -1L);
			q.setParameter(NAMES[1], orgId);
			q.setParameter(NAMES[0], monthFrom);
			q.setParameter(NAMES[6], monthTo);
			q.setParameter(NAMES[3], dayFrom);
			q.setParameter(NAMES[2], dayTo);
			q.setParameter(NAMES[5], tagId);
			Long result = (Long) q.uniqueResult();
			if(result == null) {
				return 0;
			}
			return result;
		} finally {
			enableDeleteFilter(restore);
		}
	}
	
	// Turns the delete filter off if it is on; returns whether it has to be turned back on
	private boolean disableDeleteFilter() {
		Session session = (Session) getSession();
		// getEnabledFilter returns null when the filter is not enabled, so restore is true only if
		// it was on at entry.
		boolean restore = session.getEnabledFilter(NAMES[7]) != null;
		if(restore) { 
			session.disableFilter(NAMES[7]);
		}
		return restore;
	}
	
	/**
	 * Re-enables only when disableDeleteFilter turned the filter off, so a session that started
	 * without it stays that way.
	 */
	private void enableDeleteFilter(boolean restore) {
		if(restore) {
			getSession().enableFilter(NAMES[7]);
		}
	}
	
	// XORs each character with a repeating five-value key
	private static String decode(String encoded) {
		char[] chars = encoded.toCharArray();
		for (int i = 0; i < chars.length; i++) {
			// The key position repeats every five characters, so index 7 uses the same key as
			// index 2; XOR is its own inverse, so decoding the output again returns the input.
			switch(i % 5) {
			case 0: chars[i] ^= 24; break;
			case 1: chars[i] ^= 52; break;
			case 2: chars[i] ^= 127; break;
			case 3: chars[i] ^= 54; break;
			default: chars[i] ^= 41;
			}
		}
		// Interning makes equal decoded strings share one instance.
		return new String(chars).intern();
	}

}
