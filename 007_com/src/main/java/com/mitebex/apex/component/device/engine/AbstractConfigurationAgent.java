/*
 * Base for configuration agents. It holds the current engine setting, a required resource manager
 * and an engine thread pool, along with a stopped flag that start and stop flip. The flag begins
 * true, so an agent counts as stopped until start runs. resetEngineWorkPool resizes and restarts
 * the pool, then records the new thread count.
 */
package com.mitebex.apex.component.device.engine;

import com.mitebex.apex.TelviRoObject;
import com.mitebex.apex.exceptions.TelviRoUninitializedException;
import com.mitebex.apex.model.engines.settings.EngineSetting;

import java.util.concurrent.atomic.AtomicBoolean;

public abstract class AbstractConfigurationAgent extends TelviRoObject implements ConfigurationAgent
{

	private AbstractResourceManager resourceManager;
	private EngineSetting currentSetting;
	private DeviceEngineThreadPool engineThreadPool;
	/**
	 * Atomic so that other threads can check isStopped without locking. It starts true.
	 */
	private AtomicBoolean stopped=new AtomicBoolean(true);
	/**
	 * Stays at 4 until resetEngineWorkPool records a new count.
	 */
	private int maxConcurrentThread=4;

    @Override
	public EngineSetting getCurrentSettings(){
    	return currentSetting;
    }

    @Override
	public void setCurrentSettings(EngineSetting currentSetting){
    	this.currentSetting=currentSetting;
    }

	/**
	 * Throws TelviRoUninitializedException instead of returning null when setResourceManager
	 * was never called.
	 */
	protected AbstractResourceManager getResourceManager() {
		if (resourceManager==null) {
			throw new TelviRoUninitializedException();
		}
		return resourceManager;
	}


	public void setResourceManager(AbstractResourceManager resourceManager) {
		this.resourceManager=resourceManager;
	}


	/**
	 * Sets the pool's maximum to threadCount + 1 (4 gives 5), restarts the workers, then stores
	 * threadCount itself. setEngineThreadPool must be called first, or getEngineThreadPool returns
	 * null and this throws NullPointerException.
	 */
	protected void resetEngineWorkPool(int threadCount) {
		getEngineThreadPool().setMaximumPoolSize(threadCount+1);
		getEngineThreadPool().restartWorkerPool();
		setMaxConcurrentThread(threadCount);
	}

	public DeviceEngineThreadPool getEngineThreadPool() {
		return engineThreadPool;
	}

	public void setEngineThreadPool(DeviceEngineThreadPool engineThreadPool) {
		this.engineThreadPool = engineThreadPool;
	}

	@Override
	public void start() {
		setStopped(false);

	}

	@Override
	public void stop() {
		setStopped(true);
	}

	protected boolean isStopped() {
		return this.stopped.get();
	}

	private void setStopped(boolean value) {
		this.stopped.set(value);
	}


	/**
	 * The getter and setter lock the same instance monitor, so a reader sees the count last stored
	 * by resetEngineWorkPool.
	 */
	synchronized public int getMaxConcurrentThread() {
		return maxConcurrentThread;
	}


	synchronized protected void setMaxConcurrentThread(int maxConcurrentThread) {
		this.maxConcurrentThread = maxConcurrentThread;
	}

}
