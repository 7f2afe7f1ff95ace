package com.mitebex.apex.component.device.engine.mapi;

import com.mitebex.apex.component.device.engine.AbstractConfigurationAgent;
import com.mitebex.apex.component.device.engine.DeviceEngine;
import com.mitebex.apex.component.device.engine.QueryTaskFacilitator;
import com.mitebex.apex.component.device.engine.Resource;
import com.mitebex.apex.exceptions.TelviRoUninitializedException;
import com.mitebex.apex.model.config.Configuration;
import com.mitebex.apex.model.engines.settings.EngineSetting;
import com.mitebex.apex.model.engines.settings.MapiEngineSetting;
import com.mitebex.apex.model.engines.settings.MapiEngineSettingElement;

import java.util.List;
import java.util.Properties;

/**
 * Configuration agent that creates engine settings for the MAPI device
 * engine and sets up resources and query tasks on start and on settings
 * changes.
 */
final class MapiConfigurationAgent extends AbstractConfigurationAgent {
    /**
     * The facilitator for setting up query tasks.
     */
    private QueryTaskFacilitator queryFacilitator;
    /**
     * The factory for creating MAPI query tasks.
     */
    private MapiQueryTaskFactory factory;
    /**
     * The MAPI engine that this agent is configuring.
     */
    private DeviceEngine deviceEngine;
    
    /** The constant key used for a resource setting. */
    private static final String KEY = decode("");

    
    @Override
    public synchronized void updateEngineSettings(Configuration configuration) {
        ensureValidParameter(configuration);

        if (!this.isStopped()) {
            MapiEngineSetting oldSettings = (MapiEngineSetting) this
                    .getCurrentSettings();            
            if (oldSettings.isMaxNumOutboundJobChanged(configuration)
                    || oldSettings.isElementChanged(configuration)) {
                this.resetResoruces();
            }
            if (oldSettings.isElementChanged(configuration)) {
                this.recreateQueryTasks();
            }
        }
    }
    
    @Override
    public synchronized void start() {
        super.start();
        if ((MapiEngineSetting) this.getCurrentSettings() != null) {
            this.resetResoruces();
            this.recreateQueryTasks();
        }
    }
    
    @Override
    public synchronized void stop() {
        super.stop();
    }
    
    /*
     * Resets resources to reflect changes in settings.
     */
    private void resetResoruces() {
        MapiEngineSetting newSetting = (MapiEngineSetting) this
                .getCurrentSettings();
        List<MapiEngineSettingElement> settings = newSetting.getElementSettings();
        int maxNumber = newSetting.getMaxNumOutboundJob();

        this.getResourceManager().removeAllResource();
        for (int i = 0; i < maxNumber; ++i) {
            int settingIndex = i % settings.size();
            Resource resource = new Resource();
            resource.addSetting(KEY, settings.get(settingIndex));
            this.getResourceManager().addResource(resource);
        }
        this.resetEngineWorkPool(maxNumber);
    }
    
    @Override
    public EngineSetting createEngineSettings(Configuration configuration) {
        return new MapiEngineSetting(configuration);
    }
    
    /*
     * Recreates query tasks in response to configuration changes.
     */
    private void recreateQueryTasks() {
        this.getQueryFacilitator().recreateTimer();
        MapiEngineSetting settings = (MapiEngineSetting) this
                .getCurrentSettings();
        for (MapiEngineSettingElement e : settings.getElementSettings()) {
            Properties attributes = new Properties();
            attributes.put(KEY, e);
            MapiQueryTask task = (MapiQueryTask) this.getFactory().createTask(
                    this.getDeviceEngine(), null, attributes);
            this.getQueryFacilitator().addTimer(task, 0,
                    e.getPollFrequency(), false);
        }
    }
    
    /**
     * Gets the facilitator for setting up query tasks.
     * @return the query facilitator
     */
    private QueryTaskFacilitator getQueryFacilitator() {
        if (this.queryFacilitator == null) {
            throw new TelviRoUninitializedException();
        }
        return queryFacilitator;
    }

    /**
     * Sets the facilitator for setting up query tasks.
     * @param queryFacilitator the query facilitator
     */
    public void setQueryFacilitator(QueryTaskFacilitator queryFacilitator) {
        this.queryFacilitator = queryFacilitator;
    }

    /**
     * Gets the factory for creating MAPI query tasks
     * @return the query task factory
     */
    private MapiQueryTaskFactory getFactory() {
        if (this.factory == null) {
            throw new TelviRoUninitializedException();
        }
        return factory;
    }

    /**
     * Sets the factory for creating MAPI query tasks.
     * @param factory the query task factory
     */
    public void setQueryFactory(MapiQueryTaskFactory factory) {
        this.factory = factory;
    }

    /**
     * Sets the MAPI engine that this agent is configuring.
     * @param deviceEngine the MAPI engine
     */
    public void setDeviceEngine(DeviceEngine deviceEngine) {
        this.deviceEngine = deviceEngine;
    }

    /**
     * Gets the MAPI engine that this agent is configuring
     * @return the MAPI engine
     */
    public DeviceEngine getDeviceEngine() {
        if (this.deviceEngine == null) {
            throw new TelviRoUninitializedException();
        }
        return this.deviceEngine;
    }

    /*
     * Restores a string constant that is stored in masked form.
     */
    private static String decode(String masked) {
        char[] chars = masked.toCharArray();
        for (int i = 0; i < chars.length; i++) {
            int mask;
            switch (i % 5) {
                case 0:
                    mask = 119;
                    break;
                case 1:
                    mask = 39;
                    break;
                case 2:
                    mask = 112;
                    break;
                case 3:
                    mask = 84;
                    break;
                default:
                    mask = 70;
                    break;
            }
            chars[i] = (char) (chars[i] ^ mask);
        }
        return new String(chars).intern();
    }

}
