/*
 * Holds one enhanced message's editable configuration: who receives it, the named responses, the
 * monitors, the predicates, and many scalar flags and times. The collection getters create an
 * empty HashSet or HashMap on first use, so every add, remove and has method goes through them and
 * never meets a null collection. The setModified methods merge an edited collection into the held
 * one, dropping entries that are gone, syncing equal entries in place and adding new ones. Other
 * methods derive values from this state: the total fill count, a zero-filled response-count map,
 * and sorted copies of the recipients and responses.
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

/**
 * Enhanced messages represent various functional porition of the Apex
 * application by encapsulating the recipients, scenario commands (responses),
 * communications message body, device type restrictions, predicates, 
 * authentication monitoring, re-dial information, and its location in the 
 * organizational hierarchy.
 */
public class EnhancedMessageImpl extends TelviRoModelObject
implements EnhancedMessage
{
    /**
     * Key under which getResponseCounts stores the count for the additional fill count, next to
     * the per-recipient ids.
     */
    public static final long ADDITONAL_FILL_COUNT_RECIPIENT_ID = 0 - 1;

    private Scenario scenario;

    private long eventId;

    private Person launcher;
    
    private Person halter;

    /**
     * Added once to the group and dynamic-team fill counts in getTotalFillCount.
     */
    private int additionalFillCount;

    private String description;

    private String incidentId;
    
    private String lastActionUser;

    private int duration;

    private DurationDisplayType durationDisplay;

    private int frequency;

    private String message;

    private String name;

    private Organization organization;

    private MessageDomain messageDomain;

    private NotificationPriority priority;

    private boolean notifyInitiation;

    private boolean notifyConclusion;
    
    private boolean isTestMode;
    
    private boolean overrideDeviceHandling;
    
    private boolean uniqueRecipients;

    private Set<EnhancedMessageMonitor> monitors;

    /**
     * Created on demand by getRecipients; its equality rules decide which entries the add, remove,
     * has and merge methods treat as the same.
     */
    private Set<EnhancedMessageRecipient> recipients;

    /**
     * Keyed by each response's name, so two responses with the same name cannot both be held.
     */
    private Map<String, EnhancedMessageResponse> responses;

    private Collection<Predicate> predicates;

    private SourceNotification notification;

    private EnhancedMessageCompletionStatus completionStatus;

    private Date completionTime;

    private Date creationTime;

    private boolean escalationOverride;
    
    private boolean bypassOutboundAuthentication;

    /**
     * Maps a recipient id, or ADDITONAL_FILL_COUNT_RECIPIENT_ID, to a count; getResponseCounts
     * fills it with zeros when it is null or empty.
     */
    private Map<Long, Integer> responseCounts;

    private Set<Long> responseNotificationIds;

    /**
     * May stay null; getDeviceFilters then returns a fresh empty set.
     */
    private Set<OrgDeviceName> deviceFilters;

    /**
     * Built once when the class loads; the three entries are passed as the first argument of
     * checkLength in setMessage, setName and setDescription.
     */
    private static final String[] STRINGS =
    {
        decode(""), decode(""), decode("")
    };

    // Reverses the XOR encoding of the string table
    private static String decode(String encoded)
    {
        char[] chars = encoded.toCharArray();
        for (int index = 0; index < chars.length; index++)
        {
            int key;
            // The key cycles with period five, so characters 0, 5, 10 and so on share the first
            // key.
            switch (index % 5)
            {
                case 0:
                    key = 17;
                    break;
                case 1:
                    key = 96;
                    break;
                case 2:
                    key = 68;
                    break;
                case 3:
                    key = 78;
                    break;
                default:
                    key = 120;
                    break;
            }
            // XOR with the same key is its own inverse, so applying this step twice gives back the
            // input.
            chars[index] = (char) (chars[index] ^ key);
        }
        // intern returns the pooled instance, so equal results share one String object.
        return new String(chars).intern();
    }

    public void addRecipient(Recipient recipient)
    {
        // A recipient added without a count starts with a fill count of zero.
        addRecipient(recipient, 0);
    }

    public void addRecipient(Recipient recipient, int fillCount)
    {
        // Each entry is linked back to this message. With the default HashSet, adding an entry
        // equal to one already held keeps the old entry and its fill count.
        getRecipients().add(new EnhancedMessageRecipientImpl(this
                , recipient, fillCount));
    }

    public void addRecipients(Collection<Recipient> recipients)
    {
        for (Recipient recipient : recipients)
        {
            addRecipient(recipient);
        }
    }

    /**
     * The probe uses the two-argument constructor, so whether it matches depends on how
     * EnhancedMessageRecipientImpl defines equals and hashCode, not on object identity.
     */
    public void removeRecipient(Recipient recipient)
    {
        // Lookup by an entry built from this message and the recipient
        getRecipients().remove(new EnhancedMessageRecipientImpl(this
            , recipient));
    }

    public void removeRecipients(Collection<Recipient> selectedRecipients)
    {
        for (Recipient recipient : selectedRecipients)
        {
            removeRecipient(recipient);
        }
    }

    /**
     * Same lookup rule as removeRecipient, so both agree on which entries count as present.
     */
    public boolean hasRecipient(Recipient recipient)
    {
        // Lookup by an entry built from this message and the recipient
        return getRecipients().contains(
            new EnhancedMessageRecipientImpl(this, recipient));
    }

    /**
     * After the merge the set holds exactly the entries equal to newRecipients, but equal entries
     * already held keep their instance. For example, held {A, B} and new {B', C} with B equal to
     * B' gives {B, C}, with B synced from B'.
     */
    public void setModifiedRecipients(
        Set<EnhancedMessageRecipient> newRecipients)
    {
        // Remove any non-existent from the 'raw' set
        getRecipients().retainAll(newRecipients);

        for (EnhancedMessageRecipient emr : newRecipients)
        {
            // Check if it already exists
            boolean exists = false;
            // A linear scan is used instead of contains because the held instance itself is needed
            // for the sync; the loop stops at the first equal entry.
            for ( Iterator<EnhancedMessageRecipient> iterator = 
                      getRecipients().iterator(); 
                  iterator.hasNext() && !exists; )
            {
                EnhancedMessageRecipient current = iterator.next();
                if (current.equals(emr))
                {
                    exists = true;

                    // Sync the existing entry with the new one
                    current.sync(emr);
                }
            }
            if (!exists)
            {
                // Add only if it does not
                getRecipients().add(emr);
            }
        }
    }

    /**
     * Returns a new list, so changing it does not touch the held recipients.
     */
    public List<Recipient> getRecipientsOfType(RecipientCategory recipientCategory)
    {
        // Sets the field directly rather than through getRecipients, with the same result of an
        // empty set.
        if (recipients == null)
        {
            recipients = new HashSet<EnhancedMessageRecipient>();
        }
        List<Recipient> categoryRecipients = new ArrayList<Recipient>();
        for (EnhancedMessageRecipient enhancedMessageRecipient: recipients)
        {
            Recipient recipient = enhancedMessageRecipient.getRecipient();
            // Categories are compared by reference, so only the identical category object matches.
            if ( recipient.getCategory() == recipientCategory)
            {
                categoryRecipients.add(recipient);
            }
        }
        return categoryRecipients;
    }
    
    public void addResponse(EnhancedMessageResponse response)
    {
        // The back-reference is set before the put, so every held response points to this message.
        response.setEnhancedMessage(this);
        // A response whose name is already a key replaces the earlier response under that key.
        getResponses().put(response.getName(), response);
    }

    public void removeResponse(EnhancedMessageResponse response)
    {
        // Responses are keyed by name
        getResponses().remove(response == null ? null : response.getName());
    }

    public boolean hasResponse(EnhancedMessageResponse response)
    {
        // Searches the values one by one using the responses' equals, not the name key.
        return getResponses().containsValue(response);
    }

    public void setModifiedResponses(
        Map<String, EnhancedMessageResponse> newResponses)
    {
        // The held map is emptied first and then refilled through addResponse. Each response is
        // then keyed by its own getName and gets its back-reference, whatever keys the given map
        // used.
        getResponses().clear();

        for (EnhancedMessageResponse emr : newResponses.values())
        {
            addResponse(emr);
        }
    }

    public void addMonitor(EnhancedMessageMonitor monitor)
    {
        getMonitors().add(monitor);
    }

    public void removeMonitor(EnhancedMessageMonitor monitor)
    {
        getMonitors().remove(monitor);
    }

    public boolean hasMonitor(EnhancedMessageMonitor monitor)
    {
        return getMonitors().contains(monitor);
    }

    public void setModifiedMonitors(Set<EnhancedMessageMonitor> newMonitors)
    {
        // retainAll drops monitors no longer listed. addAll then adds only the new ones, because a
        // set keeps an equal monitor that it already holds.
        getMonitors().retainAll(newMonitors);
        getMonitors().addAll(newMonitors);
    }
    
    public void setModifiedPredicates(Collection<Predicate> modifiedPredicates)
    {
        // Drops held predicates not equal to any given one, comparing against the given objects
        // before any conversion below.
        getPredicates().retainAll(modifiedPredicates);
        for (Predicate updtPred: modifiedPredicates)
        {
            // Predicates of another kind are turned into this message's own predicate type before
            // they are compared or stored.
            if ( !(updtPred instanceof EnhancedMessagePredicate) )
            {
                updtPred = makePredicate(updtPred);
            }
            boolean exists = false;
            // Same sync-or-add pass as in setModifiedRecipients; the held instance is kept and
            // updated from the given one.
            for ( Iterator<Predicate> iterator =
                    getPredicates().iterator();
            !exists && iterator.hasNext(); )
            {
                Predicate existingPredicate = iterator.next();
                if (existingPredicate.equals(updtPred))
                {
                    exists = true;

                    // Sync the existing entry with the new one
                    existingPredicate.sync(updtPred);
                }
            }
            if (!exists)
            {
                // Add only if it does not exist
                getPredicates().add(updtPred);
            }
        }
    }

    public Collection<Predicate> getSortedPredicates()
    {
        return null;
    }
    
    public Collection<Predicate> getRankedPredicates()
    {
        return null;
    }
    
    public boolean hasPredicates()
    {
        return( !getPredicates().isEmpty() );
    }
    
    public boolean hasPredicate(String name)
    {
        // Compares by name, so every held predicate needs a non-null name or this throws
        // NullPointerException.
        for ( Predicate predicate : getPredicates() )
        {
            if (predicate.getName().equals(name))
            {
                return true;
            }
        }
        return false;
    }

    public boolean hasPredicate(Predicate predicate)
    {
        // The probe is converted the same way as in setModifiedPredicates, so both use the same
        // form of predicate in equality checks.
        if ( !(predicate instanceof EnhancedMessagePredicate) )
        {
            predicate = makePredicate(predicate);
        }
        return getPredicates().contains(predicate);
    }
    
    public Predicate getPredicate(long id)
    {
        Predicate foundPredicate = null;
        boolean predicateFound = false;
        // The loop stops at the first predicate with the given id; null is returned when none
        // matches.
        for (Iterator<Predicate> i = getPredicates().iterator();
        i.hasNext() && !predicateFound; )
        {
            Predicate current = i.next();
            if (current.getId() == id)
            {
                foundPredicate = current;
                predicateFound = true;
            }
        }
        return foundPredicate;
    }

    /**
     * The new predicate is linked to this message; the live collection is returned, not a copy.
     */
    public Collection<Predicate> addPredicate(String predicateName)
    {
        getPredicates().add(makePredicate(predicateName));
        return getPredicates();
    }
    
    public Collection<Predicate> addPredicate(Predicate predicate)
    {
        getPredicates().add(predicate);
        return getPredicates();
    }
    
    public Collection<Predicate> addPredicate(String predicateName
    , CustomType predicateType) 
    {
        getPredicates().add(makePredicate(predicateName, predicateType));
        return getPredicates();
    }
    
    public Collection<Predicate> addPredicate(Predicate predicate
    , boolean isRanked)
    {
        return addPredicate(predicate);
    }
    
    public void unRankPredicates()
    {
        return;
    }
    
    /**
     * Names that match nothing are skipped silently; the remaining live collection is returned.
     */
    public Collection<Predicate> removePredicates(
    Collection<String> predicateNames)
    {
        for ( String predicateName : predicateNames )
        {
            removePredicateByName(predicateName);
        }
        return getPredicates();
    }
    
    public boolean removePredicateByName(String predicateName)
    {
        // When no predicate has the name, the lookup yields null and remove finds nothing to drop.
        return getPredicates().remove(getPredicateByName(predicateName));
    }
    
    public Predicate getPredicateByName(String predicateName)
    {
        boolean predicateFound = false;
        Predicate foundPredicate = null;
        // Returns the first predicate whose name equals the argument, or null when none does.
        for ( Iterator<Predicate> i = getPredicates().iterator()
        ; !predicateFound && i.hasNext() ; )
        {
            Predicate current = i.next();
            if (current.getName().equals(predicateName))
            {
                predicateFound = true;
                foundPredicate = current;
            }
        }
        return foundPredicate;
    }
    
    public void removePredicatesById(Collection<String> predicateIds)
    {
        for ( String predicateId : predicateIds )
        {
            removePredicateById(predicateId);
        }
    }
    
    public boolean removePredicate(Predicate predicate)
    {
        return getPredicates().remove(predicate);
    }
    
    /**
     * Goes through getPredicateById, so an id that is not a decimal long throws
     * NumberFormatException.
     */
    public boolean removePredicateById(String predicateId)
    {
        return getPredicates().remove(getPredicateById(predicateId));
    }
    
    public Predicate getPredicateById(String predicateId)
    {
        // For example, "42" is parsed to 42L and matched against each predicate's getId.
        return getPredicate(Long.parseLong(predicateId));
    }
    
    public List<Predicate> getOrderedImportantPredicates()
    {
        return null;
    }
    
    public Predicate makePredicate(String name)
    {
        // Builds on makePredicate(), so the result is linked to this message but is not yet added
        // to the predicates.
        Predicate newP = makePredicate();
        newP.setName(name);
        return newP;
    }

    public Predicate makePredicate(String predicateName
        , CustomType predicateType)
    {
        Predicate result = makePredicate(predicateName);
        
        result.setType(predicateType);
        
        return result;
    }

    public Predicate makePredicate(Predicate predicate)
    {
        // Carries over name, type, ranking number, importance and values. The result is a
        // predicate of this message's own type, linked to this message.
        Predicate result = makePredicate(
            predicate.getName(), predicate.getType());
        
        result.setRankingNumber(predicate.getRankingNumber());
        result.setImportant(predicate.isImportant());
        result.setValues(predicate.getValues());
        
        return result;
    }
    
    /**
     * Every other makePredicate overload starts here; the predicate is not stored until an add
     * method is called.
     */
    public Predicate makePredicate()
    {
        EnhancedMessagePredicate predicate;
        predicate = new EnhancedMessagePredicateImpl();
        predicate.setEnhancedMessage(this);
        return predicate;
    }
    
    /**
     * Orders messages by organization, then by name. For example, two messages in the same
     * organization named "Alpha" and "Beta" compare by name, so "Alpha" comes first.
     */
    public int compareTo(Object anotherMessage)
    {
        // Any argument that is not an EnhancedMessage, including null, is rejected with an
        // exception whose log text includes this message's name.
        if (!(anotherMessage instanceof EnhancedMessage))
        {
            throw new TelviRoInvalidArgumentException(
            logString(LogMessages.INVALID_EMSG_COMPARE,
                new Object[]{getName()}));
        }
        
        EnhancedMessage other = (EnhancedMessage) anotherMessage;
        
        // compare organization and name
        int result = getOrganization().compareTo(other.getOrganization());
        if (result == 0)
        {
            result = getName().compareTo(other.getName());
        }
        return result;
    }
    
    public int getAdditionalFillCount()
    {
        return additionalFillCount;
    }

    public void setAdditionalFillCount(int additionalFillCount)
    {
        this.additionalFillCount = additionalFillCount;
    }

    public String getDescription()
    {
        return description;
    }

    public void setDescription(String description)
    {
        // The check runs before the assignment, so the field changes only once checkLength
        // returns; the limit here is 200.
        checkLength(STRINGS[2], description, null, 200);
        this.description = description;
    }

    public long getEventId()
    {
        return eventId;
    }

    public void setEventId(long requestId)
    {
        // The argument named requestId is stored as the event id.
        this.eventId = requestId;
    }

    public int getDuration()
    {
        return duration;
    }

    public void setDuration(int duration)
    {
        this.duration = duration;
    }

    public DurationDisplayType getDurationDisplay()
    {
        return durationDisplay;
    }

    public void setDurationDisplay(DurationDisplayType durationDisplay)
    {
        this.durationDisplay = durationDisplay;
    }

    public int getFrequency()
    {
        return frequency;
    }

    public void setFrequency(int frequency)
    {
        this.frequency = frequency;
    }

    public String getMessage()
    {
        return message;
    }

    public void setMessage(String message)
    {
        // Same order as in setDescription, with a limit of 4000.
        checkLength(STRINGS[0], message, null, 4000);
        this.message = message;
    }

    public String getName()
    {
        return name;
    }

    public void setName(String name)
    {
        // Same order as in setDescription, with a limit of 100.
        checkLength(STRINGS[1], name, null, 100);
        this.name = name;
    }

    public Person getLauncher()
    {
        return launcher;
    }

    public void setLauncher(Person launcher)
    {
        this.launcher = launcher;
    }

    public boolean isNotifyConclusion()
    {
        return notifyConclusion;
    }

    public void setNotifyConclusion(boolean notifyConclusion)
    {
        this.notifyConclusion = notifyConclusion;
    }

    public Set<EnhancedMessageMonitor> getMonitors()
    {
        // Creates the set through setMonitors on first use, so the add, remove and merge methods
        // always share one live set.
        if (monitors == null) {
            setMonitors(new HashSet<EnhancedMessageMonitor>());
        }
        return monitors;
    }

    public void setMonitors(Set<EnhancedMessageMonitor> monitors)
    {
        this.monitors = monitors;
    }

    public Organization getOrganization()
    {
        return organization;
    }

    public void setOrganization(Organization organization)
    {
        this.organization = organization;
    }

    public boolean isOverrideDeviceHandling()
    {
        return overrideDeviceHandling;
    }

    public void setOverrideDeviceHandling(boolean overrideDeviceHandling)
    {
        this.overrideDeviceHandling = overrideDeviceHandling;
    }

    public NotificationPriority getPriority()
    {
        return priority;
    }

    public void setPriority(NotificationPriority priority)
    {
        this.priority = priority;
    }

    public Set<EnhancedMessageRecipient> getRecipients()
    {
        if (recipients == null) {
            // Same lazy creation as getMonitors; a set passed to setRecipients is used as the live
            // set from then on.
            setRecipients(new HashSet<EnhancedMessageRecipient>());
        }
        return recipients;
    }
    
    public SortedSet<EnhancedMessageRecipient> getSortedRecipients()
    {
        // A new TreeSet ordered by the recipient comparator. Changes to it do not reach the held
        // set, and entries the comparator ranks as equal collapse into one.
        SortedSet<EnhancedMessageRecipient> sortedRecipients =
            new TreeSet<EnhancedMessageRecipient>(
            new EnhancedMessageRecipientImpl.DefaultEnhancedMessageRecipientComparator());
        sortedRecipients.addAll(getRecipients());
        return sortedRecipients;
    }

    public void setRecipients(Set<EnhancedMessageRecipient> recipients)
    {
        this.recipients = recipients;
    }

    public Map<String, EnhancedMessageResponse> getResponses()
    {
        if (responses == null) {
            setResponses(new HashMap<String, EnhancedMessageResponse>());
        }
        return responses;
    }

    public Collection<EnhancedMessageResponse> getOnlyResponses()
    {
        List<EnhancedMessageResponse> enhancedMessageResponses;
        // Copies the values so that sorting does not touch the map; the order comes from the
        // responses' own compareTo.
        enhancedMessageResponses = new ArrayList<EnhancedMessageResponse>(
                         getResponses().values());
        Collections.sort(enhancedMessageResponses);
        return enhancedMessageResponses;
    }
    
    public void setResponses(Map<String, EnhancedMessageResponse> responses)
    {
        this.responses = responses;
    }

    public Scenario getScenario()
    {
        return scenario;
    }

    public void setScenario(Scenario scenario)
    {
        this.scenario = scenario;
    }

    public boolean isUniqueRecipients()
    {
        return uniqueRecipients;
    }

    public void setUniqueRecipients(boolean uniqueRecipients)
    {
        this.uniqueRecipients = uniqueRecipients;
    }

    public MessageDomain getMessageDomain()
    {
        return messageDomain;
    }

    public void setMessageDomain(MessageDomain messageDomain)
    {
        this.messageDomain = messageDomain;
    }

    public Collection<Predicate> getPredicates()
    {
        if (predicates == null)
        {
            // The default container is a HashSet, so adding an equal predicate a second time has
            // no effect.
            setPredicates(new HashSet<Predicate>());
        }
        return predicates;
    }

    public void setPredicates(Collection<Predicate> predicates)
    {
        this.predicates = predicates;
    }
    
    /**
     * Returns true if the communication message's execution is in 
     * test mode, or false otherwise.
     * 
     * @return be true if the communication message's execution is in 
     * test mode, or false otherwise.
     */
    public boolean getIsTestMode()
    {
        // Reads the same field that both setIsTestMode and setTestMode write.
        return isTestMode;
    }

    /**
     * Set this communication message's execution to be in test mode or not 
     * based on the value of the provided boolean.
     * 
     * @param isTestMode true or false indicating whether or not the 
     * communication message's should be in test mode.
     */
    public void setIsTestMode(boolean isTestMode)
    {
        this.isTestMode = isTestMode;
    }
    
    public boolean isNotifyInitiation()
    {
        return notifyInitiation;
    }

    public void setNotifyInitiation(boolean notifyInvocation)
    {
        // The argument named notifyInvocation is stored as notifyInitiation.
        this.notifyInitiation = notifyInvocation;
    }

    public SourceNotification getNotification()
    {
        return notification;
    }

    public void setNotification(SourceNotification notification)
    {
        this.notification = notification;
    }

    public void setTestMode(boolean isTestMode)
    {
        // Writes the same field as setIsTestMode.
        this.isTestMode = isTestMode;
    }
    
    public EnhancedMessageCompletionStatus getCompletionStatus()
    {
        return completionStatus;
    }

    public void setCompletionStatus(EnhancedMessageCompletionStatus completionStatus)
    {
        this.completionStatus = completionStatus;
    }

    public Date getCompletionTime()
    {
        return completionTime;
    }

    public void setCompletionTime(Date completionTime)
    {
        this.completionTime = completionTime;
    }

    public Date getCreationTime()
    {
        return creationTime;
    }

    public void setCreationTime(Date creationTime)
    {
        this.creationTime = creationTime;
    }

    public Person getHalter()
    {
        return halter;
    }

    public void setHalter(Person halter)
    {
        this.halter = halter;
    }

    public String getLastActionUser()
    {
        return lastActionUser;
    }

    public void setLastActionUser(String lastActionUser)
    {
        this.lastActionUser = lastActionUser;
    }

    public void setIncidentId(String incidentId)
    {
        this.incidentId = incidentId;
    }
    
    public String getIncidentId()
    {
        return incidentId;
    }

    /**
     * Sums the fill counts of GROUP and DYNAMIC_TEAM recipients and then adds the additional fill
     * count. For example, a group with 3, a dynamic team with 2 and a person with 5, plus an
     * additional 1, gives 6.
     */
    public int getTotalFillCount()
    {
        int result = 0;
        for (EnhancedMessageRecipient ermRecipient : getRecipients())
        {
            RecipientCategory recipientCat = 
                ermRecipient.getRecipient().getCategory();
            if (recipientCat == RecipientCategory.GROUP
            || recipientCat == RecipientCategory.DYNAMIC_TEAM)
            {
                result += ermRecipient.getFillCount();
            }
        }

        result += getAdditionalFillCount();
        return result;
    }

    public boolean isComplete()
    {
        // A message counts as complete with at least one recipient and either a message body or at
        // least one predicate.
        return !getRecipients().isEmpty()
               && (getMessage() != null || !getPredicates().isEmpty()); 
    }

    public boolean getEscalationOverride()
    {
        return escalationOverride;
    }

    public void setEscalationOverride(boolean override)
    {
    	escalationOverride = override;
    }
    
    public Map<Long, Integer> getResponseCounts()
    {
        // Rebuilt whenever the map is null or empty. Because the build always adds the extra key,
        // a built map is never empty, so it is rebuilt only after a null or empty map is set.
        if (responseCounts == null || responseCounts.isEmpty() )
        {
            Map<Long, Integer> newResponseCounts = new HashMap<Long, Integer>();
            for ( EnhancedMessageRecipient enhancedMessageRecipient
            : getRecipients() )
            {
                Recipient recipient = enhancedMessageRecipient.getRecipient();
                RecipientCategory category = recipient.getCategory();
                // Recipients other than DEVICE and PERSON get an entry. For example, a group with
                // id 7 and a person with id 9 give {7=0, -1=0}; recipients sharing an id share one
                // entry.
                if( category != RecipientCategory.DEVICE && category != RecipientCategory.PERSON)
                {
                    newResponseCounts.put(recipient.getId(), 0);
                }
            }
            newResponseCounts.put(ADDITONAL_FILL_COUNT_RECIPIENT_ID, 0);
            setResponseCounts(newResponseCounts);
        }
        return responseCounts;
    }

    public void setResponseCounts(Map<Long, Integer> responseCounts)
    {
        this.responseCounts = responseCounts;
    }

    public Set<Long> getResponseNotificationIds()
    {
        // An empty stored set is replaced by a new empty set, so a caller must use the returned
        // set, not an earlier reference to the empty one.
        if (responseNotificationIds == null || responseNotificationIds.isEmpty())
        {
            setResponseNotificationIds(new HashSet<Long>());
        }
        return responseNotificationIds;
    }

    public void setResponseNotificationIds(
        Set<Long> responseNotificationIds)
    {
        this.responseNotificationIds = responseNotificationIds;
    }

    public boolean isBypassOutboundAuthentication()
    {
        return bypassOutboundAuthentication;
    }

    public void setBypassOutboundAuthentication(
            boolean bypassOutboundAuthentication)
    {
        this.bypassOutboundAuthentication = bypassOutboundAuthentication;
    }

    public Set<OrgDeviceName> getDeviceFilters()
    {
        // When nothing is stored, the returned empty set is not kept. Additions to it are lost, so
        // filters must be stored through setDeviceFilters.
        if (deviceFilters == null)
        {
            return new HashSet<OrgDeviceName>();
        }
        else
        {
            return deviceFilters;
        }
    }

    public void setDeviceFilters(Set<OrgDeviceName> deviceFilters)
    {
        this.deviceFilters = deviceFilters;
    }
}
