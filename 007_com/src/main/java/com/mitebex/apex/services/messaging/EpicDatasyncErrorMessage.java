/*
 * Wraps a data synchronization failure as a system health message: the constructors fix the
 * failure's health type and keep one error text, and getAmplifyingInfo hands that text back as the
 * message's only detail.
 */
package com.mitebex.apex.services.messaging;

import com.mitebex.apex.component.communication.messages.SystemHealthMessage;
import com.mitebex.apex.component.monitor.health.HealthNotificationType;

/**
 * This message is used to indicate that a synchronization of EPIC data failed.
 */
public class EpicDatasyncErrorMessage extends SystemHealthMessage {

    /** What went wrong: the error text or the failure of the exception. */
    private final String error;

    public EpicDatasyncErrorMessage(final String error) {
        super(HealthNotificationType.EPIC_DATASYNC_FAILURE);
        this.error = error;
        setTransient(true);
    }

    public EpicDatasyncErrorMessage(final Exception exception) {
        // Uses the exception's toString, so the text holds its class name and message, e.g.
        // "java.io.IOException: disk full"; a null exception throws NullPointerException here.
        this(exception.toString());
    }

    /**
     * @see com.mitebex.apex.component.communication.messages.SystemHealthMessage#getAmplifyingInfo()
     */
    @Override
    public String[] getAmplifyingInfo() {
        return new String[]{error};
    }
}
