/*
 * Supplies outbound tasks for Jabber engines, building a fresh JabberOutboundTask on every
 * request.
 */
package com.mitebex.apex.component.device.engine.jabber;

import com.mitebex.apex.component.device.engine.AbstractTaskFactory;
import com.mitebex.apex.component.device.engine.DeviceEngine;
import com.mitebex.apex.component.device.engine.EngineTask;
import com.mitebex.apex.component.device.engine.Resource;

import java.util.Properties;

/**
 * Factory that provides Jabber protocol tasks.
 */
public class JabberOutbondTaskFactory extends AbstractTaskFactory
{

    @Override
    public EngineTask getInstanceOfTask(DeviceEngine deviceEngine,
        Resource resource, Properties props) {
        // The engine, resource and properties are not used, and each task gets its own message
        // processor.
        return new JabberOutboundTask();
    }
}
