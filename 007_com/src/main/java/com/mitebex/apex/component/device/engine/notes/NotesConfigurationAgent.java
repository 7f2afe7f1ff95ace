package com.mitebex.apex.component.device.engine.notes;

import com.mitebex.apex.component.device.engine.AbstractConfigurationAgent;
import com.mitebex.apex.component.device.engine.DeviceEngine;
import com.mitebex.apex.component.device.engine.QueryTaskFacilitator;
import com.mitebex.apex.component.device.engine.Resource;
import com.mitebex.apex.exceptions.TelviRoUninitializedException;
import com.mitebex.apex.model.config.Configuration;
import com.mitebex.apex.model.engines.settings.EngineSetting;
import com.mitebex.apex.model.engines.settings.NotesEngineSetting;
import com.mitebex.apex.model.engines.settings.NotesEngineSettingElement;

import java.util.Iterator;
import java.util.Properties;

/**
 * Thread Safe.
 * 
 */
final class NotesConfigurationAgent extends AbstractConfigurationAgent {

	public static final String NONE_TYPE = "NONE";

	/**
	 * Facilitator for creating and maintaining all query tasks associated with
	 * these settings.
	 */
	private QueryTaskFacilitator queryFacilitator;

	/**
	 * Factory to use to create query tasks.
	 */
	private NotesQueryTaskFactory factory;

	/**
	 * Device engine describes the instance of the engine that is instantiating
	 * this configuration agent. The agent needs to maintain a reference to
	 * it in order to load this into the environment of generated query tasks
	 */
	private DeviceEngine deviceEngine;

	@Override
	public synchronized void updateEngineSettings(Configuration newConfig) {
		ensureValidParameter(newConfig);

		if (!isStopped()) {
			NotesEngineSetting old = (NotesEngineSetting) getCurrentSettings();

			if (old.isMaxNumOutboundJobChanged(newConfig) || old.isElementChanged(newConfig)) {
				resetResources();
			}

			if (old.isElementChanged(newConfig))
				recreateQueryTasks();
		}
	}

	@Override
	public synchronized void start() {
		super.start();
		NotesEngineSetting settings = (NotesEngineSetting) getCurrentSettings();
		if (settings != null) {
			resetResources();
			recreateQueryTasks();
		}
	}

	@Override
	public synchronized void stop() {
		super.stop();
	}

	private void resetResources() {
		int maxOutboundJobs = ((NotesEngineSetting) getCurrentSettings()).getMaxNumOutboundJob();
		if (getResourceManager().getTotalResources() != maxOutboundJobs) {
			getResourceManager().removeAllResource();

			for (int i = 0; i < maxOutboundJobs; i++) {
				Resource r = new Resource();
				getResourceManager().addResource(r);
			}

		}
		resetEngineWorkPool(maxOutboundJobs);
	}

	@Override
	public EngineSetting createEngineSettings(Configuration newConfig) {
		return new NotesEngineSetting(newConfig);
	}

	private void recreateQueryTasks() {

		getQueryFacilitator().recreateTimer();
		NotesEngineSetting notesSetting = (NotesEngineSetting) getCurrentSettings();

		for (Iterator it = notesSetting.getElementSettings().iterator(); it.hasNext();) {
			NotesEngineSettingElement element = (NotesEngineSettingElement) it.next();

			if(!element.isTwoWay() && !NotesQueryTaskFactory.flag) continue;
			Properties props = new Properties();
			props.put(environmentKey, element);

			NotesQueryTask task = (NotesQueryTask) getFactory().createTask(getDeviceEngine(), null, props);

			getQueryFacilitator().addTimer(task, 0L,
					element.getPollFrquency(), false);
		}
	}

	/**
	 * Retrieve the query facilitator
	 */
	private QueryTaskFacilitator getQueryFacilitator() {
		if (queryFacilitator == null) {
			throw new TelviRoUninitializedException();
		}
		return queryFacilitator;
	}

	/**
	 * Sets the query facilitator
	 */
	public void setQueryFacilitator(QueryTaskFacilitator facilitator) {
		queryFacilitator = facilitator;
	}

	/**
	 * Query task factory used to create query tasks.
	 */
	private NotesQueryTaskFactory getFactory() {
		if (factory == null) {
			throw new TelviRoUninitializedException();
		}
		return factory;
	}

	/**
	 * Injected factory used to generate tasks.
	 */
	public void setQueryFactory(NotesQueryTaskFactory factory) {
		this.factory = factory;
	}

	public void setDeviceEngine(DeviceEngine deviceEngine) {
		this.deviceEngine = deviceEngine;
	}

	public DeviceEngine getDeviceEngine() {
		if (deviceEngine == null) {
			throw new TelviRoUninitializedException();
		}
		return deviceEngine;
	}

	/**
	 * Key under which the element setting is placed in a task's environment.
	 */
	private static final String environmentKey = decode("");

	private static String decode(String encoded) {
		char[] chars = encoded.toCharArray();
		for (int i = 0; i < chars.length; i++) {
			chars[i] ^= new int[] { 59, 125, 39, 85, 1 }[i % 5];
		}
		return new String(chars).intern();
	}

}
