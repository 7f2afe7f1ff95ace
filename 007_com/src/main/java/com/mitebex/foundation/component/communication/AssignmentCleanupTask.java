/*
 * Callable that runs the bus's assignmentCleanup, so the work can be submitted as a task.
 */
package com.mitebex.foundation.component.communication;

import java.util.concurrent.Callable;

class AssignmentCleanupTask implements Callable<Object> {

    final MessageBusImpl bus;                              

    AssignmentCleanupTask(MessageBusImpl bus) {
        this.bus = bus;
    }

    /**
     * Always returns null, and exceptions from the bus propagate to the caller.
     */
    public Object call() throws Exception {
        bus.assignmentCleanup();
        return null;
    }
}
