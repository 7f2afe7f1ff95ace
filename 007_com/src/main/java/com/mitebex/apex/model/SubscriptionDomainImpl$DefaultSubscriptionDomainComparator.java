package com.mitebex.apex.model;

import com.mitebex.foundation.log.LogProxy;

import java.util.Comparator;

public class SubscriptionDomainImpl$DefaultSubscriptionDomainComparator implements Comparator<SubscriptionDomain> {

    /*
     * (non-Javadoc)
     * 
     * @see java.util.Comparator#compare(java.lang.Object,
     *      java.lang.Object)
     */
    public int compare(SubscriptionDomain podoO1, SubscriptionDomain defD2) {

        if (podoO1 == null || defD2 == null) {
            throw new ClassCastException(
                    new LogProxy(SubscriptionDomainImpl$DefaultSubscriptionDomainComparator.class)
                            .logString(LogMessages.INVALID_PER_NULL_COMPARE));
        }
        return podoO1.getName().compareToIgnoreCase(defD2.getName());
    }
}
