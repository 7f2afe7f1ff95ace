/*
 * Carries two strings, a subscription identifier and a subscription domain name. Each one is null
 * until its setter is called.
 */
package com.mitebex.apex.web.soap;

public class DeleteSubscriptionSearchCriteria {
	
    /**
     * Held as a String here, whereas AddSubscriptionReturn exposes the subscription identifier as
     * a long.
     */
    String subscriptionIdentifier;
    String subscriptionDomainName;
    
    
    public String getSubscriptionDomainName() {
        return subscriptionDomainName;
    }
    public void setSubscriptionDomainName(String subscriptionDomainName) {
        this.subscriptionDomainName = subscriptionDomainName;
    }
    public String getSubscriptionIdentifier() {
        return subscriptionIdentifier;
    }
    public void setSubscriptionIdentifier(String subscriptionIdentifier) {
        this.subscriptionIdentifier = subscriptionIdentifier;
    }
}
