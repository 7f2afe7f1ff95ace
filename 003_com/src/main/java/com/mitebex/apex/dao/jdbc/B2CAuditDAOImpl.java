/*
 * Writes audit events through a stored procedure and reads them back as report rows. audit turns
 * the entry's timestamp into a GMT calendar, serialises its data with Gson, and passes the fields
 * to a freshly compiled InsertAuditStoredProcedure. getTotalAuditRows counts an event's rows, and
 * getAuditRows runs an ordered query whose direction is picked per call. Its extractor reads each
 * timestamp as UTC, maps the type text back to B2CAuditType and parses the JSON message with the
 * same Gson instance used for writing.
 */
package com.mitebex.apex.dao.jdbc;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;
import com.mitebex.apex.audit.B2CAudit;
import com.mitebex.apex.audit.B2CAuditType;
import com.mitebex.apex.dao.B2CAuditDAO;
import com.mitebex.apex.web.reports.B2CAuditReportRow;

import java.lang.reflect.Type;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;

import javax.sql.DataSource;

import org.springframework.dao.DataAccessException;
import org.springframework.jdbc.core.PreparedStatementCreator;
import org.springframework.jdbc.core.ResultSetExtractor;
import org.springframework.jdbc.core.SqlParameter;
import org.springframework.jdbc.object.StoredProcedure;

public class B2CAuditDAOImpl extends SpringJDBCDAOImpl implements B2CAuditDAO {

    private static final String SAVE_AUDIT_STORED_PROCEDURE_NAME = "insert_new_audit_event";
    private static final String QUERY_COUNT = "SELECT count(*) FROM audit_events where event_id = ?";
    /**
     * The ORDER BY carries no direction; getAuditRows appends " asc" or " desc", so this clause
     * must stay last.
     */
    private static final String QUERY_ROWS = "SELECT tstamp_utc, type, status, message FROM audit_events where event_id = ? order by tstamp_utc";

    /**
     * Built once with default settings and shared by writing and reading, so JSON written by audit
     * is read back the same way; Gson instances can be shared across threads.
     */
    private final Gson gson;

    public B2CAuditDAOImpl() {
        GsonBuilder builder = new GsonBuilder();
        gson = builder.create();
    }

    /**
     * StoredProcedure matches input values to declared parameters by name, so the keys used in
     * execute must equal these constants exactly.
     */
    class InsertAuditStoredProcedure extends StoredProcedure {

        private static final String P_EVENT_ID = "@p_event_id";
        private static final String P_ORG_ID = "@p_org_id";
        private static final String P_DATE_UTC = "@p_date_utc";
        private static final String P_TSTAMP_UTC = "@p_tstamp_utc";
        private static final String P_TYPE = "@p_type";
        private static final String P_STATUS = "@p_status";
        private static final String P_RESPONSE = "@p_response";
        private static final String P_MESSAGE = "@p_message";

        public InsertAuditStoredProcedure(DataSource dataSource, String sprocName) {
            super(dataSource, sprocName);
            declareParameter(new SqlParameter(P_EVENT_ID, Types.BIGINT));
            declareParameter(new SqlParameter(P_ORG_ID, Types.INTEGER));
            declareParameter(new SqlParameter(P_DATE_UTC, Types.DATE));
            declareParameter(new SqlParameter(P_TSTAMP_UTC, Types.TIMESTAMP));
            declareParameter(new SqlParameter(P_TYPE, Types.VARCHAR));
            declareParameter(new SqlParameter(P_STATUS, Types.VARCHAR));
            declareParameter(new SqlParameter(P_RESPONSE, Types.VARCHAR));
            // Declared as Types.OTHER, unlike the VARCHAR text parameters, which leaves its SQL
            // type to the driver.
            declareParameter(new SqlParameter(P_MESSAGE, Types.OTHER));
            compile();
        }

        @SuppressWarnings("unchecked")
		public Map<String, Object> execute(Long eventId, Integer orgId, java.sql.Date date, Timestamp tstamp, String type, String status, String message, String response) {
            Map<String, Object> inputs = new HashMap<String, Object>();
            inputs.put(P_EVENT_ID, eventId);
            inputs.put(P_ORG_ID, orgId);
            inputs.put(P_DATE_UTC, date);
            inputs.put(P_TSTAMP_UTC, tstamp);
            inputs.put(P_TYPE, type);
            inputs.put(P_STATUS, status);
            inputs.put(P_MESSAGE, message);
            inputs.put(P_RESPONSE, response);
            return super.execute(inputs);
        }
    }

    @Override
    public void audit(final B2CAudit auditEntry) {
        if (auditEntry == null) {
            throw new IllegalArgumentException();
        }
        // A GMT calendar pins the instant to UTC rather than the server's default zone.
        Calendar utcTimestamp = Calendar.getInstance(TimeZone.getTimeZone("GMT"));
        utcTimestamp.setTime(auditEntry.getTimestamp());
        // A new procedure object is created and compiled on every audit call.
        InsertAuditStoredProcedure proc = new InsertAuditStoredProcedure(getJdbcTemplate().getDataSource(),
                SAVE_AUDIT_STORED_PROCEDURE_NAME);
        String jsonData = null;
        // With no data the message stays null rather than the JSON text for null.
        if (auditEntry.getData() != null) {
            jsonData = gson.toJson(auditEntry.getData());
        }
        // Type and status are converted with toString, so neither may be null.
        proc.execute(auditEntry.getEventId(), auditEntry.getOrgId(), utcTimestamp, utcTimestamp, auditEntry.getType()
                .toString(), auditEntry.getStatus().toString(), auditEntry.getResponse(), jsonData);
    }

    @Override
	public int getTotalAuditRows(long eventId) {
        // count(*) always returns exactly one row, which is what queryForObject needs.
        return getJdbcTemplate().queryForObject(QUERY_COUNT, new Object[] {eventId}, Integer.class);
    }

    /**
     * Loads the audit rows recorded for the provided event, parsing each stored JSON message into a map.
     */
    @Override
    public List<B2CAuditReportRow> getAuditRows(final long eventId, final boolean sortedAscending) {
        /**
         * Create the prepared statement creator
         */
        PreparedStatementCreator creator = new PreparedStatementCreator() {
            @Override
            public PreparedStatement createPreparedStatement(Connection con) throws SQLException {
                // Only the fixed suffix is appended to the SQL; eventId is bound as a parameter.
                PreparedStatement statement = con.prepareStatement(QUERY_ROWS + (sortedAscending ? " asc" : " desc"));
                statement.setLong(1, eventId);
                return statement;
            }
        };

        /**
         * Create the result set extractor.
         */
        ResultSetExtractor<List<B2CAuditReportRow>> resultSet = new ResultSetExtractor<List<B2CAuditReportRow>>() {
            @Override
            public List<B2CAuditReportRow> extractData(ResultSet resultSet) throws SQLException, DataAccessException {
                List<B2CAuditReportRow> result = new ArrayList<B2CAuditReportRow>();
                // Reading with a GMT calendar mirrors how audit wrote the timestamp.
                Calendar utc = Calendar.getInstance(TimeZone.getTimeZone("GMT"));
                while (resultSet.next()) {
                    Date date = resultSet.getTimestamp("tstamp_utc", utc);
                    // valueOf needs the exact constant name; stored text that matches no constant
                    // throws IllegalArgumentException and aborts the whole read.
                    B2CAuditType type = B2CAuditType.valueOf(resultSet.getString("type"));
                    String json = resultSet.getString("message");
                    Map<String, String> msg = null;
                    // A null message becomes an empty map, so every row carries a non-null map.
                    if (json == null) {
                        msg = new HashMap<String, String>();
                    } else {
                        // The TypeToken keeps the generic type at run time, so Gson builds a
                        // HashMap<String, String> rather than a raw map.
                        Type jtype = new TypeToken<HashMap<String, String>>() {
                        }.getType();
                        msg = gson.fromJson(json, jtype);
                    }
                    result.add(new B2CAuditReportRow(eventId, date, type, msg));
                }
                return result;
            }
        };
        // JdbcTemplate obtains the connection, runs the creator and then the extractor, and
        // releases the statement and connection afterwards.
        return getJdbcTemplate().query(creator, resultSet);
    }
}
