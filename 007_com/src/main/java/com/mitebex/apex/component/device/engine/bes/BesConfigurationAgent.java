/*
 * Sizes the BES outbound resource pool from the current engine settings. It rebuilds the pool on
 * start when settings exist, and on each settings update while the agent runs.
 */
package com.mitebex.apex.component.device.engine.bes;

import com.mitebex.apex.component.device.engine.AbstractConfigurationAgent;
import com.mitebex.apex.component.device.engine.Resource;
import com.mitebex.apex.model.config.Configuration;
import com.mitebex.apex.model.engines.settings.BesEngineSetting;
import com.mitebex.apex.model.engines.settings.EngineSetting;

public class BesConfigurationAgent extends AbstractConfigurationAgent {

    public synchronized void updateEngineSettings(Configuration configuration) {

        ensureValidParameter(configuration);

        // The rebuild is skipped while stopped; start performs it later.
        if (!isStopped())
            startOutboundTaskFacilitator();
    }

    public synchronized void start() {
        super.start();
        if (getCurrentSettings() != null) {
            startOutboundTaskFacilitator();
        }
    }

    public synchronized void stop() {
        super.stop();
    }

    private void startOutboundTaskFacilitator() {

        int desiredCount = 0;
        // Throws ClassCastException if the current settings are not a BesEngineSetting.
        desiredCount = ((BesEngineSetting) getCurrentSettings()).getMaxNumOutboundJob();

        // Example: 3 resources and a maximum of 5 removes all 3 and adds 5 new ones, each with a
        // fresh UID. With equal counts the existing resources are kept.
        if (getResourceManager().getTotalResources() != desiredCount) {
            getResourceManager().removeAllResource();
            for (int i = 0; i < desiredCount; i++) {
                getResourceManager().addResource(new Resource());
            }
        }
        // Runs even when the count was unchanged, so the work pool is reset on every call.
        resetEngineWorkPool(desiredCount);
    }

    public EngineSetting createEngineSettings(Configuration configuration) {
        return new BesEngineSetting(configuration);
    }
}
