/*
 * Holds a status string, a GMT server time text and a person notification list passed in
 * unchanged. The no-arg constructor sets empty strings and a null list, while the other formats
 * the Date and converts the status to a string.
 */
package com.mitebex.apex.web.soap;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

public class FindPersonNotificationsReturn
{
    /**
     * Only the pattern is static; each call builds its own SimpleDateFormat, so no formatter
     * instance, which is not thread-safe, is shared across calls.
     */
    private static String dateFormat = "dd/MM/yyyy h:mm:ss a";
    
    private String status;
    private String serverTimestamp;
    private SoapPersonNotificationList personNotificationList;

   
    public FindPersonNotificationsReturn()
    {
    	status = "";
    	serverTimestamp = "";
    	personNotificationList = null;
    }

    public FindPersonNotificationsReturn(
            Date serverTimestamp,
            SoapReturnStatus status,
            SoapPersonNotificationList personNotificationList)
    {
        SimpleDateFormat dateFormatter = new SimpleDateFormat(dateFormat);
        TimeZone gmtZone = TimeZone.getTimeZone("GMT");
        dateFormatter.setTimeZone(gmtZone);

        this.serverTimestamp = dateFormatter.format(serverTimestamp);
        // The status argument must be non-null because toString is called on it, and this
        // parameter shadows the status field.
        this.status = status.toString();

        this.personNotificationList = personNotificationList;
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

    public SoapPersonNotificationList getPersonNotificationList() {
        return personNotificationList;
    }

    public void setPersonNotificationList(SoapPersonNotificationList personNotificationList) {
        this.personNotificationList = personNotificationList;
    }
  
}
