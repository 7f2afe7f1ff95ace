/*
 * Health message signalling that the message queue threshold was exceeded; it holds no data and
 * returns an empty amplifying-info array.
 */
package com.mitebex.apex.component.communication.messages;

import com.mitebex.apex.component.monitor.health.HealthNotificationType;

public class MessageQueueThresholdExceededMessage extends SystemHealthMessage {
	
	public MessageQueueThresholdExceededMessage() {
		super(HealthNotificationType.MESSAGE_QUEUE_THRESHOLD_EXCEEDED);
		
	}

	@Override
	public String[] getAmplifyingInfo() {
		return new String [] {};
	}

}
