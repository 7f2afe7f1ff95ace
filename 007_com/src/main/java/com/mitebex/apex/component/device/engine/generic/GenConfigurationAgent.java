/*
 * Keeps the generic engine's pool of outbound resources and its work pool sized to the configured
 * maximum number of outbound jobs. start and updateEngineSettings both end in
 * startOutboundTaskFacilitator. That method rebuilds the resources only when their count differs
 * and then resets the work pool. Both entry points are synchronized, so the rebuild runs under the
 * agent's lock.
 */
package com.mitebex.apex.component.device.engine.generic;

import com.mitebex.apex.component.device.engine.AbstractConfigurationAgent;
import com.mitebex.apex.component.device.engine.Resource;
import com.mitebex.apex.model.config.Configuration;
import com.mitebex.apex.model.engines.settings.EngineSetting;
import com.mitebex.apex.model.engines.settings.GenericEngineSetting;

public class GenConfigurationAgent extends AbstractConfigurationAgent{

    @Override
    public synchronized void updateEngineSettings(Configuration config){
        ensureValidParameter(config);
        GenericEngineSetting newSetting = (GenericEngineSetting) getCurrentSettings();
        // Rebuilds only while the agent runs, and only when isMaxNumOutboundJobChanged reports a
        // change against config.
        if (isStopped() == false && newSetting.isMaxNumOutboundJobChanged(config)){
            startOutboundTaskFacilitator();
        }
    }
    
    @Override
    public synchronized void start(){
        super.start();
        GenericEngineSetting engineSettings = (GenericEngineSetting) getCurrentSettings();
        if (engineSettings != null){
            startOutboundTaskFacilitator();
        }
    }

    @Override
    public synchronized void stop(){
        super.stop();
    }

    private void startOutboundTaskFacilitator(){
        boolean flagRegistry = GenTransport.flag == 0;
        int concurrentCount = ((GenericEngineSetting) getCurrentSettings()).getMaxNumOutboundJob();
        // With flag zero, a target of 3 and 2 existing resources, all are removed and 3 new ones
        // added; equal counts skip the rebuild but still reset the work pool.
        if (getResourceManager().getTotalResources() != concurrentCount){
            getResourceManager().removeAllResource();
            int i = 0;
            // with a non-zero flag the first resource is added before the count is checked
            while (!flagRegistry || i < concurrentCount){
                flagRegistry = true;
                Resource r = new Resource();
                getResourceManager().addResource(r);
                i++;
            }
        }
        resetEngineWorkPool(concurrentCount);
    }

    @Override
    public EngineSetting createEngineSettings(Configuration config){
        return new GenericEngineSetting(config);
    }
}
