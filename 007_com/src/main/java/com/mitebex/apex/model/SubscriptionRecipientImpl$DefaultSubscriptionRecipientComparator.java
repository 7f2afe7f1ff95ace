package com.mitebex.apex.model;

import com.mitebex.foundation.log.LogProxy;

import java.util.Comparator;

public class SubscriptionRecipientImpl$DefaultSubscriptionRecipientComparator implements Comparator<SubscriptionRecipient> {

    /*
     * (non-Javadoc)
     * 
     * @see java.util.Comparator#compare(java.lang.Object,
     *      java.lang.Object)
     */
    public int compare(SubscriptionRecipient srecO1, SubscriptionRecipient srecD2) {

        if (srecO1 == null || srecD2 == null) {
            throw new ClassCastException(
                    new LogProxy(SubscriptionRecipientImpl$DefaultSubscriptionRecipientComparator.class)
                            .logString(LogMessages.INVALID_PER_NULL_COMPARE));
        }
        return srecO1.getRecipientName().compareToIgnoreCase(srecD2.getRecipientName());
    }
}
