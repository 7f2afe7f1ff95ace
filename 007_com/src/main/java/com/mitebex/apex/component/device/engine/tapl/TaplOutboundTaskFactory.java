/*
 * Supplies the engine with a fresh TaplOutboundTask per call, so tasks never share a message
 * processor.
 */
package com.mitebex.apex.component.device.engine.tapl;

import com.mitebex.apex.component.device.engine.AbstractTaskFactory;
import com.mitebex.apex.component.device.engine.EngineTask;

public class TaplOutboundTaskFactory
    extends AbstractTaskFactory
{

    @Override
    public EngineTask getInstanceOfTask()
    {
        return new TaplOutboundTask();
    }

}
