/*
 * Builds a subscription query reply. The constructor formats the server time as GMT text in
 * day/month/year 12-hour form and keeps the status as a string. It then converts each Subscription
 * into a SoapQuerySubscription and wraps the resulting array in a SoapQuerySubscriptions holder,
 * which the getters and setters expose.
 */
package com.mitebex.apex.web.soap;

import com.mitebex.apex.model.Subscription;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;

public class QuerySubscriptionReturn {

	private String status;
	String serverTimestamp;
	private SoapQuerySubscriptions subscriptionList;
	

	public QuerySubscriptionReturn(Date serverTimestamp,
			SoapReturnStatus status, List<Subscription> subscriptionList) {
		SimpleDateFormat sdf = new SimpleDateFormat(
				"dd/MM/yyyy h:mm:ss a");
		sdf.setTimeZone(TimeZone.getTimeZone("GMT"));
		this.serverTimestamp = sdf.format(serverTimestamp);
		this.status = status.toString();
		
		// A null subscription list is treated as empty, so the constructor still stores a holder,
		// here with a zero-length array.
		ArrayList<SoapQuerySubscription> subscriptionArray = new ArrayList<SoapQuerySubscription>();
		
		if (subscriptionList != null) {
			for (Subscription subscription: subscriptionList) {
				SoapQuerySubscription sub = new SoapQuerySubscription(subscription);
				subscriptionArray.add(sub);
			}	
		}
		
		// The zero-length array only fixes the element type; toArray allocates a new array of the
		// needed size.
		SoapQuerySubscription [] s = new SoapQuerySubscription[0];
		this.setSubscriptionList(new SoapQuerySubscriptions(subscriptionArray.toArray(s)));
	}

	public String getServerTimestamp() {
		return serverTimestamp;
	}

	public void setServerTimestamp(String serverTimestamp) {
		this.serverTimestamp = serverTimestamp;
	}

	public String getStatus() {
		return status;
	}

	public void setStatus(String status) {
		this.status = status;
	}

	public SoapQuerySubscriptions getSubscriptionList() {
		return subscriptionList;
	}

	public void setSubscriptionList(SoapQuerySubscriptions subscriptionList) {
		this.subscriptionList = subscriptionList;
	}
	
}
