package com.mitebex.apex.component.device.engine.httpClient.httpClientVoice;

import com.mitebex.apex.component.ComponentType;
import com.mitebex.apex.component.MessageProtocol;
import com.mitebex.apex.component.device.engine.httpClient.AbstractHttpClientDeviceEngine;
import com.mitebex.apex.model.engines.settings.EngineSetting;

/**
 * An engine which is responsible for interfacing with a http provider to
 * contact a XM voice service.
 */
public class HttpClientVoiceDeviceEngine extends AbstractHttpClientDeviceEngine {

  public HttpClientVoiceDeviceEngine() {
    boolean flag = XMVoiceHttpClientRequestCreator.flag;
    // This engine uses the HTTP voice protocol.
    setProtocol(MessageProtocol.HTTPVOICE);
    if (EngineSetting.z) {
      XMVoiceHttpClientRequestCreator.flag = !flag;
    }
  }

  /*
   * Inherited (see superclass).
   */
  @Override
  public ComponentType getComponentType() {
    return ComponentType.HTTP_VOICE_DEVICE_ENGINE;
  }

}
