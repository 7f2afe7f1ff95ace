/*
 * Holds the device names a subscription domain offers. It links to the domain only by its numeric
 * id, not by a reference.
 */
package com.mitebex.apex.model;

import java.util.HashSet;
import java.util.Set;

/**
 * The devices a subscription form (subscription domain) offers: the names of the devices that
 * subscribers of the form may choose.
 */
public class SubscriptionFormDeviceFilter
{
    private long id;
    private long subscriptionDomainId;
    /**
     * Starts as an empty HashSet, so names are unique and unordered. getDeviceNames returns this
     * set itself, so changes made through it stay. The setter replaces the set, null included.
     */
    private Set<String> deviceNames = new HashSet<String>();

    public SubscriptionFormDeviceFilter()
    {
    }

    public SubscriptionFormDeviceFilter(long subscriptionDomainId)
    {
        this.subscriptionDomainId = subscriptionDomainId;
    }

    public long getId()
    {
        return id;
    }

    public void setId(long id)
    {
        this.id = id;
    }

    public long getSubscriptionDomainId()
    {
        return subscriptionDomainId;
    }

    public void setSubscriptionDomainId(long subscriptionDomainId)
    {
        this.subscriptionDomainId = subscriptionDomainId;
    }

    public Set<String> getDeviceNames()
    {
        return deviceNames;
    }

    public void setDeviceNames(Set<String> deviceNames)
    {
        this.deviceNames = deviceNames;
    }
}
