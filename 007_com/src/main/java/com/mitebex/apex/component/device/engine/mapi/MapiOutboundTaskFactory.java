package com.mitebex.apex.component.device.engine.mapi;

import com.mitebex.apex.component.device.engine.AbstractTaskFactory;
import com.mitebex.apex.component.device.engine.DeviceEngine;
import com.mitebex.apex.component.device.engine.EngineTask;
import com.mitebex.apex.component.device.engine.Resource;

import java.util.Properties;

/**
 * Factory class for creating outbound tasks for the MAPI device engine
 * 
 */
public final class MapiOutboundTaskFactory extends AbstractTaskFactory {

    /* (non-Javadoc)
     * @see com.mitebex.apex.component.device.engine.TaskFactory#getInstanceOfTask(com.mitebex.apex.component.device.engine.DeviceEngine, com.mitebex.apex.component.device.engine.Resource, java.util.Properties)
     */
    @Override
    public EngineTask getInstanceOfTask() {
        return new MapiOutboundTask();
    }
}
