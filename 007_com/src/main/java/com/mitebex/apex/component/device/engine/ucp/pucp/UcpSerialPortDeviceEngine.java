/*
 * Serial-port UCP device engine that marks itself with the PUCP protocol and component type. On
 * start it publishes ProcessNotificationResponseMessage on its node context, and on stop it
 * unpublishes it.
 */
package com.mitebex.apex.component.device.engine.ucp.pucp;

import com.mitebex.apex.component.ComponentType;
import com.mitebex.apex.component.MessageProtocol;
import com.mitebex.apex.component.communication.messages.ProcessNotificationResponseMessage;
import com.mitebex.apex.component.device.LogMessages;
import com.mitebex.apex.component.device.engine.AbstractDeviceEngine;

/**
 * The device engine of the UCP engine on serial ports (ComponentType PUCP_DEVICE_ENGINE), after UcpSocketDeviceEngine.
 */
public class UcpSerialPortDeviceEngine extends AbstractDeviceEngine {

    public UcpSerialPortDeviceEngine() {
        super();
        setProtocol(MessageProtocol.PUCP);
    }

	@Override
	public void periodicWork() {
	}

	@Override
	public ComponentType getComponentType() {
		return ComponentType.PUCP_DEVICE_ENGINE;
	}

	@Override
	public void start() {
		// Without a node context the engine logs a configuration error and publishes nothing, and
		// a later stop logs the same error again.
		if (getNodeComponentContext() == null) {
			logError(LogMessages.DE_CONFIGURATION_ERROR);
			return;
		}
        getNodeComponentContext().publish(ProcessNotificationResponseMessage.class);
	}

	@Override
	public void stop() {
		if (getNodeComponentContext() == null) {
            logError(LogMessages.DE_CONFIGURATION_ERROR);
        } else {
            getNodeComponentContext().unpublish(ProcessNotificationResponseMessage.class);
        }
	}
}
