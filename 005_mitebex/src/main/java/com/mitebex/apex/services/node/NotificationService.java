/*
 * Declares the node-side contract for notifications: loading and saving notifications of the live,
 * device, recipient, person, group, team and source kinds; handling notification events; resolving
 * recipients; injecting new, response, validation and error messages; delinking; and counting
 * sends and replies. It also defines string constants for message token keys, domain names and
 * error-response keys. As an interface it holds no state and no logic. Which calls depend on one
 * another, and in what order they must run, is left to the implementing class.
 */
package com.mitebex.apex.services.node;

import com.mitebex.apex.component.Job;
import com.mitebex.apex.component.MessageProtocol;
import com.mitebex.apex.component.broker.process.scriptObjects.EventScriptObject;
import com.mitebex.apex.component.broker.process.scriptObjects.impl.InteractionContext;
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

public interface NotificationService
{
    /**
     * These two constants lack the public modifier, but fields of an interface are implicitly
     * public, static and final, so they are exactly as visible as the constants below.
     */
    static final String MESSAGE_BYPASS_OUTBOUND_AUTHENTICATION_TOKEN = "bypassOutboundAuthentication";
    static final String MESSAGE_OUTBOUND_ONLY_TOKEN = "outboundOnly";

    /**
     * These are compile-time constants, so their values are inlined into every class that reads
     * them. Changing a value therefore takes effect in a caller only after that caller is
     * recompiled.
     */
    public static final String STANDARD_DEFAULT_DOMAIN = "default";
    public static final String STANDARD_MESSAGE_DOMAIN = "messaging";
    public static final String STANDARD_VALIDATE_DOMAIN = "devicevalidation";
    public static final String STANDARD_VOICE_RECORDINGS_DOMAIN = "voicerecordings";
    
    /**
     * Token keys are case-sensitive strings. MESSAGE_SUBJECT_TOKEN and ERROR_RESPONSE_SUBJECT
     * share the value "subject", so the two cannot be told apart once used as keys in one map.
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
    /**
     * These two keys differ only in their middle part and in case style ("devicefilter" against
     * "deviceNamefilter"). Each must be spelled exactly as written wherever it is matched.
     */
    public static final String MESSAGE_DEVICEFILTER_TOKEN = "devicefilter";
    public static final String MESSAGE_DEVICE_NAME_FILTER_TOKEN = "deviceNamefilter";
    public static final String MESSAGE_DEVICETARGETNAME_TOKEN = "devicetargetname";
    public static final String MESSAGE_DEVICENAME_TOKEN = "devicename";
    public static final String MESSAGE_ANNOUNCEMENT_TOKEN = "announcement";
    public static final String MESSAGE_VALIDATION_CODE_TOKEN = "validationcode";
    public static final String MESSAGE_CONTACT_TYPE_TOKEN = "contacttype";
    public static final String MESSAGE_OVERRIDE_DEVICE_RESTRICTIONS_TOKEN = "overrideDeviceRestrictions";
    
    public static final String SYSTEM_SENDER = "SYSTEM"; 

    /**
     * ERROR_RESPONSE_DOMAIN is a domain name like the STANDARD_*_DOMAIN values, while the other
     * ERROR_RESPONSE_* constants are keys.
     */
    public static final String ERROR_RESPONSE_DOMAIN = "error_responses";
    public static final String ERROR_RESPONSE_SUBJECT = "subject";
    public static final String ERROR_RESPONSE_MESSAGE = "message";
    public static final String ERROR_RESPONSE_TERMINATED_ID = "terminatedEventId";
    public static final String ERROR_RESPONSE_DEVICE = "device";
    public static final String ERROR_RESPONSE_PREVIOUS_MSG = "previousMessage";
    
    /**
     * The values "language", "isMessage" and "resourceId" match the names of the language,
     * isMessage and resourceIdStr parameters of the longer initiatePhoneRecordingCallOut overload.
     */
    public static final String VOICE_RECORDING_LANGAUGE_TOKEN = "language";
    public static final String VOICE_RECORDING_IS_MESSAGE_TOKEN = "isMessage";
    public static final String VOICE_RECORDING_RESOURCE_ID_TOKEN = "resourceId";
    
    public static final String PREDICATE_DELIMITER = "predicate_delimiter_";
    
    /**
     * Ids throughout this interface are mostly primitive long, so a null id cannot be passed to
     * these lookups.
     */
    public LiveNotification getLiveNotificationById(final long id);
    public void saveOrUpdateLiveNotification(final LiveNotification liveNotification);
    public List<LiveNotification> getLiveNotificationsForPerson(final long personId);
    public List<LiveNotification> getLiveNotificationsForDeviceId(final long deviceId);
    
    public DeviceNotification getDeviceNotification(final long id);
    public void saveOrUpdateDeviceNotification(final DeviceNotification notification);

    public RecipientNotification getRecipientNotification(final long id);
    
    /**
     * Note this is NOT related, just subscribed.  This only goes through one level!!!
     */
    public Collection<RecipientNotification> getSubscribedNotifications(GroupableRecipient groupableRecipient);


    /**
     * This retrieves a hierarchical PersonNotification structure.
     */
    public PersonNotification getPersonNotification(long notificationId);
    
    public List<Long> getActivePersonNotificationIds(final long sourceNotificationId, final ResponseOrder responseOrder);
    public List<PersonNotification> getPersonNotifications(final Person person);
    public List<PersonNotification> getActivePersonNotifications(final Person person);

    public Collection<DeviceNotification> getDeviceNotifications(final Device device);

    /**
     * This retrieves a hierarchical Group/PersonNotification structure.
     */
    public GroupNotification getGroupNotification(long notificationId);
    
    /**
     * This retrieves the GroupNotifications related to a person.
     */
    public Collection<GroupNotification> getRelatedGroupNotifications(Person person);
    public Collection<GroupNotification> getActiveRelatedGroupNotifications(Person person);
    /**
     * This overload adds pageNumber and pageSize to the unpaged form above it and returns a
     * GroupNotificationsPage instead of a Collection. As plain ints, the page arguments carry no
     * range at the type level.
     */
    public GroupNotificationsPage getActiveRelatedGroupNotifications(final Person person, final int pageNumber, final int pageSize);
    public void saveOrUpdatePersonNotification(final PersonNotification notification);
 
    public TeamNotification getTeamNotification(final long id);
    public void saveOrUpdateTeamNotification(final TeamNotification teamNotification);
    
    public SourceNotification getSourceNotification(long id);
    
    public void saveOrUpdateSourceNotification(final SourceNotification sourceNotification);
    
    public List<SourceNotification> getActiveSourceNotifications();

    public List<LiveNotification> getAllNotificationsForPerson(final Person person);
    
    public void saveOrUpdateNotification(final Notification notification);
    
    public Notification getNotification(long id);

    public boolean processNotificationEvent(NotificationEvent notificationEvent);

    public void resetVoiceServiceableNotificationsStateForPerson(long id);

	/**
	 * Overloaded below with a source notification id in place of the object, and both return an
	 * int.
	 */
	public int populateSourceRecipients(SourceNotification sourceNotification);
    /**
     * getRealRecipients and the first getRecipients overload take the same parameter list. The
     * third form drops the organization and takes only identifiers.
     */
    public List<Recipient> getRealRecipients(final Organization org, final Collection<String> identifier);
    public List<Recipient> getRecipients(final Organization org, final Collection<String> identifier);
    public List<Recipient> getRecipients(final Collection<String> identifiers);

	public int populateSourceRecipients(long sourceNotificationId);

	/**
	 * getRecipient looks up by a numeric id, while each findRecipient overload takes a String.
	 * That string is optionally scoped by an organization, or by a source notification together
	 * with a sender.
	 */
	public Recipient getRecipient(long id);
	public Recipient findRecipient(final String id);
	public Recipient findRecipient(final Organization organization, final String id);
	public Recipient findRecipient(final SourceNotification sourceNotification, final String sender);

    public void deleteNotificationEvent(final long id);
    public void deleteNotificationEvent(final NotificationEvent notificationsEvent);
    public List<NotificationEvent> getPendingNotificationEvents(final Node node);
    public void saveOrUpdateNotificationEvent(final NotificationEvent notificationEvent);
    
    public Set<String> getAssociatedScriptObjectKeys(final long eventId);
    public Set<String> getAssociatedScriptObjectKeysByNotification(final long notificationId);
    public List<Long> getRelatedRecipientNotificationIds(final long sourceNotificationId, final List<String> recipientIdentifiers);
    
    public NotificationCommodity getNotificationContent(final long notificationId, final DeviceType deviceType);
    
    /**
     * The two overloads differ only in their last parameter, a DeviceType or a String protocol.
     * Passing a null literal there is ambiguous and does not compile without a cast.
     */
    public void injectResponseMessage(final long sourceNotificationId, final NotificationEventStatus status, final String content, final Person person, final DeviceType deviceType);
    public void injectResponseMessage(final long sourceNotificationId, final NotificationEventStatus status, final String content, final Person person, final String protocol);
    
    public String getNewIncidentId();
    public String getNewValidationIncidentId();
    
    /**
     * Each injectNewMessage overload extends the previous one's parameters: first device ids are
     * added, then device types, a device name filter, a username, a user data map and a custom
     * panel. All three overloads return the created Event.
     */
    public Event injectNewMessage(final Person sender, final Collection<String> recipients, final String subject, final String payload);
    public Event injectNewMessage(final Person sender, final Collection<String> recipients, final String subject, final String payload, final Collection<String> deviceIds);
    public Event injectNewMessage(final Person sender, final Collection<String> recipients, final String subject, final String payload, final Collection<String> deviceIds, final Collection<String> deviceTypes,
    					final String deviceNameFilter, final String username, final Map<String, String> userData, final String customPanel);
    

    /**
     * Takes the same four parameters as the shortest injectNewMessage and also returns an Event.
     */
    public Event injectTemporaryReplacementMessage(final Person sender, final Collection<String> recipients, final String subject, final String payload);

    /**
     * Unlike injectNewMessage, these three injection methods return nothing, so a caller gets no
     * Event back from them.
     */
    public void injectValidationMessage(final Person sender, final Device device, final String subject, final String payload, final String incidentDescription, final int priority);
    public void injectErrorResponse(final String subject, final String payload, final long terminatedEventId, final Device device, final String previousMessage);
    public void injectEventMessage(final Event event);


    public List<QualifiedNotification> findServiceableLiveNotificationOlderThan(final Date timestamp);
    public List<LiveNotification> getAllLiveNotifications(final List<Long> ids);
    public List<LiveNotification> getAllLiveNotificationsForReadOnly(final List<Long> ids);


	/**
	 * The overload without a DeviceType and the one with it both report a boolean result.
	 */
	public boolean setPresentationScriptForNotification(SourceNotification sourceNotification, String script);
	public boolean setPresentationScriptForNotification(SourceNotification sourceNotification, String script,
			DeviceType deviceType);
	public boolean setResponseScriptForNotification(SourceNotification sourceNotification, String script);
    /**
     * Overloaded at the end of the interface with a list of device strings in place of a device
     * type and an ordering flag.
     */
    public void setDeviceFilterForNotification(SourceNotification sourceNotification, DeviceType deviceType, boolean maintainOrdering);
	public void setGenericContentForNotification(SourceNotification sourceNotification,
			NotificationCommodity nc);
	public void setDeviceContentForNotification(SourceNotification sourceNotification,
			NotificationCommodity nc, DeviceType deviceType);
	
	/**
	 * Each of these four getters takes only a SourceNotification and returns identifiers as
	 * strings. A parallel set of four with the same signature shape follows performNotification.
	 */
	public List<String> getAllRelatedRecipients(SourceNotification sourceNotification);
	public List<String> getAllLinkedRecipients(SourceNotification sourceNotification);
	public List<String> getAllDelinkedRecipients(SourceNotification sourceNotification);
	public List<String> getAllDeliveredRecipients(SourceNotification sourceNotification);
	
	public GenerateNotificationsMessage performNotification(long sourceNotificationId, Date endTime, boolean subscribersOnly);
	
	public List<String> getStakeHoldersForNotification(final SourceNotification sourceNotification);
	public List<String> getLinkedRecipientsForNotification(final SourceNotification sourceNotification);
	public List<String> getDelinkedRecipientsForNotification(final SourceNotification sourceNotification);
	public List<String> getDeliveredRecipientsForNotification(final SourceNotification sourceNotification);
	public void linkRecipientsForNotification(final SourceNotification sourceNotification, final List<String> recipientNames);

	/**
	 * All three delink entry points take a NodeComponentContext. processParentForDelink is the
	 * only one that reports a boolean.
	 */
	public boolean processParentForDelink(long notificationId, NodeComponentContext context);
	public void delinkNotification(final long eventId, final long parentId, final NodeComponentContext context);
	public void delinkNotificationExcept(final long parentId, final NodeComponentContext context, final List<Long> exceptIds);
	
	public void refreshNotification(final Notification notification);
	
	/**
	 * The two delink overloads differ only in their last parameter, a boolean silent or a long
	 * oneRecipientNotificationId. An int argument there widens to long and selects the second
	 * overload; true or false selects the first.
	 */
	public void delink(final long eventId, final long notificationId, final List<String> recipientNames, final NodeComponentContext context, final boolean silent);
	public void delink(final long eventId, final long notificationId, final List<String> recipientNames, final NodeComponentContext context, 
			final long oneRecipientNotificationId);	
	public void delivered(final long eventId, final long notificationId, final List<String> recipientNames, final NodeComponentContext context);

	
	public void deleteNotification(final Notification notification);
	public void deleteAllNotificationEvents(long notificationId);
	public void deleteExpiredNotificationEvents(final Date expiryDate);
	public NotificationEvent getNotificationEvent(long id);

	public List<SourceNotification> getSourceNotificationBySubscriptionId(final long id);

	/** Analytics */
	public int getSendCount(final DateRange dateRange, final Long subscriptionId);
	/**
	 * The two getSendCount overloads take their arguments in different orders: (DateRange, Long)
	 * and (String, DateRange). A call such as getSendCount(range, null) binds to the first, since
	 * the boxed Long accepts null. A call with two null literals is ambiguous and does not
	 * compile.
	 */
	public int getSendCount(final String protocol, final DateRange dateRange);
	/**
	 * Three getSendCountByProtocol overloads vary by whether they take a protocol, a sortProtocol
	 * or a subscription id, and all return an array.
	 */
	public SendCountByProtocol[] 
			getSendCountByProtocol(final SendCountByProtocol.SortType sortType, final SendCountByProtocol.SortOrder sortOrder, final DateRange dateRange, final Long subscriptionId);
	public SendCountByProtocol[] 
			getSendCountByProtocol(final String protocol,  final String sortProtocol, final SendCountByProtocol.SortType sortType, final SendCountByProtocol.SortOrder sortOrder, final DateRange dateRange);
	public SendCountByProtocol[] 
			getSendCountByProtocol(final String protocol, final SendCountByProtocol.SortType sortType, final SendCountByProtocol.SortOrder sortOrder, final DateRange dateRange);
	public SendCountBySubscription[]
	getSendCountBySubscription(final String protocol, final SendCountBySubscription.SortType sortType, final SendCountBySubscription.SortOrder order, final DateRange date);

	/**
	 * Mirrors getSendCount: the same two parameter orders, the same Long subscription id that can
	 * be null, and the same compile-time ambiguity when both arguments are null literals.
	 */
	public int getReplyCount(final DateRange dateRange, final Long subscriptionId);
	public int getReplyCount(final String protocol, final DateRange dateRange);

	/**
	 * The reply-count breakdown has two overloads, one scoped by subscription id and one by
	 * protocol, as with the send counts.
	 */
	public ReplyCountByProtocol[] 
			getReplyCountByProtocol(final ReplyCountByProtocol.SortType sortType, final ReplyCountByProtocol.SortOrder sortOrder, final DateRange dateRange, final Long subscriptionId);
	public ReplyCountByProtocol[] 
			getReplyCountByProtocol(final String protocol, final ReplyCountByProtocol.SortType sortType, final ReplyCountByProtocol.SortOrder sortOrder, final DateRange dateRange);

	/**
	 * The paged counterpart of getActivePersonNotifications(Person), returning a
	 * PersonNotificationsPage instead of a List.
	 */
	public PersonNotificationsPage getActivePersonNotifications(final Person person, final int pageNumber, final int pageSize);

	// Used to obtain a list of notifications that are within a group hierarchy
	public List<GroupNotification> getActiveGroupNotifications(Group group);

	public Job createEngineJob(long sourceNotificationId, MessageProtocol messageProtocol);
	/**
	 * Both overloads take the notification id as a boxed Long, which accepts null. The longer form
	 * adds a language, a resource id given as a String, and an isMessage flag.
	 */
	public void initiatePhoneRecordingCallOut(Person person, Long personNotificationId);
	public void initiatePhoneRecordingCallOut(Person person, Long recipientNotificationId, String language, String resourceIdStr, boolean isMessage);
	
	public Set<PersonNotification> getAllPersonNotifications(SourceNotification sourceNotification);
	
	public NotificationCommodity getNotificationVoiceContent(long notificationId);

	public InteractionContext getInteractionContext(long notificationId);
	public long getPersonNotificationId(long id);
	
	/**
	 * The team method is spelled unAttemptedChildCount and the group method unattemptedChildCount,
	 * so they are distinct names, not overloads. nonFailedChildCount, in contrast, is overloaded
	 * on TeamNotification and GroupNotification, so passing a null first argument to it needs a
	 * cast to compile.
	 */
	public int unAttemptedChildCount(final TeamNotification team, final Notification notification);
	public int nonFailedChildCount(final TeamNotification team, final Notification notification);
	public int unattemptedChildCount(final GroupNotification group, final Notification notification);
	public int nonFailedChildCount(final GroupNotification group, final Notification notification);
	
	/**
	 * resetNotificationDispatch returns nothing, while forceResetNotificationDispatch returns an
	 * int for the same list of notification ids.
	 */
	public void resetNotificationDispatch(final List<Long> notificationIds);
	public int forceResetNotificationDispatch(final List<Long> notificationIds);
	public void flush();
	public void clear();
	public boolean isDuplicate(final DeviceNotification deviceNotification, final SourceNotification sourceNotification);
	public String resetExpiredDispatchingNotifications(final long serviceabilityExpirationInMilliseconds);
	public void setNotificationsToServiceable(List<Long> notificationIds);
	public void setNotificationsToQueryProvider(List<Long> notificationIds);
	public boolean isPersonDelinked(long notificationId);
	public void delinkEventNotifications(final long sourceId);
	public void deleteAllNotificationEventsForEvent(final long eventId);
	public void delinkPersonNotifications(final Person person);
	public void delinkDeviceNotifications(final Device device);
	public List<Long> getRecipientNotificationIds(final long sourceNotificationId, final String recipientIdentifier);
	public boolean orphanNotifications(final Recipient recipient);
	/**
	 * Each cast method takes the base Notification and returns one concrete subtype, so callers
	 * need no explicit Java cast.
	 */
	public GroupNotification castToGroupNotification(final Notification notification);
	public TeamNotification castToTeamNotification(final Notification notification);
	public PersonNotification castToPersonNotification(final Notification notification);
	public DeviceNotification castToDeviceNotification(final Notification notification);
	public List<DeviceNotification> getAllDeviceNotifications(final SourceNotification sourceNotification);
	public boolean auditNotification(final String type, final long notificationId);
	public boolean isRecipientRelated(final long sourceId, final String identifier);
	public List<Long> getAllNotificationsEvents(long sourceNotificationId);
	public String getNewScheduledMessageIncidentId();
    /**
     * Both methods build an EventScriptObject from a ScriptInterpreterFactory. The first takes an
     * id directly, and the second takes a person notification id.
     */
    public EventScriptObject getEventScriptObject(ScriptInterpreterFactory factory, long id);
    public EventScriptObject getEventScriptObjectByPersonNotificationId(ScriptInterpreterFactory factory, long id);
	public void rotateEventBasedRoundRobinTeams(Team team, List<GroupableRecipient> children);
	public List<Long> getParentNotificationList(final Notification notification);
	public List<Long> getChildrenNotificationList(final Notification notification);
	public long getCountOfActiveSIPOutboundThreads();
	public List<OrgQuotas> getAllOrgQuotaTotals();
	
	public boolean removeEscalatedEvent(long id);
	public TeamEscalationResult processEscalatedEventNow(long id);
	/**
	 * These return a boxed Long, so null is a possible value at the type level. Assigning the
	 * result to a primitive long unboxes it and throws NullPointerException when it is null.
	 */
	public Long getNotificationOwner(long id);
	public Long getEventOwner(long id);
	
	/**
	 * Overloads the earlier setDeviceFilterForNotification, taking a list of device strings
	 * instead of a DeviceType and a maintainOrdering flag.
	 */
	public void setDeviceFilterForNotification(SourceNotification sourceNotification, List<String> devices);
}
