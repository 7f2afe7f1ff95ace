/*
 * Creates a new WCTP outbound task on every call. The device engine, resource and properties
 * arguments are not used.
 */
package com.mitebex.apex.component.device.engine.wctp;

import com.mitebex.apex.component.device.engine.AbstractTaskFactory;
import com.mitebex.apex.component.device.engine.DeviceEngine;
import com.mitebex.apex.component.device.engine.EngineTask;
import com.mitebex.apex.component.device.engine.Resource;

import java.util.Properties;

final class WctpOutboundTaskFactory extends AbstractTaskFactory {

    @Override
    public EngineTask getInstanceOfTask(DeviceEngine deviceEngine, Resource resource, Properties properties) {
        return new WctpOutboundTask();
    }
}
