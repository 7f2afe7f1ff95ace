package com.mitebex.apex.model;

import com.mitebex.apex.access.AdministrativeGroup;
import com.mitebex.apex.model.devices.OrgDeviceName;
import com.mitebex.apex.model.event.Event;
import com.mitebex.apex.model.location.Organization;
import com.mitebex.foundation.utility.StringUtility;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;
import com.mitebex.foundation.log.LogProxy;

public class SubscriptionDomainImpl extends PredicateContainerImpl implements
        SubscriptionDomain {

    private long id;

    private String name;

    private Organization organization;

    private String description;

    private String customPageUrl;

    private EventDomain eventDomain;

    private boolean fyi;

    private boolean selfManaged;

    private boolean managed;

    // -1 marks a domain that is not deleted, see setIsDeleted
    private Long deletedId=-1L;

    private List<String> actions;

    private Collection<AdministrativeGroup> adminGroups;

    private Collection<Subscription> subscriptions;

    // suppression flags
    private boolean timeframeSuppressed;

    private boolean groupEscalationSuppressed;

    private boolean notificationDelaySuppressed;

    private boolean overrideTimeframeSuppressed;

    private boolean ignoreDeviceDelaysSuppressed;

    private boolean overrideDeviceSeveritySuppressed;

    // suppression defaults
    private boolean overrideTimeframeDefault;

    private boolean ignoreDeviceDelaysDefault;

    private boolean overrideDeviceSeverityDefault;

    private Set<OrgDeviceName> suppressedDeviceNames;

    // field labels used for length checks, stored encoded
    private static final String[] MESSAGES = { decode(""), decode(""),
            decode(""), decode("") };

    /**
     * Decodes a stored label by XOR with a repeating five-value key.
     */
    private static String decode(String encoded) {
        char[] chars = encoded.toCharArray();
        for (int i = 0; i < chars.length; i++) {
            int key;
            switch (i % 5) {
                case 0:
                    key = 20;
                    break;
                case 1:
                    key = 59;
                    break;
                case 2:
                    key = 48;
                    break;
                case 3:
                    key = 100;
                    break;
                default:
                    key = 80;
                    break;
            }
            chars[i] = (char) (chars[i] ^ key);
        }
        return new String(chars).intern();
    }

    /**
     * @return the id
     */
    public long getId() {
        return id;
    }

    /**
     * @param id
     *            the id to set
     */
    public void setId(long id) {
        this.id = id;
    }

    public void setName(String newName) {
        checkLength(MESSAGES[2], newName, null, 100);

        name = newName;
    }

    public String getName() {
        return name;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        checkLength(MESSAGES[3], description, null, 250);

        this.description = description;
    }

    public String getCustomPageUrl() {
        return customPageUrl;
    }

    public void setCustomPageUrl(String customPageUrl) {
        checkLength(MESSAGES[0], customPageUrl, null, 250);
        this.customPageUrl = customPageUrl;
    }

    /**
     * Returns the organization this subscriptionDomain belongs too
     * 
     * @return
     * @uml.property name="organization"
     */
    public Organization getOrganization() {

        return organization;
    }

    /**
     * Sets the organization this subscriptionDomain belongs too
     * 
     * @uml.property name="organization"
     */
    public void setOrganization(Organization organization) {

        this.organization = organization;
    }

    /*
     * (non-Javadoc)
     * 
     * @see java.lang.Comparable#compareTo(java.lang.Object)
     */
    public int compareTo(Object comparedTo) {

        return this.getName().compareToIgnoreCase(
                ((SubscriptionDomain) comparedTo).getName());
    }

    /**
     * Returns the list of predicates available for use by a subscription
     * 
     * @return
     */
    public Collection<Predicate> getAvailablePredicates() {

        Collection<Predicate> availablePredicates = new TreeSet<Predicate>();

        // add all and then remove chosen
        for (Iterator<Predicate> i = getEventDomain().getPredicates()
                .iterator(); i.hasNext();) {
            availablePredicates.add(i.next());
        }

        availablePredicates.removeAll(getPredicates());

        return availablePredicates;

    }

    public void selectPredicates(Collection<String> predicateIds) {

        // if they are selected transfer to subscriptiondomain list
        for (Iterator<Predicate> i = getEventDomain().getPredicates()
                .iterator(); i.hasNext();) {

            Predicate predicate = i.next();
            if (predicateIds.contains(Long.toString(predicate.getId()))) {

                getPredicates().add(predicate);
            }
        }
    }

    /**
     * Removes the actions at the chosen positions from the action list.
     * 
     * @param predicateIds
     *            positions of the actions to remove
     * @return List actions
     */
    public List<String> removeActions(Collection<String> predicateIds) {

        // uses a boolean array to toggle which action is to be removed
        boolean[] predicateToRemove = new boolean[getActions().size()];
        int i;
        for (i = 0; i < predicateToRemove.length; i++) {
            // initialize before use
            predicateToRemove[i] = false;
        }

        // determine which actions have been chosen to be removed

        Iterator<String> iterator = predicateIds.iterator();

        while (iterator.hasNext()) {
            String predicateIdText = iterator.next();
            predicateToRemove[Integer.parseInt(predicateIdText)] = true;
        }

        // in order to use index remove, have to remove from last position up
        // if remove from index [0] then remaining positions "slide down"
        for (i = predicateToRemove.length - 1; i >= 0; i--) {

            // check if this one was selected to be removed
            if (predicateToRemove[i]) {

                getActions().remove(i);

            }
        }

        return getActions();
    }

    /**
     * @param actionText
     *            the action to add
     * @return the actions
     */
    public List<String> addAction(String actionText) {

        checkLength(MESSAGES[1], actionText, null, 100);

        if (!StringUtility.isEmptyString(actionText)) {
            getActions().add(actionText);
        }

        return getActions();
    }

    /**
     * @return the actions
     */
    public List<String> getActions() {

        if (actions == null) {

            actions = new ArrayList<String>();
        }

        return actions;
    }

    /**
     * @param actions
     *            the actions to set
     */
    public void setActions(List<String> actions) {

        for (String actionText : actions) {

            checkLength(MESSAGES[1], actionText, null, 100);

        }

        this.actions = actions;
    }

    public Collection<AdministrativeGroup> getAvailableAdminGroups(
            Collection<AdministrativeGroup> availableAdminGroups) {

        Set<AdministrativeGroup> available = new HashSet<AdministrativeGroup>();
        available.addAll(availableAdminGroups);
        available.removeAll(getAdminGroups());

        return available;
    }

    public Collection<AdministrativeGroup> removeAdminGroups(
            Collection<String> groupIds) {

        // remove chosen admin groups from subscription domain
        for (Iterator<AdministrativeGroup> i = getAdminGroups().iterator(); i
                .hasNext();) {

            AdministrativeGroup adminGroup = i.next();
            if (groupIds.contains(Long.toString(adminGroup.getId()))) {

                i.remove();
            }
        }

        return getAdminGroups();
    }

    public void selectAdminGroups(Collection<AdministrativeGroup> adminGroups,
            Collection<String> groupIds) {

        // if they are selected transfer to subscriptiondomain list
        for (Iterator<AdministrativeGroup> i = adminGroups.iterator(); i
                .hasNext();) {

            AdministrativeGroup adminGroup = i.next();
            if (groupIds.contains(Long.toString(adminGroup.getId()))) {

                getAdminGroups().add(adminGroup);
            }
        }

    }

    /**
     * @return the adminGroups
     */
    public Collection<AdministrativeGroup> getAdminGroups() {
        if (adminGroups == null) {
            adminGroups = new HashSet<AdministrativeGroup>();
        }

        return adminGroups;
    }

    /**
     * @param adminGroups
     *            the adminGroups to set
     */
    public void setAdminGroups(Collection<AdministrativeGroup> adminGroups) {
        this.adminGroups = adminGroups;
    }

    public EventDomain getEventDomain() {
        return eventDomain;
    }

    public String getEventDomainName() {
        if (getEventDomain() != null) {
            return getEventDomain().getName();
        }
        else {
            return "";
        }
    }

    public void setEventDomain(EventDomain eventDomain) {
        this.eventDomain = eventDomain;
    }

    /**
     * @return the fyi
     */
    public boolean isFyi() {
        return fyi;
    }

    /**
     * Support to get method of "struts" and non struts names
     * 
     * @return
     */
    public boolean getFyi() {
        return fyi;
    }

    /**
     * @param fyi
     *            the fyi to set
     */
    public void setFyi(boolean fyi) {

        this.fyi = fyi;
        if (fyi) {
            actions = new ArrayList<String>();
        }
    }

    /**
     * @return the managed
     */
    public boolean isManaged() {
        return managed;
    }

    /**
     * Support to get method of "struts" and non struts names
     * 
     * @return
     */
    public boolean getManaged() {
        return managed;
    }

    /**
     * @param managed
     *            the managed to set
     */
    public void setManaged(boolean managed) {

        this.managed = managed;
    }

    /**
     * @return the selfManaged
     */
    public boolean isSelfManaged() {
        return selfManaged;
    }

    /**
     * Is this self managed only and NOT managed. "struts" and non struts names
     * 
     * @return
     */
    public boolean isSelfManagedOnly() {
        return (selfManaged && !managed);
    }

    /**
     * Support to get method of "struts" and non struts names
     * 
     * @return
     */
    public boolean getSelfManaged() {
        return selfManaged;
    }

    /**
     * @param selfManaged
     *            the selfManaged to set
     */
    public void setSelfManaged(boolean selfManaged) {
        this.selfManaged = selfManaged;
    }

    /**
     * A domain counts as deleted when its deleted id is not -1.
     * 
     * @return
     */
    public boolean getIsDeleted() {
        return (getDeletedId() != -1);
    }

    public void setIsDeleted(boolean deleted) {

        if (deleted) {
            setDeletedId(id);

            // remove all detail in deleted subscription
            getPredicates().clear();
            getActions().clear();
            getAdminGroups().clear();
            getSuppressedDeviceNames().clear();

            return;

        }

        setDeletedId(-1L);

    }

    public Long getDeletedId() {
        return deletedId;
    }

    public void setDeletedId(Long deletedId) {
        this.deletedId = deletedId;
    }

    // 3 = self managed and managed, 2 = managed only, 1 = self managed only
    public int getManagementType() {

        if (isSelfManaged() && isManaged()) {
            return 3;
        }
        else if (isManaged()) {
            return 2;
        }
        return 1;
    }

    public void setManagementType(int type) {

        if (type == 3) {
            setSelfManaged(true);
            setManaged(true);
            return;
        }

        if (type == 2) {
            setSelfManaged(false);
            setManaged(true);
            return;
        }

        if (type == 1) {
            setSelfManaged(true);
            setManaged(false);
        }
    }

    /**
     * @return the subscriptions
     */
    public Collection<Subscription> getSubscriptions() {
        if (subscriptions == null) {
            subscriptions = new HashSet<Subscription>();
        }

        return subscriptions;
    }

    /**
     * @param subscriptions
     *            the subscriptions to set
     */
    public void setSubscriptions(Collection<Subscription> subscriptions) {
        this.subscriptions = subscriptions;
    }

    public boolean hasSubscriptions() {
        return !getSubscriptions().isEmpty();
    }

    /**
     * Return a collection of related subscriptions.
     * 
     * @param event
     *            The event to check.
     * 
     * @return Collection of Subscription.
     */
    public Collection<Subscription> getRelatedSubscriptions(Event event) {

        Collection<Subscription> related = new HashSet<Subscription>();

        for (Iterator<Subscription> iter = getSubscriptions().iterator(); iter
                .hasNext();) {
            Subscription subscription = iter.next();
            if (subscription.isRelated(event)) {
                related.add(subscription);
            }
        }

        return related;
    }

    /**
     * Adds the subscription if it is not null.
     * 
     * @param newSubscription
     */
    public void addSubscription(Subscription newSubscription) {
        if (newSubscription != null) {
            getSubscriptions().add(newSubscription);
        }
    }

    public Subscription getSubscription(String id) {

        long subscriptionId = Long.parseLong(id);

        for (Iterator<Subscription> iter = getSubscriptions().iterator(); iter
                .hasNext();) {
            Subscription subscription = iter.next();

            if (subscription.getId() == subscriptionId) {
                return subscription;
            }
        }

        return null;
    }

    /**
     * Remove subscription from set of subscriptions
     * 
     * @param subscriptionIds
     * @pre list of subscriptionIds can not be null
     */
    public void removeSubscriptions(Collection<String> subscriptionIds) {

        for (Iterator<Subscription> iter = getSubscriptions().iterator(); iter
                .hasNext();) {
            Subscription subscription = iter.next();

            if (subscriptionIds.contains(Long.toString(subscription.getId()))) {
                iter.remove();
            }
        }
    }

    /**
     * Checks that this person has the power to manage or delete the
     * subscription. The person needs the permission for all the admin groups
     * of the subscription domain.
     * 
     * @param person
     * @return
     */
    public boolean hasManageSubscriptionPermission(Person person) {

        // this check must succeed for all groups in subscription domain
        for (Iterator<AdministrativeGroup> iter = getAdminGroups().iterator(); iter
                .hasNext();) {

            AdministrativeGroup group = iter.next();
            if (!person.hasManageSubscriptionsAdminGroupPermission(group)) {
                return false;
            }
        }

        return true;
    }

    /**
     * @return the suppressGroupEscalation
     */
    public boolean isGroupEscalationSuppressed() {
        return groupEscalationSuppressed;
    }

    /**
     * @param suppressGroupEscalation
     *            the suppressGroupEscalation to set
     */
    public void setGroupEscalationSuppressed(boolean suppressGroupEscalation) {
        this.groupEscalationSuppressed = suppressGroupEscalation;
    }

    /**
     * @return the ignoreDeviceDelays
     */
    public boolean isIgnoreDeviceDelaysSuppressed() {
        return ignoreDeviceDelaysSuppressed;
    }

    /**
     * @param ignoreDeviceDelays
     *            the ignoreDeviceDelays to set
     */
    public void setIgnoreDeviceDelaysSuppressed(boolean ignoreDeviceDelays) {
        this.ignoreDeviceDelaysSuppressed = ignoreDeviceDelays;
    }

    /**
     * @return the suppressNotificationDelay
     */
    public boolean isNotificationDelaySuppressed() {
        return notificationDelaySuppressed;
    }

    /**
     * @param suppressNotificationDelay
     *            the suppressNotificationDelay to set
     */
    public void setNotificationDelaySuppressed(boolean suppressNotificationDelay) {
        notificationDelaySuppressed = suppressNotificationDelay;
    }

    /**
     * @return the overrideDeviceSeveritySuppressed
     */
    public boolean isOverrideDeviceSeveritySuppressed() {
        return overrideDeviceSeveritySuppressed;
    }

    /**
     * @param overrideDeviceSeveritySuppressed
     *            the overrideDeviceSeveritySuppressed to set
     */
    public void setOverrideDeviceSeveritySuppressed(
            boolean overrideDeviceSeveritySuppressed) {
        this.overrideDeviceSeveritySuppressed = overrideDeviceSeveritySuppressed;
    }

    /**
     * @return the overrideSuppressTimeframe
     */
    public boolean isOverrideTimeframeSuppressed() {
        return overrideTimeframeSuppressed;
    }

    /**
     * @param overrideSuppressTimeframe
     *            the overrideSuppressTimeframe to set
     */
    public void setOverrideTimeframeSuppressed(boolean overrideSuppressTimeframe) {
        this.overrideTimeframeSuppressed = overrideSuppressTimeframe;
    }

    /**
     * @return the suppressTimeframe
     */
    public boolean isTimeframeSuppressed() {
        return timeframeSuppressed;
    }

    /**
     * @param suppressTimeframe
     *            the suppressTimeframe to set
     */
    public void setTimeframeSuppressed(boolean suppressTimeframe) {
        this.timeframeSuppressed = suppressTimeframe;
    }

    /**
     * @return the ignoreDeviceEscalation
     */
    public boolean getIgnoreDeviceDelaysDefault() {
        return ignoreDeviceDelaysDefault;
    }

    /**
     * @param ignoreDeviceEscalation
     *            the ignoreDeviceEscalation to set
     */
    public void setIgnoreDeviceDelaysDefault(boolean ignoreDeviceEscalation) {
        this.ignoreDeviceDelaysDefault = ignoreDeviceEscalation;
    }

    /**
     * @return the overrideSuppressDeviceSeverity
     */
    public boolean getOverrideDeviceSeverityDefault() {
        return overrideDeviceSeverityDefault;
    }

    /**
     * @param overrideSuppressDeviceSeverity
     *            the overrideSuppressDeviceSeverity to set
     */
    public void setOverrideDeviceSeverityDefault(
            boolean overrideSuppressDeviceSeverity) {
        this.overrideDeviceSeverityDefault = overrideSuppressDeviceSeverity;
    }

    /**
     * @return the overrideSuppress
     */
    public boolean getOverrideTimeframeDefault() {
        return overrideTimeframeDefault;
    }

    /**
     * @param overrideSuppress
     *            the overrideSuppress to set
     */
    public void setOverrideTimeframeDefault(boolean overrideSuppress) {
        this.overrideTimeframeDefault = overrideSuppress;
    }

    public List<Object> registerMyEquates() {

        return createEquatesList(new Object[] { getName(), getEventDomain(),
                getFyi(), getSelfManaged(), getManaged() });
    }

    public List<Object> registerRequired() {
        return createRequiredList(new Object[] { getName(), getPredicates(),
                getEventDomain(), getFyi(), getSelfManaged(), getManaged() });

    }

    public static Comparator<SubscriptionDomain> getDefaultComparator() {

        return new DefaultSubscriptionDomainComparator();

    }

    /**
     * Returns the suppressedDeviceNames.
     * 
     * @return Set of OrgDeviceName
     */
    public Set<OrgDeviceName> getSuppressedDeviceNames() {
        if (suppressedDeviceNames == null) {
            suppressedDeviceNames = new HashSet<OrgDeviceName>();
        }

        return suppressedDeviceNames;
    }

    /**
     * Sets the suppressedDeviceNames.
     * 
     * @pre suppressedDeviceNames != null
     * @param suppressedDeviceNames
     *            The suppressedDeviceNames to set.
     */
    public void setSuppressedDeviceNames(Set<OrgDeviceName> suppressedDeviceNames) {
        this.suppressedDeviceNames = suppressedDeviceNames;
    }

    public List<String> getAllAvailableDeviceTypes() {

        List<String> deviceTypes = new ArrayList<String>();

        for (Iterator<OrgDeviceName> iter = organization.getOrgDeviceNames()
                .iterator(); iter.hasNext();) {
            OrgDeviceName deviceName = iter.next();

            deviceTypes.add(deviceName.getTypeName());

        }

        return deviceTypes;
    }

public static class DefaultSubscriptionDomainComparator implements Comparator<SubscriptionDomain> {

    /*
     * (non-Javadoc)
     * 
     * @see java.util.Comparator#compare(java.lang.Object,
     *      java.lang.Object)
     */
    public int compare(SubscriptionDomain podoO1, SubscriptionDomain defD2) {

        if (podoO1 == null || defD2 == null) {
            throw new ClassCastException(
                    new LogProxy(DefaultSubscriptionDomainComparator.class)
                            .logString(LogMessages.INVALID_PER_NULL_COMPARE));
        }
        return podoO1.getName().compareToIgnoreCase(defD2.getName());
    }
}
}
