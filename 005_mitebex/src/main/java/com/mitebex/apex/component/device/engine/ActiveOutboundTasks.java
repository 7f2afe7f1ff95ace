package com.mitebex.apex.component.device.engine;

import com.mitebex.apex.TelviRoObject;

import java.util.LinkedList;

/**
 * Manager that helps an engine make sure to terminate or cancel all active outbound tasks
 * when its request is received for shutdown.
 */
public class ActiveOutboundTasks extends TelviRoObject {

	/**
	 * List of all tasks that are active within the engine.
	 */
	private LinkedList<EngineTask> activeTasks = new LinkedList<EngineTask>();
	
	/**
	 * True once stop has been called and until start is called again.
	 */
	private boolean shutdown = false;
	
	public synchronized void start() {
		this.setShutdown(false);
	}
	
	public synchronized void stop() {
		this.setShutdown(true);
		
		for (EngineTask task : this.getActiveTasks()) {
			task.shutdown();
		}
	}
	
	public synchronized void addNewTask(EngineTask task) {
		if (this.isShutdown()) {
			// this should just immediately cancel
			task.shutdown();
		} else {
			// assign it to our list of active tasks
			this.getActiveTasks().add(task);
		}
	}
	
	public synchronized void removeTask(EngineTask task) {
		// remove from list
		this.getActiveTasks().remove(task);
	}
	
	private LinkedList<EngineTask> getActiveTasks() {
		return this.activeTasks;
	}
	
	private boolean isShutdown() {
		return this.shutdown;
	}
	
	private void setShutdown(boolean shutdown) {
		this.shutdown = shutdown;
	}
}
