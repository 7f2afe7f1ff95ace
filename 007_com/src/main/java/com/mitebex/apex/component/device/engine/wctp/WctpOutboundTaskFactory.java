package com.mitebex.apex.component.device.engine.wctp;

import com.mitebex.apex.component.device.engine.AbstractTaskFactory;
import com.mitebex.apex.component.device.engine.EngineTask;

/**
 * {@code WctpOutboundTaskFactory}
 * 
 * The WctpOutboundTaskFactory class is a factory class
 * that is used to create WctpOutboundTask objects.
 *
 */
final class WctpOutboundTaskFactory extends AbstractTaskFactory {

    /**
     * Returns a instance of WctpOutboundTask, an outbound task that handles outbound
     * notifications using WCTP network protocol.
     * 
     * @return instance of WctpOutboundTask
     */
    @Override
    public EngineTask getInstanceOfTask() {
        return new WctpOutboundTask();
    }
}
