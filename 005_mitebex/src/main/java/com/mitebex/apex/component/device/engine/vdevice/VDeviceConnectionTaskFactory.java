/*
 * Produces the virtual device connection task.
 */
package com.mitebex.apex.component.device.engine.vdevice;

import com.mitebex.apex.component.device.engine.AbstractTaskFactory;
import com.mitebex.apex.component.device.engine.DeviceEngine;
import com.mitebex.apex.component.device.engine.EngineTask;
import com.mitebex.apex.component.device.engine.Resource;

import java.util.Properties;

public class VDeviceConnectionTaskFactory extends AbstractTaskFactory {
    @Override
    public EngineTask getInstanceOfTask(DeviceEngine engine, Resource resource, Properties properties) {
        // Each call returns a new task and ignores the engine, resource and properties it is
        // given.
        return new VDeviceConnectionTask();
    }
}
