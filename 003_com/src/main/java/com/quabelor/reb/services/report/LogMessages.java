package com.quabelor.reb.services.report;

// SKELETON
public enum LogMessages {
    CREATION_EVENT_NOT_FOUND, CREATION_MESSAGE_INVALID, EVENT_NOT_FOUND;
}
