/*
 * Pairs a recipient with a subscriber recipient on a subscription, and exposes the recipient's
 * category, id and name.
 */
package com.mitebex.apex.model;

public interface SubscriptionRecipient {
    Recipient getRecipient();
    Recipient getSubscriber();
    RecipientCategory getRecipientCategory();
    long getRecipientId();
    void setSubscriber(Recipient subscriber);
    void setRecipient(Recipient recipient);
    String getRecipientName();
}
