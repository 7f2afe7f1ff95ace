/*
 * Wraps the bus's pending-message check as a Callable so it can be submitted to an executor; the
 * result is always null.
 */
package com.mitebex.foundation.component.communication;

import java.util.concurrent.Callable;

class PendingMessageCheckTask implements Callable<Object> {

    final MessageBusImpl  bus;                               

    PendingMessageCheckTask(MessageBusImpl bus) {
        this.bus = bus;
    }

    public Object call() throws Exception {
        bus.pendingMessageCheck();
        return null;
    }
}
