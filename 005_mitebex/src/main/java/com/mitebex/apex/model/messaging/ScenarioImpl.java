package com.mitebex.apex.model.messaging;

import com.mitebex.apex.exceptions.TelviRoCouldNotAddException;
import com.mitebex.apex.exceptions.TelviRoIncompleteInitializationException;
import com.mitebex.apex.exceptions.TelviRoInvalidPropertyException;
import com.mitebex.apex.model.LogMessages;
import com.mitebex.apex.model.Person;
import com.mitebex.apex.model.Predicate;
import com.mitebex.apex.model.PredicateContainerImpl;
import com.mitebex.apex.model.Recipient;
import com.mitebex.apex.model.RecipientCategory;
import com.mitebex.apex.model.devices.OrgDeviceName;
import com.mitebex.apex.model.location.Organization;
import com.mitebex.apex.model.notifications.NotificationPriority;
import com.mitebex.foundation.log.LogProxy;
import com.mitebex.foundation.utility.StringUtility;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.SortedSet;
import java.util.TreeSet;

/** A Scenario is a representation of a message that is intended to be launched
 * against a list of recipients.
 *
 * This class may be used as a base class for many different types of
 * Scenarios.
 */
public class ScenarioImpl extends PredicateContainerImpl implements Scenario {
    public static class DefaultScenarioComparator implements Comparator<Scenario> {
        static LogProxy proxy = new LogProxy(DefaultScenarioComparator.class);
        
        public int compare(Scenario o1, Scenario o2) {
            // A null operand is reported as ClassCastException, not NullPointerException. Names
            // are ordered ignoring case, so "alpha" and "Alpha" compare equal.
            if (o1 == null || o2 == null) {
                throw new ClassCastException (proxy.logString(LogMessages.INVALID_SCE_NULL_COMPARE));
            }
            return o1.getName().compareToIgnoreCase(o2.getName());
        }
    }
    
    public static class ScenarioDescriptionComparator implements Comparator<Scenario> {
        static LogProxy proxy = new LogProxy(DefaultScenarioComparator.class);
        
        public int compare(Scenario o1, Scenario o2) {
            if (o1 == null || o2 == null) {
                throw new ClassCastException (proxy.logString(LogMessages.INVALID_PER_NULL_COMPARE));
            }
            // Descriptions that StringUtility treats as empty sort before any non-empty one, and
            // two empty descriptions compare equal.
            if (StringUtility.isEmptyString(o1.getDescription()) && 
                StringUtility.isEmptyString(o2.getDescription())) {
                return 0;
            } else if (StringUtility.isEmptyString(o1.getDescription())) {
                return -1;
            } else if (StringUtility.isEmptyString(o2.getDescription())) {
                return 1;
            }
            return o1.getDescription().compareToIgnoreCase(o2.getDescription());
        }
    }    
    
    public static class ScenarioMessageDomainComparator implements Comparator<Scenario> {
        static LogProxy proxy = new LogProxy(DefaultScenarioComparator.class);
        
        public int compare(Scenario o1, Scenario o2) {
            if (o1 == null || o2 == null) {
                throw new ClassCastException (proxy.logString(LogMessages.INVALID_SCE_NULL_COMPARE));
            }
            // Both Scenarios must have a message domain, and the order is the MessageDomain's
            // natural ordering.
            return o1.getMessageDomain().compareTo(o2.getMessageDomain());
        }
    }
   
    
    public static class ScenarioEventDomainComparator implements Comparator<Scenario> {
        static LogProxy proxy = new LogProxy(DefaultScenarioComparator.class);
        
        public int compare(Scenario o1, Scenario o2) {
            if (o1 == null || o2 == null) {
                throw new ClassCastException (proxy.logString(LogMessages.INVALID_SCE_NULL_COMPARE));
            }
            // Both Scenarios need a message domain whose event domain is non-null.
            return o1.getMessageDomain().getEventDomain().compareTo(o2.getMessageDomain().getEventDomain());
        }
    }
    
    public static class ScenarioMessageComparator implements Comparator<Scenario> {
        static LogProxy proxy = new LogProxy(DefaultScenarioComparator.class);
        
        public int compare(Scenario o1, Scenario o2) {
            if (o1 == null || o2 == null) {
                throw new ClassCastException (proxy.logString(LogMessages.INVALID_SCE_NULL_COMPARE));
            }
            // Both messages must be non-null, and they are compared ignoring case.
            return o1.getMessage().compareToIgnoreCase(o2.getMessage());
        }
    }
    
    private long id;
    private Date lastUpdate;
    private Organization org;
    private String name;
    private String description;
    private int additionalFillCount;
    private MessageDomain messageDomain;
    private String message;
    private Set<ScenarioRecipient> recipients;
    private Set<ScenarioResponse> responses;
    private Set<Person> supervisors;
    private Set<ScenarioObserver> observers;
    private boolean overrideDeviceHandling;
    private boolean notifyInitiation;
    private boolean notifyConclusion;
    /**
     * Defaults to skipping a Recipient that is already present.
     */
    private boolean uniqueRecipients = true;
    private NotificationPriority priority = NotificationPriority.HIGH;
    private int duration = 10801;
    private DurationDisplayType durationDisplay = DurationDisplayType.MINUTES;
    private Set<FastAccessScenario> fastAccessUses;
    private boolean visible = true;
    private boolean escalationOverride;
    private boolean bypassOutboundAuthentication;
    private VoiceMessage voiceMessage;
    private Set<OrgDeviceName> deviceFilters;
    
    
    /** Constructs a new ScenarioImpl. */
    public ScenarioImpl() {
    }
    
    
    /** Performs a shallow copy of various significant fields from an original
     * Scenario.
     *
     * @param origScenario the original Scenario we want to copy.
     */
    public ScenarioImpl(Scenario origScenario) {
        // A null original leaves this instance with its defaults. Priority, duration, visibility,
        // voice message, escalation and authentication flags, fast-access uses and device filters
        // are never copied. The original's organization and name must pass the same checks as the
        // setters, or construction throws.
        if (origScenario !=  null) {
            this.setOrganization(origScenario.getOrganization());
            this.setName(origScenario.getName());
            this.setDescription(origScenario.getDescription());
            this.setAdditionalFillCount(origScenario.getAdditionalFillCount());
            this.setMessageDomain(origScenario.getMessageDomain());
            this.setMessage(origScenario.getMessage());
            // The collections are merged into this instance's own freshly created sets. The
            // element objects are the same instances the original holds.
            this.setModifiedRecipients(origScenario.getRecipients());
            this.setModifiedResponses(origScenario.getResponses());
            this.setModifiedPredicates(origScenario.getPredicates());
            this.setModifiedSupervisors(origScenario.getSupervisors());
            this.setModifiedObservers(origScenario.getObservers());
            this.setOverrideDeviceHandling(origScenario.isOverrideDeviceHandling());
            this.setNotifyInitiation(origScenario.isNotifyInitiation());
            this.setNotifyConclusion(origScenario.isNotifyConclusion());
            this.setUniqueRecipients(origScenario.isUniqueRecipients());
        }
    }
    
    
    /** Constructs a Scenario using the supplied Person as the Supervisor and
     * Organization.
     *
     * @param supervisor the supervising Person.
     */
    public ScenarioImpl(Person supervisor) {
        // The supervisor is checked before its organization is read. Its organization must be
        // non-null, or setOrganization throws.
        ensureValidParameter(supervisor);
        Organization org = supervisor.getOrganization();
        this.setOrganization(org);
        this.addSupervisor(supervisor);
    }
    
    
    /** Retrieves the Organization this Scenario belongs to.
     * @return the Organization containing this Scenario.
     */
    public Organization getOrganization() {
        return org;
    }
    
    
    /** Sets the Organization this Scenario belongs to.
     * @param org the Organization.
     * @see #getOrganization
     */
    public void setOrganization(Organization org) {
        // A Scenario must always belong to an Organization, because the organization is part of
        // its identity.
        if (org == null) {
            throw new TelviRoInvalidPropertyException (logString(LogMessages.INVALID_ORG_SCE));
        }
        this.org = org;
    }
    
    
    /** Retrieves the name of this Scenario.
     * @return the Scenario name.
     */
    public String getName() {
        return name;
    }
    
    
    /** Sets the name of this Scenario.
     * @param name the Scenario name.
     * @see #getName
     */
    public void setName(String name) {
        // Names longer than 100 are rejected by checkLength. Null or empty names are then rejected
        // as well, so a Scenario always has a usable name.
        checkLength("Name", name, null, 100);
        if (name == null || name.length() == 0) {
            throw new TelviRoInvalidPropertyException (logString(LogMessages.INVALID_NAME_SCE));
        }
        this.name = name;
    }
    
    
    /** Retrieves the description of this Scenario.
     * @return the Scenario description.
     */
    public String getDescription() {
        return description;
    }
    
    
    /** Sets the description of this Scenario.
     * @param description the Scenario description.
     * @see #getDescription
     */
    public void setDescription(String description) {
        // Only the length limit of 200 is applied here.
        checkLength("Description", description, null, 200);
        this.description = description;
    }
    
    
    /** Retrieves the number of additional fill Recipients that will try to be
     * called to fill a notification to the Scenario completely.
     * @return the additional fill count.
     */
    public int getAdditionalFillCount() {
        return additionalFillCount;
    }
    
    
    /** Sets the number of additional fill Recipients that will try to be
     * called to fill a notification to the Scenario completely.
     * @param miscFillCount the additional fill count.
     * @see #getAdditionalFillCount
     */
    public void setAdditionalFillCount(int miscFillCount) {
        // Zero is allowed and means no extra recipients; negative counts are rejected.
        if (miscFillCount < 0) {
            throw new TelviRoInvalidPropertyException (logString(LogMessages.INVALID_NEG_SCE));
        }
        this.additionalFillCount = miscFillCount;
    }
    
    
    /** Retrieves the MessageDomain of this Scenario.
     * @return the MessageDomain.
     */
    public MessageDomain getMessageDomain() {
        return messageDomain;
    }
    
    
    /** Sets the MessageDomain of this Scenario.
     * @param messageDomain the MessageDomain.
     * @see #getMessageDomain
     */
    public void setMessageDomain(MessageDomain messageDomain) {
        // Null is rejected, because the comparators and the predicate lookups read the message
        // domain.
        if (messageDomain == null) {
            throw new TelviRoInvalidPropertyException (logString(LogMessages.INVALID_MSG_SCE));
        }
        this.messageDomain = messageDomain;
    }
    
    
    /** Retrieves the message of this Scenario.
     * @return the message.
     */
    public String getMessage() {
        return message;
    }
    
    
    /** Sets the message of this Scenario.
     * @param message the message
     * @see #getMessage
     */
    public void setMessage(String message) {
        // Only the length limit of 4000 is applied here.
        checkLength("Message", message, null, 4000);
        this.message = message;
    }
    
    
    /** Tests whether or not Device handling will be overridden when
     * notifications are launched from this Scenario.
     * @return <CODE>true</CODE> to override; <CODE>false</CODE> to use
     *         the Device as-is.
     */
    public boolean isOverrideDeviceHandling() {
        return overrideDeviceHandling;
    }
    
    
    /** Sets whether or not Device handling will be overridden when
     * notifications are launched from this Scenario.
     * @param overrideDeviceHandling <CODE>true</CODE> to override;
     *        <CODE>false</CODE> to use the Device as-is.
     * @see #isOverrideDeviceHandling
     */
    public void setOverrideDeviceHandling(boolean overrideDeviceHandling) {
        this.overrideDeviceHandling = overrideDeviceHandling;
    }
    
    
    /** Tests whether or not the Scenario launch should be notified.
     * @return <CODE>true</CODE> to notify of Scenario initiation;
     *         <CODE>false</CODE> otherwise.
     */
    public boolean isNotifyInitiation() {
        return notifyInitiation;
    }
    
    
    /** Sets whether or not the Scenario launch should be notified.
     * @param notifyInitiation <CODE>true</CODE> to notify of Scenario
     *        initiation; <CODE>false</CODE> otherwise.
     * @see #isNotifyInitiation
     */
    public void setNotifyInitiation(boolean notifyInitiation) {
        this.notifyInitiation = notifyInitiation;
    }
    
    
    /** Tests whether or not the Scenario conclusion should be notified.
     * @return <CODE>true</CODE> to notify of Scenario conclusion;
     *         <CODE>false</CODE> otherwise.
     */
    public boolean isNotifyConclusion() {
        return notifyConclusion;
    }
    
    
    /** Sets whether or not the Scenario conclusion should be notified.
     * @param notifyConslusion <CODE>true</CODE> to notify of Scenario
     *        conclusion; <CODE>false</CODE> otherwise.
     * @see #isNotifyConclusion
     */
    public void setNotifyConclusion(boolean notifyConslusion) {
        this.notifyConclusion = notifyConslusion;
    }
    
    
    /** Tests whether or not a Recipient already on this Scenario is skipped
     * when it is added again.
     * @return <CODE>true</CODE> if already present recipients should NOT be added;
     *         <CODE>false</CODE> otherwise.
     */
    public boolean isUniqueRecipients() {
        return uniqueRecipients;
    }
    
    
    /** Sets whether or not a Recipient already on this Scenario is skipped
     * when it is added again.
     * @param uniqueRecipients <CODE>true</CODE> if already present recipients should
     *        NOT be added; <CODE>false</CODE> otherwise.
     * @see #isUniqueRecipients
     */
    public void setUniqueRecipients(boolean uniqueRecipients) {
        this.uniqueRecipients = uniqueRecipients;
    }
    
    
    public int getDuration() {
        return duration;
    }
    
    
    public void setDuration(int duration) {
        this.duration = duration;
    }
    
    
    public DurationDisplayType getDurationDisplay() {
        return durationDisplay;
    }
    
    
    public void setDurationDisplay(DurationDisplayType durationDisplay) {
        this.durationDisplay = durationDisplay;
    }
    
    
    /** Retrieves the priority of this Scenario.
     * @return the priority.
     */
    public NotificationPriority getPriority() {
        return priority;
    }
    
    
    /** Sets the priority of this Scenario.
     * @param priority the priority.
     * @see #getPriority
     */
    public void setPriority(NotificationPriority priority) {
        this.priority = priority;
    }
    
    
    /** Tests whether the Scenario has one or more Recipients AND either a
     * message or one or more Predicates.
     *
     * @return <CODE>true</CODE> if the Scenario can launch some notification;
     *         <CODE>false</CODE> otherwise.
     */
    public boolean isComplete() {
        // A non-null message counts even when it is empty. With no message, at least one Predicate
        // is needed. Without any recipient the result is always false.
        boolean result = !(this.getRecipients().isEmpty())
                      && ((this.getMessage() != null) || !(this.getPredicates().isEmpty()));
        return (result);
    }
    
    
    /** Adds the Recipient to this Scenario.  If unique recipients are enforced
     * and the Recipient is already present, nothing is added.
     *
     * @param recipient the Recipient to add.
     */
    public void addRecipient(Recipient recipient) {
        ensureValidParameter(recipient);
        // Uniqueness compares the wrapped Recipient with equals over every held entry, not the
        // ScenarioRecipient wrapper. With uniqueness off, a new wrapper is always built, and
        // whether the set keeps both copies depends on ScenarioRecipient equality.
        if (this.isUniqueRecipients() && this.hasRecipient(recipient)) {
            return;
        }
        ScenarioRecipient fillRecipient = new ScenarioRecipientImpl(this, recipient);
        getRecipients().add (fillRecipient);
    }
    
    
    /** Adds the Recipient to this Scenario.  If unique recipients are enforced
     * and the Recipient is already present, nothing is added.
     *
     * @param recipient the Recipient to add.
     * @param fillCount number that are required.
     */
    public void addRecipient(Recipient recipient, int fillCount) {
        ensureValidParameter(recipient);
        if (this.isUniqueRecipients() && this.hasRecipient(recipient)) {
            return;
        }
        ScenarioRecipient fillRecipient = new ScenarioRecipientImpl(this, recipient, fillCount);
        getRecipients().add (fillRecipient);
    }
    
    
    /** Adds the collection of Recipients to this Scenario.
     *
     * @param recipients the collection of Recipients to add.
     * @see #addRecipient(Recipient)
     */
    public void addRecipients(Collection<Recipient> recipients) {
        // The collection itself must not be null, and each element passes through the
        // single-recipient checks.
        for (Recipient recp : recipients) {
            this.addRecipient(recp);
        }
    }
    
    
    /** Removes the Recipient from this Scenario.
     * @param recipient the Recipient to remove.
     */
    public void removeRecipient(Recipient recipient) {
        ensureValidParameter(recipient);
        // Only the first matching entry is removed, and the loop stops right after iterator
        // removal. When duplicates are allowed, call once per copy.
        for (Iterator<ScenarioRecipient> iterFill = getRecipients().iterator(); iterFill.hasNext();) {
            ScenarioRecipient fillRecipient = iterFill.next();
            if (recipient.equals(fillRecipient.getRecipient())) {
                iterFill.remove();
                break;
            }
        }
    }
    
    
    /** Removes the collection of Recipients from this Scenario.
     * @param recipients the collection of Recipients.
     */
    public void removeRecipients(Collection<Recipient> recipients) {
        for (Recipient recp : recipients) {
            this.removeRecipient(recp);
        }
    }
    
    
    /** Tests whether the indicated Recipient is specified within this Scenario.
     * @param recipient the Recipient to check.
     * @return <CODE>true</CODE> if the Recipient is specified;
     *         <CODE>false</CODE> otherwise.
     */
    public boolean hasRecipient(Recipient recipient) {
        ensureValidParameter(recipient);
        for (ScenarioRecipient fillRecipient : getRecipients()) {
            if (recipient.equals(fillRecipient.getRecipient())) {
                return true;
            }
        }
        return false;
    }
    
    
    /** Retrieves a Collection of Recipients associated with this Scenario.
     * @return the Collection of Recipients.
     */
    public Set<ScenarioRecipient> getRecipients() {
        // Created lazily on first use, so callers never receive null.
        if (recipients == null)
            recipients = createRecipients();
        return recipients;
    }
    
    
    /** Retrieves a SortedSet of Recipients associated with this Scenario.
     * @return the SortedSet of Recipients.
     */
    public SortedSet<ScenarioRecipient> getSortedRecipients() {
        // Returns a copy, so changes to it do not reach this Scenario. Entries that the comparator
        // ranks equal collapse into one entry in the copy.
        SortedSet<ScenarioRecipient> newSet = new TreeSet<ScenarioRecipient>(
                                        new ScenarioRecipientImpl.DefaultScenarioRecipientComparator());
        newSet.addAll(getRecipients());
        return newSet;
    }
    
    
    /** Retrieves a collection of Recipients of the specified category associated 
     * with this Scenario.
     * @return the Collection of Recipients.
     */
    public List<Recipient> getRecipientsOfType(RecipientCategory category) {
        // Reads the field directly and filters on the wrapped Recipient. Categories are compared
        // by identity (==). The result is a new list each call, so changing it does not touch this
        // Scenario.
        if (recipients == null)
        	recipients = new TreeSet<ScenarioRecipient>();
        List<Recipient> filteredRecipients = new ArrayList<Recipient>();
        for (ScenarioRecipient fillRecipient : recipients) {
        	Recipient recipient = fillRecipient.getRecipient();
        	if (recipient.getCategory() == category) {
        		filteredRecipients.add(recipient);
        	}
        }
        return filteredRecipients;
    }

    
    /** Associates an entire set of Scenario Recipients with this Scenario.
     * 
     * <p>The incoming set will <strong>replace</strong> all existing Scenario
     * Recipients currently defined for the Scenario.
     * 
     * @see #setModifiedRecipients(Set)
     */
    public void setRecipients(Set<ScenarioRecipient> recipients) {
        // A null argument becomes an empty set. A non-null set is stored as given, so later
        // changes the caller makes to it show through here.
        if (recipients == null)
            recipients = createRecipients();
        this.recipients = recipients;
    }
    
    
    /** Merges a set of Scenario Recipients into the current set.
     * 
     * <p>Current Scenario Recipients not contained in the incoming set are
     * removed; those in the incoming set are added.
     * 
     * @see #setRecipients(Set)
     */
    public void setModifiedRecipients(Set<ScenarioRecipient> recipients) {
        // Retaining before adding turns this into a merge. Example: current {A, B} and incoming
        // {B, C} give {B, C}, and the B already held is kept rather than swapped for the incoming
        // one. The incoming set must not be null, because retainAll rejects null.
        getRecipients().retainAll(recipients);
        getRecipients().addAll(recipients);
    }
    
    
    /** Adds the ScenarioResponse to this Scenario.
     * @param response the ScenarioResponse to add.
     */
    public void addResponse(ScenarioResponse response) {
        ensureValidParameter(response);
        getResponses().add (response);
    }
    
    
    /** Removes the ScenarioResponse from this Scenario.
     * @param response the ScenarioResponse to remove.
     */
    public void removeResponse(ScenarioResponse response) {
        ensureValidParameter(response);
        getResponses().remove (response);
    }
    
    
    /** Tests whether the indicated ScenarioResponse is associated with this
     * Scenario.
     * @param checkResponse the ScenarioResponse to check.
     * @return <CODE>true</CODE> if the ScenarioResponse is associated;
     *         <CODE>false</CODE> otherwise.
     */
    public boolean hasResponse(ScenarioResponse checkResponse) {
        ensureValidParameter(checkResponse);
        return (getResponses().contains(checkResponse));
    }
    
    
    /** Retrieves a Collection of ScenarioResponses associated with this Scenario.
     * @return the Collection of ScenarioResponses.
     */
    public Set<ScenarioResponse> getResponses() {
        if (responses == null)
            responses = createResponses();
        return responses;
    }
    
    
    /** Associates an entire collection of ScenarioResponses with this Scenario.
     * 
     * <p>The incoming collection will replace all existing ScenarioResponses
     * currently defined for the Scenario.
     */
    public void setResponses(Set<ScenarioResponse> responses) {
        if (responses == null)
            responses = createResponses();
        this.responses = responses;
    }
     
    
    /** Merges a collection of ScenarioResponses into the current set.
     * 
     * <p>Current Responses not contained in the incoming set are removed;
     * matching ones are synchronized and the incoming ones are added.
     */
    public void setModifiedResponses(Set<ScenarioResponse> responses) {
        // Drops every held response the incoming set does not contain. Membership here follows the
        // TreeSet's natural ordering, not equals.
        getResponses().retainAll(responses);       
        for (ScenarioResponse modified : responses) {
            boolean found = false;
            for (Iterator<ScenarioResponse> currItr = getResponses().iterator(); 
                 currItr.hasNext() && !found; ) {
                ScenarioResponse current = currItr.next();
                // Equal responses are updated in place through sync. Set.add never replaces an
                // element it already holds, so the instance already on this Scenario keeps its
                // identity and any references to it stay valid.
                if (current.equals(modified)) {
                    current.sync(modified);
                }
            }
            if (!found) {
                getResponses().add(modified);
            }
        }
    }
    
    
    
    /** Retrieves a sorted List of ScenarioResponses associated with this Scenario,
     * in their natural order.
     * @return the List of ScenarioResponses
     */
    public List<ScenarioResponse> getSortedResponses() {
        List<ScenarioResponse> responses = new ArrayList<ScenarioResponse>(getResponses());
        // ScenarioResponse must have a natural ordering. The sort works on a copy, so the held set
        // is left as it is.
        Collections.sort(responses);
        return responses;
    }
    
    
    /** Adds the Supervising Person to this Scenario.
     * @param supervisor the Supervising Person to add.
     */
    public void addSupervisor(Person supervisor) {
        ensureValidParameter(supervisor);
        getSupervisors().add (supervisor);
    }
    
    
    /** Removes the Supervising Person from this Scenario.
     * @param supervisor the Supervising Person to remove.
     */
    public void removeSupervisor(Person supervisor) {
        ensureValidParameter(supervisor);
        getSupervisors().remove (supervisor);
    }
    
    
    /** Tests whether the indicated Person is specified as a Supervisor of this
     * Scenario.
     * @param checkSupervisor the Supervising Person to check.
     * @return <CODE>true</CODE> if the Person is a Supervisor;
     *         <CODE>false</CODE> otherwise.
     */
    public boolean hasSupervisor(Person checkSupervisor) {
        ensureValidParameter(checkSupervisor);
        return (getSupervisors().contains(checkSupervisor));
    }
    
    
    /** Retrieves a Collection of Supervisors associated with this Scenario.
     * @return the Collection of Supervisors.
     */
    public Set<Person> getSupervisors() {
        if (supervisors == null)
            supervisors = createSupervisors();
        return supervisors;
    }
    
    
    /** Associates an entire collection of Supervisors with this Scenario.
     * 
     * <p>The incoming collection will replace any and all Supervisors currently
     * defined for the Scenario; for modify-only see 
     * {@link #setModifiedSupervisors(Set)}.
     */
    public void setSupervisors(Set<Person> supervisors) {
        if (supervisors == null)
            supervisors = createSupervisors();
        this.supervisors = supervisors;
    }
    
    
    /** Merges a collection of Supervisors into the current set.
     * 
     * <p>Current Supervisors not contained in the incoming set are removed;
     * those in the incoming set are added.
     * 
     * @see #setSupervisors(Set)
     */
    public void setModifiedSupervisors(Set<Person> supervisors) {
        // Same retain-then-add merge as the recipients, keeping the Person instances already held.
        getSupervisors().retainAll(supervisors);
        getSupervisors().addAll(supervisors);
    }
    
    
    /** Adds a ScenarioObserver to this Scenario.
     * 
     * @param observer the ScenarioObserver to add.
     */
    public void addObserver(ScenarioObserver observer) {
        ensureValidParameter(observer);
        getObservers().add (observer);
    }
    
    
    /** Removes a ScenarioObserver from this Scenario.
     * 
     * @param observer the ScenarioObserver to remove.
     */
    public void removeObserver(ScenarioObserver observer) {
        ensureValidParameter(observer);
        getObservers().remove (observer);
    }
    
    
    /** Tests whether the indicated ScenarioObserver is associated with this
     * Scenario.
     * 
     * @param checkObserver the ScenarioObserver to check.
     * @return <CODE>true</CODE> if the ScenarioObserver is associated with the Scenario;
     *         <CODE>false</CODE> otherwise.
     */
    public boolean hasObserver(ScenarioObserver checkObserver) {
        ensureValidParameter(checkObserver);
        return (getObservers().contains(checkObserver));
    }
    
    
    /** Retrieves a Set of ScenarioObservers associated with this Scenario.
     * 
     * @return the Set of ScenarioObservers.
     */
    public Set<ScenarioObserver> getObservers() {
        if (observers == null)
            observers = createObservers();
        return observers;
    }
    
    
    /** Associates an entire collection of ScenarioObservers with this Scenario.
     * 
     * <p>The incoming collection will replace all existing ScenarioObservers
     * for the Scenario; modify-only see {@link #setModifiedObservers(Set)}.
     */
    public void setObservers(Set<ScenarioObserver> observers) {
        if (observers == null)
            observers = createObservers();
        this.observers = observers;
    }
    
    
    /** Merges a collection of ScenarioObservers into the current set.
     * 
     * <p>Current Observers not contained in the incoming set are removed;
     * matching ones are synchronized and the incoming ones are added.
     * 
     * @see #setObservers(Set)
     */
    public void setModifiedObservers(Set<ScenarioObserver> observers) {
        // Same merge as the responses: drop the held observers that are absent from the incoming
        // set, then sync the equal ones in place, then add the rest.
        getObservers().retainAll(observers);
        for (ScenarioObserver modified : observers) {
            boolean found = false;
            for (Iterator<ScenarioObserver> currItr = getObservers().iterator(); 
            currItr.hasNext() && !found; ) {
                ScenarioObserver current = currItr.next();
                if (current.equals(modified)) {
                    current.sync(modified);
                }
            }
            if (!found) {
                getObservers().add(modified);
            }
        }
    }
    
    
    /** Associate a FastAccessScenario to this Scenario.
     *
     * @param fastAccessScenario the FastAccessScenario.
     */
    public void addFastAccessUse(FastAccessScenario fastAccessScenario) {
        // Completeness is checked before the duplicate test, so an incomplete FastAccessScenario
        // is rejected even when it would also be a duplicate.
        if (!fastAccessScenario.isComplete()) {
            throw new TelviRoIncompleteInitializationException (logString(LogMessages.INVALID_FSCE_SCE));
        } else if (hasFastAccessUse(fastAccessScenario.getOwner(), fastAccessScenario.getFastAccessNumber())) {
            throw new TelviRoCouldNotAddException (logString(LogMessages.INVALID_ADD_SCE, 
                                                                fastAccessScenario.getOwner().getFullName(),
                                                                fastAccessScenario.getFastAccessNumber()));
        }
        getFastAccessUses().add (fastAccessScenario);
    }
    
    
    /** Associate a FastAccessScenario to this Scenario.
     *
     * @param owner the Person that owns this FastAccess Number.
     * @param fastAccessNumber the FastAccess Number that can be dialed.
     */
    public void addFastAccessUse(Person owner, int fastAccessNumber) {
        // Builds the FastAccessScenario pointing back at this Scenario and hands it to the other
        // overload, so the same completeness and duplicate checks apply.
        FastAccessScenario fastAccessScenario = new FastAccessScenarioImpl();
        fastAccessScenario.setFastAccessNumber(fastAccessNumber);
        fastAccessScenario.setOwner(owner);
        fastAccessScenario.setScenario(this);
        addFastAccessUse(fastAccessScenario);
    }
    
    
    /** Tests whether or not the specified FastAccessScenario is associated with
     * this Scenario.
     * @param fastAccessScenario the FastAccessScenario to test.
     * @return <CODE>true</CODE> if there is already an associated
     *         FastAccessScenario; <CODE>false</CODE> otherwise.
     */
    public boolean hasFastAccessUse(FastAccessScenario fastAccessScenario) {
        ensureValidParameter(fastAccessScenario);
        return getFastAccessUses().contains(fastAccessScenario);
    }
    
    
    /** Tests whether or not the specified FastAccessScenario is associated with
     * this Scenario.
     * @param owner the Person that owns this FastAccess Number.
     * @param fastAccessNumber the FastAccess Number that can be dialed.
     * @return <CODE>true</CODE> if there is already an associated
     *         FastAccessScenario; <CODE>false</CODE> otherwise.
     */
    public boolean hasFastAccessUse(Person owner, int fastAccessNumber) {
        ensureValidParameter(owner);
        // A probe with the same owner, number and scenario is matched against the TreeSet through
        // FastAccessScenario ordering.
        FastAccessScenario fastAccessScenario = new FastAccessScenarioImpl();
        fastAccessScenario.setFastAccessNumber(fastAccessNumber);
        fastAccessScenario.setOwner(owner);
        fastAccessScenario.setScenario(this);
        return hasFastAccessUse(fastAccessScenario);
    }
    
    
    /** Tests whether or not a FastAccessScenario using the specified Person is
     * associated with this Scenario.
     * @param owner the Person that owns this FastAccess Number.
     * @return <CODE>true</CODE> if there is already an associated
     *         FastAccessScenario; <CODE>false</CODE> otherwise.
     */
    public boolean hasFastAccessUse(Person owner) {
        // Matches any fast-access number held by this owner, using equals on the owner.
        ensureValidParameter(owner);
        Set<FastAccessScenario> uses = getFastAccessUses();
        for (FastAccessScenario use : uses) {
            if (use.getOwner().equals(owner)) {
                return true;
            }
        }
        return false;
    }
    
    
    /** Deletes the FastAccessScenario association from this Scenario.
     * @param fastAccessScenario the FastAccessScenario to remove.
     */
    public void removeFastAccessUse(FastAccessScenario fastAccessScenario) {
        ensureValidParameter(fastAccessScenario);
        getFastAccessUses().remove(fastAccessScenario);
    }
    
    
    /** Retrieves the Set of FastAccessScenarios that are using this as a
     * Fast-Access Scenario.
     * @return the Set of FastAccessScenarios utilizing this as a
     * Fast-Access Scenario.
     */
    public Set<FastAccessScenario> getFastAccessUses() {
        if (fastAccessUses == null)
            fastAccessUses = createFastAccessUses();
        return fastAccessUses;
    }
    
    
    /** Associates an entire collection of Person/Access Number pairs (that are
     * using this as a Fast-Access Scenario) with this Scenario.
     * 
     * <p>The incoming collection will replace any and all Fast-Access uses currently
     * defined for the Scenario; modify-only see 
     * {@link #setModifiedFastAccessUses(Set)}.
     */
    public void setFastAccessUses(Set<FastAccessScenario> fastAccessUses) {
        if (fastAccessUses == null)
            fastAccessUses = createFastAccessUses();
        this.fastAccessUses = fastAccessUses;
    }
    
    
    /** Merges a collection of Person/Access Number pairs (that are
     * using this as a Fast-Access Scenario) into the current set.
     * 
     * <p>Current Fast-Access uses not contained in the incoming set are
     * removed; those in the incoming set are added.
     * 
     * @see #setFastAccessUses(Set)
     */
    public void setModifiedFastAccessUses(Set<FastAccessScenario> fastAccessUses) {
        // Same retain-then-add merge, matched by FastAccessScenario ordering.
        getFastAccessUses().retainAll(fastAccessUses);
        getFastAccessUses().addAll(fastAccessUses);
    }    
    
    public boolean isVisible() {
        return visible;
    }

    
    public void setVisible(boolean visible) {
        this.visible = visible;
    }

    /** Compares this object with the specified object for order.
     *
     * @param o the Object to be compared.
     * @return a negative integer, zero, or a positive integer as this object is
     * less than, equal to, or greater than the specified object.
     * @exception ClassCastException if the specified object's type prevents it
     * from being compared to this Object.
     */
    public int compareTo(Object o) {
        // Only Scenarios are ordered, using the name comparator. Any other type throws
        // ClassCastException.
        if (o instanceof Scenario) {
            return getDefaultComparator().compare(this, (Scenario)o);
        }
        throw new ClassCastException(logString(LogMessages.INVALID_SCE_COMPARE, o.getClass().getName()));
    }
    
    /** Retrieves the default comparator for Scenario objects.  The standard
     * comparator will be based off of Scenario name.
     * @return the default comparator.
     */
    public static Comparator<Scenario> getDefaultComparator() {
        // A new comparator on every call; the comparators hold no state.
        return new DefaultScenarioComparator();
    }
    
    public static Comparator<Scenario> getDescriptionComparator() {
        return new ScenarioDescriptionComparator();
    }

    
    public static Comparator<Scenario> getMessageDomainComparator() {
        return new ScenarioMessageDomainComparator();
    }      
    
    public static Comparator<Scenario> getEventDomainComparator() {
        return new ScenarioEventDomainComparator();
    }      
 
    public static Comparator<Scenario> getMessageComparator() {
        return new ScenarioMessageComparator();
    }      
    
    
    //Predicate Support....
    /**
     * Get Allowed Scenario Predicates
     * Return a set of allowed scenario predicates for this scenario
     * based on the predicates allowed by the message domain
     * @return Set<Predicate> the list of allowed predicates
     */
    public Set<ScenarioPredicate> getAllowedScenarioPredicates() {
	// Builds new ScenarioPredicateImpl wrappers on every call. Needs a message domain, and
	// deduplication in the HashSet depends on ScenarioPredicateImpl equality.
	Set<ScenarioPredicate> results = new HashSet<ScenarioPredicate>();
	for (MessageDomainPredicate item: getMessageDomain().getAllowedPredicates()) {
	    results.add(new ScenarioPredicateImpl(this, item));
    }
	return (results);
    }
    
    /**
     * Get Allowed Text Scenario Predicates
     * Return a set of allowed text scenario predicates for this scenario
     * based on the predicates allowed by the message domain
     * @return Set<Predicate> the list of allowed predicates
     */
    public Set<ScenarioPredicate> getAllowedTextScenarioPredicates() {
	Set<ScenarioPredicate> results = new HashSet<ScenarioPredicate>();
	// As above, keeping only the text predicates.
	for (MessageDomainPredicate item: getMessageDomain().getAllowedPredicates())
	    if (item.isTextPredicate())
	    results.add(new ScenarioPredicateImpl(this, item));
	return (results);
    }  
    
    /**
     * Get Allowed List Scenario Predicates
     * Return a set of allowed list scenario predicates for this scenario
     * based on the predicates allowed by the message domain
     * @return Set<Predicate> the list of allowed predicates
     */
    public Set<ScenarioPredicate> getAllowedListScenarioPredicates() {
	Set<ScenarioPredicate> results = new HashSet<ScenarioPredicate>();
	// As above, keeping only the list predicates.
	for (MessageDomainPredicate item: getMessageDomain().getAllowedPredicates())
	    if (item.isListPredicate())
	    results.add(new ScenarioPredicateImpl(this, item));
	return (results);
    }      
    
    /**
     * Get Allowed Scenario Predicate By Name
     * Return an instance of this predicate
     * @param name the name of the type of predicate
     * @return ScenarioPredicate the predicate we want;
     */
    public ScenarioPredicate getAllowedScenarioPredicatebyName(String name) {
	ScenarioPredicate result = null;
	for (MessageDomainPredicate item: getMessageDomain().getAllowedPredicates()) {
	    // Names are compared case-sensitively. If several allowed predicates share the name, the
	    // last one wins, and the result is null when none match.
	    if (item.getName().equals(name))
		result = new ScenarioPredicateImpl(this, item);
	}
	return(result);
    }
    
    /**
     * Get Selected Scenario Predicates
     * @return the predicates selected for this scenario.
     */
    public Set<ScenarioPredicate> getSelectedScenarioPredicates() {
	Set<ScenarioPredicate> result = new HashSet<ScenarioPredicate>();
	// Every stored Predicate must be a ScenarioPredicate, or the cast throws ClassCastException.
	for (Predicate predicate: getPredicates()) {
	    result.add((ScenarioPredicate) predicate);
	 }
	return (result);
    }
    
        
    
    /** Defines the required values for the Scenario to ensure a unique reference
     * within the system as well as a fully-populated Scenario.
     *
     * @return a List of required attributes for this Scenario.
     */
    protected List<Object> registerRequired() {
        // All of these must be present for the Scenario to count as fully populated.
        return (createRequiredList(new Object[]{getOrganization(), 
                                                getName(),
                                                getMessageDomain(), 
                                                getRecipients(),
                                                getResponses()}));
    }
    
    
    /** Defines the values for the Scenario to ensure a unique named reference
     * within the system.
     *
     * @return a List of required values which uniquely identifies a Scenario
     * within the system.
     */
    public List<Object> registerMyEquates() {
        // Organization and name together form this Scenario's identity for equality. Two Scenarios
        // with the same name in different organizations are distinct.
        return (createEquatesList(new Object[]{getOrganization(), getName()}));
    }
    
    public long getId() {
        return id;
    }
    
    public void setId(long id) {
        this.id = id;
    }
    
    public java.util.Date getLastUpdate() {
        return lastUpdate;
    }

    public void setLastUpdate(Date lastUpdate) {
        // Null is rejected, so once set, the timestamp cannot be cleared.
        if(lastUpdate==null) {
            throw new TelviRoInvalidPropertyException (logString(LogMessages.INVALID_SCE_PERSIST));
        }
        this.lastUpdate = lastUpdate;
    }
    
    public boolean canInitiate(Person user) {
        // Company administrators may always initiate. Anyone else needs an observer that can
        // launch and whose group is among the user's administrative groups.
        if(user.isCompanyAdmin())
            return true;
        Set<ScenarioObserver> observerSet = getObservers();
        for(ScenarioObserver observer: observerSet) {
            if(observer.isCanLaunch() && user.getAdministrativeGroups().contains(observer.getObserverGroup()))
                return true;
        }
        return false;
    }
        
    private Set<ScenarioRecipient> createRecipients() {
        return (new HashSet<ScenarioRecipient>());
    }
    
    
    private Set<FastAccessScenario> createFastAccessUses() {
        return (new TreeSet<FastAccessScenario>());
    }
    

    /**
     * Responses, supervisors, observers and fast-access uses live in TreeSets. Their elements must
     * be mutually comparable, and contains and remove match by compareTo, not by equals.
     * Recipients are the exception and live in a HashSet, so they match by equals and hashCode.
     */
    private Set<ScenarioResponse> createResponses() {
        return (new TreeSet<ScenarioResponse>());
    }
    
    
    private Set<Person> createSupervisors() {
        return (new TreeSet<Person>());
    }
    
    
    private Set<ScenarioObserver> createObservers() {
        return (new TreeSet<ScenarioObserver>());
    }
    
	public boolean getEscalationOverride() {
		return escalationOverride;
	}
	
	public void setEscalationOverride(boolean escalationOverride) {
		this.escalationOverride = escalationOverride;
	}
	
	

    public VoiceMessage getVoiceMessage() {
        return voiceMessage;
    }

    public void setVoiceMessage(VoiceMessage voiceMessage) {
        this.voiceMessage = voiceMessage;
    }

	public boolean isBypassOutboundAuthentication() {
		return bypassOutboundAuthentication;
	}

	public void setBypassOutboundAuthentication(boolean bypassOutboundAuthentication) {
		this.bypassOutboundAuthentication = bypassOutboundAuthentication;
	}
	

    /**
     * @return the deviceFilters
     */
    public Set<OrgDeviceName> getDeviceFilters() {
        // When no filters were set, a fresh empty set is returned but not stored, so adding to it
        // does not change this Scenario.
        return deviceFilters==null? new HashSet<OrgDeviceName>(): deviceFilters;
    }

    /**
     * @param deviceFilters the deviceFilters to set
     */
    public void setDeviceFilters(Set<OrgDeviceName> deviceFilters) {
        this.deviceFilters = deviceFilters;
    }


}
