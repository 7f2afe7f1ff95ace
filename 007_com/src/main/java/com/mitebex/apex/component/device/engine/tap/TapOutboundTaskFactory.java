package com.mitebex.apex.component.device.engine.tap;

import com.mitebex.apex.component.device.engine.AbstractTaskFactory;
import com.mitebex.apex.component.device.engine.EngineTask;

/**
 * Defines a provision of concrete task instance through which the code are being executed.
 *
 */
public final class TapOutboundTaskFactory extends AbstractTaskFactory {

    /*
     *
     *
     * Public Interfaces:
     *
     */

    /**
     * @see com.mitebex.apex.component.device.engine.AbstractTaskFactory#getInstanceOfTask()
     */
    @Override
    public EngineTask getInstanceOfTask() {
        return new TapOutboundTask();
    }
}
