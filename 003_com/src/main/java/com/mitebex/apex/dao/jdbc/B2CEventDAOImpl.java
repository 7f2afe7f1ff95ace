/*
 * Stores and reads B2C event rows in PostgreSQL through Spring JDBC. Saving calls a stored
 * procedure that takes the event's map and list fields as JSON text and returns the new id through
 * an OUT parameter. Reading turns each row of the event table back into a B2CEventImpl, parsing
 * those JSON columns with the same shared Gson instance. Paged search makes two trips: first an
 * estimated count over a literal call to event_property_search, then, only when that count is
 * positive, the same function with bound named parameters for one page. Property-name suggestions
 * come from a case-insensitive LIKE over the stored keys.
 */
package com.mitebex.apex.dao.jdbc;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;
import com.mitebex.apex.dao.B2CEventDAO;
import com.mitebex.apex.dao.jdbc.PostgreSqlUtil.EscapeString;
import com.mitebex.apex.exceptions.TelviRoDatabaseException;
import com.mitebex.apex.exceptions.TelviRoInvalidDataException;
import com.mitebex.apex.exceptions.TelviRoNotFoundException;
import com.mitebex.apex.model.b2c.B2CEvent;
import com.mitebex.apex.model.b2c.B2CEventImpl;
import com.mitebex.apex.model.messaging.NotificationCallbackItem;
import com.mitebex.foundation.log.LogProxy;
import com.mitebex.foundation.utility.StringUtility;
import com.quabelor.reb.client.common.SuggestionResult;
import com.quabelor.reb.client.event.B2CEventAttribute;
import com.quabelor.reb.client.event.EventAttribute;
import com.quabelor.reb.client.event.EventsFilter;
import com.quabelor.reb.client.reporting.BufferedResults;

import java.lang.reflect.Type;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;
import java.util.concurrent.TimeUnit;

import org.springframework.dao.DataAccessException;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.jdbc.core.ResultSetExtractor;
import org.springframework.jdbc.core.SqlOutParameter;
import org.springframework.jdbc.core.SqlParameter;
import org.springframework.jdbc.core.namedparam.MapSqlParameterSource;
import org.springframework.jdbc.core.namedparam.SqlParameterSource;
import org.springframework.jdbc.core.simple.SimpleJdbcCall;

public class B2CEventDAOImpl extends SpringJDBCDAOImpl implements B2CEventDAO
{
    /**
     * Counted in days, not milliseconds: 15 days becomes 15 × 86,400,000 = 1,296,000,000 ms when a
     * start date is defaulted.
     */
    private static final long DEFAULT_START_DATE = 15;  // 15 days

    /**
     * The leading and trailing spaces are needed because getEvent appends this text straight after
     * "SELECT" and before "FROM", with no separators of its own.
     */
    private static final String EVENT_COLUMN_NAME = " e.id, e.org_id, e.tstamp_utc, e.device, e.provider, e.form, e.engine, e.user_service_provider, e.sender, e.properties, " +
        "e.delivery_windows, e.callbackurls ";

    private static final LogProxy LOGGER = new LogProxy(B2CEventDAOImpl.class);

    private static final String SAVE_EVENT_STORED_PROCEDURE_NAME = "insert_new_event";
    private static final String EVENT_ID_PARAM_NAME = "v_id";

    /**
     * Each named placeholder is bound in getData; getTotalEventCount calls the same function but
     * writes the argument values into the SQL text itself.
     */
    private static final String SEARCH_WITH_PROPERTIES_SQL = "select * from event_property_search(:p_properties_filters, :p_query_filters, :p_org_id, " +
        ":p_sort_column, :p_start_timestamp, :p_end_timestamp, :p_sort_order, :p_offset, :p_limit)";

    /**
     * The search value is lowercased before binding, so comparing it with lower(key) makes the
     * match case-insensitive; results come back sorted by key and capped at the limit.
     */
    private static final String SEARCH_SUGGESTION = "select key from event_properties_keys where org_id = :orgId and lower(key) like :search ORDER BY key LIMIT :limit";

    /**
     * One default Gson instance both writes the JSON columns on insert and parses them on read, so
     * whatever shape it writes is the shape it reads back.
     */
    private static final Gson gson;

    static
    {
        GsonBuilder builder = new GsonBuilder();
        gson = builder.create();
    }

    /**
     * Per-instance number of days used when a filter has no start date; it feeds both the count
     * query and the page query, so the two always use the same window.
     */
    private long defaultStartDate = DEFAULT_START_DATE;

    /**
     * Static so it can call the static row mapper without an enclosing DAO; it reads every row and
     * returns an empty list when the result set has none.
     */
    private static final class EventResultSetExtractor implements ResultSetExtractor<List<B2CEvent>>
    {
        @Override
        public List<B2CEvent> extractData(ResultSet rs) throws SQLException, DataAccessException
        {
            List<B2CEvent> r = new ArrayList<>();

            while (rs.next())
            {
                r.add(getEventFromResultSet(rs));
            }
            return r;
        }
    }

    /**
     * Stored Procedure for inserting B2C event data
     */
    private class InsertEventStoredProcedure extends SimpleJdbcCall
    {
        private static final String P_ORG_ID = "p_org_id";
        private static final String P_DEVICE = "p_device";
        private static final String P_PROVIDER = "p_provider";
        private static final String P_FORM = "p_form";
        private static final String P_ENGINE = "p_engine";
        private static final String P_DATE_UTC = "p_date_utc";
        private static final String P_TSTAMP_UTC = "p_tstamp_utc";
        private static final String P_USER_SERVICE_PROVIDER = "p_user_service_provider";
        private static final String P_SENDER = "p_sender";
        private static final String P_PROPERTIES = "p_properties";
        private static final String P_DELIVERY_WINDOWS = "p_delivery_windows";
        private static final String P_ID = "v_id";
        private static final String P_DEVICE_TYPE = "p_device_type_id";
        private static final String P_CALLBACK_URLS = "p_callbackurls";

        /**
         * Declares each IN parameter with an explicit SQL type, plus the BIGINT OUT parameter
         * v_id, then compiles against the named procedure. The JSON parameters use Types.OTHER so
         * the text goes to the procedure untyped.
         */
        public InsertEventStoredProcedure(JdbcTemplate jdbcTemplate, String sprocName)
        {
            super(jdbcTemplate);

            declareParameters(new SqlParameter(P_ORG_ID, Types.INTEGER),
                              new SqlParameter(P_DEVICE, Types.VARCHAR),
                              new SqlParameter(P_PROVIDER, Types.VARCHAR),
                              new SqlParameter(P_FORM, Types.VARCHAR),
                              new SqlParameter(P_ENGINE, Types.VARCHAR),
                              new SqlParameter(P_DATE_UTC, Types.DATE),
                              new SqlParameter(P_TSTAMP_UTC, Types.TIMESTAMP),
                              new SqlParameter(P_USER_SERVICE_PROVIDER, Types.VARCHAR),
                              new SqlParameter(P_SENDER, Types.VARCHAR),
                              new SqlParameter(P_PROPERTIES, Types.OTHER),
                              new SqlParameter(P_DELIVERY_WINDOWS, Types.OTHER),
                              new SqlParameter(P_DEVICE_TYPE, Types.SMALLINT),
                              new SqlParameter(P_CALLBACK_URLS, Types.OTHER),
                              new SqlOutParameter(P_ID, Types.BIGINT));

            this.withProcedureName(sprocName);
            this.compile();
        }

        /**
         * Every declared IN parameter gets a key in the map, including explicit nulls, so each one
         * is present when the call runs.
         */
        public Map<String, Object> execute(B2CEvent event)
        {
            Map<String, Object> inputs = new HashMap<>();

            inputs.put(P_ORG_ID, event.getOrgId());
            inputs.put(P_DEVICE, event.getDevicePIN());
            inputs.put(P_PROVIDER, event.getProviderName());
            inputs.put(P_FORM, event.getFormName());
            inputs.put(P_ENGINE, event.getEngineName());
            // Timestamps are left null for the stored procedure to fill in.
            inputs.put(P_DATE_UTC, null);
            inputs.put(P_TSTAMP_UTC, null);
            inputs.put(P_USER_SERVICE_PROVIDER, event.getUserServiceProviderName());
            inputs.put(P_SENDER, event.getSender());
            inputs.put(P_DEVICE_TYPE, event.getDeviceType());
            // A null properties map is passed as SQL NULL rather than the JSON text "null";
            // delivery windows and callback URLs below follow the same rule.
            if (event.getProperties() == null)
            {
                inputs.put(P_PROPERTIES, null);
            }
            else
            {
                inputs.put(P_PROPERTIES, gson.toJson(event.getProperties()));
            }

            if (event.getDeliveryWindows() == null)
            {
                inputs.put(P_DELIVERY_WINDOWS, null);
            }
            else
            {
                inputs.put(P_DELIVERY_WINDOWS, gson.toJson(event.getDeliveryWindows()));
            }

            if (event.getCallbackUrls() == null)
            {
                inputs.put(P_CALLBACK_URLS, null);
            }
            else
            {
                inputs.put(P_CALLBACK_URLS, gson.toJson(event.getCallbackUrls()));
            }

            return super.execute(inputs);
        }
    }

    /**
     * Save a new B2C Event.
     *
     * @param event The B2C event to save.
     * @return The id of the new event.
     */
    @Override
    public long saveEvent(B2CEvent event) throws Exception
    {
        // A fresh call object is built and compiled on every save, so nothing about the procedure
        // is cached between calls.
        InsertEventStoredProcedure proc = new InsertEventStoredProcedure(this.getJdbcTemplate(), SAVE_EVENT_STORED_PROCEDURE_NAME);
        Map<String, Object> result = proc.execute(event);

        if (result != null)
        {
            // The generated id comes back under the OUT parameter name; the cast assumes the
            // BIGINT maps to a Long.
            Long returnValue = (Long) result.get(EVENT_ID_PARAM_NAME);

            if (returnValue != null)
            {
                return returnValue;
            }
        }

        // Reached when the call returns no map or no id, so callers never get a made-up id.
        throw new TelviRoDatabaseException(LOGGER.logString(LogMessages.NO_B2CEVENT_ID));
    }

    /**
     * Get events from the database.
     *
     * @param orgId Organization Id.
     * @param startIndex The start index of the data in the result set.
     * @param bufferSize The size of the desired window.
     * @param sortColumn The column to sort the results by.
     * @param isAscending A flag specifying whether the sorted results should be ascending or not.
     * @param filter The filter holding the event property criteria, the event attribute criteria and the date range.
     * @return A list of matching events from the database.
     */
    @Override
    public BufferedResults<B2CEvent> getEvents(Long orgId, int startIndex, int bufferSize, B2CEventAttribute sortColumn,
                                               boolean isAscending, EventsFilter filter) throws Exception
    {
        // The count runs first and decides whether the page query runs at all, which saves the
        // second query when nothing matches.
        long total = this.getTotalEventCount(orgId, startIndex, bufferSize, sortColumn, isAscending, filter);

        BufferedResults<B2CEvent> eventsResult = new BufferedResults<>();

        if (total > 0)
        {
            List<B2CEvent> data = this.getData(orgId, startIndex, bufferSize, sortColumn, isAscending, filter);

            eventsResult.setResults(data);
            eventsResult.setStartIndex(startIndex);
            eventsResult.setTotalSize(total);
            eventsResult.setBufferSize(bufferSize);
            return eventsResult;
        }

        // With a zero count the results object is returned as built, with no results, start index,
        // total or buffer size set.
        return eventsResult;
    }

    /**
     * Get the B2CEvent associated with the given id.
     *
     * @param eventId The id of the B2CEvent.
     * @return the B2CEvent in question.
     */
    @Override
    public B2CEvent getEvent(long eventId)
    {
        // Build query.
        StringBuilder buuilder = new StringBuilder();
        // EVENT_COLUMN_NAME carries its own surrounding spaces, giving "SELECT e.id, … FROM event
        // e WHERE …".
        buuilder.append("SELECT");
        buuilder.append(EVENT_COLUMN_NAME);
        buuilder.append("FROM event e WHERE e.id = :eventId");

        // Set parameters.
        SqlParameterSource namedParameters = new MapSqlParameterSource("eventId", eventId);

        // Query for events.
        List<B2CEvent> events = this.getNamedParameterJdbcTemplate().query(buuilder.toString(), namedParameters, new EventResultSetExtractor());

        // Zero rows means the id does not exist; more than one row for a single id is reported as
        // a data error instead of picking one.
        if (events.size() == 0)
        {
            throw new TelviRoNotFoundException(LOGGER.logString(LogMessages.INVALID_B2CEVENT_ID, eventId));
        }
        else if (events.size() != 1)
        {
            throw new TelviRoInvalidDataException(LOGGER.logString(LogMessages.MULTIPLE_B2CEVENTS_ID, eventId));
        }
        else
        {
            return events.get(0);
        }
    }

    @Override
    public SuggestionResult<String> findEventPropertyNames(Long orgId, EventsFilter filter, String searchText, int limit)
    {
        MapSqlParameterSource namedParameters = new MapSqlParameterSource();

        // Escape LIKE wildcards so the search text is matched literally as a prefix-free substring.
        namedParameters.addValue("search", "%" + searchText.replace("\\", "\\\\").toLowerCase().replace("_", "\\_").replace("%", "\\%") + "%", Types.VARCHAR);
        namedParameters.addValue("orgId", orgId, Types.INTEGER);
        namedParameters.addValue("limit", limit, Types.INTEGER);

        List<String> result = this.getNamedParameterJdbcTemplate().queryForList(SEARCH_SUGGESTION, namedParameters, String.class);

        // An empty list gives a SuggestionResult built from that empty list; only a null list uses
        // the no-argument constructor.
        if (result != null)
        {
            return new SuggestionResult<>(result);
        }
        else
        {
            return new SuggestionResult<>();
        }
    }

    private List<B2CEvent> getData(Long orgId, long startIndex, int bufferSize, B2CEventAttribute sortColumn,
                                                                        boolean isAscending, EventsFilter filter)
    {
        MapSqlParameterSource namedParameters = new MapSqlParameterSource();
        namedParameters.addValue("p_org_id", orgId, Types.INTEGER);
        // Both filter maps are flattened with insideSQLString false because they are bound as
        // parameters here, not embedded in SQL text. A map with no non-empty values is sent as
        // NULL.
        namedParameters.addValue("p_properties_filters", this.buildPropertyHStore(filter.getEventPropertyFields(), false), Types.OTHER);
        namedParameters.addValue("p_query_filters", this.buildQueryHStore(filter.getEventAttributes(), false), Types.OTHER);
        namedParameters.addValue("p_sort_column", sortColumn.getFieldName(), Types.VARCHAR);
        namedParameters.addValue("p_sort_order", isAscending ? "asc" : "desc", Types.VARCHAR);
        // A null start date becomes now minus defaultStartDate days, and a null end date stays
        // NULL, so the page query matches the window used for the count.
        namedParameters.addValue("p_start_timestamp", this.getStartUTCCalendar(filter.getDateRange().getStartDate()), Types.TIMESTAMP);
        namedParameters.addValue("p_end_timestamp", this.getEndUTCCalendar(filter.getDateRange().getEndDate()), Types.TIMESTAMP);
        // startIndex is passed straight through as the row offset, so it must be zero-based.
        namedParameters.addValue("p_offset", startIndex, Types.INTEGER);
        namedParameters.addValue("p_limit", bufferSize, Types.INTEGER);

        List<B2CEvent> data = this.getNamedParameterJdbcTemplate().query(SEARCH_WITH_PROPERTIES_SQL, namedParameters, new EventResultSetExtractor());

        return data;
    }

    private long getTotalEventCount(Long orgId, long startIndex, int bufferSize, B2CEventAttribute sortColumn,
                                                                        boolean isAscending, EventsFilter filter)
    {
        // The function call is written out as literal SQL so it can be wrapped by
        // getEstimatedCountSql; the sort column is passed as null, since order does not matter for
        // a count.
        StringBuilder builder = new StringBuilder("select * from event_property_search (");

        // The last argument is true for every parameter except the final one, just before the
        // closing parenthesis is added.
        PostgreSqlUtil.addHstoreParameter(builder, this.buildPropertyHStore(filter.getEventPropertyFields(), false), true);
        PostgreSqlUtil.addHstoreParameter(builder, this.buildQueryHStore(filter.getEventAttributes(), false), true);
        PostgreSqlUtil.addParameter(builder, orgId, Types.INTEGER, true);
        PostgreSqlUtil.addParameter(builder, null, Types.VARCHAR, true);

        Date start = filter.getDateRange().getStartDate();
        // Same default window as getStartUTCCalendar: with the default of 15 days, a call at time
        // T searches from T − 1,296,000,000 ms.
        if (start == null)
        {
           start = new Date(System.currentTimeMillis() -
                        TimeUnit.MILLISECONDS.convert(this.getDefaultStartDate(), TimeUnit.DAYS));
        }

        PostgreSqlUtil.addParameter(builder, start, Types.TIMESTAMP, true);
        PostgreSqlUtil.addParameter(builder, filter.getDateRange().getEndDate(), Types.TIMESTAMP, true);
        PostgreSqlUtil.addParameter(builder, isAscending ? "asc" : "desc", Types.VARCHAR, true);
        // Offset 0 and a "null" limit, so the count covers every match instead of one page.
        PostgreSqlUtil.addParameter(builder, 0L, Types.INTEGER, true);
        PostgreSqlUtil.addParameter(builder, "null", Types.INTEGER, false);
        builder.append(")");

        // Returns the estimated count as a single Integer, which is widened to the long return
        // type.
        return this.getJdbcTemplate().queryForObject(PostgreSqlUtil.getEstimatedCountSql(builder.toString()), Integer.class);
    }

    /**
     * Get the B2C Event given a result set.
     */
    private static B2CEvent getEventFromResultSet(ResultSet rs) throws SQLException
    {
        B2CEventImpl event = new B2CEventImpl();
        event.setId(rs.getLong("id"));
        event.setOrgId(rs.getInt("org_id"));

        // Shift the stored timestamp by the default timezone's offset.
        int offset = TimeZone.getDefault().getOffset(rs.getTimestamp("tstamp_utc").getTime());
        event.setCreateDate(new Date(rs.getTimestamp("tstamp_utc").getTime() + offset));
        event.setDevicePIN(rs.getString("device"));
        event.setProviderName(rs.getString("provider"));
        event.setFormName(rs.getString("form"));
        event.setEngineName(rs.getString("engine"));
        event.setUserServiceProviderName(rs.getString("user_service_provider"));
        event.setSender(rs.getString("sender"));

        // Parse the json properties into a map.
        String json = rs.getString("properties");

        // A SQL NULL in any of the three JSON columns becomes an empty map or list instead of
        // null.
        if (json == null)
        {
            event.setProperties(new HashMap<String, String>());
        }
        else
        {
            // The anonymous TypeToken subclass keeps the generic type arguments, so Gson builds
            // String-to-String maps rather than untyped ones; the list types below work the same
            // way.
            Type type = new TypeToken<HashMap<String, String>>(){}.getType();
            Map<String, String> properties = gson.fromJson(json, type);
            event.setProperties(properties);
        }

        json = rs.getString("delivery_windows");
        if (json == null)
        {
            event.setDeliveryWindows(new ArrayList<String>(0));
        }
        else
        {
            Type type = new TypeToken<List<String>>(){}.getType();
            List<String> deliveryWindows = gson.fromJson(json, type);

            event.setDeliveryWindows(deliveryWindows);
        }

        json = rs.getString("callbackurls");
        if (json == null)
        {
            event.setCallbackUrls(new ArrayList<NotificationCallbackItem>(0));
        }
        else
        {
            Type type = new TypeToken<List<NotificationCallbackItem>>(){}.getType();
            List<NotificationCallbackItem> items = gson.fromJson(json, type);

            event.setCallbackUrls(items);
        }
        return event;
    }

    /**
     * Convert the entered properties into a string which is formatted in the same way that postgres formats
     * hstore strings.
     */
    private String buildPropertyHStore(Map<String, String> props, boolean insideSQLString)
    {
        StringBuilder builder = new StringBuilder();

        // Entries with empty values are skipped, so a filter can hold a key with a blank value
        // without adding a condition.
        for (String k : props.keySet())
        {
            if (!StringUtility.isEmptyString(props.get(k)))
            {
                // The pair of escape levels is chosen by insideSQLString; the first value is
                // passed for the key and the second for the value.
                PostgreSqlUtil.addKeyValueToHStore(builder, k, props.get(k), insideSQLString ? EscapeString.DOUBLE: EscapeString.SINGLE,
                                                                             insideSQLString ? EscapeString.FOURTIMES : EscapeString.DOUBLE);
                builder.append(",");
            }
        }

        if (builder.length() > 0)
        {
            // Removes the trailing comma left by the last pair, for example "a=>1,b=>2," becomes
            // "a=>1,b=>2".
            builder.setLength(builder.length() - 1);
            return builder.toString();
        }
        else
        {
            // Null, not an empty string, stands for "no property filter", so the bound hstore
            // parameter is NULL.
            return null;
        }
    }

    /**
     * Construct the key-value pair for the search entries.
     */
    private String buildQueryHStore(Map<EventAttribute, String> atts, boolean insideSQLString)
    {
        StringBuilder builder = new StringBuilder();

        for (EventAttribute att : atts.keySet())
        {
            if (!StringUtility.isEmptyString(atts.get(att)))
            {
                PostgreSqlUtil.addKeyValueToHStore(builder, att.getFieldName(), atts.get(att), insideSQLString ? EscapeString.FOURTIMES : EscapeString.DOUBLE,
                                                                                            insideSQLString ? EscapeString.EIGHTTIMES : EscapeString.FOURTIMES);
                builder.append(",");
            }
        }

        if (builder.length() > 0)
        {
            builder.setLength(builder.length() - 1);
            return builder.toString();
        }

        return null;
    }

    /**
     * Get the start date as a GMT calendar, defaulting to the configured number of days before now.
     */
    private Calendar getStartUTCCalendar(Date date)
    {
        // The calendar is fixed to GMT, so the TIMESTAMP binding does not depend on the JVM's
        // default zone.
        Calendar c = Calendar.getInstance(TimeZone.getTimeZone("GMT"));

        if (date != null)
        {
            c.setTimeInMillis(date.getTime());
        }
        else
        {
            c.setTimeInMillis(System.currentTimeMillis() -
                        TimeUnit.MILLISECONDS.convert(this.getDefaultStartDate(), TimeUnit.DAYS));
        }

        return c;
    }

    /**
     * Get the end date as a GMT calendar, or null if no end date is given.
     */
    private Calendar getEndUTCCalendar(Date date)
    {
        // A null end date stays null, leaving the range open at the end rather than defaulting to
        // now.
        if (date != null)
        {
            Calendar c = Calendar.getInstance(TimeZone.getTimeZone("GMT"));
            c.setTimeInMillis(date.getTime());
            return c;
        }

        return null;
    }

    public long getDefaultStartDate()
    {
        return defaultStartDate;
    }

    /**
     * Takes days, and later searches without a start date use the new value.
     */
    public void setDefaultStartDate(long defaultStartDate)
    {
        this.defaultStartDate = defaultStartDate;
    }
}
