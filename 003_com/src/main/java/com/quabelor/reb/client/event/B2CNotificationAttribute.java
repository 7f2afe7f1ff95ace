/*
 * Names the columns of a B2C notification, qualifies them with the summary's alias for queries and
 * converts filter values to their stored form. Most constants take their column from their own
 * name, while RESPONDED_TIMESTAMP is mapped onto an existing column.
 */
package com.quabelor.reb.client.event;

import com.quabelor.reb.client.reporting.NotificationsReportDTO;

/**
 * The attributes of a B2C notification as held in the notification summary (alias "sn"). Each is
 * a column named like the attribute in lower case; the responded time of a responded notification
 * is its audit timestamp.
 */
public enum B2CNotificationAttribute
{
    ORG_ID,
    DEVICE_PIN,
    EVENT_ID,
    APPLICATION_NAME,
    MESSAGE_PANEL_NAME,
    DEVICE_TYPE,
    STATUS,
    AUDIT_TIMESTAMP,
    DELIVERY_TIMESTAMP,
    /**
     * Shares the audit_timestamp column with AUDIT_TIMESTAMP, so both attributes read the same
     * stored value.
     */
    RESPONDED_TIMESTAMP("audit_timestamp"),
    RESPONSE,
    ELAPSED_TIME,
    EVENT_CREATION_TIMESTAMP,
    EVENT_DATE,
    SENDER,
    PROVIDER_NAME,
    USER_SERVICE_PROVIDER_NAME;

    private static final String TABLE_ALIAS = "sn";

    private final String fieldName;

    private B2CNotificationAttribute()
    {
        // Lower-cases the constant name, so DEVICE_PIN gives "device_pin"; renaming a constant
        // therefore renames the column it reads.
        this.fieldName = name().toLowerCase();
    }

    private B2CNotificationAttribute(String fieldName)
    {
        this.fieldName = fieldName;
    }

    public String getFieldName()
    {
        return fieldName;
    }

    /**
     * The column qualified by the summary's alias, e.g. "sn.org_id".
     */
    public String getQualifiedFieldName()
    {
        return TABLE_ALIAS + "." + fieldName;
    }

    /**
     * The value as stored: a report type is stored as its status text, another enum as its name,
     * anything else as it is.
     */
    public Object getDBValue(Object value)
    {
        // Checked before the general Enum case, so that a ReportType that is an enum is stored by
        // its status text rather than its name; null matches neither test and is returned as null.
        if (value instanceof NotificationsReportDTO.ReportType)
        {
            return ((NotificationsReportDTO.ReportType) value).getDBStatus();
        }
        if (value instanceof Enum)
        {
            return ((Enum<?>) value).name();
        }
        return value;
    }
}
