/*
 * Holds the result of a detailed person notification lookup: a status text, a server timestamp
 * formatted as GMT text, and the notification list object. The no-argument constructor sets both
 * strings to empty and the list to null. The three-argument constructor formats the date and
 * stores the status through its toString result.
 */
package com.mitebex.apex.web.soap;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

public class FindDetailedPersonNotificationsReturn {
    
    /**
     * The pattern puts the day before the month and uses a 12-hour clock with an AM/PM marker, so
     * readers must not parse these strings as month-first or 24-hour times.
     */
    private static String dateFormat="dd/MM/yyyy h:mm:ss a";

    private String status;

    private String serverTimestamp;

    private SoapFindDetailedPersonNotificationList detailedPersonNotificationList;

    public FindDetailedPersonNotificationsReturn() {
        this.status = "";
        this.serverTimestamp = "";
        // The list starts null here, so callers must check for null before using it.
        this.setDetailedPersonNotificationList(null);
    }

	public FindDetailedPersonNotificationsReturn(Date serverTimestamp, SoapReturnStatus status, SoapFindDetailedPersonNotificationList detailedPersonNotificationList) {
		// set the server's timestamp		
		SimpleDateFormat formatter = new SimpleDateFormat(dateFormat);
		// Fixing the zone to GMT keeps the text the same whatever default zone the server has.
		formatter.setTimeZone(TimeZone.getTimeZone("GMT"));
		// The Date must not be null, because format throws on null, and the status must not be
		// null either.
		this.serverTimestamp = formatter.format(serverTimestamp);

		// set success/error status
		this.status = status.toString();

		// set detailed person notification list
		this.setDetailedPersonNotificationList(detailedPersonNotificationList);
	}

	/**
     * @return the status
     */
    public String getStatus() {
        return status;
    }

    /**
     * @param status the status to set
     */
    public void setStatus(String status) {
        this.status = status;
    }

    /**
     * @return the serverTimestamp
     */
    public String getServerTimestamp() {
        return serverTimestamp;
    }

    /**
     * @param serverTimestamp the serverTimestamp to set
     */
    public void setServerTimestamp(String serverTimestamp) {
        this.serverTimestamp = serverTimestamp;
    }

    /**
     * @param detailedPersonNotificationList the detailedPersonNotificationList to set
     */
    public void setDetailedPersonNotificationList(SoapFindDetailedPersonNotificationList detailedPersonNotificationList) {
        this.detailedPersonNotificationList = detailedPersonNotificationList;
    }

    /**
     * @return the detailedPersonNotificationList
     */
    public SoapFindDetailedPersonNotificationList getDetailedPersonNotificationList() {
        return detailedPersonNotificationList;
    }
}
