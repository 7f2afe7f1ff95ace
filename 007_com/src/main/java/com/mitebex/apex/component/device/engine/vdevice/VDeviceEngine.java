package com.mitebex.apex.component.device.engine.vdevice;

import com.mitebex.apex.component.ComponentType;
import com.mitebex.apex.component.MessageProtocol;
import com.mitebex.apex.component.communication.messages.ProcessNotificationResponseMessage;
import com.mitebex.apex.component.device.LogMessages;
import com.mitebex.apex.component.device.engine.AbstractDeviceEngine;
import com.mitebex.apex.exceptions.TelviRoUninitializedException;

/**
 * The implementation class for the VDevice Engine. 
 * 
 */
public class VDeviceEngine extends AbstractDeviceEngine {
	VDeviceExternalConnector externalConnector;
	Process guiProcess;
	VDeviceConfigurationAgent configurationAgent;
	
	public VDeviceEngine() {
		super();
		setProtocol(MessageProtocol.VDEVICE);
	}

	/**
	 * Start publishing ProcessNotificationResponseMessages. 
	 * <p>
	 * We call publish on the {@link ProcessNotificationResponseMessage} so that
	 * we can start receiving work. Nothing is published when there is no
	 * node component context.
	 */
	@Override
	public void start() {
		if (getNodeComponentContext() == null) {
			logError(LogMessages.DE_CONFIGURATION_ERROR);
			return;
		}

		getNodeComponentContext().publish(ProcessNotificationResponseMessage.class);
	}

	/**
	 * Shuts down the external connector and unpublishes the
	 * {@link ProcessNotificationResponseMessage} so that we stop receiving work.
	 */
	@Override
	public void stop() {
		getExternalConnector().shutdown();
		if (getNodeComponentContext() == null) {
			logError(LogMessages.DE_CONFIGURATION_ERROR);
			return;
		}
		
		getNodeComponentContext().unpublish(ProcessNotificationResponseMessage.class);
	}

	@Override
	public void periodicWork() {
	}

	/**
	 * Get the external connector.
	 * 
	 * @return the external connector
	 */
	public VDeviceExternalConnector getExternalConnector() {
		return externalConnector;
	}

	/**
	 * Set the external connector.
	 */
	public void setExternalConnector(VDeviceExternalConnector externalConnector) {
		this.externalConnector = externalConnector;
	}

	/**
	 * @param configurationAgent the configurationAgent to set
	 */
	public void setConfigurationAgent(
			VDeviceConfigurationAgent configurationAgent) {
		this.configurationAgent = configurationAgent;
	}

	/**
	 * @return the configurationAgent
	 */
	public VDeviceConfigurationAgent getConfigurationAgent() {
		if (this.configurationAgent == null) {
			throw new TelviRoUninitializedException();
		}
		return this.configurationAgent;
	}

	@Override
	public ComponentType getComponentType() {
		return ComponentType.VDEVICE_DEVICE_ENGINE;
	}
}
