/*
 * Resource manager that differs from its base only by setting the HTTPC message protocol when each
 * instance is constructed.
 */
package com.mitebex.apex.component.device.engine.httpClient.httpClientSms;

import com.mitebex.apex.component.MessageProtocol;
import com.mitebex.apex.component.device.engine.ResourceManager;

public class HttpClientSmsResourceManager extends ResourceManager
{
    public HttpClientSmsResourceManager()
    {
        setProtocol(MessageProtocol.HTTPC);
    }
}
