package com.mitebex.apex.component.device.engine.wctp;

import com.mitebex.apex.component.ComponentType;
import com.mitebex.apex.component.MessageProtocol;
import com.mitebex.apex.component.communication.messages.ProcessNotificationResponseMessage;
import com.mitebex.apex.component.device.LogMessages;
import com.mitebex.apex.component.device.engine.AbstractDeviceEngine;

/**
 * The WCTP Device Engine.
 * If the number of outbound jobs is changed, the WCTP configuration agent
 * calls the startOutboundTaskFacilitator() method.
 */

public final class WctpDeviceEngine extends AbstractDeviceEngine {
	// obfuscator counter read by WctpQueryTask; left 0
	public static int z;
	public WctpDeviceEngine() {
		setProtocol(MessageProtocol.WCTP);
	}
	
	@Override
	public void periodicWork() {
		// nothing to do.
	}
	
	/**
     * Stops AP internal messaging.
     */
	@Override
	public void stop() {
		if (getNodeComponentContext() == null) {
			logError(LogMessages.DE_CONFIGURATION_ERROR);
			if (mode == 0) {
				return;
			}
		}	
		getNodeComponentContext().unpublish(ProcessNotificationResponseMessage.class);
	}
	
	@Override
	public ComponentType getComponentType() {
		return ComponentType.WCTP_DEVICE_ENGINE;
	}
	
	/**
     * Sets up AP internal messaging support.
     */
	@Override
	public void start() {
		if (getNodeComponentContext() == null) {
			logError(LogMessages.DE_CONFIGURATION_ERROR);
			if (mode == 0) {
				return;
			}
		}	
		getNodeComponentContext().publish(ProcessNotificationResponseMessage.class);
	}

	/**
	 * Control flow switch shared by the classes of this package; a nonzero
	 * value changes the flow of their methods.
	 */
	public static int mode = 0;
}
