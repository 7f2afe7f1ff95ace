package com.mitebex.foundation.component.communication;

import java.util.concurrent.Callable;

class FirstTask implements Callable<Object> {

    final MessageBusImpl bus;                              

    FirstTask(MessageBusImpl bus) {
        this.bus = bus;
    }

    public Object call() throws Exception {
        bus.assignmentCleanup();
        return null;
    }
}
