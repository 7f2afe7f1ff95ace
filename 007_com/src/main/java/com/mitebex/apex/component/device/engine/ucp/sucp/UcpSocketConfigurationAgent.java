/*
 * Keeps the pool of outbound resources and the engine work pool sized to the maximum number of
 * outbound jobs in the current UCP socket settings. Sizing happens when the agent starts with
 * settings present, and when a configuration update changes that maximum while the agent is
 * running. Start, stop and updates are synchronized on the agent, so a resize does not overlap
 * them.
 */
package com.mitebex.apex.component.device.engine.ucp.sucp;

import com.mitebex.apex.component.device.engine.AbstractConfigurationAgent;
import com.mitebex.apex.component.device.engine.Resource;
import com.mitebex.apex.model.config.Configuration;
import com.mitebex.apex.model.engines.settings.EngineSetting;
import com.mitebex.apex.model.engines.settings.UcpSocketEngineSetting;

public class UcpSocketConfigurationAgent extends AbstractConfigurationAgent {

	@Override
	public synchronized void updateEngineSettings(Configuration configuration) {

		ensureValidParameter(configuration);

		UcpSocketEngineSetting currentSettings = (UcpSocketEngineSetting) getCurrentSettings();
		// Resizing is skipped while stopped; the check compares the settings currently held with
		// the incoming configuration.
		if (!isStopped() && (currentSettings.isMaxNumOutboundJobChanged(configuration))) {
			startOutboundTaskFacilitator();
		}
		
	}
	
	@Override
	public synchronized void start() {
		super.start();
		
		UcpSocketEngineSetting configuration = (UcpSocketEngineSetting) getCurrentSettings();
		if (configuration != null) {
			startOutboundTaskFacilitator();
		}
	}
	
	@Override
	public synchronized void stop() {
		super.stop();
	}
	
	private void startOutboundTaskFacilitator() {
		int maxOutboundJob = ((UcpSocketEngineSetting) getCurrentSettings()).getMaxNumOutboundJob();
		
		/* 
		 * assign the corresponding TCP/IP resources to outbound tasks and
		 * start the facilitator
		 */
		if (getResourceManager().getTotalResources() != maxOutboundJob) {
			/*
			 * we need to change the current resources that are assigned to outbound tasks
			 * to the requested number of resources
			 */
			getResourceManager().removeAllResource();

			// Example: with 3 held resources and a maximum of 5, all 3 are removed and 5 fresh
			// ones are added; a maximum of 0 leaves the manager empty.
			for (int k = 0; k < maxOutboundJob; k++) {
				Resource resource = new Resource();
				getResourceManager().addResource(resource);
			}
		}
		
		// The work pool is reset on every call, even when the resource count already matched.
		resetEngineWorkPool(maxOutboundJob);
	}

	@Override
	public EngineSetting createEngineSettings(Configuration configuration) {
		return new UcpSocketEngineSetting(configuration);
	}

}
