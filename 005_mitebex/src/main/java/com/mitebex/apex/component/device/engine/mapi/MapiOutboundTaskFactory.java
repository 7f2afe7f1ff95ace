/*
 * Produces outbound MAPI tasks: getInstanceOfTask ignores the engine, resource and attributes it
 * is given and returns a fresh MapiOutboundTask on every call, so each returned task starts
 * unconfigured.
 */
package com.mitebex.apex.component.device.engine.mapi;

import com.mitebex.apex.component.device.engine.AbstractTaskFactory;
import com.mitebex.apex.component.device.engine.DeviceEngine;
import com.mitebex.apex.component.device.engine.EngineTask;
import com.mitebex.apex.component.device.engine.Resource;

import java.util.Properties;

/**
 * Factory for creating MAPI outbound tasks.
 */
public final class MapiOutboundTaskFactory extends AbstractTaskFactory {
    
    @Override
    public EngineTask getInstanceOfTask(DeviceEngine engine, Resource resource,
            Properties attributes) {
        return new MapiOutboundTask();
    }

}
