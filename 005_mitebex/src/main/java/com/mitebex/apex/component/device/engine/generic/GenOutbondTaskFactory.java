/*
 * Factory that returns a new GenOutboundTask on every call and ignores the engine, resource and
 * device data store it is given.
 */
package com.mitebex.apex.component.device.engine.generic;

import com.mitebex.apex.component.device.engine.AbstractTaskFactory;
import com.mitebex.apex.component.device.engine.DeviceEngine;
import com.mitebex.apex.component.device.engine.EngineTask;
import com.mitebex.apex.component.device.engine.Resource;

import java.util.Properties;

public class GenOutbondTaskFactory extends AbstractTaskFactory {

    @Override
    public EngineTask getInstanceOfTask(DeviceEngine engine, Resource resource, Properties deviceDataStore) {
        return new GenOutboundTask();
    }

}
