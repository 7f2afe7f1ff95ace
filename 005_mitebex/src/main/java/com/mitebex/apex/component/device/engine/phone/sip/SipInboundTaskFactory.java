package com.mitebex.apex.component.device.engine.phone.sip;

import com.mitebex.apex.component.device.engine.AbstractTaskFactory;
import com.mitebex.apex.component.device.engine.DeviceEngine;
import com.mitebex.apex.component.device.engine.EngineTask;
import com.mitebex.apex.component.device.engine.Resource;

import java.util.Properties;

/**
 * SIP Engine Task factory to create instance of SipInboundTask.
 */
public class SipInboundTaskFactory extends AbstractTaskFactory {
    /**
     * Creates new SipInboundTask.
     *
     * @param deviceEngine Device Engine to associate with task.
     * @param resource     Resource to process task on.
     * @param environment  Engine and connection Properties.
     *
     * @return New EngineTask instance.
     */
    public EngineTask getInstanceOfTask(DeviceEngine deviceEngine, Resource resource, Properties environment) {
        return new SipInboundTask();
    }
}
