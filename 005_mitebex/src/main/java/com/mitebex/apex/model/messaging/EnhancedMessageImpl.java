/*
 * Models an enhanced message: its text fields, its recipients, responses, monitors and predicates,
 * and flags and timestamps for launch, halt and completion. The getters for recipients, responses,
 * monitors and predicates create an empty collection when the field is null, and most mutators
 * reach the collections through those getters. setModifiedRecipients and setModifiedPredicates
 * reconcile the stored entries against an edited collection: they drop entries that are absent,
 * sync matching entries in place and add new ones. Total fill count and the initial response
 * counts are derived from whatever recipients are present when they are requested.
 */
package com.mitebex.apex.model.messaging;

import com.mitebex.apex.exceptions.TelviRoInvalidArgumentException;
import com.mitebex.apex.model.TelviRoModelObject;
import com.mitebex.apex.model.CustomType;
import com.mitebex.apex.model.LogMessages;
import com.mitebex.apex.model.Person;
import com.mitebex.apex.model.Predicate;
import com.mitebex.apex.model.Recipient;
import com.mitebex.apex.model.RecipientCategory;
import com.mitebex.apex.model.devices.OrgDeviceName;
import com.mitebex.apex.model.location.Organization;
import com.mitebex.apex.model.notifications.NotificationPriority;
import com.mitebex.apex.model.notifications.source.SourceNotification;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.SortedSet;
import java.util.TreeSet;

public class EnhancedMessageImpl extends TelviRoModelObject implements EnhancedMessage {

    /**
     * Key that getResponseCounts adds for the additional fill count, next to the keys taken from
     * recipient ids.
     */
    public static final long ADDITONAL_FILL_COUNT_RECIPIENT_ID = -1;

    /**
     * Field labels passed to checkLength: index 0 by setMessage, 1 by setName and 2 by
     * setDescription. Each is unmasked once, when the class loads.
     */
    private static final String[] LABELS = { decode(""), decode(""), decode("") };

    private String name;
    private String message;
    private String description;
    private Set<EnhancedMessageMonitor> monitors;
    private Organization organization;
    private NotificationPriority priority;
    private Set<EnhancedMessageRecipient> recipients;
    /**
     * Keyed by response name, so two responses with the same name cannot both be stored.
     */
    private Map<String, EnhancedMessageResponse> responses;
    private boolean notifyInitiation;
    private boolean notifyConclusion;
    private int frequency;
    private boolean isTestMode;
    private boolean overrideDeviceHandling;
    private Scenario scenario;
    private boolean uniqueRecipients;
    private MessageDomain messageDomain;
    private Collection<Predicate> predicates;
    private SourceNotification notification;
    private EnhancedMessageCompletionStatus completionStatus;
    private Date completionTime;
    private Date creationTime;
    private long eventId;
    private Person launcher;
    private Person halter;
    private String lastActionUser;
    private String incidentId;
    private int duration;
    private DurationDisplayType durationDisplay;
    /**
     * Added on top of the group and dynamic-team fill counts in getTotalFillCount.
     */
    private int additionalFillCount;
    private boolean escalationOverride;
    private boolean bypassOutboundAuthentication;
    /**
     * Maps a recipient id, or ADDITONAL_FILL_COUNT_RECIPIENT_ID, to a count; getResponseCounts
     * builds it when it is null or empty.
     */
    private Map<Long, Integer> responseCounts;
    private Set<Long> responseNotificationIds;
    /**
     * May stay null; getDeviceFilters covers that case.
     */
    private Set<OrgDeviceName> deviceFilters;

    /**
     * Unmasks a stored label by XOR-ing each character with a repeating five-value key.
     */
    private static String decode(String encoded) {
        // toCharArray returns a new array, so the argument string is not changed.
        char[] chars = encoded.toCharArray();
        for (int index = 0; index < chars.length; index++) {
            int mask;
            // The mask depends only on the position modulo 5, so the key repeats every five
            // characters; for example index 7 gives 7 % 5 = 2 and mask 94.
            switch (index % 5) {
            case 0:
                mask = 6;
                break;
            case 1:
                mask = 92;
                break;
            case 2:
                mask = 94;
                break;
            case 3:
                mask = 34;
                break;
            default:
                mask = 9;
                break;
            }
            // XOR is its own inverse, so applying the same key twice returns the original
            // characters.
            chars[index] = (char) (chars[index] ^ mask);
        }
        // intern returns the pooled instance for equal strings.
        return new String(chars).intern();
    }

    @Override
    public void addRecipient(Recipient recipient) {
        // Recipients added without a fill count get 0.
        addRecipient(recipient, 0);
    }

    @Override
    public void addRecipient(Recipient recipient, int fillCount) {
        // Each recipient is wrapped with a back-reference to this message. If the set already
        // holds an equal wrapper, Set.add keeps the existing one with its old fill count.
        getRecipients().add(new EnhancedMessageRecipientImpl(this, recipient, fillCount));
    }

    @Override
    public void addRecipients(Collection<Recipient> recipients) {
        for (final Recipient recipient : recipients) {
            addRecipient(recipient);
        }
    }

    @Override
    public void removeRecipient(Recipient recipient) {
        // The new wrapper serves only as a lookup key, so removal depends on it being equal to the
        // stored wrapper for the same recipient.
        getRecipients().remove(new EnhancedMessageRecipientImpl(this, recipient));
    }

    @Override
    public void removeRecipients(Collection<Recipient> recipients) {
        for (final Recipient recipient : recipients) {
            removeRecipient(recipient);
        }

    }

    @Override
    public boolean hasRecipient(final Recipient checkRecipient) {
        // Same lookup-key approach as removeRecipient.
        return this.getRecipients().contains(new EnhancedMessageRecipientImpl(this, checkRecipient));
    }

    @Override
    public void setModifiedRecipients(final Set<EnhancedMessageRecipient> modifiedRecipients) {
        // Recipients missing from the edited set are dropped first, so the loop below only has to
        // update or add.
        getRecipients().retainAll(modifiedRecipients);

        for (final EnhancedMessageRecipient recipient : modifiedRecipients) {
            boolean matchingRecipientFound = false;
            // The flag ends the scan at the first equal recipient.
            for (final Iterator<EnhancedMessageRecipient> iter = getRecipients().iterator(); iter.hasNext() && (matchingRecipientFound == false);) {
                final EnhancedMessageRecipient existingRecipient = iter.next();
                if (existingRecipient.equals(recipient)) {
                    matchingRecipientFound = true;
                    // sync copies the edited state onto the stored object, which keeps its
                    // identity inside the set.
                    existingRecipient.sync(recipient);
                }
            }

            if (matchingRecipientFound == false) {
                // A recipient with no stored equal is added as the very object from
                // modifiedRecipients.
                getRecipients().add(recipient);
            }
        }
    }

    @Override
    public List<Recipient> getRecipientsOfType(final RecipientCategory type) {

        // This method reads the field directly instead of calling getRecipients, so it has to
        // create the empty set itself.
        if (recipients == null) {
            recipients = new HashSet<EnhancedMessageRecipient>();
        }

        final List<Recipient> result = new ArrayList<Recipient>();

        for (EnhancedMessageRecipient emRecipient : recipients) {
            final Recipient recipient = emRecipient.getRecipient();
            // Only recipients whose category is exactly the requested one are returned, in set
            // iteration order.
            if (recipient.getCategory() == type) {
                result.add(recipient);
            }
        }

        return result;
    }

    @Override
    public void addResponse(EnhancedMessageResponse response) {
        // The back-reference is set before the response is stored, so every stored response points
        // at this message.
        response.setEnhancedMessage(this);
        // A response whose name is already present replaces the earlier entry.
        getResponses().put(response.getName(), response);
    }

    @Override
    public void removeResponse(EnhancedMessageResponse response) {
        // Removing through the values view deletes the matching map entry, whatever its key.
        getResponses().values().remove(response);
    }

    @Override
    public boolean hasResponse(EnhancedMessageResponse response) {
        return this.getResponses().containsValue(response);
    }

    @Override
    public void setModifiedResponses(Map<String, EnhancedMessageResponse> modifiedResponses) {
        // Clearing and re-adding re-keys every response by its current name and re-points each one
        // at this message.
        getResponses().clear();
        for (EnhancedMessageResponse outgoingResponse : modifiedResponses.values()) {
            addResponse(outgoingResponse);
        }
    }

    @Override
    public void addMonitor(EnhancedMessageMonitor e) {
        this.getMonitors().add(e);
    }

    @Override
    public void removeMonitor(EnhancedMessageMonitor e) {
        this.getMonitors().remove(e);
    }

    @Override
    public boolean hasMonitor(EnhancedMessageMonitor e) {
        return this.getMonitors().contains(e);
    }

    @Override
    public void setModifiedMonitors(Set<EnhancedMessageMonitor> modifiedMonitors) {
        // After retainAll and then addAll, the set holds exactly the edited monitors. Equal
        // monitors that were already present keep their existing instances, because addAll does
        // not replace them.
        getMonitors().retainAll(modifiedMonitors);
        getMonitors().addAll(modifiedMonitors);
    }

    @Override
    public void setModifiedPredicates(Collection<Predicate> modifiedPredicates) {
        // Predicates absent from the edited collection are dropped before the loop updates or adds
        // the rest.
        getPredicates().retainAll(modifiedPredicates);

        for (Predicate predicate : modifiedPredicates) {
            // A predicate of another type is copied into one bound to this message before it is
            // matched or added.
            if (!(predicate instanceof EnhancedMessagePredicate)) {
                predicate = makePredicate(predicate);
            }

            boolean matchingPredicateFound = false;
            for (final Iterator<Predicate> iter = getPredicates().iterator(); iter.hasNext() && (matchingPredicateFound == false);) {
                final Predicate existingPredicate = iter.next();
                if (existingPredicate.equals(predicate)) {
                    matchingPredicateFound = true;
                    // A matching stored predicate is updated in place instead of being replaced.
                    existingPredicate.sync(predicate);
                }
            }

            if (matchingPredicateFound == false) {
                // A predicate with no stored match is added, as the converted copy if conversion
                // took place.
                getPredicates().add(predicate);
            }
        }
    }

    @Override
    public Collection<Predicate> getSortedPredicates() {
        return null;
    }

    @Override
    public Collection<Predicate> getRankedPredicates() {
        return null;
    }

    @Override
    public boolean hasPredicates() {
        // Calling the getter also creates the empty collection when none exists yet.
        return !getPredicates().isEmpty();
    }

    @Override
    public boolean hasPredicate(String name) {
        for (Predicate currentPredicate : getPredicates()) {
            // The name match is exact and case-sensitive; the method returns true at the first
            // hit.
            if (currentPredicate.getName().equals(name)) {
                return true;
            }
        }
        return false;
    }

    @Override
    public boolean hasPredicate(Predicate predicate) {
        // The argument is converted first, so contains compares objects of the same type as the
        // stored predicates.
        if (!(predicate instanceof EnhancedMessagePredicate)) {
            predicate = makePredicate(predicate);
        }

        return getPredicates().contains(predicate);
    }

    @Override
    public Predicate getPredicate(long id) {
        Predicate result = null;
        boolean finished = false;
        // The scan stops at the first predicate with that id. It returns null when no predicate
        // has the id.
        for (final Iterator<Predicate> i = getPredicates().iterator(); i.hasNext() && !finished;) {
            final Predicate currentPredicate = i.next();
            if (currentPredicate.getId() == id) {
                finished = true;
                result = currentPredicate;
            }
        }
        return result;
    }

    @Override
    public Collection<Predicate> addPredicate(String name) {
        // Every addPredicate overload returns the stored collection itself, not a copy.
        getPredicates().add(makePredicate(name));
        return getPredicates();
    }

    @Override
    public Collection<Predicate> addPredicate(Predicate predicate) {
        getPredicates().add(predicate);
        return getPredicates();
    }

    @Override
    public Collection<Predicate> addPredicate(String name, CustomType type) {
        getPredicates().add(makePredicate(name, type));
        return getPredicates();
    }

    @Override
    public Collection<Predicate> addPredicate(Predicate predicate, boolean isImportant) {
        // Delegates to the single-argument overload.
        return addPredicate(predicate);
    }

    @Override
    public void unRankPredicates() {
    }

    @Override
    public Collection<Predicate> removePredicates(Collection<String> names) {
        // Each name is removed independently; a name that matches nothing is passed over.
        for (String currentName : names) {
            removePredicateByName(currentName);
        }
        return getPredicates();
    }

    public boolean removePredicateByName(String name) {
        // When no name matches, the lookup yields null and remove(null) removes nothing unless a
        // null element is stored.
        return getPredicates().remove(getPredicateByName(name));
    }

    @Override
    public Predicate getPredicateByName(String name) {
        Predicate result = null;
        boolean finished = false;
        for (Iterator<Predicate> iter = getPredicates().iterator(); iter.hasNext() && !finished;) {
            final Predicate predicate = iter.next();
            if (predicate.getName().equals(name)) {
                finished = true;
                result = predicate;
            }
        }
        return result;
    }

    @Override
    public void removePredicatesById(Collection<String> ids) {
        // Each entry is treated as a numeric id string, for example "12", which getPredicateById
        // parses to 12.
        for (String currentName : ids) {
            removePredicateById(currentName);
        }
    }

    @Override
    public boolean removePredicate(Predicate predicate) {
        return getPredicates().remove(predicate);
    }

    @Override
    public boolean removePredicateById(String id) {
        return getPredicates().remove(getPredicateById(id));
    }

    @Override
    public Predicate getPredicateById(String id) {
        // Long.parseLong throws NumberFormatException for a non-numeric id such as "abc".
        return getPredicate(Long.parseLong(id));
    }

    @Override
    public List<Predicate> getOrderedImportantPredicates() {
        return null;
    }

    @Override
    public Predicate makePredicate(String name) {
        // The predicate starts out bound to this message through makePredicate(), and is then
        // given its name.
        Predicate result = makePredicate();
        result.setName(name);
        return result;
    }

    @Override
    public Predicate makePredicate(String name, CustomType type) {
        Predicate result = makePredicate(name);
        result.setType(type);
        return result;
    }

    @Override
    public Predicate makePredicate(Predicate predicate) {
        // Copies name, type, ranking number, importance and values into a new predicate owned by
        // this message.
        Predicate result = makePredicate(predicate.getName(), predicate.getType_2());
        result.setRankingNumber(predicate.getRankingNumber());
        result.setImportant(predicate.isImportant());
        result.setValues(predicate.getValues());
        return result;
    }

    @Override
    public Predicate makePredicate() {
        // Every predicate built here carries a back-reference to this message.
        final EnhancedMessagePredicate enhancedMessagePredicate = new EnhancedMessagePredicateImpl();
        enhancedMessagePredicate.setEnhancedMessage(this);
        return enhancedMessagePredicate;
    }

    @Override
    public int compareTo(Object obj) {
        // Comparing with anything that is not an EnhancedMessage throws. The log text includes
        // this message's name.
        if (!(obj instanceof EnhancedMessage)) {
            throw new TelviRoInvalidArgumentException(logString(LogMessages.INVALID_EMSG_COMPARE, new Object[] { this.getName() }));
        }

        int result;
        final EnhancedMessage other = (EnhancedMessage) obj;
        // Orders by organization first and by name only when the organizations are equal. For
        // example, with the same organization, the names "A" and "B" give a negative result.
        result = this.getOrganization().compareTo(other.getOrganization());

        if (result == 0) {
            result = this.getName().compareTo(other.getName());
        }
        return result;
    }

    @Override
    public int getAdditionalFillCount() {
        return additionalFillCount;
    }

    @Override
    public void setAdditionalFillCount(int additionalFillCount) {
        this.additionalFillCount = additionalFillCount;
    }

    @Override
    public String getDescription() {
        return description;
    }

    @Override
    public void setDescription(String description) {
        // checkLength runs before the assignment with a limit of 200, so if it throws the old
        // description remains.
        checkLength(LABELS[2], description, null, 200);
        this.description = description;
    }

    @Override
    public long getEventId() {
        return eventId;
    }

    @Override
    public void setEventId(long eventId) {
        this.eventId = eventId;
    }

    @Override
    public int getDuration() {
        return duration;
    }

    @Override
    public void setDuration(int duration) {
        this.duration = duration;
    }

    @Override
    public DurationDisplayType getDurationDisplay() {
        return durationDisplay;
    }

    @Override
    public void setDurationDisplay(DurationDisplayType durationDisplay) {
        this.durationDisplay = durationDisplay;
    }

    public int getFrequency() {
        return frequency;
    }

    public void setFrequency(int frequency) {
        this.frequency = frequency;
    }

    @Override
    public String getMessage() {
        return message;
    }

    @Override
    public void setMessage(String message) {
        // The message text is checked against a limit of 4000 before it is stored.
        checkLength(LABELS[0], message, null, 4000);
        this.message = message;
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public void setName(String name) {
        // The name is checked against a limit of 100 before it is stored.
        checkLength(LABELS[1], name, null, 100);
        this.name = name;
    }

    @Override
    public Person getLauncher() {
        return launcher;
    }

    @Override
    public void setLauncher(Person launcher) {
        this.launcher = launcher;
    }

    @Override
    public boolean isNotifyConclusion() {
        return notifyConclusion;
    }

    @Override
    public void setNotifyConclusion(boolean notifyConclusion) {
        this.notifyConclusion = notifyConclusion;
    }

    @Override
    public Set<EnhancedMessageMonitor> getMonitors() {
        if (monitors == null) {
            // The empty set is created through the setter on first access.
            setMonitors(new HashSet<EnhancedMessageMonitor>());
        }
        return monitors;
    }

    @Override
    public void setMonitors(Set<EnhancedMessageMonitor> monitors) {
        this.monitors = monitors;
    }

    @Override
    public Organization getOrganization() {
        return organization;
    }

    @Override
    public void setOrganization(Organization organization) {
        this.organization = organization;
    }

    @Override
    public boolean isOverrideDeviceHandling() {
        return overrideDeviceHandling;
    }

    @Override
    public void setOverrideDeviceHandling(boolean overrideDeviceHandling) {
        this.overrideDeviceHandling = overrideDeviceHandling;
    }

    @Override
    public NotificationPriority getPriority() {
        return priority;
    }

    @Override
    public void setPriority(NotificationPriority priority) {
        this.priority = priority;
    }

    @Override
    public Set<EnhancedMessageRecipient> getRecipients() {
        if (recipients == null) {
            // The empty set is created on first access, so recipient methods can add to it at
            // once.
            setRecipients(new HashSet<EnhancedMessageRecipient>());
        }
        return recipients;
    }

    public SortedSet<EnhancedMessageRecipient> getSortedRecipients() {
        // The TreeSet uses the recipient comparator, so recipients that compare as 0 collapse into
        // one entry in the returned copy.
        SortedSet<EnhancedMessageRecipient> sorted = new TreeSet<EnhancedMessageRecipient>(new EnhancedMessageRecipientImpl.DefaultEnhancedMessageRecipientComparator());
        sorted.addAll(getRecipients());
        return sorted;
    }

    @Override
    public void setRecipients(Set<EnhancedMessageRecipient> recipients) {
        this.recipients = recipients;
    }

    @Override
    public Map<String, EnhancedMessageResponse> getResponses() {
        if (responses == null) {
            // Defaults to a HashMap, so iteration over the responses follows no particular order.
            setResponses(new HashMap<String, EnhancedMessageResponse>());
        }
        return responses;
    }

    @Override
    public Collection<EnhancedMessageResponse> getOnlyResponses() {
        // The values are copied into a list and sorted by their natural order, so the stored map
        // is not affected.
        final List<EnhancedMessageResponse> sortedResponses = new ArrayList<EnhancedMessageResponse>(getResponses().values());
        Collections.sort(sortedResponses);
        return sortedResponses;
    }

    @Override
    public void setResponses(Map<String, EnhancedMessageResponse> responses) {
        this.responses = responses;
    }

    @Override
    public Scenario getScenario() {
        return scenario;
    }

    @Override
    public void setScenario(Scenario scenario) {
        this.scenario = scenario;
    }

    @Override
    public boolean isUniqueRecipients() {
        return uniqueRecipients;
    }

    @Override
    public void setUniqueRecipients(boolean uniqueRecipients) {
        this.uniqueRecipients = uniqueRecipients;
    }

    @Override
    public MessageDomain getMessageDomain() {
        return messageDomain;
    }

    @Override
    public void setMessageDomain(MessageDomain messageDomain) {
        this.messageDomain = messageDomain;
    }

    @Override
    public Collection<Predicate> getPredicates() {
        if (predicates == null) {
            // Defaults to a HashSet, so predicate order is not kept.
            setPredicates(new HashSet<Predicate>());
        }
        return predicates;
    }

    @Override
    public void setPredicates(Collection<Predicate> predicates) {
        this.predicates = predicates;
    }

    @Override
    public boolean getIsTestMode() {
        return isTestMode;
    }

    @Override
    public void setIsTestMode(boolean isTestMode) {
        this.isTestMode = isTestMode;
    }

    @Override
    public boolean isNotifyInitiation() {
        return notifyInitiation;
    }

    @Override
    public void setNotifyInitiation(boolean notifyInitiation) {
        this.notifyInitiation = notifyInitiation;
    }

    @Override
    public SourceNotification getNotification() {
        return notification;
    }

    @Override
    public void setNotification(SourceNotification notification) {
        this.notification = notification;
    }

    /**
     * Writes the same field as setIsTestMode.
     */
    public void setTestMode(boolean mode) {
        this.isTestMode = mode;
    }

    @Override
    public EnhancedMessageCompletionStatus getCompletionStatus() {
        return completionStatus;
    }

    @Override
    public void setCompletionStatus(EnhancedMessageCompletionStatus completionStatus) {
        this.completionStatus = completionStatus;
    }

    @Override
    public Date getCompletionTime() {
        return completionTime;
    }

    @Override
    public void setCompletionTime(Date completionTime) {
        this.completionTime = completionTime;
    }

    @Override
    public Date getCreationTime() {
        return creationTime;
    }

    @Override
    public void setCreationTime(Date creationTime) {
        this.creationTime = creationTime;
    }

    @Override
    public Person getHalter() {
        return halter;
    }

    @Override
    public void setHalter(Person halter) {
        this.halter = halter;
    }

    @Override
    public String getLastActionUser() {
        return lastActionUser;
    }

    @Override
    public void setLastActionUser(String lastActionUser) {
        this.lastActionUser = lastActionUser;
    }

    @Override
    public void setIncidentId(String incidentId) {
        this.incidentId = incidentId;
    }

    @Override
    public String getIncidentId() {
        return incidentId;
    }

    @Override
    public int getTotalFillCount() {
        int total = 0;
        for (EnhancedMessageRecipient emr : getRecipients()) {
            final Recipient recipient = emr.getRecipient();
            final RecipientCategory category = recipient.getCategory();
            // Only GROUP and DYNAMIC_TEAM recipients add their fill counts. For example, a group
            // with 3, a dynamic team with 2, a person with 5 and an additional fill count of 1
            // give a total of 3 + 2 + 1 = 6.
            if (category == RecipientCategory.GROUP || category == RecipientCategory.DYNAMIC_TEAM) {
                total += emr.getFillCount();
            }
        }

        return total + getAdditionalFillCount();
    }

    @Override
    public boolean isComplete() {
        // A message counts as complete when it has at least one recipient and has either message
        // text or at least one predicate.
        return !getRecipients().isEmpty() && (getMessage() != null || !getPredicates().isEmpty());
    }

    @Override
    public boolean getEscalationOverride() {
        return this.escalationOverride;
    }

    @Override
    public void setEscalationOverride(boolean escalationOverride) {
        this.escalationOverride = escalationOverride;
    }

    @Override
    public Map<Long, Integer> getResponseCounts() {
        // The map is rebuilt only when it is null or empty. It always receives the additional-fill
        // key, so once built it is not rebuilt unless someone empties it.
        if (responseCounts == null || responseCounts.isEmpty()) {
            Map<Long, Integer> initCounts = new HashMap<Long, Integer>();
            for (EnhancedMessageRecipient emr : getRecipients()) {
                Recipient recipient = emr.getRecipient();
                // Device and person recipients get no entry; every other category is keyed by its
                // recipient id.
                if ((recipient.getCategory() == RecipientCategory.DEVICE)
                        || (recipient.getCategory() == RecipientCategory.PERSON)) {
                    continue;
                }
                initCounts.put(recipient.getId(), 0);
            }
            // For example, a group with id 10 and a person with id 20 produce {10=0, -1=0}.
            initCounts.put(ADDITONAL_FILL_COUNT_RECIPIENT_ID, 0);
            setResponseCounts(initCounts);
        }

        return responseCounts;
    }

    @Override
    public void setResponseCounts(Map<Long, Integer> responseCounts) {
        this.responseCounts = responseCounts;
    }

    @Override
    public Set<Long> getResponseNotificationIds() {
        // A null or empty set is swapped for a new empty one, so the returned instance can change
        // between calls until the set holds ids.
        if (responseNotificationIds == null || responseNotificationIds.isEmpty()) {
            setResponseNotificationIds(new HashSet<Long>());
        }

        return responseNotificationIds;
    }

    @Override
    public void setResponseNotificationIds(Set<Long> notidiciationIds) {
        this.responseNotificationIds = notidiciationIds;
    }

    @Override
    public boolean isBypassOutboundAuthentication() {
        return bypassOutboundAuthentication;
    }

    @Override
    public void setBypassOutboundAuthentication(boolean bypassOutboundAuthentication) {
        this.bypassOutboundAuthentication = bypassOutboundAuthentication;
    }

    @Override
    public Set<OrgDeviceName> getDeviceFilters() {
        // When the field is unset, a new empty set is returned without being stored.
        if (deviceFilters == null) {
            return new HashSet<OrgDeviceName>();
        }
        return deviceFilters;
    }

    @Override
    public void setDeviceFilters(Set<OrgDeviceName> deviceFilters) {
        this.deviceFilters = deviceFilters;
    }
}
