package com.mitebex.apex.component.device.engine;

import com.mitebex.apex.TelviRoObject;

import java.util.Properties;

/**
 * Abstract implementation of a device engine task factory. Subclasses of this class should
 * all be used to create tasks of the appropriate task subclasses.
 */
public abstract class AbstractTaskFactory extends TelviRoObject implements
		TaskFactory {

	/**
	 * Default implementation.
	 * @see com.mitebex.apex.component.device.engine.TaskFactory#createTask(
	 * 	com.mitebex.apex.component.device.engine.DeviceEngine, 
	 * 	com.mitebex.apex.component.device.engine.Resource, java.util.Properties)
	 */
	public EngineTask createTask(DeviceEngine deviceEngine, Resource resource,
			Properties environment) {
		// get the task (subclass)
		EngineTask task = getInstanceOfTask(deviceEngine, resource, environment);
		task.setDeviceEngine(deviceEngine);
		
		// assign
		task.setEnvironment(environment);
		task.setResource(resource);
		
		return task;
	}
	
	protected abstract EngineTask getInstanceOfTask(DeviceEngine deviceEngine, Resource resource,
			Properties environment);

}
