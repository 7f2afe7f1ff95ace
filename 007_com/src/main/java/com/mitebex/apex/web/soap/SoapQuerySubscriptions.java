/*
 * Wraps an array of SoapQuerySubscription as one value; the array is stored and returned by
 * reference, not copied.
 */
package com.mitebex.apex.web.soap;

public class SoapQuerySubscriptions {

	private SoapQuerySubscription []subscription;
	

	public SoapQuerySubscriptions(SoapQuerySubscription[] subscription) {
	    this.subscription=subscription;
    }


	public SoapQuerySubscription[] getSubscription() {
		return subscription;
	}


	public void setSubscription(SoapQuerySubscription[] subscription) {
		this.subscription = subscription;
	}
	
	
	
}
