/*
 * Asks the broker to clean its process list: the event stores the listener given at construction
 * and, when fired, forwards to onCleanProcessList; the listener cannot be changed afterwards.
 */
package com.mitebex.apex.component.broker.process;

import com.mitebex.apex.component.thread.InternalEvent;

public class CleanProcessListEvent implements InternalEvent {

    private ProcessBrokerInternalEventListener listener;

    public CleanProcessListEvent(ProcessBrokerInternalEventListener listener) {
        super();
        setListener(listener);
    }

    @Override
    public void fireEvent() {
        getListener().onCleanProcessList();
    }

    private ProcessBrokerInternalEventListener getListener() {
        return listener;
    }

    private void setListener(ProcessBrokerInternalEventListener listener) {
        this.listener = listener;
    }

}
