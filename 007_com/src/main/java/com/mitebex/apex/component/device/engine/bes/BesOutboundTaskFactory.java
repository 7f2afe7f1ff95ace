/*
 * Creates a new BesOutboundTask for each request, so tasks never share a processor or transport.
 */
package com.mitebex.apex.component.device.engine.bes;

import com.mitebex.apex.component.device.engine.AbstractTaskFactory;
import com.mitebex.apex.component.device.engine.EngineTask;

public class BesOutboundTaskFactory extends AbstractTaskFactory {

    public EngineTask getInstanceOfTask() {
        return new BesOutboundTask();
    }
}
