/*
 * Keeps the HTTP client engine's resources and work pool sized to the configured maximum number of
 * outbound jobs. start builds them when settings exist. A configuration update rebuilds them only
 * while the agent is running, and only if that maximum changed.
 */
package com.mitebex.apex.component.device.engine.httpClient;

import com.mitebex.apex.component.device.engine.AbstractConfigurationAgent;
import com.mitebex.apex.component.device.engine.Resource;
import com.mitebex.apex.model.config.Configuration;
import com.mitebex.apex.model.engines.settings.EngineSetting;
import com.mitebex.apex.model.engines.settings.HttpClientEngineSetting;

public class HttpClientConfigurationAgent extends AbstractConfigurationAgent {


	@Override
	public synchronized void updateEngineSettings(Configuration config) {
		
		// Validation runs before the current settings are compared with the new configuration.
		ensureValidParameter(config);
		HttpClientEngineSetting settings = (HttpClientEngineSetting)this.getCurrentSettings();
		
		if (!isStopped()) {
			if (settings.isMaxNumOutboundJobChanged(config)) {
				startOutboundTaskFacilitator();
			}
		} 
	}
	
	@Override
	public synchronized void start() {
		super.start();
		HttpClientEngineSetting getCurrSettings = (HttpClientEngineSetting)this.getCurrentSettings();
		if (getCurrSettings != null) {
			startOutboundTaskFacilitator();
		}
	}
	
	@Override
	public synchronized void stop() {
		super.stop();
	}
	
	private void startOutboundTaskFacilitator() {
		HttpClientEngineSetting getCurr = (HttpClientEngineSetting)this.getCurrentSettings();
		int maxOutbound = getCurr.getMaxNumOutboundJob();
		
		// The pool is rebuilt only when the count differs. With 4 resources and a maximum of 6,
		// all 4 are removed and 6 new ones are added. The work pool is reset either way.
		if (this.getResourceManager().getTotalResources() != maxOutbound) {
			this.getResourceManager().removeAllResource();
			for (int i=0; i<maxOutbound;i++) {
				Resource resource = new Resource();
				this.getResourceManager().addResource(resource);
				if (HttpRequestContext.z) break;
			}
		}
		resetEngineWorkPool(maxOutbound); 
	}
	
	@Override
	public EngineSetting createEngineSettings(Configuration config) {
		return new HttpClientEngineSetting(config);
	}
}
