package com.mitebex.apex.component.device.engine.jabber;

import com.mitebex.apex.component.device.engine.AbstractConfigurationAgent;
import com.mitebex.apex.component.device.engine.Resource;
import com.mitebex.apex.model.config.Configuration;
import com.mitebex.apex.model.engines.settings.EngineSetting;
import com.mitebex.apex.model.engines.settings.JabberEngineSetting;

/**
 * Responsible for receiving configuration changes for all Jabber engines.
 */
public class JabberConfigurationAgent extends AbstractConfigurationAgent
{
    @Override
    public synchronized void updateEngineSettings(Configuration configuration) {
        ensureValidParameter(configuration);

        if (!super.isStopped()) {
            startOutboundTaskFacilitator();
        }
    }

    @Override
    public synchronized void start() {
        super.start();

        JabberEngineSetting jabberEngineSetting =
            (JabberEngineSetting) super.getCurrentSettings();
        if (jabberEngineSetting != null) {
            startOutboundTaskFacilitator();
        }

    }

    @Override
    public synchronized void stop() {
        super.stop();
    }

    /**
     * This method setup the resource manager to use the correct number of
     * resources and and to create the correct number of work pool threads.  The
     * resource count is set to the same as the number of work pool threads.
     */
    private void startOutboundTaskFacilitator() {
        JabberEngineSetting jabberEngineSetting =
            (JabberEngineSetting) super.getCurrentSettings();
        int totalResources = jabberEngineSetting.getMaxNumOutboundJob();

        if (super.getResourceManager().getTotalResources() != totalResources) {
            super.getResourceManager().removeAllResource();

            int resourceCount = 0;

            while (resourceCount < totalResources) {
                Resource outboundResource = new Resource();
                super.getResourceManager().addResource(outboundResource);
                resourceCount++;
            }
        }
        super.resetEngineWorkPool(totalResources);
    }

    @Override
    public EngineSetting createEngineSettings(Configuration configuration) {
        return new JabberEngineSetting(configuration);
    }
}
