package com.mitebex.apex.component.device.engine.phone.sip.service.call.handler;

/**
 * Callback that SipSapiWrapperPeriodWorkEvent invokes each time it is fired.
 */
public interface SipSapiWrapperPeriodWorkListener {
    void onEventFired();
}
