/*
 * Supplies a new SnppQueryTask on every request, so separate queries never share a task instance
 * or its transport.
 */
package com.mitebex.apex.component.device.engine.snpp;

import com.mitebex.apex.component.device.engine.AbstractTaskFactory;
import com.mitebex.apex.component.device.engine.DeviceEngine;
import com.mitebex.apex.component.device.engine.EngineTask;
import com.mitebex.apex.component.device.engine.Resource;

import java.util.Properties;

public final class SnppQueryTaskFactory extends AbstractTaskFactory {
    
    @Override
    public EngineTask getInstanceOfTask() {
        return new SnppQueryTask();
        
    }
    
}
