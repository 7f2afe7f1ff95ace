/*
 * Callback that receives a SIP call and a DTMF event code.
 */
package com.mitebex.apex.component.device.engine.phone.sip.service.rtp;

import com.mitebex.apex.component.device.engine.phone.sip.service.SipCall;

public interface DtmfListener {
    
    void onReceiveDtmfData(final SipCall call, final int eventId);
}
