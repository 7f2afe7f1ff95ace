/*
 * A serializable bean carrying two independent switches: a flag for direct notifications and a set
 * of subscription domain ids.
 */
package com.quabelor.reb.client.reporting;

import java.io.Serializable;
import java.util.HashSet;
import java.util.Set;

/**
 * Which notification streams of an event a report counts: the notifications sent directly, and
 * those sent to subscribers of the given subscription domains. By default only the direct ones.
 */
public class NotificationStreamFilter implements Serializable {

    private static final long serialVersionUID = 1362208461906536297L;

    /**
     * True from the start, and independent of the domain set: both may be on, or both off.
     */
    private boolean includeDirectNotification = true;
    private Set<Long> subscriptionDomainIds = new HashSet<Long>();

    public NotificationStreamFilter() {
        super();
    }

    public boolean isIncludeDirectNotification() {
        return includeDirectNotification;
    }

    public void setIncludeDirectNotification(boolean includeDirectNotification) {
        this.includeDirectNotification = includeDirectNotification;
    }

    public Set<Long> getSubscriptionDomainIds() {
        return subscriptionDomainIds;
    }

    /**
     * Accepts null; hasSubscriptionDomains treats null the same as an empty set.
     */
    public void setSubscriptionDomainIds(Set<Long> subscriptionDomainIds) {
        this.subscriptionDomainIds = subscriptionDomainIds;
    }

    public boolean hasSubscriptionDomains() {
        // Returns false for null as well as for an empty set, so callers need not check for null
        // themselves.
        return subscriptionDomainIds != null && !subscriptionDomainIds.isEmpty();
    }
}
