/*
 * Keeps an email device engine's outbound resources and polling tasks in step with its
 * configuration. start runs the superclass start and then builds both, if settings exist.
 * updateEngineSettings rebuilds the resources when the outbound-job limit or the elements change,
 * and recreates the query tasks only when the elements change. Resources are refilled to match the
 * job limit, and the engine work pool is reset to the same count. The query facilitator, task
 * factory and device engine must be set through their setters before start or an update; otherwise
 * their getters throw TelviRoUninitializedException.
 */
package com.mitebex.apex.component.device.engine.smtppop;

import com.mitebex.apex.component.device.engine.AbstractConfigurationAgent;
import com.mitebex.apex.component.device.engine.DeviceEngine;
import com.mitebex.apex.component.device.engine.QueryTaskFacilitator;
import com.mitebex.apex.component.device.engine.Resource;
import com.mitebex.apex.exceptions.TelviRoUninitializedException;
import com.mitebex.apex.model.config.Configuration;
import com.mitebex.apex.model.engines.settings.EmailEngineSetting;
import com.mitebex.apex.model.engines.settings.EmailEngineSettingElement;
import com.mitebex.apex.model.engines.settings.EngineSetting;

import java.util.Iterator;
import java.util.Properties;

/**
 * Agent running at an engine to manage engine configuration. Holds references to the query facilitator, the query
 * task factory and the device engine.
 */
final class EmailConfigurationAgent extends AbstractConfigurationAgent
{

	/**
	 * Element type that keeps an element out of polling; the type is trimmed and compared ignoring
	 * case.
	 */
	public static final String NONE_TYPE = "NONE";
	private QueryTaskFacilitator queryFacilitator;

	private EmailQueryTaskFactory factory;
	private DeviceEngine deviceEngine;

	/**
	 * Key under which each element is placed in the properties handed to the task factory.
	 */
	private final static String ELEMENT_KEY = decode("");

	// Reverses the XOR applied to the stored string literal.
	private static String decode(String encoded)
	{
		// Each character is XORed with a mask picked by its position modulo 5, cycling through
		// five fixed values, and the result is interned; running the same loop twice gives back
		// the input.
		char[] chars = encoded.toCharArray();
		for (int i = 0; i < chars.length; i++){
			int mask;
			switch (i % 5){
				case 0:
					mask = 104;
					break;
				case 1:
					mask = 70;
					break;
				case 2:
					mask = 18;
					break;
				case 3:
					mask = 28;
					break;
				default:
					mask = 89;
					break;
			}
			chars[i] = (char) (chars[i] ^ mask);
		}
		return new String(chars).intern();
	}

	@Override
	public synchronized void updateEngineSettings(Configuration newConfig)
	{
		ensureValidParameter(newConfig);

		// While stopped, nothing is rebuilt here; start later builds resources and tasks from the
		// current settings.
		if (!isStopped()){
			EmailEngineSetting currentSettings = (EmailEngineSetting) getCurrentSettings();
			// Rebuild the resources when the job limit or the elements change.
			if (currentSettings.isMaxNumOutboundJobChanged(newConfig)
					|| currentSettings.isElementChanged(newConfig)){
				resetResources();
			}
			// A change to the job limit alone leaves the existing query tasks running; only a
			// change to the elements recreates them.
			if (currentSettings.isElementChanged(newConfig)){
				recreateQueryTasks();
			}
		}
	}

	@Override
	public synchronized void start()
	{
		super.start();

		// set up the resources and the query tasks once settings are available.
		EmailEngineSetting currentIntegrationServerConfig = (EmailEngineSetting) getCurrentSettings();
		// With no settings yet, start builds neither resources nor tasks.
		if (null != currentIntegrationServerConfig){
			resetResources();
			recreateQueryTasks();
		}
	}

	@Override
	public synchronized void stop()
	{
		// let the agent be stopped by the default class
		super.stop();
	}

	private void resetResources()
	{
		// With a limit of 4 and 4 resources held, the resources are kept; with 3 held, all are
		// removed and 4 new ones are added. The work pool is reset in either case.
		int count = ((EmailEngineSetting) getCurrentSettings()).getMaxNumOutboundJob();
		if (getResourceManager().getTotalResources() != count){
			getResourceManager().removeAllResource();

			for (int i = 0; i < count; i++){
				Resource r = new Resource();
				getResourceManager().addResource(r);
			}
		}

		// Reset the engine work pool as well.
		resetEngineWorkPool(count);
	}

	@Override
	public EngineSetting createEngineSettings(Configuration config)
	{
		return new EmailEngineSetting(config);
	}

	private void recreateQueryTasks()
	{
		// The timer is recreated before any task is added, so every new task is scheduled on the
		// new timer.
		getQueryFacilitator().recreateTimer();

		EmailEngineSetting setting = (EmailEngineSetting) getCurrentSettings();
		for (Iterator itr = setting.getElementSettings().iterator(); itr.hasNext(); ){
			EmailEngineSettingElement element = (EmailEngineSettingElement) itr.next();
			// This is a skip logic, when integration type is none, do not create query
			if ((element.getType() != null) && element.getType().trim().equalsIgnoreCase(NONE_TYPE))
			{
				// Only a NONE type is skipped; an element with a null type still gets a task.
				continue;
			}

			// Each task gets its own Properties that carries its element under ELEMENT_KEY; the
			// factory is passed null as its second argument.
			Properties p = new Properties();
			p.put(ELEMENT_KEY, element);
			EmailQueryTask task = (EmailQueryTask) getFactory().createTask(getDeviceEngine(), null, p);

			// Each task first runs with no delay and then repeats at its element's poll frequency.
			getQueryFacilitator().addTimer(task, 0L, element.getPollFrquency(), false);
		}
	}

	private QueryTaskFacilitator getQueryFacilitator()
	{
		if (queryFacilitator == null){
			// Thrown when setQueryFacilitator has not been called.
			throw new TelviRoUninitializedException();
		}

		return queryFacilitator;
	}

	public void setQueryFacilitator(QueryTaskFacilitator queryFacilitator)
	{
		this.queryFacilitator = queryFacilitator;
	}

	private EmailQueryTaskFactory getFactory()
	{
		if (factory == null){
			throw new TelviRoUninitializedException();
		}

		return factory;
	}

	public void setQueryFactory(EmailQueryTaskFactory factory)
	{
		this.factory = factory;
	}

	public void setDeviceEngine(DeviceEngine engine)
	{
		this.deviceEngine = engine;
	}

	public DeviceEngine getDeviceEngine()
	{
		if (deviceEngine == null){
			throw new TelviRoUninitializedException();
		}

		return deviceEngine;
	}
}
