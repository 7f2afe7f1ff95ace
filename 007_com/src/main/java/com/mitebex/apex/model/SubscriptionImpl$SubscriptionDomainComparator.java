package com.mitebex.apex.model;

import com.mitebex.foundation.log.LogProxy;

import java.util.Comparator;

/**
 * Sorts Subscriptions according to their SubscriptionDomain names.
 */
public class SubscriptionImpl$SubscriptionDomainComparator
implements Comparator<Subscription>
{
	/**
	 * Tests two incoming Subscription domain names to see which should be sorted first.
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
			LogProxy logProxy = new LogProxy(SubscriptionImpl$SubscriptionDomainComparator.class);
			throw new ClassCastException(logProxy.logString(LogMessages.INVALID_PER_NULL_COMPARE, new Object[0]));
		}
		// Compare the two SubscriptionDomain names together, use the String compareTo method.
		return inObject1.getSubscriptionDomain().getName()
										.compareTo(inObject2
											.getSubscriptionDomain().getName());
	}	/* end "compare" method */
}	/* end "SubscriptionDomainComparator" class */
