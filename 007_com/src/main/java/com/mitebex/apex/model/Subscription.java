/*
 * Contract of a subscription: a named set of predicate values, its recipients and managers, and
 * its own overrides of device names, escalation, timeframes, delays and severities. It belongs to
 * a subscription domain and an event domain. isRelated decides whether an event concerns it.
 * Deletion goes through an isDeleted flag rather than removal.
 */
package com.mitebex.apex.model;

import com.mitebex.apex.model.devices.OrgDeviceName;
import com.mitebex.apex.model.event.Event;
import com.mitebex.apex.model.time.SubscriptionTimeframe;
import java.util.Collection;
import java.util.Set;

public interface Subscription {
    /**
     * Looks up the value held for one predicate; getPredicateValues returns all of them as a set.
     */
    PredicateValue getPredicateValue(Predicate inPredicate);
    void addPredicateValue(PredicateValue inPredicateValue);
    Set<PredicateValue> getPredicateValues();
    long getId();
    String getName();
    String getSubscriptionDomainName();
    EventDomain getEventDomain();
    String getEventDomainName();
    Set<SubscriptionRecipient> getRecipients();
    SubscriptionDomain getSubscriptionDomain();
    long getNotificationDelay();
    Set<OrgDeviceName> getDeviceNameOverrides();
    String getEscalationOverride();
    boolean isOverrideDeviceTimeframes();
    boolean isIgnoreDeviceDelays();
    boolean isOverrideDeviceSeverities();
    SubscriptionTimeframe getTimeFrame();
    void setIsDeleted(boolean inIsDeleted);
    /**
     * Removes by a numeric recipient id, while removeRecipients takes its ids as strings.
     */
    void removeRecipient(long inRecipientId);
    Set<Person> getManagers();
    boolean isRelated(Event inEvent);
    void setTimeFrame(SubscriptionTimeframe inTimeFrame);
    void setEscalationOverride(String inOverrideId);
    void addDeviceNameOverride(OrgDeviceName inDeviceName);
    void setIgnoreDeviceDelays(boolean inIgnoreDeviceDelays);
    void setOverrideDeviceSeverities(boolean inOverrideDeviceSeverities);
    void setOverrideDeviceTimeframes(boolean inOverideDeviceTimeframes);
    /**
     * Starts an empty predicate value list, which addPredicateValue then fills.
     */
    void createEmptyPredicateValueList();
    void removeRecipients(Collection<String> inRecipientIds);
    void purgeAllSubscribers();
    void addRecipient(SubscriptionRecipient inSubRecipient);
    void setDeviceNameOverrides(Set<OrgDeviceName> inDeviceNames);
    void setManagers(Set<Person> inEmployees);
    void setRecipients(Set<SubscriptionRecipient> inRecipients);
    void setName(String inName);
    void setNotificationDelay(long inNotificationDelay);
    void purgeDeviceNameOverrides();
    Collection<Predicate> getPredicates();
    boolean getIsDeleted();
}
