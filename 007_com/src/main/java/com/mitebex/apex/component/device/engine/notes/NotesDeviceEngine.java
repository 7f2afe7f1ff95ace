/*
 * Device engine for the Notes protocol: the constructor sets the NOTES message protocol, start
 * publishes ProcessNotificationResponseMessage on the node component context and stop unpublishes
 * it. Both only log a configuration error when no context is attached, so the context must be set
 * before start has any effect. periodicWork does nothing.
 */
package com.mitebex.apex.component.device.engine.notes;

import com.mitebex.apex.component.ComponentType;
import com.mitebex.apex.component.MessageProtocol;
import com.mitebex.apex.component.communication.messages.ProcessNotificationResponseMessage;
import com.mitebex.apex.component.device.LogMessages;
import com.mitebex.apex.component.device.engine.AbstractDeviceEngine;

/**
 * The device engine of the Notes engine (ComponentType NOTES_DEVICE_ENGINE), after EmailDeviceEngine.
 */
public class NotesDeviceEngine extends AbstractDeviceEngine
{
	public NotesDeviceEngine()
	{
		setProtocol(MessageProtocol.NOTES);
	}

	/**
	 * {@inheritDoc} Unpublish the <code>ProcessNotificationResponseMessage</code>
	 */
	@Override
	public void stop()
	{
		// With no context there is nothing to unpublish from, so stop logs and returns instead of
		// throwing a NullPointerException.
		if (getNodeComponentContext() == null){
			logError(LogMessages.DE_CONFIGURATION_ERROR);
			return;
		}

		getNodeComponentContext().unpublish(ProcessNotificationResponseMessage.class);
	}

	/**
	 * {@inheritDoc} Publish the <code>ProcessNotificationResponseMessage</code>
	 */
	@Override
	public void start()
	{
		if (getNodeComponentContext() == null){
			logError(LogMessages.DE_CONFIGURATION_ERROR);
			return;
		}

		getNodeComponentContext().publish(ProcessNotificationResponseMessage.class);
	}

	@Override
	public void periodicWork() {}

	@Override
	public ComponentType getComponentType()
	{
		return ComponentType.NOTES_DEVICE_ENGINE;
	}
}
