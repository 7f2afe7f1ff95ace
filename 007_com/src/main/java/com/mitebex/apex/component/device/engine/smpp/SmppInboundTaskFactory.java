/*
 * Chooses which inbound SMPP task to create from the mode of the server setting held by the
 * factory's resource: transceiver mode yields a SmppTransceiverInboundTask, any other mode a
 * SmppReceiverTask. The setting key is built once at class load by this class's decode.
 */
package com.mitebex.apex.component.device.engine.smpp;

import com.mitebex.apex.component.device.engine.AbstractTaskFactory;
import com.mitebex.apex.component.device.engine.EngineTask;
import com.mitebex.apex.model.engines.settings.SmppServerSetting;

/**
 * A factory for creating SmppInboundTask objects.
 */
public class SmppInboundTaskFactory extends AbstractTaskFactory
{

    /** The Constant SETTING_KEY. */
    private static final String SETTING_KEY = decode("".toCharArray());

    /* (non-Javadoc)
     * @see com.mitebex.apex.component.device.engine.AbstractTaskFactory#getInstanceOfTask()
     */
    @Override
    public EngineTask getInstanceOfTask()
    {
        AbstractSmppInboundTask task = null;
        // The resource must hold a SmppServerSetting under this key; another type fails the cast,
        // and a null setting fails on getMode below.
        SmppServerSetting setting = (SmppServerSetting) getResource().getSetting(SETTING_KEY);
        if (setting.getMode() == SmppServerSetting.MODE_TRANS_RECEIVE_TOGETHER)
        {
            task = new SmppTransceiverInboundTask();
        }
        else
        {
            task = new SmppReceiverTask();
        }
        // A new task is built on every call, so no two callers share an instance.
        return task;
    }

    /**
     * Decodes a string by xor-ing every character with a five-value rotating key.
     */
    private static String decode(char[] chars)
    {
        // Cycles the keys 18, 121, 38, 125 and 126 by position modulo 5, so one literal decodes
        // differently here than in the other SMPP classes.
        int index = 0;
        do
        {
            int key;
            switch (index % 5)
            {
                case 0:
                    key = 18;
                    break;
                case 1:
                    key = 121;
                    break;
                case 2:
                    key = 38;
                    break;
                case 3:
                    key = 125;
                    break;
                default:
                    key = 126;
                    break;
            }
            chars[index] = (char) (chars[index] ^ key);
            index++;
        }
        while (index < chars.length);
        return new String(chars).intern();
    }

}
