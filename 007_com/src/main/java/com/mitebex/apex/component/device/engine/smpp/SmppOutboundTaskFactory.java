/*
 * Chooses which outbound SMPP task to create from the mode of the server setting held by the
 * factory's resource: transceiver mode yields a SmppTransceiverOutboundTask, any other mode a
 * SmppTransmitterTask, both handled as AbstractBunchOutboundEngineTask. The setting key is built
 * once at class load by this class's decode.
 */
package com.mitebex.apex.component.device.engine.smpp;

import com.mitebex.apex.component.device.engine.AbstractTaskFactory;
import com.mitebex.apex.component.device.engine.EngineTask;
import com.mitebex.apex.component.device.engine.tasks.AbstractBunchOutboundEngineTask;
import com.mitebex.apex.model.engines.settings.SmppServerSetting;

/**
 * A factory for creating SmppTask objects.
 */
public class SmppOutboundTaskFactory extends AbstractTaskFactory
{

    /** The Constant SETTING_KEY. */
    private static final String SETTING_KEY = decode("".toCharArray());

    /* (non-Javadoc)
     * @see com.mitebex.apex.component.device.engine.AbstractTaskFactory#getInstanceOfTask()
     */
    @Override
    public EngineTask getInstanceOfTask()
    {
        AbstractBunchOutboundEngineTask task = null;
        // The resource must hold a SmppServerSetting under this key; another type fails the cast,
        // and a null setting fails on getMode below.
        SmppServerSetting setting = (SmppServerSetting) getResource().getSetting(SETTING_KEY);
        if (setting.getMode() == SmppServerSetting.MODE_TRANS_RECEIVE_TOGETHER)
        {
            task = new SmppTransceiverOutboundTask();
        }
        else
        {
            task = new SmppTransmitterTask();
        }
        // Each call returns a fresh task; nothing is cached between calls.
        return task;
    }

    /**
     * Decodes a string by xor-ing every character with a five-value rotating key.
     */
    private static String decode(char[] chars)
    {
        // Cycles the keys 65, 81, 74, 120 and 32 by position modulo 5, so position 3 uses 120 and
        // position 5 returns to 65; the result differs from the other classes' decode for the same
        // literal.
        int index = 0;
        do
        {
            int key;
            switch (index % 5)
            {
                case 0:
                    key = 65;
                    break;
                case 1:
                    key = 81;
                    break;
                case 2:
                    key = 74;
                    break;
                case 3:
                    key = 120;
                    break;
                default:
                    key = 32;
                    break;
            }
            chars[index] = (char) (chars[index] ^ key);
            index++;
        }
        while (index < chars.length);
        return new String(chars).intern();
    }

}
