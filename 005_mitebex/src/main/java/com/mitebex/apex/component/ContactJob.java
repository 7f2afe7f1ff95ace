/*
 * Carries a single contact session to be processed as a Contact job, together with its one
 * notification id and its cluster id.
 */
package com.mitebex.apex.component;

import com.mitebex.apex.TelviRoObject;
import com.mitebex.apex.exceptions.TelviRoInvalidDataException;
import com.mitebex.apex.model.notifications.ContactSession;

import java.util.ArrayList;
import java.util.List;

public class ContactJob extends TelviRoObject implements Job {
	private ContactSession contactSession;
	private Long notificationId;
	private long clusterId;

	public ContactSession getContactSession() {
		return contactSession;
	}

	public void setContactSession(ContactSession contactSession) {
		this.contactSession = contactSession;
	}

	public Long getNotificationId() {
		return notificationId;
	}

	public void setNotificationId(Long notificationId) {
		this.notificationId = notificationId;
	}

	public JobType getType() {
		return JobType.Contact;
	}

	/**
	 * The session is the only required field; the notification id may still be null.
	 */
	public void checkData() throws TelviRoInvalidDataException {
		if (getContactSession() == null){
            throw new TelviRoInvalidDataException(logString(LogMessages.INVALID_CONTACT));
        }
	}

	public long getClusterId() {
		return clusterId;
	}

	public void setClusterId(long clusterId) {
		this.clusterId = clusterId;
	}

	/**
	 * Builds a new one-element list on each call, so adding to it does not change the job; the
	 * element is null when no id was set.
	 */
	public List<Long> getNotificationIds() {
		List<Long> notificationIds = new ArrayList<Long>();
		notificationIds.add(getNotificationId());
		return notificationIds;
	}
}
