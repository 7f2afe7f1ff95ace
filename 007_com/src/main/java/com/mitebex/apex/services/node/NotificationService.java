package com.mitebex.apex.services.node;

import com.mitebex.apex.component.Job;
import com.mitebex.apex.component.MessageProtocol;
import com.mitebex.apex.component.broker.process.scriptObjects.EventScriptObject;
import com.mitebex.apex.component.broker.process.scriptObjects.impl.InteractionContext;
import com.mitebex.apex.component.communication.CommodityField;
import com.mitebex.apex.component.communication.NotificationCommodity;
import com.mitebex.apex.component.communication.messages.GenerateNotificationsMessage;
import com.mitebex.apex.component.node.NodeComponentContext;
import com.mitebex.apex.dao.GroupNotificationsPage;
import com.mitebex.apex.dao.PersonNotificationsPage;
import com.mitebex.apex.dao.ResponseOrder;
import com.mitebex.apex.model.Device;
import com.mitebex.apex.model.GroupableRecipient;
import com.mitebex.apex.model.Person;
import com.mitebex.apex.model.Recipient;
import com.mitebex.apex.model.Team;
import com.mitebex.apex.model.devices.DeviceType;
import com.mitebex.apex.model.event.Event;
import com.mitebex.apex.model.location.Node;
import com.mitebex.apex.model.location.OrgQuotas;
import com.mitebex.apex.model.location.Organization;
import com.mitebex.apex.model.notifications.Notification;
import com.mitebex.apex.model.notifications.NotificationEvent;
import com.mitebex.apex.model.notifications.NotificationEventContext;
import com.mitebex.apex.model.notifications.NotificationEventStatus;
import com.mitebex.apex.model.notifications.QualifiedNotification;
import com.mitebex.apex.model.notifications.RecipientNotification;
import com.mitebex.apex.model.notifications.device.DeviceNotification;
import com.mitebex.apex.model.notifications.group.GroupNotification;
import com.mitebex.apex.model.notifications.live.LiveNotification;
import com.mitebex.apex.model.notifications.person.PersonNotification;
import com.mitebex.apex.model.notifications.source.SourceNotification;
import com.mitebex.apex.model.notifications.team.TeamEscalationResult;
import com.mitebex.apex.model.notifications.team.TeamNotification;
import com.mitebex.apex.model.reports.ReplyCountByProtocol;
import com.mitebex.apex.model.reports.SendCountByProtocol;
import com.mitebex.apex.model.reports.SendCountBySubscription;
import com.mitebex.apex.model.time.DateRange;
import com.mitebex.apex.model.time.Group;
import com.mitebex.foundation.interpreter.invoqscript.ScriptInterpreterFactory;

import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Interface fields are implicitly public static final. Each String here is set from a literal, so
 * it is a compile-time constant that javac copies into every class that reads it; a changed value
 * reaches those classes only after they are recompiled too.
 */
public interface NotificationService {
    public static final String MESSAGE_BYPASS_OUTBOUND_AUTHENTICATION_TOKEN = "bypassOutboundAuthentication";
    public static final String MESSAGE_OUTBOUND_ONLY_TOKEN = "outboundOnly";
    public static final String STANDARD_DEFAULT_DOMAIN = "default";
    public static final String STANDARD_MESSAGE_DOMAIN = "messaging";
    public static final String STANDARD_VALIDATE_DOMAIN = "devicevalidation";
    // Separate domain for voice recordings
    public static final String STANDARD_VOICE_RECORDINGS_DOMAIN = "voicerecordings";

    /**
     * Copy these literals exactly as written. They mix casing styles, for example "firstName"
     * beside "devicefilter" and "deviceNamefilter", so rewriting them to one style yields
     * different strings.
     */
    public static final String MESSAGE_RECIPIENTS_TOKEN = "recipients";
    public static final String MESSAGE_SUBJECT_TOKEN = "subject";
    public static final String MESSAGE_PAYLOAD_TOKEN = "payload";
    public static final String MESSAGE_USERNAME_TOKEN = "username";
    public static final String MESSAGE_SENDER_TOKEN = "sender";
    public static final String MESSAGE_ORGANIZATION_TOKEN = "organization";
    public static final String MESSAGE_CUSTOMPANEL_TOKEN = "customPanel";
    public static final String MESSAGE_FIRSTNAME_TOKEN = "firstName";
    public static final String MESSAGE_LASTNAME_TOKEN = "lastName";
    public static final String MESSAGE_DEVICEFILTER_TOKEN = "devicefilter";
    public static final String MESSAGE_DEVICE_NAME_FILTER_TOKEN = "deviceNamefilter";
    public static final String MESSAGE_DEVICETARGETNAME_TOKEN = "devicetargetname";
    public static final String MESSAGE_DEVICENAME_TOKEN = "devicename";
    public static final String MESSAGE_ANNOUNCEMENT_TOKEN = "announcement";
    public static final String MESSAGE_VALIDATION_CODE_TOKEN = "validationcode";
    public static final String MESSAGE_CONTACT_TYPE_TOKEN = "contacttype";
    public static final String MESSAGE_OVERRIDE_DEVICE_RESTRICTIONS_TOKEN = "overrideDeviceRestrictions";

    public static final String SYSTEM_SENDER = "SYSTEM";

    // Error Response Domain and Tokens
    public static final String ERROR_RESPONSE_DOMAIN = "error_responses";
    /**
     * Holds the same literal "subject" as MESSAGE_SUBJECT_TOKEN, so the two constants are equal
     * strings even though they sit in different groups.
     */
    public static final String ERROR_RESPONSE_SUBJECT = "subject";
    public static final String ERROR_RESPONSE_MESSAGE = "message";
    public static final String ERROR_RESPONSE_TERMINATED_ID = "terminatedEventId";
    public static final String ERROR_RESPONSE_DEVICE = "device";
    public static final String ERROR_RESPONSE_PREVIOUS_MSG = "previousMessage";

    // Voice recording tokens
    public static final String VOICE_RECORDING_LANGAUGE_TOKEN = "language";
    public static final String VOICE_RECORDING_IS_MESSAGE_TOKEN = "isMessage";
    public static final String VOICE_RECORDING_RESOURCE_ID_TOKEN = "resourceId";


    /**
     * The trailing underscore is part of the value, so anything appended follows
     * "predicate_delimiter_" directly with no extra separator.
     */
    public static final String PREDICATE_DELIMITER = "predicate_delimiter_";

    /**
     * gets a live notification by Id (that is NOT terminated)
     * 
     * @param notificationId
     * @return
     */
    public LiveNotification getLiveNotificationById(long notificationId);

    /**
     * saves or updates the provided live notification
     * 
     * @param notification
     */
    public void saveOrUpdateLiveNotification(LiveNotification notification);

    /**
     * Takes the person's numeric id, whereas getAllNotificationsForPerson takes the Person object.
     */
    public List<LiveNotification> getLiveNotificationsForPerson(long personId);

    public List<LiveNotification> getLiveNotificationsForDeviceId(long deviceId);

    /**
     * gets a device notification by id
     * 
     * @param notificationId
     * @return
     */
    public DeviceNotification getDeviceNotification(long notificationId);

    /**
     * saves or updates a device notification
     * 
     * @param notification
     */
    public void saveOrUpdateDeviceNotification(DeviceNotification notification);

    /**
     * gets a recipient notification by id
     * 
     * @param notificationId
     * @return
     */
    public RecipientNotification getRecipientNotification(long notificationId);

    /**
     * returns all active recipients notifications related to a recipient
     * 
     * @param recipient
     * @return
     */
    public Collection<RecipientNotification> getSubscribedNotifications(
            GroupableRecipient recipient);

    /**
     * gets a person notification by id (that is NOT terminated)
     * 
     * @param notificationId
     * @return
     */
    public PersonNotification getPersonNotification(long notificationId);

    /**
     * Returns ids only; getActivePersonNotifications(Person) returns the loaded objects instead.
     */
    public List<Long> getActivePersonNotificationIds(long personId,
            ResponseOrder responseOrder);

    /**
     * gets all person notifications linked to a person
     * 
     * @param person
     * @return
     */
    public List<PersonNotification> getPersonNotifications(Person person);

    /**
     * gets all active person notifications linked to a person
     * 
     * @param person
     * @return
     */
    public List<PersonNotification> getActivePersonNotifications(Person person);

    /**
     * gets all device notifications linked to a device
     * 
     * @param device
     * @return
     */
    public Collection<DeviceNotification> getDeviceNotifications(Device device);

    /**
     * gets a group notification by id
     * 
     * @param notificationId
     * @return
     */
    public GroupNotification getGroupNotification(long notificationId);

    /**
     * returns all group notifications related to a person
     * 
     * @param person
     * @return
     */
    public Collection<GroupNotification> getRelatedGroupNotifications(
            Person person);

    /**
     * returns all active group notifications related to a person
     * 
     * @param person
     * @return
     */
    public Collection<GroupNotification> getActiveRelatedGroupNotifications(
            Person person);

    /**
     * Paged overload of the Collection form above, returning a GroupNotificationsPage built from
     * pageNo and numRecords.
     */
    public GroupNotificationsPage getActiveRelatedGroupNotifications(
            Person person, int pageNo, int numRecords);

    /**
     * saves or updates a person notification
     * 
     * @param notification
     */
    public void saveOrUpdatePersonNotification(PersonNotification notification);

    /**
     * gets a team notification by id
     * 
     * @param notificationId
     * @return
     */
    public TeamNotification getTeamNotification(long notificationId);

    public void saveOrUpdateTeamNotification(TeamNotification notification);

    /**
     * gets a SourceNotification by Id
     * 
     * @param notificationId
     * @return
     */
    public SourceNotification getSourceNotification(long notificationId);

    /**
     * saves or updates a source notification
     * 
     * @param notification
     */
    public void saveOrUpdateSourceNotification(SourceNotification notification);

    /**
     * Takes no filter argument, so the result covers every source notification this method treats
     * as active.
     */
    public List<SourceNotification> getActiveSourceNotifications();

    public List<LiveNotification> getAllNotificationsForPerson(Person person);

    public void saveOrUpdateNotification(Notification notification);

    public Notification getNotification(long notificationId);

    public boolean processNotificationEvent(NotificationEvent notificationEvent);

    public void resetVoiceServiceableNotificationsStateForPerson(long personId);

    public int populateSourceRecipients(SourceNotification notification);

    /**
     * This will try to resolve recipients in the Collection
     * 
     * @param organization
     * @param recipientIds
     * @return <code>List<Recipient></code> resolved recipients (those that
     *         exist as recipients or could be created)
     */
    public List<Recipient> getRealRecipients(Organization organization,
            Collection<String> recipientIds);

    /**
     * Takes the same Collection<String> of ids as getRealRecipients but no Organization.
     */
    public List<Recipient> getRecipients(Collection<String> recipientIds);

    public int populateSourceRecipients(long notificationId);

    public Recipient getRecipient(long recipientId);

    public Recipient findRecipient(String deviceTargetName);

    /**
     * A call written as findRecipient(null, name) does not compile. The null literal fits both the
     * Organization and the SourceNotification overload, so cast it to the intended type.
     */
    public Recipient findRecipient(Organization organization,
            String deviceTargetName);

    public Recipient findRecipient(SourceNotification notification,
            String deviceTargetName);

    public void deleteNotificationEvent(long notificationEventId);

    public void deleteNotificationEvent(NotificationEvent notificationEvent);

    /**
     * Pending events are looked up per Node, not per notification id.
     */
    public List<NotificationEvent> getPendingNotificationEvents(Node node);

    public void saveOrUpdateNotificationEvent(
            NotificationEvent notificationEvent);

    /**
     * 
     * @return associated script object keys
     */
    public Set<String> getAssociatedScriptObjectKeys(long notificationId);

    /**
     * 
     * @return associated script object keys at notification level
     */
    public Set<String> getAssociatedScriptObjectKeysByNotification(
            long notificationId);

    /**
     * 
     * @return list of related notification ids for the recipients
     */
    public List<Long> getRelatedRecipientNotificationIds(long notificationId,
            List<String> recipientDeviceTargetNames);

    /**
     * Gets the content corresponding to the provided notification id and
     * device type
     * 
     * @param notificationId
     * @param type
     * @return the corresponding content
     */
    public NotificationCommodity getNotificationContent(long notificationId,
            DeviceType type);

    /**
     * This overload and the next differ only in their last parameter, DeviceType or a String
     * device name. A bare null there is ambiguous and will not compile without a cast.
     */
    public void injectResponseMessage(long notificationId,
            NotificationEventStatus status, String responseMessage,
            Person responder, DeviceType type);

    public void injectResponseMessage(long notificationId,
            NotificationEventStatus status, String responseMessage,
            Person responder, String deviceName);

    /**
     * generate incidentId
     * 
     * @return
     */
    public String getNewIncidentId();

    public String getNewValidationIncidentId();

    /**
     * All three forms take recipients as string ids and return the created Event. The longer forms
     * add device type names, then target names, contact type, voice extension, extra tokens and a
     * custom panel.
     */
    public Event injectNewMessage(Person sender,
            Collection<String> recipientIds, String subject, String payload);

    public Event injectNewMessage(Person sender,
            Collection<String> recipientIds, String subject, String payload,
            Collection<String> deviceTypes);

    /**
     * additionalMessageTokens maps names to values as String pairs, the same string form as the
     * MESSAGE_*_TOKEN constants above.
     */
    public Event injectNewMessage(Person sender,
            Collection<String> recipientIds, String subject, String payload,
            Collection<String> deviceTypes,
            Collection<String> deviceTargetNames, String contactType,
            String voiceExtension, Map<String, String> additionalMessageTokens,
            String customPanel);

    /**
     * Takes exactly the parameters of the shortest injectNewMessage form.
     */
    public Event injectTemporaryReplacementMessage(Person sender,
            Collection<String> recipientIds, String subject, String payload);

    public void injectValidationMessage(Person person, Device device,
            String subject, String payload, String validationId, int level);

    public void injectErrorResponse(String systemSender, String subject,
            long eventId, Device messageSentTo, String responseMessage);

    public void injectEventMessage(Event event);

    /**
     * gets all live notifications that are serviceable as of a particular date
     * 
     * @param now
     * @return
     */
    public List<QualifiedNotification> findServiceableLiveNotificationOlderThan(
            Date now);

    public List<LiveNotification> getAllLiveNotifications(List<Long> pks);

    /**
     * Takes its own id list, kept apart from getAllLiveNotifications, which takes pks.
     */
    public List<LiveNotification> getAllLiveNotificationsForReadOnly(
            List<Long> readOnlyPks);

    /**
     * Reports its outcome as a boolean, as setResponseScriptForNotification does; the device
     * filter and content setters below return nothing.
     */
    public boolean setPresentationScriptForNotification(
            SourceNotification notification, String script);

    public boolean setResponseScriptForNotification(
            SourceNotification notification, String script);

    /**
     * The enabled flag is set per DeviceType. The overload at the end of this interface takes a
     * list of type names as strings instead.
     */
    public void setDeviceFilterForNotification(
            SourceNotification notification, DeviceType type, boolean enabled);

    public void setGenericContentForNotification(
            SourceNotification notification, NotificationCommodity content);

    public void setDeviceContentForNotification(
            SourceNotification notification, NotificationCommodity content,
            DeviceType type);

    public List<String> getAllRelatedRecipients(SourceNotification notification);

    public List<String> getAllLinkedRecipients(SourceNotification notification);

    public List<String> getAllDelinkedRecipients(
            SourceNotification notification);

    public List<String> getAllDeliveredRecipients(
            SourceNotification notification);

    public GenerateNotificationsMessage performNotification(long eventId,
            Date startDate, boolean newMessageArrival);

    /**
     * Returns all stakeholders (recipients and responders) for a
     * notification
     * 
     * @param notification
     * @return stakeholders
     */
    public List<String> getStakeHoldersForNotification(
            SourceNotification notification);

    public List<String> getLinkedRecipientsForNotification(
            SourceNotification notification);

    public List<String> getDelinkedRecipientsForNotification(
            SourceNotification notification);

    public List<String> getDeliveredRecipientsForNotification(
            SourceNotification notification);

    public void linkRecipientsForNotification(
            SourceNotification sourceNotification, List<String> recipients);

    public boolean processParentForDelink(long parentId,
            NodeComponentContext context);

    public void delinkNotification(long eventId, long notificationId,
            NodeComponentContext context);

    public void delinkNotificationExcept(long eventId,
            NodeComponentContext context, List<Long> notificationIds);

    public void refreshNotification(Notification notification);

    /**
     * The two delink overloads differ only in their last argument. true or false selects this
     * form, while an int literal such as 0 widens to long and selects the childNotificationId
     * form, because Java never converts between boolean and numeric types.
     */
    public void delink(long eventId, long parentNotificationId,
            List<String> recipients, NodeComponentContext context,
            boolean sendGroupDelinkIfDone);

    public void delink(long eventId, long notificationId,
            List<String> recipients, NodeComponentContext context, long childNotificationId);

    public void delivered(long eventId, long notificationId,
            List<String> recipients, NodeComponentContext context);

    public void deleteNotification(Notification notification);

    public void deleteAllNotificationEvents(long notificationId);

    public void deleteExpiredNotificationEvents(Date now);

    /**
     * fetches a notificationEvent by id
     * 
     * @param notificationEventId
     * @return
     */
    public NotificationEvent getNotificationEvent(long notificationEventId);

    public List<SourceNotification> getSourceNotificationBySubscriptionId(
            long subscriptionId);

    /**
     * returns total number of messages sent
     * 
     * @param dateRange
     * @param nodeId
     * @return
     */
    public int getSendCount(DateRange dateRange, Long nodeId);

    /**
     * returns total number of messages sent for the specified domain
     * 
     * @param domain
     * @param dateRange
     * @return
     */
    public int getSendCount(String domain, DateRange dateRange);

    /**
     * returns the number of messages sent per protocol
     * 
     * @param sortType
     * @param sortOrder
     * @return
     */
    public SendCountByProtocol[] getSendCountByProtocol(
            SendCountByProtocol.SortType sortType,
            SendCountByProtocol.SortOrder sortOrder, DateRange dateRange,
            Long nodeId);

    /**
     * returns number of messages sent per protocol for the specified domain
     * 
     * @param domain
     * @param sortType
     * @param sortOrder
     * @return
     */
    public SendCountByProtocol[] getSendCountByProtocol(String domain,
            String dateRange, SendCountByProtocol.SortType sortType,
            SendCountByProtocol.SortOrder sortOrder, DateRange dateRanges);

    /**
     * returns the count of messages sent per protocol for the specified domain
     * 
     * @param sortType
     * @param sortOrder
     * @param domain
     * @return
     */
    public SendCountByProtocol[] getSendCountByProtocol(String domain,
            SendCountByProtocol.SortType sortType,
            SendCountByProtocol.SortOrder sortOrder, DateRange dateRange);

    /**
     * returns the count of messages sent per scheduled message for the
     * specified domain
     * 
     * @param domain
     * @param sortType
     * @param order
     * @return
     */
    public SendCountBySubscription[] getSendCountBySubscription(String domain,
            SendCountBySubscription.SortType sortType,
            SendCountBySubscription.SortOrder order, DateRange dates);

    /**
     * returns the total number of replies
     * 
     * @return
     */
    public int getReplyCount(DateRange dateRange, Long nodeId);

    /**
     * returns the total number of replies for the specified domain
     * 
     * @param domains
     * @param dateRange
     * @return
     */
    public int getReplyCount(String domains, DateRange dateRange);

    /**
     * returns the total number of replies received per protocol
     * 
     * @param sortType
     * @param order
     * @return
     */
    public ReplyCountByProtocol[] getReplyCountByProtocol(
            ReplyCountByProtocol.SortType sortType,
            ReplyCountByProtocol.SortOrder order, DateRange dateRange,
            Long nodeId);

    public ReplyCountByProtocol[] getReplyCountByProtocol(String domain,
            ReplyCountByProtocol.SortType sortType,
            ReplyCountByProtocol.SortOrder order, DateRange dateRange);

    /**
     * Paged counterpart of getActivePersonNotifications(Person). The paging parameters are named
     * pageNum and pageSize here, and pageNo and numRecords in the group form.
     */
    public PersonNotificationsPage getActivePersonNotifications(Person person,
            int pageNum, int pageSize);

    public List<GroupNotification> getActiveGroupNotifications(Group group);

    public Job createEngineJob(long pushNotificationId, MessageProtocol protocol);

    /**
     * performs the initiation of phone recording callout
     * 
     * @param person
     * @param nodeId
     */
    public void initiatePhoneRecordingCallOut(Person person, Long nodeId);

    /**
     * performs the initiation of phone recording callout
     * 
     * @param person
     * @param nodeId
     */
    public void initiatePhoneRecordingCallOut(Person person, Long nodeId,
            String language, String resourceId, boolean isMessage);

    /**
     * Starts a phone recording callout to the device for the recording resourceId/language of the
     * organization and event domain; returns the id of the injected event.
     */
    public long initiatePhoneRecordingCallOut(Person sender, Long phoneDeviceId, String resourceId, String language,
            boolean isMessage, long orgId, String evDomain, boolean isPlaybackOnly, boolean isXAppVoiceRecording,
            String recordingName);

    /** Injects the prepared response message into the message bus. */
    public void injectResponseMessage(com.mitebex.apex.component.communication.messages.ProcessNotificationResponseMessage message);

    /**
     * Returns a Set, so under the Set contract the same PersonNotification appears at most once.
     */
    public Set<PersonNotification> getAllPersonNotifications(
            SourceNotification notification);

    public NotificationCommodity getNotificationVoiceContent(
            long notificationId);

    public InteractionContext getInteractionContext(long notificationId);

    public long getPersonNotificationId(long parent);

    /**
     * Java names are case-sensitive. The TeamNotification form is spelled unAttemptedChildCount
     * and the GroupNotification form unattemptedChildCount, so a call must use the spelling that
     * matches its argument type.
     */
    public int unAttemptedChildCount(TeamNotification notification,
            Notification parent);

    public int nonFailedChildCount(TeamNotification notification,
            Notification parent);

    public int unattemptedChildCount(GroupNotification notification,
            Notification parent);

    public int nonFailedChildCount(GroupNotification notification,
            Notification parent);

    /**
     * Returns nothing. forceResetNotificationDispatch takes the same id list and returns an int.
     */
    public void resetNotificationDispatch(List<Long> ids);

    public int forceResetNotificationDispatch(List<Long> ids);

    public void flush();

    public void clear();

    public boolean isDuplicate(DeviceNotification notification,
            SourceNotification sourceNotification);

    public String resetExpiredDispatchingNotifications(long parent);

    public void setNotificationsToServiceable(List<Long> idsToReset);

    public void setNotificationsToQueryProvider(List<Long> idsToSetToQueued);

    public boolean isPersonDelinked(long pk);

    public void delinkEventNotifications(long eventId);

    public void deleteAllNotificationEventsForEvent(long eventId);

    public void delinkPersonNotifications(Person person);

    public void delinkDeviceNotifications(Device device);

    public List<Long> getRecipientNotificationIds(long notificationId,
            String deviceTargetName);

    public boolean orphanNotifications(Recipient recipient);
    
    /**
     * Each castTo* method takes the base Notification and returns one subtype, giving callers a
     * typed reference without writing a Java cast.
     */
    public GroupNotification castToGroupNotification(Notification notification);
    
    public TeamNotification castToTeamNotification(Notification notification);

    public PersonNotification castToPersonNotification(Notification notification);
    
    public DeviceNotification castToDeviceNotification(Notification notification);
    
    public List<DeviceNotification> getAllDeviceNotifications(SourceNotification source) ;
    
    public boolean auditNotification(String name, long id);

    public boolean isRecipientRelated(long pk, String deviceTargetName);
    
    public List<Long> getAllNotificationsEvents(long pk);
    
    /**
     * 
     * @return a new scheduled message incident id
     */
    public String getNewScheduledMessageIncidentId();

    /**
     * The SOB responsible for event responses.
     * 
     * @param eventId An event id.
     */
    public EventScriptObject getEventScriptObject(ScriptInterpreterFactory factory, long eventId);
    
    /**
     * The SOB responsible for event responses.
     * 
     * @param personNotificationId A person notification id.
     */
    public EventScriptObject getEventScriptObjectByPersonNotificationId(ScriptInterpreterFactory factory, long personNotificationId);
    
    public void rotateEventBasedRoundRobinTeams(Team team, List<GroupableRecipient> recipient);

    /**
     * Both methods return ids as List<Long> rather than loaded notifications.
     */
    public List<Long> getParentNotificationList(Notification notification);
    public List<Long> getChildrenNotificationList(Notification parent);

    public long getCountOfActiveSIPOutboundThreads();


    /**
     * Still public despite the missing modifier, because interface methods are implicitly public.
     * An implementing class must also declare it public, since Java does not allow narrowing
     * visibility.
     */
    List<OrgQuotas> getAllOrgQuotaTotals();

    public boolean removeEscalatedEvent(long eventId);

    public TeamEscalationResult processEscalatedEventNow(long eventId);

    /**
     * Returns a boxed Long, as getEventOwner does. Assigning the result to a long unboxes it,
     * which throws NullPointerException if the value is null.
     */
    public Long getNotificationOwner(long notificationId);

    public Long getEventOwner(long eventId);

    public void setDeviceFilterForNotification(SourceNotification notification, List<String> deviceTypes);

    /**
     * Delinks every notification of the source except those of the given recipients, their
     * children and their parents. The audit goes on the deepest notification when its id is above
     * zero, else on the event.
     */
    public void delinkAllExcept(List<String> recipients, long deepestNotificationId, long eventId,
            SourceNotification sourceNotification, NodeComponentContext nodeComponentContext);

    /**
     * Escalates the team notification to its next level on behalf of the responder and audits
     * the result on the responder's live notification.
     */
    public TeamEscalationResult notifyNext(long responderNotificationId, long responseTeamNotificationId,
            long eventId, String responder);

    /**
     * Posts a requeue of the notification for the recipient after delay seconds.
     */
    public void requeue(String recipientTargetName, long delay, long notificationId, long eventId,
            NodeComponentContext nodeComponentContext);

    /**
     * Posts the deletion of the event unless it is already terminated; origin is recorded as the
     * user of the last action.
     */
    public void terminateEvent(Event event, NotificationEventContext eventContext, String origin);

    /**
     * A copy of the live notification's transient content whose fields are cloned; null when it
     * has none.
     */
    public Map<String, CommodityField> getSerializableTransientContent(LiveNotification live);
}
