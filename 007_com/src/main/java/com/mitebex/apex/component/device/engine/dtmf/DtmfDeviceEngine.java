/*
 * Tags itself with the DTMF protocol when constructed. On start it publishes
 * ProcessNotificationResponseMessage through the node component context, and on stop it
 * unpublishes it. Both log a configuration error and return without acting when no context is set.
 */
package com.mitebex.apex.component.device.engine.dtmf;

import com.mitebex.apex.component.ComponentType;
import com.mitebex.apex.component.MessageProtocol;
import com.mitebex.apex.component.communication.messages.ProcessNotificationResponseMessage;
import com.mitebex.apex.component.device.LogMessages;
import com.mitebex.apex.component.device.engine.AbstractDeviceEngine;

public class DtmfDeviceEngine extends AbstractDeviceEngine {
	DtmfConfigurationAgent configurationAgent;
	
	public DtmfDeviceEngine() {
		// Setting the protocol here lets the error paths in start and stop name it.
		setProtocol(MessageProtocol.DTMF);
	}
	
	public void periodicWork() {
		// DO nothing
	}
	
	public void stop() {
		if(getNodeComponentContext() == null) {
			logError(LogMessages.CONFIGURATION_ERROR_1, new Object[] { getProtocol().toString()});
			return;
		}
		getNodeComponentContext().unpublish(ProcessNotificationResponseMessage.class);
	}	
	
	public void setConfigurationAgent(DtmfConfigurationAgent agent) {
		this.configurationAgent = agent;
	}
	
	public ComponentType getComponentType() {
		return ComponentType.DTMF_DEVICE_ENGINE;
	}
	
	public void start() {
		if(getNodeComponentContext() == null) {
			logError(LogMessages.CONFIGURATION_ERROR_1, new Object[] { getProtocol().toString() });
			return;
		}
		getNodeComponentContext().publish(ProcessNotificationResponseMessage.class);
	}
}
