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
import com.mitebex.foundation.log.SuppressExceptionLogging;
import com.mitebex.foundation.thread.NamedThreadPool;
import com.mitebex.foundation.thread.NamedThreadPoolImpl;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.Iterator;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.TimeUnit;

/**
 * <i>  
 * This class keeps an index of all instances of the PstnResource resources.
 * It is responsible for providing PstnResources to the PstnDeviceEngine,
 * and re-sorting and distributing Resource objects.
 * </i>
 */
public class PstnResourceManager extends ResourceManager {
	
	/** The initial delay of the ideal timer. */
	private static long IDEAL_TIMER_INITIAL_DELAY = TimeUnit.MILLISECONDS.convert(60, TimeUnit.SECONDS);
	
	/** The Constant DEFAULT_WAIT_TASK_TIMEOUT. */
	private static long DEFAULT_WAIT_TASK_TIMEOUT = TimeUnit.MILLISECONDS.convert(10, TimeUnit.SECONDS);

	
	/** The comparator. */
	private final ResourceComparator comparator = new ResourceComparator();
	
	/** The ideal checker. */
	private Timer idealChecker;
	
	/** The resource workers. */
	private NamedThreadPool resourceWorkers;
	
	/** The resource worker name. */
	private String resourceWorkerName;
	
	/** The resource worker size. */
	private int resourceWorkerSize;
	
	/** The ideal check interval. */
	private int idealCheckInterval;
	
	/** The ideal timer trigger. */
	private IdealTimerTrigger idealTimerTrigger;
	
	/** The device engine. */
	private PstnDeviceEngine deviceEngine;
	
	/**
	 * Initializes the timer and the resource workers and schedules the ideal check.
	 */
	public void initialize(){
		idealChecker = new Timer();
		resourceWorkers = new NamedThreadPoolImpl();
		resourceWorkers.setPoolName(getResourceWorkerName());
		resourceWorkers.setPoolSize(getResourceWorkerSize());
		idealTimerTrigger = new IdealTimerTrigger();
		getIdealChecker().schedule(idealTimerTrigger, IDEAL_TIMER_INITIAL_DELAY, getIdealCheckInterval());
	}
	
	/**
	 * Instantiates a new pstn resource manager.
	 */
	public PstnResourceManager() {
		super();
		setProtocol(MessageProtocol.PSTN);
	}

	/**
	 * Stop.
	 */
	public void stop() {
		if(idealTimerTrigger != null){
			idealTimerTrigger.cancel();
		}
		if(getIdealChecker() != null){
			getIdealChecker().cancel();
		}
		if (getResourceWorkers() != null) {
			getResourceWorkers().shutdownNow();
		}
	}

	/**
	 * Count available resources.
	 * 
	 * @return the int
	 */
	@Override
	public int countAvailableResources() {
		return countAvailableResources("");
	}

	@Override
	public void synchronizeSetting(final Resource resource, final DeviceEngine deviceEngine) {
		PhoneEngineSetting settings = (PhoneEngineSetting) deviceEngine.getEngineSettings();
		LineWrapper lineWrapper = (LineWrapper) resource.getSetting(PstnResourceKey.PHONE_LINE_WRAPPER_OBJ.toString());
		lineWrapper.setPhoneSetting(settings);
	}
	

	/**
	 * Gets the and remove resource.
	 * 
	 * @param key
	 *          the key
	 * @return the and remove resource
	 */
	@Override
	public Resource getAndRemoveResource(final Object key) {
		return new GetAndRemoveResourceTaskWithKey(key).postAndWaitTaskFinished();
	}

	/**
	 * Gets the and remove resource companion.
	 * 
	 * @param key
	 *          the key
	 * @return the and remove resource companion
	 */
	private Resource getAndRemoveResourceCompanion(final Object key) {
		return super.getAndRemoveResource(key);
	}

	/**
	 * Gets the and remove resource.
	 * 
	 * @return the and remove resource
	 */
	@Override
	public Resource getAndRemoveResource() {
		return new GetAndRemoveResourceTask().postAndWaitTaskFinished();
	}

	/**
	 * Gets the and remove resource companion.
	 * 
	 * @return the and remove resource companion
	 */
	private Resource getAndRemoveResourceCompanion() {
		return super.getAndRemoveResource();
	}

	/**
	 * Gets the resource.
	 * 
	 * @param key
	 *          the key
	 * @param jobId
	 *          the job id
	 * @param jobOrderId
	 *          the job order id
	 * @return the resource
	 * @throws TelviRoNotFoundException
	 *           the alarm point not found exception
	 */
	@Override
	protected Resource getResource(final String key, final Object jobId, final Object jobOrderId)
			throws TelviRoNotFoundException {
		return new GetResourceTask(key, jobId, jobOrderId).postAndWaitTaskFinished();
	}

	/**
	 * Gets the resource companion.
	 * 
	 * @param key
	 *          the key
	 * @param jobId
	 *          the job id
	 * @param jobOrderId
	 *          the job order id
	 * @return the resource companion
	 */
	private Resource getResourceCompanion(final String key, final Object jobId, final Object jobOrderId) {
		// delegates to the overload that takes the job id as a String
		return super.getResource(key, (String) jobId, jobOrderId);
	}

	/**
	 * Check in resource.
	 * 
	 * @param resource
	 *          the resource
	 */
	@SuppressExceptionLogging
	@Override
	public boolean checkInResource(final Resource resource) {
		final LineWrapper lineWrapper = (LineWrapper) resource.getSetting(PstnResourceKey.PHONE_LINE_WRAPPER_OBJ.toString());
		if (null != lineWrapper) {
			if (lineWrapper.shouldPermanentRemovedFromResourceManager()) {
				getDeviceEngine().getNodeComponentContext().post(
						new ProtocolProviderDownMessage(ComponentType.PHONE_DEVICE_ENGINE, "" + lineWrapper.getLineNumber()
								+ ""));
				try {
					lineWrapper.release();
				} catch (final Exception e) {
					// logged by the exception logging aspect
				}
				return true;
			}
			try {
				lineWrapper.reinitializIfNecessary();
			} catch (final Exception e) {
				logError(LogMessages.PHONE_HAL, lineWrapper.getLineNumber(), "" + e.getMessage());
			}

		}
		return new CheckinResourceTask(resource).postAndWaitTaskFinished();
	}

	/**
	 * Check in resource task companion.
	 * 
	 * @param resource
	 *          the resource
	 * @return true, if successful
	 */
	private boolean checkInResourceTaskCompanion(final Resource resource) {
		return super.checkInResource(resource);
	}

	/**
	 * Gets the comparator.
	 * 
	 * @return the comparator
	 */
	@Override
	protected Comparator<Resource> getComparator() {
		return comparator;
	}

	/**
	 * Gets the resource workers.
	 * 
	 * @return the resource workers
	 */
	private NamedThreadPool getResourceWorkers() {
		return resourceWorkers;
	}

	/**
	 * Gets the resource worker name.
	 * 
	 * @return the resource worker name
	 */
	public String getResourceWorkerName() {
		return resourceWorkerName;
	}

	/**
	 * Sets the resource worker name.
	 * 
	 * @param resourceWorkerName
	 *          the new resource worker name
	 */
	public void setResourceWorkerName(final String resourceWorkerName) {
		this.resourceWorkerName = resourceWorkerName;
	}

	/**
	 * Gets the resource worker size.
	 * 
	 * @return the resource worker size
	 */
	public int getResourceWorkerSize() {
		return resourceWorkerSize;
	}

	/**
	 * Sets the resource worker size.
	 * 
	 * @param resourceWorkerSize
	 *          the new resource worker size
	 */
	public void setResourceWorkerSize(final int resourceWorkerSize) {
		this.resourceWorkerSize = resourceWorkerSize;
	}

	/**
	 * Gets the ideal check interval.
	 * 
	 * @return the ideal check interval
	 */
	public int getIdealCheckInterval() {
		return idealCheckInterval;
	}

	/**
	 * Sets the ideal check interval.
	 * 
	 * @param idealCheckInterval
	 *          the new ideal check interval
	 */
	public void setIdealCheckInterval(final int idealCheckInterval) {
		this.idealCheckInterval = idealCheckInterval;
	}

	/**
	 * Gets the ideal checker.
	 * 
	 * @return the ideal checker
	 */
	private Timer getIdealChecker() {
		return idealChecker;
	}

	/**
	 * Gets the device engine.
	 * 
	 * @return the device engine
	 */
	public PstnDeviceEngine getDeviceEngine() {
		return deviceEngine;
	}

	/**
	 * Sets the device engine.
	 * 
	 * @param deviceEngine
	 *          the new device engine
	 */
	public void setDeviceEngine(PstnDeviceEngine deviceEngine) {
		this.deviceEngine = deviceEngine;
	}

	/**
	 * Comparator for Resources.
	 */
	private class ResourceComparator implements Comparator<Resource> {

		/*
		 * (non-Javadoc)
		 * @see java.util.Comparator#compare(java.lang.Object, java.lang.Object)
		 */
		@Override
		public int compare(final Resource lesource, final Resource resource) {
			final LineWrapper pstnResource = (LineWrapper) lesource.getSetting(PstnResourceKey.PHONE_LINE_WRAPPER_OBJ.toString());
			final LineWrapper rePstnResource = (LineWrapper) resource.getSetting(PstnResourceKey.PHONE_LINE_WRAPPER_OBJ.toString());
			return pstnResource.getLineNumber() - rePstnResource.getLineNumber();
		}

	}

	/**
	 * This timer task execute on timer thread.
	 */
	private class IdealTimerTask implements Runnable {

		/**
		 * When an object implementing interface <code>Runnable</code> is used to create a thread, starting the thread causes
		 * the object's <code>run</code> method to be called in that separately executing thread.
		 * <p>
		 * The general contract of the method <code>run</code> is that it may take any action whatsoever.
		 * 
		 * @see java.lang.Thread#run()
		 */
		@Override
		public void run() {
			// check alarm point in idle mode.
			final ArrayList<Resource> resources = new ArrayList<Resource>();
			try {
				getRwLock().writeLock().lock();
				resources.addAll(getResources());	   
				getResources().clear();
			} finally {
				getRwLock().writeLock().unlock();
			}
			
			for (final Iterator<Resource> iterator = resources.iterator(); iterator.hasNext();) {
				LineWrapper resource = (LineWrapper) iterator.next().getSetting(PstnResourceKey.PHONE_LINE_WRAPPER_OBJ.toString());
				try {
					if (!resource.isHealthy()) {
						logWarn(LogMessages.PHONE_HAL, resource.getLineNumber(), "");
						getDeviceEngine().getNodeComponentContext().post(
								new ProtocolProviderDownMessage(ComponentType.PHONE_DEVICE_ENGINE, "" + resource.getLineNumber()
										+ ""));
					}
				} catch (final Exception e) {
					logError(LogMessages.PHONE_HAL, resource.getLineNumber(), "" + e.getMessage());
				}
			}
			
			for (Resource resource : resources) {
				checkInAndSortResource(resource, getComparator()); 
			}
		}
	}

	/**
	 * This task will execute on task worker.
	 */
	private class CheckinResourceTask implements Runnable {

		/** The resource. */
		private Resource resource;

		/** The success. */
		private boolean success = false;

		/**
		 * Instantiates a new checkin resource task.
		 * 
		 * @param resource
		 *          the resource
		 */
		CheckinResourceTask(final Resource resource) {
			super();
			this.resource = resource;
		}

		/**
		 * When an object implementing interface <code>Runnable</code> is used to create a thread, starting the thread causes
		 * the object's <code>run</code> method to be called in that separately executing thread.
		 * <p>
		 * The general contract of the method <code>run</code> is that it may take any action whatsoever.
		 * 
		 * @see java.lang.Thread#run()
		 */
		@Override
		public void run() {
			success = checkInResourceTaskCompanion(resource);
			synchronized (this) {
				notify();
			}
		}

		/**
		 * Post this task on the execution queue and wait for task to finish, task will notify when done.
		 * 
		 * @return true, if successful
		 */
		synchronized boolean postAndWaitTaskFinished() {
			try {
				getResourceWorkers().execute(this);
				wait(DEFAULT_WAIT_TASK_TIMEOUT);
			} catch (InterruptedException e) {
				logWarn(LogMessages.UNHANDLED_EXCEPTION, "", e.getMessage());
			}
			return success;
		}
	}

	/**
	 * This task will execute on task worker.
	 */
	private class GetAndRemoveResourceTask implements Runnable {

		/** The resource. */
		private Resource resource;

		/**
		 * Instantiates a new gets the and remove resource task.
		 */
		private GetAndRemoveResourceTask() {
			super();
		}

		/**
		 * When an object implementing interface <code>Runnable</code> is used to create a thread, starting the thread causes
		 * the object's <code>run</code> method to be called in that separately executing thread.
		 * <p>
		 * The general contract of the method <code>run</code> is that it may take any action whatsoever.
		 * 
		 * @see java.lang.Thread#run()
		 */
		@Override
		public void run() {
			resource = getAndRemoveResourceCompanion();
			synchronized (this) {
				notify();
			}
		}

		/**
		 * Post and wait task finished.
		 * 
		 * @return the resource
		 */
		synchronized Resource postAndWaitTaskFinished() {
			try {
				getResourceWorkers().execute(this);
				wait(DEFAULT_WAIT_TASK_TIMEOUT);
			} catch (InterruptedException e) {
				logWarn(LogMessages.UNHANDLED_EXCEPTION, "", e.getMessage());
			}
			return resource;
		}
	}

	/**
	 * This task will execute on task worker.
	 */
	private class GetAndRemoveResourceTaskWithKey implements Runnable {

		/** The key. */
		private Object key;

		/** The resource. */
		private Resource resource;

		/**
		 * Instantiates a new gets the and remove resource task with key.
		 * 
		 * @param key
		 *          the key
		 */
		GetAndRemoveResourceTaskWithKey(final Object key) {
			super();
			this.key = key;
		}

		/**
		 * When an object implementing interface <code>Runnable</code> is used to create a thread, starting the thread causes
		 * the object's <code>run</code> method to be called in that separately executing thread.
		 * <p>
		 * The general contract of the method <code>run</code> is that it may take any action whatsoever.
		 * 
		 * @see java.lang.Thread#run()
		 */
		@Override
		public void run() {
			resource = getAndRemoveResourceCompanion(key);
			synchronized (this) {
				notify();
			}
		}

		/**
		 * Post and wait task finished.
		 * 
		 * @return the resource
		 */
		synchronized Resource postAndWaitTaskFinished() {
			try {
				getResourceWorkers().execute(this);
				wait(DEFAULT_WAIT_TASK_TIMEOUT);
			} catch (InterruptedException e) {
				logWarn(LogMessages.UNHANDLED_EXCEPTION, "", e.getMessage());
			}
			return resource;
		}
	}

	/**
	 * This task will execute on task worker.
	 */
	private class GetResourceTask implements Runnable {

		/** The key. */
		private String key;

		/** The job id. */
		private Object jobId;

		/** The job order id. */
		private Object jobOrderId;

		/** The resource. */
		private Resource resource;

		/**
		 * Instantiates a new gets the resource task.
		 * 
		 * @param key
		 *          the key
		 * @param jobId
		 *          the job id
		 * @param jobOrderId
		 *          the job order id
		 */
		GetResourceTask(final String key, final Object jobId, final Object jobOrderId) {
			super();
			this.key = key;
			this.jobId = jobId;
			this.jobOrderId = jobOrderId;
		}

		/**
		 * When an object implementing interface <code>Runnable</code> is used to create a thread, starting the thread causes
		 * the object's <code>run</code> method to be called in that separately executing thread.
		 * <p>
		 * The general contract of the method <code>run</code> is that it may take any action whatsoever.
		 * 
		 * @see java.lang.Thread#run()
		 */
		@Override
		public void run() {
			resource = getResourceCompanion(key, jobId, jobOrderId);
			synchronized (this) {
				notify();
			}
		}

		/**
		 * Post and wait task finished.
		 * 
		 * @return the resource
		 */
		synchronized Resource postAndWaitTaskFinished() {
			try {
				getResourceWorkers().execute(this);
				wait(DEFAULT_WAIT_TASK_TIMEOUT);
			} catch (InterruptedException e) {
				logWarn(LogMessages.UNHANDLED_EXCEPTION, "", e.getMessage());
			}
			return resource;
		}
	}

	/**
	 * Timer task that starts the ideal check on its own thread.
	 */
	private class IdealTimerTrigger extends TimerTask {
		/** The thread. */
		private Thread thread;

		/**
		 * Instantiates a new ideal timer trigger.
		 */
		private IdealTimerTrigger() {
			super();
			thread = new Thread(new IdealTimerTask());
		}

		/**
		 * The action to be performed by this timer task.
		 */
		@Override
		public void run() {
			if (getResourceWorkers().getTask() == 0) { // Don't schedule when there are
				// workers running.
				if(!thread.isAlive()){
					thread = new Thread(new IdealTimerTask());
					thread.start();
				}
			}
		}
	}
}
