/*
 * Returns a new VDeviceInboundTask on each call, so tasks never share a client socket or message
 * processor.
 */
package com.mitebex.apex.component.device.engine.vdevice;

import com.mitebex.apex.component.device.engine.AbstractTaskFactory;
import com.mitebex.apex.component.device.engine.EngineTask;

public class VDeviceInboundTaskFactory extends AbstractTaskFactory {

    @Override
    public EngineTask getInstanceOfTask() {
        return new VDeviceInboundTask();
    }
}
