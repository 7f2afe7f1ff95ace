/*
 * Builds enhanced messages from scenarios, launches them as events for the notification service,
 * and counts deliveries, fills and response tallies over the resulting notification trees.
 * createEnhancedMessage copies a scenario's settings, recipients, responses and selected
 * predicates into a new message and adds the launcher as a monitor. launch makes an Event from the
 * message through makeEvent and attaches it, optionally copies the scenario's voice recording into
 * new resource items, attaches and persists the event and the message, and then injects the event.
 * The counting methods start at the message's SourceNotification and walk down through team,
 * group, person and device notifications, matching replies to the message's response keys ignoring
 * case and using the earliest matching reply. Lookups and persistence go to the DAO, and every
 * collaborating service comes in through a setter.
 */
package com.mitebex.apex.services.messaging;

import com.mitebex.apex.dao.EnhancedMessageDAO;
import com.mitebex.apex.model.Person;
import com.mitebex.apex.model.Predicate;
import com.mitebex.apex.model.Recipient;
import com.mitebex.apex.model.RecipientCategory;
import com.mitebex.apex.model.devices.DeviceType;
import com.mitebex.apex.model.devices.OrgDeviceName;
import com.mitebex.apex.model.event.Event;
import com.mitebex.apex.model.event.EventImpl;
import com.mitebex.apex.model.location.Organization;
import com.mitebex.apex.model.messaging.EnhancedMessage;
import com.mitebex.apex.model.messaging.EnhancedMessageImpl;
import com.mitebex.apex.model.messaging.EnhancedMessageMonitor;
import com.mitebex.apex.model.messaging.EnhancedMessageMonitorImpl;
import com.mitebex.apex.model.messaging.EnhancedMessagePredicate;
import com.mitebex.apex.model.messaging.EnhancedMessagePredicateImpl;
import com.mitebex.apex.model.messaging.EnhancedMessagePredicateValue;
import com.mitebex.apex.model.messaging.EnhancedMessageRecipient;
import com.mitebex.apex.model.messaging.EnhancedMessageResponse;
import com.mitebex.apex.model.messaging.EnhancedMessageResponseImpl;
import com.mitebex.apex.model.messaging.MessageDomain;
import com.mitebex.apex.model.messaging.Scenario;
import com.mitebex.apex.model.messaging.ScenarioPredicate;
import com.mitebex.apex.model.messaging.ScenarioRecipient;
import com.mitebex.apex.model.messaging.ScenarioResponse;
import com.mitebex.apex.model.messaging.VoiceMessage;
import com.mitebex.apex.model.messaging.VoiceMessageDependencyType;
import com.mitebex.apex.model.messaging.VoiceMessageImpl;
import com.mitebex.apex.model.notifications.DeliveryStatus;
import com.mitebex.apex.model.notifications.Notification;
import com.mitebex.apex.model.notifications.NotificationCategory;
import com.mitebex.apex.model.notifications.NotificationEventStatus;
import com.mitebex.apex.model.notifications.NotificationResponse;
import com.mitebex.apex.model.notifications.RecipientNotification;
import com.mitebex.apex.model.notifications.source.SourceNotification;
import com.mitebex.apex.model.resource.ResourceItem;
import com.mitebex.apex.model.resource.ResourceItemDetail;
import com.mitebex.apex.model.resource.ResourceItemImpl;
import com.mitebex.apex.model.resource.ResourceItemType;
import com.mitebex.apex.model.resource.ResourceSet;
import com.mitebex.apex.model.resource.ResourceValue;
import com.mitebex.apex.model.resource.ResourceValueImpl;
import com.mitebex.apex.services.ResourceServiceImpl;
import com.mitebex.apex.services.node.EventService;
import com.mitebex.apex.services.node.NotificationService;
import com.mitebex.apex.services.node.ResourceService;
import com.mitebex.foundation.utility.StringUtility;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;
import java.util.UUID;

/**
 * The services are supplied only through setters and none are null-checked, so any method that
 * uses an unset service throws NullPointerException when it calls it.
 */
public class EnhancedMessageServiceImpl implements EnhancedMessageService {
    private EventService eventService;
        private NotificationService notificationService;
    private EnhancedMessageDAO enhancedMessageDAO;
    private MessageDomainService messageDomainService;
        private VoiceMessageService voiceMessageService;
        private ResourceService resourceService;

    // scrambled literals, unscrambled once when the class is loaded
    private static final String[] TEXTS = {
            unscramble(""),
            unscramble(""),
            unscramble(""),
            unscramble(""),
            unscramble(""),
            unscramble(""),
            unscramble(""),
            unscramble(""),
            unscramble("")
    };

    /**
     * Returns a new, unsaved EnhancedMessageImpl; the scenario overload starts from this and fills
     * it in.
     */
    @Override
    public EnhancedMessage createEnhancedMessage() {

        EnhancedMessage message = new EnhancedMessageImpl();

        return message;
    }

    /**
     * Each call builds a new message and asks the domain service for a new message number, so two
     * calls for the same scenario get different incident ids.
     */
    @Override
    public EnhancedMessage createEnhancedMessage(Scenario scenario, Person person) {
        EnhancedMessage message = createEnhancedMessage();
        MessageDomain messageDomain = scenario.getMessageDomain();
        message.setLauncher(person);

        // The incident id joins three parts with no separator: domain name "Fire", event domain id
        // 12 and message number 7 give "Fire127".
        message.setIncidentId(scenario.getMessageDomain().getName() + ""
                + messageDomain.getEventDomain().getId() + "" + getMessageDomainService().nextMessageNumber(messageDomain));
        message.setAdditionalFillCount(scenario.getAdditionalFillCount());
        message.setDescription(scenario.getDescription());
        message.setDuration(scenario.getDuration());
        message.setDurationDisplay(scenario.getDurationDisplay());
        message.setMessage(scenario.getMessage());
        message.setMessageDomain(messageDomain);
        message.setName(scenario.getName());
        message.setNotifyInitiation(scenario.isNotifyInitiation());
        message.setNotifyConclusion(scenario.isNotifyConclusion());
        message.setOrganization(scenario.getOrganization());
        message.setOverrideDeviceHandling(scenario.isOverrideDeviceHandling());
        message.setEscalationOverride(scenario.getEscalationOverride());
        message.setBypassOutboundAuthentication(scenario.isBypassOutboundAuthentication());
        message.setPriority(scenario.getPriority());
        message.setScenario(scenario);
        message.setUniqueRecipients(scenario.isUniqueRecipients());
        message.setEscalationOverride(scenario.getEscalationOverride());
        // The filters go into a new HashSet, so adding or removing filters on the message does not
        // change the scenario's collection.
        message.setDeviceFilters(new HashSet<OrgDeviceName>(scenario.getDeviceFilters()));
        
        // recipients
        Iterator <ScenarioRecipient> recipientItr = scenario.getRecipients().iterator();
        while (recipientItr.hasNext()) {
            ScenarioRecipient scenarioRecipient = recipientItr.next();
            // Each recipient keeps the fill count set on its scenario recipient.
            message.addRecipient(scenarioRecipient.getRecipient(), scenarioRecipient.getFillCount());
        }

        // responses
        Iterator<ScenarioResponse> responseItr = scenario.getResponses().iterator();
        while (responseItr.hasNext()) {
            ScenarioResponse response = responseItr.next();
            // Each scenario response is wrapped in a new message response, so the message holds
            // its own response objects.
            EnhancedMessageResponse enhancedMessageResponse = new EnhancedMessageResponseImpl(response);
            message.addResponse(enhancedMessageResponse);
        }

        // monitors
        EnhancedMessageMonitor enhancedMessageMonitor = new EnhancedMessageMonitorImpl(message, person);
        // The launcher becomes the message's first monitor.
        message.addMonitor(enhancedMessageMonitor);

        // predicates
        Iterator<ScenarioPredicate> predicateItr = scenario.getSelectedScenarioPredicates().iterator();
        // Only the scenario's selected predicates are copied, each bound to this message.
        while (predicateItr.hasNext()) {
            ScenarioPredicate scenarioPredicate = predicateItr.next();
            EnhancedMessagePredicate enhancedMessagePredicate = new EnhancedMessagePredicateImpl(message, scenarioPredicate);
            message.addPredicate(enhancedMessagePredicate);
        }

        return message;

    }

    @Override
    public EnhancedMessage attachEnhancedMessage(EnhancedMessage message) {
        // Callers must use the returned instance. launch reassigns its message from this result so
        // that the id is available afterwards.
        return getEnhancedMessageDAO().attachEnhancedMessage(message);
    }

    @Override
    public void persistEnhancedMessage(EnhancedMessage message) {
        getEnhancedMessageDAO().persistEnhancedMessage(message);
    }

    @Override
    public void deleteEnhancedMessage(EnhancedMessage message) {
        getEnhancedMessageDAO().deleteEnhancedMessage(message);
    }

    @Override
    public EnhancedMessagePredicate getEnhancedMessagePredicateById(long messagePredicateId) {
        return getEnhancedMessageDAO().getEnhancedMessagePredicateById(messagePredicateId);
    }

    @Override
    public long launch(EnhancedMessage message) {
        // Passing null lets launch copy the scenario's own voice recording, if the scenario has
        // one.
        return launch(message, null);
    }

    @Override
    public long launch(EnhancedMessage message, VoiceMessage voiceMessage) {
        // if the message was already persisted, launch a fresh copy of it
        EnhancedMessage enhancedMessage = message;
        // An id above zero means the message is already stored. A new message is built from its
        // scenario and launcher, so it gets a new incident id, a new monitor and the scenario's
        // responses and predicates. The old message's priority, duration, overrides, flags,
        // filters and test mode are then copied over, and the caller's object is left unchanged.
        if (message.getId() > 0) {
            enhancedMessage = createEnhancedMessage(message.getScenario(), message.getLauncher());
            enhancedMessage.setPriority(message.getPriority());
            enhancedMessage.setDuration(message.getDuration());
            enhancedMessage.setDurationDisplay(message.getDurationDisplay());
            enhancedMessage.setOverrideDeviceHandling(message.isOverrideDeviceHandling());
            enhancedMessage.setBypassOutboundAuthentication(message.isBypassOutboundAuthentication());
            enhancedMessage.setEscalationOverride(message.getEscalationOverride());
            enhancedMessage.setNotifyInitiation(message.isNotifyInitiation());
            enhancedMessage.setNotifyConclusion(message.isNotifyConclusion());
            enhancedMessage.setDeviceFilters(new HashSet<OrgDeviceName>(message.getDeviceFilters()));
            enhancedMessage.setIsTestMode(message.getIsTestMode());
            
            // The scenario recipients added by createEnhancedMessage are cleared first, so the
            // copy ends up with exactly the old message's recipients and fill counts and no
            // duplicates.
            enhancedMessage.getRecipients().clear();
            for (EnhancedMessageRecipient recp : message.getRecipients()) {
            	enhancedMessage.addRecipient(recp.getRecipient(), recp.getFillCount());
            }
            // From here on every step works on the copy.
            message = enhancedMessage;
        }

        // create the event and related required objects
        Event event = makeEvent(message);
        // The event is attached before anything refers to it, because its id becomes the message's
        // eventId and the dependency id of the voice message.
        event = getEventService().attachEvent(event);

        message.setCreationTime(new Date());
        message.setEventId(event.getId());

        // A recording is copied only when the caller gave no voice message and the scenario has
        // one. A voice message passed in by the caller is used as it is.
        if (voiceMessage == null) {
            if (message.getScenario().getVoiceMessage() != null) {
                VoiceMessage temp = message.getScenario().getVoiceMessage();
                // The detail of the scenario's recording is the source of the copy. Its event
                // domain, cacheable and transient flags are carried over.
                ResourceItemDetail oldResource = getResourceService().getResourceItemDetail(temp);

                // One random UUID is used as both the recording phrase and the description, and
                // the base file name is built from that phrase, so each launch names its copy
                // differently.
                String id = UUID.randomUUID().toString();
                ResourceItemDetail resource = getResourceService().createResourceItemDetail();
                resource.setRecordingPhrase(id);
                resource.setDescription(id);
                resource.setEventDomain(oldResource.getEventDomain());
                resource.setBaseFileName(ResourceServiceImpl.buildRecordingFileName(resource.getRecordingPhrase()));
                resource.setCacheable(oldResource.isCacheable());
                resource.setTransient(oldResource.isTransient());
                // The copy is always typed MESSAGE, whatever the type of the source.
                resource.setResourceItemType(ResourceItemType.MESSAGE);

                // For each source item, a new ResourceValue receives the item's bytes and is
                // attached. A new item at version 0 then links the source item's ResourceSet to
                // the new detail and is saved. The sets are shared and only the values are new.
                for (ResourceItem iterator : oldResource.getItems()) {
                    ResourceSet set = iterator.getResourceSet();
                    ResourceValue resVal = new ResourceValueImpl();
                    getResourceService().attachResourceValue(iterator.getValue());
                    resVal.setValueInBytes(iterator.getValue().getValueInBytes());
                    resVal = getResourceService().attachResourceValue(resVal);
                    getResourceService().attachResourceSet(set);
                    ResourceItem item = new ResourceItemImpl();
                    item.setResourceSet(set);
                    item.setDetail(resource);
                    item.setVersion(0L);
                    item.setValue(resVal);
                    getResourceService().saveOrUpdateResourceItem(item);
                }

                // The new voice message refers to the copy's recording phrase and keeps the
                // scenario recording's domain and language.
                voiceMessage = new VoiceMessageImpl(resource.getRecordingPhrase(),
                        temp.getDomain(),
                        temp.getLanguage());
            }
        }

        // The event is loaded again by id, and every later change applies to the loaded instance.
        event = getEventService().getEvent(event.getId());

        // The voice message is tied to the event by dependency type EVENT and the message's
        // eventId before it is attached and set on the event.
        if (voiceMessage != null) {
            voiceMessage.setDependecyType(VoiceMessageDependencyType.EVENT.toString());
            voiceMessage.setDependecyId(message.getEventId());
            getVoiceMessageService().attachVoiceMessage(voiceMessage);
            event.setVoiceMessage(voiceMessage);
        }

        // The message is attached only after its eventId and creation time are set. The returned
        // instance supplies the id written to the event next, replacing the id makeEvent copied
        // from the message before it was saved.
        message = attachEnhancedMessage(message);

        event.setEnhancedMessageId(message.getId());
        // The commodity entry under this key records the bypass-authentication flag.
        event.getEventCommodity().addData(TEXTS[0], message.isBypassOutboundAuthentication());
        attachDeviceFilterCommodity(event, message);
        // The event and the message are both persisted before the event is injected.
        getEventService().persistEvent(event);
        persistEnhancedMessage(message);

        // hand the event over to the notification service
        getNotificationService().injectEventMessage(event);

        // Returns the event id, not the message id.
        return event.getId();
    }

    /**
     * Adds the names of the message's device filters to the event commodity as a list, in the
     * set's iteration order. An empty filter set still adds an empty list.
     */
    private void attachDeviceFilterCommodity(Event event, EnhancedMessage message) {
        List<String> dvcNames = new ArrayList<String>();

        for (OrgDeviceName iterator : message.getDeviceFilters()) {
            dvcNames.add(iterator.getName());
        }

        event.getEventCommodity().addData(TEXTS[2], dvcNames);
    }

    @Override
    public EnhancedMessageRecipient attachEnhancedMessageRecipient(EnhancedMessageRecipient messageRecipient) {
        return getEnhancedMessageDAO().attachEnhancedMessageRecipient(messageRecipient);
    }

    @Override
    public void persistEnhancedMessageRecipient(EnhancedMessageRecipient messageRecipient) {
        getEnhancedMessageDAO().persistEnhancedMessageRecipient(messageRecipient);
    }

    @Override
    public EnhancedMessageResponse attachEnhancedMessageResponse(EnhancedMessageResponse messageResponse) {
        return getEnhancedMessageDAO().attachEnhancedMessageResponse(messageResponse);
    }

    @Override
    public void persistEnhancedMessageResponse(EnhancedMessageResponse messageResponse) {
        getEnhancedMessageDAO().persistEnhancedMessageResponse(messageResponse);
    }

    @Override
    public List<EnhancedMessage> getEnhancedMessagesByPersonDate(Person launcher, Date startDate, Date endDate) {
        return getEnhancedMessageDAO().getEnhancedMessagesByPersonDate(launcher, startDate, endDate);
    }

    @Override
    public List<EnhancedMessage> getEnhancedMessagesByPersonDateEventIncident(Person launcher, Date startDate, Date endDate, Long eventID, String incidentID) {
        return getEnhancedMessageDAO().getEnhancedMessagesByPersonDateEventIncident(launcher, startDate, endDate, eventID, incidentID);
    }

    /**
     * Ids must be decimal strings: Long.parseLong throws NumberFormatException on anything else.
     * Each lookup result is added as returned, in input order.
     */
    @Override
    public List<EnhancedMessage> getEnhancedMessagesByIds(Collection<String> ids) {
        List<EnhancedMessage> enhancedMessages = new ArrayList<EnhancedMessage>();
        for (String idString : ids) {
            enhancedMessages.add(this.getEnhancedMessage(Long.parseLong(idString)));
        }
        return enhancedMessages;
    }


    @Override
    public List<EnhancedMessage> getEnhancedMessagesByScenario(Scenario scenario) {
        return getEnhancedMessageDAO().findEnhancedMessagesByScenario(scenario);
    }

    @Override
    public List<EnhancedMessage> getActiveEnhancedMessagesByLauncher(Person launcher) {
        return getEnhancedMessageDAO().getActiveEnhancedMessagesByLauncher(launcher);
    }

    @Override
    public EnhancedMessage getEnhancedMessageByName(Organization organization, String name) {
        return getEnhancedMessageDAO().getEnhancedMessageByName(organization, name);
    }

    /**
     * Not part of the service interface; it only delegates to the DAO.
     */
    public List<EnhancedMessage> getEnhancedMessagesByOrganization(Organization organization) {
        return getEnhancedMessageDAO().getEnhancedMessagesByOrganization(organization);
    }

    public EnhancedMessageDAO getEnhancedMessageDAO() {
        return enhancedMessageDAO;
    }

    public void setEnhancedMessageDAO(EnhancedMessageDAO enhancedMessageDAO) {
        this.enhancedMessageDAO = enhancedMessageDAO;
    }

    @Override
    public EnhancedMessageMonitor attachEnhancedMessageMonitor(EnhancedMessageMonitor messageMonitor) {
        return getEnhancedMessageDAO().attachEnhancedMessageMonitor(messageMonitor);
    }

    @Override
    public EnhancedMessage getEnhancedMessage(long id) {
        return getEnhancedMessageDAO().getEnhancedMessageById(id);
    }

    @Override
    public void persistEnhancedMessageMonitor(EnhancedMessageMonitor messageMonitor) {
        getEnhancedMessageDAO().persistEnhancedMessageMonitor(messageMonitor);
    }

    /**
     *
     * @param message
     * @return int count of the people actually filled
     */
    @Override
    public int getMiscFillCount(EnhancedMessage message) {
        // Only the direct children of the source notification are looked at, and only device or
        // person ones. Team and group children are never counted here. With countAnyResponse
        // false, a child counts when its earliest valid reply is a response that affects fill and
        // its status is RESPONDED. Example: a person that answered with a fill response, a device
        // that answered with a non-fill response and a group give 1.
        int count = 0;
        SourceNotification sourceNotification = message.getNotification();
        if (sourceNotification != null) {
            for (Iterator <Notification> i = sourceNotification.getChildren().iterator(); i.hasNext();) {
                Notification notification = i.next();
                if (notification.isRecipientNotification()) {
                    if (notification.getCategory() == NotificationCategory.DEVICE ||
                        notification.getCategory() == NotificationCategory.PERSON) {
                        if (countFilledNotifications(notification, message.getResponses(), false) > 0) {
                            count++;
                        }
                    }
                }
            }
        }
        return count;
    }

    @Override
    public Map<String, Integer> getResponseTallyMap(EnhancedMessage message) {
            // Every response key starts at zero, so responses nobody chose still appear in the
            // result. The later increments also rely on each key already being present.
            HashMap<String, Integer> map = new HashMap<String, Integer>();
    //      initialize the map with the responses
            for (Iterator<String> responseItr = message.getResponses().keySet().iterator(); responseItr.hasNext();) {
                    map.put(responseItr.next(), new Integer(0));
            }

    //      get the top level children and start the recursive calculation
            SourceNotification sourceNotification = message.getNotification();
            // With no source notification, the map holds only zeros.
            if (sourceNotification == null)
                    return map;

            // Only top-level recipient notifications start a walk. The helper recurses into teams
            // and groups itself.
            for (Iterator<Notification> itr = sourceNotification.getChildren().iterator(); itr.hasNext();) {
                    Notification notification = itr.next();
                    if (notification.isRecipientNotification()) {
                            addToResponseTallyMapForRecipient(map, (RecipientNotification)notification, message.getResponses().keySet());
                    }
            }

            return map;
    }

    /**
     * A device or person notification adds at most one vote: its earliest reply that matches a
     * key, and only if its status is RESPONDED. A team or group adds nothing itself and passes
     * each recipient child down again.
     */
    public void addToResponseTallyMapForRecipient(Map<String, Integer> map, RecipientNotification recipientNotification, Collection<String> responses) {
            NotificationResponse response;
            if (recipientNotification.isDeviceNotification() || recipientNotification.isPersonNotification()) {
                    response = getFirstValidResponse(recipientNotification, responses);

                    if (response == null)
                            return;

                    // we want the same string as was stored in responses
                    String responseName = getRealResponseString(response.getResponse(), responses);

                    // map.get assumes the key is present. getResponseTallyMap seeds every key with
                    // zero before the walk.
                    int count = map.get(responseName).intValue();
                    if (recipientNotification.getDeliveryStatus().compareTo(DeliveryStatus.RESPONDED) == 0) {
                            // notification was actually RESPONDED (dont't count hang-ups, etc)
                            count = count + 1;
                    }
                    else {
                            // hang-ups, etc., don't get counted
                            return;
                    }
                    map.put(responseName, new Integer(count));
                    return;
            }

            // A person is handled by the branch above and never reaches here. Replies on its child
            // notifications are still seen through getFirstValidResponse.
            if (recipientNotification.isTeamNotification() || recipientNotification.isGroupNotification()) {
                    Iterator<Notification> itr = recipientNotification.getChildren().iterator();
                    while (itr.hasNext()) {
                            Notification notification = itr.next();
                            if (notification.isRecipientNotification()) {
                                    addToResponseTallyMapForRecipient(map, (RecipientNotification)notification, responses);
                            }
                    }
            }
    }

    /**
     *
     * @param responseName
     * @param responses
     * @return true if the responseName matches an existing response, ignoring case
     */
    private boolean checkResponseIgnoreCase(String responseName, Collection<String> responses) {
            // A null reply text or a null collection is treated as no match.
            if (responseName == null || responses == null) return false;

            for (Iterator<String> itr = responses.iterator(); itr.hasNext();) {
                    String response = itr.next();
                    if (responseName.equalsIgnoreCase(response)) {
                            return true;
                    }
            }

            return false;
    }

    /**
     *
     * @param responseName
     * @param responses
     * @return the match actual string, which might be case mismatched
     */
    private String getRealResponseString(String responseName, Collection<String> responses) {
            // Returns the first key that matches ignoring case. If two keys differ only in case,
            // the collection's iteration order decides which one is returned.
            if (responseName == null || responses == null) return null;

            for (Iterator<String> itr = responses.iterator(); itr.hasNext();) {
                    String response = itr.next();
                    if (responseName.equalsIgnoreCase(response)) {
                            return response;
                    }
            }

            return null;
    }


    /**
     * Gets the value of responses from recipientNotification that matches an actual response defined
     * in the message's responses list, ignoring case.  Furthermore, if there are multiple responses matched,
     * it selects the earliest.
     * If there is no matching response, it will return null.
     * @param recipientNotification
     * @param responses
     */
    @Override
    public NotificationResponse getFirstValidResponse(RecipientNotification recipientNotification, Collection<String> responses) {
            // Device notifications use their own replies. Person notifications use the earliest
            // valid reply among their recipient children, found recursively, and their own
            // replies. Group notifications use their own replies only. Other notifications return
            // null.
            NotificationResponse retVal = null;

            if (recipientNotification.isDeviceNotification()) {
                    for (Iterator<NotificationResponse> responseItr = recipientNotification.getNotificationResponses().iterator(); responseItr.hasNext();) {
                            NotificationResponse response = responseItr.next();
                            // A reply is checked against the keys only if it is earlier than the
                            // current best. The result is therefore the earliest matching reply.
                            // Example: "yes" at 10:05, "maybe" (not a key) at 10:01 and "no" at
                            // 10:03, in that order, give "no". Because before is strict, the first
                            // of two replies with equal times wins.
                            if (retVal == null || response.getResponseTime().before(retVal.getResponseTime())) {
                                    if (checkResponseIgnoreCase(response.getResponse(), responses)) {
                                            retVal = response;
                                    }
                            }
                    }
            }
            else if (recipientNotification.isPersonNotification()) {
                    // Children are searched first, so a child's reply can be beaten only by a
                    // strictly earlier matching reply on the person itself.
                    Set <Notification> children = recipientNotification.getChildren();

                    for (Iterator<Notification> childItr = children.iterator(); childItr.hasNext(); ) {
                            Notification childNotification = childItr.next();
                            if (childNotification.isRecipientNotification()) {
                                    NotificationResponse responseFromChild = getFirstValidResponse((RecipientNotification)childNotification, responses);
                                    if (responseFromChild != null) {
                                            if (retVal == null || responseFromChild.getResponseTime().before(retVal.getResponseTime())) {
                                                    retVal = responseFromChild;
                                            }
                                    }
                            }
                    }

                    for (Iterator <NotificationResponse >responseItr = recipientNotification.getNotificationResponses().iterator(); responseItr.hasNext();) {
                            NotificationResponse response = responseItr.next();
                            if (retVal == null || response.getResponseTime().before(retVal.getResponseTime())) {
                                    if (checkResponseIgnoreCase(response.getResponse(), responses)) {
                                            retVal = response;
                                    }
                            }
                    }
            }
            // This is a separate if and not an else-if, so it runs whenever the group flag is set,
            // even after one of the branches above.
            if (recipientNotification.isGroupNotification()) {
                    for (Iterator<NotificationResponse> responseItr = recipientNotification.getNotificationResponses().iterator(); responseItr.hasNext();) {
                            NotificationResponse response = responseItr.next();
                            if (retVal == null || response.getResponseTime().before(retVal.getResponseTime())) {
                                    if (checkResponseIgnoreCase(response.getResponse(), responses)) {
                                            retVal = response;
                                    }
                            }
                    }
            }
            return retVal;
    }

    @Override
    public int getMiscDeliveredCount(EnhancedMessage enhancedMessage) {
            // Counts device and person recipients of the message for which at least one person
            // notification can be found under their first recipient notification.
            int count = 0;

            for (Iterator recipientItr = enhancedMessage.getRecipients().iterator(); recipientItr.hasNext();) {
                    EnhancedMessageRecipient recipient = (EnhancedMessageRecipient)recipientItr.next();
                    Recipient actualRecipient = recipient.getRecipient();

                    if (actualRecipient.getCategory() == RecipientCategory.DEVICE ||
                            actualRecipient.getCategory() == RecipientCategory.PERSON) {
                            // If the message has no source notification, the whole method returns
                            // 0 at once, whatever it has counted so far.
                            SourceNotification sourceNotification = recipient.getEnhancedMessage().getNotification();
                            if (sourceNotification == null)
                                    return 0;

                            // The raw list holds notification ids. Only the first id is used, and
                            // it is cast to Long.
                            List notificationIds = getNotificationService().getRecipientNotificationIds(sourceNotification.getId(), actualRecipient.getTargetName());
                            if (notificationIds == null || notificationIds.size() == 0)
                                    continue;

                            RecipientNotification recipientNotification = getNotificationService().getRecipientNotification((Long)notificationIds.get(0));
                            if (recipientNotification == null)
                                    continue;

                            if (countDeliveredNotifications(recipientNotification) > 0) {
                                    count = count + 1;
                            }
                    }
            }

            return count;
    }

    /**
     * Returns the number of fills found under this recipient's first recipient notification.
     * Fill-affecting responses only count there when the status is RESPONDED. Returns 0 when there
     * is no source notification, no matching id or no notification.
     */
    @Override
    public int getRecipientFillCount(EnhancedMessageRecipient recipient) {
            Recipient actualRecipient = recipient.getRecipient();
            SourceNotification sourceNotification = recipient.getEnhancedMessage().getNotification();
            if (sourceNotification == null)
                    return 0;

            List notificationIds = getNotificationService().getRecipientNotificationIds(sourceNotification.getId(), actualRecipient.getTargetName());

            if (notificationIds == null || notificationIds.size() == 0)
                    return 0;

            RecipientNotification recipientNotification = getNotificationService().getRecipientNotification((Long)notificationIds.get(0));
            if (recipientNotification == null)
                    return 0;

            return countFilledNotifications(recipientNotification, recipient.getEnhancedMessage().getResponses(), false);
    }

    /**
     * Same lookup as getRecipientFillCount, but it counts person notifications under the
     * recipient's notification instead of fills.
     */
    @Override
    public int getRecipientDeliveredCount(EnhancedMessageRecipient recipient) {
            Recipient actualRecipient = recipient.getRecipient();
            SourceNotification sourceNotification = recipient.getEnhancedMessage().getNotification();
            if (sourceNotification == null)
                    return 0;

            List notificationIds = getNotificationService().getRecipientNotificationIds(sourceNotification.getId(), actualRecipient.getTargetName());

            if (notificationIds == null || notificationIds.size() == 0)
                    return 0;

            RecipientNotification recipientNotification = getNotificationService().getRecipientNotification((Long)notificationIds.get(0));
            if (recipientNotification == null)
                    return 0;

            return countDeliveredNotifications(recipientNotification);
    }

    /**
     * Counts the person notifications at or below the given notification.
     * The recursion goes through all children except live and device notifications.
     * @param notification
     * @return number of person notifications found
     */
    private int countDeliveredNotifications(Notification notification) {
            // A person notification counts as one and is not searched further, so its device
            // children never add to the count.
            if (notification.getCategory() == NotificationCategory.PERSON) {
                    return 1;
            }

            Set <Notification>children = notification.getChildren();
            int count = 0;
            if (children != null) {
                    for (Iterator <Notification >childItr = children.iterator(); childItr.hasNext();) {
                            Notification child = childItr.next();

                            // Live and device children are skipped. Every other category is
                            // searched recursively. Example: a group with two person children and
                            // one live child gives 2.
                            switch(child.getCategory()) {
                            case LIVE:
                            case DEVICE:
                                    continue;
                            default:
                                    count = count + countDeliveredNotifications(child);
                            }
                    }
            }
            return count;
    }

    /**
     * Counts the person and device notifications whose first valid response fills, as defined in the response list,
     * and whose delivery status is RESPONDED.
     * @param notification
     * @param responses
     * @param countAnyResponse also count responses that don't affect fill
     * @return number of notifications counted as fill
     */
    private int countFilledNotifications(Notification notification, Map<String, EnhancedMessageResponse> responses, boolean countAnyResponse) {
            // Person and device notifications count at most one. Their earliest valid reply is
            // mapped to the key's spelling and then matched by response name ignoring case.
            if (notification.getCategory() == NotificationCategory.PERSON || notification.getCategory() == NotificationCategory.DEVICE) {
                    NotificationResponse response = getFirstValidResponse((RecipientNotification)notification, responses.keySet());
                    if (response == null) {
                            return 0;
                    }

                    // we want the same string as was stored in responses
                    String responseName = getRealResponseString(response.getResponse(), responses.keySet());

                    // find the response and if it fills, then add one
                    boolean responseFills = false;
                    // The search stops at the first response whose name matches and which either
                    // affects fill or is accepted because countAnyResponse is true. A matching
                    // response that does neither leaves responseFills false.
                    for (Iterator <Entry<String,EnhancedMessageResponse>> entryItr = responses.entrySet().iterator(); entryItr.hasNext();) {
                            Entry<String,EnhancedMessageResponse> entry = (Entry)entryItr.next();
                            EnhancedMessageResponse candidateResponse = entry.getValue();
                            if (candidateResponse.getName().equalsIgnoreCase(responseName)) {
                                    if (candidateResponse.isAffectsFill() || countAnyResponse) {
                                            // we've found the desired response and it fills
                                            responseFills = true;
                                            break;
                                    }
                            }
                            // keep looking for the response
                    }

                    // if we found the response and it fills, check that the notification was actually responded
                    if (responseFills) {
                            // Even a filling reply counts only when the delivery status is exactly
                            // RESPONDED, so other outcomes give 0.
                            if (notification.getDeliveryStatus().compareTo(DeliveryStatus.RESPONDED) == 0) {
                                    return 1;
                            }
                    }
                    return 0;
            }

            int count = 0;

            // live notifications have nothing to count
            switch(notification.getCategory()) {
            // A live notification counts nothing.
            case LIVE:
            case DEVICE:
                    return count;
            }

            // must be a group or team - count all children
            Set <Notification> children = notification.getChildren();
            for (Iterator <Notification> childItr = children.iterator(); childItr.hasNext();) {
                    count = count + countFilledNotifications(childItr.next(), responses, countAnyResponse);
            }

            return count;
    }








    public EventService getEventService() {
        return eventService;
    }

    public void setEventService(EventService eventService) {
        this.eventService = eventService;
    }

    public NotificationService getNotificationService() {
        return notificationService;
    }

    public void setNotificationService(NotificationService notificationService) {
        this.notificationService = notificationService;
    }

    public MessageDomainService getMessageDomainService() {
        return messageDomainService;
    }

    public void setMessageDomainService(MessageDomainService messageDomainService) {
        this.messageDomainService = messageDomainService;
    }

    /**
     * Builds an unsaved Event from the message. The event takes the incident id and the
     * organization's id and name, and its commodity records the recipients, the text, launcher
     * details and predicate values under fixed keys.
     */
    private Event makeEvent(EnhancedMessage message) {
        EventImpl event = new EventImpl();
        event.setIncidentId(message.getIncidentId());
        event.setDomain(message.getMessageDomain().getEventDomain());
        event.setCompanyId(message.getOrganization().getId());
        event.setCompanyName(message.getOrganization().getName());

        // The message domain is attached before its event domain's name is read.
        getMessageDomainService().attachMessageDomain(message.getMessageDomain());
        event.setDomainName(message.getMessageDomain().getEventDomain().getName());

        // For a message that is not yet saved, this id is only provisional. launch sets the
        // event's message id again once the message is attached.
        event.setEnhancedMessageId(message.getId());

        // for commodity, record the recipients and the message
        List<String> recipients = new ArrayList<String>();
        // The recipients are recorded by notification target name, in the message's recipient
        // order.
        for (Iterator<EnhancedMessageRecipient> recipientItr = message.getRecipients().iterator(); recipientItr.hasNext();) {
            EnhancedMessageRecipient recipient = recipientItr.next();
            recipients.add(recipient.getRecipient().getNotificationTargetName());
        }
        event.getEventCommodity().addData(TEXTS[7], recipients);

        // The message text is added only when it is not empty.
        if (!StringUtility.isEmptyString(message.getMessage())) {
            event.getEventCommodity().addData(TEXTS[4], message.getMessage());
        }

        // A launcher is optional. When present, it sets the sender, and its organization name and
        // first and last names are each added only if they are not null.
        Person launcher = message.getLauncher();
        if (launcher != null) {
            event.setSender(launcher.getTargetName());

            event.getEventCommodity().addData(TEXTS[3], launcher.getTargetName());
            if (launcher.getOrganization() != null) {
                event.getEventCommodity().addData(TEXTS[5], launcher.getOrganization().getName());
            }
            if (launcher.getFirstName() != null) {
                event.getEventCommodity().addData(TEXTS[8], launcher.getFirstName());
            }
            if (launcher.getLastName() != null) {
                event.getEventCommodity().addData(TEXTS[6], launcher.getLastName());
            }
        }

        // log information on all predicate values
        for(Iterator<Predicate> itr = message.getPredicates().iterator(); itr.hasNext();) {
            // Each predicate is cast to EnhancedMessagePredicate, and its actual values are
            // recorded under the predicate's own name.
            Predicate predicate = itr.next();
            List<String> values = new ArrayList<String>();

            for (Iterator<EnhancedMessagePredicateValue> valueItr = ((EnhancedMessagePredicate)predicate).getActualValues().iterator();
                    valueItr.hasNext();) {
                EnhancedMessagePredicateValue messagePredicateValue = valueItr.next();
                values.add(messagePredicateValue.getValue());
            }
            event.getEventCommodity().addData(predicate.getName(), values);
        }

        return event;
    }

    @Override
    public boolean haltEnhancedMessage(long enhancedMessageId, Person person) {
    	// Halts on behalf of a browser by default.
    	return haltEnhancedMessage(enhancedMessageId, person, DeviceType.BROWSER);
    }    
    
    @Override
    public boolean haltEnhancedMessage(long enhancedMessageId, Person person, DeviceType type) {
        // The message is loaded and attached. The checks and changes below use the loaded
        // instance, not the value attach returns.
        EnhancedMessage message = getEnhancedMessage(enhancedMessageId);
        attachEnhancedMessage(message);

        // if message has either a completion status or one already halted
        if (message.getCompletionStatus() != null || message.getHalter() != null)
                return false;

        // nothing to halt without a notification
        if (message.getNotification() == null)
                return false;

        // The halt is sent to the source notification as a RECEIVED_RESPONSE with a fixed response
        // text, attributed to the person and device type.
        getNotificationService().injectResponseMessage(message.getNotification().getId(),
                NotificationEventStatus.RECEIVED_RESPONSE,
                TEXTS[1],
                person, type);
        // Setting the halter makes any later halt of this message return false.
        message.setHalter(person);
        persistEnhancedMessage(message);

        // True means only that the halt was sent and recorded.
        return true;
    }

        public VoiceMessageService getVoiceMessageService() {
                return voiceMessageService;
        }

        public void setVoiceMessageService(VoiceMessageService voiceMessageService) {
                this.voiceMessageService = voiceMessageService;
        }

        public ResourceService getResourceService() {
                return resourceService;
        }

        public void setResourceService(ResourceService resourceService) {
                this.resourceService = resourceService;
        }

    /**
     * Reverses the encoding of the string literals. Each character is XORed with one of five mask
     * constants, chosen by its position modulo five. A string of length one is XORed once more
     * before the loop, so its only character gets two masks.
     */
    private static String unscramble(String scrambled) {
        char[] chars = scrambled.toCharArray();
        if (chars.length == 1) {
            chars[0] ^= 0x43;
        }
        for (int i = 0; i < chars.length; i++) {
            int mask;
            switch (i % 5) {
                case 0:
                    mask = 88;
                    break;
                case 1:
                    mask = 90;
                    break;
                case 2:
                    mask = 60;
                    break;
                case 3:
                    mask = 89;
                    break;
                default:
                    mask = 67;
                    break;
            }
            chars[i] ^= mask;
        }
        // Interning makes equal results share one String instance.
        return new String(chars).intern();
    }
}
