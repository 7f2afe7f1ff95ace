package com.mitebex.apex.component.device.engine.vdevice;

import com.mitebex.apex.component.device.engine.AbstractConfigurationAgent;
import com.mitebex.apex.component.device.engine.DeviceEngine;
import com.mitebex.apex.component.device.engine.EngineTask;
import com.mitebex.apex.component.device.engine.InboundTaskFacilitator;
import com.mitebex.apex.component.device.engine.Resource;
import com.mitebex.apex.model.config.Configuration;
import com.mitebex.apex.model.engines.settings.EngineSetting;
import com.mitebex.apex.model.engines.settings.VDeviceEngineSetting;

import java.util.Properties;

public class VDeviceConfigurationAgent extends AbstractConfigurationAgent {

	private static final long DEFAULT_STOP_TASK_TIMEOUT = 1000;

	private DeviceEngine deviceEngine;
	
	private VDeviceConnectionTaskFactory factory;
	private InboundTaskFacilitator connectionFacilitator;
	
	private InboundTaskFacilitator inboundFacilitator;
	private VDeviceInboundTaskFactory inboundFactory;

	/**
	 * Update the VDevice engine settings
	 */
	@Override
	synchronized public void updateEngineSettings(Configuration configuration) {
		ensureValidParameter(configuration);

		VDeviceEngineSetting setting = (VDeviceEngineSetting) getCurrentSettings();

		if (!isStopped()) {

			// update the outbound tasks
			if (setting.isMaxNumOutboundJobChanged(configuration))
				startOutboundTaskFacilitator();

			// restart the connection task
			if (setting.isPortChanged(configuration))
				startConnectionTaskFacilitator();
		}

	}

	/**
	 * Start the Configuration Agent
	 */
	@Override
	synchronized public void start() {
		super.start();

		VDeviceEngineSetting setting = (VDeviceEngineSetting) getCurrentSettings();
		if (setting != null) {

			startOutboundTaskFacilitator();
			startConnectionTaskFacilitator();

		}
	}

	/**
	 * Stop the Configuration Agent
	 */
	@Override
	synchronized public void stop() {
		super.stop();
	}

	/**
	 * Start the outbound task facilitator 
	 */
	private void startOutboundTaskFacilitator() {
		int maxNumOutboundJob = ((VDeviceEngineSetting) getCurrentSettings())
				.getMaxNumOutboundJob();

		Resource resource;

		if (getResourceManager().getTotalResources() != maxNumOutboundJob) {
			// remove all existing resources and readd them if the numbers has changed
			getResourceManager().removeAllResource();

			for (int y = 0; y < maxNumOutboundJob; y++) {
				resource = new Resource();
				getResourceManager().addResource(resource);
			}
		}
		
		// reset thread pool
		resetEngineWorkPool(maxNumOutboundJob * 2);
		setMaxConcurrentThread(maxNumOutboundJob);
	}

	/**
	 * Start and submit the vdevice connection task
	 */
	private void startConnectionTaskFacilitator() {
		VDeviceEngineSetting setting = (VDeviceEngineSetting) getCurrentSettings();

		// stop any running connection tasks
		getConnectionFacilitator().stopAllTasks(DEFAULT_STOP_TASK_TIMEOUT);

		// setup the properties
		Properties properties = new Properties();
		properties.put(propertyKeys[2], setting);
		properties.put(propertyKeys[1], this.getInboundFactory());
		properties.put(propertyKeys[0], this.getInboundFacilitator());
		
		EngineTask connectionTask = getFactory().createTask(getDeviceEngine(), null, properties);
		
		// submit the work
		getConnectionFacilitator().submit(connectionTask);
	}
	
	/**
	 * @return the deviceEngine
	 */
	public DeviceEngine getDeviceEngine() {
		return deviceEngine;
	}
	
	@Override
	public EngineSetting createEngineSettings(Configuration configuration) {
		return new VDeviceEngineSetting(configuration);
	}

	/**
	 * @return the connectionFacilitator
	 */
	public InboundTaskFacilitator getConnectionFacilitator() {
		return connectionFacilitator;
	}

	/**
	 * @param connectionFacilitator the connectionFacilitator to set
	 */
	public void setConnectionFacilitator(
			InboundTaskFacilitator connectionFacilitator) {
		this.connectionFacilitator = connectionFacilitator;
	}

	/**
	 * @return the factory
	 */
	public VDeviceConnectionTaskFactory getFactory() {
		return factory;
	}

	/**
	 * @param factory the factory to set
	 */
	public void setFactory(VDeviceConnectionTaskFactory factory) {
		this.factory = factory;
	}

	/**
	 * @param deviceEngine the deviceEngine to set
	 */
	public void setDeviceEngine(DeviceEngine deviceEngine) {
		this.deviceEngine = deviceEngine;
	}

	/**
	 * @return the inboundFactory
	 */
	public VDeviceInboundTaskFactory getInboundFactory() {
		return inboundFactory;
	}

	/**
	 * @param inboundFactory the inboundFactory to set
	 */
	public void setInboundFactory(VDeviceInboundTaskFactory inboundFactory) {
		this.inboundFactory = inboundFactory;
	}

	/**
	 * @return the inboundFacilitator
	 */
	public InboundTaskFacilitator getInboundFacilitator() {
		return inboundFacilitator;
	}

	/**
	 * @param inboundFacilitator the inboundFacilitator to set
	 */
	public void setInboundFacilitator(InboundTaskFacilitator inboundFacilitator) {
		this.inboundFacilitator = inboundFacilitator;
	}

	/**
	 * Keys of the connection task environment, decoded at class load
	 */
	private static final String[] propertyKeys = { decodeKey(""), decodeKey(""), decodeKey("") };

	/**
	 * Decodes an XOR-encoded string
	 */
	private static String decodeKey(String encoded) {
		char[] chars = encoded.toCharArray();
		for (int i = 0; i < chars.length; i++) {
			int key;
			switch (i % 5) {
			case 0:
				key = 121;
				break;
			case 1:
				key = 75;
				break;
			case 2:
				key = 54;
				break;
			case 3:
				key = 61;
				break;
			default:
				key = 55;
				break;
			}
			chars[i] = (char) (chars[i] ^ key);
		}
		return new String(chars).intern();
	}
}
