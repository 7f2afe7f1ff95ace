/*
 * Chooses between a single-message and a multiple-message SNPP outbound task, based on the
 * provider stored in the info properties. The lookup key is produced at class load by the local
 * decode routine.
 */
package com.mitebex.apex.component.device.engine.snpp;

import com.mitebex.apex.component.device.engine.AbstractTaskFactory;
import com.mitebex.apex.component.device.engine.DeviceEngine;
import com.mitebex.apex.component.device.engine.EngineTask;
import com.mitebex.apex.component.device.engine.Resource;
import com.mitebex.apex.model.engines.providers.SnppServiceProvider;

import java.util.Properties;

// this factory creates appropriate instances of snpp outbound tasks
public final class SnppOutboundTaskFactory extends AbstractTaskFactory {

    /**
     * Key under which the SnppServiceProvider is looked up in the info properties.
     */
    private static final String providerKey = decode("");

    // decodes an obfuscated string literal
    private static String decode(String text) {
        char[] chars = text.toCharArray();
        for (int index = 0; index < chars.length; index++) {
            int mask;
            switch (index % 5) {
                case 0:
                    mask = 23;
                    break;
                case 1:
                    mask = 125;
                    break;
                case 2:
                    mask = 66;
                    break;
                case 3:
                    mask = 121;
                    break;
                default:
                    mask = 90;
                    break;
            }
            chars[index] = (char) (chars[index] ^ mask);
        }
        return new String(chars).intern();
    }

    @Override
    public EngineTask getInstanceOfTask(DeviceEngine engine, Resource resource,
            Properties info) {
        // Falls back to the single-message task when no provider is stored under the key or the
        // provider does not support multiple messages. Only a provider that reports support yields
        // the multiple-message task. A value of another type under the key raises
        // ClassCastException.
        SnppServiceProvider snppServiceProvider = (SnppServiceProvider) info.get(providerKey);
        if (snppServiceProvider == null || snppServiceProvider.isSupportMultipleMessages() == false) {
            return new SnppSingleMsgOutboundTask();
        }
        else {
            return new SnppMultipleMsgOutboundTask();
        }           
    }
}
