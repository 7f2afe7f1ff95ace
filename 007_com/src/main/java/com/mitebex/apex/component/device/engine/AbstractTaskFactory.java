/*
 * Base factory that builds an EngineTask from a subclass-supplied instance and hands it the device
 * engine, resource and environment properties. createTask stores the resource and environment in
 * fields first, so getInstanceOfTask can read them through getResource and getEnvironment while it
 * builds the task.
 */
package com.mitebex.apex.component.device.engine;

import com.mitebex.apex.TelviRoObject;

import java.util.Properties;

public abstract class AbstractTaskFactory extends TelviRoObject implements TaskFactory
{
	private Resource resource;

    public EngineTask createTask(DeviceEngine deviceEngine, Resource resource, Properties environment)
    {
    	setResource(resource);
    	setEnvironment(environment);
        
        EngineTask task = this.getInstanceOfTask();
        task.setDeviceEngine(deviceEngine);
        task.setEnvironment(environment);
        task.setResource(resource);

        return task;
    }

    /**
     * Called only after the resource and environment fields are set, so an implementation may rely
     * on them.
     */
    protected abstract EngineTask getInstanceOfTask();
    
	/** NOTE: the environment property is added for use by the createTask() method defined above. **/
	private Properties environment;
    
    protected Properties getEnvironment() {
    	return this.environment;
    }
    
    protected void setEnvironment(Properties environment) {
    	this.environment = environment;
    }

	protected Resource getResource()
	{
		return resource;
	}

	protected void setResource(Resource resource)
	{
		this.resource = resource;
	}
}
