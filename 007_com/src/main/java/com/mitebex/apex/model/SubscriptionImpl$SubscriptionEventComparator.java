package com.mitebex.apex.model;

import com.mitebex.foundation.log.LogProxy;

import java.util.Comparator;

/**
 * Sorts Subscriptions according to their event domain names.
 */
public class SubscriptionImpl$SubscriptionEventComparator
implements Comparator<Subscription>
{
	/**
	 * Compares two Subscription Event Domains together to see which should be sorted first.
	 * @param inObject1 The first Subscription to be compared.
	 * @param inObject2	The second Subscription to be compared.
	 * @return int	The subscription comparison.
	 * @throws ClassCastException	One of the objects is null.
	 */
	public int compare(Subscription inObject1, Subscription inObject2)
	{
		// Check to see if an incoming object is null
		if (inObject1 == null
		|| inObject2 == null)
		{
			LogProxy logProxy = new LogProxy(SubscriptionImpl$SubscriptionEventComparator.class);
			throw new ClassCastException(logProxy.logString(LogMessages.INVALID_PER_NULL_COMPARE, new Object[0]));
		}
		// Compare the two Subscription Event Domain names by means of the String compareTo method.
		return inObject1.getEventDomainName().compareTo(inObject2.getEventDomainName());
	}	/* end "compare" method */
}	/* end "SubscriptionEventComparator" class */
