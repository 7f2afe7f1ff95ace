package com.mitebex.apex.component.device.engine;

import com.mitebex.apex.component.device.LogMessages;
import com.mitebex.foundation.thread.AutoAdjustmentThreadPool;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;

/**
 * This class keeps track of currently running engine tasks, so that stop()
 * can ask them to shut down and wait for them to finish.
 */
public class DeviceEngineTaskThreadPool extends AutoAdjustmentThreadPool {
	private static final int DE_MAX_POOL_SIZE = 1024;
	private static final int DE_MAX_SHUTDOWN_TIMEOUT = 30000; // ms, 30 sec

	private boolean stoping = false;
	private List<EngineTask> taskPool = new ArrayList<EngineTask>();

	private long shutdownTimeout = DE_MAX_SHUTDOWN_TIMEOUT; // in ms , 30 sec

	public DeviceEngineTaskThreadPool(int corePoolSize, int maximumPoolSize,
			long keepAliveTime, TimeUnit unit, BlockingQueue<Runnable> workQueue) {
		this(corePoolSize, maximumPoolSize, keepAliveTime, unit, workQueue,
				Executors.defaultThreadFactory());
	}

	public DeviceEngineTaskThreadPool(int corePoolSize, int maximumPoolSize,
			long keepAliveTime, TimeUnit unit,
			BlockingQueue<Runnable> workQueue, ThreadFactory threadFactory) {

		super(corePoolSize, maximumPoolSize, keepAliveTime, unit, workQueue,
				threadFactory);
	}

	@Override
	protected void beforeExecute(Thread t, Runnable r) {
		super.beforeExecute(t, r);
		if (r instanceof EngineTask) {
			addTask((EngineTask) r);
		}
	}

	@Override
	protected void afterExecute(Runnable r, Throwable t) {
		super.afterExecute(r, t);
		if (r instanceof EngineTask) {
			removeTask((EngineTask) r);
			// while stopping, wake up stop() so it can re-check the task pool
			if (isStoping()) {
				synchronized(this) {
					this.notifyAll();
				}
			} 
		}
	}

	private synchronized void addTask(EngineTask task) {
		getTaskPool().add(task);
		// Task added, let's check the task pool size
		int size = getTaskPool().size();
		LogDispatcher.getInstance().logDebug(
				LogMessages.CURRENT_ENGINE_TASK_POOL_SIZE,
				new Object[] { size });
		if (size > DE_MAX_POOL_SIZE) {
			LogDispatcher.getInstance().logWarn(
					LogMessages.TOO_MANY_ENGIN_TASK_IN_POOL,
					new Object[] { size, DE_MAX_POOL_SIZE });
		}
		
	}

	public boolean stop() {
		setStoping(true);
		// notify all tasks it's a time to shutdown
		List<EngineTask> listForShutdown = new ArrayList<EngineTask>();
		List<EngineTask> taskPool = getTaskPool();
		synchronized (this) {
			for (EngineTask engineTask : taskPool) {
				listForShutdown.add(engineTask);
			}
		}

		for (EngineTask engineTask : listForShutdown) {
			engineTask.shutdown();
		}

		// let's wait for tasks to do the cleanup
		// if at the end task pool is empty then all tasks have finished,
		// otherwise some tasks are still running.
		Date start = new Date();

		while (getTaskPool().size() > 0) {
			// wait until all current tasks were removed/stoped.
			synchronized(this){
				try {			
					wait(getShutdownTimeout());
				}catch (Exception e) {
					LogDispatcher.getInstance().logWarn(LogMessages.UNHANDLED_EXCEPTION_NO_PROTOCOL,
							new Object[] {e});
				}
			}
			
			if(isTimeExpired(start, getShutdownTimeout())) {
				break;
			}
		}

		if(getTaskPool().size() > 0) {
			return false;
		} else {
			return true;
		}
	}

	private synchronized void removeTask(EngineTask task) {
		getTaskPool().remove(task);
	}

	private boolean isTimeExpired(Date start, long milliseconds) {
		Date end = new Date();
		end.setTime(start.getTime() + milliseconds);
		Date now = new Date();
		return now.after(end);
	}

	private List<EngineTask> getTaskPool() {
		return taskPool;
	}

	private synchronized boolean isStoping() {
		return stoping;
	}

	private synchronized void setStoping(boolean stoping) {
		this.stoping = stoping;
	}

	/**
	 * @return the shutdownTimeout
	 */
	private long getShutdownTimeout() {
		return shutdownTimeout;
	}

	/**
	 * @param shutdownTimeout the shutdownTimeout to set
	 */
	public void setShutdownTimeout(long shutdownTimeout) {
		this.shutdownTimeout = shutdownTimeout;
	}
}
