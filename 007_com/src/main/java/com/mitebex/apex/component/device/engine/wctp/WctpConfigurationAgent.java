/*
 * Keeps the WCTP engine's resource pool the same size as the configured maximum number of outbound
 * jobs. The synchronized start and updateEngineSettings call startOutboundTaskFacilitator when
 * settings exist, or when the maximum changes while the agent is running. A device engine has to
 * be set through setDeviceEngine before getDeviceEngine is called.
 */
package com.mitebex.apex.component.device.engine.wctp;

import com.mitebex.apex.component.device.engine.AbstractConfigurationAgent;
import com.mitebex.apex.component.device.engine.DeviceEngine;
import com.mitebex.apex.component.device.engine.Resource;
import com.mitebex.apex.exceptions.TelviRoUninitializedException;
import com.mitebex.apex.model.config.Configuration;
import com.mitebex.apex.model.engines.settings.EngineSetting;
import com.mitebex.apex.model.engines.settings.WctpEngineSetting;

public final class WctpConfigurationAgent extends AbstractConfigurationAgent {
    private DeviceEngine deviceEngine;

	@Override
    public synchronized void updateEngineSettings(final Configuration config) {
        ensureValidParameter(config);
		
		// The cast expects the settings to have been made by createEngineSettings as a
		// WctpEngineSetting.
		final WctpEngineSetting ds = (WctpEngineSetting) getCurrentSettings();

        // A change made while the agent is stopped is not applied here; start resizes the pool
        // later.
        if (!isStopped() && ds.isMaxNumOutboundJobChanged(config)) {
        	startOutboundTaskFacilitator();
        }
	}
	
    @Override
    public synchronized void start() {
        super.start();
        final WctpEngineSetting ds = (WctpEngineSetting) getCurrentSettings();
        
        // Null settings mean no configuration has been applied yet, so the resize is skipped.
        if (ds != null) {
        	startOutboundTaskFacilitator();
        }
    }
    
    @Override
    public synchronized void stop() {
        super.stop();
    }
    
    /**
     * Recreates the resources when their number differs from the configured
     * maximum number of outbound jobs, then resets the engine work pool.
     */
	public void startOutboundTaskFacilitator() {
	    // Example: with 3 resources and a maximum of 5, all 3 are removed and 5 new ones are
	    // added; when the counts already match, the existing resources are kept but the work pool
	    // is still reset.
	    final int n = ((WctpEngineSetting) getCurrentSettings()).getMaxNumOutboundJob();
	    
	    if (getResourceManager().getTotalResources() != n) {
	        getResourceManager().removeAllResource();
	        for (int i = 0; i < n; i++) {
				final Resource pr = new Resource();
	            getResourceManager().addResource(pr);
	        }
	    }
	    resetEngineWorkPool(n);
	}
	
    @Override
	public EngineSetting createEngineSettings(final Configuration config) {
		return new WctpEngineSetting(config);
	}

    /**
     * 
     * @param de -- device engine used with this agent
     */
    public void setDeviceEngine(final DeviceEngine de) {
        this.deviceEngine = de;
    }
    
    public DeviceEngine getDeviceEngine() {
        if (this.deviceEngine == null) {
            // Thrown instead of returning null when setDeviceEngine has not been called.
            throw new TelviRoUninitializedException();
        }
        
        return this.deviceEngine;
    }
}
