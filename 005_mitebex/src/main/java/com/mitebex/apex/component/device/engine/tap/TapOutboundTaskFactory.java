/*
 * Hands out a new TapOutboundTask on every request, ignoring the engine, resource and properties
 * it is given.
 */
package com.mitebex.apex.component.device.engine.tap;

import com.mitebex.apex.component.device.engine.AbstractTaskFactory;
import com.mitebex.apex.component.device.engine.DeviceEngine;
import com.mitebex.apex.component.device.engine.EngineTask;
import com.mitebex.apex.component.device.engine.Resource;

import java.util.Properties;

public final class TapOutboundTaskFactory extends AbstractTaskFactory {
    @Override
    public EngineTask getInstanceOfTask(DeviceEngine engine, Resource resource, Properties properties) {
        return new TapOutboundTask();
    }
}
