/*
 * Creates a new, unconfigured VDeviceInboundTask for each request. The engine, resource and
 * properties arguments are not used, so the caller still has to give the task its client socket
 * through setClient.
 */
package com.mitebex.apex.component.device.engine.vdevice;

import com.mitebex.apex.component.device.engine.AbstractTaskFactory;
import com.mitebex.apex.component.device.engine.DeviceEngine;
import com.mitebex.apex.component.device.engine.EngineTask;
import com.mitebex.apex.component.device.engine.Resource;

import java.util.Properties;

public class VDeviceInboundTaskFactory extends AbstractTaskFactory {

    @Override
    public EngineTask getInstanceOfTask(DeviceEngine deviceEngine, Resource dynamicResource, Properties properties) {
        return new VDeviceInboundTask();
    }
}
