/*
 * Reads notification reporting data from the summary.notifications table through Spring JDBC. It
 * serves four kinds of result: per-status counts for an absolute or a relative time window, paged
 * and sorted notification rows, and per-status counts for the reporting screens. Row and count
 * queries are built either as prepared statements with SqlStatementBuilder or as SQL strings with
 * PostgreSqlUtil. The filter map of attribute to value becomes equality conditions, and the
 * company id collection limits org ids. Row and per-status count queries run on a
 * CustomConnectionJdbcTemplate bound to a command UUID. The row query also sets the connection's
 * ApplicationName to that UUID, so cancelReport can later pass the same UUID to cancel_user_query.
 */
package com.mitebex.apex.dao.jdbc;

import com.mitebex.apex.dao.B2CNotificationDAO;
import com.mitebex.apex.dao.jdbc.B2CNotificationAttributeTracker.NotificationType;
import com.quabelor.reb.client.event.B2CNotificationAttribute;
import com.quabelor.reb.client.reporting.NotificationSortColumn;
import com.quabelor.reb.client.reporting.NotificationsCountReportDTO;
import com.quabelor.reb.client.reporting.NotificationsReportDTO.ReportType;
import com.quabelor.reb.client.reporting.b2cnotifications.B2CNotificationSortColumn;
import com.quabelor.reb.client.reporting.b2cnotifications.rows.B2CNotificationsReportDTO;
import com.quabelor.reb.client.reporting.b2cnotifications.rows.B2CNotificationsReportDTO.TotalNotificationsColumn;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.TimeZone;

import org.springframework.dao.DataAccessException;
import org.springframework.jdbc.core.PreparedStatementCreator;
import org.springframework.jdbc.core.ResultSetExtractor;

public class B2CNotificationDAOImpl extends SpringJDBCDAOImpl implements B2CNotificationDAO
{
    /**
     * FROM fragment with the alias sn, shared by every SqlStatementBuilder query in this class, so
     * all of them read the same table.
     */
    private static final String NOTIFICATION_FROM_SQL = " summary.notifications sn";

    /**
     * Start of the string-built count SQL. The always-true WHERE gives the conditions that
     * getNotificationCountSql appends a clause to join.
     */
    private static final String NOTIFICATION_COUNT_SQL_PREFIX = "SELECT * FROM summary.notifications sn WHERE TRUE ";

    // static String for cancel api call
    private static final String CANCEL_QUERY = "select * from cancel_user_query(?)";

    /**
     * Counts notifications per status whose creation timestamp lies between startDate and endDate,
     * limited by orgIdFilter and validCompanyIds. The query groups by status, and the extractor
     * copies each group's count into the matching DTO field. Rows whose status matches none of
     * RESPONDED, FAILED, DELIVERED or PENDING are skipped and left out of the total.
     */
    @Override
    public NotificationsCountReportDTO getNotificationReportCounts(final Long orgIdFilter,
                                                                   final Date startDate,
                                                                   final Date endDate,
                                                                   final Collection<Long> validCompanyIds) throws Exception
    {
        checkDates(startDate, endDate);

        // JdbcTemplate calls this with its own connection, so the builder only sees the final
        // parameters captured here.
        PreparedStatementCreator creator = new PreparedStatementCreator()
        {
            @Override
            public PreparedStatement createPreparedStatement(Connection con) throws SQLException
            {
                SqlStatementBuilder builder =
                        new SqlStatementBuilder()
                                .select("status, count(*) ")
                                .from(NOTIFICATION_FROM_SQL)
                                .addTimestampRange(B2CNotificationAttribute.EVENT_CREATION_TIMESTAMP.getQualifiedFieldName(), startDate, endDate)
                                .addNotNullEqualCondition(B2CNotificationAttribute.ORG_ID.getQualifiedFieldName(), orgIdFilter)
                                .addValuesIn(B2CNotificationAttribute.ORG_ID.getQualifiedFieldName(), validCompanyIds)
                                .groupBy(B2CNotificationAttribute.STATUS.getQualifiedFieldName());

                return builder.getPreparedStatement(con);
            }
        };

        ResultSetExtractor<NotificationsCountReportDTO> resultSet = new ResultSetExtractor<NotificationsCountReportDTO>()
        {
            @Override
            public NotificationsCountReportDTO extractData(ResultSet resultSet) throws SQLException, DataAccessException
            {
                NotificationsCountReportDTO r = new NotificationsCountReportDTO();

                while (resultSet.next())
                {
                    // Column 1 is the status and column 2 its count. The status is compared
                    // case-insensitively with each ReportType's DB status, and the first match
                    // wins.
                    if (resultSet.getString(1).equalsIgnoreCase(ReportType.RESPONDED.getDBStatus()))
                    {
                        r.setResponded(resultSet.getInt(2));
                    }
                    else if (resultSet.getString(1).equalsIgnoreCase(ReportType.FAILED.getDBStatus()))
                    {
                        r.setFailed(resultSet.getInt(2));
                    }
                    else if (resultSet.getString(1).equalsIgnoreCase(ReportType.DELIVERED.getDBStatus()))
                    {
                        r.setDelivered(resultSet.getInt(2));
                    }
                    else if (resultSet.getString(1).equalsIgnoreCase(ReportType.PENDING.getDBStatus()))
                    {
                        r.setPending(resultSet.getInt(2));
                    }
                }

                // Total is the sum of the four known statuses. For example, groups RESPONDED=3 and
                // FAILED=1 give a total of 4, with delivered and pending left at whatever the new
                // DTO starts with.
                r.setTotal(r.getResponded() + r.getDelivered() + r.getFailed() + r.getPending());
                return r;
            }
        };

        return getJdbcTemplate().query(creator, resultSet);

    }

    /**
     * Same per-status count as the date-range overload, but over the window ending now and
     * reaching back relativeTime. The start and end dates of that window are written into the
     * result as well.
     */
    @Override
    public NotificationsCountReportDTO getNotificationReportCounts(final Long orgIdFilter,
                                                                   final long relativeTime,
                                                                   final Collection<Long> validCompanyIds) throws Exception
    {
        /* get date */
        final long currentTime = getUTCDate().getTime();

        PreparedStatementCreator creator = new PreparedStatementCreator()
        {
            @Override
            public PreparedStatement createPreparedStatement(Connection con) throws SQLException
            {
                // The ">=" relative-time condition keeps rows created within relativeTime of the
                // database's own notion of now. No explicit start date is passed.
                SqlStatementBuilder builder =
                        new SqlStatementBuilder()
                                .select("status, count(*)")
                                .from(NOTIFICATION_FROM_SQL)
                                .addNotNullEqualCondition(B2CNotificationAttribute.ORG_ID.getQualifiedFieldName(), orgIdFilter)
                                .addValuesIn(B2CNotificationAttribute.ORG_ID.getQualifiedFieldName(), validCompanyIds)
                                .addRelativeTime(B2CNotificationAttribute.EVENT_CREATION_TIMESTAMP.getQualifiedFieldName(), ">=", relativeTime)
                                .groupBy(B2CNotificationAttribute.STATUS.getQualifiedFieldName());

                return builder.getPreparedStatement(con);
            }
        };

        ResultSetExtractor<NotificationsCountReportDTO> resultSet = new ResultSetExtractor<NotificationsCountReportDTO>()
        {
            @Override
            public NotificationsCountReportDTO extractData(ResultSet resultSet) throws SQLException, DataAccessException
            {
                NotificationsCountReportDTO r = new NotificationsCountReportDTO();

                while (resultSet.next())
                {
                    if (resultSet.getString(1).equalsIgnoreCase(ReportType.RESPONDED.getDBStatus()))
                    {
                        r.setResponded(resultSet.getInt(2));
                    }
                    else if (resultSet.getString(1).equalsIgnoreCase(ReportType.FAILED.getDBStatus()))
                    {
                        r.setFailed(resultSet.getInt(2));
                    }
                    else if (resultSet.getString(1).equalsIgnoreCase(ReportType.DELIVERED.getDBStatus()))
                    {
                        r.setDelivered(resultSet.getInt(2));
                    }
                    else if (resultSet.getString(1).equalsIgnoreCase(ReportType.PENDING.getDBStatus()))
                    {
                        r.setPending(resultSet.getInt(2));
                    }
                }

                r.setTotal(r.getResponded() + r.getDelivered() + r.getFailed() + r.getPending());

                // The reported window is derived from currentTime. For example, a relativeTime of
                // 3,600,000 gives a start one hour before currentTime, because Date works in
                // milliseconds.
                r.setStartDate(new Date(currentTime - relativeTime));
                r.setEndDate(new Date(currentTime));

                return r;
            }
        };

        return getJdbcTemplate().query(creator, resultSet);
    }

    /**
     * Asks the database for its current timestamp converted to the JVM default time zone, named by
     * its short display name, and returns it as a Date. The zone name is written into the SQL
     * text, not bound as a parameter.
     */
    @Override
    public Date getUTCDate()
    {
        StringBuffer buffer = new StringBuffer("SELECT CURRENT_TIMESTAMP AT TIME ZONE '");

        /* use the daylight or the standard short zone name, depending on whether daylight saving time is in effect */
        TimeZone tz = Calendar.getInstance().getTimeZone();
        // Daylight time is tested for the present moment, so the short name changes (for example
        // standard to daylight) when the JVM crosses a DST boundary.
        if (tz.inDaylightTime(new Date()))
        {
            buffer.append(tz.getDisplayName(true, TimeZone.SHORT));
        }
        else
        {
            buffer.append(tz.getDisplayName(false, TimeZone.SHORT));
        }

        buffer.append("'");

        return getJdbcTemplate().queryForObject(buffer.toString(), Date.class);
    }

    /**
     * Returns the count for one status after rejecting null dates. ALL skips the status condition,
     * and every other status adds one. Both paths wrap the built SQL with
     * PostgreSqlUtil.getEstimatedCountSql and run on the template bound to cmdUUID.
     */
    @Override
    public Integer getNotificationCountForStatus(ReportType status,
                                                 Map<B2CNotificationAttribute, Object> filters,
                                                 Date startDate,
                                                 Date endDate,
                                                 Collection<Long> validCompanyIds,
                                                 String cmdUUID)
    {
        checkDates(startDate, endDate);
        if (ReportType.ALL == status)
        {
            return getAllNotificationsCount(filters, startDate, endDate, validCompanyIds, cmdUUID);
        }

        return internalGetNotificationCountForStatus(status, filters, startDate, endDate, validCompanyIds, cmdUUID);
    }

    /**
     * Returns one page of notification rows. When no sort column is given, rows default to
     * creation time, newest first, and any passed ascending flag is overridden. isSystem selects
     * the Root tracker type, otherwise Regular, and it is unboxed, so it must not be null.
     */
    @Override
    public List<B2CNotificationsReportDTO.Row> getNotifications(Boolean isSystem, ReportType reportType,
                                                                 Map<B2CNotificationAttribute, Object> filters,
                                                                 NotificationSortColumn sortColumn, boolean ascending,
                                                                 Date startDate, Date endDate, int startIdx, int pageSize,
                                                                 Collection<Long> validCompanyIds, String uuid)
    {
        checkDates(startDate, endDate);

        if (sortColumn == null)
        {
            sortColumn = TotalNotificationsColumn.EVENT_CREATE_TIME;
            ascending = false;
        }

        return internalGetNotifications(isSystem ? NotificationType.Root : NotificationType.Regular, reportType, sortColumn, ascending,
                filters, startDate, endDate, startIdx, pageSize, validCompanyIds, uuid);
    }

    /**
     * Returns export rows with the Export tracker type, always sorted by creation time, newest
     * first. reportType must be the exact name of a ReportType constant, or valueOf throws
     * IllegalArgumentException. No UUID is passed, and the dates are checked in
     * internalGetNotifications.
     */
    @Override
    public List<B2CNotificationsReportDTO.Row> getExportedRows(String reportType, Map<B2CNotificationAttribute, Object> filters, Date startDate,
                                                               Date endDate, int startIdx, int pageSize, Collection<Long> validCompanyIds)
    {
        return internalGetNotifications(NotificationType.Export, ReportType.valueOf(reportType), TotalNotificationsColumn.EVENT_CREATE_TIME, false,
                filters, startDate, endDate, startIdx, pageSize, validCompanyIds, null);
    }

    /*
      * cancelReport - function to cancel query running on db using cancel_user_query db function
      */
    @Override
    public boolean cancelReport(final String cmdUUID)
    {
        logger.debug("cancelReport (" + cmdUUID + ")");

        // Passes the UUID to the cancel_user_query database function. The UUID is the value
        // internalGetNotifications set as ApplicationName on the running query's connection.
        PreparedStatementCreator creator = new PreparedStatementCreator()
        {
            @Override
            public PreparedStatement createPreparedStatement(Connection con) throws SQLException
            {
                PreparedStatement pstmt = con.prepareStatement(CANCEL_QUERY);
                pstmt.setString(1, cmdUUID);
                return pstmt;
            }
        };

        try
        {
            return getJdbcTemplate().query(creator, new ResultSetExtractor<Boolean>()
            {
                @Override
                public Boolean extractData(ResultSet rs) throws SQLException, DataAccessException
                {
                    // An empty result counts as "not cancelled".
                    Boolean rv = (rs.next()) ? rs.getBoolean(1) : false;
                    logger.debug("cancelReport: (" + cmdUUID + "): " + rv);
                    return rv;
                }
            });
        }
        catch (Exception e)
        {
            // Any failure is only logged at debug level, and the method falls through to return
            // false, so callers never see an exception from here.
            logger.debug("cancelReport failed", e);
        }

        return false;
    }

    /**
     * Builds and runs the paged row query. The same tracker supplies the select list, builds the
     * order-by column and turns each result row into a Row, so the columns selected always match
     * what extractRow reads. Dates are checked again here because getExportedRows calls this
     * method without its own check.
     */
    private List<B2CNotificationsReportDTO.Row> internalGetNotifications(NotificationType notificationType, ReportType reportType,
                                                                         NotificationSortColumn sortColumn, boolean ascending,
                                                                         Map<B2CNotificationAttribute, Object> filters, Date startDate,
                                                                         Date endDate, int startIdx, int pageSize,
                                                                         Collection<Long> validCompanyIds, String cmdUUID)
    {
        checkDates(startDate, endDate);
        logger.debug("internalGetNotifications: (" + cmdUUID + ")");

        final B2CNotificationAttributeTracker tracker = new B2CNotificationAttributeTracker(notificationType, reportType);
        PreparedStatementCreator creator = new PreparedStatementCreator()
        {
            @Override
            public PreparedStatement createPreparedStatement(Connection con) throws SQLException
            {
                /* Set application_name to UUID so we can cancel query */
                PostgreSqlUtil.setConnectionClientInfo(con, "ApplicationName", cmdUUID);

                // Applies the window to both the event date and the creation timestamp, then
                // limits org ids to validCompanyIds.
                SqlStatementBuilder builder = new SqlStatementBuilder().select(
                        tracker.getSelectSqlForNotification()).from(NOTIFICATION_FROM_SQL).addDateRange(
                        B2CNotificationAttribute.EVENT_DATE.getQualifiedFieldName(), startDate, endDate).addTimestampRange(
                        B2CNotificationAttribute.EVENT_CREATION_TIMESTAMP.getQualifiedFieldName(), startDate, endDate).addValuesIn(
                        B2CNotificationAttribute.ORG_ID.getQualifiedFieldName(), validCompanyIds);

                // Each filter value is turned into its database form by its own attribute before
                // being compared. filters must not be null, since entrySet is called on it.
                for (Entry<B2CNotificationAttribute, Object> curr : filters.entrySet())
                {
                    builder.addNotNullEqualCondition(curr.getKey().getQualifiedFieldName(), curr
                            .getKey().getDBValue(curr.getValue()));
                }

                // ALL means every status, so only the other report types add a status condition.
                if (ReportType.ALL != reportType)
                {
                    builder = builder.addNotNullEqualCondition(
                            B2CNotificationAttribute.STATUS.getQualifiedFieldName(),
                            B2CNotificationAttribute.STATUS.getDBValue(reportType));
                }

                // The cast requires a B2CNotificationSortColumn. Any other NotificationSortColumn
                // implementation throws ClassCastException when the statement is created.
                B2CNotificationSortColumn b2cSortColumn = (B2CNotificationSortColumn) sortColumn;
                builder = builder.orderBy(Arrays.asList(tracker.createOrderByColumn(b2cSortColumn, ascending)));
                // startIdx is a zero-based row offset. For example, startIdx 50 and pageSize 25
                // return the 51st to 75th rows in sort order.
                builder.offset(startIdx).limit(pageSize);

                return builder.getPreparedStatement(con, tracker);
            }
        };

        // Runs on a template bound to cmdUUID instead of getJdbcTemplate(), matching the
        // ApplicationName set on the connection above.
        return new CustomConnectionJdbcTemplate(getDataSource(), cmdUUID).query(creator,
                new ResultSetExtractor<List<B2CNotificationsReportDTO.Row>>()
                {
                    @Override
                    public List<B2CNotificationsReportDTO.Row> extractData(ResultSet rs) throws SQLException,
                            DataAccessException
                    {
                        List<B2CNotificationsReportDTO.Row> rows = new ArrayList<B2CNotificationsReportDTO.Row>();
                        while (rs.next())
                        {
                            // Result order is kept, so the list follows the ORDER BY built above.
                            rows.add(tracker.extractRow(rs));
                        }
                        return rows;
                    }
                });
    }

    /**
     * Count for every status: the base count SQL with no status condition, wrapped by
     * getEstimatedCountSql.
     */
    private Integer getAllNotificationsCount(Map<B2CNotificationAttribute, Object> filters,
                                             Date startDate,
                                             Date endDate,
                                             Collection<Long> validCompanyIds, 
                                             String cmdUUID)
    {
        return new CustomConnectionJdbcTemplate(getDataSource(), cmdUUID).queryForObject(PostgreSqlUtil.getEstimatedCountSql(getNotificationCountSql(filters,
                startDate, endDate, validCompanyIds).toString()), Integer.class);
    }

    private Integer internalGetNotificationCountForStatus(ReportType status,
                                                          Map<B2CNotificationAttribute, Object> filters,
                                                          Date startDate,
                                                          Date endDate,
                                                          Collection<Long> validCompanyIds, 
                                                          String cmdUUID)
    {
        // Start from the shared base SQL, then narrow it to one status before wrapping it for the
        // count.
        StringBuilder builder = getNotificationCountSql(filters, startDate, endDate, validCompanyIds);
        
        PostgreSqlUtil.addCondition(builder, B2CNotificationAttribute.STATUS.getQualifiedFieldName(), status
                .getDBStatus());
        return new CustomConnectionJdbcTemplate(getDataSource(), cmdUUID).queryForObject(PostgreSqlUtil.getEstimatedCountSql(builder.toString()), Integer.class);
    }

    /**
     * Builds the count SQL as text in a fixed order: the creation timestamp range, the event date
     * range, the org id list, then one condition per filter. Unlike the row query, this goes
     * through PostgreSqlUtil string helpers, not a prepared-statement builder.
     */
    private StringBuilder getNotificationCountSql(Map<B2CNotificationAttribute, Object> filters,
                                                  Date startDate,
                                                  Date endDate,
                                                  Collection<Long> validCompanyIds)
    {
        StringBuilder builder = new StringBuilder();
        builder.append(NOTIFICATION_COUNT_SQL_PREFIX);
        builder = PostgreSqlUtil.addTimestampRange(builder, B2CNotificationAttribute.EVENT_CREATION_TIMESTAMP.getQualifiedFieldName(),
                startDate, endDate);
        builder = PostgreSqlUtil.addDateRange(builder, B2CNotificationAttribute.EVENT_DATE.getQualifiedFieldName(), startDate, endDate);
        builder = PostgreSqlUtil.addValuesIn(builder, B2CNotificationAttribute.ORG_ID.getQualifiedFieldName(), validCompanyIds);
        for (Entry<B2CNotificationAttribute, Object> curr : filters.entrySet())
        {
            PostgreSqlUtil.addCondition(builder, curr.getKey().getQualifiedFieldName(), curr
                    .getKey().getDBValue(curr.getValue()));
        }
        return builder;
    }

    /**
     * Only null dates are rejected, with IllegalArgumentException. A start later than the end is
     * not checked here.
     */
    private void checkDates(Date start, Date end)
    {
        if (start == null)
        {
            throw new IllegalArgumentException("The start date cannot be null.");
        }
        if (end == null)
        {
            throw new IllegalArgumentException("The end date cannot be null.");
        }
    }
}
