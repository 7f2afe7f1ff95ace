package com.mitebex.apex.component.device.engine;

import java.util.Properties;

/**
 * The <code>EngineTask</code> interface defines the structure of the task object the engines will be using to define their
 * inbound and outbound tasks. It is the pluggable point for device engines.
 * 
 * 
 */
public interface EngineTask extends Runnable {

    public void setDeviceEngine(DeviceEngine deviceEngine);

    public void setEnvironment(Properties environment);

    public void setResourceManager(AbstractResourceManager resourceManager);

    public void setResource(Resource resource);

    public EngineTransport createEngineTransport();

    /**
     * Method prematurely terminates thread execution
     */
    public void shutdown();

    /**
     * Method returns the state of the shutdown of the thread
     * 
     * @return true if the thread has been instructed to shutdown.
     */
    public boolean isShutdown();

    /**
     * Method implemented by the thread.
     */
    public void execute();
}
