package com.quabelor.reb.client.event;

/**
 * The attributes of a B2C event. Each is stored under its name in lower case, which is the key in
 * the event documents and the column of the event searches.
 */
public enum B2CEventAttribute implements EventAttribute
{
    ORG_ID,
    DEVICE_PIN,
    MESSAGE_PANEL_NAME,
    PROVIDER_NAME,
    APPLICATION_NAME,
    USER_SERVICE_PROVIDER_NAME,
    EVENT_CREATION_TIMESTAMP,
    SENDER;

    @Override
    public String getFieldName()
    {
        return name().toLowerCase();
    }
}
