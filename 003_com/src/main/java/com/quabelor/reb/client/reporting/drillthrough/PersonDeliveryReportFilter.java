/*
 * Serializable set of criteria for the person delivery report: a delivery status, a list of
 * response strings, the excludeResponded flag and a notification stream filter. The three-argument
 * constructor sets the first three and leaves the stream filter null. The no-argument constructor
 * leaves every reference null and the flag false. Each field has a getter and a setter, and
 * toString prints every field except the stream filter.
 */
package com.quabelor.reb.client.reporting.drillthrough;

import com.quabelor.reb.client.reporting.NotificationStreamFilter;

import java.io.Serializable;
import java.util.List;

public class PersonDeliveryReportFilter implements Serializable {

    private static final long serialVersionUID  = 4244405175781687317L;
    private PersonDeliveryStatus deliveryStatus;
    private List<String>     response;
    private boolean          excludeResponded;
    private NotificationStreamFilter notificationStreamFilter;

    public PersonDeliveryReportFilter(PersonDeliveryStatus deliveryStatus, List<String> response, boolean excludeResponded) {
        super();
        this.deliveryStatus = deliveryStatus;
        // The given list is stored by reference, not copied, so the caller's later changes to it
        // show up here.
        this.response = response;
        this.excludeResponded = excludeResponded;
    }

    public PersonDeliveryReportFilter() {
        super();
    }

    public PersonDeliveryStatus getDeliveryStatus() {
        return deliveryStatus;
    }

    public void setDeliveryStatus(PersonDeliveryStatus deliveryStatus) {
        this.deliveryStatus = deliveryStatus;
    }

    public List<String> getResponse() {
        return response;
    }

    public void setResponse(List<String> response) {
        this.response = response;
    }

    public boolean isExcludeResponded() {
        return excludeResponded;
    }

    public void setExcludeResponded(boolean excludeResponded) {
        this.excludeResponded = excludeResponded;
    }

    public NotificationStreamFilter getNotificationStreamFilter() {
        return notificationStreamFilter;
    }

    public void setNotificationStreamFilter(NotificationStreamFilter notificationStreamFilter) {
        this.notificationStreamFilter = notificationStreamFilter;
    }

    /* (non-Javadoc)
     * @see java.lang.Object#toString()
     */
    public String toString() {
        // Uses labels out of index order: labels[2] comes first, then the status with labels[3],
        // the response list with labels[1] and excludeResponded with labels[0], each on its own
        // line.
        StringBuilder builder = new StringBuilder(labels[2]);
        builder.append(labels[3]).append(deliveryStatus).append("\n");
        builder.append(labels[1]).append(response).append("\n");
        builder.append(labels[0]).append(excludeResponded).append("\n");

        return builder.toString();
    }
    
    private static final String[] labels = {
    	"",
    	"",
    	"",
    	""
    };

}
