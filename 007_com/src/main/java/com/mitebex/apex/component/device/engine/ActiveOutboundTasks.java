package com.mitebex.apex.component.device.engine;

import com.mitebex.apex.TelviRoObject;

import java.util.LinkedList;

/** A helper class to be used in the DeviceEngine class. It is used to block the adding of new tasks when the engine
 * is notified it is shutting down... 
 *
 */
public class ActiveOutboundTasks extends TelviRoObject
{
	// the active list of tasks...
	private LinkedList<EngineTask> activeTasks;
	// flag that checks whether we are shutting down or not.
	private boolean shutdown;
	
	public ActiveOutboundTasks()
	{
		activeTasks = new LinkedList<EngineTask>();
		shutdown = false;
	}
	
	public synchronized void start()
	{
		this.setShutdown(false);
	}
	
	/** This will notify all the task objects that the engine is shutting down. */
	public synchronized void stop()
	{
		this.setShutdown(true);
		
		for (EngineTask task : this.getActiveTasks())
		{
			task.shutdown();
		}
	}
	
	public synchronized void addNewTask(EngineTask task)
	{
		// did we get notified that we are shutting down?
		if (this.isShutdown())
		{
			task.shutdown();
			return;
		}
		
		this.getActiveTasks().add(task);
	}
	
	public synchronized void removeTask(EngineTask task)
	{
		this.getActiveTasks().remove(task);
	}
	
	private LinkedList<EngineTask> getActiveTasks()
	{
		return this.activeTasks;
	}

	private boolean isShutdown()
	{
		return shutdown;
	}

	private void setShutdown(boolean shutdown)
	{
		this.shutdown = shutdown;
	}
}
