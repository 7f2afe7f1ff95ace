/*
 * Converts every subscription of a subscription domain into a SoapSubscription, keeping the
 * collection's iteration order, and exposes them as an array; a domain with no subscriptions
 * yields an empty array.
 */
package com.mitebex.apex.web.soap;

import com.mitebex.apex.model.Subscription;
import com.mitebex.apex.model.SubscriptionDomain;

import java.util.ArrayList;
import java.util.Collection;

public class SubscriptionList {
	
	private SoapSubscription [] subscription;
	
	public SubscriptionList(SubscriptionDomain subDomain){
		Collection<Subscription> subscriptions = subDomain.getSubscriptions();
		Collection<SoapSubscription> soapSubscriptions = new ArrayList<SoapSubscription>();
		for (Subscription sub: subscriptions){
			soapSubscriptions.add(new SoapSubscription(sub));
		}
		// The empty array only sets the element type for toArray.
		SoapSubscription [] s = new SoapSubscription[0];
		setSubscription(soapSubscriptions.toArray(s));
		
	}

	public void setSubscription(SoapSubscription[] subscription) {
		this.subscription = subscription;
	}

	public SoapSubscription[] getSubscription() {
		return subscription;
	}

}
