/*
 * Resource manager tagged with the HTTPC protocol when constructed.
 */
package com.mitebex.apex.component.device.engine.httpClient;

import com.mitebex.apex.component.MessageProtocol;
import com.mitebex.apex.component.device.engine.ResourceManager;

public class HttpClientResourceManager extends ResourceManager {

	{
		setProtocol(MessageProtocol.HTTPC);
	}
	
}
