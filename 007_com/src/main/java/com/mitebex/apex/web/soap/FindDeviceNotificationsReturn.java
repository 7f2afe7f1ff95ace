/*
 * Holds a status string, a GMT server time text and a device notification list passed in
 * unchanged. The no-arg constructor gives empty strings and a null list, while the other formats
 * the Date and converts the status to a string.
 */
package com.mitebex.apex.web.soap;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

public class FindDeviceNotificationsReturn
{
    /**
     * Only the pattern is static; each call builds its own SimpleDateFormat from it, so no
     * formatter instance, which is not thread-safe, is shared.
     */
    private static String dateFormat = "dd/MM/yyyy h:mm:ss a";
    
    private String status;
    private String serverTimestamp;
    private SoapDeviceNotificationList deviceNotificationList;

   
    public FindDeviceNotificationsReturn()
    {
    	status = "";
    	serverTimestamp = "";
    	deviceNotificationList = null;
    }

    public FindDeviceNotificationsReturn(
            Date serverTimestamp,
            SoapReturnStatus status,
            SoapDeviceNotificationList deviceNotificationList)
    {
        SimpleDateFormat dateFormatter = new SimpleDateFormat(dateFormat);
        TimeZone gmtZone = TimeZone.getTimeZone("GMT");
        dateFormatter.setTimeZone(gmtZone);

        this.serverTimestamp = dateFormatter.format(serverTimestamp);
        // The status must be non-null, since toString is called on it.
        this.status = status.toString();

        this.deviceNotificationList = deviceNotificationList;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public String getServerTimestamp() {
        return serverTimestamp;
    }

    public void setServerTimestamp(String serverTimestamp) {
        this.serverTimestamp = serverTimestamp;
    }

    public SoapDeviceNotificationList getDeviceNotificationList() {
        return deviceNotificationList;
    }

    public void setDeviceNotificationList(SoapDeviceNotificationList deviceNotificationList) {
        this.deviceNotificationList = deviceNotificationList;
    }
  
}
