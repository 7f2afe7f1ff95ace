/*
 * Wraps an array of detailed person notification beans so that a lookup response can carry them as
 * one list.
 */
package com.mitebex.apex.web.soap;

public class SoapFindDetailedPersonNotificationList {
	public SoapFindDetailedPersonNotification []detailedPersonNotification;

	public SoapFindDetailedPersonNotification[] getDetailedPersonNotification() {
		return detailedPersonNotification;
	}

	public void setDetailedPersonNotification(
			SoapFindDetailedPersonNotification[] detailedPersonNotification) {
		this.detailedPersonNotification = detailedPersonNotification;
	}
	
	
}
