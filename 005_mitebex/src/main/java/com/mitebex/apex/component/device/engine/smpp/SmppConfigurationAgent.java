package com.mitebex.apex.component.device.engine.smpp;

import com.mitebex.apex.component.device.engine.AbstractConfigurationAgent;
import com.mitebex.apex.component.device.engine.DeviceEngine;
import com.mitebex.apex.component.device.engine.EngineTask;
import com.mitebex.apex.component.device.engine.InboundTaskFacilitator;
import com.mitebex.apex.component.device.engine.Resource;
import com.mitebex.apex.exceptions.TelviRoUninitializedException;
import com.mitebex.apex.model.config.Configuration;
import com.mitebex.apex.model.engines.settings.EngineSetting;
import com.mitebex.apex.model.engines.settings.SmppEngineSetting;
import com.mitebex.apex.model.engines.settings.SmppServerSetting;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;

/**
 * the agent responsible for managing all the outbound and inbound process for every server alarm point. Take care of
 * abstracting creation and removal of inbound task and resource when configuration is changed.
 * 
 */
final class SmppConfigurationAgent extends AbstractConfigurationAgent {
    /** key used to decode the resource setting names */
    private static final int[] KEY = { 100, 2, 5, 107, 79 };

    /** resource setting names, kept encoded in the class file */
    private static final String[] STRINGS = { decode(""), decode("") };

    private InboundTaskFacilitator inboundFacilitator;
    private SmppInboundTaskFactory inboundFactory;
    private DeviceEngine deviceEngine;

    private int numberConnections;

    List<SmppServerSetting> localSettings = new ArrayList<SmppServerSetting>();

    // ================================ business method ================================

    /**
     * @see com.mitebex.apex.component.device.engine.AbstractConfigurationAgent#updateEngineSettings(com.mitebex.apex.model.config.Configuration)
     */
    @Override
    public synchronized void updateEngineSettings(Configuration configuration) {
        ensureValidParameter(configuration);

        SmppEngineSetting settings = (SmppEngineSetting) getCurrentSettings();
        if (!isStopped() && settings.isElementChanged(configuration)) {
            resetEngineSettings();
        }
    }

    /**
     * @see com.mitebex.apex.component.device.engine.AbstractConfigurationAgent#start()
     */
    @Override
    public synchronized void start() {
        super.start();

        SmppEngineSetting settings = (SmppEngineSetting) getCurrentSettings();
        if (settings != null) {
            resetEngineSettings();
        }
    }

    /**
     * @see com.mitebex.apex.component.device.engine.AbstractConfigurationAgent#stop()
     */
    @Override
    public synchronized void stop() {
        super.stop();
    }

    /**
     * It first stop all the current inbound task, and create the new and corresponding inbound task base on the new
     * settings. it also recreate resource in resourceManager to reflect the changes in settings
     */
    private void resetEngineSettings() {

        SmppEngineSetting settings = (SmppEngineSetting) getCurrentSettings();

        int timeout = 0;
        List<SmppServerSetting> subsettings = settings.getServerSettings();
        getResourceManager().removeAllResource();

        synchronized (this) {
            getLocalSettings().clear();
            for (SmppServerSetting subsetting : subsettings) {
                getLocalSettings().add(subsetting);
                if (timeout < subsetting.getPollInterval()) {
                    timeout = subsetting.getPollInterval();
                }
            }
            ((SmppDeviceEngine) getDeviceEngine()).setNumberConnections(getNumberConnections());
        }

        recreateInboundTasks(timeout * 1000);
        resetEngineWorkPool(getNumberConnections());
    }

    // ================================ helper method ================================

    @Override
    public EngineSetting createEngineSettings(Configuration configuration) {
        return new SmppEngineSetting(configuration);
    }

    /**
     * stop current task and create all the required inbound tasks for each server
     * 
     * @param timeout
     *            the timeout
     */
    private void recreateInboundTasks(int timeout) {
        getInboundFacilitator().stopAllTasks(timeout);

        for (SmppServerSetting setting : getLocalSettings()) {
            for (int i = 0; i < getNumberConnections(); i++) {
                EngineTask task = null;
                if (setting.getMode() == SmppServerSetting.MODE_TRANS_RECEIVE_TOGETHER) {
                    task = createSmppFullDuplexModeInboundTask(setting);
                } else {
                    task = createSmppHalfDuplexModeInboundTask(setting);
                }
                getInboundFacilitator().submit(task);
            }
        }
    }

    /** registers a resource for the server and creates the inbound task on a separate copy of it */
    private EngineTask createSmppHalfDuplexModeInboundTask(SmppServerSetting setting) {
        Properties properties = new Properties();

        Resource resource = new Resource();
        resource.addSetting(STRINGS[1], setting);
        resource.addSetting(STRINGS[0], setting.getSessionTimeout());
        getResourceManager().addResource(resource);

        Resource halfDuplexResource = new Resource();
        halfDuplexResource.addSetting(STRINGS[1], setting);
        halfDuplexResource.addSetting(STRINGS[0], setting.getSessionTimeout());

        return getInboundFactory().createTask(getDeviceEngine(), halfDuplexResource, properties);
    }

    /** registers a resource for the server and creates the inbound task on that same resource */
    private EngineTask createSmppFullDuplexModeInboundTask(SmppServerSetting setting) {
        Properties properties = new Properties();

        Resource fullDuplexResource = new Resource();
        fullDuplexResource.addSetting(STRINGS[1], setting);
        fullDuplexResource.addSetting(STRINGS[0], setting.getSessionTimeout());
        getResourceManager().addResource(fullDuplexResource);

        return getInboundFactory().createTask(getDeviceEngine(), fullDuplexResource, properties);
    }

    private static String decode(String encoded) {
        char[] chars = encoded.toCharArray();
        for (int i = 0; i < chars.length; i++) {
            chars[i] ^= KEY[i % KEY.length];
        }
        return new String(chars).intern();
    }

    // ================================ required getter/setter ================================

    private InboundTaskFacilitator getInboundFacilitator() {
        if (inboundFacilitator == null) {
            throw new TelviRoUninitializedException();
        }
        return inboundFacilitator;
    }

    public void setInboundFacilitator(InboundTaskFacilitator inboundFacilitator) {
        this.inboundFacilitator = inboundFacilitator;
    }

    public SmppInboundTaskFactory getInboundFactory() {
        if (inboundFactory == null) {
            throw new TelviRoUninitializedException();
        }
        return inboundFactory;
    }

    /**
     * @param inboundFactory
     *            the inboundFactory to set
     */
    public void setInboundFactory(SmppInboundTaskFactory inboundFactory) {
        this.inboundFactory = inboundFactory;
    }

    /**
     * @param deviceEngine
     *            the deviceEngine to set
     */
    public void setDeviceEngine(DeviceEngine deviceEngine) {
        this.deviceEngine = deviceEngine;
    }

    /**
     * @return the deviceEngine
     */
    public DeviceEngine getDeviceEngine() {
        if (deviceEngine == null) {
            throw new TelviRoUninitializedException();
        }
        return deviceEngine;
    }

    public synchronized List<SmppServerSetting> getLocalSettings() {
        return localSettings;
    }

    public int getNumberConnections() {
        return numberConnections;
    }

    public void setNumberConnections(int numberConnections) {
        this.numberConnections = numberConnections;
    }

}
