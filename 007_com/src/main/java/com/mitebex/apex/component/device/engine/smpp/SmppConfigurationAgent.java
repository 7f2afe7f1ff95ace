package com.mitebex.apex.component.device.engine.smpp;

import com.mitebex.apex.component.device.engine.AbstractConfigurationAgent;
import com.mitebex.apex.component.device.engine.DeviceEngine;
import com.mitebex.apex.component.device.engine.EngineTask;
import com.mitebex.apex.component.device.engine.InboundTaskFacilitator;
import com.mitebex.apex.component.device.engine.Resource;
import com.mitebex.apex.exceptions.TelviRoUninitializedException;
import com.mitebex.apex.model.config.Configuration;
import com.mitebex.apex.model.engines.settings.EngineSetting;
import com.mitebex.apex.model.engines.settings.SmppEngineSetting;
import com.mitebex.apex.model.engines.settings.SmppServerSetting;

import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

/**
 * Smpp configuration agent Responsibility: 1. Read configuration settings 2. Create resources 3.
 * Create task for each resource 4. rebuild engine environment based on configuration settings
 * 
 * Collaborator: 1. Tranport Engine 2. Device Engine
 * 
 */
final class SmppConfigurationAgent extends AbstractConfigurationAgent {

	/**
	 * Number of SMPP connections per server
	 */
	private int numberConnections;

	List<SmppServerSetting> localSettings = new ArrayList<SmppServerSetting>();

	private SmppInboundTaskFactory inboundFactory;

	private DeviceEngine deviceEngine;

	private InboundTaskFacilitator inboundFacilitator;

	/**
	 * Resource setting keys, stored in encoded form
	 */
	private static final String[] SETTING_KEYS = { decode(""), decode("") };

	/**
	 * Update configuration settings
	 * 
	 */
	// Interface Synchronized method
	public synchronized void updateEngineSettings(Configuration conf) {
		ensureValidParameter(conf);
		SmppEngineSetting currentSettings = (SmppEngineSetting) getCurrentSettings();
		if (!isStopped() && currentSettings.isElementChanged(conf))
			resetEngineSettings();
	}

	/**
	 * Start the SMPP transport agent Update all the resources based on the
	 * configuration settings
	 * 
	 */
	// Interface Synchronized method
	public synchronized void start() {
		super.start();
		// If engine settings exist
		if ((SmppEngineSetting) getCurrentSettings() != null)
			resetEngineSettings();
	}

	/**
	 * Stop the SMPP transport agent
	 * 
	 */
	// Interface Synchronized method
	public synchronized void stop() {
		super.stop();
	}

	/**
	 * Reset engine environment based on configuration settings It is called by
	 * "updateEngineSettings(..) or start(..)", so this function is private.
	 * 
	 */
	private void resetEngineSettings() {

		SmppEngineSetting currentSettings = (SmppEngineSetting) getCurrentSettings();

		List<SmppServerSetting> serverSettings = currentSettings
				.getServerSettings();

		// Remove all the resources in resource manger
		getResourceManager().removeAllResource();

		// Also clear local settings
		int maxInterval = 0;
		synchronized (this) {
			getLocalSettings().clear();
			for (SmppServerSetting serverSetting : serverSettings) {
				// Add server setting
				getLocalSettings().add(serverSetting);

				// Set inbound polling interval that is MAX polling interval
				// among all serves
				if (maxInterval < serverSetting.getPollInterval())
					maxInterval = serverSetting.getPollInterval();
			}

			// Update number of SMPP connections
			((SmppDeviceEngine) getDeviceEngine())
					.setNumberConnections(getNumberConnections());
		}

		// Recreate inbound tasks
		recreateInboundTasks(maxInterval * 1000);

		// Recreate work pool based on new number of connections
		resetEngineWorkPool(getNumberConnections());

	}

	/**
	 * Factory to create configuration setting object
	 * 
	 */
	public EngineSetting createEngineSettings(Configuration conf) {
		return new SmppEngineSetting(conf);
	}

	/**
	 * Recreate inbound tasks
	 * 
	 * 1. Stop all current inbound tasks 2. Create resources for each server
	 * 3. Create inbound task for each resource
	 * 
	 */
	private void recreateInboundTasks(int interval) {
		// Stop the inbound facilitator
		getInboundFacilitator().stopAllTasks(interval);

		// Recreate resources and task for each server
		for (SmppServerSetting setting : getLocalSettings()) {

			for (int i = 0; i < getNumberConnections(); i++) {

				EngineTask inboundTask = null;
				if (setting.getMode() == SmppServerSetting.MODE_TRANS_RECEIVE_TOGETHER)
					inboundTask = createSmppFullDuplexModeInboundTask(setting);
				else
					inboundTask = createSmppHalfDuplexModeInboundTask(setting);

				getInboundFacilitator().submit(inboundTask);
			}
		}
	}

	/*
	 * Create inbound task for half duplex mode
	 */
	private EngineTask createSmppHalfDuplexModeInboundTask(
			SmppServerSetting serverSetting) {
		Properties prop = new Properties();

		Resource resource = new Resource();
		resource.addSetting(SETTING_KEYS[1],
				serverSetting);
		resource.addSetting(SETTING_KEYS[0],
				serverSetting.getSessionTimeout());
		getResourceManager().addResource(resource);

		resource = new Resource();
		resource.addSetting(SETTING_KEYS[1],
				serverSetting);
		resource.addSetting(SETTING_KEYS[0],
				serverSetting.getSessionTimeout());
		return getInboundFactory().createTask(getDeviceEngine(), resource, prop);
	}

	/*
	 * Create inbound task for full duplex mode
	 */
	private EngineTask createSmppFullDuplexModeInboundTask(
			SmppServerSetting serverSetting) {
		Properties prop = new Properties();

		Resource resource = new Resource();
		resource.addSetting(SETTING_KEYS[1],
				serverSetting);
		resource.addSetting(SETTING_KEYS[0],
				serverSetting.getSessionTimeout());
		getResourceManager().addResource(resource);

		return getInboundFactory().createTask(getDeviceEngine(), resource, prop);
	}

	/*
	 * Return inbound facilitator
	 */
	private InboundTaskFacilitator getInboundFacilitator() {
		if (inboundFacilitator == null)
			throw new TelviRoUninitializedException();
		return inboundFacilitator;
	}

	/*
	 * Set inbound facilitator
	 */
	public void setInboundFacilitator(
			InboundTaskFacilitator inboundFacilitator) {
		this.inboundFacilitator = inboundFacilitator;
	}

	/*
	 * Return inbound task factory
	 */
	public SmppInboundTaskFactory getInboundFactory() {
		if (inboundFactory == null)
			throw new TelviRoUninitializedException();
		return inboundFactory;
	}

	/*
	 * Set inbound task factory
	 */
	public void setInboundFactory(SmppInboundTaskFactory inboundFactory) {
		this.inboundFactory = inboundFactory;
	}

	/*
	 * Set Device engine
	 */
	public void setDeviceEngine(DeviceEngine deviceEngine) {
		this.deviceEngine = deviceEngine;
	}

	/*
	 * Return Device engine
	 */
	public DeviceEngine getDeviceEngine() {
		if (deviceEngine == null)
			throw new TelviRoUninitializedException();
		return deviceEngine;
	}

	/**
	 * Local copy of the SMPP server settings
	 * 
	 */
	public synchronized List<SmppServerSetting> getLocalSettings() {
		return localSettings;
	}

	public int getNumberConnections() {
		return numberConnections;
	}

	public void setNumberConnections(int numberConnections) {
		this.numberConnections = numberConnections;
	}

	/*
	 * Decode a string stored in encoded form
	 */
	private static String decode(String encoded) {
		int[] key = { 105, 114, 125, 81, 62 };
		char[] chars = encoded.toCharArray();
		for (int i = 0; i < chars.length; i++)
			chars[i] ^= key[i % 5];
		return new String(chars).intern();
	}

}
