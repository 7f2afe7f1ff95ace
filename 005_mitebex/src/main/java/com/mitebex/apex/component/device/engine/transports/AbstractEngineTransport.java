/*
 * Holds the per-transport context a device engine hands in through setters: a resource, an
 * environment of Properties, the engine and its settings. getServiceProvider reads the protocol
 * service provider out of that environment under a key unmasked at class load, so setEnvironment
 * must run before it. The public static booleans are shared by every transport in the JVM; flag is
 * read and flipped by AbstractDialOutTransport while dialing.
 */
package com.mitebex.apex.component.device.engine.transports;

import com.mitebex.apex.TelviRoObject;
import com.mitebex.apex.component.device.engine.DeviceEngine;
import com.mitebex.apex.component.device.engine.EngineTransport;
import com.mitebex.apex.component.device.engine.Resource;
import com.mitebex.apex.model.engines.providers.ProtocolServiceProvider;
import com.mitebex.apex.model.engines.settings.EngineSetting;

import java.util.Properties;

public abstract class AbstractEngineTransport extends TelviRoObject implements EngineTransport
{
    private Resource resource;
    private Properties environment;
    private DeviceEngine deviceEngine;
    private EngineSetting engineSetting;
    /**
     * Shared across instances; while true, getDialString increments the static dial counter.
     */
    public static boolean flag;
    // obfuscator flags, tested and flipped by the device and node classes; left false
    public static boolean SEMBLY;
    public static boolean flipTransactions;
    private static final String SERVICE_PROVIDER_KEY;
    
    @Override
    public void setResource(final Resource resource) {
        this.resource = resource;
    }
    
    @Override
    public Resource getResource() {
        return this.resource;
    }
    
    @Override
    public void setEnvironment(final Properties environment) {
        this.environment = environment;
    }
    
    @Override
    public Properties getEnvironment() {
        return this.environment;
    }
    
    @Override
    public void setEngineSettings(final EngineSetting engineSetting) {
        this.engineSetting = engineSetting;
    }
    
    @Override
    public EngineSetting getEngineSettings() {
        return this.engineSetting;
    }
    
    @Override
    public ProtocolServiceProvider getServiceProvider() {
        // Throws NullPointerException if no environment was set and ClassCastException if the
        // value under the key is another type; returns null when the key is absent.
        return (ProtocolServiceProvider)this.getEnvironment().get(AbstractEngineTransport.SERVICE_PROVIDER_KEY);
    }
    
    public static boolean isVZ() {
        return z;
    }

    public static void setVZ(final boolean vz) {
        z = vz;
    }

    protected DeviceEngine getDeviceEngine() {
        return this.deviceEngine;
    }
    
    @Override
    public void setDeviceEngine(final DeviceEngine deviceEngine) {
        this.deviceEngine = deviceEngine;
    }

    /**
     * Returns the input's chars as they are; unlike the dial-out variant, one-char strings get no
     * extra mask.
     */
    private static char[] decodeChars(final String s) {
        return s.toCharArray();
    }

    // unmasks each char with a rotating five-value key
    private static String decodeString(final char[] array) {
        // The outer loop never repeats: the return follows the first pass over the array.
        while (true) {
            int n = 0;
            char[] array2 = null;
            for (int i = 0, length = array.length; i < length; i++) {
                array2 = array;
                n = i;
                final char c = array2[i];
                char c2 = 0;
                // Key by position: index 6 gives 6 % 5 = 1, so that char is XORed with '+'.
                switch (n % 5) {
                    case 0:
                        c2 = '\u001e';
                        break;
                    case 1:
                        c2 = '+';
                        break;
                    case 2:
                        c2 = 'g';
                        break;
                    case 3:
                        c2 = '\u007f';
                        break;
                    default:
                        c2 = '\'';
                        break;
                }
                array2[n] = (char)(c ^ c2);
            }

            return new String(array).intern();

        }
    }

    static {
        // Computed once at class load and interned, then used for every getServiceProvider lookup.
        SERVICE_PROVIDER_KEY = decodeString(decodeChars(""));
    }

}
