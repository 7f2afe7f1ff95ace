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
import com.mitebex.foundation.log.LogProxy;
import com.mitebex.foundation.utility.StringUtility;

/**
 * An implementation of the {@link Scenario} interface.
 */
public class ScenarioImpl extends PredicateContainerImpl implements Scenario {
    /** The ID of this scenario */
    private long id;

    /**
     * The last time this object was persisted
     */
    private Date lastUpdate;

    /** The organization to which this scenario belongs */
    private Organization org;

    /** The summary/title of this scenario */
    private String name;

    /** A longer description of this scenario */
    private String description;

    /** Any fill count applied to each recipient */
    private int additionalFillCount;

    /** a message domain this scenario is operating within */
    private MessageDomain messageDomain;

    /** a runtime message to be sent with this scenario */
    private String message;

    /** Recipients of this scenario */
    private Set<ScenarioRecipient> recipients;

    /** Responses of this scenario */
    private Set<ScenarioResponse> responses;

    /** Supervisors of this scenario */
    private Set<Person> supervisors;

    /** Observers of this scenario */
    private Set<ScenarioObserver> observers;

    /**
     * True if this scenario should restrict initiation over specific devices
     */
    private boolean overrideDeviceHandling;
    
    /**
     * Sets whether or not the scenario message is repeated when an incident
     * responds.
     */
    private boolean notifyInitiation;

    /**
     * Sets whether or not the recipient is notified when an incident is closed.
     */
    private boolean notifyConclusion;

    /** Determines whether the same recipient may receive the message twice */
    private boolean uniqueRecipients = true;
    
    /** The priority of this scenario */
    private NotificationPriority priority = NotificationPriority.HIGH;
    
    /** A duration for this scenario */
    private int duration = 10801;
    
    /** The way to display the duration */
    private DurationDisplayType durationDisplay = DurationDisplayType.MINUTES;
    
    /** All spots this is defined for fast access */
    private Set<FastAccessScenario> fastAccessUses;

    /** Indicates whether or not this scenario should be displayed */
    private boolean visible = true;
    
    /** Whether escalation is overridden for this scenario */
    private boolean escalationOverride;
    
    /** Scenario should bypass outbound authentication */
    private boolean bypassOutboundAuthentication;
    
    /**
     * The voice message that is to be sent with this scenario
     */
    private VoiceMessage voiceMessage;
    
    /** Device filters for the scenario message */
    private Set<OrgDeviceName> deviceFilters;

    /** Encoded string constants */
    private static final String[] STRINGS = {decode(""), decode(""), decode("")};

    /**
     * Decodes an encoded string constant.
     */
    private static String decode(String encoded) {
        char[] chars = encoded.toCharArray();
        for (int index = 0; index < chars.length; index++) {
            int key;
            switch (index % 5) {
                case 0:
                    key = 52;
                    break;
                case 1:
                    key = 115;
                    break;
                case 2:
                    key = 82;
                    break;
                case 3:
                    key = 2;
                    break;
                default:
                    key = 14;
                    break;
            }
            chars[index] = (char) (chars[index] ^ key);
        }
        return new String(chars).intern();
    }

    /**
     * Constructor
     */
    public ScenarioImpl() {
    }

    /**
     * Constructor
     * 
     * @param cloneFrom An existing scenario to be cloned into a new one
     */
    public ScenarioImpl(Scenario cloneFrom) {
        if (cloneFrom != null) {
            setOrganization(cloneFrom.getOrganization());
            setName(cloneFrom.getName());
            setDescription(cloneFrom.getDescription());
            setAdditionalFillCount(cloneFrom.getAdditionalFillCount());
            setMessageDomain(cloneFrom.getMessageDomain());
            setMessage(cloneFrom.getMessage());

            setModifiedRecipients(cloneFrom.getRecipients());
            setModifiedResponses(cloneFrom.getResponses());
            setModifiedPredicates(cloneFrom.getPredicates());
            setModifiedSupervisors(cloneFrom.getSupervisors());
            setModifiedObservers(cloneFrom.getObservers());

            setOverrideDeviceHandling(cloneFrom.isOverrideDeviceHandling());
            setNotifyInitiation(cloneFrom.isNotifyInitiation());
            setNotifyConclusion(cloneFrom.isNotifyConclusion());
            setUniqueRecipients(cloneFrom.isUniqueRecipients());
        }
    }

    /**
     * Constructor
     * 
     * @param supervisor The supervisor to create this scenario with
     */
    public ScenarioImpl(Person supervisor) {
        ensureValidParameter(supervisor);

        setOrganization(supervisor.getOrganization());
        addSupervisor(supervisor);
    }

    /**
     * @return the organization to which this scenario belongs.
     */
    public Organization getOrganization() {
        return org;
    }

    /**
     * Sets the organization to which this scenario belongs
     * 
     * @param org
     *            organization instance.
     */
    public void setOrganization(Organization org) {
        if (org == null) {
            throw new TelviRoInvalidPropertyException(logString(LogMessages.INVALID_ORG_SCE));
        }
        this.org = org;
    }

    /**
     * @return the summary/title of this description.
     */
    public String getName() {
        return name;
    }

    /**
     * Sets the summary/title of this scenario
     * 
     * @param name
     *            the name of the scenario
     */
    public void setName(String name) {
        checkLength(STRINGS[2], name, null, 100);
        if(name==null||name.length()==0) {
            throw new TelviRoInvalidPropertyException(logString(LogMessages.INVALID_NAME_SCE));
        }
        this.name = name;
    }

    /**
     * @return the longer description of this scenario
     */
    public String getDescription() {
        return description;
    }

    /**
     * Sets the longer description of this scenario
     * 
     * @param description
     *            the text of the description
     */
    public void setDescription(String description) {
        checkLength(STRINGS[1], description, null, 200);
        this.description = description;
    }

    /**
     * @return the additional fill count
     */
    public int getAdditionalFillCount() {
        return additionalFillCount;
    }

    /**
     * Sets the additional fill count, how many additional times can any
     * recipient of this notification be re-notified if they do not respond.
     * 
     * @param additionalFillCount
     *            the fill count
     */
    public void setAdditionalFillCount(int additionalFillCount) {
        if (additionalFillCount < 0) {
            throw new TelviRoInvalidPropertyException(logString(LogMessages.INVALID_NEG_SCE));
        }
        this.additionalFillCount = additionalFillCount;
    }

    /**
     * @return the MessageDomain that this scenario operates within
     */
    public MessageDomain getMessageDomain() {
        return this.messageDomain;
    }

    /**
     * Sets the MessageDomain that this scenario operates within
     * 
     * @param messageDomain
     *            an enumerated MessageDomain constant
     */
    public void setMessageDomain(MessageDomain messageDomain) {
        if (messageDomain == null) {
            throw new TelviRoInvalidPropertyException(logString(LogMessages.INVALID_MSG_SCE));
        }
        this.messageDomain = messageDomain;
    }

    /**
     * @return the message that is sent with this scenario
     */
    public String getMessage() {
        return this.message;
    }

    /**
     * Sets the message this scenario will send
     * 
     * @param message The scenario message
     */
    public void setMessage(String message) {
        checkLength(STRINGS[0], message, null, 4000);
        this.message = message;
    }

    /**
     * @return True if this scenario should restrict initiation over specific
     * devices
     */
    public boolean isOverrideDeviceHandling() {
        return overrideDeviceHandling;
    }

    /**
     * When set to true, indicates that this scenario should restrict
     * initiation over specific devices
     */
    public void setOverrideDeviceHandling(boolean overrideDeviceHandling) {
        this.overrideDeviceHandling = overrideDeviceHandling;
    }

    /**
     * @return whether or not the scenario message is repeated when an incident
     * responds.
     */
    public boolean isNotifyInitiation() {
        return notifyInitiation;
    }

    /**
     * @param notifyInitiation
     *            sets whether or not the scenario message is repeated when an
     *            incident responds.
     */
    public void setNotifyInitiation(boolean notifyInitiation) {
        this.notifyInitiation = notifyInitiation;
    }

    /**
     * @return whether or not the recipient is notified when an incident is
     * closed.
     */
    public boolean isNotifyConclusion() {
        return notifyConclusion;
    }

    /**
     * Sets whether or not the recipient is notified when an incident is
     * closed.
     * 
     * @param notifyConclusion whether or not the recipient is notified upon
     * incident conclusion
     */
    public void setNotifyConclusion(boolean notifyConclusion) {
        this.notifyConclusion = notifyConclusion;
    }

    public boolean isUniqueRecipients() {
        return uniqueRecipients;
    }

    public void setUniqueRecipients(boolean uniqueRecipients) {
        this.uniqueRecipients = uniqueRecipients;
    }

    /**
     * @return The duration for this scenario
     */
    public int getDuration() {
        return duration;
    }

    /**
     * Sets the duration for this scenario
     * @param duration the duration for this scenario
     */
    public void setDuration(int duration) {
        this.duration = duration;
    }
    
    /**
     * @return the displayed duration type
     */
    public DurationDisplayType getDurationDisplay() {
        return durationDisplay;
    }
    
    /**
     * Sets the displayed duration type
     * @param durationDisplay the duration type for this scenario
     */
    public void setDurationDisplay(DurationDisplayType durationDisplay) {
        this.durationDisplay = durationDisplay;
    }

    /**
     * @return the priority of this scenario
     */
    public NotificationPriority getPriority() {
        return priority;
    }

    /**
     * Sets the priority of this scenario, default to <code>HIGH</code>
     * @param priority the priority
     */
    public void setPriority(NotificationPriority priority) {
        this.priority = priority;
    }

    /**
     * @return True if the Scenario is complete, without missing information
     */
    public boolean isComplete() {
        return !getRecipients().isEmpty()
                && (this.getMessage() != null
                || !this.getPredicates().isEmpty());
    }

    /**
     * @param recipient
     *            the new recipient to add
     */
    public void addRecipient(Recipient recipient) {
        ensureValidParameter(recipient);

        if (isUniqueRecipients()) {
            if (hasRecipient(recipient)) {
                return;
            }
        }
        ScenarioRecipient sceRecipient =
                new ScenarioRecipientImpl(this, recipient);
        getRecipients().add(sceRecipient);
    }

    /**
     * @param recipient
     *            the new recipient to add
     */
    public void addRecipient(Recipient recipient, int orderNumber) {
        ensureValidParameter(recipient);

        if (isUniqueRecipients()) {
            if (hasRecipient(recipient)) {
                return;
            }
        }
        ScenarioRecipient sceRecipient =
                new ScenarioRecipientImpl(this, recipient, orderNumber);
        getRecipients().add(sceRecipient);
    }

    /**
     * @param recipients
     *            the recipients to add to this scenario
     */
    public void addRecipients(Collection<Recipient> recipients) {
        for (Recipient recipient : recipients) {
            addRecipient(recipient);
        }
    }

    /**
     * @param recipient
     *            the recipient to remove from this scenario
     */
    public void removeRecipient(Recipient recipient) {
        ensureValidParameter(recipient);

        for (Iterator<ScenarioRecipient> it = getRecipients().iterator(); it.hasNext();) {
            if (recipient.equals(it.next().getRecipient())) {
                it.remove();
                return;
            }
        }
    }

    /**
     * @param recipients
     *            the recipients to remove
     */
    public void removeRecipients(Collection<Recipient> recipients) {
        for (Recipient recipient : recipients) {
            removeRecipient(recipient);
        }
    }

    /**
     * @param recipient
     *            a recipient to look for
     * @return true if the recipient is defined
     */
    public boolean hasRecipient(Recipient recipient) {
        ensureValidParameter(recipient);

        for (ScenarioRecipient r : getRecipients()) {
            if (recipient.equals(r)) {
                return true;
            }
        }
        return false;
    }

    /**
     * @return All recipients for this scenario
     */
    public Set<ScenarioRecipient> getRecipients() {
        if (recipients == null) {
            recipients = createRecipients();
        }
        return recipients;
    }

    /**
     * @return A sorted set of recipients for this scenario
     */
    public SortedSet<ScenarioRecipient> getSortedRecipients() {
        SortedSet<ScenarioRecipient> sortedSet =
                new TreeSet<ScenarioRecipient>(
                        new ScenarioRecipientImpl.DefaultScenarioRecipientComparator());
        sortedSet.addAll(getRecipients());
        
        return sortedSet;
    }

    /**
     * Get all recipients of a certain type
     * @param processType the category to filter by
     * @return the recipients of the given category
     */
    public List<Recipient> getRecipientsOfType(RecipientCategory processType) {
        if (recipients == null) {
            recipients = new TreeSet<ScenarioRecipient>();
        }
        List<Recipient> filteredList = new ArrayList<Recipient>();
        for (ScenarioRecipient scenarioRecipient : recipients) {
            Recipient recipient = scenarioRecipient.getRecipient();
            if (recipient.getCategory() == processType) {
                filteredList.add(recipient);
            }
        }
        return filteredList;
    }

    /**
     * @param recipients
     *            the recipients to set
     */
    public void setRecipients(Set<ScenarioRecipient> recipients) {
        if (recipients == null) {
            recipients = createRecipients();
        }
        this.recipients = recipients;
    }

    public void setModifiedRecipients(Set<ScenarioRecipient> recipients) {
        getRecipients().retainAll(recipients);
        getRecipients().addAll(recipients);
    }

    public void addResponse(ScenarioResponse response) {
        ensureValidParameter(response);
        getResponses().add(response);
    }

    public void removeResponse(ScenarioResponse response) {
        ensureValidParameter(response);
        getResponses().remove(response);
    }

    public boolean hasResponse(ScenarioResponse response) {
        ensureValidParameter(response);
        return getResponses().contains(response);
    }

    public Set<ScenarioResponse> getResponses() {
        if (responses == null) {
            responses = createResponses();
        }
        return responses;
    }

    public void setResponses(Set<ScenarioResponse> responses) {
        if (responses == null) {
            responses = createResponses();
        }
        this.responses = responses;
    }

    /**
     * Sets only the modified responses, syncing the ones already present.
     */
    public void setModifiedResponses(Set<ScenarioResponse> sourceResponses) {
        getResponses().retainAll(sourceResponses);
        for (ScenarioResponse response : sourceResponses) {
            boolean found = false;
            for (Iterator it = getResponses().iterator();
                it.hasNext() && !found;) {
                ScenarioResponse originalResponse = (ScenarioResponse)it.next();
                if (originalResponse.equals(response)) {
                    originalResponse.sync(response);
                }
            } // end-for
            if (!found) {
                // Update the internal collection (if not already there)
                getResponses().add(response);
            }
        }
    }

    /**
     * @return The set of responses sorted by their natural order.
     */
    public List<ScenarioResponse> getSortedResponses() {
        ArrayList<ScenarioResponse> sortedSet =
                new ArrayList<ScenarioResponse>(getResponses());
        Collections.sort(sortedSet);

        return sortedSet;
    }

    /**
     * @param supervisor
     *            a supervisor to add
     */
    public void addSupervisor(Person supervisor) {
        ensureValidParameter(supervisor);
        getSupervisors().add(supervisor);
    }

    /**
     * @param supervisor
     *            a supervisor to remove
     */
    public void removeSupervisor(Person supervisor) {
        ensureValidParameter(supervisor);
        getSupervisors().remove(supervisor);
    }

    /**
     * @param supervisor
     *            a supervisor to look for
     * @return true when the supervisor is found
     */
    public boolean hasSupervisor(Person supervisor) {
        ensureValidParameter(supervisor);
        return getSupervisors().contains(supervisor);
    }

    /**
     * @return the supervising users of this scenario
     */
    public Set<Person> getSupervisors() {
        if (supervisors == null) {
            supervisors = createSupervisors();
        }
        return supervisors;
    }

    /**
     * @param supervisors
     *            supervisors to be set
     */
    public void setSupervisors(Set<Person> supervisors) {
        if (supervisors == null) {
            supervisors = createSupervisors();
        }
        this.supervisors = supervisors;
    }
    
    /**
     * Sets the modified supervisors
     * 
     * @param supervisors The supervisors to be set
     */
    public void setModifiedSupervisors(Set<Person> supervisors) {
    	getSupervisors().retainAll(supervisors);
    	getSupervisors().addAll(supervisors);
    }

    /**
     * @param observer an observer to add
     */
    public void addObserver(ScenarioObserver observer) {
        ensureValidParameter(observer);
        getObservers().add(observer);
    }

    /**
     * @param observer an observer to remove
     */
    public void removeObserver(ScenarioObserver observer) {
        ensureValidParameter(observer);
        getObservers().remove(observer);
    }

    /**
     * @param observer an observer to look for
     * @return true when the observer is found
     */
    public boolean hasObserver(ScenarioObserver observer) {
        ensureValidParameter(observer);
        return getObservers().contains(observer);
    }

    /**
     * @return collection of scenario observers
     */
    public Set<ScenarioObserver> getObservers() {
        if (observers == null) {
            observers = createObservers();
        }
        return observers;
    }

    /**
     * @param observers collection of scenario observers
     */
    public void setObservers(Set<ScenarioObserver> observers) {
        if (observers == null) {
            observers = createObservers();
        }
        this.observers = observers;
    }

    public void setModifiedObservers(Set<ScenarioObserver> sourceObservers) {
        getObservers().retainAll(sourceObservers);
        for (ScenarioObserver observer : sourceObservers) {
            boolean found = false;
            for (Iterator it = getObservers().iterator();
                it.hasNext() && !found;) {
                ScenarioObserver origObserver = (ScenarioObserver)it.next();
                if (origObserver.equals(observer)) {
                    origObserver.sync(observer);
                }
            } // end-for
            if (!found) {
                // Update the internal collection (if not already there)
                getObservers().add(observer);
            }
        }
    }

    /**
     * Adds the fast access to this use
     * @param use the FS scenario relationship to add to this scenario
     */
    public void addFastAccessUse(FastAccessScenario use) {
        if (!use.isComplete()) {
            throw new TelviRoIncompleteInitializationException(
                    logString(LogMessages.INVALID_FSCE_SCE));
        }
        if (this.hasFastAccessUse(use.getOwner(), use.getFastAccessNumber())) {
            throw new TelviRoCouldNotAddException(logString(LogMessages.INVALID_ADD_SCE,
                use.getOwner().getFullName(), use.getFastAccessNumber()));
        }
        getFastAccessUses().add(use);
    }

    /**
     * Adds the owner/number to the list of places where this is a fast access
     * scenario.
     * @param owner the person to add the use for
     * @param fastAccessNumber the spot on the fast access to add the use to
     */
    public void addFastAccessUse(Person owner, int fastAccessNumber) {
        FastAccessScenario fSce = new FastAccessScenarioImpl();
        fSce.setFastAccessNumber(fastAccessNumber);
        fSce.setOwner(owner);
        fSce.setScenario(this);
        addFastAccessUse(fSce);
    }

    /**
     * Determines if this fast access scenario is defined
     * @param use the FS scenario relationship to check
     * @return true if the use is defined 
     */
    public boolean hasFastAccessUse(FastAccessScenario use) {
        ensureValidParameter(use);
        return getFastAccessUses().contains(use);
    }

    /**
     * Determines if this person has defined this at the given spot
     * @param owner the person to check for the use
     * @param fastAccessNumber the number to check for the use
     * @return true if the pairing is defined
     */
    public boolean hasFastAccessUse(Person owner, int fastAccessNumber) {
        ensureValidParameter(owner);
        FastAccessScenario use = new FastAccessScenarioImpl();
        use.setFastAccessNumber(fastAccessNumber);
        use.setOwner(owner);
        use.setScenario(this);
        return hasFastAccessUse(use);
    }

    /**
     * Determines if this fast access scenario is defined for this person
     * @param owner the person to check
     * @return true if the use is defined
     */
    public boolean hasFastAccessUse(Person owner) {
        ensureValidParameter(owner);
        for (Iterator it = getFastAccessUses().iterator(); it.hasNext();) {
            FastAccessScenario fAccessScenario = (FastAccessScenario)it.next();
            if (fAccessScenario.getOwner().equals(owner)) {
                return true;
            }
        }
        return false;
    }

    /**
     * This is a convenience method, so this scenario can easily disconnect 
     * itself from any FAS relationships.  This does not handle removing
     * X-references from the FS controls.
     * @param use the use to remove
     */
    public void removeFastAccessUse(FastAccessScenario use) {
        ensureValidParameter(use);
        getFastAccessUses().remove(use);
    }

    /**
     * @return get a complete list of fast scenario instances for this scenario.
     */
    public Set<FastAccessScenario> getFastAccessUses() {
        if (fastAccessUses == null) {
            fastAccessUses = createFastAccessUses();
        }
        return fastAccessUses;
    }

    public void setFastAccessUses(Set<FastAccessScenario> fastAccessUses) {
        if (fastAccessUses == null) {
            fastAccessUses = createFastAccessUses();
        }
        this.fastAccessUses = fastAccessUses;
    }

    public void setModifiedFastAccessUses(Set<FastAccessScenario> sourceFASUses) {
        getFastAccessUses().retainAll(sourceFASUses);
        getFastAccessUses().addAll(sourceFASUses);
    }

    public boolean isVisible() {
        return this.visible;
    }

    public void setVisible(boolean visible) {
        this.visible = visible;
    }

    /**
     * @param o
     *            scenario object with which to compare this object
     * @return 0 if the objects are equal by name; a negative integer if this
     *         logically precedes o; a positive integer if
     *         this logically follows o.
     * @throws ClassCastException
     *             when o is not a Scenario
     */
    public int compareTo(Object o) {
        if (o instanceof Scenario) {
            return getDefaultComparator().compare(this, (Scenario)o);
        } else {
            throw new ClassCastException(logString(
                    LogMessages.INVALID_SCE_COMPARE, o.getClass().getName()));
        }
    }

    /**
     * Returns a default Scenario Comparator.
     * 
     * @return Scenario Comparator
     */
    public static Comparator<Scenario> getDefaultComparator() {
        return new DefaultScenarioComparator();
    }
    
    /**
     * Returns a Scenario Description Comparator.
     * 
     * @return Scenario Description Comparator
     */
    public static Comparator<Scenario> getDescriptionComparator() {
        return new ScenarioDescriptionComparator();
    }

    /**
     * Returns a Scenario Message Domain Comparator.
     * 
     * @return Scenario Message Domain Comparator
     */
    public static Comparator<Scenario> getMessageDomainComparator() {
        return new ScenarioMessageDomainComparator();
    }

    /**
     * Returns a Scenario Event Domain Comparator.
     * 
     * @return Scenario Event Domain Comparator
     */
    public static Comparator<Scenario> getEventDomainComparator() {
        return new ScenarioEventDomainComparator();
    }

    /**
     * Returns a Scenario Message Comparator.
     * 
     * @return Scenario Message Comparator
     */
    public static Comparator<Scenario> getMessageComparator() {
        return new ScenarioMessageComparator();
    }
    
    public Set<ScenarioPredicate> getAllowedScenarioPredicates() {
        Set<ScenarioPredicate> predicates = new HashSet<ScenarioPredicate>();
        for (MessageDomainPredicate mdp:
                getMessageDomain().getAllowedPredicates()) {
            predicates.add(new ScenarioPredicateImpl(this, mdp));
        }
        return predicates;
    }

    public Set<ScenarioPredicate> getAllowedTextScenarioPredicates() {
        Set<ScenarioPredicate> predicates = new HashSet<ScenarioPredicate>();
        for (MessageDomainPredicate mdp:
                getMessageDomain().getAllowedPredicates()) {
            if (mdp.isTextPredicate()) {
                predicates.add(new ScenarioPredicateImpl(this, mdp));
            }
        }
        return predicates;
    }

    public Set<ScenarioPredicate> getAllowedListScenarioPredicates() {
        Set<ScenarioPredicate> predicates = new HashSet<ScenarioPredicate>();
        for (MessageDomainPredicate mdp :
            getMessageDomain().getAllowedPredicates()) {
            if (mdp.isListPredicate()) {
                predicates.add(new ScenarioPredicateImpl(this, mdp));
            }
        }
        return predicates;
    }

    public ScenarioPredicate getAllowedScenarioPredicatebyName(
            String predicateName) {
        ScenarioPredicate scenarioPredicate = null;
        for (MessageDomainPredicate mdp :
            getMessageDomain().getAllowedPredicates()) {
            if (mdp.getName().equals(predicateName)) {
                scenarioPredicate = new ScenarioPredicateImpl(this, mdp);
            }
       }
        return scenarioPredicate;
   }

    public Set<ScenarioPredicate> getSelectedScenarioPredicates() {
        Set<ScenarioPredicate> selectedPredicates =
                new HashSet<ScenarioPredicate>();
        for (Predicate predicate : getPredicates()) {
            selectedPredicates.add((ScenarioPredicate) predicate);
        }
        return selectedPredicates;
    }

    protected List<Object> registerRequired() {
        return createRequiredList(getOrganization(), getName(),
                getMessageDomain(), getRecipients(), getResponses());
    }

    public List<Object> registerMyEquates() {
        return createEquatesList(getOrganization(), getName());
    }

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public Date getLastUpdate() {
        return lastUpdate;
    }

    public void setLastUpdate(Date lastUpdate) {
        if (lastUpdate == null) {
            throw new TelviRoInvalidPropertyException(
                    logString(LogMessages.INVALID_SCE_PERSIST));
        }
        this.lastUpdate = lastUpdate;
    }
    
    /**
     * {@inheritDoc}
     */
    public boolean canInitiate(Person person) {
    	if (person.isCompanyAdmin()) {
    		return true;
    	}
    	for (ScenarioObserver scenarioObserver: getObservers()) {
    		if (scenarioObserver.isCanLaunch() && person.getAdministrativeGroups().contains(scenarioObserver.getObserverGroup())) {
    			return true;
    		}
    	}
    	return false;
    }

    private Set<ScenarioRecipient> createRecipients() {
        return new HashSet<ScenarioRecipient>();
    }

    private Set<FastAccessScenario> createFastAccessUses() {
        return new TreeSet<FastAccessScenario>();
    }

    private Set<ScenarioResponse> createResponses() {
        return new TreeSet<ScenarioResponse>();
    }

    private Set<Person> createSupervisors() {
        return new TreeSet<Person>();
    }
    
    private Set<ScenarioObserver> createObservers() {
        return new TreeSet<ScenarioObserver>();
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

    public void setBypassOutboundAuthentication(
            boolean bypassOutboundAuthentication) {
        this.bypassOutboundAuthentication = bypassOutboundAuthentication;
    }

    public Set<OrgDeviceName> getDeviceFilters() {
        return deviceFilters == null ? // cover the null for no filters
                    new HashSet<OrgDeviceName>() :
                    deviceFilters;
    }

    public void setDeviceFilters(Set<OrgDeviceName> deviceFilters) {
        this.deviceFilters = deviceFilters;
    }

/**
 * A comparator between <code>Scenario</code> objects, based on their names
 * ignoring case.
 */
public static class DefaultScenarioComparator implements Comparator<Scenario> {

    /**
     * See interface
     */
    public int compare(Scenario s1, Scenario s2) {
        if (s1 == null || s2 == null) {
            throw new ClassCastException(proxy.logString(LogMessages.INVALID_SCE_NULL_COMPARE));
        }
        return s1.getName().compareToIgnoreCase(s2.getName());
    }
    
    static LogProxy proxy = new LogProxy(DefaultScenarioComparator.class);
}

/**
 * A comparator between <code>Scenario</code> objects, based on their
 * descriptions ignoring case. Empty descriptions sort first.
 */
public static class ScenarioDescriptionComparator implements Comparator<Scenario> {
    
    /**
     * See interface
     */
    public int compare(Scenario s1, Scenario s2) {
        if (s1 == null || s2 == null) {
            throw new ClassCastException(proxy.logString(LogMessages.INVALID_PER_NULL_COMPARE));
        }
        if (StringUtility.isEmptyString(s1.getDescription()) && StringUtility.isEmptyString(s2.getDescription())) {
            return 0;
        } else if (StringUtility.isEmptyString(s1.getDescription())) {
            return -1;
        } else if (StringUtility.isEmptyString(s2.getDescription())) {
            return 1;
        }
        return s1.getDescription().compareToIgnoreCase(s2.getDescription());
    }
    
    static LogProxy proxy = new LogProxy(DefaultScenarioComparator.class);
}

/**
 * A comparator between <code>Scenario</code> objects, based on the event
 * domain of their message domains.
 */
public static class ScenarioEventDomainComparator 
        implements Comparator<Scenario> {

    /**
     * See interface
     */
    public int compare(Scenario s1, Scenario s2) {
        if (s1 == null || s2 == null) {
            throw new ClassCastException(proxy.logString(LogMessages.INVALID_SCE_NULL_COMPARE));
        }
        return s1.getMessageDomain().getEventDomain().compareTo(
                s2.getMessageDomain().getEventDomain());
    }
    
    static LogProxy proxy = new LogProxy(DefaultScenarioComparator.class);
}

/**
 * A comparator between <code>Scenario</code> objects, based on their
 * messages ignoring case.
 */
public static class ScenarioMessageComparator 
        implements Comparator<Scenario> {

    /**
     * See interface
     */
    public int compare(Scenario s1, Scenario s2) {
        if (s1 == null || s2 == null) {
            throw new ClassCastException(proxy.logString(LogMessages.INVALID_SCE_NULL_COMPARE));
        }
        return s1.getMessage().compareToIgnoreCase(s2.getMessage());
    }
    
    static LogProxy proxy = new LogProxy(DefaultScenarioComparator.class);
}

/**
 * A comparator between <code>Scenario</code> objects, based on their
 * message domains.
 */
public static class ScenarioMessageDomainComparator 
        implements Comparator<Scenario> {

    /**
     * See interface
     */
    public int compare(Scenario s1, Scenario s2) {
        if (s1 == null || s2 == null) {
            throw new ClassCastException(proxy.logString(LogMessages.INVALID_SCE_NULL_COMPARE));
        }
        return s1.getMessageDomain().compareTo(s2.getMessageDomain());
    }
    
    static LogProxy proxy = new LogProxy(DefaultScenarioComparator.class);
}
}
