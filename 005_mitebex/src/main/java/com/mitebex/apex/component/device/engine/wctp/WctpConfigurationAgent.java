/*
 * Keeps a WCTP engine's outbound capacity in step with its settings. Starting the agent, or an
 * update that changes the maximum outbound job count, rebuilds the resource pool to exactly that
 * many resources and resets the engine work pool to the same size. Updates are ignored for
 * capacity while the agent is stopped. The device engine must be set before getDeviceEngine is
 * used.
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

    /**
     * Set externally through setDeviceEngine.
     */
    private DeviceEngine deviceEngine;

    @Override
    public synchronized void updateEngineSettings(Configuration configuration) {
        ensureValidParameter(configuration);
        // Current settings are read after validation and compared against the incoming
        // configuration to detect a changed job count.
        WctpEngineSetting newEngineSetting = (WctpEngineSetting)getCurrentSettings();
        if(!isStopped() && newEngineSetting.isMaxNumOutboundJobChanged(configuration))
            startOutboundTaskFacilitator();
    }

    @Override
    public synchronized void start() {
        // Runs the superclass start first; current settings are then read and null-checked before
        // resizing.
        super.start();
        WctpEngineSetting newEngineSetting = (WctpEngineSetting)getCurrentSettings();
        if(newEngineSetting != null)
            startOutboundTaskFacilitator();
    }

    @Override
    public synchronized void stop() {
        super.stop();
    }

    /**
     * Not synchronized itself. With 3 resources and a maximum of 5, all 3 are removed and 5 new
     * ones are added. When the counts already match, the existing resources are kept. The work
     * pool is reset on every call either way.
     */
    public void startOutboundTaskFacilitator()
    {
        int maxNumOutboundJob = ((WctpEngineSetting)getCurrentSettings()).getMaxNumOutboundJob();
        if(getResourceManager().getTotalResources() != maxNumOutboundJob) {
            getResourceManager().removeAllResource();
            for(int i = 0; i < maxNumOutboundJob; i++) {
                Resource resource = new Resource();
                getResourceManager().addResource(resource);
            }
        }
        resetEngineWorkPool(maxNumOutboundJob);
    }

    @Override
    public EngineSetting createEngineSettings(Configuration configuration) {
        WctpEngineSetting engineSetting = new WctpEngineSetting(configuration);
        return engineSetting;
    }

    public void setDeviceEngine(DeviceEngine deviceEngine) {
        this.deviceEngine = deviceEngine;
    }

    public DeviceEngine getDeviceEngine() {
        // Fails fast rather than returning null when no engine has been set.
        if (deviceEngine == null) {
            throw new TelviRoUninitializedException();
        }
        return deviceEngine;
    }
}
