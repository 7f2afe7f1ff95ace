package com.quabelor.reb.client.event;

// SKELETON
public enum B2CNotificationAttribute {
    ORG_ID, DEVICE_PIN, EVENT_ID, APPLICATION_NAME, MESSAGE_PANEL_NAME, DEVICE_TYPE;
}
