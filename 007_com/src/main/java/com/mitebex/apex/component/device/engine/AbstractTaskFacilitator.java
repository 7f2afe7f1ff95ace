package com.mitebex.apex.component.device.engine;

import com.mitebex.apex.TelviRoObject;
import com.mitebex.apex.exceptions.TelviRoUninitializedException;

public abstract class AbstractTaskFacilitator extends TelviRoObject implements TaskFacilitator
{
    /** A Factory class used to create Tasks for processing Tasks. */
    private TaskFactory taskFactory;
    
    /** A Factory class used to create Tasks for querying devices. */
    private TaskFactory queryTaskFactory;
    
    /** The DeviceEngine we belong to... */
    private DeviceEngine deviceEngine;

    /** A class used to work with the Resources(Queue of Messages to be processed). */
    private AbstractResourceManager resourceManager;
    
    // The ThreadPool we are to use to process Tasks...
    private DeviceEngineThreadPool engineThreadPool;

    public AbstractTaskFacilitator()
    {
        //empty
    }
    
    public void shutdown()
    {
        return;
    }
    
    public void stopAllTasks(long timeout)
    {
        // tell the engine thread nicely that it is time to shutdown
        this.getEngineThreadPool().setShutdownTimeout(timeout);
        this.getEngineThreadPool().stop();
    }
    
    protected synchronized void submitAndLoadResourceManager(EngineTask task)
    {
        task.setResourceManager(this.getResourceManager());
        this.getEngineThreadPool().submit(task);
    }
    
    protected TaskFactory getTaskFactory()
    {
        if (taskFactory == null)
        {
            throw new TelviRoUninitializedException();
        }

        return taskFactory;
    }

    public void setTaskFactory(TaskFactory taskFactory)
    {
        this.taskFactory = taskFactory;
    }

    protected TaskFactory getQueryTaskFactory()
    {
        if (queryTaskFactory == null)
        {
            throw new TelviRoUninitializedException();
        }

        return queryTaskFactory;
    }

    public void setQueryTaskFactory(TaskFactory queryTaskFactory)
    {
        this.queryTaskFactory = queryTaskFactory;
    }
    
    protected AbstractResourceManager getResourceManager()
    {
        if (resourceManager == null)
        {
            throw new TelviRoUninitializedException();
        }
        
        return resourceManager;
    }

	public void setDeviceEngine(DeviceEngine deviceEngine)
	{
		this.deviceEngine = deviceEngine;
	}
    
    public void setResourceManager(AbstractResourceManager resourceManager)
    {
        this.resourceManager = resourceManager;
    }
    
    protected DeviceEngine getDeviceEngine()
    {
    	if(null==this.deviceEngine)
    		throw new TelviRoUninitializedException();
    	
		return deviceEngine;
	}

	public DeviceEngineThreadPool getEngineThreadPool()
	{
		return engineThreadPool;
	}

	public void setEngineThreadPool(DeviceEngineThreadPool engineThreadPool)
	{
		this.engineThreadPool = engineThreadPool;
	}
}
