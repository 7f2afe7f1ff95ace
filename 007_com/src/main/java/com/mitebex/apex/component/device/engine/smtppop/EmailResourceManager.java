package com.mitebex.apex.component.device.engine.smtppop;

import com.mitebex.apex.component.MessageProtocol;
import com.mitebex.apex.component.device.engine.ResourceManager;

/**
 * Email resource manager.
 */
final class EmailResourceManager extends ResourceManager
{
	/**
	 * Default constructor for the email resource manager.
	 */
	public EmailResourceManager()
	{
		setProtocol(MessageProtocol.SMTP);
	}
}
