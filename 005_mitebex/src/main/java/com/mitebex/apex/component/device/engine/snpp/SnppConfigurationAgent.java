/*
 * Keeps the pool of outbound resources and the engine work pool sized to the maximum outbound job
 * count in the current SNPP engine settings. Both start and updateEngineSettings call
 * startOutboundTaskFacilitator. start calls it whenever settings exist, and updateEngineSettings
 * calls it only while the agent runs and the configured count has changed.
 */
package com.mitebex.apex.component.device.engine.snpp;

import com.mitebex.apex.component.device.engine.AbstractConfigurationAgent;
import com.mitebex.apex.component.device.engine.Resource;
import com.mitebex.apex.model.config.Configuration;
import com.mitebex.apex.model.engines.settings.EngineSetting;
import com.mitebex.apex.model.engines.settings.SnppEngineSetting;

public class SnppConfigurationAgent extends AbstractConfigurationAgent {
    
    @Override
    public synchronized void updateEngineSettings(Configuration configuration) {
        // Validation comes first so that the change check never sees a bad configuration; nothing
        // is resized while the agent is stopped or when the count is unchanged.
        ensureValidParameter(configuration);
        SnppEngineSetting setting = (SnppEngineSetting) getCurrentSettings();
        if (!isStopped() && setting.isMaxNumOutboundJobChanged(configuration)) {
            startOutboundTaskFacilitator();
        }
    }
    
    @Override
    public synchronized void start() {
        super.start();
        SnppEngineSetting setting = (SnppEngineSetting) getCurrentSettings();
        // Settings may be absent at start; the resize is skipped then, because
        // startOutboundTaskFacilitator would fail on null settings.
        if (setting != null) {
            startOutboundTaskFacilitator();
        }
    }
    
    @Override
    public synchronized void stop() {
        super.stop();
    }
    
    /**
     * Rebuilds resources only when the current total differs from the target: all are removed and
     * exactly that many fresh ones are added, so 3 existing resources with a target of 5 become 5
     * new ones. The work pool is reset on every call, even when the count already matched.
     */
    public void startOutboundTaskFacilitator() {
        final int numOutboundTasks = ((SnppEngineSetting) getCurrentSettings()).getMaxNumOutboundJob();
        if (getResourceManager().getTotalResources() != numOutboundTasks) {
            getResourceManager().removeAllResource();
            for (int threadNo = 0; threadNo < numOutboundTasks; threadNo++) {
                Resource resource = new Resource();
                getResourceManager().addResource(resource);
            }
        }
        resetEngineWorkPool(numOutboundTasks);
    }
    
    @Override
    public EngineSetting createEngineSettings(Configuration configuration) {
        return new SnppEngineSetting(configuration);
    }
    
}
