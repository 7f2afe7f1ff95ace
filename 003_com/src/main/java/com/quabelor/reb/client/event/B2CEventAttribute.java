package com.quabelor.reb.client.event;

// SKELETON
public enum B2CEventAttribute {
    APPLICATION_NAME, MESSAGE_PANEL_NAME, ORG_ID, DEVICE_PIN, PROVIDER_NAME, USER_SERVICE_PROVIDER_NAME;
}
