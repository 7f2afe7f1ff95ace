package com.mitebex.apex.component.device.engine.smtppop;

import com.mitebex.apex.component.ComponentType;
import com.mitebex.apex.component.MessageProtocol;
import com.mitebex.apex.component.communication.messages.ProcessNotificationResponseMessage;
import com.mitebex.apex.component.device.LogMessages;
import com.mitebex.apex.component.device.engine.AbstractDeviceEngine;

/**
 * Overrides base default class for to provide specific implementation of the engine. The engine plays an important role
 * in the device component.
 */
public class EmailDeviceEngine extends AbstractDeviceEngine
{
	public EmailDeviceEngine()
	{
		setProtocol(MessageProtocol.SMTP);
	}

	/**
	 * {@inheritDoc} Unpublish the <code>ProcessNotificationResponseMessage</code>
	 */
	@Override
	public void stop()
	{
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
		// publish common messages
		if (getNodeComponentContext() == null){
			logError(LogMessages.DE_CONFIGURATION_ERROR);
			return;
		}

		getNodeComponentContext().publish(ProcessNotificationResponseMessage.class);
	}

	@Override
	public void periodicWork() {}

	/**
	 * @see Component#getComponentType()
	 */
	@Override
	public ComponentType getComponentType()
	{
		return ComponentType.SMTP_DEVICE_ENGINE;
	}
}
