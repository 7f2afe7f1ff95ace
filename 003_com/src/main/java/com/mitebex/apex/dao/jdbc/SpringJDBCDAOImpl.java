package com.mitebex.apex.dao.jdbc;

import com.mitebex.apex.dao.TelviRoDataSource;

import java.util.concurrent.atomic.AtomicLong;

import org.apache.commons.dbcp.BasicDataSource;
import org.springframework.jdbc.core.namedparam.NamedParameterJdbcTemplate;
import org.springframework.jdbc.core.simple.SimpleJdbcTemplate;
import org.springframework.jdbc.core.support.JdbcDaoSupport;

/**
 * Base JDBC DAO providing key generation and lazily created Spring JDBC templates.
 */
public class SpringJDBCDAOImpl extends JdbcDaoSupport {

	/**
	 * Has no WHERE clause, so every row of hibernate_sequences is incremented.
	 */
	private static final String UPDATE_HIBERNATE_SEQUENCES = "update hibernate_sequences set seq_count = (seq_count + 1)";

	private static final String SELECT_FROM_HIBERNATE_SEQUENCES = "select seq_count from hibernate_sequences ";

	private String updateLockStmt;

	private SimpleJdbcTemplate simpleJdbcTemplate;

	private static final AtomicLong LAST_PRIMARY_KEY = new AtomicLong();
	
	/**
	 * Returns the current clock in milliseconds, advanced past the last returned key so that calls
	 * within the same millisecond return distinct values.
	 */
	public long newPrimaryKey() {
		while (true) {
			long last = LAST_PRIMARY_KEY.get();
			long next = Math.max(System.currentTimeMillis(), last + 1);
			if (LAST_PRIMARY_KEY.compareAndSet(last, next))
				return next;
		}
	}
	
	/**
	 * Returns the count read before the increment. For example, if seq_count is 41, this returns
	 * 41 and leaves 42 in the table.
	 */
	public long generateUniqueId() {
		long newPK;
		// The lock clause is appended after the table name, so SQL Server gets the table hint and
		// other databases get a trailing "for update".
		newPK = getJdbcTemplate().queryForLong(SELECT_FROM_HIBERNATE_SEQUENCES + getUpdateLockStmt());
		getJdbcTemplate().update(UPDATE_HIBERNATE_SEQUENCES);
		return newPK;
	}

	/**
	 * Resolved once and cached. Any data source that is not a BasicDataSource must be an
	 * TelviRoDataSource or the cast fails.
	 */
	public String getUpdateLockStmt() {
		if (this.updateLockStmt == null) {
			this.updateLockStmt = "for update";
			String databaseURL;
			if (this.getDataSource() instanceof BasicDataSource)
				databaseURL = ((BasicDataSource) this.getDataSource()).getUrl();
			else
				databaseURL = ((TelviRoDataSource) this.getDataSource()).getUrl();
			if (databaseURL.indexOf("sqlserver") >= 0) {
				this.updateLockStmt = "(UPDLOCK)";
			}
		}
		return this.updateLockStmt;
	}

	public void setUpdateLockStmt(String updateLockStmt) {
		this.updateLockStmt = updateLockStmt;
	}

	protected SimpleJdbcTemplate getSimpleJdbcTemplate() {
		// Shares the lock and the field with getNamedParameterJdbcTemplate, so both return views
		// of one wrapper.
		synchronized (this) {
			if (this.simpleJdbcTemplate == null) {
				simpleJdbcTemplate = new SimpleJdbcTemplate(getJdbcTemplate());
			}
		}
		return simpleJdbcTemplate;
	}

	/*
	 * Returns the named parameter template wrapped by the lazily created simple JDBC template.
	 */
	protected NamedParameterJdbcTemplate getNamedParameterJdbcTemplate() {
		synchronized (this) {
			if (this.simpleJdbcTemplate == null) {
				this.simpleJdbcTemplate = new SimpleJdbcTemplate(getJdbcTemplate());
			}
		}
		return (NamedParameterJdbcTemplate) this.simpleJdbcTemplate.getNamedParameterJdbcOperations();
	}

}
