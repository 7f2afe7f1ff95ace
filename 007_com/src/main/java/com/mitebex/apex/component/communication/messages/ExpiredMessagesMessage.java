/*
 * Health message for expired message bus messages; it carries no data, so its amplifying info is
 * an empty array.
 */
package com.mitebex.apex.component.communication.messages;

import com.mitebex.apex.component.monitor.health.HealthNotificationType;

public class ExpiredMessagesMessage extends SystemHealthMessage {

	public ExpiredMessagesMessage() {
		super(HealthNotificationType.EXPIRED_MESSAGE_BUS_MESSAGES);
		
	}

	@Override
	public String[] getAmplifyingInfo() {
		return new String[] {};
	}

	
}
