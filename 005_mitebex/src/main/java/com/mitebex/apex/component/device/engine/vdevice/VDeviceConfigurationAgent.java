/*
 * Runs the virtual device engine's configuration: on start, and on a settings update while
 * running, it sizes the outbound resource pool and worker limits from the maximum outbound job
 * count and launches a connection task. The connection task gets its settings, inbound task
 * factory and inbound facilitator through a Properties environment. The factory, device engine and
 * both facilitators must be injected through the setters before start, because both launch paths
 * use them directly. When the agent is stopped, updates change nothing; the next start rebuilds
 * both parts from the current settings.
 */
package com.mitebex.apex.component.device.engine.vdevice;

import com.mitebex.apex.component.device.engine.AbstractConfigurationAgent;
import com.mitebex.apex.component.device.engine.DeviceEngine;
import com.mitebex.apex.component.device.engine.EngineTask;
import com.mitebex.apex.component.device.engine.InboundTaskFacilitator;
import com.mitebex.apex.component.device.engine.Resource;
import com.mitebex.apex.model.config.Configuration;
import com.mitebex.apex.model.engines.settings.EngineSetting;
import com.mitebex.apex.model.engines.settings.VDeviceEngineSetting;

import java.util.Properties;

public class VDeviceConfigurationAgent extends AbstractConfigurationAgent {
    /**
     * Wait limit passed to stopAllTasks before a replacement connection task is submitted.
     */
    private static final long DEFAULT_STOP_TASK_TIMEOUT = 1000L;

    private VDeviceConnectionTaskFactory factory;

    /**
     * Runs the connection task; its tasks are stopped and a new one is submitted on every launch.
     */
    private InboundTaskFacilitator connectionFacilitator;

    private DeviceEngine deviceEngine;

    /**
     * Not used by this class itself; handed through the environment so the connection task can
     * build one inbound task per accepted client.
     */
    private VDeviceInboundTaskFactory inboundFactory;

    private InboundTaskFacilitator inboundFacilitator;

    // Environment keys, stored in encoded form.
    private static final String[] strings = {decode(""), decode(""), decode("")};

    @Override
    public synchronized void updateEngineSettings(Configuration configuration) {
        // Validation runs before any settings are read or compared.
        ensureValidParameter(configuration);

        VDeviceEngineSetting currentSettings = (VDeviceEngineSetting) getCurrentSettings();

        if (!isStopped()) {
            // Compares the current settings with the incoming configuration, so the pool is
            // rebuilt only when the job count really differs.
            if (currentSettings.isMaxNumOutboundJobChanged(configuration)) {
                startOutboundTaskFacilitator();
            }

            // A port change replaces the listening connection task, which reads its receive port
            // from the settings when it connects.
            if (currentSettings.isPortChanged(configuration)) {
                startConnectionTaskFacilitator();
            }
        }
    }

    @Override
    public synchronized void start() {
        // The parent start runs first, and the current settings may still be null afterwards; in
        // that case nothing is launched.
        super.start();

        VDeviceEngineSetting currentSettings = (VDeviceEngineSetting) getCurrentSettings();

        if (currentSettings != null) {
            startOutboundTaskFacilitator();

            startConnectionTaskFacilitator();
        }
    }

    @Override
    public synchronized void stop() {
        super.stop();
    }

    /**
     * Matches the resource pool to the job count: with a count of 4 and 3 existing resources, all
     * are removed and 4 are added, the work pool becomes 8 and the thread limit 4.
     */
    private void startOutboundTaskFacilitator() {
        int numOutboundJob = ((VDeviceEngineSetting) getCurrentSettings()).getMaxNumOutboundJob();

        // When the total already matches, the existing resources are kept, but the work pool and
        // the thread limit below are still reset.
        if (getResourceManager().getTotalResources() != numOutboundJob) {
            getResourceManager().removeAllResource();

            for (int j = 0; j < numOutboundJob; j++) {
                Resource resource = new Resource();
                getResourceManager().addResource(resource);
            }
        }

        // The work pool is twice the job count, for example 5 jobs give 10.
        resetEngineWorkPool(numOutboundJob * 2);

        setMaxConcurrentThread(numOutboundJob);
    }

    private void startConnectionTaskFacilitator() {
        VDeviceEngineSetting engineSetting = (VDeviceEngineSetting) getCurrentSettings();

        // Running connection tasks are asked to stop before the new one is submitted, so the old
        // listener is told to shut down first.
        getConnectionFacilitator().stopAllTasks(DEFAULT_STOP_TASK_TIMEOUT);

        // These keys must equal the ones the connection task reads, or it throws
        // TransportUnrecoverableException before connecting.
        Properties environment = new Properties();
        environment.put(strings[1], engineSetting);
        environment.put(strings[2], getInboundFactory());
        environment.put(strings[0], getInboundFacilitator());

        // Passes no resource, because the connection task takes no outbound resource.
        EngineTask connectionTask = getFactory().createTask(getDeviceEngine(), null, environment);

        getConnectionFacilitator().submit(connectionTask);
    }

    @Override
    public EngineSetting createEngineSettings(Configuration configuration) {
        // getCurrentSettings is cast to VDeviceEngineSetting throughout, so this factory method
        // must keep returning that type.
        return new VDeviceEngineSetting(configuration);
    }

    public InboundTaskFacilitator getConnectionFacilitator() {
        return this.connectionFacilitator;
    }

    public void setConnectionFacilitator(InboundTaskFacilitator connectionFacilitator) {
        this.connectionFacilitator = connectionFacilitator;
    }

    public VDeviceConnectionTaskFactory getFactory() {
        return this.factory;
    }

    public void setFactory(VDeviceConnectionTaskFactory factory) {
        this.factory = factory;
    }

    public DeviceEngine getDeviceEngine() {
        return this.deviceEngine;
    }

    public void setDeviceEngine(DeviceEngine deviceEngine) {
        this.deviceEngine = deviceEngine;
    }

    public VDeviceInboundTaskFactory getInboundFactory() {
        return this.inboundFactory;
    }

    public void setInboundFactory(VDeviceInboundTaskFactory inboundFactory) {
        this.inboundFactory = inboundFactory;
    }

    public InboundTaskFacilitator getInboundFacilitator() {
        return this.inboundFacilitator;
    }

    public void setInboundFacilitator(InboundTaskFacilitator inboundFacilitator) {
        this.inboundFacilitator = inboundFacilitator;
    }

    // Reverses the position-dependent XOR encoding of the string constants.
    private static String decode(String encoded) {
        char[] chars = encoded.toCharArray();
        // The masks repeat every five characters, so indexes 0, 5 and 10 share the same mask.
        for (int i = 0; i < chars.length; i++) {
            int mask;
            switch (i % 5) {
                case 0:
                    mask = 69;
                    break;
                case 1:
                    mask = 54;
                    break;
                case 2:
                    mask = 64;
                    break;
                case 3:
                    mask = 47;
                    break;
                default:
                    mask = 89;
                    break;
            }
            chars[i] = (char) (chars[i] ^ mask);
        }
        // Interning makes equal keys share one instance.
        return new String(chars).intern();
    }
}
