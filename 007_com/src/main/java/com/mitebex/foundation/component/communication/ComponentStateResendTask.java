/*
 * Callable that runs the bus's componentStateResendTask, so the resend can run as a task.
 */
package com.mitebex.foundation.component.communication;

import java.util.concurrent.Callable;

class ComponentStateResendTask implements Callable<Object> {

    final MessageBusImpl   bus;                                  

    ComponentStateResendTask(MessageBusImpl bus) {
        this.bus = bus;
    }

    /**
     * Always returns null, and exceptions from the bus propagate to the caller.
     */
    public Object call() throws Exception {
        bus.componentStateResendTask();
        return null;
    }
}
