/*
 * Exposes the HTTP client device engine's settings over the inherited configuration parameter
 * store, fixing its type and display name at construction.
 */
package com.mitebex.apex.web.view;

import com.mitebex.apex.component.ComponentType;
import com.mitebex.apex.model.config.ConfigurationParameterKey;

public class HttpClientDeviceEngineViewImpl extends NodeComponentViewImpl {

	public HttpClientDeviceEngineViewImpl() {
		this.setType(ComponentType.HTTP_CLIENT_DEVICE_ENGINE);
		this.setName("HttpClient Device Engine");
	}

	@Override
	public Integer getMaximumThreadCount() {
		// Reads DE_MAXIMUM_OUTBOUND_JOBS, the same key setQueueSize writes, so thread count and
		// queue size are one stored parameter.
		return this.getIntValue(ConfigurationParameterKey.DE_MAXIMUM_OUTBOUND_JOBS);
	}

	public void setQueueSize(Integer queueSize) {
		// Null becomes an empty string before the call, so the inherited method always receives a
		// non-null value.
		this.setOrPurgeConfigurationParameterValue(ConfigurationParameterKey.DE_MAXIMUM_OUTBOUND_JOBS, (queueSize != null ? queueSize.toString() : ""));
	}

	// RESPONSE MESSAGE ////////////////////////////////////////////////////////////

	public String getResponseMessage() {
		return this.getConfigurationParameterValue(ConfigurationParameterKey.HTTPC_RESPONSE_MESSAGE);
	}

	public void setResponseMessage(String responseMessage) {
		// The length check runs before the value is stored.
		this.checkLength("Response Message", responseMessage, null, 200);
		this.setOrPurgeConfigurationParameterValue(ConfigurationParameterKey.HTTPC_RESPONSE_MESSAGE, (responseMessage != null ? responseMessage : ""));
	}

}
