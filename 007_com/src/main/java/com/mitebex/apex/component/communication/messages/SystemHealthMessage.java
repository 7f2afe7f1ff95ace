/*
 * Abstract base for health messages: the notification type is fixed at construction through a
 * private setter, and each subclass supplies extra detail strings through getAmplifyingInfo.
 */
package com.mitebex.apex.component.communication.messages;

import com.mitebex.apex.component.monitor.health.HealthNotificationType;
import com.mitebex.foundation.component.communication.MessageBusMessageImpl;

/**
 * Base for system health messages, carrying their notification type.
 */
public abstract class SystemHealthMessage extends MessageBusMessageImpl {

    private HealthNotificationType notificationType;

    public SystemHealthMessage(HealthNotificationType type) {
        setNotificationType(type);
    }

    public HealthNotificationType getNotificationType() {
        return notificationType;
    }

    private void setNotificationType(HealthNotificationType notificationType) {
        this.notificationType = notificationType;
    }

    /**
     * Subclasses supply the detail strings that accompany the notification type.
     */
    public abstract String[] getAmplifyingInfo();

}
