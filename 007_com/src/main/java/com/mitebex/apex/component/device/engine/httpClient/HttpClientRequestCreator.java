/*
 * Contract for building a gateway-specific HTTP request for one message part, after checking that
 * the request context is accepted.
 */
package com.mitebex.apex.component.device.engine.httpClient;

import org.apache.commons.httpclient.HttpClient;
import org.apache.commons.httpclient.HttpMethod;

public interface HttpClientRequestCreator {

	public boolean accept(HttpRequestContext httpRequestContext);
	
	public HttpMethod createRequest(HttpClient client,HttpRequestContext httpRequestContext, String message, long messageIndex);
	
	
}
