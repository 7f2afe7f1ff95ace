/*
 * Defers a check of older APIA messages: the event keeps the broker listener it is built with and,
 * when fired, calls its onUpdateOldAPIAMessage callback without passing any data.
 */
package com.mitebex.apex.component.broker.process;

import com.mitebex.apex.component.thread.InternalEvent;

public class APIAMessageCheckEvent implements InternalEvent {

    private ProcessBrokerInternalEventListener listener;

    public APIAMessageCheckEvent(ProcessBrokerInternalEventListener listener) {
        super();
        setListener(listener);
    }

    @Override
    public void fireEvent() {
        getListener().onUpdateOldAPIAMessage();
    }

    private ProcessBrokerInternalEventListener getListener() {
        return listener;
    }

    private void setListener(ProcessBrokerInternalEventListener listener) {
        this.listener = listener;
    }

}
