package com.mitebex.apex.component.device.engine.phone.sip;

import com.mitebex.apex.component.device.engine.phone.AbstractPhoneTask;
import com.mitebex.apex.component.device.engine.phone.AbstractPhoneTransport;

/**
 * This is one of several high level tasks, which contains the transport layer of the communication
 * for handling inbound SIP communications.
 */
public class SipInboundTask extends AbstractPhoneTask {

  @Override
  protected AbstractPhoneTransport createPhoneEngineTransport() {
    return new SipInboundTransport();
  }

}
