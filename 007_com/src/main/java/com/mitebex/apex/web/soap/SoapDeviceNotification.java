/*
 * Turns one device notification into a SOAP reply item: it copies the device's name, reduces the
 * notification state and delivery status to one status word, and wraps the reply, if there is one,
 * in a response list. The constructor does all the work by calling translateStatus and the
 * setters, so a finished object needs no further calls.
 */
package com.mitebex.apex.web.soap;

import com.mitebex.apex.model.notifications.DeliveryStatus;
import com.mitebex.apex.model.notifications.device.DeviceNotification;
import com.mitebex.apex.model.notifications.device.DeviceNotificationState;

public class SoapDeviceNotification {
    private String              name;
    private String              status;
    ResponseList[] responseList;
    
    public SoapDeviceNotification(DeviceNotification deviceNotification) {
        setName(deviceNotification.getDevice().getName());
        setStatus(translateStatus(deviceNotification));
        // With no reply the list is an empty array rather than null, so readers can loop over it
        // without a null check; with a reply it holds exactly one entry.
        if (deviceNotification.getReply() != null) {
            ResponseList[] list = new ResponseList[1];
            list[0] = new ResponseList(deviceNotification);
            setResponseList(list);
        } else {
            ResponseList[] list = new ResponseList[0];
            setResponseList(list);
       }
    }


    /**
     * The checks run top to bottom and the first match wins. For example, PROCESSING with delivery
     * status DELIVERED skips the PROCESSING branch and yields "DELIVERED", while PROCESSING with
     * any other status yields "PROCESSING".
     */
    private String translateStatus(DeviceNotification deviceNotification) {
        DeviceNotificationState state = deviceNotification.getState();
        DeliveryStatus status = deviceNotification.getDeliveryStatus();
        
        // Plain CREATED is tested first, so only the combined CREATED_ states reach the SUSPENDED
        // group below.
        if (state == DeviceNotificationState.CREATED) {
            return "CREATED";
        } else if (state == DeviceNotificationState.SUSPENDED
                || state == DeviceNotificationState.INACTIVE
                || state == DeviceNotificationState.INACTIVE_SUSPEND
                || state == DeviceNotificationState.CREATED_SUSPEND
                || state == DeviceNotificationState.CREATED_INACTIVE
                || state == DeviceNotificationState.CREATED_INACTIVE_SUSPEND) {
            return "SUSPENDED";
        } else if (state == DeviceNotificationState.PROCESSING && status != DeliveryStatus.DELIVERED) {
            return "PROCESSING";
        } else if (state == DeviceNotificationState.DELIVERED
                || (state == DeviceNotificationState.PROCESSING && status == DeliveryStatus.DELIVERED)) {
            return "DELIVERED";
        } else if (state == DeviceNotificationState.DELINKED
                || state == DeviceNotificationState.RECIPIENT_DELETED) {
            return "DELINKED";
        } else {
            // Any state not listed above, or a null state, becomes the empty string, not null.
            return "";
        }
    }

    /**
     * @param name
     *            the name to set
     */
    public void setName(String name) {
        this.name = name;
    }

    /**
     * @return the name
     */
    public String getName() {
        return name;
    }

    /**
     * @param status
     *            the status to set
     */
    public void setStatus(String status) {
        this.status = status;
    }

    /**
     * @return the status
     */
    public String getStatus() {
        return status;
    }

    public void setResponseList(ResponseList[] responseList) {
        this.responseList = responseList;
    }

    public ResponseList[] getResponseList() {
        return responseList;
    }

}
