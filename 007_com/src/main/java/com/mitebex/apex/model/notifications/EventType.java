package com.mitebex.apex.model.notifications;

/**
 * Kind of event a response message belongs to.
 */
public enum EventType {
    NOTIFICATION;
}
