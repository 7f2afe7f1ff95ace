/*
 * Provides the SMS device engine on the HTTP client base. It only fixes its message protocol at
 * construction and reports the HTTP client engine component type.
 */
package com.mitebex.apex.component.device.engine.httpClient.httpClientSms;

import com.mitebex.apex.component.ComponentType;
import com.mitebex.apex.component.MessageProtocol;
import com.mitebex.apex.component.device.engine.httpClient.AbstractHttpClientDeviceEngine;

public class HttpClientSmsDeviceEngine extends AbstractHttpClientDeviceEngine
{
    public HttpClientSmsDeviceEngine()
    {
        // The protocol is set once for each instance, and nothing in this class changes it later.
        setProtocol(MessageProtocol.HTTPGEN);
    }


    @Override
    public ComponentType getComponentType()
    {
        return ComponentType.HTTP_CLIENT_DEVICE_ENGINE;
    }
}
