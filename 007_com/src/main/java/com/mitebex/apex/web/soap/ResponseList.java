/*
 * Collects the replies that recipients gave to notifications as an array of
 * SoapNotificationResponse. The constructor starts from one notification and addResponse appends
 * more, rebuilding the array each time.
 */
package com.mitebex.apex.web.soap;

import com.mitebex.apex.model.notifications.RecipientNotification;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;

/**
 * Soap object for the list of replies 
 * given to recipient notifications
 *
 */
public class ResponseList {
	SoapNotificationResponse [] response;
	
	public ResponseList(RecipientNotification notification) {
		ArrayList<SoapNotificationResponse> personNotifications = new ArrayList<SoapNotificationResponse>();
		String responseChoice = notification.getReply();
		Date responseTime = notification.getReplyTime();
		// A notification without reply text adds nothing, so the array can be empty but the
		// constructor never leaves it null.
		if (responseChoice != null) {
			personNotifications.add(new SoapNotificationResponse(responseChoice, responseTime));
		}
		
		SoapNotificationResponse [] p = new SoapNotificationResponse[0];
		setResponse(personNotifications.toArray(p));
	}

	public void setResponse(SoapNotificationResponse [] notification) {
		this.response = notification;
	}
	
	public SoapNotificationResponse [] getResponse() {
		return response;
	}
	
	/**
	 * Copies the current array into a list, appends the new reply if there is one, and replaces
	 * the field with a fresh array. Two replied notifications give a two-element array in call
	 * order.
	 */
	public void addResponse(RecipientNotification recipNotification) {
		ArrayList<SoapNotificationResponse> responses = new ArrayList<SoapNotificationResponse>();
		if (response != null) {
			responses.addAll(Arrays.asList(response));
		}
		String responseChoice = recipNotification.getReply();
		Date responseTime = recipNotification.getReplyTime();
		if (responseChoice != null) {
			responses.add(new SoapNotificationResponse(responseChoice, responseTime));
		}
		SoapNotificationResponse [] p = new SoapNotificationResponse[0];
		setResponse(responses.toArray(p));
	}
}
