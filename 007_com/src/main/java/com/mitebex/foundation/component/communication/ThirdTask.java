package com.mitebex.foundation.component.communication;

import java.util.concurrent.Callable;

class ThirdTask implements Callable<Object> {

    final MessageBusImpl  bus;                               

    ThirdTask(MessageBusImpl bus) {
        this.bus = bus;
    }

    public Object call() throws Exception {
        bus.pendingMessageCheck();
        return null;
    }
}
