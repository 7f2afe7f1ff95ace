package com.mitebex.foundation.component.communication;

import java.util.concurrent.Callable;

class SecondTask implements Callable<Object> {

    final MessageBusImpl   bus;                                  

    SecondTask(MessageBusImpl bus) {
        this.bus = bus;
    }

    public Object call() throws Exception {
        bus.componentStateResendTask();
        return null;
    }
}
