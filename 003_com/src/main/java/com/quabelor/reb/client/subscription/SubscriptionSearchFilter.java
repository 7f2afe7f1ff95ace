/*
 * Carries the subscription list's search criteria to whatever runs the search. It only stores
 * values and does no filtering or parsing itself, so the empty-field and "target|device" rules are
 * kept by the code that reads it. Every field starts null except subscriberNames, which starts as
 * an empty list.
 */
package com.quabelor.reb.client.subscription;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * The search fields of the subscription list. Empty fields do not filter. A subscriber name of
 * the form "target|device" searches for a device subscriber.
 */
public class SubscriptionSearchFilter implements Serializable
{
    private static final long serialVersionUID = -6700574549717806402L;

    private String subscriptionName;
    private String subscriptionDomainName;
    private String subscriptionType;
    private String managerName;
    private String ownerName;
    private String subscriptionDesc;
    /**
     * Starts empty rather than null, so callers can add names straight away; setSubscriberNames
     * can still replace it with null.
     */
    private List<String> subscriberNames = new ArrayList<String>();

    public SubscriptionSearchFilter()
    {
    }

    public String getSubscriptionName()
    {
        return subscriptionName;
    }

    public void setSubscriptionName(String subscriptionName)
    {
        this.subscriptionName = subscriptionName;
    }

    public String getSubscriptionDomainName()
    {
        return subscriptionDomainName;
    }

    public void setSubscriptionDomainName(String subscriptionDomainName)
    {
        this.subscriptionDomainName = subscriptionDomainName;
    }

    /**
     * "true" or "false": whether the subscription is assigned.
     */
    public String getSubscriptionType()
    {
        // Being a string, it can also be null or empty, which by the rule above means no filter on
        // assignment.
        return subscriptionType;
    }

    public void setSubscriptionType(String subscriptionType)
    {
        this.subscriptionType = subscriptionType;
    }

    public String getManagerName()
    {
        return managerName;
    }

    public void setManagerName(String managerName)
    {
        this.managerName = managerName;
    }

    public String getOwnerName()
    {
        return ownerName;
    }

    public void setOwnerName(String ownerName)
    {
        this.ownerName = ownerName;
    }

    public String getSubscriptionDesc()
    {
        return subscriptionDesc;
    }

    public void setSubscriptionDesc(String subscriptionDesc)
    {
        this.subscriptionDesc = subscriptionDesc;
    }

    public List<String> getSubscriberNames()
    {
        // Returns the live list, not a copy, so changes made through it change the filter.
        return subscriberNames;
    }

    public void setSubscriberNames(List<String> subscriberNames)
    {
        // Stores the given list itself, so later changes to the caller's list show up in the
        // filter.
        this.subscriberNames = subscriberNames;
    }
}
