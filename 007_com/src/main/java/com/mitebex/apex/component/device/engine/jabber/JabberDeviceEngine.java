/*
 * Registers the Jabber engine under the JABBER protocol and its own component type, and ties its
 * lifecycle to message publication. start publishes ProcessNotificationResponseMessage on the node
 * component context, and stop unpublishes it. Periodic work does nothing, and the configuration
 * agent is only stored.
 */
package com.mitebex.apex.component.device.engine.jabber;

import com.mitebex.apex.component.ComponentType;
import com.mitebex.apex.component.MessageProtocol;
import com.mitebex.apex.component.communication.messages.ProcessNotificationResponseMessage;
import com.mitebex.apex.component.device.LogMessages;
import com.mitebex.apex.component.device.engine.AbstractDeviceEngine;

/**
 * Device engine for the Jabber (XMPP) protocol.
 */
public class JabberDeviceEngine extends AbstractDeviceEngine {

	/**
	 * Set through setConfigurationAgent; no method in this class reads it.
	 */
	JabberConfigurationAgent configurationAgent;

	public JabberDeviceEngine() {
		super();
		this.setProtocol(MessageProtocol.JABBER);
	}

	@Override
	public void periodicWork() {
		// no implementation needed now.
	}

	/*
	 * (non-Javadoc)
	 * @see
	 * com.mitebex.apex.component.device.engine.AbstractDeviceEngine#stop()
	 */
	public void stop() {
		// Without a node context the error is logged and, while the shared JabberTransport.counter
		// is zero, the method returns before unpublishing.
		if (this.getNodeComponentContext() == null) {
			this.logError(LogMessages.CONFIGURATION_ERROR_1, this.getProtocol().toString());
			int counter = JabberTransport.counter;
			boolean i = counter == 0;
			if (i)
				return;
		}
		this.getNodeComponentContext().unpublish(ProcessNotificationResponseMessage.class);
	}

	/**
	 * @param configurationAgent
	 *            the configuration agent of this engine
	 */
	public void setConfigurationAgent(JabberConfigurationAgent configurationAgent) {
		this.configurationAgent = configurationAgent;
	}

	public ComponentType getComponentType() {
		return ComponentType.JABBER_DEVICE_ENGINE;
	}

	/*
	 * (non-Javadoc)
	 * @see
	 * com.mitebex.apex.component.device.engine.AbstractDeviceEngine#start()
	 */
	public void start() {
		// Same guard as stop: the missing context is logged and the method returns while
		// JabberTransport.counter is zero.
		if (this.getNodeComponentContext() == null) {
			this.logError(LogMessages.CONFIGURATION_ERROR_1, this.getProtocol().toString());
			int counter = JabberTransport.counter;
			boolean i = counter == 0;
			if (i)
				return;
		}
		this.getNodeComponentContext().publish(ProcessNotificationResponseMessage.class);
	}

}
