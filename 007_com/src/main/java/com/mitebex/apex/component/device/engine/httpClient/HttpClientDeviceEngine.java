/*
 * Device engine tagged with the HTTPC protocol at construction that reports itself as the HTTP
 * client device engine; it stores a configuration agent reference it never reads.
 */
package com.mitebex.apex.component.device.engine.httpClient;

import com.mitebex.apex.component.ComponentType;
import com.mitebex.apex.component.MessageProtocol;
import com.mitebex.apex.component.device.engine.generic.GenDeviceEngine;

public class HttpClientDeviceEngine extends GenDeviceEngine {

	{
		setProtocol(MessageProtocol.HTTPC);
	}

	@SuppressWarnings("unused")
	private HttpClientConfigurationAgent configurationAgent;
	
	public void setConfigurationAgent(HttpClientConfigurationAgent configurationAgent ) {
		this.configurationAgent = configurationAgent;
	}

	@Override
	public ComponentType getComponentType() {
		return ComponentType.HTTP_CLIENT_DEVICE_ENGINE;
	}
}
