package com.mitebex.apex.component.notification.response;

import com.mitebex.apex.component.communication.messages.ProcessNotificationResponseMessage;
import com.mitebex.apex.component.node.NodeComponent;

public interface NotificationResponseProcessor extends NodeComponent
{
	/**
	 * Update the state of the system based on an received update about an alarm points delivery status.
	 * 
	 * @param processNotificationResponseMessage
	 * 		  The update about a notification status
	 */
	public void update(ProcessNotificationResponseMessage processNotificationResponseMessage);
}
