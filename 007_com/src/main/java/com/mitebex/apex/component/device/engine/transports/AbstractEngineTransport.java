/*
 * Stores the resource, environment properties, device engine and engine settings handed in through
 * the EngineTransport setters. It also looks up the protocol service provider in the environment
 * under a fixed key. The getters return whatever was last set, or null before any setter runs. The
 * public static toggle is a single value shared by every instance.
 */
package com.mitebex.apex.component.device.engine.transports;

import com.mitebex.apex.TelviRoObject;
import com.mitebex.apex.component.device.engine.DeviceEngine;
import com.mitebex.apex.component.device.engine.EngineTransport;
import com.mitebex.apex.component.device.engine.Resource;
import com.mitebex.apex.model.engines.providers.ProtocolServiceProvider;
import com.mitebex.apex.model.engines.settings.EngineSetting;

import java.util.Properties;

/**
 * Abstract base transport which handles some of the properties shared between all transports.
 */
public abstract class AbstractEngineTransport extends TelviRoObject implements EngineTransport {
    private Resource resource;
    private Properties environment;
    private DeviceEngine deviceEngine;
    private EngineSetting engineSetting;
    
    public static boolean toggle = false;
    // environment key under which the service provider is stored
    private final static String SERVICE_PROVIDER_KEY = decodeString("".toCharArray());

    /**
     * XORs each char in place with a five-position repeating key and interns the result. The key
     * differs from the one in the dial-out transport.
     */
    private static String decodeString(final char[] chars) {
        for (int i = 0; i < chars.length; i++) { chars[i] ^= ((i % 5) == 0 ? 87 : ((i % 5) == 1 ? 28 : ((i % 5) == 2 ? 98 : ((i % 5) == 3 ? 52 : 64))));}
        return new String(chars).intern();
    }

    @Override
    public void setResource(final Resource resrc) {
        this.resource = resrc;
    }

    @Override
    public Resource getResource() {
        return resource;
    }

    @Override
    public void setEnvironment(final Properties envmnt) {
        this.environment = envmnt;
    }

    @Override
    public Properties getEnvironment() {
        return environment;
    }

    @Override
    public void setEngineSettings(final EngineSetting setting) {
        this.engineSetting = setting;
    }

    @Override
    public EngineSetting getEngineSettings() {
        return engineSetting;
    }
    
    @Override
    public ProtocolServiceProvider getServiceProvider() {
    	// The environment must be set first, or this throws NullPointerException. The stored value
    	// must be a ProtocolServiceProvider, or the cast fails. A missing key yields null.
    	return (ProtocolServiceProvider)getEnvironment().get(SERVICE_PROVIDER_KEY);
    }

	protected DeviceEngine getDeviceEngine() {
		return deviceEngine;
	}

	@Override
	public void setDeviceEngine(DeviceEngine deviceEngine) {
		this.deviceEngine = deviceEngine;
	}

}
