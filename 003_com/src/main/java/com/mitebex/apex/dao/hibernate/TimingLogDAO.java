/*
 * Writes TimingLog records in bulk with plain JDBC batch inserts and reads them back through
 * Hibernate. saveAll wraps the list in a batch setter, finds the database type from the session
 * factory and runs the matching insert string. The JdbcTemplate is built on first use from the
 * session factory's data source and kept in a field for later calls.
 */
package com.mitebex.apex.dao.hibernate;

import com.mitebex.apex.database.TelviRoSupportedDBMS;
import com.mitebex.apex.exceptions.TelviRoUnsupportedDatabaseException;
import com.mitebex.apex.model.event.Event;
import com.mitebex.apex.services.timing.TimingLog;

import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.Calendar;
import java.util.List;
import java.util.TimeZone;

import org.springframework.jdbc.core.BatchPreparedStatementSetter;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.orm.hibernate3.SessionFactoryUtils;
import org.springframework.orm.hibernate3.support.HibernateDaoSupport;

/**
 * dao for timing log: used mostly for batch inserts 
 */
public class TimingLogDAO extends HibernateDaoSupport {
	
	/**
	 * Created on first use by getJdbcTemplate(); read only through that method.
	 */
	private JdbcTemplate jdbcTemplate;
	
	// insert statements per supported database, executed as JDBC batches
	private static final String ORACLE_INSERT_INTO_TIMING_LOG = "insert into TIMING_LOG (" +
			"  TIM_EV_ID, TYPE, EV_ID, CREATE_DATE, DURATION_MS, NTFN_ID, PARENT_NTFN_ID, NODE_ID) " +
			"values " +
			"(TIMING_LOG_SEQ.nextval, ?, ?, ?, ?, ?, ?, ?)";

	/**
	 * Each variant takes TIM_EV_ID from a sequence in its own dialect.
	 */
	private static final String POSTGRES_INSERT_INTO_TIMING_LOG = "insert into TIMING_LOG (" +
			"  TIM_EV_ID, TYPE, EV_ID, CREATE_DATE, DURATION_MS, NTFN_ID, PARENT_NTFN_ID, NODE_ID) " +
			"values " +
			"(nextval('timing_log_seq'), ?, ?, ?, ?, ?, ?, ?)";

	private static final String DB2_INSERT_INTO_TIMING_LOG = "insert into TIMING_LOG (" +
			"  TIM_EV_ID, TYPE, EV_ID, CREATE_DATE, DURATION_MS, NTFN_ID, PARENT_NTFN_ID, NODE_ID) " +
	"values " +
	"(NEXT VALUE FOR timing_log_seq, ?, ?, ?, ?, ?, ?, ?)";

	/**
	 * This variant gives no TIM_EV_ID, yet it keeps the same seven placeholders in the same order,
	 * so one setter works for all four statements.
	 */
	private static final String SQLSERVER_INSERT_INTO_TIMING_LOG = "insert into TIMING_LOG " +
			"( TYPE, EV_ID, CREATE_DATE, DURATION_MS, NTFN_ID, PARENT_NTFN_ID, NODE_ID) " +
	"values " +
	"(?, ?, ?, ?, ?, ?, ?)";

	/**
	 * Batch-saves all timing log records in given list
	 * 
	 * @param logs log records to flush
	 */
	public void saveAll(final List<TimingLog> logs) {
		
		// prepared statement for JDBC batch inserts
		BatchPreparedStatementSetter setter = new BatchPreparedStatementSetter() {

			// Spring calls this once for each index from 0 up to getBatchSize() - 1, and i picks
			// the record with the same position in logs.
			public void setValues(PreparedStatement ps, int i) throws SQLException {

				TimingLog log = logs.get(i);

				ps.setString(1, log.getType());
				ps.setLong(2, log.getEvent().getId());
				// Passing a GMT calendar makes the driver write the timestamp in GMT, not in the
				// JVM's default zone.
				ps.setTimestamp(3, new Timestamp(log.getCreateDate().getTime()), Calendar.getInstance(TimeZone.getTimeZone("GMT")));

				if (log.getDuration() == null) {
					// Missing values go in as SQL NULL; calling setLong on a null Long would throw
					// on unboxing.
					ps.setNull(4, Types.NUMERIC);
				} else {
					ps.setLong(4, log.getDuration());
				}
				
				if (log.getNotification() == null) {
					ps.setNull(5, Types.NUMERIC);
				} else {
					ps.setLong(5, log.getNotification().getId());
				}
				
				if (log.getParent() == null) {
					ps.setNull(6, Types.NUMERIC);
				} else {
					ps.setLong(6, log.getParent().getId());
				}
				
				if (log.getNode() == null) {
					ps.setNull(7, Types.NUMERIC);
				} else {
					ps.setLong(7, log.getNode().getId());
				}

			}

			public int getBatchSize() {
				// The whole list is one batch, so the batch size grows with the number of records.
				return logs.size();
			}

		};

		// Let the db and spring figure out how to batch-save these records
		TelviRoSupportedDBMS dbType = TelviRoSupportedDBMS.getDBType(getSessionFactory());

		switch (dbType) {

		case ORACLE:
			getJdbcTemplate().batchUpdate(ORACLE_INSERT_INTO_TIMING_LOG, setter);
			break;
		case DB2:
			getJdbcTemplate().batchUpdate(DB2_INSERT_INTO_TIMING_LOG, setter);
			break;
		case SQLSERVER:
			getJdbcTemplate().batchUpdate(SQLSERVER_INSERT_INTO_TIMING_LOG, setter);
			break;
		case POSTGRES:
			getJdbcTemplate().batchUpdate(POSTGRES_INSERT_INTO_TIMING_LOG, setter);
			break;
		default:
			// Any database type without an insert string stops the save here.
			throw new TelviRoUnsupportedDatabaseException();
		}

	}

	public List<TimingLog> findAllForEvent(Event event) {
		// HQL with a positional parameter; the records come back in id order.
		return (List<TimingLog>)getHibernateTemplate().find("from TimingLog where event = ? order by id ", event);
	}

	/**
	 * retrieves JDBC template for the current sessionFactory 
	 * 
	 * @return jdbcTemplate
	 */
	private JdbcTemplate getJdbcTemplate() {
		if (jdbcTemplate == null) {
			jdbcTemplate = new JdbcTemplate(SessionFactoryUtils.getDataSource(getSessionFactory()));
		}
		return jdbcTemplate;
	}

}
