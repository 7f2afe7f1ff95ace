/*
 * Carries a continuation check to the broker listener together with an active flag. Both values
 * are fixed at construction because their setters are private, and fireEvent passes the stored
 * flag unchanged to onContinuationCheckEvent.
 */
package com.mitebex.apex.component.broker.process;

import com.mitebex.apex.component.thread.InternalEvent;

public class ContinuationCheckEvent implements InternalEvent {

    private ProcessBrokerInternalEventListener listener;
    /**
     * Captured once, so every firing of the same event delivers the same value.
     */
    private boolean active;

    public ContinuationCheckEvent(ProcessBrokerInternalEventListener listener, boolean active) {
        super();
        setListener(listener);
        setActive(active);
    }


    @Override
    public void fireEvent() {
        getListener().onContinuationCheckEvent(isActive());
    }

    private ProcessBrokerInternalEventListener getListener() {
        return listener;
    }

    private void setListener(ProcessBrokerInternalEventListener listener) {
        this.listener = listener;
    }


    private boolean isActive() {
        return active;
    }


    private void setActive(boolean active) {
        this.active = active;
    }

}
