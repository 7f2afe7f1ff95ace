package com.mitebex.apex.component.device.engine;

import com.mitebex.apex.model.engines.providers.ProtocolServiceProvider;
import com.mitebex.apex.model.engines.settings.EngineSetting;

import java.io.IOException;
import java.util.Properties;

public interface EngineTransport {

    public abstract void connect() throws IOException;

    /**
     * Disconnects the device engine from the exchange by closing the outbound queue connection. All pending outbound messages
     * will be processed prior to shutdown.
     */
    public void disconnect();

    public abstract void setResource(Resource resource);

    public abstract Resource getResource();

    public abstract void setEnvironment(Properties environment);

    public abstract Properties getEnvironment();

    public abstract void setEngineSettings(EngineSetting engineSettings);

    public abstract EngineSetting getEngineSettings();

    public abstract ProtocolServiceProvider getServiceProvider();

    public abstract void setDeviceEngine(DeviceEngine deviceEngine);

}
