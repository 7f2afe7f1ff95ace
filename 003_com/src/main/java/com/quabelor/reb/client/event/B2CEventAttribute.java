/*
 * Maps each B2C event attribute to the field it is stored under, which can differ from the
 * constant's name: MESSAGE_PANEL_NAME is stored as "form" and APPLICATION_NAME as "engine".
 */
package com.quabelor.reb.client.event;

/**
 * The attributes of a B2C event. Each is stored under its field name, which is the key in the event
 * documents (B2CEventESDAOImpl.ESB2CEvent) and the column of the event table (B2CEventDAOImpl).
 */
public enum B2CEventAttribute implements EventAttribute
{
    ORG_ID("org_id"),
    DEVICE_PIN("device"),
    MESSAGE_PANEL_NAME("form"),
    PROVIDER_NAME("provider"),
    APPLICATION_NAME("engine"),
    USER_SERVICE_PROVIDER_NAME("user_service_provider"),
    EVENT_CREATION_TIMESTAMP("tstamp_utc"),
    SENDER("sender");

    /**
     * Fixed per constant; changing a value changes which stored field is filtered and sorted on.
     */
    private final String fieldName;

    private B2CEventAttribute(String fieldName)
    {
        this.fieldName = fieldName;
    }

    @Override
    public String getFieldName()
    {
        return fieldName;
    }
}
