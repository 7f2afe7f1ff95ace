package com.mitebex.apex.model;

import com.mitebex.foundation.log.LogProxy;

import java.util.Comparator;

/**
 * Sorts Subscriptions according to their names.
 */
public class SubscriptionImpl$SubscriptionNameComparator
implements Comparator<Subscription>
{
	/**
	 * Tests two incoming Subscription names to see which should be sorted first.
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
			LogProxy logProxy = new LogProxy(SubscriptionImpl$SubscriptionNameComparator.class);
			throw new ClassCastException(logProxy.logString(LogMessages.INVALID_PER_NULL_COMPARE, new Object[0]));
		}
		Subscription subscription1 = inObject1;
		// Compare the two Subscription names together, use the String compareTo method.
		return subscription1.getName().compareTo(inObject2.getName());

	}	/* end "compare" method */
}	/* end "SubscriptionNameComparator" class */
