/*
 * Task factory for the generic engine; each getInstanceOfTask call returns a fresh
 * GenOutboundTask.
 */
package com.mitebex.apex.component.device.engine.generic;

import com.mitebex.apex.component.device.engine.AbstractTaskFactory;
import com.mitebex.apex.component.device.engine.EngineTask;

public class GenOutbondTaskFactory extends AbstractTaskFactory{

    @Override
    public EngineTask getInstanceOfTask(){
        return new GenOutboundTask();
    }
}
