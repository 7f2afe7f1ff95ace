/*
 * Keeps the engine's outbound resource pool and work pool sized to the configured maximum number
 * of outbound jobs. When the agent starts and settings are present, the pool is built from the
 * current settings. A later settings update rebuilds it only while the agent is running and only
 * when the maximum outbound job count differs. Settings objects for this engine are produced by
 * wrapping a Configuration in a GenericEngineSetting.
 */
package com.mitebex.apex.component.device.engine.generic;

import com.mitebex.apex.component.device.engine.AbstractConfigurationAgent;
import com.mitebex.apex.component.device.engine.Resource;
import com.mitebex.apex.model.config.Configuration;
import com.mitebex.apex.model.engines.settings.EngineSetting;
import com.mitebex.apex.model.engines.settings.GenericEngineSetting;

public class GenConfigurationAgent extends AbstractConfigurationAgent {

    @Override
	public synchronized void updateEngineSettings(Configuration settings) {
        // Validation runs before the current settings are cast and compared, so an unusable
        // configuration is rejected before any pool change.
        ensureValidParameter(settings);
        
        GenericEngineSetting currentSetting = (GenericEngineSetting) getCurrentSettings();

        // A stopped agent keeps its pool as is; the next start sizes it from whatever settings are
        // current then.
        if (!isStopped()) {
            // Review Resource count change
            if (currentSetting.isMaxNumOutboundJobChanged(settings)) {
                startOutboundTaskFacilitator();
            }
        }
    }

    @Override
	public synchronized void start() {
        super.start();

        GenericEngineSetting settings = (GenericEngineSetting) getCurrentSettings();
        if (settings != null) {
            startOutboundTaskFacilitator();
        }

    }
    
    @Override
	public synchronized void stop() {
        super.stop();
    }


    /**
     * Sizes the resources from the current settings' maximum outbound job count; for example, 3
     * existing resources with a maximum of 5 are all removed and 5 new ones are added.
     */
    private void startOutboundTaskFacilitator() {
        int numOutbound = ((GenericEngineSetting) getCurrentSettings()).getMaxNumOutboundJob();

        // Rebuild the resource pool when the resource count differs
        if (getResourceManager().getTotalResources() != numOutbound) {

            getResourceManager().removeAllResource();

            for (int i = 0; i < numOutbound; i++) {
                getResourceManager().addResource(new Resource());
            }
        }

        // The work pool is reset to the configured count even when the resource count already
        // matched and nothing was rebuilt.
        resetEngineWorkPool(numOutbound);
    }


    @Override
    public EngineSetting createEngineSettings(Configuration configuration) {
        return new GenericEngineSetting(configuration);
    }
}
