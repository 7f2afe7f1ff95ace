package com.mitebex.apex.component.device.engine.jabber;

import com.mitebex.apex.component.device.engine.AbstractConfigurationAgent;
import com.mitebex.apex.component.device.engine.Resource;
import com.mitebex.apex.model.config.Configuration;
import com.mitebex.apex.model.engines.settings.EngineSetting;
import com.mitebex.apex.model.engines.settings.JabberEngineSetting;

/**
 * Configuration agent that manages the start and stop of the Jabber provider.
 */
public class JabberConfigurationAgent extends AbstractConfigurationAgent {

	public synchronized void updateEngineSettings(Configuration config) {
		super.ensureValidParameter(config);//ensure parameter
		//Configuration is correct
		if (!super.isStopped())
			startOutboundTaskFacilitator();
	}

	/**
	 * Called when the container starts the component. If a current config
	 * exists STARTS the outbound service.
	 */
	public synchronized void start() {
		super.start();
		JabberEngineSetting current = (JabberEngineSetting) super.getCurrentSettings();
		// perform any start operations if a configuration exists.
		if (null != current)
			startOutboundTaskFacilitator();
	}

	/**
	 * Called when the container stops the component.
	 */
	public synchronized void stop() {
		super.stop();
	}

	/**
	 * Starts the outbound job facilitator: resizes the resources to the
	 * configured maximum number of outbound jobs and resets the engine work
	 * pool. Only called from the synchronized methods of this agent.
	 */
	private void startOutboundTaskFacilitator() {
		JabberEngineSetting settings = (JabberEngineSetting) this.getCurrentSettings();
		int maxResource = settings.getMaxNumOutboundJob();
		//Reset the resources
		if (this.getResourceManager().getTotalResources() != maxResource) {
			this.getResourceManager().removeAllResource();
			int counter = JabberTransport.counter;
			// with a zero counter the limit is checked before each resource is added
			boolean check = counter == 0;
			int i = 0;
			while (true) {
				if (check) {
					if (i >= maxResource)
						break;
					check = false;
				} else {
					Resource newResource = new Resource();
					this.getResourceManager().addResource(newResource);
					++i;
					check = true;
				}
			}
		}
		this.resetEngineWorkPool(maxResource);

	}

	public EngineSetting createEngineSettings(Configuration config) {
		return new JabberEngineSetting(config);
	}

}
