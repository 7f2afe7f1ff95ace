/*
 * Holds two Recipient references, the recipient and the subscriber, and derives null-tolerant
 * views of the recipient's id, display name and category. Both references are registered for
 * equality and required-field checks through the inherited list builders. The default comparator
 * orders pairs by recipient display name, ignoring case.
 */
package com.mitebex.apex.model;

import com.mitebex.apex.TelviRoObject;

import java.util.Comparator;
import java.util.List;
import com.mitebex.foundation.log.LogProxy;

public class SubscriptionRecipientImpl extends TelviRoObject implements
        SubscriptionRecipient {

    private Recipient recipient;

    private Recipient subscriber;

    /**
     * default constructor
     */
    public SubscriptionRecipientImpl() {

    }

    /**
     * Convenience constructor.
     * 
     * @param myRecipient
     * @param mySubscriber
     */
    public SubscriptionRecipientImpl(Recipient myRecipient,
            Recipient mySubscriber) {
        this.recipient = myRecipient;
        this.subscriber = mySubscriber;
    }

    public Recipient getRecipient() {

        return recipient;
    }

    /**
     * @return the recipientId
     */
    public long getRecipientId() {
        // Falls back to 0 when no recipient is set, so an unset recipient reads the same as one
        // whose id is 0.
        long recipientId = 0l;
        if (getRecipient() != null) {
            recipientId = getRecipient().getId();
        }
        return recipientId;
    }

    /**
     * @return the recipientName
     */
    public String getRecipientName() {
        // Falls back to an empty string when no recipient is set, so such a pair sorts before any
        // named recipient under the default comparator.
        String recipientName = "";
        if (getRecipient() != null) {
            recipientName = getRecipient().getDisplayName();
        }

        return recipientName;
    }

    /**
     * @return the category
     */
    public RecipientCategory getRecipientCategory() {

        // Stays null when no recipient is set, unlike the id and name, which have fallback values.
        RecipientCategory category = null;

        if (getRecipient() != null) {
            category = getRecipient().getCategory();
        }

        return category;
    }

    public void setRecipient(Recipient recipient) {

        this.recipient = recipient;
    }

    public Recipient getSubscriber() {

        return subscriber;
    }

    public void setSubscriber(Recipient subscriber) {

        this.subscriber = subscriber;
    }

    public List<Object> registerMyEquates() {

        return createEquatesList(new Object[] { getRecipient(), getSubscriber() });
    }

    public List<Object> registerRequired() {

        return createRequiredList(new Object[] { getRecipient(), getSubscriber() });
    }

    public static Comparator<SubscriptionRecipient> getDefaultComparator() {

        return new DefaultSubscriptionRecipientComparator();

    }

public static class DefaultSubscriptionRecipientComparator implements Comparator<SubscriptionRecipient> {

    /*
     * (non-Javadoc)
     * 
     * @see java.util.Comparator#compare(java.lang.Object,
     *      java.lang.Object)
     */
    public int compare(SubscriptionRecipient srecO1, SubscriptionRecipient srecD2) {

        // Null arguments raise ClassCastException rather than NullPointerException, with its
        // message built through LogProxy.
        if (srecO1 == null || srecD2 == null) {
            throw new ClassCastException(
                    new LogProxy(DefaultSubscriptionRecipientComparator.class)
                            .logString(LogMessages.INVALID_PER_NULL_COMPARE));
        }
        // Case is ignored, so "alice" against "Bob" gives a negative result and alice sorts first.
        return srecO1.getRecipientName().compareToIgnoreCase(srecD2.getRecipientName());
    }
}
}
