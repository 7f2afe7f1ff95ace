/*
 * Creates the outbound SMTP engine task, choosing the multiple-message or single-message variant
 * from a flag set beforehand. The flag defaults to false, so every task is single-message unless
 * setSupportMultipleMessages(true) was called.
 */
package com.mitebex.apex.component.device.engine.smtppop;

import com.mitebex.apex.component.device.engine.AbstractTaskFactory;
import com.mitebex.apex.component.device.engine.DeviceEngine;
import com.mitebex.apex.component.device.engine.EngineTask;
import com.mitebex.apex.component.device.engine.Resource;
import com.mitebex.apex.component.device.engine.tasks.AbstractOutboundEngineTask;

import java.util.Properties;

final class SmtpOutboundTaskFactory extends AbstractTaskFactory {
    private boolean supportMultipleMessages;

    public boolean isSupportMultipleMessages() {
        return supportMultipleMessages;
    }

    public void setSupportMultipleMessages(boolean support) {
        supportMultipleMessages = support;
    }

    /**
     * Returns a new task on each call; the engine, resource and properties arguments play no part
     * in the choice.
     */
    @Override
    public EngineTask getInstanceOfTask(DeviceEngine engine, Resource resource, Properties properties) {
        AbstractOutboundEngineTask task = null;

        if (isSupportMultipleMessages()) {
            task = new SmtpMultipleMsgOutboundTask();
        } else {
            task = new SmtpSingleMsgOutboundTask();
        }
        return task;
    }
}
