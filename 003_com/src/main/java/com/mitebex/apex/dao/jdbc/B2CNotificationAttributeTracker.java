package com.mitebex.apex.dao.jdbc;

import com.mitebex.apex.dao.jdbc.SqlStatementBuilder.OrderByColumn;
import com.quabelor.reb.client.event.B2CNotificationAttribute;
import com.quabelor.reb.client.reporting.NotificationsReportDTO;
import com.quabelor.reb.client.reporting.b2cnotifications.B2CNotificationSortColumn;
import com.quabelor.reb.client.reporting.b2cnotifications.rows.B2CNotificationsReportDTO.Row;
import com.quabelor.reb.client.reporting.b2cnotifications.rows.RowImpl;

import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Types;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.collections.Transformer;
import org.apache.commons.lang.StringUtils;

import static com.mitebex.apex.dao.jdbc.PostgreSqlUtil.getElapsedSecondsSql;
import static com.quabelor.reb.client.event.B2CNotificationAttribute.*;
import static java.util.Arrays.asList;

/**
 * <p>Tracks which attributes are being requested in a notification search and produces selects and pulls out data accordingly.</p>
 */
public class B2CNotificationAttributeTracker implements SqlStatementBuilder.BuilderInterceptor
{
	enum NotificationType
	{
		Regular,
		Root,
		Export
	}

	/**
	 * The default list of attributes to be returned.
	 */
	static final List<B2CNotificationAttribute> NOTIFICATION_ATTRIBUTES = asList(DEVICE_PIN, EVENT_ID, APPLICATION_NAME, MESSAGE_PANEL_NAME, DEVICE_TYPE);
	/**
	 * The list of attributes returned when the org id is requested.
	 */
	static final List<B2CNotificationAttribute> NOTIFICATION_ATTRIBUTES_WITH_ORG = asList(ORG_ID, DEVICE_PIN,
																						  EVENT_ID, APPLICATION_NAME,
																						  MESSAGE_PANEL_NAME,
																						  DEVICE_TYPE);

	/**
	 * The list of attributes to be returned on notification export
	 */
	private static final List<B2CNotificationAttribute> NOTIFICATION_EXPORT_ATTRIBUTES = asList(EVENT_ID, ORG_ID,
	                                                                                            DEVICE_PIN, EVENT_CREATION_TIMESTAMP,
	                                                                                            APPLICATION_NAME,
	                                                                                            MESSAGE_PANEL_NAME, SENDER,
	                                                                                            DEVICE_TYPE, PROVIDER_NAME,
	                                                                                            USER_SERVICE_PROVIDER_NAME);
	private static final Map<NotificationType, List<B2CNotificationAttribute>> ATTRIBUTES_BY_TYPE = new HashMap<NotificationType, List<B2CNotificationAttribute>>();

	// Timestamps are always read as GMT, independent of the server's default time zone.
	static final Calendar GMT = Calendar.getInstance(TimeZone.getTimeZone("GMT"));

	/**
	 * The map is filled once here and only read afterwards.
	 */
	static
	{
		ATTRIBUTES_BY_TYPE.put(NotificationType.Regular, NOTIFICATION_ATTRIBUTES);
		ATTRIBUTES_BY_TYPE.put(NotificationType.Root, NOTIFICATION_ATTRIBUTES_WITH_ORG);
		ATTRIBUTES_BY_TYPE.put(NotificationType.Export, NOTIFICATION_EXPORT_ATTRIBUTES);
	}

	/**
	 * The status of the notifications being pulled from the database. Determines which individual attributes will be added to the
	 * select.
	 */
	private final NotificationsReportDTO.ReportType status;
	/**
	 * Always included attributes.
	 */
	private final List<B2CNotificationAttribute> commonAttributes = new ArrayList<B2CNotificationAttribute>();
	/**
	 * Additional attributes for the given status.
	 */
	private final List<B2CNotificationAttribute> additionalAttributes = new ArrayList<B2CNotificationAttribute>();

	/**
	 * @param notificationType
	 * 		Root, regular or export notifications.
	 * @param status
	 * 		The status.
	 */
	public B2CNotificationAttributeTracker(NotificationType notificationType, NotificationsReportDTO.ReportType status)
	{
		this.status = status;
		// A notification type with no entry in ATTRIBUTES_BY_TYPE makes get return null, and
		// addAll then throws NullPointerException.
		commonAttributes.addAll(ATTRIBUTES_BY_TYPE.get(notificationType));
		// A null status fails in this switch with NullPointerException. A report type that is not
		// listed throws IllegalStateException. Every listed case adds at least one attribute.
		switch (status)
		{
			case ALL:
				additionalAttributes.add(DELIVERY_TIMESTAMP);
				additionalAttributes.add(AUDIT_TIMESTAMP);
				additionalAttributes.add(RESPONSE);
				additionalAttributes.add(STATUS);
				break;
			case RESPONDED:
				additionalAttributes.add(DELIVERY_TIMESTAMP);
				additionalAttributes.add(AUDIT_TIMESTAMP);
				additionalAttributes.add(RESPONSE);
				break;
			case DELIVERED:
				additionalAttributes.add(DELIVERY_TIMESTAMP);
				break;
			case FAILED:
				additionalAttributes.add(AUDIT_TIMESTAMP);
				break;
			case PENDING:
				additionalAttributes.add(ELAPSED_TIME);
				break;
			default:
				throw new IllegalStateException("Invalid status: " + status);
		}
	}

	/**
	 * <p>Extracts a report row from the db value according to the attributes being tracked.</p>
	 *
	 * @param rs
	 * 		The row to extract.
	 *
	 * @return The row.
	 *
	 * @throws java.sql.SQLException
	 * 		If any errors occur.
	 */
	public Row extractRow(ResultSet rs) throws SQLException
	{
		final RowImpl row = new RowImpl();
		//Add the generated statuses to the row after they have all been added from the result set.
		final ResultSetMetaData meta = rs.getMetaData();
		// JDBC columns are 1-based. The type check reads by position while values are read by
		// name, so the select must list the common attributes first and then the additional ones,
		// in list order. If that order changes, each TIMESTAMP check inspects the wrong column.
		int col = 1;
		for (B2CNotificationAttribute curr : commonAttributes)
		{
			// Timestamp columns are read against the GMT calendar. Any other column type is passed
			// through as the driver returns it.
			if (meta.getColumnType(col) == Types.TIMESTAMP)
			{
				row.setFieldValue(curr, rs.getTimestamp(curr.getFieldName(), GMT));
			}
			else
			{
				row.setFieldValue(curr, rs.getObject(curr.getFieldName()));
			}
			col++;
		}
		for (B2CNotificationAttribute curr : additionalAttributes)
		{
			if (meta.getColumnType(col) == Types.TIMESTAMP)
			{
				row.setFieldValue(curr, rs.getTimestamp(curr.getFieldName(), GMT));
			}
			else
			{
				row.setFieldValue(curr, rs.getObject(curr.getFieldName()));
			}
			col++;
		}
		// STATUS is only selected for ALL. For every other report type, every row has the same
		// status, so it is filled in from the report type instead.
		if (NotificationsReportDTO.ReportType.ALL != status)
		{
			row.setFieldValue(STATUS, status.getDBStatus());
		}
		row.setRequestType(status);
		return row;
	}

	/**
	 * @return The select clause for all of the notification attributes to be returned.
	 */
	public String getSelectSqlForNotification()
	{
		return StringUtils.join(getCommonAttributeDBFields(), ",") + getAdditionalAttributeSelectSql();
	}

	/**
	 * Converts the requested db sort column to an order by column.
	 *
	 * @param toConvert
	 * 		The requested sort column.
	 * @param ascending
	 * 		True if the sort order is ascending.
	 *
	 * @return The order by column.
	 */
	public OrderByColumn createOrderByColumn(B2CNotificationSortColumn toConvert, boolean ascending)
	{
		// Sort columns with no backing attribute cannot be mapped to a database column, so they
		// are rejected.
		if (toConvert.getNotificationAttribute() == null)
		{
			throw new IllegalArgumentException("Column " + toConvert + " is not sortable.");
		}
		/* Elapsed time grows as the creation timestamp gets older, so sorting by elapsed time is sorting by creation timestamp
		  * in the opposite direction.
		  */
		if (ELAPSED_TIME == toConvert.getNotificationAttribute())
		{
			//Flip the order as stated above.
			return new OrderByColumn(EVENT_CREATION_TIMESTAMP.getQualifiedFieldName(), !ascending);
		}
		// The qualified name is used so the ORDER BY stays unambiguous across joined tables.
		return new OrderByColumn(toConvert.getNotificationAttribute().getQualifiedFieldName(), ascending);
	}

	/**
	 * For pending notifications, wraps the given sql with a subselect so that the elapsed time function field is selected.
	 *
	 * @param sql
	 * 		The sql to wrap.
	 */
	@Override
	public String createPreparedStatementSql(String sql)
	{
		// Only PENDING selects ELAPSED_TIME, so only PENDING needs the outer select. Every other
		// report type gets the sql back unchanged.
		if (status == NotificationsReportDTO.ReportType.PENDING)
		{
			/* The elapsed time column is appended at the end so that the order of the other columns is unchanged.
			  */
			return MessageFormat
					.format("SELECT {0} FROM ({1}) AS sn", StringUtils.join(getCommonAttributeDBFields(), ",") + ","
																   + getElapsedSecondsSql(ELAPSED_TIME.getQualifiedFieldName())
																   + " AS " + ELAPSED_TIME.getFieldName(), sql);
		}
		else
		{
			return sql;
		}
	}

	private List<String> getCommonAttributeDBFields()
	{
		// The transformer keeps the order of commonAttributes, and extractRow relies on that
		// order.
		return (List<String>) CollectionUtils.collect(commonAttributes, new Transformer()
		{
			@Override
			public Object transform(Object input)
			{
				return ((B2CNotificationAttribute) input).getQualifiedFieldName();
			}
		});
	}

	private String getAdditionalAttributeSelectSql()
	{
		final StringBuilder builder = new StringBuilder();
		for (B2CNotificationAttribute curr : additionalAttributes)
		{
			// Every entry is prefixed with a comma so the result can be appended straight after
			// the common fields. For example, DELIVERED yields "," followed by the delivery
			// timestamp's qualified name.
			builder.append(",");
			switch (curr)
			{
				case DELIVERY_TIMESTAMP:
				case AUDIT_TIMESTAMP:
				case STATUS:
				case RESPONSE:
					builder.append(curr.getQualifiedFieldName());
					break;
				// The inner query exposes the creation timestamp under the elapsed-time name. For
				// PENDING, createPreparedStatementSql wraps this query and turns that column into
				// elapsed seconds.
				case ELAPSED_TIME:
					builder
							.append(EVENT_CREATION_TIMESTAMP.getQualifiedFieldName() + " AS " + ELAPSED_TIME.getFieldName());
					break;
				// Only the attributes that the constructor can add are handled here. Adding a new
				// one to the constructor's switch also needs a case here.
				default:
					throw new IllegalStateException("Unrecognized attribute: " + curr.getFieldName());
			}
		}
		return builder.toString();
	}
}
