/*
 * Holds the subscription domain string supplied with a subscription search request.
 */
package com.mitebex.apex.web.soap;

public class SubscriptionSearchParameters {
	String subscriptionDomain;

	public void setSubscriptionDomain(String subscriptionDomain) {
		this.subscriptionDomain = subscriptionDomain;
	}
	

	public String getSubscriptionDomain() {
		return subscriptionDomain;
	}
}
