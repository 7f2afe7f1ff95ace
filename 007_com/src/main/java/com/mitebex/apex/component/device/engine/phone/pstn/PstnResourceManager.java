/*
 * Manages a pool of PSTN line resources and runs the get, remove and check-in overrides on a named
 * worker pool, while the calling thread blocks until the worker signals or a timeout passes. Each
 * override wraps its call in a small Runnable whose postAndWaitTaskFinished submits it and waits
 * on the task's own monitor, and the task's run calls a private companion that reaches the
 * superclass implementation. A Timer started by initialize periodically hands an IdealTimerTask to
 * the same pool. That task empties the resource list under the write lock, logs and reports lines
 * whose wrapper is not healthy, and checks every resource back in sorted by wrapper id. The worker
 * name, size and check interval setters must be called before initialize, and stop only after it.
 */
package com.mitebex.apex.component.device.engine.phone.pstn;

import com.mitebex.apex.component.ComponentType;
import com.mitebex.apex.component.MessageProtocol;
import com.mitebex.apex.component.communication.messages.ProtocolProviderDownMessage;
import com.mitebex.apex.component.device.LogMessages;
import com.mitebex.apex.component.device.engine.DeviceEngine;
import com.mitebex.apex.component.device.engine.Resource;
import com.mitebex.apex.component.device.engine.ResourceManager;
import com.mitebex.apex.exceptions.TelviRoNotFoundException;
import com.mitebex.apex.model.engines.settings.PhoneEngineSetting;
import com.mitebex.foundation.thread.NamedThreadPool;
import com.mitebex.foundation.thread.NamedThreadPoolImpl;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.TimeUnit;

public class PstnResourceManager extends ResourceManager {
	// obfuscator counter read by RegistryProfile; left 0
	public static int z;
	private static final String RESOURCE_KEY = "";
	/**
	 * 60 seconds converted to milliseconds (60000), the delay before the first health sweep runs.
	 */
	private static long IDEAL_TIMER_INITIAL_DELAY = TimeUnit.MILLISECONDS.convert(60, TimeUnit.SECONDS);
	/**
	 * 10000 ms; once it elapses, the waiting caller returns the task's result field as it stands:
	 * null for a resource, false for a check-in.
	 */
	private static long DEFAULT_WAIT_TASK_TIMEOUT = TimeUnit.MILLISECONDS.convert(10, TimeUnit.SECONDS);
	/**
	 * One shared instance, returned by getComparator and used by the sweep when checking resources
	 * back in.
	 */
	private final ResourceComparator comparator = new ResourceComparator();
	private NamedThreadPool resourceWorkers;
	private String resourceWorkerName;
	private int resourceWorkerSize;
	private int idealCheckInterval;
	private Timer idealChecker;
	private IdealTimerTrigger idealTimerTrigger;
	private PstnDeviceEngine deviceEngine;

	public PstnResourceManager(){
		setProtocol(MessageProtocol.PSTN);
	}

	public void initialize() {
		// Timer.schedule rejects a period of zero or less, so idealCheckInterval (milliseconds)
		// must be set to a positive value before this runs.
		idealChecker = new Timer();

		resourceWorkers = new NamedThreadPoolImpl();
		resourceWorkers.setPoolName(getResourceWorkerName());
		resourceWorkers.setPoolSize(getResourceWorkerSize());

		// start the timer which trigger the idealTimerTask
		idealTimerTrigger = new IdealTimerTrigger();
		getIdealChecker().schedule(idealTimerTrigger, IDEAL_TIMER_INITIAL_DELAY, getIdealCheckInterval());
	}
	
	/**
	 * Relies on the fields created in initialize; calling stop before initialize dereferences
	 * null.
	 */
	public void stop() {
		idealTimerTrigger.cancel();
		getIdealChecker().cancel();
		getResourceWorkers().shutdownNow();
	}
	
	@Override
	public int countAvailableResources() {
		return countAvailableResources(RESOURCE_KEY);
	}

	@Override
	public void synchronizeSetting(Resource resource, DeviceEngine engine) {
		// Assumes the engine's settings are a PhoneEngineSetting and that the resource holds a
		// LineWrapper under the wrapper key; otherwise the casts throw.
		PhoneEngineSetting newSetting = (PhoneEngineSetting) engine.getEngineSettings();
		LineWrapper wrapper = (LineWrapper)resource.getSetting(PstnResourceKey.PHONE_LINE_WRAPPER_OBJ.toString());
		// update the engine setting of the wrapper
		wrapper.setPhoneSetting(newSetting);
	}

	// the resource operations run on a resource worker thread; the caller waits
	// for the result up to DEFAULT_WAIT_TASK_TIMEOUT
	@Override
	public Resource getAndRemoveResource(Object key) {
		return new GetAndRemoveResourceTaskWithKey(key).postAndWaitTaskFinished();
	}

	/**
	 * Private bridge so a task's run reaches the superclass version; calling the overridden method
	 * from the worker would post yet another task instead of doing the work.
	 */
	private Resource getAndRemoveResourceCompanion(Object key) {
		return super.getAndRemoveResource(key);
	}
	
	@Override
	public Resource getAndRemoveResource() {
		return new GetAndRemoveResourceTask().postAndWaitTaskFinished();
	}

	private Resource getAndRemoveResourceCompanion() {
		return super.getAndRemoveResource();
	}
	
	@Override
	protected Resource getResource(String collectionKey, Object value, Object key)
			throws TelviRoNotFoundException {
		// The task constructor takes (id, key, value), and run forwards its fields in that same
		// order, so collectionKey, value and key reach getResourceCompanion in the order received
		// here.
		return new GetResourceTask(collectionKey, value, key).postAndWaitTaskFinished();
	}

	private Resource getResourceCompanion(String collectionKey, Object value, Object key) {
		// A non-String value throws ClassCastException on the worker, so run never reaches notify
		// and the caller waits the full timeout, then gets null.
		return super.getResource(collectionKey, (String) value, key);
	}
	
	@Override
	public boolean checkInResource(Resource resource) {
		return new CheckinResourceTask(resource).postAndWaitTaskFinished();
	}

	private boolean checkInResourceTaskCompanion(Resource resource) {
		return super.checkInResource(resource);
	}
	
	@Override
	protected Comparator<Resource> getComparator() {
		return comparator;
	}

	class ResourceComparator implements Comparator<Resource>{
		public int compare(Resource o1, Resource o2) {
			// A null on either side counts as equal; otherwise both resources must carry a
			// non-null Integer id, e.g. ids 3 and 7 compare negative, so 3 sorts first.
			if(o1 == null || o2 == null)
				return 0;
			else				
			{
				Integer id1 = (Integer)o1.getSetting(PstnResourceKey.PHONE_LINE_WRAPPER_ID.toString());
				Integer id2 = (Integer)o2.getSetting(PstnResourceKey.PHONE_LINE_WRAPPER_ID.toString());
				return id1.compareTo(id2);
			}
		}
		
	}

	public String getResourceWorkerName() {
		return resourceWorkerName;
	}

	public void setResourceWorkerName(String resourceWorkerName) {
		this.resourceWorkerName = resourceWorkerName;
	}

	private NamedThreadPool getResourceWorkers() {
		return resourceWorkers;
	}

	public int getResourceWorkerSize() {
		return resourceWorkerSize;
	}

	public void setResourceWorkerSize(int resourceWorkerSize) {
		this.resourceWorkerSize = resourceWorkerSize;
	}

	public int getIdealCheckInterval() {
		return idealCheckInterval;
	}

	public void setIdealCheckInterval(int idealCheckInterval) {
		this.idealCheckInterval = idealCheckInterval;
	}

	private Timer getIdealChecker() {
		return idealChecker;
	}

	class IdealTimerTrigger extends TimerTask {
		@Override
		public void run() {
			// Runs on the Timer thread and only enqueues the sweep, so the timer's schedule is not
			// held up by health checks.
			getResourceWorkers().execute(new IdealTimerTask());
		}
	}

	// takes all resources out, reports unhealthy lines and checks everything back in sorted
	class IdealTimerTask implements Runnable {
		@Override
		public void run() {
			List<Resource> tempResources = new ArrayList<Resource>();
			try{
				// Copy and clear happen together under the write lock; afterwards the shared list
				// stays empty until the final check-ins, so get calls arriving during the sweep
				// find no resources.
				getRwLock().writeLock().lock();
				tempResources.addAll(getResources());
				getResources().clear();
			}finally{
				getRwLock().writeLock().unlock();
			}
			
			for (Resource resource : tempResources) {
				LineWrapper wrapper = (LineWrapper)resource.getSetting(PstnResourceKey.PHONE_LINE_WRAPPER_OBJ.toString());
				
				try {
					// An exception from isHealthy or from posting the message is logged with the
					// line number, and the loop moves on to the next line.
					if(!wrapper.isHealthy()){						
						logWarn(LogMessages.PHONE_HAL, 
								new Object[] {wrapper.getLineNumber(),""});
						
						getDeviceEngine()
							.getNodeComponentContext()
							.post(new ProtocolProviderDownMessage(
									ComponentType.PHONE_DEVICE_ENGINE, 
									new StringBuilder("")
										.append(wrapper.getLineNumber())
										.append("").toString()));
						
						continue;
					}
				} catch (Exception e) {
					logError(LogMessages.PHONE_HAL, new Object[] {
							wrapper.getLineNumber(),
							new StringBuilder("")
							.append(e.getMessage()).toString()});										
				}
			}
			
			// Every resource in tempResources is checked back in here, including lines reported
			// unhealthy above; each insertion keeps the list ordered by wrapper id.
			for (Resource resource : tempResources) {
				checkInAndSortResource(resource, getComparator());
			}
		}
	}

	class GetAndRemoveResourceTaskWithKey implements Runnable {
		private Resource resource;
		private Object key;

		GetAndRemoveResourceTaskWithKey(Object key) {
			this.key = key;
		}

		@Override
		public void run() {
			resource = getAndRemoveResourceCompanion(key);
			// The result is assigned before entering the monitor, so the caller sees it once wait
			// reacquires the lock.
			synchronized (this) {
				this.notify();
			}
		}

		/**
		 * Holding this task's monitor from submit until wait releases it means run's synchronized
		 * block cannot notify before the caller is waiting, so a fast worker's signal is not lost.
		 */
		synchronized Resource postAndWaitTaskFinished(){
			try {
				getResourceWorkers().execute(this);
				// Returns on the notify or after DEFAULT_WAIT_TASK_TIMEOUT, whichever comes first;
				// a late worker still removes the resource, but this caller has already returned
				// without it.
				this.wait(DEFAULT_WAIT_TASK_TIMEOUT);
			} catch (InterruptedException e) {
				// An interrupt is logged and swallowed, and the field is returned in whatever
				// state it has reached.
				logWarn(LogMessages.UNHANDLED_EXCEPTION, new Object[] {"", e.getMessage() });
			}
			return resource;
		}
	}
	
	class GetAndRemoveResourceTask implements Runnable {
		private Resource resource;

		private GetAndRemoveResourceTask() {
		}

		@Override
		public void run() {
			resource = getAndRemoveResourceCompanion();
			synchronized (this) {
				this.notify();
			}
		}

		synchronized Resource postAndWaitTaskFinished(){
			try {
				getResourceWorkers().execute(this);
				this.wait(DEFAULT_WAIT_TASK_TIMEOUT);
			} catch (InterruptedException e) {
				logWarn(LogMessages.UNHANDLED_EXCEPTION, new Object[] {"", e.getMessage() });
			}
			return resource;
		}
	}
	
	class GetResourceTask implements Runnable {
		private Resource resource;
		private String id;
		private Object key;
		private Object value;

		GetResourceTask(String id, Object key, Object value) {
			this.id = id;
			this.key = key;
			this.value = value;
		}

		@Override
		public void run() {
			resource = getResourceCompanion(id, key, value);
			synchronized (this) {
				this.notify();
			}
		}

		synchronized Resource postAndWaitTaskFinished(){
			try {
				getResourceWorkers().execute(this);
				this.wait(DEFAULT_WAIT_TASK_TIMEOUT);
			} catch (InterruptedException e) {
				logWarn(LogMessages.UNHANDLED_EXCEPTION, new Object[] {"", e.getMessage() });
			}
			return resource;
		}
	}

	class CheckinResourceTask implements Runnable {
		private Resource resource;
		private boolean success;

		CheckinResourceTask(Resource resource) {
			// Starts false, so a check-in that times out or is interrupted reports failure.
			success = false;
			this.resource = resource;
		}

		@Override
		public void run() {
			success = checkInResourceTaskCompanion(resource);
			synchronized (this) {
				this.notify();
			}
		}

		/**
		 * Same submit-and-wait handshake as the resource tasks, returning the superclass check-in
		 * result.
		 */
		synchronized boolean postAndWaitTaskFinished(){
			try {
				getResourceWorkers().execute(this);
				this.wait(DEFAULT_WAIT_TASK_TIMEOUT);
			} catch (InterruptedException e) {
				logWarn(LogMessages.UNHANDLED_EXCEPTION, new Object[] {"", e.getMessage() });
			}
			return success;
		}
	}

	public PstnDeviceEngine getDeviceEngine() {
		return deviceEngine;
	}

	public void setDeviceEngine(PstnDeviceEngine deviceEngine) {
		this.deviceEngine = deviceEngine;
	}
}
