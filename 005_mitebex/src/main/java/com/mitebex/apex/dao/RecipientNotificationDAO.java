/*
 * Declares data access for notifications addressed to recipients. It looks them up by id, by
 * recipient, by subscriptions or by search criteria, and saves them. Queries on a source
 * notification return recipients as Strings, split into related, linked, delinked and delivered
 * lists.
 */
package com.mitebex.apex.dao;

import com.mitebex.apex.model.Recipient;
import com.mitebex.apex.model.Subscription;
import com.mitebex.apex.model.notifications.Notification;
import com.mitebex.apex.model.notifications.RecipientNotification;
import com.mitebex.apex.model.notifications.source.SourceNotification;
import com.mitebex.apex.model.search.SearchCriteria;

import java.util.Collection;
import java.util.List;

public interface RecipientNotificationDAO {

    RecipientNotification getNotification(long id);

    Collection<RecipientNotification> getNotificationsByRecipient(Recipient recipient);

    /**
     * Returns only Long ids, where getNotificationsByRecipient returns the notification objects.
     */
    List<Long> getNotificationIdsByRecipient(Recipient recipient);

    Collection<RecipientNotification> getSubscribedNotifications(Collection<Subscription> subscriptions);
    
    void saveOrUpdateNotification(RecipientNotification notification);
    
    /**
     * Ids are matched on a source id and an external key, both Strings.
     */
    List<Long> findRecipientNotificationIds(String sourceId, String externalKey);

    /**
     * Find all the recipients related to the given notification
     */
    List<String> getRelatedRecipients(SourceNotification incidentEvent);

    /**
     * Takes the process as a String and the organization as a primitive long id, and gives a yes
     * or no answer for one recipient.
     */
    boolean isRecipientRelated(String process, long org, Recipient rec);

    List<String> getLinkedRecipients(SourceNotification incidentEvent);

    List<String> getDelinkedRecipients(SourceNotification incidentEvent);

    List<String> getDeliveredRecipients(SourceNotification incidentEvent);

    Collection<RecipientNotification> findNotifications(SearchCriteria criteria);

    List<RecipientNotification> retrieveRelatedNotifications(Recipient recipient);
    
    /**
     * Returns an int count for a parent and an incident notification, both passed as the general
     * Notification type.
     */
    int countActiveChildrenNotifications(final Notification parent,
            final Notification incidentEvent);
}
