/*
 * Supplies a new GsmOutboundTask on each request, so created tasks share no state.
 */
package com.mitebex.apex.component.device.engine.gsm;

import com.mitebex.apex.component.device.engine.AbstractTaskFactory;
import com.mitebex.apex.component.device.engine.DeviceEngine;
import com.mitebex.apex.component.device.engine.EngineTask;
import com.mitebex.apex.component.device.engine.Resource;

import java.util.Properties;

/**
 * Creates an instance of the notification resource task.
 *
 */
public class GsmOutboundTaskFactory
    extends AbstractTaskFactory {

    @Override
    public EngineTask getInstanceOfTask() {

        return new GsmOutboundTask();
    }
}
