/*
 * Backs the notification service: most methods hand straight through to one of the injected DAOs,
 * while the rest build events and messages, resolve recipient tags, plan delinking and pick the
 * next engine job. Notifications form a parent chain that the code walks by category, from source
 * through team or group and person to device and live notifications, and getPersonNotificationId,
 * getParentNotificationList and the escalation checks all rely on that chain. Work that changes
 * running notifications is not done inline: delink, deliver, requeue and delete requests are
 * posted on a NodeComponentContext or injected through the MessageDAO. Events are saved before
 * their inbound message is injected, because the message carries the event id. Collaborators
 * arrive through setters and are shared by every call, and fixed keys, prefixes and separators
 * come from the static STRINGS table, filled once when the class loads.
 */
package com.mitebex.apex.services;

import com.mitebex.apex.TelviRoObject;
import com.mitebex.apex.audit.TelviRoAuditEvent;
import com.mitebex.apex.audit.TelviRoAuditEventType;
import com.mitebex.apex.audit.NotificationAuditEvent;
import com.mitebex.apex.audit.ProcessAuditEvent;
import com.mitebex.apex.component.ContactJob;
import com.mitebex.apex.component.Job;
import com.mitebex.apex.component.MessageProtocol;
import com.mitebex.apex.component.NotificationJob;
import com.mitebex.apex.component.QueryJob;
import com.mitebex.apex.component.broker.process.scriptObjects.EventScriptObject;
import com.mitebex.apex.component.broker.process.scriptObjects.impl.InteractionContext;
import com.mitebex.apex.component.communication.CommodityField;
import com.mitebex.apex.component.communication.NotificationCommodity;
import com.mitebex.apex.component.communication.messages.DelinkNotificationsMessage;
import com.mitebex.apex.component.communication.messages.DeliverNotificationsMessage;
import com.mitebex.apex.component.communication.messages.EventDeleteMessage;
import com.mitebex.apex.component.communication.messages.GenerateNotificationsMessage;
import com.mitebex.apex.component.communication.messages.InboundEventMessage;
import com.mitebex.apex.component.communication.messages.InboundEventMessageImpl;
import com.mitebex.apex.component.communication.messages.ProcessNotificationResponseMessage;
import com.mitebex.apex.component.communication.messages.RequeueNotificationMessage;
import com.mitebex.apex.component.node.NodeComponentContext;
import com.mitebex.apex.dao.ConfigurationDAO;
import com.mitebex.apex.dao.DeviceDAO;
import com.mitebex.apex.dao.DeviceNotificationDAO;
import com.mitebex.apex.dao.EventDAO;
import com.mitebex.apex.dao.GroupNotificationDAO;
import com.mitebex.apex.dao.GroupNotificationsPage;
import com.mitebex.apex.dao.LiveNotificationDAO;
import com.mitebex.apex.dao.MessageDAO;
import com.mitebex.apex.dao.NotificationDAO;
import com.mitebex.apex.dao.NotificationEventDAO;
import com.mitebex.apex.dao.PersonNotificationDAO;
import com.mitebex.apex.dao.PersonNotificationsPage;
import com.mitebex.apex.dao.ProcessDAO;
import com.mitebex.apex.dao.RecipientDAO;
import com.mitebex.apex.dao.RecipientNotificationDAO;
import com.mitebex.apex.dao.ResponseOrder;
import com.mitebex.apex.dao.SourceNotificationDAO;
import com.mitebex.apex.dao.TeamDAO;
import com.mitebex.apex.dao.TeamNotificationDAO;
import com.mitebex.apex.dao.hibernate.OrganizationDAOImpl;
import com.mitebex.apex.dao.jdbc.SpringJDBCDAOImpl;
import com.mitebex.apex.exceptions.TelviRoCircularReferenceException;
import com.mitebex.apex.exceptions.TelviRoExecutionException;
import com.mitebex.apex.exceptions.TelviRoInvalidStateException;
import com.mitebex.apex.exceptions.TelviRoNotFoundException;
import com.mitebex.apex.exceptions.TelviRoUserDoesNotExistException;
import com.mitebex.apex.model.Device;
import com.mitebex.apex.model.EventDomain;
import com.mitebex.apex.model.GroupableRecipient;
import com.mitebex.apex.model.Person;
import com.mitebex.apex.model.Recipient;
import com.mitebex.apex.model.RecipientCategory;
import com.mitebex.apex.model.Team;
import com.mitebex.apex.model.devices.DeviceType;
import com.mitebex.apex.model.devices.OrgDeviceName;
import com.mitebex.apex.model.event.Event;
import com.mitebex.apex.model.event.EventImpl;
import com.mitebex.apex.model.location.Node;
import com.mitebex.apex.model.location.OrgQuotas;
import com.mitebex.apex.model.location.Organization;
import com.mitebex.apex.model.notifications.ContactSession;
import com.mitebex.apex.model.notifications.Notification;
import com.mitebex.apex.model.notifications.NotificationBase;
import com.mitebex.apex.model.notifications.NotificationCategory;
import com.mitebex.apex.model.notifications.NotificationEvent;
import com.mitebex.apex.model.notifications.NotificationEventContext;
import com.mitebex.apex.model.notifications.NotificationEventStatus;
import com.mitebex.apex.model.notifications.NotificationVariable;
import com.mitebex.apex.model.notifications.QualifiedNotification;
import com.mitebex.apex.model.notifications.RecipientNotification;
import com.mitebex.apex.model.notifications.device.DeviceNotification;
import com.mitebex.apex.model.notifications.group.GroupNotification;
import com.mitebex.apex.model.notifications.live.LiveNotification;
import com.mitebex.apex.model.notifications.live.LiveNotificationState;
import com.mitebex.apex.model.notifications.person.PersonNotification;
import com.mitebex.apex.model.notifications.source.SourceNotification;
import com.mitebex.apex.model.notifications.team.TeamEscalationResult;
import com.mitebex.apex.model.notifications.team.TeamNotification;
import com.mitebex.apex.model.process.TelviRoProcess;
import com.mitebex.apex.model.reports.ReplyCountByProtocol;
import com.mitebex.apex.model.reports.SendCountByProtocol;
import com.mitebex.apex.model.reports.SendCountBySubscription;
import com.mitebex.apex.model.scripts.Script;
import com.mitebex.apex.model.scripts.ScriptType;
import com.mitebex.apex.model.time.DateRange;
import com.mitebex.apex.model.time.Group;
import com.mitebex.apex.services.model.DynamicTeamDomainService;
import com.mitebex.apex.services.node.ContactSessionService;
import com.mitebex.apex.services.node.NotificationService;
import com.mitebex.apex.services.view.AuditService;
import com.mitebex.apex.services.view.DeviceService;
import com.mitebex.apex.services.view.GroupService;
import com.mitebex.apex.services.view.LocaleService;
import com.mitebex.apex.services.view.PersonService;
import com.mitebex.apex.services.view.SubscriptionService;
import com.mitebex.foundation.interpreter.invoqscript.ScriptInterpreterFactory;
import com.mitebex.foundation.interpreter.invoqscript.ScriptObject;
import com.mitebex.foundation.log.SuppressExceptionLogging;
import com.mitebex.foundation.type.Priority;
import com.mitebex.foundation.utility.StringUtility;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.TimeUnit;
import java.util.regex.Pattern;

/**
 * Unchecked warnings are silenced for the whole class; the raw Collection passed from the
 * subscription service to the recipient-notification DAO in getSubscribedNotifications is one such
 * use. The logging helpers, logString and ensureValid are not declared here and are inherited.
 */
@SuppressWarnings("unchecked")
public class NotificationServiceImpl extends TelviRoObject implements NotificationService {

	/**
	 * Resolves recipient tags and ids to Recipient objects, both globally and within one
	 * organization; every recipient-resolution path in this class goes through it.
	 */
	private RecipientDAO recipientDAO;
	/**
	 * TeamDAO for team recipients themselves, used only for round-robin rotation; not to be
	 * confused with teamDAO below, which stores team notifications.
	 */
	private TeamDAO teamRecipientDAO;

	/**
	 * Live notifications are the leaves that engines dispatch; this DAO also handles the
	 * dispatch-state transitions and every send and reply reporting count.
	 */
	private LiveNotificationDAO liveDAO;

	private DeviceNotificationDAO deviceNotificationDAO;

	private PersonNotificationDAO personNotificationDAO;

	/**
	 * Stores TeamNotification rows and answers the child-count queries used around team
	 * escalation.
	 */
	private TeamNotificationDAO teamDAO;

	private GroupNotificationDAO groupDAO;

	private SourceNotificationDAO sourceDAO;

	/**
	 * Works across notification categories by recipient: related, linked, delivered and delinked
	 * recipient lists, active child counts, and notification ids per recipient.
	 */
	private RecipientNotificationDAO recipientNotificationDAO;

	private NotificationDAO notificationDAO;

	/**
	 * Pending, expired and escalated NotificationEvent rows; several delink paths clear these
	 * before sending their delink message.
	 */
	private NotificationEventDAO notificationEventDAO;

	private ProcessDAO processDAO;

	private DeviceDAO deviceDAO;

	private MessageDAO messageDAO;

	private EventDAO eventDAO;

	/**
	 * The only source of new primary keys, which the incident-id builders append to their
	 * prefixes.
	 */
	private SpringJDBCDAOImpl JDBCDAO;

	private ConfigurationDAO configurationDAO;

	/**
	 * Concrete implementation type rather than an interface; getOrgDeviceNamesByType and the
	 * name-list device filter read this field directly instead of going through the getter.
	 */
	private OrganizationDAOImpl organizationDAO;

	private DynamicTeamDomainService dynamicTeamService;

	/**
	 * Read both through getAuditService() and directly as a field, in injectResponseMessage and
	 * auditNotification.
	 */
	private AuditService auditService;

	private SubscriptionService subscriptionService;

	private DeviceService deviceService;

	private LocaleService localeService;

	private PersonService personService;

	private GroupService groupService;

	/**
	 * Creates the ContactSession that a phone job needs; a null session leaves the engine without
	 * a phone job.
	 */
	private ContactSessionService contactSessionService;

	/**
	 * Decoded string constants addressed by fixed index throughout the class: event-commodity
	 * keys, default domain names, incident-id prefixes and the separator used in log and audit
	 * text. Index n always holds the decoding of encoded entry n, so reordering the encoded array
	 * shifts every use.
	 */
	private static final String[] STRINGS;

	static {
		// the string table is kept encoded and decoded once at class load
		String[] encoded = new String[] { "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "",
				"", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "" };
		STRINGS = new String[encoded.length];
		// Decoding runs in index order and fills the whole array before any method can read it,
		// since static initialisation completes before the class is used.
		for (int i = 0; i < encoded.length; i++) {
			STRINGS[i] = decode(encoded[i]);
		}
	}

	/**
	 * Reverses the table encoding character by character with an exclusive-or whose key cycles
	 * through five values by position. Exclusive-or is its own inverse, so the same routine would
	 * also produce the encoded form from a plain string.
	 */
	private static String decode(String encoded) {
		char[] chars = encoded.toCharArray();
		// A one-character string gets one extra exclusive-or before the loop, so its single
		// character is combined with two keys in turn rather than one.
		if (chars.length == 1) {
			chars[0] ^= 0x56;
		}
		for (int i = 0; i < chars.length; i++) {
			int key;
			// The key depends only on the character position modulo five: positions 0, 5 and 10
			// share one key, positions 1, 6 and 11 the next, and so on.
			switch (i % 5) {
				case 0:
					key = 0x43;
					break;
				case 1:
					key = 0x1D;
					break;
				case 2:
					key = 0x62;
					break;
				case 3:
					key = 0x0E;
					break;
				default:
					key = 0x56;
					break;
			}
			chars[i] = (char) (chars[i] ^ key);
		}
		// Interning returns the pooled canonical String, so a decoded constant equal to a literal
		// elsewhere is the same instance.
		return new String(chars).intern();
	}

	/**
	 * The accessors below are the injection points; methods mostly reach their collaborators
	 * through these getters, so a collaborator left unset fails with a NullPointerException on
	 * first use.
	 */
	public NotificationDAO getNotificationDAO() {
		return notificationDAO;
	}

	public void setNotificationDAO(NotificationDAO notificationDAO) {
		this.notificationDAO = notificationDAO;
	}

	public LiveNotificationDAO getLiveNotificationDAO() {
		return liveDAO;
	}

	public void setLiveNotificationDAO(LiveNotificationDAO liveDAO) {
		this.liveDAO = liveDAO;
	}

	public DeviceNotificationDAO getDeviceNotificationDAO() {
		return deviceNotificationDAO;
	}

	public void setDeviceNotificationDAO(DeviceNotificationDAO deviceNotificationDAO) {
		this.deviceNotificationDAO = deviceNotificationDAO;
	}

	public PersonNotificationDAO getPersonNotificationDAO() {
		return personNotificationDAO;
	}

	public void setPersonNotificationDAO(PersonNotificationDAO personNotificationDAO) {
		this.personNotificationDAO = personNotificationDAO;
	}

	public TeamNotificationDAO getTeamNotificationDAO() {
		return teamDAO;
	}

	public void setTeamNotificationDAO(TeamNotificationDAO teamDAO) {
		this.teamDAO = teamDAO;
	}

	public GroupNotificationDAO getGroupNotificationDAO() {
		return groupDAO;
	}

	public void setGroupNotificationDAO(GroupNotificationDAO groupDAO) {
		this.groupDAO = groupDAO;
	}

	public SourceNotificationDAO getSourceNotificationDAO() {
		return sourceDAO;
	}

	public void setSourceNotificationDAO(SourceNotificationDAO sourceDAO) {
		this.sourceDAO = sourceDAO;
	}

	public RecipientNotificationDAO getRecipientNotificationDAO() {
		return recipientNotificationDAO;
	}

	public void setRecipientNotificationDAO(RecipientNotificationDAO recipientNotificationDAO) {
		this.recipientNotificationDAO = recipientNotificationDAO;
	}

	public ProcessDAO getProcessDAO() {
		return processDAO;
	}

	public void setProcessDAO(ProcessDAO processDAO) {
		this.processDAO = processDAO;
	}

	public RecipientDAO getRecipientDAO() {
		return recipientDAO;
	}

	public void setRecipientDAO(RecipientDAO recipientDAO) {
		this.recipientDAO = recipientDAO;
	}

	public NotificationEventDAO getNotificationEventDAO() {
		return notificationEventDAO;
	}

	public void setNotificationEventDAO(NotificationEventDAO notificationEventDAO) {
		this.notificationEventDAO = notificationEventDAO;
	}

	public MessageDAO getMessageDAO() {
		return messageDAO;
	}

	public void setMessageDAO(MessageDAO messageDAO) {
		this.messageDAO = messageDAO;
	}

	public DeviceDAO getDeviceDAO() {
		return deviceDAO;
	}

	public void setDeviceDAO(DeviceDAO deviceDAO) {
		this.deviceDAO = deviceDAO;
	}

	public EventDAO getEventDAO() {
		return eventDAO;
	}

	public void setEventDAO(EventDAO eventDAO) {
		this.eventDAO = eventDAO;
	}

	public SpringJDBCDAOImpl getJDBCDAO() {
		return JDBCDAO;
	}

	public void setJDBCDAO(SpringJDBCDAOImpl dao) {
		JDBCDAO = dao;
	}

	public ConfigurationDAO getConfigurationDAO() {
		return configurationDAO;
	}

	public OrganizationDAOImpl getOrganizationDAO() {
		return organizationDAO;
	}

	public void setOrganizationDAO(OrganizationDAOImpl organizationDAO) {
		this.organizationDAO = organizationDAO;
	}

	public void setConfigurationDAO(ConfigurationDAO configurationDAO) {
		this.configurationDAO = configurationDAO;
	}

	public SubscriptionService getSubscriptionService() {
		return subscriptionService;
	}

	public void setSubscriptionService(SubscriptionService subscriptionService) {
		this.subscriptionService = subscriptionService;
	}

	@Override
	public LiveNotification getLiveNotificationById(long id) {
		return this.getLiveNotificationDAO().getNotification(id);
	}

	@Override
	public void saveOrUpdateLiveNotification(LiveNotification notification) {
		this.getLiveNotificationDAO().saveOrUpdateNotification(notification);
	}

	@Override
	public List<LiveNotification> getLiveNotificationsForPerson(long personId) {
		return this.getLiveNotificationDAO().getPendingNotificationsForPerson(personId);
	}

	@Override
	public List<LiveNotification> getLiveNotificationsForDeviceId(long deviceId) {
		return this.getLiveNotificationDAO().getPendingNotificationsForDeviceId(deviceId);
	}

	@Override
	public DeviceNotification getDeviceNotification(long id) {
		return this.getDeviceNotificationDAO().getNotification(id);
	}

	@Override
	public void saveOrUpdateDeviceNotification(DeviceNotification notification) {
		this.getDeviceNotificationDAO().saveOrUpdateNotification(notification);
	}

	@Override
	public RecipientNotification getRecipientNotification(long id) {
		return this.getRecipientNotificationDAO().getNotification(id);
	}

	@Override
	public Collection<RecipientNotification> getSubscribedNotifications(GroupableRecipient gr) {
		// Two lookups: the subscription service first lists the subscriptions of the groupable
		// recipient, then the recipient-notification DAO returns the notifications tied to any of
		// them. The subscription collection is raw, so its element type is not checked here.
		Collection subs = this.getSubscriptionService().getSubscriptionsForRecipient(gr);
		return this.getRecipientNotificationDAO().getSubscribedNotifications(subs);
	}

	@Override
	public PersonNotification getPersonNotification(long id) {
		return this.getPersonNotificationDAO().getNotification(id);
	}

	@Override
	public List<Long> getActivePersonNotificationIds(long personId, ResponseOrder responseOrder) {
		// ResponseOrder is passed through unchanged and decides, in the DAO, the order of the
		// returned ids.
		return this.getPersonNotificationDAO().getActiveNotificationIds(personId, responseOrder);
	}

	@Override
	public List<PersonNotification> getPersonNotifications(Person p) {
		return this.getPersonNotificationDAO().getNotifications(p);
	}

	@Override
	public List<PersonNotification> getActivePersonNotifications(Person p) {
		return this.getPersonNotificationDAO().getActiveNotifications(p);
	}

	@Override
	public PersonNotificationsPage getActivePersonNotifications(Person p, int pageSize, int pageNumber) {
		// pageSize and pageNumber are passed as given; their base and bounds are whatever the DAO
		// applies.
		return this.getPersonNotificationDAO().getActiveNotifications(p, pageSize, pageNumber);
	}

	@Override
	public Collection<DeviceNotification> getDeviceNotifications(Device d) {
		return this.getDeviceNotificationDAO().getNotifications(d);
	}

	@Override
	public void saveOrUpdatePersonNotification(PersonNotification notification) {
		this.getPersonNotificationDAO().saveOrUpdateNotification(notification);

	}

	@Override
	public TeamNotification getTeamNotification(long id) {
		return this.getTeamNotificationDAO().getNotification(id);
	}

	@Override
	public void saveOrUpdateTeamNotification(TeamNotification notification) {
		this.getTeamNotificationDAO().saveOrUpdateNotification(notification);
	}

	@Override
	public GroupNotification getGroupNotification(long id) {
		return this.getGroupNotificationDAO().getNotification(id);
	}

	@Override
	public Collection<GroupNotification> getRelatedGroupNotifications(Person p) {
		return this.getGroupNotificationDAO().getRelatedGroupNotifications(p);
	}

	@Override
	public Collection<GroupNotification> getActiveRelatedGroupNotifications(Person p) {
		return this.getGroupNotificationDAO().getActiveRelatedGroupNotifications(p);
	}

	@Override
	public GroupNotificationsPage getActiveRelatedGroupNotifications(Person p, int pageSize, int pageNumber) {
		// The paged variant goes to the DAO's getActiveNotifications(Person, int, int), not to a
		// related-notification query like the unpaged overloads above.
		return this.getGroupNotificationDAO().getActiveNotifications(p, pageSize, pageNumber);
	}

	@Override
	public List<GroupNotification> getActiveGroupNotifications(Group g) {
		return this.getGroupNotificationDAO().getActiveNotifications(g);
	}

	public void saveOrUpdateGroupNotification(GroupNotification notification) {
		this.getGroupNotificationDAO().saveOrUpdateNotification(notification);

	}

	@Override
	public SourceNotification getSourceNotification(long id) {
		return this.getSourceNotificationDAO().getNotification(id);
	}

	@Override
	public List<SourceNotification> getSourceNotificationBySubscriptionId(long subscriptionId) {
		return this.getSourceNotificationDAO().getSourceNotificationBySubscriptionId(subscriptionId);
	}

	@Override
	public void saveOrUpdateSourceNotification(SourceNotification notification) {
		this.getSourceNotificationDAO().saveOrUpdateNotification(notification);
	}

	@Override
	public List<SourceNotification> getActiveSourceNotifications() {
		return this.getSourceNotificationDAO().getActiveSourceNotifications();
	}

	@Override
	public List<LiveNotification> getAllNotificationsForPerson(Person p) {
		return this.getLiveNotificationDAO().getAllNotificationsForPerson(p);
	}

	@Override
	public void resetVoiceServiceableNotificationsStateForPerson(long pid) {
		// Resets, in one DAO call, the state of those live notifications of the person that the
		// DAO treats as voice-serviceable.
		this.getLiveNotificationDAO().resetVoiceServiceableNotificationsStateForPerson(pid);
	}

	@Override
	public void saveOrUpdateNotification(Notification notification) {
		this.getNotificationDAO().saveOrUpdate(notification);
	}

	@Override
	public Notification getNotification(long id) {
		// Loads through the NotificationBase mapping, so the result can be a notification of any
		// category; callers branch on getCategory() or go through the cast helpers further down.
		return this.getNotificationDAO().get(id, NotificationBase.class);
	}

	@Override
	public void deleteNotificationEvent(long id) {
		this.getNotificationEventDAO().deleteNotificationEvent(id);
	}

	@Override
	public void deleteNotificationEvent(NotificationEvent event) {
		this.getNotificationEventDAO().deleteNotificationEvent(event);
	}

	@Override
	public void saveOrUpdateNotificationEvent(NotificationEvent event) {
		this.getNotificationEventDAO().saveOrUpdateNotificationEvent(event);
	}

	@Override
	public boolean processNotificationEvent(NotificationEvent event) {
		// A missing target is logged with the event id and reported as false, leaving the event
		// unprocessed.
		if (event.getTargetNotification() == null) {
			logError(LogMessages.MISSING_TARGET_NOTIFICATION, event.getEventId());
			return false;
		}
		// The target is reloaded by id rather than used as the event carried it, and the event is
		// then pointed at the loaded instance, so process() and anything reading the event see the
		// same object.
		Notification n = getNotification(event.getTargetNotification().getId());
		if (n == null) {
			logError(LogMessages.UNABLE_TO_RETRIEVE_NOTIFICATION, event.getTargetNotification().getId(),
					event.getEventId());
			return false;
		}
		event.setTargetNotification(n);
		n.process(event);
		return true;
	}

	/**
	 * Resolves the targeted recipients of a source notification and adds them to it. A person is replaced by his
	 * actual recipients (replacements); a recipient that cannot be found is audited and skipped.
	 */
	@Override
	@SuppressExceptionLogging
	public int populateSourceRecipients(SourceNotification notification) {
		// count is the number of tags that resolved, not the number of recipients added: a person
		// with three replacements adds three recipients but counts once, and a person whose
		// replacement chain is circular counts once while adding nobody.
		int count = 0;
		// Collects each resolved tag followed by the STRINGS[15] separator for the single info log
		// written after the loop.
		StringBuffer recipientsForLog = new StringBuffer();

		RecipientDAO recipientDAO = this.getRecipientDAO();
		// Tags are resolved inside the organization named by the event's company id, so the same
		// tag can resolve differently for events of different companies.
		Organization org = getOrganizationDAO().getOrganizationById(notification.getEvent().getCompanyId());
		Recipient rec;
		for (String recipientTag : notification.getTargetedRecipients()) {
			try {
				// A null result is skipped silently, with no audit; only a thrown
				// TelviRoNotFoundException leads to the recipient-not-found audit below.
				rec = recipientDAO.findRecipientInOrg(org, recipientTag);

				if (rec != null) {
					recipientsForLog.append(recipientTag);
					recipientsForLog.append(STRINGS[15]);
					count++;
					if (rec.getCategory() == RecipientCategory.PERSON) {
						Person person = (Person) rec;
						// check for replacement
						Set<Person> actualRecipients = new HashSet<Person>();
						try {
							// Replacement is evaluated as of the current time, and a fresh empty
							// set goes in as the second argument on every call.
							actualRecipients = person.getActualRecipients(new Date(), new HashSet<Person>());
						}
						catch (TelviRoCircularReferenceException e) {
							// On a circular reference the set stays empty, so the person is
							// counted and logged but neither the person nor anyone else is added,
							// and no replacement audit is written.
							logWarn(LogMessages.REPLACEMENT_CIRCULAR_REFERENCE, rec.getNotificationTargetName());
						}

						// add an audit event saying which person was replaced.
						if (actualRecipients.size() > 0 && actualRecipients.iterator().next().getId() != rec.getId()) {
							// Reached only when the first element the set yields has a different
							// id than the person, so a person who resolves to just himself
							// produces no replacement audit.
							NotificationAuditEvent audit = NotificationAuditEvent.createEvent(notification.getEventId(),
									notification.getId(), TelviRoAuditEventType.REPLACEMENT);
							audit.setRecipientId(rec.getId());
							StringBuilder nameForAuditLog = new StringBuilder();
							for (Person subPerson : actualRecipients) {
								nameForAuditLog.append(subPerson.getDisplayName());
								nameForAuditLog.append(STRINGS[15]);
							}
							// The final two characters are cut off the joined names before they
							// become the audit message.
							audit.setAuditMessage(nameForAuditLog.substring(0, nameForAuditLog.length() - 2));
							this.getAuditService().saveOrUpdateAuditEvent(audit);
						}
						// add the actual recipients in place of the person
						for (Person replace : actualRecipients) {
							// The actual recipients are added instead of the person, not alongside
							// him, unless the person is among his own actual recipients.
							notification.addRecipient(replace);
						}
					}
					else {
						// non-person recipients are added directly
						notification.addRecipient(rec);
					}
				}
			}
			catch (TelviRoNotFoundException e) {
				// An unresolvable tag is recorded as a RECIPIENT_NOT_FOUND audit carrying the raw
				// tag, then the loop continues with the next tag; count is not raised.
				NotificationAuditEvent audit = NotificationAuditEvent.createEvent(notification.getEventId(),
						notification.getId(), TelviRoAuditEventType.RECIPIENT_NOT_FOUND);
				audit.setAuditMessage(recipientTag);
				this.getAuditService().saveOrUpdateAuditEvent(audit);
				logWarn(LogMessages.RECIPIENT_NOT_FOUND, recipientTag);
			}
		}

		// The notification is saved once after all tags, even when no tag resolved and count is 0.
		this.saveOrUpdateSourceNotification(notification);
		logInfo(LogMessages.RECIPIENTS, recipientsForLog);
		return count;
	}

	@Override
	@SuppressExceptionLogging
	public List<Recipient> getRealRecipients(Organization org, Collection<String> recipientTags) {
		// Same resolution and replacement rules as populateSourceRecipients, but the result is
		// returned instead of added to a notification, and nothing is audited. The list keeps
		// duplicates: two tags that resolve to the same replacement person put that person in
		// twice.
		RecipientDAO recipientDAO = this.getRecipientDAO();

		List<Recipient> list = new ArrayList<Recipient>();

		Recipient rec;
		for (String recipientTag : recipientTags) {
			try {
				rec = recipientDAO.findRecipientInOrg(org, recipientTag);

				if (rec != null) {
					if (rec.getCategory() == RecipientCategory.PERSON) {
						Person person = (Person) rec;
						// check for replacement
						Set<Person> actualRecipients = new HashSet<Person>();
						try {
							actualRecipients = person.getActualRecipients(new Date(), new HashSet<Person>());
						}
						catch (TelviRoCircularReferenceException e) {
							logWarn(LogMessages.REPLACEMENT_CIRCULAR_REFERENCE, rec.getNotificationTargetName());
						}
						for (Person subPerson : actualRecipients) {
							list.add(subPerson);
						}

					}
					else {
						// non-person recipients are added directly
						list.add(rec);
					}
				}
			}
			catch (TelviRoNotFoundException e) {
				logWarn(LogMessages.RECIPIENT_NOT_FOUND, recipientTag);
			}
		}
		return list;
	}

	@Override
	@SuppressExceptionLogging
	public List<Recipient> getRecipients(Collection<String> recipientTags) {
		// Unlike getRealRecipients, tags are looked up without an organization and persons are
		// returned as found, with no replacement step.
		RecipientDAO recipientDAO = this.getRecipientDAO();

		List<Recipient> list = new ArrayList<Recipient>();

		Recipient rec;
		for (String recipientTag : recipientTags) {
			try {
				rec = recipientDAO.findRecipient(recipientTag);
			}
			catch (TelviRoNotFoundException e) {
				// A not-found tag is logged and skipped while the remaining tags are still
				// resolved, so the list can be shorter than the input.
				logWarn(LogMessages.RECIPIENT_NOT_FOUND, recipientTag);
				continue;
			}

			if (rec != null) {
				list.add(rec);
			}
		}
		return list;
	}

	@Override
	public Recipient findRecipient(String recipientTag) {
		return this.getRecipientDAO().findRecipient(recipientTag);
	}

	@Override
	public Recipient findRecipient(Organization organization, String recipientTag) {
		return this.getRecipientDAO().findRecipientInOrg(organization, recipientTag);
	}

	@Override
	public Recipient findRecipient(SourceNotification sourceNotification, String recipientName) {
		// The organization comes from the event's company id, and the lookup uses the DAO's
		// findRecipient(Organization, String) rather than findRecipientInOrg.
		Organization organization = getOrganizationDAO().getOrganizationById(
				sourceNotification.getEvent().getCompanyId());
		return this.getRecipientDAO().findRecipient(organization, recipientName);
	}

	@Override
	public int populateSourceRecipients(long id) {

		SourceNotification sn = this.getSourceNotification(id);
		// An unknown id is an error here rather than a count of 0: the logged NO_RES text becomes
		// the exception message.
		if (sn == null) {
			throw new TelviRoExecutionException(logString(LogMessages.NO_RES, id));
		}
		return this.populateSourceRecipients(sn);
	}

	@Override
	public List<NotificationEvent> getPendingNotificationEvents(Node node) {
		return getNotificationEventDAO().getPendingNotificationEvents(node);
	}

	@Override
	public void deleteExpiredNotificationEvents(Date compareDate) {
		// The audit message is built as STRINGS[13], then the deleted count, then STRINGS[14];
		// when nothing expired, no audit is written.
		int count = getNotificationEventDAO().deleteExpiredNotificationEvents(compareDate);

		if (count > 0) {
			TelviRoAuditEvent event = TelviRoAuditEvent.createEvent(
					TelviRoAuditEventType.DELETE_EXPIRED_NOTIFICATION_EVENTS, new StringBuilder(STRINGS[13])
							.append(count).append(STRINGS[14]).toString());
			getAuditService().saveOrUpdateAuditEvent(event);
		}
	}

	@Override
	public Set<String> getAssociatedScriptObjectKeys(long eventId) {
		// Returns a new empty set when the event has no current main process; only the process's
		// shared keys are included, not its owned ones.
		Set<String> scriptObjectKeys = new HashSet<String>();
		TelviRoProcess process = getProcessDAO().getCurrentMainProcessForEvent(eventId);
		if (process == null) {
			return scriptObjectKeys;
		}
		scriptObjectKeys.addAll(process.getSharedScriptObjectKeys());
		return scriptObjectKeys;

	}

	@Override
	public EventScriptObject getEventScriptObjectByPersonNotificationId(
			ScriptInterpreterFactory scriptInterpreterFactory, long personNotificationId) {
		// Resolves the event that owns the person notification, then defers to
		// getEventScriptObject for that event.
		long eventId = getEventDAO().getEventIdByPersonNotificationId(personNotificationId);
		return getEventScriptObject(scriptInterpreterFactory, eventId);
	}

	@Override
	public EventScriptObject getEventScriptObject(ScriptInterpreterFactory scriptInterpreterFactory, long eventId) {
		// Returns null when the event has no current main process or when none of its shared
		// script objects is an EventScriptObject.
		EventScriptObject eventScriptObject = null;
		Set<String> scriptObjectKeys = new HashSet<String>();
		TelviRoProcess process = getProcessDAO().getCurrentMainProcessForEvent(eventId);
		if (process == null) {
			return eventScriptObject;
		}
		scriptObjectKeys.addAll(process.getSharedScriptObjectKeys());

		// Every key is checked and a later match overwrites an earlier one, so with several
		// EventScriptObjects the one returned depends on the HashSet's iteration order.
		for (String scriptObjectKey : scriptObjectKeys) {
			ScriptObject scriptObject = scriptInterpreterFactory.getObjectManualService().getScriptObject(
					scriptObjectKey);
			if (scriptObject != null && scriptObject instanceof EventScriptObject) {
				eventScriptObject = (EventScriptObject) scriptObject;
			}
		}
		return eventScriptObject;
	}

	@Override
	public Set<String> getAssociatedScriptObjectKeysByNotification(long id) {
		// Unlike getAssociatedScriptObjectKeys, owned and shared keys are merged, and the process
		// is used without a null check.
		TelviRoProcess process = getProcessDAO().getMainProcessForNotification(id);
		Set<String> scriptObjectKeys = new HashSet<String>();
		scriptObjectKeys.addAll(process.getOwnedScriptObjectKeys());
		scriptObjectKeys.addAll(process.getSharedScriptObjectKeys());
		return scriptObjectKeys;
	}

	@Override
	public List<String> getAllRelatedRecipients(SourceNotification sn) {
		return this.getRecipientNotificationDAO().getRelatedRecipients(sn);
	}

	@Override
	public boolean isRecipientRelated(long notificationId, String recipient) {
		// The recipient is resolved in the organization of the source event's company, and
		// relatedness is asked of the DAO with the fixed STRINGS[18] as first argument.
		SourceNotification sourceNotification = this.getSourceNotificationDAO().getNotification(notificationId);
		Organization organization = this.getOrganizationDAO().getOrganizationById(
				sourceNotification.getEvent().getCompanyId());
		Recipient rec = this.getRecipientDAO().findRecipientInOrg(organization, recipient);
		return this.getRecipientNotificationDAO().isRecipientRelated(STRINGS[18], sourceNotification.getId(), rec);
	}

	@Override
	public List<String> getAllLinkedRecipients(SourceNotification sn) {
		return this.getRecipientNotificationDAO().getLinkedRecipients(sn);
	}

	@Override
	public List<String> getAllDeliveredRecipients(SourceNotification sn) {
		return this.getRecipientNotificationDAO().getDeliveredRecipients(sn);
	}

	@Override
	public List<String> getAllDelinkedRecipients(SourceNotification sn) {
		return this.getRecipientNotificationDAO().getDelinkedRecipients(sn);
	}

	public List<SourceNotification> getRelatedSourceNotifications(TelviRoProcess process) {
		return this.getSourceNotificationDAO().getRelatedSourceNotifications(process);
	}

	@Override
	public List<Long> getRelatedRecipientNotificationIds(long sourceID, List<String> recipientNames) {
		return this.getSourceNotificationDAO().getRelatedRecipientNotificationIds(sourceID, recipientNames);
	}

	@Override
	public NotificationCommodity getNotificationContent(long preparationId, DeviceType deviceType) {
		// The content for the device type comes from the person notification with this id, which
		// must exist.
		return this.getPersonNotificationDAO().getNotification(preparationId).getContent(deviceType);
	}

	@Override
	public long getPersonNotificationId(long id) {
		// Maps a notification id in a person's subtree to the person notification id by walking
		// parents. For a live notification the parent is its device notification and the
		// grandparent the person, so a live id 900 under device 850 under person 800 gives 800,
		// device id 850 gives 800, and person id 800 gives itself. Source, team, group and unknown
		// ids give 0.
		Notification n = getNotification(id);
		if (n == null) {
			return 0;
		}
		if (n.getCategory() == NotificationCategory.LIVE) {
			return n.getParent().getParent().getId();
		}
		else if (n.getCategory() == NotificationCategory.DEVICE) {
			return n.getParent().getId();
		}
		else if (n.getCategory() == NotificationCategory.PERSON) {
			return id;
		}
		return 0;
	}

	@Override
	public NotificationCommodity getNotificationVoiceContent(long preparationId) {
		// Same as getNotificationContent with DeviceType.VOICE fixed.
		return this.getPersonNotificationDAO().getNotification(preparationId).getContent(DeviceType.VOICE);
	}

	@Override
	public void injectResponseMessage(long preparationId, NotificationEventStatus status, String reply,
			Person responder, String deviceClassification) {
		// The free-text classification is turned into a DeviceType first, so callers passing
		// either an enum name or a description reach the same audit and message path.
		this.injectResponseMessage(preparationId, status, reply, responder, getDeviceType(deviceClassification));
	}

	/**
	 * Tries the enum constant name first, case-insensitively by upper-casing, so "voice" becomes
	 * DeviceType.VOICE. Anything valueOf rejects falls through to case-insensitive description
	 * checks, and text matching no description becomes DeviceType.BROWSER.
	 */
	private DeviceType getDeviceType(String deviceClassification) {
		DeviceType type = null;
		try {
			// Exception is caught broadly, so both the IllegalArgumentException from valueOf and
			// the NullPointerException from a null classification lead to the description checks;
			// a null input matches none of them and ends as BROWSER.
			type = DeviceType.valueOf(deviceClassification.toUpperCase());
		}
		catch (Exception e) {
			// not an enum constant name; match on the description instead
			if (DeviceType.BES.getDescription().equalsIgnoreCase(deviceClassification)) {
				return DeviceType.BES;
			}
			else if (DeviceType.EMAIL.getDescription().equalsIgnoreCase(deviceClassification)) {
				return DeviceType.EMAIL;
			}
			else if (DeviceType.GENERIC.getDescription().equalsIgnoreCase(deviceClassification)) {
				return DeviceType.GENERIC;
			}
			else if (DeviceType.IM.getDescription().equalsIgnoreCase(deviceClassification)) {
				return DeviceType.IM;
			}
			else if (DeviceType.NUMERIC_PAGER.getDescription().equalsIgnoreCase(deviceClassification)) {
				return DeviceType.NUMERIC_PAGER;
			}
			else if (DeviceType.TEXT_PAGER.getDescription().equalsIgnoreCase(deviceClassification)) {
				return DeviceType.TEXT_PAGER;
			}
			else if (DeviceType.TEXT_PHONE.getDescription().equalsIgnoreCase(deviceClassification)) {
				return DeviceType.TEXT_PHONE;
			}
			else if (DeviceType.VIRTUAL.getDescription().equalsIgnoreCase(deviceClassification)) {
				return DeviceType.VIRTUAL;
			}
			else if (DeviceType.VOICE.getDescription().equalsIgnoreCase(deviceClassification)) {
				return DeviceType.VOICE;
			}
			// BROWSER has no description check of its own; it is returned for any unmatched text.
			return DeviceType.BROWSER;
		}
		return type;
	}

	@Override
	public void injectResponseMessage(long preparationId, NotificationEventStatus status, String reply,
			Person responder, DeviceType deviceClassification) {

		// The audit needs both a found notification and a responder; without either, the response
		// message below is still injected, only without an audit.
		Notification note = getNotification(preparationId);
		if (note != null && responder != null) {

			// Audit text is the reply, the responder's short display name and the device
			// description, joined by the STRINGS[21] separator.
			StringBuilder ruh = new StringBuilder();
			ruh.append(reply);
			ruh.append(STRINGS[21]);
			ruh.append(responder.getShortDisplayName());
			ruh.append(STRINGS[21]);
			ruh.append(deviceClassification.getDescription());

			NotificationAuditEvent audit = NotificationAuditEvent.createEvent(note.getEventId(), preparationId,
					TelviRoAuditEventType.RESPONSE);
			audit.setAuditMessage(ruh.toString());
			this.auditService.saveOrUpdateAuditEvent(audit);
		}

		// The response goes to the engines as a message carrying the target id, status, reply, the
		// responder's target name when known, the device classification's enum name and the
		// current time in milliseconds.
		ProcessNotificationResponseMessage message = new ProcessNotificationResponseMessage();
		message.setTargetNotificationId(preparationId);
		message.setStatus(status);
		message.setStringValue(NotificationVariable.REPLY.toString(), reply);
		if (responder != null) {
			message.setStringValue(NotificationVariable.RESPONDER_TARGET.toString(), responder.getTargetName());
		}
		message.setStringValue(NotificationVariable.DEVICECLASSIFICATION.toString(), deviceClassification.toString());
		message.setResponseTime(new Date().getTime());
		// The company name is only set when the notification was found; an unknown id still
		// produces a message, without a company.
		if (note != null) {
			message.setCompanyName(note.getEvent().getDomain().getOrganization().getName());
		}
		this.getMessageDAO().injectMessage(message);

	}

	@Override
	public String getNewIncidentId() {
		// Incident ids are a fixed prefix followed by a fresh primary key, so each call consumes
		// one key; the builders below differ only in the STRINGS index of their prefix.
		return new StringBuilder(STRINGS[20]).append(getJDBCDAO().newPrimaryKey()).toString();
	}

	@Override
	public String getNewScheduledMessageIncidentId() {
		return new StringBuilder(STRINGS[19]).append(getJDBCDAO().newPrimaryKey()).toString();
	}

	public String getNewPhoneCallOutIncidentId() {
		return new StringBuilder(STRINGS[0]).append(getJDBCDAO().newPrimaryKey()).toString();
	}

	@Override
	public String getNewValidationIncidentId() {
		return new StringBuilder(STRINGS[17]).append(getJDBCDAO().newPrimaryKey()).toString();
	}

	public String getNewTemporaryReplacementIncidentId() {
		return new StringBuilder(STRINGS[39]).append(getJDBCDAO().newPrimaryKey()).toString();
	}

	public String getNewErrorResponseIncidentId() {
		return new StringBuilder(STRINGS[16]).append(getJDBCDAO().newPrimaryKey()).toString();
	}

	@Override
	public Event injectNewMessage(Person sender, Collection<String> targets, String targetType, String message) {
		// Overload chain: this form adds no subscriptions, and the next adds no user groups,
		// incident id, type or value map and uses the STRINGS[10] default domain.
		return this.injectNewMessage(sender, targets, targetType, message, null);
	}

	@Override
	public Event injectNewMessage(Person sender, Collection<String> targets, String targetType, String message,
			Collection<String> subscriptions) {
		return this.injectNewMessage(sender, targets, targetType, message, null, subscriptions, null, null, null,
				STRINGS[10]);
	}

	@Override
	public Event injectNewMessage(Person sender, Collection<String> targets, String targetType, String message,
			Collection<String> subscriptions, Collection<String> userGroups, String incidentId, String type,
			Map<String, String> valueMap, String domain) {
		// Fields are filled, the event is saved, and only then is the inbound message injected,
		// because injectEventMessage puts event.getId() in the message and looks up the
		// organization by the company id set here.
		Event event = new EventImpl();
		event.setIncidentId(incidentId);

		// A null domain name falls back to STRINGS[10], the same default the shorter overloads
		// pass explicitly.
		if (domain == null) {
			domain = STRINGS[10];
		}

		// The domain is looked up by name for the sender, and the name stored on the event is the
		// returned domain's name.
		EventDomain eventDomain = this.getSubscriptionService().getEventDomainByName(domain, sender);
		event.setDomain(eventDomain);
		event.setDomainName(eventDomain.getName());

		List<String> targetList = new ArrayList<String>();
		// Targets are copied into an ArrayList so the commodity always holds a list whatever
		// Collection type the caller used; an empty target collection still stores an empty list.
		for (String targetId : targets) {
			targetList.add(targetId);
		}

		event.getEventCommodity().addData(STRINGS[12], targetList);

		// Type and message are only added when not empty, so an empty string is treated like null.
		if (!StringUtility.isEmptyString(targetType)) {
			event.getEventCommodity().addData(STRINGS[11], targetType);
		}

		if (!StringUtility.isEmptyString(message)) {
			event.getEventCommodity().addData(STRINGS[6], message);
		}

		// Without a sender, the company id, company name and sender fields stay unset.
		if (sender != null) {
			event.setCompanyId(sender.getOrganization().getId());
			event.setCompanyName(sender.getOrganization().getName());
			event.getEventCommodity().addData(STRINGS[1], sender.getTargetName());
			event.setSender(sender.getTargetName());

			if (sender.getOrganization() != null) {
				event.getEventCommodity().addData(STRINGS[3], sender.getOrganization().getName());
			}

			if (sender.getFirstName() != null) {
				event.getEventCommodity().addData(STRINGS[4], sender.getFirstName());
			}

			if (sender.getLastName() != null) {
				event.getEventCommodity().addData(STRINGS[7], sender.getLastName());
			}
		}

		if (type != null) {
			event.getEventCommodity().addData(STRINGS[9], type);
		}

		// Duplicates are removed through a HashSet before storing, so ["a", "b", "a"] is stored as
		// two entries in no fixed order. An empty collection adds nothing, the same as null.
		if (subscriptions != null && subscriptions.size() > 0) {
			Set<String> subs = new HashSet<String>();
			for (String sub : subscriptions) {
				subs.add(sub);
			}
			event.getEventCommodity().addData(STRINGS[2], new ArrayList<String>(subs));
		}

		// User groups get the same de-duplication as subscriptions, under their own key.
		if (userGroups != null && userGroups.size() > 0) {
			Set<String> subs = new HashSet<String>();
			for (String sub : userGroups) {
				subs.add(sub);
			}
			event.getEventCommodity().addData(STRINGS[8], new ArrayList<String>(subs));
		}

		// The map is read twice. The first pass collects delimiters: a key made of the STRINGS[5]
		// prefix plus a name sets the delimiter for that name, lower-cased. The second pass stores
		// every other key, lower-cased, either as a list split on its delimiter or as the plain
		// value; prefixed keys are never stored as data themselves.
		if (valueMap != null) {

			// keys carrying the prefix define a delimiter for the value of the key that follows the prefix
			Map<String, String> delimiterMap = new HashMap<String, String>();
			Iterator<String> valueMapKeys = valueMap.keySet().iterator();
			while (valueMapKeys.hasNext()) {
				String key = valueMapKeys.next();
				if (key.startsWith(STRINGS[5])) {
					delimiterMap.put(key.substring(STRINGS[5].length()).toLowerCase(), valueMap.get(key));
				}
			}

			valueMapKeys = valueMap.keySet().iterator();
			while (valueMapKeys.hasNext()) {
				String key = valueMapKeys.next();
				if (!key.startsWith(STRINGS[5])) {
					String value = valueMap.get(key);
					String delimiter = delimiterMap.get(key.toLowerCase());
					// The value is split only when a delimiter was declared and actually occurs in
					// it. With "|" declared for Codes, the value "1|2|3" under Codes is stored as
					// [1, 2, 3] under codes, and Pattern.quote keeps "|" literal instead of a
					// regex alternation. A value without the delimiter stays a single string.
					if (delimiter != null && value.contains(delimiter)) {
						String[] vars = value.split(Pattern.quote(delimiter));
						event.getEventCommodity().addData(key.toLowerCase(), Arrays.asList(vars));
					}
					else {
						event.getEventCommodity().addData(key.toLowerCase(), value);
					}
				}
			}
		}

		this.getEventDAO().saveOrUpdateEvent(event);
		this.injectEventMessage(event);
		return event;
	}

	@Override
	public Event injectTemporaryReplacementMessage(Person sender, Collection<String> targets, String targetType,
			String message) {
		// Passes empty sets rather than null; the size checks in the full overload skip both, so
		// the event carries no subscription or user-group data, and only the incident-id prefix
		// differs from a plain new message.
		return this.injectNewMessage(sender, targets, targetType, message, new HashSet<String>(), new HashSet<String>(),
				getNewTemporaryReplacementIncidentId(), null, null, STRINGS[10]);
	}

	@Override
	public void injectValidationMessage(Person sender, Device device, String type, String id, String exp,
			int validationAttempts) {
		// Builds a validation event for one device: the device's target and display name, the
		// optional type and id, the expiry text and the attempt count, plus sender and owner
		// details. Company fields come only from the sender, while name fields come from the
		// device owner.
		Event event = new EventImpl();
		event.setIncidentId(getNewValidationIncidentId());
		event.setDomain(this.getSubscriptionService().getEventDomainByName(STRINGS[34], sender));

		event.getEventCommodity().addData(STRINGS[35], device.getNotificationTargetName());
		event.getEventCommodity().addData(STRINGS[33], device.getDeviceName().getName());

		if (!StringUtility.isEmptyString(type)) {
			event.getEventCommodity().addData(STRINGS[11], type);
		}

		if (!StringUtility.isEmptyString(id)) {
			event.getEventCommodity().addData(STRINGS[6], id);
		}

		event.getEventCommodity().addData(STRINGS[37], exp);
		// The attempt count is stored as text, so 3 becomes "3".
		event.getEventCommodity().addData(STRINGS[38], Long.toString(validationAttempts));

		if (sender != null) {
			event.setCompanyId(sender.getOrganization().getId());
			event.setCompanyName(sender.getOrganization().getName());
			event.setSender(sender.getTargetName());
			event.getEventCommodity().addData(STRINGS[1], sender.getTargetName());
		}

		// Owner data fills the same first-name, last-name and organization keys that
		// injectNewMessage fills from the sender.
		Person owner = device.getOwner();
		if (owner != null) {
			event.getEventCommodity().addData(STRINGS[36], owner.getTargetName());
			if (owner.getOrganization() != null) {
				event.getEventCommodity().addData(STRINGS[3], owner.getOrganization().getName());
			}

			if (owner.getFirstName() != null) {
				event.getEventCommodity().addData(STRINGS[4], owner.getFirstName());
			}

			if (owner.getLastName() != null) {
				event.getEventCommodity().addData(STRINGS[7], owner.getLastName());
			}
		}

		// Saved before injecting, for the same reason as in injectNewMessage.
		this.getEventDAO().saveOrUpdateEvent(event);
		this.injectEventMessage(event);

	}

	@Override
	public void initiatePhoneRecordingCallOut(Person sender, Long deviceId) {
		// No prefix, no postfix and no confirmation.
		initiatePhoneRecordingCallOut(sender, deviceId, null, null, false);
	}

	@Override
	public void initiatePhoneRecordingCallOut(Person sender, Long deviceId, String prefix, String postfix,
			boolean confirm) {
		Device device = getDeviceDAO().getDevice(deviceId.longValue());

		// The sender must be non-null here: its target name and organization are read without a
		// check.
		Event event = new EventImpl();
		event.setIncidentId(getNewPhoneCallOutIncidentId());
		event.setDomain(getSubscriptionService().getEventDomainByName(STRINGS[29], sender));
		event.setSender(sender.getTargetName());
		event.setCompanyId(sender.getOrganization().getId());
		event.setCompanyName(sender.getOrganization().getName());

		// The single target is the device's notification target name, stored as a one-element list
		// under the same key injectNewMessage uses for targets.
		List<String> targetList = new ArrayList<String>();
		targetList.add(device.getNotificationTargetName());

		event.getEventCommodity().addData(STRINGS[12], targetList);

		if (!StringUtility.isEmptyString(prefix)) {
			event.getEventCommodity().addData(STRINGS[31], prefix);
		}

		if (!StringUtility.isEmptyString(postfix)) {
			event.getEventCommodity().addData(STRINGS[28], postfix);
		}

		// The confirmation flag is stored only when true, as a Boolean rather than as text.
		if (confirm) {
			event.getEventCommodity().addData(STRINGS[30], confirm);
		}

		event.getEventCommodity().addData(STRINGS[32], Long.toString(28800));

		getEventDAO().saveOrUpdateEvent(event);
		this.injectEventMessage(event);

	}

	@Override
	public long initiatePhoneRecordingCallOut(Person sender, Long phoneDeviceId, String resourceId, String language,
			boolean isMessage, long orgId, String evDomain, boolean isPlaybackOnly, boolean isXAppVoiceRecording,
			String recordingName) {
		// Same event skeleton and incident prefix as the other phone call-out, with literal keys
		// for the recording options; it returns the saved event's id so callers can follow the
		// call-out.
		Device phoneDevice = getDeviceDAO().getDevice(phoneDeviceId.longValue());
		Event event = new EventImpl();
		event.setIncidentId(getNewPhoneCallOutIncidentId());
		event.setDomain(getSubscriptionService().getEventDomainByName(STRINGS[29], sender));
		event.setSender(sender.getTargetName());
		event.setCompanyId(sender.getOrganization().getId());
		event.setCompanyName(sender.getOrganization().getName());

		List<String> targetList = new ArrayList<String>();
		targetList.add(phoneDevice.getNotificationTargetName());
		event.getEventCommodity().addData(STRINGS[12], targetList);
		if (!StringUtility.isEmptyString(resourceId)) {
			event.getEventCommodity().addData("resourceId", resourceId);
		}
		if (!StringUtility.isEmptyString(language)) {
			event.getEventCommodity().addData("language", language);
		}
		// message recording instead of sound recording
		if (isMessage) {
			event.getEventCommodity().addData("isMessage", isMessage);
		}
		// The recording name is stored only together with the xApp flag and is otherwise ignored.
		if (isXAppVoiceRecording) {
			event.getEventCommodity().addData("xAppVoiceRecording", isXAppVoiceRecording);
			event.getEventCommodity().addData("recordingName", recordingName);
		}
		// organization and domain of the desired recording
		event.getEventCommodity().addData("orgId", orgId);
		if (!StringUtility.isEmptyString(evDomain)) {
			event.getEventCommodity().addData("eventDomain", evDomain);
		}
		event.getEventCommodity().addData("isPlaybackOnly", isPlaybackOnly);
		event.getEventCommodity().addData("requireAuthentication", false);

		getEventDAO().saveOrUpdateEvent(event);
		this.injectEventMessage(event);
		return event.getId();
	}

	@Override
	public void injectResponseMessage(ProcessNotificationResponseMessage message) {
		this.getMessageDAO().injectMessage(message);
	}

	@Override
	public void injectEventMessage(Event event) {
		// The message carries only the company name, the event id as a decimal string and the
		// incident id; the event must already have an id and a company id that resolves to an
		// organization.
		InboundEventMessage message = new InboundEventMessageImpl();
		message.setCompanyName(this.getOrganizationDAO().getOrganizationById(event.getCompanyId()).getName());
		message.addEventId(Long.toString(event.getId()));
		message.setIncidentId(event.getIncidentId());
		this.getMessageDAO().injectMessage(message);

	}

	@Override
	public void injectErrorResponse(String incidentId, String errorResponse, long userTargetId, Device device,
			String deviceNumber) {

		// userTargetId is used twice: as the id of the event whose company is copied, and as a
		// data value on the new error event.
		Event event = getEventDAO().getEvent(userTargetId);

		// The error event gets a domain name only, no EventDomain object, and the fixed
		// STRINGS[22] as sender in place of a person.
		Event errorEvent = new EventImpl();
		errorEvent.setDomainName(STRINGS[24]);
		errorEvent.setCompanyId(event.getCompanyId());
		errorEvent.setCompanyName(event.getCompanyName());

		errorEvent.setIncidentId(getNewErrorResponseIncidentId());
		errorEvent.getEventCommodity().addData(STRINGS[11], incidentId);
		errorEvent.getEventCommodity().addData(STRINGS[23], errorResponse);
		errorEvent.getEventCommodity().addData(STRINGS[25], userTargetId);
		errorEvent.getEventCommodity().addData(STRINGS[26], device.getNotificationTargetName());
		errorEvent.getEventCommodity().addData(STRINGS[27], deviceNumber);
		errorEvent.getEventCommodity().addData(STRINGS[1], STRINGS[22]);
		errorEvent.setSender(STRINGS[22]);

		// attachEvent is used here instead of saveOrUpdateEvent; injectEventMessage then reads the
		// event's id and company id.
		getEventDAO().attachEvent(errorEvent);

		this.injectEventMessage(errorEvent);

	}

	@Override
	public List<QualifiedNotification> findServiceableLiveNotificationOlderThan(Date olderThan) {
		return getLiveNotificationDAO().findServiceableLiveNotificationOlderThan(olderThan);
	}

	@Override
	public List<LiveNotification> getAllLiveNotifications(List<Long> ids) {
		return getLiveNotificationDAO().getAllLiveNotifications(ids);
	}

	@Override
	public List<LiveNotification> getAllLiveNotificationsForReadOnly(List<Long> ids) {
		return getLiveNotificationDAO().getAllLiveNotificationsForReadOnly(ids);
	}

	@Override
	public boolean setPresentationScriptForNotification(SourceNotification notification, String tag) {
		// Saved before the active check; an active notification throws, so scripts can only be set
		// before performNotification activates it. Returns false and leaves the script as it was
		// when the event's script package has no presentation script with this tag.
		boolean success = false;
		this.saveOrUpdateSourceNotification(notification);
		if (notification.isActive()) {
			throw new TelviRoInvalidStateException(logString(LogMessages.INVALID_SCRIPT_SET));
		}

		Script script = notification.getEvent().getScriptPackageVersion().getScript(tag, ScriptType.PRESENTATION);
		if (script != null) {
			notification.setPresentationScript(script);
			success = true;
		}

		return success;
	}

	@Override
	public boolean setResponseScriptForNotification(SourceNotification notification, String tag) {
		// Same rules as the presentation setter, looking up a HANDLER script and setting it as the
		// response script.
		boolean success = false;
		this.saveOrUpdateSourceNotification(notification);
		if (notification.isActive()) {
			throw new TelviRoInvalidStateException(logString(LogMessages.INVALID_SCRIPT_SET_1));
		}

		Script script = notification.getEvent().getScriptPackageVersion().getScript(tag, ScriptType.HANDLER);
		if (script != null) {
			notification.setResponseScript(script);
			success = true;
		}

		return success;
	}

	@Override
	public void setDeviceFilterForNotification(SourceNotification notification, DeviceType filter, boolean all) {
		// Device names come from the organization of the event's domain.
		Organization organization = notification.getEvent().getDomain().getOrganization();
		List<String> deviceTypeNames = getOrgDeviceNamesByType(organization, filter);
		this.saveOrUpdateSourceNotification(notification);

		// With all set, every organization device name of the filter's type is added and the
		// method returns.
		if (all) {
			notification.getDeviceFilters().addAll(deviceTypeNames);
			return;
		}
		// Otherwise, an empty filter list is first seeded with the names of every device type the
		// organization has.
		if (notification.getDeviceFilters().isEmpty()) {
			for (DeviceType type : DeviceType.values()) {
				notification.getDeviceFilters().addAll(getOrgDeviceNamesByType(organization, type));
			}
		}
		notification.getDeviceFilters().remove(filter);
	}

	/**
	 * Empty list for a null type or organization. Names are filtered by type once more, so an
	 * entry returned by the DAO with another type is dropped.
	 */
	private List<String> getOrgDeviceNamesByType(Organization organization, DeviceType type) {
		List<String> deviceNames = new ArrayList<String>();
		if (type == null || organization == null) {
			return deviceNames;
		}
		Collection<OrgDeviceName> orgDeviceNames = organizationDAO.getOrgDeviceNamesForDeviceType(organization, type);
		for (OrgDeviceName orgDeviceName : orgDeviceNames) {
			if (type.equals(orgDeviceName.getType())) {
				deviceNames.add(orgDeviceName.getName());
			}

		}
		return deviceNames;
	}

	@Override
	public void setGenericContentForNotification(SourceNotification notification, NotificationCommodity com) {

		// Unlike the neighbouring setters, content is assigned before the save call and there is
		// no active-state check.
		notification.setGenericContent(com);
		this.saveOrUpdateSourceNotification(notification);

	}

	@Override
	public void setDeviceContentForNotification(SourceNotification notification, NotificationCommodity com,
			DeviceType type) {

		this.saveOrUpdateSourceNotification(notification);
		// Generic content is a precondition for device-specific content; putting a type that
		// already has content replaces it.
		if (notification.getGenericContent() == null) {
			throw new TelviRoInvalidStateException(logString(LogMessages.INVALID_CONT_SET));
		}
		notification.getDeviceContent().put(type, com);

	}

	@Override
	public GenerateNotificationsMessage performNotification(long id, Date eventDate, boolean allowOOC) {

		// The id must name an existing source notification; it is used without a null check.
		SourceNotification notification = this.getSourceNotification(id);

		// An already active notification throws, so a notification can be performed at most once.
		if (notification.isActive()) {
			throw new TelviRoInvalidStateException(logString(LogMessages.INVALID_PERF_NOTF));
		}

		// With no targeted recipients an audit is written, null is returned and the notification
		// stays inactive.
		if (notification.getTargetedRecipients().isEmpty()) {
			NotificationAuditEvent nae = NotificationAuditEvent.createEvent(notification.getEventId(), id,
					TelviRoAuditEventType.SOURCE_NOTIFICATION_NO_RECIPIENTS);
			this.getAuditService().saveOrUpdateAuditEvent(nae);
			return null;
		}

		// Activation, the out-of-coverage setting and the save happen here, but the returned
		// GenerateNotificationsMessage is not sent; the caller has to deliver it.
		notification.setActive(true);
		notification.setAllowOutOfCoverageNotifications(allowOOC);
		GenerateNotificationsMessage message = new GenerateNotificationsMessage(notification.getEventId(),
				notification.getId(), eventDate);
		message.setCompanyName(notification.getEvent().getDomain().getOrganization().getName());
		this.saveOrUpdateSourceNotification(notification);
		return message;

	}

	@Override
	public List<String> getStakeHoldersForNotification(SourceNotification notification) {
		// These four readers each run ensureValid and persist the notification before asking the
		// recipient-notification DAO for one recipient list.
		this.ensureValid();
		this.saveOrUpdateSourceNotification(notification);
		return this.getAllRelatedRecipients(notification);
	}

	@Override
	public List<String> getLinkedRecipientsForNotification(SourceNotification notification) {
		this.ensureValid();
		this.saveOrUpdateSourceNotification(notification);
		return this.getAllLinkedRecipients(notification);
	}

	@Override
	public List<String> getDelinkedRecipientsForNotification(SourceNotification notification) {
		this.ensureValid();
		this.saveOrUpdateSourceNotification(notification);
		return this.getAllDelinkedRecipients(notification);
	}

	@Override
	public List<String> getDeliveredRecipientsForNotification(SourceNotification notification) {
		this.ensureValid();
		this.saveOrUpdateSourceNotification(notification);
		return this.getAllDeliveredRecipients(notification);
	}

	@Override
	public void linkRecipientsForNotification(SourceNotification notification, List<String> recipients) {
		this.ensureValid();
		this.saveOrUpdateSourceNotification(notification);
		// Linking is done on the notification itself, after the save.
		notification.link(recipients);
	}

	public DeviceService getDeviceService() {
		return deviceService;
	}

	public void setDeviceService(DeviceService deviceService) {
		this.deviceService = deviceService;

	}

	@Override
	public boolean processParentForDelink(long id, NodeComponentContext context) {
		// This method will publish/post a message
        boolean result=false;
        // The recipient notification with this id must exist and have a parent.
        RecipientNotification rn = this.getRecipientNotification(id);
        Notification parent = rn.getParent();
        
        // Only team and group parents are considered; a parent of any other category yields false
        // with nothing sent.
        if (parent.getCategory() == NotificationCategory.TEAM || parent.getCategory() == NotificationCategory.GROUP) {
            int count=this.getRecipientNotificationDAO().countActiveChildrenNotifications(rn,parent);
            // When the DAO counts zero active children for rn and its parent, the parent itself is
            // delinked: the message type is published, then the message posted, and the method
            // returns true.
            if (count==0) {
                    DelinkNotificationsMessage message = new DelinkNotificationsMessage();
                    List<Long> delinked= new ArrayList<Long>();
                    delinked.add(parent.getId());
                    message.setNotificationIds(delinked);
                    message.setCompanyName(parent.getEvent().getDomain().getOrganization().getName());
                    context.publish(DelinkNotificationsMessage.class);
                    context.post(message);
                    result=true;
            }
        }
        return result;

	}

	@Override
	public void refreshNotification(Notification notification) {
		this.getNotificationDAO().refresh(notification);
	}

	@Override
	public void delink(long eventId, long id, List<String> recipients, NodeComponentContext context,
			boolean engineBased) {
		// Engine-based delinks are audited against the notification id, while other callers of
		// this overload are not audited. The overload below always audits, with the user id in the
		// notification-id position.
		if (engineBased) {
			NotificationAuditEvent audit = NotificationAuditEvent.createEvent(eventId, id,
					TelviRoAuditEventType.DELINK_NOTIFICATION, recipients);
			this.getAuditService().saveOrUpdateAuditEvent(audit);
		}
		delinkNotifications(eventId, id, recipients, context);
	}

	@Override
	public void delink(long eventId, long id, List<String> recipients, NodeComponentContext context, long userId) {
		NotificationAuditEvent audit = NotificationAuditEvent.createEvent(eventId, userId,
				TelviRoAuditEventType.DELINK_NOTIFICATION, recipients);
		this.getAuditService().saveOrUpdateAuditEvent(audit);
		delinkNotifications(eventId, id, recipients, context);

	}

	private void delinkNotifications(long eventId, long id, List<String> recipients, NodeComponentContext context) {
		ensureValid();
		DelinkNotificationsMessage message = new DelinkNotificationsMessage();
		// Target names are mapped to their recipient notification ids under the source id; the
		// company name is read from the notification with that id, which must exist.
		List<Long> list = getRelatedRecipientNotificationIds(id, recipients);
		message.setEventId(eventId);
		message.setNotificationIds(list);

		Notification n = getNotification(id);
		message.setCompanyName(n.getEvent().getDomain().getOrganization().getName());
		// The message class is published on the context before posting, as in every other method
		// here that publishes.
		context.publish(message.getClass());
		context.post(message);

	}

	@Override
	public void delinkNotification(long eventId, long id, NodeComponentContext context) {
		ensureValid();
		DelinkNotificationsMessage message = new DelinkNotificationsMessage();
		// Only the given id is listed; no related recipient ids are gathered, and the company
		// comes from the source notification with that id.
		List<Long> list = new ArrayList<Long>();
		list.add(id);
		message.setNotificationIds(list);
		SourceNotification n = getSourceNotification(id);
		message.setCompanyName(n.getEvent().getDomain().getOrganization().getName());
		context.publish(message.getClass());
		context.post(message);

	}

	@Override
	public void delivered(long eventId, long id, List<String> recipients, NodeComponentContext context) {
		ensureValid();
		// Mirrors delinkNotifications with a DeliverNotificationsMessage, for the recipient
		// notifications of the named targets.
		DeliverNotificationsMessage message = new DeliverNotificationsMessage();

		List<Long> list = getRelatedRecipientNotificationIds(id, recipients);
		message.setNotificationIds(list);

		SourceNotification n = getSourceNotification(id);
		message.setCompanyName(n.getEvent().getDomain().getOrganization().getName());

		context.publish(message.getClass());
		context.post(message);
	}

	@Override
	public void deleteNotification(Notification notification) {
		this.getNotificationDAO().delete(notification);
	}

	public DynamicTeamDomainService getDynamicTeamService() {
		return dynamicTeamService;
	}

	public void setDynamicTeamService(DynamicTeamDomainService dynamicTeamService) {
		this.dynamicTeamService = dynamicTeamService;
	}

	@Override
	public void deleteAllNotificationEvents(long processId) {
		this.getNotificationEventDAO().deleteAllNotificationEvents(processId);
	}

	@Override
	public NotificationEvent getNotificationEvent(long eventId) {
		return this.getNotificationEventDAO().getNotificationEvent(eventId);
	}

	// REPORTING SERVICE METHODS
	@Override
	public int getSendCount(DateRange range, Long organizationId) {
		return this.getLiveNotificationDAO().getSendCount(range, organizationId);
	}

	@Override
	public int getSendCount(String domainName, DateRange dateRange) {
		return this.getLiveNotificationDAO().getSendCount(domainName, dateRange);
	}

	@Override
	public SendCountByProtocol[] getSendCountByProtocol(SendCountByProtocol.SortType sortType,
			SendCountByProtocol.SortOrder sortOrder, DateRange dateRange, Long organizationId) {
		return this.getLiveNotificationDAO().getSendCountByProtocol(sortType, sortOrder, dateRange, organizationId);
	}

	@Override
	public SendCountByProtocol[] getSendCountByProtocol(String domainName, SendCountByProtocol.SortType sortType,
			SendCountByProtocol.SortOrder sortOrder, DateRange dateRange) {
		return this.getLiveNotificationDAO().getSendCountByProtocol(domainName, sortType, sortOrder, dateRange);
	}

	@Override
	public SendCountByProtocol[] getSendCountByProtocol(String subscriptionId, String domainName,
			SendCountByProtocol.SortType sortType, SendCountByProtocol.SortOrder sortOrder, DateRange dateRange) {
		return this.getLiveNotificationDAO().getSendCountByProtocol(subscriptionId, domainName, sortType, sortOrder,
				dateRange);
	}

	@Override
	public SendCountBySubscription[] getSendCountBySubscription(String domainName, SendCountBySubscription.SortType sortType,
			SendCountBySubscription.SortOrder sortOrder, DateRange dateRange) {
		return this.getLiveNotificationDAO().getSendCountBySubscription(domainName, sortType, sortOrder, dateRange);
	}

	@Override
	public int getReplyCount(DateRange range, Long organizationId) {
		return this.getLiveNotificationDAO().getReplyCount(range, organizationId);
	}

	@Override
	public int getReplyCount(String domainName, DateRange dateRange) {
		return this.getLiveNotificationDAO().getReplyCount(domainName, dateRange);
	}

	@Override
	public ReplyCountByProtocol[] getReplyCountByProtocol(ReplyCountByProtocol.SortType sortType,
			ReplyCountByProtocol.SortOrder sortOrder, DateRange dateRange, Long organizationId) {
		return this.getLiveNotificationDAO().getReplyCountByProtocol(sortType, sortOrder, dateRange, organizationId);
	}

	@Override
	public ReplyCountByProtocol[] getReplyCountByProtocol(String domainName, ReplyCountByProtocol.SortType sortType,
			ReplyCountByProtocol.SortOrder sortOrder, DateRange dateRange) {
		return this.getLiveNotificationDAO().getReplyCountByProtocol(domainName, sortType, sortOrder, dateRange);
	}

	@Override
	public boolean orphanNotifications(Recipient rec) {
		// Every notification related to the deleted recipient gets one audit whose type follows
		// the recipient's category, then all of them are delinked in one message. Returns true
		// whether or not anything was related; an empty list sends nothing.
		List<RecipientNotification> list = this.getRecipientNotificationDAO().retrieveRelatedNotifications(rec);
		if (list.size() > 0) {
			List<Long> nidList = new ArrayList<Long>();

			for (RecipientNotification notification : list) {
				nidList.add(notification.getId());
				if (rec.getCategory() == RecipientCategory.GROUP) {
					NotificationAuditEvent event = NotificationAuditEvent.createEvent(notification.getEventId(),
							notification.getId(), TelviRoAuditEventType.GROUP_DELETED);
					this.getAuditService().saveOrUpdateAuditEvent(event);

				}
				if (rec.getCategory() == RecipientCategory.TEAM || rec.getCategory() == RecipientCategory.DYNAMIC_TEAM) {
					NotificationAuditEvent event = NotificationAuditEvent.createEvent(notification.getEventId(),
							notification.getId(), TelviRoAuditEventType.TEAM_DELETED);
					this.getAuditService().saveOrUpdateAuditEvent(event);
				}
				if (rec.getCategory() == RecipientCategory.PERSON) {
					NotificationAuditEvent event = NotificationAuditEvent.createEvent(notification.getEventId(),
							notification.getId(), TelviRoAuditEventType.PERSON_DELETED);
					this.getAuditService().saveOrUpdateAuditEvent(event);

					// For person and device recipients, a person notification also loses its
					// device-only device, so no device reference survives the deletion.
					if (notification.isPersonNotification()) {
						PersonNotification pnote = castToPersonNotification(notification);
						pnote.setDeviceOnlyDevice(null);
					}

				}
				if (rec.getCategory() == RecipientCategory.DEVICE) {
					NotificationAuditEvent event = NotificationAuditEvent.createEvent(notification.getEventId(),
							notification.getId(), TelviRoAuditEventType.DEVICE_DELETED);
					this.getAuditService().saveOrUpdateAuditEvent(event);
					if (notification.isPersonNotification()) {
						PersonNotification pnote = castToPersonNotification(notification);
						pnote.setDeviceOnlyDevice(null);
					}
				}
			}
			// A recipient of another category gets no audit from the branches above, but its
			// notifications are still delinked.
			postDelinkMessage(nidList);
		}

		return true;
	}

	/**
	 * Injects a message to delink notifications.
	 * 
	 * @param notifications
	 *            : list of notifications to delink
	 */
	private void postDelinkMessage(List<Long> notifications) {
		// Goes through the MessageDAO rather than a NodeComponentContext, and sets neither event
		// id nor company name.
		DelinkNotificationsMessage message = new DelinkNotificationsMessage();
		message.setNotificationIds(notifications);
		this.getMessageDAO().injectMessage(message);
	}

	// /////////////////////////////////////////////////////////////
	// methods below create the jobs for the engine

	private Job retrieveServiceableNotifications(long id, MessageProtocol protocol) {
		logDebug(LogMessages.LOOKING_FOR_LIVE_NOTIFICATION, 0, id, protocol);
		// The DAO returns ids of live notifications for this protocol in SERVICEABLE state; the id
		// argument is used only in log messages and passed on to createPhoneJob.
		List<Long> liveList = this.getLiveNotificationDAO().dispatchNotifications(protocol,
				LiveNotificationState.SERVICEABLE);

		if (liveList.size() < 1) {
			logDebug(LogMessages.NO_LIVENOTIFICATION_FOUND, 0, id, protocol);
			return null;
		}

		logDebug(LogMessages.FOUND_LIVENOTIFICATION, liveList.size(), 0, id, protocol);

		Job job = null;
		// The first id decides the job's cluster and, for phone protocols, the single notification
		// the job covers.
		LiveNotification pn = getLiveNotificationById(liveList.get(0));

		// PSTN and SIP produce a ContactJob for the first live notification only; every other
		// protocol bundles all dispatched ids into one NotificationJob.
		if (protocol == MessageProtocol.PSTN || protocol == MessageProtocol.SIP) {
			// A missing user marks the live notification FAILURE; any other failure puts it back
			// to SERVICEABLE for a later dispatch. In both cases job stays null.
			try {
				job = createPhoneJob(id, pn);
			}
			catch (TelviRoUserDoesNotExistException e) {
				logWarn(LogMessages.UNHANDLED_EXCEPTION, e.getMessage());
				logWarn(LogMessages.FAILED_TO_CREATE_PHONE_JOB, pn.getId());
				pn.setState(LiveNotificationState.FAILURE);
				saveOrUpdateLiveNotification(pn);
			}
			catch (Exception e) {
				logWarn(LogMessages.UNHANDLED_EXCEPTION, e.getMessage());
				logWarn(LogMessages.FAILED_TO_CREATE_PHONE_JOB, pn.getId());
				pn.setState(LiveNotificationState.SERVICEABLE);
				saveOrUpdateLiveNotification(pn);
			}
		}
		else {
			job = createNotificationJob(pn, liveList);
		}
		logDebug(LogMessages.NEW_JOB_CREATED, 0, id, protocol);
		return job;
	}

	private Job retrieveQueryProviderNotifications(long id, MessageProtocol protocol) {
		Job jb = null;

		// Same shape for QUERY_PROVIDER notifications, always producing a QueryJob for all
		// dispatched ids.
		List<Long> liveList = this.getLiveNotificationDAO().dispatchNotifications(protocol,
				LiveNotificationState.QUERY_PROVIDER);

		if (liveList.size() < 1) {
			logDebug(LogMessages.NO_LIVENOTIFICATION_FOUND, 0, id, protocol);
			return null;
		}

		jb = createQueryJob(getLiveNotificationById(liveList.get(0)), liveList);
		return jb;
	}

	/*
	 * Retrieves the next job for the engine: serviceable notifications first, then query provider notifications.
	 */
	@Override
	@SuppressExceptionLogging
	public Job createEngineJob(long id, MessageProtocol protocol) {

		// Serviceable work takes priority: query-provider notifications are dispatched only when
		// no serviceable job was produced. A phone job that failed also counts as no job, so
		// query-provider work can still be dispatched in the same call.
		Job job = retrieveServiceableNotifications(id, protocol);
		if (job == null) {
			job = retrieveQueryProviderNotifications(id, protocol);
		}

		if (job == null) {
			logDebug(LogMessages.NO_LIVENOTIFICATION_FOUND, 0, id, protocol);
		}

		return job;
	}

	private ContactJob createPhoneJob(long id, LiveNotification pn) {
		// The contact session is created from the engine id and the live notification; a null
		// session yields a null job.
		ContactSession session = getContactSessionService().createContactSession(id, pn);
		if (session == null) {
			return null;
		}
		ContactJob cj = new ContactJob();
		cj.setContactSession(session);
		cj.setNotificationId(pn.getId());
		cj.setClusterId(pn.getClusterId());
		logInfo(LogMessages.PROCESS_CONTACT_SESSION, session.getId());
		return cj;
	}

	private NotificationJob createNotificationJob(LiveNotification pn, List<Long> liveList) {
		StringBuffer log = new StringBuffer();

		// The cluster id comes from the first live notification and applies to the whole job; the
		// id list is logged at warn level with STRINGS[15] after each id.
		NotificationJob job = new NotificationJob();
		job.setClusterId(pn.getClusterId());

		for (Long pid : liveList) {
			log.append(pid);
			log.append(STRINGS[15]);
			job.addNotificationID(pid);
		}

		logWarn(LogMessages.CREATING_NOTIFICATION_JOB_IDS, log);
		return job;
	}

	private QueryJob createQueryJob(LiveNotification pn, List<Long> liveList) {
		StringBuffer log = new StringBuffer();

		// Built like createNotificationJob, but producing a QueryJob.
		QueryJob job = new QueryJob();
		job.setClusterId(pn.getClusterId());

		job.setClusterId(pn.getClusterId());

		for (Long pid : liveList) {
			log.append(pid);
			log.append(STRINGS[15]);
			job.addNotificationID(pid);
		}

		logWarn(LogMessages.CREATING_QUERY_JOB_IDS, log);
		return job;
	}

	public ContactSessionService getContactSessionService() {
		return contactSessionService;
	}

	public void setContactSessionService(ContactSessionService contactSessionService) {
		this.contactSessionService = contactSessionService;
	}

	public GroupService getGroupService() {
		return groupService;
	}

	public void setGroupService(GroupService groupService) {
		this.groupService = groupService;
	}

	public PersonService getPersonService() {
		return personService;
	}

	public void setPersonService(PersonService personService) {
		this.personService = personService;
	}

	@Override
	public Set<PersonNotification> getAllPersonNotifications(SourceNotification notification) {
		return this.getPersonNotificationDAO().getAllPersonNotifications(notification);

	}

	@Override
	public InteractionContext getInteractionContext(long eventId) {
		return this.getNotificationDAO().getInteractionContext(eventId);
	}

	@Override
	public int unAttemptedChildCount(TeamNotification team, Notification child) {
		return this.getTeamNotificationDAO().unAttemptedChildCount(team, child);
	}

	@Override
	public int nonFailedChildCount(TeamNotification team, Notification child) {
		return this.getTeamNotificationDAO().nonFailedChildCount(team, child);
	}

	@Override
	public int unattemptedChildCount(GroupNotification group, Notification child) {
		return this.getGroupNotificationDAO().unattemptedChildCount(group, child);
	}

	@Override
	public int nonFailedChildCount(GroupNotification group, Notification child) {
		return this.getGroupNotificationDAO().nonFailedChildCount(group, child);
	}

	public AuditService getAuditService() {
		return auditService;
	}

	public void setAuditService(AuditService auditService) {
		this.auditService = auditService;
	}

	@Override
	public void resetNotificationDispatch(List<Long> notifications) {
		this.getLiveNotificationDAO().resetNotificationDispatch(notifications);

	}

	@Override
	public int forceResetNotificationDispatch(List<Long> notifications) {
		// Returns the count the DAO reports, unlike resetNotificationDispatch.
		return this.getLiveNotificationDAO().forceResetNotificationDispatch(notifications);
	}

	@Override
	public void flush() {
		this.getNotificationDAO().flush();
	}

	@Override
	public void clear() {
		this.getNotificationDAO().clear();
	}

	@Override
	public String resetExpiredDispatchingNotifications(long time) {
		// Returns the DAO's String result unchanged.
		return this.getLiveNotificationDAO().resetExpiredDispatchingNotifications(time);
	}

	@Override
	public void setNotificationsToServiceable(List<Long> notifications) {
		this.getLiveNotificationDAO().setNotificationsToServiceable(notifications);

	}

	@Override
	public void setNotificationsToQueryProvider(List<Long> notifications) {
		this.getLiveNotificationDAO().setNotificationsToQueryProvider(notifications);
	}

	public LocaleService getLocaleService() {
		return localeService;
	}

	public void setLocaleService(LocaleService localeService) {
		this.localeService = localeService;
	}

	@Override
	public boolean isPersonDelinked(long messageId) {
		return getPersonNotificationDAO().isDelinked(messageId);
	}

	@Override
	public void delinkEventNotifications(long eventId) {
		// Pending notification events of the event are deleted first, then one delink message
		// lists every source notification id of the event.
		deleteAllNotificationEventsForEvent(eventId);

		List<Long> list = getSourceNotificationDAO().getSourceNotificationIdsByEventId(eventId);
		DelinkNotificationsMessage message = new DelinkNotificationsMessage();
		message.setEventId(eventId);
		message.setNotificationIds(list);
		Event event = this.getEventDAO().getEvent(eventId);
		// Without a domain, the company name stored on the event is used instead of the domain
		// organization's name.
		if (event.getDomain() == null) {
			// default assignment
			message.setCompanyName(event.getCompanyName());
		}
		else {
			message.setCompanyName(event.getDomain().getOrganization().getName());
		}

		getMessageDAO().injectMessage(message);
	}

	@Override
	public void deleteAllNotificationEventsForEvent(long eventId) {
		this.getNotificationEventDAO().deleteAllNotificationEventsForEvent(eventId);
	}

	@Override
	public List<Long> getRecipientNotificationIds(long id, String recipientName) {
		// The recipient is resolved in the organization of the source event's domain, not by
		// company id as in isRecipientRelated.
		SourceNotification sourceNotification = this.getSourceNotificationDAO().getNotification(id);
		Organization organization = sourceNotification.getEvent().getDomain().getOrganization();
		Recipient recipient = this.getRecipientDAO().findRecipientInOrg(organization, recipientName);
		return this.getSourceNotificationDAO().getRecipientNotificationIds(id, recipient);
	}

	@Override
	public void delinkPersonNotifications(Person recipient) {
		// remove the events.
		getNotificationEventDAO().deleteAllNotificationEventsForRecipient(recipient);
		// delink the recipient's notifications.
		List<Long> list = getRecipientNotificationDAO().getNotificationIdsByRecipient(recipient);
		// The delink message goes through the MessageDAO with neither event id nor company name
		// set.
		DelinkNotificationsMessage message = new DelinkNotificationsMessage();
		message.setNotificationIds(list);
		getMessageDAO().injectMessage(message);

	}

	@Override
	public void delinkDeviceNotifications(Device recipient) {
		// Identical to delinkPersonNotifications, for a device recipient.
		getNotificationEventDAO().deleteAllNotificationEventsForRecipient(recipient);
		List<Long> list = getRecipientNotificationDAO().getNotificationIdsByRecipient(recipient);
		DelinkNotificationsMessage message = new DelinkNotificationsMessage();
		message.setNotificationIds(list);
		getMessageDAO().injectMessage(message);

	}

	@Override
	public GroupNotification castToGroupNotification(Notification childNotification) {
		// The cast helpers delegate to the DAO instead of using a Java cast; orphanNotifications
		// relies on castToPersonNotification for its person notifications.
		return getNotificationDAO().castToGroupNotification(childNotification);
	}

	@Override
	public TeamNotification castToTeamNotification(Notification childNotification) {
		return getNotificationDAO().castToTeamNotification(childNotification);
	}

	@Override
	public PersonNotification castToPersonNotification(Notification childNotification) {
		return getNotificationDAO().castToPersonNotification(childNotification);
	}

	@Override
	public DeviceNotification castToDeviceNotification(Notification childNotification) {
		return getNotificationDAO().castToDeviceNotification(childNotification);
	}

	@Override
	public boolean isDuplicate(DeviceNotification notification, SourceNotification parent) {
		return getDeviceNotificationDAO().isDuplicate(notification, parent);
	}

	@Override
	public List<DeviceNotification> getAllDeviceNotifications(SourceNotification notification) {
		return getDeviceNotificationDAO().getAllDeviceNotifications(notification);
	}

	@Override
	public Recipient getRecipient(long recipientId) {
		return getRecipientDAO().getRecipient(recipientId);
	}

	@Override
	public boolean auditNotification(String message, long notificationId) {
		// An empty message returns false before any lookup; a null message throws here, outside
		// the try.
		if (message.length() == 0) {
			return false;
		}

		// Any failure while loading the notification or saving the audit is swallowed and reported
		// as false.
		try {
			Notification n = getNotification(notificationId);
			if (n == null) {
				return false;
			}

			NotificationAuditEvent nae = NotificationAuditEvent.createEvent(n.getEventId(), notificationId,
					TelviRoAuditEventType.SCRIPT_NOTIFICATION_REPORT);
			nae.setAuditMessage(message);
			this.auditService.saveOrUpdateAuditEvent(nae);
			return true;
		}
		catch (Exception e) {
			return false;
		}
	}

	@Override
	public List<Long> getAllNotificationsEvents(long eventId) {
		return getNotificationEventDAO().getAllNotificationEvents(eventId);
	}

	@Override
	public List<Long> getParentNotificationList(Notification notification) {
		// Lists the ancestors of a notification, excluding the notification itself, from its
		// parent up to and including the source. For a live notification under device, person,
		// team and source notifications the result is [device, person, team, source]; a
		// notification whose parent is the source gives just [source].
		List<Long> parentList = new ArrayList<Long>();
		final Notification rootNotification = notification.getParent();

		Notification parentNot = rootNotification;
		// check if user notification -> parent equals source notification
		if (parentNot.getCategory() == NotificationCategory.SOURCE) {
			if (!parentList.contains(parentNot.getId())) {
				parentList.add(parentNot.getId());
				return parentList;
			}

		}
		if (!parentList.contains(parentNot.getId())) {
			parentList.add(parentNot.getId());
		}

		while (parentNot.getCategory() != NotificationCategory.SOURCE) {
			// Each step reloads the current ancestor by id before reading its parent, and the loop
			// expects a SOURCE at the top of the chain.
			parentNot = getNotification(parentNot.getId()).getParent();
			if (!parentList.contains(parentNot.getId())) {
				parentList.add(parentNot.getId());
			}
		}

		return parentList;
	}

	@Override
	public List<Long> getChildrenNotificationList(Notification parentNotification) {
		// Collects the ids of all descendants, keeping each id once, in first-seen order.
		List<Long> childrenList = new ArrayList<Long>();
		for (Notification childNot : parentNotification.getChildrenRecursive()) {
			if (!childrenList.contains(childNot.getId())) {
				childrenList.add(childNot.getId());
			}
		}
		return childrenList;
	}

	@Override
	public void delinkNotificationExcept(long eventId, NodeComponentContext context, List<Long> excludeList) {
		// eventId is used as a notification id here: it is checked against excludeList and loaded
		// as a source notification, and delinkAllExcept passes the source notification id in this
		// position.
		ensureValid();
		List<Long> delinkedNotifications = new ArrayList<Long>();

		// If the source itself is not excluded, only its id is sent and everything below goes with
		// it; otherwise the tree is searched for the topmost notifications that are not excluded.
		if (!excludeList.contains(eventId)) {
			delinkedNotifications.add(eventId);
		}
		else {
			// not delinking passed in notification since it is contained in exclude list
			Notification n = getNotification(eventId);
			buildDelinkList(excludeList, delinkedNotifications, n.getChildren());
		}

		DelinkNotificationsMessage message = new DelinkNotificationsMessage();

		SourceNotification n = getSourceNotification(eventId);
		message.setCompanyName(n.getEvent().getDomain().getOrganization().getName());
		message.setNotificationIds(delinkedNotifications);
		context.publish(message.getClass());
		context.post(message);
	}

	@Override
	public Long getNotificationOwner(long notificationId) {
		return this.getNotificationDAO().getNotificationOwner(notificationId);

	}

	@Override
	public Long getEventOwner(long eventId) {
		return this.getEventDAO().getEventOwner(eventId);
	}

	/**
	 * Adds each child that is not excluded and stops there, since its subtree goes with it; an
	 * excluded child is searched further unless it is a live notification. Example: with {S, T1,
	 * P3} excluded, S's children T1 and P2, and T1's children P3 and P4, the list holds P2 and P4,
	 * in set order.
	 */
	private void buildDelinkList(List<Long> excludedNotifications, List<Long> delinkedNotifications,
			Set<Notification> children) {
		for (Notification child : children) {
			if (!excludedNotifications.contains(child.getId())) {
				delinkedNotifications.add(child.getId());
			}
			else if (child.getCategory() != NotificationCategory.LIVE) {
				buildDelinkList(excludedNotifications, delinkedNotifications, child.getChildren());
			}
		}

	}

	@Override
	public long getCountOfActiveSIPOutboundThreads() {
		return this.getConfigurationDAO().getActiveSipDeviceEngineThreads();
	}

	@Override
	public List<OrgQuotas> getAllOrgQuotaTotals() {

		return this.getOrganizationDAO().getAllOrgQuotaTotals();
	}

	@Override
	public void rotateEventBasedRoundRobinTeams(Team team, List<GroupableRecipient> defaultTeamRecipients) {
		// Uses teamRecipientDAO, the TeamDAO for team recipients, not the team notification DAO.
		this.getTeamRecipientDAO().rotateEventBasedRoundRobinTeams(team, defaultTeamRecipients);
	}

	public TeamDAO getTeamRecipientDAO() {
		return teamRecipientDAO;
	}

	public void setTeamRecipientDAO(TeamDAO teamRecipientDAO) {
		this.teamRecipientDAO = teamRecipientDAO;
	}

	@Override
	public TeamEscalationResult processEscalatedEventNow(long notificationId) {
		return getNotificationEventDAO().processEscalatedEventNow(notificationId);
	}

	@Override
	public boolean removeEscalatedEvent(long notificationId) {
		return getNotificationEventDAO().removeEscalatedEvent(notificationId);
	}

	@Override
	public void setDeviceFilterForNotification(SourceNotification notification, List<String> deviceName) {
		// Saves first, then resolves each name to the organization's device-name record, with the
		// organization taken from the event's company id, and adds that record's name; an existing
		// filter list is extended, never cleared.
		this.saveOrUpdateSourceNotification(notification);
		Organization org = getOrganizationDAO().getOrganizationById(notification.getEvent().getCompanyId());
		for (String name : deviceName) {
			OrgDeviceName orgDevice = organizationDAO.getOrgDeviceNameByName(org, name);
			notification.getDeviceFilters().add(orgDevice.getName());
		}

	}

	@Override
	public TeamEscalationResult notifyNext(long responderNotificationId, long responseTeamNotificationId, long eventId,
			String responder) {
		// A non-positive responder id gives NOT_TEAM_MEMBER with no audit, before any lookup.
		if (!isValidNotificationId(responderNotificationId)) {
			return TeamEscalationResult.NOT_TEAM_MEMBER;
		}

		// Any notification id in the responder's subtree is accepted: it is mapped to the person
		// notification, and the escalation position is looked up by that person notification's id.
		long personNotificationId = getPersonNotificationId(responderNotificationId);
		PersonNotification personNotification = getPersonNotification(personNotificationId);
		long liveNotificationId = 0;
		// With several live children the last one seen is used; with none no audit is written.
		for (Notification notif : personNotification.getChildrenRecursive()) {
			if (notif instanceof LiveNotification) {
				liveNotificationId = notif.getId();
			}
		}
		TeamEscalationResult result = processNextEscalation(personNotification.getId(), responseTeamNotificationId);
		TelviRoAuditEventType auditType = null;
		switch (result) {
		case SUCCESS:
			auditType = TelviRoAuditEventType.TEAM_NOTIFICATION_ESCALATE_BYPASS_SUCCESS;
			break;
		case NO_MORE_ESCALATIONS:
			auditType = TelviRoAuditEventType.TEAM_NOTIFICATION_ESCALATE_NO_MORE_ESCALATION;
			break;
		case ALREADY_ESCALATED:
			auditType = TelviRoAuditEventType.TEAM_NOTIFICATION_ESCALATE_BYPASS_FAILED;
			break;
		case NOT_TEAM_MEMBER:
			auditType = TelviRoAuditEventType.TEAM_NOTIFICATION_ESCALATE_NOT_TEAM_MEMBER;
			break;
		default:
			break;
		}
		if (auditType != null && liveNotificationId != 0) {
			// SUCCESS audits only the responder; the other results audit "<responder>|<result>".
			String message = (result == TeamEscalationResult.SUCCESS) ? responder : responder + "|" + result;
			getAuditService().saveOrUpdateAuditEvent(
					NotificationAuditEvent.createEvent(eventId, liveNotificationId, auditType, message));
		}
		return result;
	}

	private TeamEscalationResult processNextEscalation(long personNotificationId, long teamNotificationId) {
		// A non-positive team id is treated as not a team member.
		if (!isValidNotificationId(teamNotificationId)) {
			return TeamEscalationResult.NOT_TEAM_MEMBER;
		}
		TeamNotification teamNotification = castToTeamNotification(getNotification(teamNotificationId));
		Long next = getNextAllowedEscalationId(teamNotification, personNotificationId);
		// null: the person is not in the escalation list; -1: the next level is unavailable or
		// already tried.
		if (next == null) {
			return TeamEscalationResult.NO_MORE_ESCALATIONS;
		} else if (next.longValue() == -1) {
			return TeamEscalationResult.ALREADY_ESCALATED;
		}
		// The next id is only tested for null and -1; the escalation itself is run on the team
		// notification as a whole.
		return processEscalatedEventNow(teamNotificationId);
	}

	/**
	 * The id of the first escalation entry at a strictly higher level than the given one; -1 when
	 * there is none or that entry was already attempted; null when the id is not in the list.
	 */
	private Long getNextAllowedEscalationId(TeamNotification teamNotification, long notificationId) {
		// Walks the ordered escalation list with one shared iterator, so the inner loop continues
		// after the matching entry. Example: entries A (level 1), B (level 1), C (level 2, 0
		// attempts): for A, B is skipped as the same level and C's id is returned; had C 1 attempt
		// the result would be -1; for C nothing is higher, so -1.
		Iterator<RecipientNotification> its = teamNotification.getEscalationNotifications().iterator();
		while (its.hasNext()) {
			RecipientNotification recipientNotification = its.next();
			int currentEscalationLevel = recipientNotification.getEscalationLevel();
			if (recipientNotification.getId() == notificationId) {
				while (its.hasNext()) {
					RecipientNotification next = its.next();
					if (currentEscalationLevel < next.getEscalationLevel()) {
						return (next.getNumberOfAttemptsMade() == 0) ? Long.valueOf(next.getId()) : Long.valueOf(-1L);
					}
				}
				return -1L;
			}
		}
		return null;
	}

	private boolean isValidTargetName(String targetName, SourceNotification sourceNotification) {
		// A not-found exception counts as invalid, the same as a null result.
		try {
			return findRecipient(sourceNotification, targetName) != null;
		} catch (TelviRoNotFoundException e) {
			return false;
		}
	}

	@Override
	public void delinkAllExcept(List<String> recipients, long deepestNotificationId, long eventId,
			SourceNotification sourceNotification, NodeComponentContext nodeComponentContext) {
		// Without a valid notification the audit is recorded for the event.
		if (isValidNotificationId(deepestNotificationId)) {
			getAuditService().saveOrUpdateAuditEvent(NotificationAuditEvent.createEvent(eventId, deepestNotificationId,
					TelviRoAuditEventType.DELINK_NOTIFICATION_EXCLUDE_LIST, recipients));
		} else {
			getAuditService().saveOrUpdateAuditEvent(
					ProcessAuditEvent.createEvent(eventId, TelviRoAuditEventType.DELINK_NOTIFICATION_EXCLUDE_LIST, recipients));
		}

		// For each kept recipient: its notifications, everything below them and every ancestor up
		// to the source, so that delinking a parent does not take a kept recipient down.
		Set<Long> notificationIdsToExclude = new HashSet<Long>();
		for (String recipientTargetName : recipients) {
			// Names that cannot be resolved in the source's organization, or are not related to
			// this source, are ignored and so protect nothing.
			if (!isValidTargetName(recipientTargetName, sourceNotification)
					|| !isRecipientRelated(sourceNotification.getId(), recipientTargetName)) {
				continue;
			}
			for (Long recipientNotificationId : getRecipientNotificationIds(sourceNotification.getId(), recipientTargetName)) {
				Notification recipientNotification = getNotification(recipientNotificationId);
				// The recipient's notification, its descendants and its ancestors are all
				// excluded; for a person under a team this keeps the team and source too, while
				// the team's other children stay eligible for delinking.
				notificationIdsToExclude.add(recipientNotificationId);
				notificationIdsToExclude.addAll(getChildrenNotificationList(recipientNotification));
				notificationIdsToExclude.addAll(getParentNotificationList(recipientNotification));
			}
		}

		if (notificationIdsToExclude.isEmpty()) {
			// nothing to keep: delink the whole source notification
			delinkNotification(eventId, sourceNotification.getId(), nodeComponentContext);
		} else {
			delinkNotificationExcept(sourceNotification.getId(), nodeComponentContext,
					new ArrayList<Long>(notificationIdsToExclude));
		}
	}

	@Override
	public void requeue(String recipientTargetName, long delay, long notificationId, long eventId,
			NodeComponentContext nodeComponentContext) {
		// The company name comes from the notification's own event, while eventId goes into the
		// message as given; the notification must exist.
		Event event = getNotification(notificationId).getEvent();
		logDebug(com.mitebex.apex.component.broker.process.scriptObjects.LogMessages.REQUEUE_NOTIFICATION, notificationId);
		// delay is in seconds
		Date targetDate = new Date(System.currentTimeMillis() + TimeUnit.MILLISECONDS.convert(delay, TimeUnit.SECONDS));
		// The target date is absolute: a delay of 30 at time t gives t plus 30000 milliseconds,
		// and the message is posted without publishing its type first.
		RequeueNotificationMessage requeueMessage = new RequeueNotificationMessage(eventId, notificationId,
				recipientTargetName, targetDate);
		requeueMessage.setCompanyName(event.getCompanyName());
		nodeComponentContext.post(requeueMessage);
	}

	@Override
	public void terminateEvent(Event event, NotificationEventContext eventContext, String origin) {
		logDebug(LogMessages.DELETE_EVENT, event.getId());
		// A terminated event is only logged, so repeated termination requests post nothing.
		if (event.isTerminated()) {
			logWarn(LogMessages.EVENT_ALREADY_TERMINATED, event.getId(), event.getStatus());
			return;
		}
		// Deletion is requested at low priority, with origin recorded as the last action user,
		// through the event context's node component context.
		EventDeleteMessage message = new EventDeleteMessage(event);
		message.setLastActionUser(origin);
		message.setPriority(Priority.LOW);
		eventContext.getNodeComponentContext().post(message);
	}

	/**
	 * Ids of 0 or less are invalid; 0 is also what getPersonNotificationId returns when it finds
	 * no person notification.
	 */
	private static boolean isValidNotificationId(long id) {
		return id > 0;
	}

	@Override
	public Map<String, CommodityField> getSerializableTransientContent(LiveNotification live) {
		return getNotificationDAO().getSerializableTransientContent(live);
	}

}
