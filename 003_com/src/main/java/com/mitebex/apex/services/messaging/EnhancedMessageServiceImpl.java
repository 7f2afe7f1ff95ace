/*
 * Turns scenarios into enhanced messages, launches them as events, and reports on their responses,
 * fills and deliveries. createEnhancedMessage copies a scenario's settings, recipients, responses,
 * a launcher monitor and its selected predicates into a new, unsaved message. launch builds an
 * Event from such a message, may clone the scenario's recorded voice into new resource items,
 * saves the event and the message, and finally hands the event to the notification service. The
 * reporting methods read response audit events first and walk the message's notification tree
 * instead when those events cannot be read.
 */
package com.mitebex.apex.services.messaging;

import com.mitebex.apex.audit.TelviRoAuditEvent;
import com.mitebex.apex.audit.messages.ResponseMessage;
import com.mitebex.apex.component.broker.resource.ResourceIdentifier;
import com.mitebex.apex.component.communication.messages.SynchResourceMessage;
import com.mitebex.apex.component.communication.messages.SynchResourceMessageItem;
import com.mitebex.apex.dao.EnhancedMessageDAO;
import com.mitebex.apex.dao.MessageDAO;
import com.mitebex.apex.exceptions.TelviRoInvalidDataException;
import com.mitebex.apex.model.Device;
import com.mitebex.apex.model.Person;
import com.mitebex.apex.model.Predicate;
import com.mitebex.apex.model.Recipient;
import com.mitebex.apex.model.RecipientCategory;
import com.mitebex.apex.model.devices.DeviceType;
import com.mitebex.apex.model.devices.OrgDeviceName;
import com.mitebex.apex.model.event.Event;
import com.mitebex.apex.model.event.EventImpl;
import com.mitebex.apex.model.location.Organization;
import com.mitebex.apex.model.messaging.Conference;
import com.mitebex.apex.model.messaging.ConferenceBridgeType;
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
import com.mitebex.apex.model.messaging.ScenarioResponseImpl;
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
import com.mitebex.apex.model.resource.ResourceSetType;
import com.mitebex.apex.model.resource.ResourceValue;
import com.mitebex.apex.model.resource.ResourceValueImpl;
import com.mitebex.apex.services.ResourceServiceImpl;
import com.mitebex.apex.services.node.ConferenceService;
import com.mitebex.apex.services.node.EventService;
import com.mitebex.apex.services.node.NotificationService;
import com.mitebex.apex.services.node.ResourceService;
import com.mitebex.apex.services.view.PersonService;
import com.mitebex.foundation.type.Priority;
import com.mitebex.foundation.utility.StringUtility;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.UUID;

import org.hibernate.Session;
import org.hibernate.SessionFactory;

/**
 * Holds no state apart from the collaborators injected through the setters. Each getter returns
 * its field as it stands, so a method that uses a collaborator whose setter was never called fails
 * with a NullPointerException.
 */
public class EnhancedMessageServiceImpl implements EnhancedMessageService {

    private SessionFactory sessionFactory;
    private EventService eventService;
    private NotificationService notificationService;
    private EnhancedMessageDAO enhancedMessageDAO;
    private MessageDAO messageDAO;
    private MessageDomainService messageDomainService;
    private VoiceMessageService voiceMessageService;
    private ResourceService resourceService;
    private ConferenceService conferenceService;
    private PersonService personService;
    /**
     * String constants used as query text, commodity data keys, response names and flag values,
     * looked up by position. The static block below fills the table once. Because call sites use
     * fixed indexes, reordering entries changes which constant each call site gets.
     */
    private static final String[] STRINGS;

    // strings are stored masked and unmasked once when the class loads
    static {
        // Entry i is unmasked into STRINGS[i], so positions in the two arrays match one for one.
        // The 21 entries make indexes 0 through 20 valid, and STRINGS[20] is the highest index
        // this class uses.
        String[] encoded = {
                "", "", "", "", "", "", "", "", "", "", "",
                "", "", "", "", "", "", "", "", "", ""
        };
        STRINGS = new String[encoded.length];
        for (int i = 0; i < encoded.length; i++) {
            STRINGS[i] = unmask(encoded[i]);
        }
    }

    /**
     * XORs each character with a key picked by its position modulo 5, so the five keys repeat
     * every five characters. For example, position 7 gives 7 % 5 = 2 and uses key 86. Applying the
     * XOR twice restores the original, so the same routine can both mask and unmask.
     */
    private static String unmask(String encoded) {
        char[] chars = encoded.toCharArray();
        for (int i = 0; i < chars.length; i++) {
            int mask;
            switch (i % 5) {
                case 0:
                    mask = 15;
                    break;
                case 1:
                    mask = 90;
                    break;
                case 2:
                    mask = 86;
                    break;
                case 3:
                    mask = 82;
                    break;
                default:
                    mask = 127;
                    break;
            }
            // Each character is handled on its own, so the result has the same length as the input
            // and only the character codes change.
            chars[i] = (char) (chars[i] ^ mask);
        }
        // Interning lets equal constants share one String instance for the life of the JVM.
        return new String(chars).intern();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public EnhancedMessage createEnhancedMessage() {
        // Returns a new instance that is not saved. launch treats any message whose id is greater
        // than zero as already launched and copies it.
        return new EnhancedMessageImpl();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public EnhancedMessage createEnhancedMessage(Scenario scenario, Person launcher) {
        // Builds a message from the scenario and persists nothing. It still calls the message
        // domain service for the next message number once per call, even if the caller later
        // discards the result.
        EnhancedMessage enhancedMessage = createEnhancedMessage();
        //set all needed values
        MessageDomain domain = scenario.getMessageDomain();
        enhancedMessage.setLauncher(launcher);
        // The incident id joins three parts in this order: the domain name, the event domain id
        // and the next message number. makeEvent later copies it onto the event.
        enhancedMessage.setIncidentId(scenario.getMessageDomain().getName() + "" +
                domain.getEventDomain().getId() + "" +
                getMessageDomainService().nextMessageNumber(domain));
        enhancedMessage.setAdditionalFillCount(scenario.getAdditionalFillCount());
        enhancedMessage.setDescription(scenario.getDescription());
        enhancedMessage.setDuration(scenario.getDuration());
        enhancedMessage.setDurationDisplay(scenario.getDurationDisplay());
        enhancedMessage.setMessage(scenario.getMessage());
        enhancedMessage.setMessageDomain(domain);
        enhancedMessage.setName(scenario.getName());
        enhancedMessage.setNotifyInitiation(scenario.isNotifyInitiation());
        enhancedMessage.setNotifyConclusion(scenario.isNotifyConclusion());
        enhancedMessage.setOrganization(scenario.getOrganization());
        enhancedMessage.setOverrideDeviceHandling(scenario.isOverrideDeviceHandling());
        enhancedMessage.setEscalationOverride(scenario.getEscalationOverride());
        enhancedMessage.setRequireAuthentication(scenario.isRequireAuthentication());
        enhancedMessage.setVoiceMailOptions(scenario.getVoiceMailOptions());
        enhancedMessage.setBypassPhoneIntro(scenario.isBypassPhoneIntro());
        enhancedMessage.setConferenceBridgeType(scenario.getConferenceBridgeType());
        enhancedMessage.setExternalBridgeNumber(scenario.getExternalBridgeNumber());
        enhancedMessage.setExternalConferencePhoneNumber(scenario.getExternalConferencePhoneNumber());
        enhancedMessage.setPauseBeforeBridgeNumber(scenario.getPauseBeforeBridgeNumber());
        enhancedMessage.setDialAfterBridgeNumber(scenario.getDialAfterBridgeNumber());
        enhancedMessage.setPriority(scenario.getPriority());
        enhancedMessage.setScenario(scenario);
        enhancedMessage.setUniqueRecipients(scenario.isUniqueRecipients());
        enhancedMessage.setEscalationOverride(scenario.getEscalationOverride());
        // Wrapping the scenario's collections in new HashSets gives the message set objects of its
        // own. Adding to or removing from the message's sets then leaves the scenario's sets
        // untouched.
        enhancedMessage.setDeviceFilters(new HashSet<OrgDeviceName>(scenario.getDeviceFilters()));
        enhancedMessage.setAttachments(new HashSet<>(scenario.getAttachments()));

        // Each scenario recipient becomes a message recipient and keeps the fill count set in the
        // scenario.
        for (ScenarioRecipient recipient : scenario.getRecipients()) {
            enhancedMessage.addRecipient(recipient.getRecipient(), recipient.getFillCount());
        }

        // Add responses to the enhanced message
        if (!enhancedMessage.isConferenceBridge()) {
            for (ScenarioResponse scenarioResponse : scenario.getResponses()) {
                EnhancedMessageResponse response = new EnhancedMessageResponseImpl(scenarioResponse);
                enhancedMessage.addResponse(response);
            }
        }
        else { // For Conference bridges
            // Phone menu choice 1 affects the fill and choice 2 does not. As a result, only
            // choice-1 responses are counted by getRecipientFillCount and countFilledNotifications
            // for a bridge message.
            ScenarioResponse firstChoice  = new ScenarioResponseImpl();
            firstChoice.setName(STRINGS[10]);
            firstChoice.setDescription(STRINGS[11]);
            firstChoice.setPhoneMenuChoice(1);
            firstChoice.setAffectsFill(true);

            ScenarioResponse secondChoice = new ScenarioResponseImpl();
            secondChoice.setName(STRINGS[8]);
            secondChoice.setDescription(STRINGS[9]);
            secondChoice.setPhoneMenuChoice(2);
            secondChoice.setAffectsFill(false);

            enhancedMessage.addResponse(new EnhancedMessageResponseImpl(firstChoice));
            enhancedMessage.addResponse(new EnhancedMessageResponseImpl(secondChoice));
        }

        // Replaces the message's response map with a HashMap copy of its current entries, so the
        // message holds a map object of its own.
        enhancedMessage.setResponses(new HashMap<String, EnhancedMessageResponse>(enhancedMessage.getResponses()));
        // The launcher is added as a monitor of the message being built.
        enhancedMessage.addMonitor(new EnhancedMessageMonitorImpl(enhancedMessage, launcher));
        // Only the scenario's selected predicates are carried over. makeEvent later publishes
        // their actual values as event commodity data, keyed by predicate name.
        for (ScenarioPredicate scenarioPredicate : scenario.getSelectedScenarioPredicates()) {
            enhancedMessage.addPredicate(new EnhancedMessagePredicateImpl(enhancedMessage, scenarioPredicate));
        }
        return enhancedMessage;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public EnhancedMessage attachEnhancedMessage(EnhancedMessage enhancedMessage) {
        // Delegates to the DAO. Callers continue with the returned instance, as launch does with
        // attachedEm.
        return getEnhancedMessageDAO().attachEnhancedMessage(enhancedMessage);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void persistEnhancedMessage(EnhancedMessage enhancedMessage) {
        getEnhancedMessageDAO().persistEnhancedMessage(enhancedMessage);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void deleteEnhancedMessage(EnhancedMessage enhancedMessage) {
        getEnhancedMessageDAO().deleteEnhancedMessage(enhancedMessage);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public EnhancedMessagePredicate getEnhancedMessagePredicateById(long id) {
        return getEnhancedMessageDAO().getEnhancedMessagePredicateById(id);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public long launch(EnhancedMessage em) {
        // Launches with no voice message, deletion flag false and no conference id. Any scenario
        // recording is cloned for the new event, and a hosted bridge is created when the bridge
        // type requires one.
        return launch(em, null, false, null);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public long launch(EnhancedMessage em, VoiceMessage voiceMessage, boolean deleteOldVoiceMessage, Long conferenceId) {
        // A message that already has a positive id is never launched again as it is. A new message
        // is built from its scenario and launcher, and then the settings that may differ from the
        // scenario are copied from the old message. Each launch therefore gets a message and an
        // event of its own.
        if (em.getId() > 0) { //copy off old enhancedmessage
            EnhancedMessage old = em;
            em = createEnhancedMessage(old.getScenario(), old.getLauncher());
            em.setPriority(old.getPriority());
            em.setDuration(old.getDuration());
            em.setDurationDisplay(old.getDurationDisplay());
            em.setOverrideDeviceHandling(old.isOverrideDeviceHandling());
            em.setRequireAuthentication(old.isRequireAuthentication());
            em.setVoiceMailOptions(old.getVoiceMailOptions());
            em.setEscalationOverride(old.getEscalationOverride());
            em.setNotifyInitiation(old.isNotifyInitiation());
            em.setNotifyConclusion(old.isNotifyConclusion());
            em.setDeviceFilters(new HashSet<OrgDeviceName>(old.getDeviceFilters()));
            em.setAttachments(old.getAttachments());
            em.setConferenceBridgeType(old.getConferenceBridgeType());
            em.setExternalBridgeNumber(old.getExternalBridgeNumber());
            em.setExternalConferencePhoneNumber(old.getExternalConferencePhoneNumber());
            em.setPauseBeforeBridgeNumber(old.getPauseBeforeBridgeNumber());
            em.setDialAfterBridgeNumber(old.getDialAfterBridgeNumber());
            em.setIsTestMode(old.getIsTestMode());
            for (EnhancedMessageRecipient recipient : old.getRecipients()) {
                em.getRecipients().add(recipient);
            }
            // Responses are merged by name. An old response replaces a scenario-built response of
            // the same name, and old responses with other names are added.
            for (String responseTitle : old.getResponses().keySet()){
                em.getResponses().put(responseTitle, old.getResponses().get(responseTitle));
            }
        }


        // voice starts as the caller's voice message. It is replaced below by a clone when the
        // scenario recording has a resource detail, or set to null when that detail is missing.
        VoiceMessage voice = voiceMessage;
        // makeEvent reads the message's current id. For a message copied above, that id may not be
        // final, which is why the event's enhanced message id is set again from the attached
        // message further down.
        Event event = makeEvent(em);
        //need to attach event so we can grab the id to save with the enhanced message
        Event attachedEvent = getEventService().attachEvent(event);
        // The creation time is the moment of launch, not the scenario's or the old message's time.
        em.setCreationTime(new Date());
        em.setEventId(attachedEvent.getId());
        // The scenario voice is only consulted when deleteOldVoiceMessage is false. When the flag
        // is true, the caller's voiceMessage is used unchanged, and a null voiceMessage leaves the
        // event without voice.
        VoiceMessage scenarioVoice = em.getScenario().getVoiceMessage();
        //associate voice with event
        if (!deleteOldVoiceMessage && scenarioVoice != null) {
            // The message's organization id is stamped on both the new resource detail and the new
            // voice message.
            long orgId = em.getOrganization().getId();
            //get the resource item detail
            ResourceItemDetail detail = getResourceService().getResourceItemDetail(scenarioVoice);
            // With no resource detail there is nothing to copy, so voice becomes null even when
            // the caller passed a voice message. When a detail exists, the caller's voice message
            // is replaced by the clone.
            if (detail != null) {
                //come up with a phrase
                String newPhrase = UUID.randomUUID().toString();
                //create the new detail
                ResourceItemDetail newDetail = getResourceService().createResourceItemDetail();
                newDetail.setRecordingPhrase(newPhrase);
                newDetail.setDescription(newPhrase);
                // The new detail keeps the old detail's event domain and its cacheable and
                // transient flags, but its item type is set to MESSAGE.
                newDetail.setEventDomain(detail.getEventDomain());
                newDetail.setBaseFileName(ResourceServiceImpl.buildRecordingFileName(newDetail.getRecordingPhrase()));
                newDetail.setCacheable(detail.isCacheable());
                newDetail.setTransient(detail.isTransient());
                newDetail.setResourceItemType(ResourceItemType.MESSAGE);
                newDetail.setOrgId(orgId);
                //associate new phrase with all resourceitems
                for (ResourceItem item : detail.getItems()) {
                    ResourceSet resourceSet = item.getResourceSet();
                    //copy old item bytes
                    ResourceValue resourceValue = new ResourceValueImpl();
                    getResourceService().attachResourceValue(item.getValue());
                    // Bytes are copied only when the old value's getValue() is not null. Otherwise
                    // the new value is saved without bytes.
                    if (item.getValue().getValue() != null) {
                        resourceValue.setValueInBytes(item.getValue().getValueInBytes());
                    }
                    // The new item points at the attached value returned here, not at the local
                    // resourceValue object.
                    ResourceValue actualResourceValue = getResourceService().attachResourceValue(resourceValue);
                    getResourceService().attachResourceSet(resourceSet);
                    ResourceItem newItem = new ResourceItemImpl();
                    newItem.setResourceSet(resourceSet);
                    newItem.setDetail(newDetail);
                    newItem.setVersion(0L);
                    newItem.setValue(actualResourceValue);
                    // load the set's type and category types
                    newItem.getResourceSet().getType();
                    newItem.getResourceSet().getResourceCategory().getType();
                    // The new item is saved before a resource identifier is built from it. One
                    // event message is then injected for each copied item.
                    getResourceService().saveOrUpdateResourceItem(newItem);

                    ResourceIdentifier rid = new ResourceIdentifier(newItem);
                    getResourceService().injectEventMessage(rid);
                }
                // The cloned voice message points at the new phrase but keeps the scenario voice's
                // domain and language.
                voice = new VoiceMessageImpl(newDetail.getRecordingPhrase(), orgId, scenarioVoice.getDomain(),
                        scenarioVoice.getLanguage());
            } else {
                voice = null;
            }
        }
        SynchResourceMessage persistResourceMessage = null;
        // The event is fetched again by the attached id, and all later changes go to the instance
        // this call returns rather than to the one makeEvent built.
        Event updatedEvent = getEventService().getEvent(attachedEvent.getId());
        if (voice != null) {
            // Links the voice to the event through dependency type EVENT and the event id stored
            // on the message above. It then attaches the voice and sets it on the event.
            voice.setDependencyType(VoiceMessageDependencyType.EVENT.toString());
            voice.setDependencyId(em.getEventId());
            getVoiceMessageService().attachVoiceMessage(voice);
            updatedEvent.setVoiceMessage(voice);
            // A resource synchronization message for the recording is prepared here. It is
            // injected only after the event and the message have been persisted.
            persistResourceMessage = new SynchResourceMessage();
            SynchResourceMessageItem item = new SynchResourceMessageItem();
            item.setDomain(voice.getDomain());
            // The item identifier is the recording file name built from the phrase. The suffix in
            // STRINGS[3] is appended in lower case unless the upper-cased name already ends with
            // it.
            String phrase = ResourceServiceImpl.buildRecordingFileName(voice.getPhrase());
            if (!phrase.toUpperCase().endsWith(STRINGS[3])) {
                phrase += STRINGS[3].toLowerCase();
            }
            item.setItemIdentifier(phrase);
            item.setSetType(ResourceSetType.getVoiceLanguageSetType(voice.getLanguage()));
            persistResourceMessage.addItem(item);
        }

        // From here on the attached message is used, and its id becomes the event's enhanced
        // message id.
        EnhancedMessage attachedEm = attachEnhancedMessage(em);
        updatedEvent.setEnhancedMessageId(attachedEm.getId());
        // The bridge, authentication and voice-mail flags are published as event commodity data.
        // getVoiceMailOptions() must not be null, or the call to name() throws.
        updatedEvent.getEventCommodity().addData(STRINGS[5], attachedEm.isConferenceBridge());
        updatedEvent.getEventCommodity().addData(STRINGS[4], attachedEm.isRequireAuthentication());
        updatedEvent.getEventCommodity().addData(STRINGS[6], attachedEm.getVoiceMailOptions().name());

        // When the predicate named by STRINGS[7] has values, the first value returned by its
        // iterator becomes the event priority. That value must be a String that exactly names a
        // Priority constant; otherwise the cast or Priority.valueOf throws.
        Predicate predicateByName = attachedEm.getPredicateByName(STRINGS[7]);
        if (predicateByName != null && !predicateByName.getValues().isEmpty()) {
            updatedEvent.setPriority(Priority.valueOf((String) predicateByName.getValues().iterator().next()));
        }

        attachDeviceFilterCommodity(updatedEvent, attachedEm);
        // Only this bridge type involves the conference service. With no conferenceId, or an id
        // that matches no conference, a hosted bridge is created for the event; otherwise the
        // existing conference is set on the event.
        if (attachedEm.getConferenceBridgeType() == ConferenceBridgeType.QUABELOR_BRIDGE) {
            if (conferenceId == null) {
                getConferenceService().createHostedConferenceBridge(updatedEvent.getId());
            }
            else {
                // Parsing the Long's own text gives the same value back; for example, a
                // conferenceId of 42 looks up conference 42.
                Conference conf = getConferenceService().findByConferenceId(Long.parseLong(conferenceId.toString()));
                if (conf == null) {
                    getConferenceService().createHostedConferenceBridge(updatedEvent.getId());
                }
                else {
                    updatedEvent.setConference(conf);
                }
            }
        }
        // The event is saved first, then the message, then the optional resource message. The
        // notification service receives the event only after all of these have been saved.
        getEventService().persistEvent(updatedEvent);
        persistEnhancedMessage(attachedEm);
        if (persistResourceMessage != null) {
            getMessageDAO().injectMessage(persistResourceMessage);
        }

        getNotificationService().injectEventMessage(updatedEvent);
        // Returns the id of the new event, not the id of the enhanced message.
        return updatedEvent.getId();
    }


    /**
     * Publishes the names of the message's device filters as a list under STRINGS[20]. An empty
     * filter set publishes an empty list rather than leaving the key out.
     */
    private void attachDeviceFilterCommodity(Event event, EnhancedMessage enhancedMessage) {
        List<String> deviceNames = new ArrayList<String>();
        for (OrgDeviceName classOfService : enhancedMessage.getDeviceFilters()) {
            deviceNames.add(classOfService.getName());
        }
        event.getEventCommodity().addData(STRINGS[20], deviceNames);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public EnhancedMessageRecipient attachEnhancedMessageRecipient(EnhancedMessageRecipient eRecipient) {
        // Pure DAO delegations for recipients and responses. Any attach or persist behaviour
        // belongs to EnhancedMessageDAO.
        return getEnhancedMessageDAO().attachEnhancedMessageRecipient(eRecipient);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void persistEnhancedMessageRecipient(EnhancedMessageRecipient eRecipient) {
        getEnhancedMessageDAO().persistEnhancedMessageRecipient(eRecipient);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public EnhancedMessageResponse attachEnhancedMessageResponse(EnhancedMessageResponse eRecipient) {
        return getEnhancedMessageDAO().attachEnhancedMessageResponse(eRecipient);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void persistEnhancedMessageResponse(EnhancedMessageResponse eRecipient) {
        getEnhancedMessageDAO().persistEnhancedMessageResponse(eRecipient);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public List<EnhancedMessage> getEnhancedMessagesByPersonDateEventIncident(Person launcher,
                                                                Date fromDate,
                                                                Date toDate,
                                                                Long eventID,
                                                                String incidentID) {
        EnhancedMessageDAO dao = getEnhancedMessageDAO();
        // All filters are passed to the DAO as given, so how null dates or ids are treated is
        // decided there.
        return dao.getEnhancedMessagesByPersonDateEventIncident(launcher, fromDate, toDate, eventID, incidentID);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public List<EnhancedMessage> getEnhancedMessagesByIds(Collection<String> ids) {
        // Each id string is parsed with Long.parseLong, so a non-numeric id throws
        // NumberFormatException. Each id costs one DAO lookup, and results are added in the order
        // the collection is iterated.
        List<EnhancedMessage> list = new ArrayList<EnhancedMessage>();
        for (String id : ids) {
            list.add(getEnhancedMessage(Long.parseLong(id)));
        }
        return list;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public List<EnhancedMessage> getEnhancedMessagesByScenario(Scenario scenario) {
        return getEnhancedMessageDAO().findEnhancedMessagesByScenario(scenario);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public List<EnhancedMessage> getActiveEnhancedMessagesByLauncher(Person launcher) {
        return getEnhancedMessageDAO().getActiveEnhancedMessagesByLauncher(launcher);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public EnhancedMessage getEnhancedMessageByName(Organization org, String name) {
        return getEnhancedMessageDAO().getEnhancedMessageByName(org, name);
    }

    public List<EnhancedMessage> getEnhancedMessagesByOrganization(Organization org) {
        return getEnhancedMessageDAO().getEnhancedMessagesByOrganization(org);
    }

    /**
     * @return enhanced message DAO
     */
    public EnhancedMessageDAO getEnhancedMessageDAO() {
        return enhancedMessageDAO;
    }

    /**
     * Sets enhanced message DAO
     *
     * @param enhancedMessageDAO dao to set
     */
    public void setEnhancedMessageDAO(EnhancedMessageDAO enhancedMessageDAO) {
        this.enhancedMessageDAO = enhancedMessageDAO;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public EnhancedMessageMonitor attachEnhancedMessageMonitor(EnhancedMessageMonitor emMonitor) {
        return getEnhancedMessageDAO().attachEnhancedMessageMonitor(emMonitor);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public EnhancedMessage getEnhancedMessage(long id) {
        return getEnhancedMessageDAO().getEnhancedMessageById(id);
    }

    /**
     *{@inheritDoc}
     */
    @Override
    public EnhancedMessage getEnhancedMessageByEvent(long eventId) {
        EnhancedMessage enhancedMessage = null;
        // Runs the HQL in STRINGS[0] on the session bound to the current context, with the event
        // id bound to the parameter named by STRINGS[1]. setSessionFactory must have been called
        // first.
        Session session = (Session) this.sessionFactory.getCurrentSession();
        Iterator iter = session.createQuery(STRINGS[0])
                .setParameter(STRINGS[1], Long.valueOf(eventId)).iterate();
        // The loop breaks after one element, so only the first match is returned, and null is
        // returned when nothing matches.
        while (iter.hasNext()) {
            enhancedMessage = (EnhancedMessage)iter.next();
            break;
        }
        return enhancedMessage;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void persistEnhancedMessageMonitor(EnhancedMessageMonitor emMonitor) {
        getEnhancedMessageDAO().persistEnhancedMessageMonitor(emMonitor);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public Map<String, List<String>> getGroupFillCounts(EnhancedMessage enhancedMessage) {
        // Keys are recipient display names compared without regard to case, so two recipients
        // whose names differ only in case share one entry and the later one wins. Each value is
        // the configured fill count followed by the actual fill count, as strings: a group with
        // fill count 5 and 3 filling responses maps to ["5", "3"].
        Map<String, List<String>> groupMap =
                new TreeMap<String, List<String>>(String.CASE_INSENSITIVE_ORDER);
        for (EnhancedMessageRecipient emr : enhancedMessage.getRecipients()) {
            // A value of -1 means the recipient affects no fill. Such recipients are left out here
            // and added up by getMiscFillCount instead.
            long fillID = emr.whichFillDoIAffect();
            if (-1 != fillID) {
                String grpName = emr.getRecipient().getDisplayName();
                int fillCount = emr.getFillCount();
                int rFillCount = getRecipientFillCount(emr);
                List<String> fillList = new ArrayList<String>(2);
                fillList.add(Integer.valueOf(fillCount).toString());
                fillList.add(Integer.valueOf(rFillCount).toString());
                groupMap.put(grpName, fillList);
            }
        }
        return groupMap;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public int getMiscFillCount(EnhancedMessage enhancedMessage) {
        // Adds up the actual fill counts of recipients that affect no fill, where
        // whichFillDoIAffect returns -1, and skips counts of zero. For example, such recipients
        // with counts 2, 0 and 1 give 3.
        int fillCount = 0;
        for (EnhancedMessageRecipient emr : enhancedMessage.getRecipients()) {
            int rFillCount = getRecipientFillCount(emr);
            long fillID = emr.whichFillDoIAffect();
            if (-1 == fillID && 0 < rFillCount) {
                fillCount += rFillCount;
            }
        }
        return fillCount;
    }

    /**
     * Calculates the response tallies of the given enhanced message and returns
     * them all inside a properly formatted map with default headers based
     * soley on notifications.
     *
     * @param enhancedMessage Enhanced message to get tallies from
     * @return Response tally for this message based only on notifications
     */
    private Map<String, List<Recipient>> getResponseTallyMapByNotification(EnhancedMessage enhancedMessage) {
        // The map is sorted by EnhancedMessageComparator over the message's responses. It starts
        // with an empty list for every response, so responses nobody chose still appear in the
        // result.
        Map<String, List<Recipient>> responseMap =
                new TreeMap<String, List<Recipient>>(new EnhancedMessageComparator(enhancedMessage.getResponses()));
        for (String response : enhancedMessage.getResponses().keySet()) {
            responseMap.put(response, new ArrayList<Recipient>());
        }
        // Without a source notification, the map of empty lists is returned unchanged.
        SourceNotification notification = enhancedMessage.getNotification();
        if (notification == null) {
            return responseMap;
        }
        // Only the direct children that are recipient notifications are visited here.
        // addToResponseTallyMapForRecipient then recurses through teams and groups.
        for (Notification childNotification : notification.getChildren()) {
            if (childNotification.isRecipientNotification()) {
                RecipientNotification recipientNotification = (RecipientNotification) childNotification;
                addToResponseTallyMapForRecipient(responseMap, recipientNotification, enhancedMessage.getResponses().keySet());
            }
        }
        return responseMap;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public Map<String, List<Recipient>> getResponseTallyMap(EnhancedMessage enhancedMessage) {
        // Starts with the same empty lists as the notification-based tally. If reading the audit
        // events throws the invalid-data exception, the whole tally is rebuilt from the
        // notification tree instead.
        Map<String, List<Recipient>> responseMap =
                new TreeMap<String, List<Recipient>>(new EnhancedMessageComparator(enhancedMessage.getResponses()));
        for (String response : enhancedMessage.getResponses().keySet()) {
            responseMap.put(response, new ArrayList<Recipient>());
        }
        try {
            // Each event from getResponseAuditEvents is parsed, and its person is added to the
            // list for the response the event names.
            for (TelviRoAuditEvent event : getResponseAuditEvents(enhancedMessage.getEventId())) {
                ResponseMessage rm = new ResponseMessage(event.getTokenMessage());
                String responseName = rm.getResponse();
                if (StringUtility.containsIgnoreCase(responseMap.keySet(), responseName)) {
                    // The person is looked up by the person id in the audit message, so each list
                    // holds Person objects.
                    Person receiver = getPersonService().getPerson(rm.getPersonId());
                    (responseMap.get(responseName)).add(receiver);
                }
            }
            return responseMap;
        }
        catch (TelviRoInvalidDataException ex) {
            return getResponseTallyMapByNotification(enhancedMessage);
        }
    }

    /**
     * Formats the string to identify unique responses
     *
     * @param sourceNotificationId id of the source notification
     * @param personId             id of the person
     * @return Formatted unique name
     */
    private String getResponseId(long sourceNotificationId, long personId) {
        // Builds the grouping key used by getResponseAuditEvents from the source notification id
        // followed by the person id.
        return Long.toString(sourceNotificationId) +
                "" + Long.toString(personId);
    }

    /**
     * Adds a response to proper location in the response tally map for the given
     * notification and recipient type. This will call itself for appropriate
     * recursion through all relevant recipients
     *
     * @param responseMap    the response map to modify
     * @param notification   the notification to parse
     * @param responseString the valid responses for this enhanced message
     */
    private void addToResponseTallyMapForRecipient(final Map<String, List<Recipient>> responseMap,
                                                   final RecipientNotification notification,
                                                   final Collection<String> responseString) {
        // Device and person notifications are the leaves of the tally. The earliest valid response
        // picks the list, and the recipient is added only when the delivery status is exactly
        // RESPONDED.
        if (notification.isDeviceNotification() || notification.isPersonNotification()) {
            NotificationResponse response = getFirstValidResponse(notification, responseString);
            if (response != null) {
                // Maps the response onto the configured spelling of the map key. For example,
                // "yes" is filed under "Yes" when "Yes" is the configured name.
                String responseMapName = getRealResponseString(response.getResponse(), responseString);
                List<Recipient> list = responseMap.get(responseMapName);
                if (notification.getDeliveryStatus().compareTo(DeliveryStatus.RESPONDED) == 0) {
                    list.add(notification.getRecipient());
                }
            }
            return;
        }
        // Team and group notifications add nothing themselves; only their recipient children are
        // visited, recursively. Notifications of any other kind are ignored.
        if (notification.isTeamNotification() || notification.isGroupNotification()) {
            for (Notification childNotification : notification.getChildren()) {
                if (childNotification.isRecipientNotification()) {
                    RecipientNotification recipientNotification = (RecipientNotification) childNotification;
                    addToResponseTallyMapForRecipient(responseMap, recipientNotification, responseString);
                }
            }
        }
    }

    /**
     * Checks to see if the given response is contained within the responses. This
     * check is done is a non case sensative way
     *
     * @param responseString response to check for
     * @param validResponses the valid responses
     * @return True, if the given response matches one of the valid
     *         responses, otherwise false
     */
    private boolean checkResponseIgnoreCase(String responseString, Collection<String> validResponses) {
        // Returns false for a null response or a null collection. Otherwise it checks whether the
        // response equals any valid response, ignoring case.
        if (responseString == null || validResponses == null) {
            return false;
        }
        for (String response : validResponses) {
            if (responseString.equalsIgnoreCase(response)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Returns the object that represents the given string in a case sensative way.
     * Used to fix cases in Strings. This method assumes the string will exist
     * in the list.
     *
     * @param responseString String to match on
     * @param validResponses valid responses
     * @return object representation of the valid response, or null if one doesn't exist
     */
    private String getRealResponseString(String responseString, Collection<String> validResponses) {
        // Returns the configured spelling of the first valid response equal to responseString,
        // ignoring case. It returns null for null input or when there is no match.
        if (responseString == null || validResponses == null) {
            return null;
        }
        for (String response : validResponses) {
            if (responseString.equalsIgnoreCase(response)) {
                return response;
            }
        }
        return null;
    }

    /**
     * Finds the first valid response out of a notification (via the valid response strings sent in)
     *
     * @param notification   the recipientNotification to parse
     * @param responseString the valid responses for this enhanced message
     * @return the first valid response found, null if none exist
     */
    @Override
    public NotificationResponse getFirstValidResponse(RecipientNotification notification, Collection<String> responseString) {
        // Finds the earliest response whose text matches a valid response, ignoring case. Device
        // notifications look only at their own responses. Person notifications first search their
        // recipient children recursively and then their own responses. A group notification also
        // considers its own responses. Any other notification returns null.
        NotificationResponse earliestResponse = null;
        if (notification.isDeviceNotification()) {
            for (NotificationResponse response : notification.getNotificationResponses()) {
                // A response replaces the current best only when it matches and is strictly
                // earlier. When two responses have the same time, the first one seen is kept.
                if (earliestResponse == null ||
                        response.getResponseTime().before(earliestResponse.getResponseTime())) {
                    if (checkResponseIgnoreCase(response.getResponse(), responseString)) {
                        earliestResponse = response;
                    }
                }
            }
        }
        else if (notification.isPersonNotification()) {
            for (Notification childNotification : notification.getChildren()) {
                if (childNotification.isRecipientNotification()) {
                    // A child's best response competes on time with the best found so far, so the
                    // earliest response anywhere under the person wins.
                    NotificationResponse response = getFirstValidResponse((RecipientNotification) childNotification, responseString);
                    if (response != null) {
                        if (earliestResponse == null ||
                                response.getResponseTime().before(earliestResponse.getResponseTime())) {
                            earliestResponse = response;
                        }

                    }
                }
            }
            for (NotificationResponse response : notification.getNotificationResponses()) {
                if (earliestResponse == null ||
                        response.getResponseTime().before(earliestResponse.getResponseTime())) {
                    if (checkResponseIgnoreCase(response.getResponse(), responseString)) {
                        earliestResponse = response;
                    }
                }
            }
        }
        if (notification.isGroupNotification()) {
            for (NotificationResponse response : notification.getNotificationResponses()) {
                if (earliestResponse == null ||
                        response.getResponseTime().before(earliestResponse.getResponseTime())) {
                    if (checkResponseIgnoreCase(response.getResponse(), responseString)) {
                        earliestResponse = response;
                    }
                }
            }
        }
        return earliestResponse;
    }


    /**
     * {@inheritDoc}
     */
    @Override
    public int getMiscDeliveredCount(EnhancedMessage enhancedMessage) {
        int deliveredCount = 0;
        for (EnhancedMessageRecipient emr : enhancedMessage.getRecipients()) {
            Recipient recipient = emr.getRecipient();
            RecipientCategory type = recipient.getCategory();
            // Only device and person recipients are counted. Each one adds at most one, whatever
            // number of deliveries countDeliveredNotifications reports beneath it.
            if (type == RecipientCategory.DEVICE || type == RecipientCategory.PERSON) {
                // get the deliveryStatus
                SourceNotification sn = enhancedMessage.getNotification();
                if (sn == null) {
                    return 0;
                }
                // The recipient's notification is found from the source notification id and the
                // recipient's target name, and only the first id returned is used.
                List<Long> recipientNotifications = getNotificationService()
                        .getRecipientNotificationIds(sn.getId(), recipient.getTargetName());
                if (recipientNotifications == null || recipientNotifications.isEmpty()) {
                    return 0;
                }
                RecipientNotification rNote = getNotificationService()
                        .getRecipientNotification(recipientNotifications.get(0));
                if (rNote == null) {
                    return 0;
                }
                int accept = countDeliveredNotifications(rNote);
                if (accept > 0) {
                    deliveredCount++;
                }
            }
        }
        return deliveredCount;
    }



    /**
     * Fallback for getRecipientFillCount. It finds the recipient's first notification under the
     * message's source notification and counts filling responses beneath it, with additional fill
     * off. It returns 0 when the source notification, the ids or the notification is missing.
     */
    private int getRecipientFillCountByNotification(EnhancedMessageRecipient emr) {
        Recipient recipient = emr.getRecipient();
        SourceNotification sn = emr.getEnhancedMessage().getNotification();

        if (sn == null) {
            return 0;
        }
        List<Long> recipientNotifications = getNotificationService()
                .getRecipientNotificationIds(sn.getId(), recipient.getTargetName());
        if (recipientNotifications == null || recipientNotifications.size() == 0) {
            return 0;
        }
        RecipientNotification rNote = getNotificationService()
                .getRecipientNotification(recipientNotifications.get(0));
        if (rNote == null) {
            return 0;
        }
        return countFilledNotifications(rNote, emr.getEnhancedMessage().getResponses(), false);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public int getRecipientFillCount(EnhancedMessageRecipient emr) {

        Collection<TelviRoAuditEvent> auditEvents;

        // Audit events are the main source. The count switches to the notification tree when they
        // cannot be read, or as soon as one of them has an empty token message.
        int rFillCount = 0;
        EnhancedMessage enhancedMessage = emr.getEnhancedMessage();
        try {
            auditEvents = getResponseAuditEvents(emr.getEnhancedMessage().getEventId());
        }
        catch (TelviRoInvalidDataException ex) {
            return getRecipientFillCountByNotification(emr);
        }
        Map<String, TelviRoAuditEvent> recipientAuditMap = new HashMap<String, TelviRoAuditEvent>();
        for (TelviRoAuditEvent auditEvent : auditEvents) {
            if (StringUtility.isEmptyString(auditEvent.getTokenMessage())) {
                return getRecipientFillCountByNotification(emr);
            }
            ResponseMessage responseMessage = new ResponseMessage(auditEvent.getTokenMessage());
            Recipient recipient = emr.getRecipient();
            // Responses are matched to this recipient by source recipient id. For a device
            // recipient the owner's id is used, so a device is credited with its owner's
            // responses.
            long resTarget = recipient.getId();
            if (recipient instanceof Device) {
                resTarget = ((Device) recipient).getOwner().getId();
            }
            if (resTarget == responseMessage.getSourceRecipientId()) {
                // Keeps only the latest event for each pair of source recipient and person, keyed
                // as sourceId|personId, for example "7|42". A strictly later timestamp replaces
                // the stored event; an equal one does not.
                String assocString = Long.toString(responseMessage.getSourceRecipientId()) + '|' + responseMessage.getPersonId();
                if (recipientAuditMap.get(assocString) != null) {
                    if (recipientAuditMap.get(assocString).getTimestamp().before(auditEvent.getTimestamp())) {
                        recipientAuditMap.put(assocString, auditEvent);
                    }
                }
                else {
                    recipientAuditMap.put(assocString, auditEvent);
                }
            }
        }
        // Each kept response counts once when it names a configured response that affects the
        // fill. For example, three people whose latest answers are fill, fill and non-fill give 2.
        for (TelviRoAuditEvent event : recipientAuditMap.values()) {
            ResponseMessage responseMessage = new ResponseMessage(event.getTokenMessage());
            String response = responseMessage.getResponse();
            if (isValidResponse(enhancedMessage,response) &&
                    isAffectFill(enhancedMessage,response)) {
                rFillCount++;
            }
        }

        return rFillCount;
    }

    /**
     * Checks whether the response is one of the message's configured response names, using
     * StringUtility's case-insensitive contains.
     */
    private boolean isValidResponse(EnhancedMessage enhancedMessage, String response) {
        return StringUtility.containsIgnoreCase(enhancedMessage.getResponses().keySet(), response);
    }
    /**
     * Returns the affects-fill flag of the configured response whose name matches, ignoring case.
     * A response that matches no configured name is treated as not affecting the fill.
     */
    private boolean isAffectFill(EnhancedMessage enhancedMessage, String response) {
        for (String validResponse : enhancedMessage.getResponses().keySet()) {
            if (validResponse.equalsIgnoreCase(response)){
                return enhancedMessage.getResponses().get(validResponse).isAffectsFill();
            }
        }
        return false;
    }
    /**
     * {@inheritDoc}
     */
    @Override
    public int getRecipientDeliveredCount(EnhancedMessageRecipient emr) {
        // Counts person notifications under this recipient's first notification. It returns 0 when
        // the message has no source notification or the recipient has no notification.
        Recipient recipient = emr.getRecipient();
        SourceNotification sn = emr.getEnhancedMessage().getNotification();
        if (sn == null) {
            return 0;
        }
        List<Long> recipientNotifications = getNotificationService()
                .getRecipientNotificationIds(sn.getId(), recipient.getTargetName());
        if (recipientNotifications == null || recipientNotifications.isEmpty()) {
            return 0;
        }
        RecipientNotification rNote = getNotificationService()
                .getRecipientNotification(recipientNotifications.get(0));
        if (rNote == null) {
            return 0;
        }
        return countDeliveredNotifications(rNote);
    }

    /**
     * Counts PERSON notifications by structure alone. A PERSON notification counts as 1, and any
     * other notification adds up its children's counts, skipping LIVE and DEVICE children. For
     * example, a team holding three person notifications gives 3.
     */
    private int countDeliveredNotifications(Notification notification) {
        if (notification.getCategory() == NotificationCategory.PERSON) {
            return 1;
        }

        Set<com.mitebex.apex.model.notifications.Notification> children = notification.getChildren();
        int deliveredCount = 0;
        // A notification with null children contributes 0.
        if (children != null) {
            for (Notification child : children) {
                NotificationCategory type = child.getCategory();
                switch (type) {
                    case LIVE:
                    case DEVICE:
                        continue;
                    default:
                        deliveredCount += countDeliveredNotifications(child);
                }
            }
        }
        return deliveredCount;
    }

    /**
     * Person and device notifications count 1 when their earliest valid response names a
     * configured response and the delivery status is exactly RESPONDED. That response must affect
     * the fill, unless additionalFillCount is true, in which case any configured response counts.
     * Other notifications add up their children, and LIVE notifications count 0.
     */
    private int countFilledNotifications(Notification notification,
                                         Map<String, EnhancedMessageResponse> responseMap,
                                         boolean additionalFillCount) {


        if (notification.getCategory() == NotificationCategory.PERSON ||
                notification.getCategory() == NotificationCategory.DEVICE) {
            // The cast requires PERSON and DEVICE notifications to be RecipientNotification
            // instances; any other type throws ClassCastException here.
            NotificationResponse contactResponse = getFirstValidResponse((RecipientNotification) notification, responseMap.keySet());
            if (contactResponse == null) {
                return 0;
            }

            String response = getRealResponseString(contactResponse.getResponse(), responseMap.keySet());
            // The configured responses are scanned by each response's own name, compared without
            // regard to case, rather than by map key.
            for (Map.Entry<String, EnhancedMessageResponse> emr : responseMap.entrySet()) {
                EnhancedMessageResponse messageResponse = emr.getValue();
                if (messageResponse.getName().equalsIgnoreCase(response) &&
                        (messageResponse.isAffectsFill() || additionalFillCount) &&
                        notification.getDeliveryStatus().compareTo(DeliveryStatus.RESPONDED) == 0) {
                    return 1;
                }
            }
            return 0;
        }
        else {
            // Counts recurse through every child of a team or group, so nested groups add up the
            // person and device results at every depth.
            int fillCount = 0;
            NotificationCategory type = notification.getCategory();
            switch (type) {
                case LIVE:
                case DEVICE:
                    return fillCount;
                default:
                    for (Notification child : notification.getChildren()) {
                        fillCount += countFilledNotifications(child, responseMap, additionalFillCount);
                    }
            }
            return fillCount;
        }
    }

    /**
     * @return event service
     */
    public EventService getEventService() {
        return eventService;
    }

    /**
     * Sets the event service
     *
     * @param eventService service to set
     */
    public void setEventService(EventService eventService) {
        this.eventService = eventService;
    }

    /**
     * @return notification service
     */
    public NotificationService getNotificationService() {
        return notificationService;
    }

    /**
     * Sets the notification service
     *
     * @param notifyService service to set
     */
    public void setNotificationService(NotificationService notifyService) {
        this.notificationService = notifyService;
    }

    /**
     * @return message domain service
     */
    public com.mitebex.apex.services.messaging.MessageDomainService getMessageDomainService() {
        return messageDomainService;
    }

    /**
     * Sets the message domain service
     *
     * @param domainService service to set
     */
    public void setMessageDomainService(com.mitebex.apex.services.messaging.MessageDomainService domainService) {
        this.messageDomainService = domainService;
    }

    /**
     * Builds an unsaved event holding the message's incident id, event domain, organization and
     * current message id. Its commodity data holds the recipients' notification target names, the
     * message text, launcher details when a launcher is set, one value list per predicate, and a
     * phone-intro bypass flag when requested.
     */
    private Event makeEvent(EnhancedMessage enhancedMessage) {
        EventImpl event = new EventImpl();
        event.setIncidentId(enhancedMessage.getIncidentId());
        event.setDomain(enhancedMessage.getMessageDomain().getEventDomain());
        event.setCompanyId(enhancedMessage.getOrganization().getId());
        event.setCompanyName(enhancedMessage.getOrganization().getName());
        getMessageDomainService().attachMessageDomain(enhancedMessage.getMessageDomain());
        event.setDomainName(enhancedMessage.getMessageDomain().getEventDomain().getName());
        event.setEnhancedMessageId(enhancedMessage.getId());
        List<String> list = new ArrayList<String>();
        for (EnhancedMessageRecipient recipient : enhancedMessage.getRecipients()) {
            // Each recipient adds its notification target name, in recipient order, and repeated
            // names are kept.
            list.add(recipient.getRecipient().getNotificationTargetName());
        }
        event.getEventCommodity().addData(STRINGS[14], list);
        // The message text is added only when StringUtility does not report it empty, so an empty
        // message adds no text key.
        if (!StringUtility.isEmptyString(enhancedMessage.getMessage())) {
            event.getEventCommodity().addData(STRINGS[18], enhancedMessage.getMessage());
        }
        Person person = enhancedMessage.getLauncher();
        if (person != null) {
            // The launcher's target name becomes the event sender. Organization, first name and
            // last name are each added only when they are not null.
            event.setSender(person.getTargetName());
            event.getEventCommodity().addData(STRINGS[17], person.getTargetName());
            if (person.getOrganization() != null) {
                event.getEventCommodity().addData(STRINGS[16], person.getOrganization().getName());
            }
            if (person.getFirstName() != null) {
                event.getEventCommodity().addData(STRINGS[15], person.getFirstName());
            }
            if (person.getLastName() != null) {
                event.getEventCommodity().addData(STRINGS[13], person.getLastName());
            }
        }
        for (Predicate predicate : enhancedMessage.getPredicates()) {
            List<String> valueList = new ArrayList<String>();
            // The cast requires every predicate on the message to be an EnhancedMessagePredicate.
            // Each one is published under its own name as the list of its actual values.
            for (EnhancedMessagePredicateValue messagePredicateValue : ((EnhancedMessagePredicate) predicate).getActualValues()) {
                valueList.add(messagePredicateValue.getValue());
            }
            event.getEventCommodity().addData(predicate.getName(), valueList);
        }

        // The bypass flag is published only when it is set. When it is not set, the key is left
        // out of the event's data.
        if (enhancedMessage.isBypassPhoneIntro()) {
            event.getEventCommodity().addData(STRINGS[12], STRINGS[19]);
        }
        return event;
    }

    /**
     * Halts with BROWSER as the device type.
     */
    @Override
    public boolean haltEnhancedMessage(long id, Person person) {
        return haltEnhancedMessage(id, person, DeviceType.BROWSER);
    }

    @Override
    public boolean haltEnhancedMessage(long id, Person person, DeviceType deviceType) {
        // A message can be halted only while it has no completion status, no halter and a source
        // notification. When those hold, a received-response message with the response STRINGS[2]
        // is sent on behalf of the person, the person is recorded as halter, and true is returned.
        // Otherwise nothing changes and false is returned.
        boolean returnBoolean = false;
        EnhancedMessage enhancedMessage = getEnhancedMessage(id);
        this.attachEnhancedMessage(enhancedMessage);
        if (enhancedMessage.getCompletionStatus() == null && enhancedMessage.getHalter() == null &&
                enhancedMessage.getNotification() != null) {
                // The halt goes through the notification service as a response to the message's
                // source notification, sent with the given device type.
                getNotificationService().injectResponseMessage(enhancedMessage.getNotification().getId(),
                        NotificationEventStatus.RECEIVED_RESPONSE,
                        STRINGS[2],
                        person,
                        deviceType);
            // Recording the halter makes any later call on this message fail the halter check and
            // return false.
            enhancedMessage.setHalter(person);
            this.persistEnhancedMessage(enhancedMessage);
            returnBoolean = true;
        }
        return returnBoolean;
    }

    /**
     * Retrieves all response audit events for a specified event.
     *
     * @param eventId the event id to get response audit events for
     * @return a Collection of TelviRoAuditEvents matching the specified
     *         event
     */
    protected Collection<TelviRoAuditEvent> getResponseAuditEvents(final long eventId) throws TelviRoInvalidDataException {
        // Groups the DAO's response audit events into a map keyed by getResponseId, so at most one
        // event is kept per key. Callers catch the invalid-data exception declared here and fall
        // back to the notification tree. The returned values are a view of the HashMap in no set
        // order.
        Map<String, TelviRoAuditEvent> earliestRecipientResponseEvents = new HashMap<String, TelviRoAuditEvent>();
        for (TelviRoAuditEvent responseEvent : getEnhancedMessageDAO().getResponseAuditEvents(eventId)) {
            // Every event's token message is parsed into a ResponseMessage to get its person id
            // and source recipient notification id.
            ResponseMessage rm = new ResponseMessage(responseEvent.getTokenMessage());
            Long receiverId = rm.getPersonId();
            Long sourceRecipientId = rm.getSourceRecipientNotification();
            if (earliestRecipientResponseEvents.containsKey(receiverId)) {
                if (earliestRecipientResponseEvents.get(receiverId)
                        .getTimestamp().before(responseEvent.getTimestamp())) {
                    earliestRecipientResponseEvents
                            .put(getResponseId(sourceRecipientId, receiverId), responseEvent);
                }
            }
            else {
                earliestRecipientResponseEvents.put(getResponseId(sourceRecipientId, receiverId), responseEvent);
            }
        }
        return earliestRecipientResponseEvents.values();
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

    public MessageDAO getMessageDAO() {
        return messageDAO;
    }

    public void setMessageDAO(MessageDAO messageDAO) {
        this.messageDAO = messageDAO;
    }

    /**
     * Sets the Hibernate SessionFactory
     *
     * @param sessionFactory the Hibernate SessionFactory
     */
    public void setSessionFactory(SessionFactory sessionFactory) {
        // Required before getEnhancedMessageByEvent, which reads this field directly rather than
        // through a getter.
        this.sessionFactory = sessionFactory;
    }

    /**
     * The conference service is used only when launching a message with the bridge type checked in
     * launch.
     */
    public ConferenceService getConferenceService() {
        return conferenceService;
    }

    public void setConferenceService(ConferenceService conferenceService) {
        this.conferenceService = conferenceService;
    }

    /**
     * Used by getResponseTallyMap to turn audit person ids into Person objects.
     */
    public PersonService getPersonService() {
        return personService;
    }

    public void setPersonService(PersonService personService) {
        this.personService = personService;
    }

}
