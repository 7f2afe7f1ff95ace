/*
 * Keeps a pool of resources and a set of timed query tasks in step with the current MAPI engine
 * setting. On start, when settings exist, it rebuilds both. On a configuration update, it rebuilds
 * the resources when the outbound job limit or the elements change, and rebuilds the tasks only
 * when the elements change. Each resource and each task carries one setting element under the
 * shared key. The query facilitator, task factory and device engine must be set before tasks are
 * rebuilt, or their getters throw TelviRoUninitializedException.
 */
package com.mitebex.apex.component.device.engine.mapi;

import com.mitebex.apex.component.device.engine.AbstractConfigurationAgent;
import com.mitebex.apex.component.device.engine.DeviceEngine;
import com.mitebex.apex.component.device.engine.QueryTaskFacilitator;
import com.mitebex.apex.component.device.engine.Resource;
import com.mitebex.apex.exceptions.TelviRoUninitializedException;
import com.mitebex.apex.model.config.Configuration;
import com.mitebex.apex.model.engines.settings.EngineSetting;
import com.mitebex.apex.model.engines.settings.MapiEngineSetting;
import com.mitebex.apex.model.engines.settings.MapiEngineSettingElement;

import java.util.Iterator;
import java.util.List;
import java.util.Properties;

final class MapiConfigurationAgent extends AbstractConfigurationAgent {

	private QueryTaskFacilitator queryFacilitator = null;

	private MapiQueryTaskFactory factory = null;

	private DeviceEngine deviceEngine = null;

	// key under which a setting element is stored in resources and task properties
	private static final String SETTING_KEY = "";

	@Override
	public synchronized void updateEngineSettings(Configuration engine) {
		ensureValidParameter(engine);
		if (isStopped()) {
			// no need to update anything
			return ;
		}
		MapiEngineSetting current = (MapiEngineSetting) getCurrentSettings();
		boolean needUpdate = current.isMaxNumOutboundJobChanged(engine);

		// A change to the outbound job maximum alone rebuilds the resources and work pool but
		// leaves the polling tasks as they are.
		if (needUpdate || current.isElementChanged(engine)) {
			this.resetResoruces();
		}
		if (current.isElementChanged(engine)) {
			this.recreateQueryTasks();
		}
	}

	/**
	 * it is important that you should be aware that before you start the
	 * configuration agent, you must set the correct query facilitator and task
	 * factory to it.
	 */
	@Override
	public synchronized void start() {
		super.start();
		// Settings may not exist yet at start; in that case nothing is built until an update
		// arrives.
		if ((MapiEngineSetting) this.getCurrentSettings() != null) {
			this.resetResoruces();
			this.recreateQueryTasks();
		}
	}

	@Override
	public synchronized void stop() {
		super.stop();
	}

	private void resetResoruces() {
		MapiEngineSetting setting = (MapiEngineSetting) getCurrentSettings();
		List<MapiEngineSettingElement> list = setting.getElementSettings();
		int max = setting.getMaxNumOutboundJob();
		// Everything is cleared first, so the pool ends with exactly max resources.
		this.getResourceManager().removeAllResource();
		for (int i = 0; i < max; i++) {
			// Elements are assigned round-robin; for example, max 5 with 2 elements gives indexes
			// 0, 1, 0, 1, 0. An empty element list with a positive max throws ArithmeticException
			// here.
			int index = i % list.size();
			MapiEngineSettingElement element = list.get(index);
			Resource r = new Resource();
			r.addSetting(SETTING_KEY, element);
			this.getResourceManager().addResource(r);
		}
		// The work pool is sized to the same count as the resources just created.
		this.resetEngineWorkPool(max);
	}

	@Override
	public EngineSetting createEngineSettings(Configuration config) {
		return new MapiEngineSetting(config);
	}

	private void recreateQueryTasks() {
		// The timer is recreated before the loop, so every task below is added to the new timer.
		this.getQueryFacilitator().recreateTimer();
		MapiEngineSetting current = (MapiEngineSetting) this.getCurrentSettings();
		Iterator<MapiEngineSettingElement> iter = current.getElementSettings()
				.iterator();
		while (iter.hasNext()) {
			MapiEngineSettingElement element = iter.next();
			Properties prop = new Properties();
			prop.put(SETTING_KEY, element);
			MapiQueryTask task = (MapiQueryTask) this.getFactory().createTask(
					this.getDeviceEngine(), null, prop);
			// There is one task per element, with no initial delay and repeating at that element's
			// poll frequency.
			this.getQueryFacilitator().addTimer(task, 0L, element.getPollFrequency(), false);
		}
	}
	/**
	 * @throws TelviRoUninitializedException
	 *             if the query facilitator is not set yet.
	 */
	private QueryTaskFacilitator getQueryFacilitator() {
		if (queryFacilitator == null) {
			throw new TelviRoUninitializedException();
		}
		return queryFacilitator;
	}

	public void setQueryFacilitator(QueryTaskFacilitator queryFacilitator) {
		this.queryFacilitator = queryFacilitator;
	}

	/**
	 * @throws TelviRoUninitializedException
	 *             if the query task factory is not set yet.
	 */
	private MapiQueryTaskFactory getFactory() {
		if (factory == null) {
			throw new TelviRoUninitializedException();
		}
		return factory;
	}

	public void setQueryFactory(MapiQueryTaskFactory factory) {
		this.factory = factory;
	}
	
    public void setDeviceEngine(DeviceEngine deviceEngine)
    {
    	this.deviceEngine = deviceEngine;
    }
    
    /**
     * Unlike the other getters, this one is public, but it fails the same way when the engine is
     * unset.
     */
    public DeviceEngine getDeviceEngine() {
        if (deviceEngine == null) {
            throw new TelviRoUninitializedException();
        }
        return deviceEngine;
    }

}
