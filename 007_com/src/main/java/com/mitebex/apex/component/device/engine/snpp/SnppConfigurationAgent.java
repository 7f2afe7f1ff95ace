/*
 * Keeps the SNPP engine's outbound capacity in line with its settings. start and
 * updateEngineSettings both call startOutboundTaskFacilitator. That method rebuilds the resource
 * manager's resources when their count differs from the configured maximum of outbound jobs, then
 * resets the engine work pool to that maximum. start, stop and updateEngineSettings are
 * synchronized; startOutboundTaskFacilitator is not.
 */
package com.mitebex.apex.component.device.engine.snpp;

import com.mitebex.apex.component.device.engine.AbstractConfigurationAgent;
import com.mitebex.apex.component.device.engine.Resource;
import com.mitebex.apex.model.config.Configuration;
import com.mitebex.apex.model.engines.settings.EngineSetting;
import com.mitebex.apex.model.engines.settings.SnppEngineSetting;

public class SnppConfigurationAgent extends  AbstractConfigurationAgent{

	public synchronized void updateEngineSettings(Configuration config) {
        ensureValidParameter(config);
        SnppEngineSetting oldSettings = (SnppEngineSetting) getCurrentSettings();
        
        // Rebuilds only while the agent is running and only when the stored settings report a
        // changed maximum of outbound jobs for config.
        if(!isStopped() && oldSettings.isMaxNumOutboundJobChanged(config)){
        	startOutboundTaskFacilitator();
        }        	
	}

	public synchronized void start() {
		super.start();
		SnppEngineSetting settings = (SnppEngineSetting) getCurrentSettings();
		if (settings != null) {
			startOutboundTaskFacilitator();
		}
	}

	public synchronized void stop() {
		super.stop();
	}

	public void startOutboundTaskFacilitator() {
		boolean addFirstUnchecked = SnppResourceManager.z;
		int newMaxJobs = ((SnppEngineSetting) getCurrentSettings())
				.getMaxNumOutboundJob();
		// A matching count keeps the existing resources; with 2 resources and a new maximum of 3,
		// all are removed and 3 new ones added.
		if (getResourceManager().getTotalResources() != newMaxJobs) {
			// reset resource managers
			getResourceManager().removeAllResource();
			// i counts the resources added, so the loop stops at newMaxJobs; with
			// addFirstUnchecked set and newMaxJobs 0, one resource is still added.
			int i = 0;
			if (addFirstUnchecked) {
				// the first resource is added before the bound is checked
				Resource resource = new Resource();
				getResourceManager().addResource(resource);
				i++;
			}
			for (; i < newMaxJobs; i++) {
				Resource resource = new Resource();
				getResourceManager().addResource(resource);
			}
		}
		//create a new work pool based on the number of max outbound jobs
		resetEngineWorkPool(newMaxJobs);
	}
	
	public EngineSetting createEngineSettings(Configuration config) {
		return new SnppEngineSetting(config);
	}
}
