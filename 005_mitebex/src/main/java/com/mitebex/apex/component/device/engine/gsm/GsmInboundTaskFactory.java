/*
 * Creates a new GsmInboundTask on every request, ignoring the engine, resource and environment
 * arguments it is given.
 */
package com.mitebex.apex.component.device.engine.gsm;

import com.mitebex.apex.component.device.engine.AbstractTaskFactory;
import com.mitebex.apex.component.device.engine.DeviceEngine;
import com.mitebex.apex.component.device.engine.EngineTask;
import com.mitebex.apex.component.device.engine.Resource;

import java.util.Properties;

public class GsmInboundTaskFactory extends AbstractTaskFactory {
	
	public EngineTask getInstanceOfTask(DeviceEngine gnsmEngine, Resource resource, Properties environment) {
		return new GsmInboundTask();
	}
}
