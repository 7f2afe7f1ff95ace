/*
 * Outbound counterpart of the inbound factory's createTask. It checks the engine, the resource and
 * the environment in that order with the inherited ensureValidParameter, then returns a new
 * PstnOutboundTask wired with all three. The factory holds no state, so one instance can serve any
 * number of calls.
 */
package com.mitebex.apex.component.device.engine.phone.pstn;

import com.mitebex.apex.TelviRoObject;
import com.mitebex.apex.component.device.engine.DeviceEngine;
import com.mitebex.apex.component.device.engine.EngineTask;
import com.mitebex.apex.component.device.engine.Resource;
import com.mitebex.apex.component.device.engine.TaskFactory;

import java.util.Properties;

public class PstnOutboundTaskFactory extends TelviRoObject implements TaskFactory {
	@Override
	public EngineTask createTask(DeviceEngine deviceEngine, Resource resource, Properties environment) {
		ensureValidParameter(deviceEngine);
		ensureValidParameter(resource);
		ensureValidParameter(environment);

		PstnOutboundTask task = new PstnOutboundTask();
		task.setDeviceEngine(deviceEngine);
		task.setEnvironment(environment);
		task.setResource(resource);
		return task;
	}
}
