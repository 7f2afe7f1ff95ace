/*
 * Keeps a GSM engine's serial-port resources and polling timers in line with its current
 * GsmEngineSetting. On start, and when updated settings change the elements while running,
 * resetResources stops all timer work and removes every resource. It then adds one serial port per
 * modem, schedules one polling task per modem and resizes the outbound work pool.
 * onResourceCreated gives each new resource its timeout and a fresh GsmSerialPortDriver, and
 * onResourceRemoved closes that driver. The query facilitator, task factory and device engine must
 * be set before start, because their getters throw TelviRoUninitializedException while unset.
 */
package com.mitebex.apex.component.device.engine.gsm;

import com.mitebex.apex.component.device.engine.AbstractSerialPortConfigurationAgent;
import com.mitebex.apex.component.device.engine.DeviceEngine;
import com.mitebex.apex.component.device.engine.QueryTaskFacilitator;
import com.mitebex.apex.component.device.engine.Resource;
import com.mitebex.apex.exceptions.TelviRoUninitializedException;
import com.mitebex.apex.model.config.Configuration;
import com.mitebex.apex.model.engines.settings.EngineSetting;
import com.mitebex.apex.model.engines.settings.GsmEngineSetting;
import com.mitebex.apex.model.engines.settings.GsmModemSetting;

import java.util.Iterator;
import java.util.List;
import java.util.Properties;

final class GsmConfigurationAgent extends AbstractSerialPortConfigurationAgent {

	private DeviceEngine deviceEngine;
	private QueryTaskFacilitator queryFacilitator;
	private GsmInboundTaskFactory factory;
	
	private void resetResources() {

		// stop polling for now, and re-start later
		getQueryFacilitator().stopAllTimerWork();

		// remove all existing resources
		removeAllResources();

		GsmEngineSetting gnsmSetting = (GsmEngineSetting) getCurrentSettings();
		GsmModemSetting[] modemSettings = gnsmSetting.getSettingsArray();
		
		for(int i = 0; i < modemSettings.length; i++) {
			// The session timeout is converted from minutes to seconds (5 becomes 300) and passed
			// as the serial parameter object that onResourceCreated casts back to Integer.
			addSerialPort(modemSettings[i], new Integer(modemSettings[i].getSessionTimeout() * 60));
		}

		// recreate the polling tasks
		if (modemSettings.length > 0) {
			recreateQueryTasks();
		} else {
			// also stop all polling
			getQueryFacilitator().stopAllTimerWork();
		}	
		// The pool is resized on every reset, even when the modem list is unchanged.
		resetEngineWorkPool(gnsmSetting.getMaxNumOutboundJob());
	}
	
	protected void onResourceCreated(
		Resource resource,
		Object serialParamObject
	) {
		// Any non-Integer parameter object fails here with a ClassCastException.
		Integer sessionTimeout = (Integer) serialParamObject;
		resource.addSetting(RS_settingTimeoutInSeconds, sessionTimeout.intValue());
		resource.addSetting(RS_transportDriver, new GsmSerialPortDriver());
	}

	protected void onResourceRemoved(Resource resource) {
		// The null check covers a resource that never received a driver.
		GsmSerialPortDriver portDriver = (GsmSerialPortDriver) resource.getSetting(RS_transportDriver);
		if (portDriver != null)
			portDriver.close();
	}

	public EngineSetting createEngineSettings(Configuration configuration) {
		return new GsmEngineSetting(configuration);
	}

	private void recreateQueryTasks() {
		
		// A fresh timer is created before any task is scheduled on it.
		getQueryFacilitator().recreateTimer();
		
		GsmEngineSetting gsmSetting = (GsmEngineSetting) getCurrentSettings();
		List settings = gsmSetting.getElementSettings();
		Iterator itor = settings.iterator();
		
		while (itor.hasNext()) {
			GsmModemSetting modemSetting = (GsmModemSetting) itor.next();

			Properties taskProperties = new Properties();
			taskProperties.put(RS_settingObj, modemSetting);
			// No resource is bound here; the task later reads the modem setting from its
			// environment under RS_settingObj and checks out its own port.
			GsmInboundTask task = (GsmInboundTask) getQueryFactory().createTask(getDeviceEngine(), null, taskProperties);
			
			// A zero initial delay makes the first poll run at once, then repeat every poll
			// interval.
			getQueryFacilitator().addTimer(task, 0L, modemSetting.getPollInterval(), false);		
		}
	}

	private QueryTaskFacilitator getQueryFacilitator() {
		if (queryFacilitator == null)
			throw new TelviRoUninitializedException();
		else
			return queryFacilitator;
	}

	public void setQueryFacilitator(QueryTaskFacilitator queryFacilitator) {
		this.queryFacilitator = queryFacilitator;
	}

	private GsmInboundTaskFactory getQueryFactory() {
		if (factory == null)
			throw new TelviRoUninitializedException();
		else
			return factory;
	}

	public void setQueryFactory(GsmInboundTaskFactory factory) {
		this.factory = factory;
	}
	
	public void setDeviceEngine(DeviceEngine engine) {
		this.deviceEngine = engine;
	}

	public DeviceEngine getDeviceEngine() {
		if (deviceEngine == null)
			throw new TelviRoUninitializedException();
		return deviceEngine;
	}
	
	public synchronized void updateEngineSettings(Configuration configuration) {
		
		ensureValidParameter(configuration);
		
		GsmEngineSetting oldSetting = (GsmEngineSetting) getCurrentSettings();

		// Nothing is rebuilt while stopped or when the elements are unchanged; a later start
		// rebuilds from whatever getCurrentSettings then returns.
		if (isStopped() == false) {
			if (oldSetting.isElementChanged(configuration)) {
				resetResources();
			}
		}
	}
	
    public synchronized void start() {
        super.start();
        GsmEngineSetting setting = (GsmEngineSetting) getCurrentSettings();
        // On a start before any settings exist, no resources or timers are created.
        if (setting != null)
                resetResources();
    }

    public synchronized void stop() {
        super.stop();

        // Stop also requires the facilitator, so it throws if none was ever set.
        getQueryFacilitator().stopAllTimerWork();
        removeAllResources();
    }
}
