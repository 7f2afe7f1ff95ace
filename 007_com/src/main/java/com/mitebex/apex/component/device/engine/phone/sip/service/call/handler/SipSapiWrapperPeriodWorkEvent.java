/*
 * Adapts a SipSapiWrapperPeriodWorkListener to the InternalEvent interface: firing the event
 * simply calls the listener's onEventFired.
 */
package com.mitebex.apex.component.device.engine.phone.sip.service.call.handler;

import com.mitebex.apex.component.thread.InternalEvent;

public class SipSapiWrapperPeriodWorkEvent implements InternalEvent {
    private SipSapiWrapperPeriodWorkListener listener;

    public SipSapiWrapperPeriodWorkEvent(SipSapiWrapperPeriodWorkListener listener) {
        this.listener = listener;
    }

    @Override
    public void fireEvent() {
        listener.onEventFired();
    }
}
