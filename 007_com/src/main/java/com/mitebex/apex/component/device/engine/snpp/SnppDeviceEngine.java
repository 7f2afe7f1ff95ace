/*
 * SNPP device engine that publishes process-notification response messages on start and
 * unpublishes them on stop, and does no periodic work.
 */
package com.mitebex.apex.component.device.engine.snpp;

import com.mitebex.apex.component.ComponentType;
import com.mitebex.apex.component.MessageProtocol;
import com.mitebex.apex.component.communication.messages.ProcessNotificationResponseMessage;
import com.mitebex.apex.component.device.LogMessages;
import com.mitebex.apex.component.device.engine.AbstractDeviceEngine;

public final class SnppDeviceEngine extends AbstractDeviceEngine
{
	public SnppDeviceEngine()
	{
		setProtocol(MessageProtocol.SNPP);
	}

	public void periodicWork()
	{
		return;
	}

	public void stop()
	{
		// With no node component context, it logs a configuration error and returns early only
		// while SnppResourceManager.counter is zero.
		if (getNodeComponentContext() == null)
		{
			logError(LogMessages.DE_CONFIGURATION_ERROR, new Object[0]);
			if (SnppResourceManager.counter == 0)
				return;
		}
		getNodeComponentContext().unpublish(ProcessNotificationResponseMessage.class);
	}

	public ComponentType getComponentType()
	{
		return ComponentType.SNPP_DEVICE_ENGINE;
	}

	public void start()
	{
		if (getNodeComponentContext() == null)
		{
			logError(LogMessages.DE_CONFIGURATION_ERROR, new Object[0]);
			if (SnppResourceManager.counter == 0)
				return;
		}
		// Pairs with the unpublish in stop, which removes this same message type.
		getNodeComponentContext().publish(ProcessNotificationResponseMessage.class);
	}
}
