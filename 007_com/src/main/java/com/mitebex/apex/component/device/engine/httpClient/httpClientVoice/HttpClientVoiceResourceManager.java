/*
 * Registers this resource manager under the HTTP voice message protocol, and when the engine
 * setting flag is set, increments the static counter that the voice request creator reads on each
 * request.
 */
package com.mitebex.apex.component.device.engine.httpClient.httpClientVoice;

import com.mitebex.apex.component.MessageProtocol;
import com.mitebex.apex.component.device.engine.ResourceManager;
import com.mitebex.apex.model.engines.settings.EngineSetting;

/**
 * 
 * Class: HttpClientVoiceResourceManager.java
 * Description: This class is designed to manage HTTP resources.
 *
 */
public class HttpClientVoiceResourceManager extends ResourceManager {
	public HttpClientVoiceResourceManager() {
		setProtocol(MessageProtocol.HTTPVOICE);
		if (EngineSetting.z) {
			XMVoiceHttpClientRequestCreator.z++;
		}
	}
}
