/*
 * Contract of a subscription form: the predicates and subscriptions of an organization, the
 * defaults its subscriptions start from, and flags that suppress each override a subscription may
 * carry. Those overrides are timeframe, group escalation, notification delay, device severity,
 * device delays and device names. getRelatedSubscriptions picks the subscriptions an event
 * concerns.
 */
package com.mitebex.apex.model;

import com.mitebex.apex.access.AdministrativeGroup;

import com.mitebex.apex.model.devices.OrgDeviceName;
import com.mitebex.apex.model.event.Event;
import com.mitebex.apex.model.location.Organization;
import java.util.Collection;
import java.util.List;
import java.util.Set;

public interface SubscriptionDomain extends PredicateContainer {
    long getId();
    Collection<Subscription> getRelatedSubscriptions(Event event);
    Collection<Predicate> getPredicates();
    Collection<Subscription> getSubscriptions();
    EventDomain getEventDomain();
    void setIsDeleted(boolean deleted);
    String getName();
    Organization getOrganization();
    boolean getOverrideTimeframeDefault();
    boolean getIgnoreDeviceDelaysDefault();
    boolean getOverrideDeviceSeverityDefault();
    boolean isManaged();
    boolean hasPredicates();
    /**
     * Predicates can be fetched by numeric id or, through getPredicateByName, by name;
     * getSubscription takes its id as a string.
     */
    Predicate getPredicate(long id);
    boolean hasManageSubscriptionPermission(Person person);
    void setEventDomain(EventDomain eventDomain);
    Subscription getSubscription(String id);
    List<String> getAllAvailableDeviceTypes();
    boolean isTimeframeSuppressed();
    boolean isGroupEscalationSuppressed();
    boolean isNotificationDelaySuppressed();
    boolean isOverrideDeviceSeveritySuppressed();
    boolean isOverrideTimeframeSuppressed();
    boolean isIgnoreDeviceDelaysSuppressed();
    Set<OrgDeviceName> getSuppressedDeviceNames();
    Predicate getPredicateByName(String name);
    List<String> getActions();
    boolean isSelfManaged();
    Collection<AdministrativeGroup> getAdminGroups();
}
