package com.mitebex.apex.component.device.engine.snpp;

import com.mitebex.apex.component.device.engine.AbstractTaskFactory;
import com.mitebex.apex.component.device.engine.DeviceEngine;
import com.mitebex.apex.component.device.engine.EngineTask;
import com.mitebex.apex.component.device.engine.Resource;
import com.mitebex.apex.model.engines.providers.SnppServiceProvider;

import java.util.Properties;

/**
 * class SnppOutboundTaskFactory.
 */
public final class SnppOutboundTaskFactory extends AbstractTaskFactory
{
    /**
     * The property key under which the service provider is stored.
     */
    private static final String PROVIDER_PROPERTY;

    /**
     * Return an instance of Outbound Task, for the service provider of the task's environment.
     * @return An instance of Outbound Task.
     */
    public EngineTask getInstanceOfTask()
    {
        SnppServiceProvider provider = (SnppServiceProvider) getEnvironment().get(PROVIDER_PROPERTY);
        return (provider != null && provider.isSupportMultipleMessages()) ? new SnppMultipleMsgOutboundTask() :
               new SnppSingleMsgOutboundTask();
    }

    static
    {
        PROVIDER_PROPERTY = decode("");
    }

    /**
     * Decode a string encoded with a repeating five character XOR key.
     * @param encoded The encoded string.
     * @return The decoded, interned string.
     */
    private static String decode(final String encoded)
    {
        final char[] chars = encoded.toCharArray();
        for (int i = 0; i < chars.length; i++)
        {
            int key;
            switch (i % 5)
            {
                case 0:
                    key = 43;
                    break;
                case 1:
                    key = 9;
                    break;
                case 2:
                    key = 121;
                    break;
                case 3:
                    key = 50;
                    break;
                default:
                    key = 93;
                    break;
            }
            chars[i] = (char) (chars[i] ^ key);
        }
        return new String(chars).intern();
    }
}
