/*
 * Wraps a system health message together with the health monitor listener that should receive it.
 * fireEvent passes the message's notification type and amplifying info to the listener's
 * onSystemHealthEvent.
 */
package com.mitebex.apex.component.monitor.health;

import com.mitebex.apex.component.communication.messages.SystemHealthMessage;
import com.mitebex.apex.component.thread.InternalEvent;

public class SystemHealthEvent implements InternalEvent {
    private HealthMonitorInternalEventListener listener;
    private SystemHealthMessage message;

    /**
     * Listener and message are fixed here; their setters are private, so neither changes
     * afterwards.
     */
    public SystemHealthEvent(HealthMonitorInternalEventListener listener, SystemHealthMessage message) {
        setListener(listener);
        setMessage(message);
    }

    @Override
    public void fireEvent() {
        // Only the notification type and amplifying info reach the listener.
        getListener().onSystemHealthEvent(getMessage().getNotificationType(), getMessage().getAmplifyingInfo());
    }

    private HealthMonitorInternalEventListener getListener() {
        return listener;
    }

    private void setListener(HealthMonitorInternalEventListener listener) {
        this.listener = listener;
    }

    private SystemHealthMessage getMessage() {
        return message;
    }

    private void setMessage(SystemHealthMessage message) {
        this.message = message;
    }

}
