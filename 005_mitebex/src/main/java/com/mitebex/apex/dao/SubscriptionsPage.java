/*
 * Holds a page of subscriptions and recipients as two separate lists, with setters for each, plus
 * the page count and the total count.
 */
package com.mitebex.apex.dao;

import com.mitebex.apex.model.Recipient;
import com.mitebex.apex.model.Subscription;
import java.util.List;

/**
 * One page of subscriptions, with the recipient of each row when the query returned one.
 */
public interface SubscriptionsPage {

    List<Subscription> getSubscriptions();

    void setSubscriptions(List<Subscription> subscriptions);

    List<Recipient> getRecipients();

    void setRecipients(List<Recipient> recipients);

    int getNumberOfPages();

    void setNumberOfPages(int numberOfPages);

    int getNumberOfSubscriptions();

    void setNumberOfSubscriptions(int totalSubscriptions);
}
