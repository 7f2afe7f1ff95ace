/*
 * Builds the find-subscriptions reply from a subscription domain. The server time is rendered as a
 * day-first, 12-hour GMT string and the status enum is stored as text. The domain is converted
 * into a SubscriptionList only when one is supplied.
 */
package com.mitebex.apex.web.soap;

import com.mitebex.apex.model.SubscriptionDomain;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

public class FindSubscriptionsReturn {
    private String status;
    String serverTimestamp;
    private SubscriptionList subscriptionList;
    public FindSubscriptionsReturn(Date serverTimestamp, SoapReturnStatus status,SubscriptionDomain subDomain ) {
        SimpleDateFormat df = new SimpleDateFormat("dd/MM/yyyy h:mm:ss a");
        df.setTimeZone(TimeZone.getTimeZone("GMT"));
        
        this.serverTimestamp = df.format(serverTimestamp);
        this.status = status.toString();
        // With no domain the list field stays null, so getSubscriptionList returns null rather
        // than an empty list unless a caller sets one.
        if(subDomain != null) {
            this.setSubscriptionList(new SubscriptionList(subDomain));
        }
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public String getStatus() {
        return status;
    }
    public void setSubscriptionList(SubscriptionList subscriptionList) {
        this.subscriptionList = subscriptionList;
    }

    public SubscriptionList getSubscriptionList() {
        return subscriptionList;
    }

    public String getServerTimestamp() {
        return serverTimestamp;
    }

    public void setServerTimestamp(String serverTimestamp) {
        this.serverTimestamp = serverTimestamp;
    }
    

}
