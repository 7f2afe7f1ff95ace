/*
 * Notice that the whole system is shutting down. It is posted immediately and routed only to
 * subscribers whose MESSAGE_BUS_URL matches the message's own.
 */
package com.mitebex.apex.component.communication.messages;

import com.mitebex.foundation.component.communication.MessageBusMessageImpl;
import com.mitebex.foundation.component.communication.RoutingCriteria;
import com.mitebex.foundation.component.communication.RoutingProperty;

/**
 * Sent to the Application Components from the controller to notify that the whole system is shutting down.
 */
public class ShutdownMessage extends MessageBusMessageImpl
{
	/**
	 * Returns 1 on a URL match, where the registration messages return 2, and 0 in every other
	 * case.
	 */
	@Override
	public int scoreSubscriber(
			RoutingCriteria subscriberRoutingCriteria)
	{
		// The null checks come first, so the equals call below always runs on a non-null
		// subscriber URL.
		if ((subscriberRoutingCriteria == null)
				|| (subscriberRoutingCriteria
						.get(RoutingProperty.MESSAGE_BUS_URL) == null)) {
			return 0;
		}

		else if (subscriberRoutingCriteria
				.get(RoutingProperty.MESSAGE_BUS_URL).equals(
						getMessageProperties().get(
								RoutingProperty.MESSAGE_BUS_URL))) {
			return 1;
		}

		return 0;
	}

	@Override
	public boolean isImmediatePost()
	{
		return true;
	}

	/**
	 * Leaves the transient flag alone, unlike ResourceDeregistrationMessage's constructor.
	 */
	public ShutdownMessage()
	{

	}
}
