/*
 * Creates HTTP client outbound tasks. Each task gets the request creator collection held at that
 * moment, so the collection must be set before the first task is requested or tasks receive null.
 */
package com.mitebex.apex.component.device.engine.httpClient;

import com.mitebex.apex.component.device.engine.AbstractTaskFactory;
import com.mitebex.apex.component.device.engine.DeviceEngine;
import com.mitebex.apex.component.device.engine.EngineTask;
import com.mitebex.apex.component.device.engine.Resource;

import java.util.Collection;
import java.util.Properties;

public class HttpClientOutboundTaskFactory extends AbstractTaskFactory {

	/**
	 * The same collection reference goes to every task, not a copy.
	 */
	private Collection<HttpClientRequestCreator> httpClientRequestCreators;
	
	@Override
	public EngineTask getInstanceOfTask() {
		return new HttpClientOutboundTask(httpClientRequestCreators);
	}

	public Collection<HttpClientRequestCreator> getHttpClientRequestCreators() {
		return httpClientRequestCreators;
	}

	public void setHttpClientRequestCreators(Collection<HttpClientRequestCreator> httpClientRequestCreators) {
		this.httpClientRequestCreators = httpClientRequestCreators;
	}

}
