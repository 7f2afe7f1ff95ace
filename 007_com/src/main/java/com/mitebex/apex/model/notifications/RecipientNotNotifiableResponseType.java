/*
 * Three reasons; the last, UNKOWN_ERROR, covers any other cause.
 */
package com.mitebex.apex.model.notifications;

/**
 * Why a recipient could not be notified.
 */
public enum RecipientNotNotifiableResponseType {
    RECIPIENT_INACTIVE,
    RECIPIENT_INCOMPLETE,
    UNKOWN_ERROR;
}
