/*
 * A system health message of the billing data processing failure type that carries the exception
 * which caused it.
 */
package com.mitebex.apex.services.messaging;

import com.mitebex.apex.component.communication.messages.SystemHealthMessage;
import com.mitebex.apex.component.monitor.health.HealthNotificationType;

/**
 * This message is used to indicate that the processing of the billing data failed.
 */
public class BillingDataProcessingErrorMessage extends SystemHealthMessage {

    private final Exception exception;

    public BillingDataProcessingErrorMessage(final Exception exception) {
        super(HealthNotificationType.BILLING_DATA_PROCESSING_FAILURE);
        this.exception = exception;
        // Set in the constructor, so every such message is transient from creation.
        setTransient(true);
    }

    /**
     * @see com.mitebex.apex.component.communication.messages.SystemHealthMessage#getAmplifyingInfo()
     */
    @Override
    public String[] getAmplifyingInfo() {
        // The only extra info is the exception's toString, its class name and message, so the
        // exception must not be null.
        return new String[]{exception.toString()};
    }
}
