/*
 * Declares storage access for source notifications: a lookup by id, lists by recipient, linked
 * recipient, subscription id, related process or active state, and saving. Some queries return
 * only ids, for a message with a recipient or address list, or for an event.
 */
package com.mitebex.apex.dao;

import com.mitebex.apex.model.Recipient;
import com.mitebex.apex.model.notifications.source.SourceNotification;
import com.mitebex.apex.model.process.TelviRoProcess;

import java.util.Collection;
import java.util.List;

public interface SourceNotificationDAO {

    public SourceNotification getNotification(long notificationId);

    public Collection<SourceNotification> getNotificationsByRecipient(Recipient recipient);

    public void saveOrUpdateNotification(SourceNotification note);

    public List<SourceNotification> getActiveSourceNotifications();

	/**
	 * With no modifier this method is still public, as every interface method is; the same goes
	 * for the next one.
	 */
	List<SourceNotification> getRelatedSourceNotifications(TelviRoProcess telviRoProcess);

	/**
	 * Returns only ids, narrowed to the given addresses for one message id.
	 */
	List<Long> getRelatedRecipientNotificationIds(long messageId, List<String> addresses);

	public List<SourceNotification> getSourceNotificationBySubscriptionId(long id);

	public Collection<SourceNotification> getNotificationsWithLinkedRecipient(Recipient person);

	public List<Long> getRecipientNotificationIds(long messageId, Recipient recipient);

	public List<Long> getSourceNotificationIdsByEventId(long id);
}
