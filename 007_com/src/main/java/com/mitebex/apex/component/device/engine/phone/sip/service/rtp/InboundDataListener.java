package com.mitebex.apex.component.device.engine.phone.sip.service.rtp;

import com.mitebex.apex.component.device.engine.phone.sip.service.SipCall;

/**
 * Listener for inbound audio data of a SIP call.
 */
public interface InboundDataListener {
    
    void onReceiveData(final SipCall call, final AudioData audio);
}
