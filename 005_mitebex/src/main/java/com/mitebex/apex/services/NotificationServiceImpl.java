package com.mitebex.apex.services;

import com.mitebex.apex.TelviRoObject;
import com.mitebex.apex.audit.TelviRoAuditEvent;
import com.mitebex.apex.audit.TelviRoAuditEventType;
import com.mitebex.apex.audit.NotificationAuditEvent;
import com.mitebex.apex.component.ContactJob;
import com.mitebex.apex.component.Job;
import com.mitebex.apex.component.MessageProtocol;
import com.mitebex.apex.component.NotificationJob;
import com.mitebex.apex.component.QueryJob;
import com.mitebex.apex.component.broker.process.scriptObjects.EventScriptObject;
import com.mitebex.apex.component.broker.process.scriptObjects.impl.InteractionContext;
import com.mitebex.apex.component.communication.NotificationCommodity;
import com.mitebex.apex.component.communication.messages.DelinkNotificationsMessage;
import com.mitebex.apex.component.communication.messages.DeliverNotificationsMessage;
import com.mitebex.apex.component.communication.messages.GenerateNotificationsMessage;
import com.mitebex.apex.component.communication.messages.InboundEventMessage;
import com.mitebex.apex.component.communication.messages.InboundEventMessageImpl;
import com.mitebex.apex.component.communication.messages.ProcessNotificationResponseMessage;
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
import com.mitebex.apex.model.scripts.ScriptPackageVersion;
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
import java.util.regex.Pattern;

/**
 * Collaborators are wired only through setters, with no constructor checks, so one left unset
 * surfaces as a NullPointerException at its first use. Most methods reach them through the
 * getters. auditService (in injectResponseMessage and auditNotification) and organizationDAO (in
 * getOrgDeviceNamesByType and setDeviceFilterForNotification) are also read directly as fields, so
 * overriding those two getters would not cover every use.
 */
public class NotificationServiceImpl extends TelviRoObject implements
		NotificationService {
	/**
	 * Looks up recipients by name or id; populateSourceRecipients, getRealRecipients, both
	 * getRecipients overloads and the findRecipient overloads all resolve target names through it.
	 */
	private RecipientDAO recipientDAO;

	public RecipientDAO getRecipientDAO() {
		return recipientDAO;
	}

	public void setRecipientDAO(RecipientDAO recipientDAO) {
		this.recipientDAO = recipientDAO;
	}

	/**
	 * A TeamDAO used only by rotateEventBasedRoundRobinTeams; it is separate from teamDAO below,
	 * which holds the team notification DAO.
	 */
	private TeamDAO teamRecipientDAO;
	/**
	 * Backs getLiveNotificationDAO and setLiveNotificationDAO; every live-notification lookup,
	 * dispatch claim, dispatch reset and send/reply report count in this class goes through it.
	 */
	private LiveNotificationDAO liveDAO;
	private DeviceNotificationDAO deviceNotificationDAO;
	private PersonNotificationDAO personNotificationDAO;
	/**
	 * Holds the TeamNotificationDAO set by setTeamNotificationDAO, not a recipient DAO; team
	 * notification lookups and team child counts use it.
	 */
	private TeamNotificationDAO teamDAO;
	/**
	 * Holds the GroupNotificationDAO set by setGroupNotificationDAO, just as sourceDAO on the next
	 * line holds the SourceNotificationDAO, despite the shorter field names.
	 */
	private GroupNotificationDAO groupDAO;
	private SourceNotificationDAO sourceDAO;
	private RecipientNotificationDAO recipientNotificationDAO;
	private NotificationDAO notificationDAO;
	private NotificationEventDAO notificationEventDAO;
	private ProcessDAO processDAO;
	private DeviceDAO deviceDAO;
	private MessageDAO messageDAO;
	private EventDAO eventDAO;
	/**
	 * Supplies the fresh primary keys appended to generated incident ids, so each id is a fixed
	 * prefix such as WEB_MESSAGE_ or VALIDATION_ followed by one key.
	 */
	private SpringJDBCDAOImpl JDBCDAO;
	private ConfigurationDAO configurationDAO;
	/**
	 * Declared as the concrete OrganizationDAOImpl; used to load organizations by company id, list
	 * org device names by type or by name, and read quota totals.
	 */
	private OrganizationDAOImpl organizationDAO;
	private DynamicTeamDomainService dynamicTeamService;
	private AuditService auditService;
	private SubscriptionService subscriptionService;
	private DeviceService deviceService;
	private LocaleService localeService;
	private PersonService personService;
	private GroupService groupService;
	/**
	 * Creates the contact session behind each phone job in createPhoneJob; if it is unset, the
	 * resulting NullPointerException lands in the generic catch of
	 * retrieveServiceableNotifications and the notification is put back to SERVICEABLE.
	 */
	private ContactSessionService contactSessionService;

	/**
	 * @return the notificationDAO
	 */
	public NotificationDAO getNotificationDAO() {
		return notificationDAO;
	}

	/**
	 * @param notificationDAO
	 *            the notificationDAO to set
	 */
	public void setNotificationDAO(NotificationDAO notificationDAO) {
		this.notificationDAO = notificationDAO;
	}

	/**
	 * @return the liveNotificationDAO
	 */
	public LiveNotificationDAO getLiveNotificationDAO() {
		return liveDAO;
	}

	/**
	 * @param liveNotificationDAO
	 *            the liveNotificationDAO to set
	 */
	public void setLiveNotificationDAO(LiveNotificationDAO liveNotificationDAO) {
		this.liveDAO = liveNotificationDAO;
	}

	/**
	 * @return the deviceNotificationDAO
	 */
	public DeviceNotificationDAO getDeviceNotificationDAO() {
		return deviceNotificationDAO;
	}

	/**
	 * @param deviceNotificationDAO
	 *            the deviceNotificationDAO to set
	 */
	public void setDeviceNotificationDAO(
			DeviceNotificationDAO deviceNotificationDAO) {
		this.deviceNotificationDAO = deviceNotificationDAO;
	}

	/**
	 * @return the personNotificationDAO
	 */
	public PersonNotificationDAO getPersonNotificationDAO() {
		return personNotificationDAO;
	}

	/**
	 * @param personNotificationDAO
	 *            the personNotificationDAO to set
	 */
	public void setPersonNotificationDAO(
			PersonNotificationDAO personNotificationDAO) {
		this.personNotificationDAO = personNotificationDAO;
	}

	/**
	 * @return the teamNotificationDAO
	 */
	public TeamNotificationDAO getTeamNotificationDAO() {
		return teamDAO;
	}

	/**
	 * @param teamNotificationDAO
	 *            the teamNotificationDAO to set
	 */
	public void setTeamNotificationDAO(TeamNotificationDAO teamNotificationDAO) {
		this.teamDAO = teamNotificationDAO;
	}

	/**
	 * @return the groupNotificationDAO
	 */
	public GroupNotificationDAO getGroupNotificationDAO() {
		return groupDAO;
	}

	/**
	 * @param groupNotificationDAO
	 *            the groupNotificationDAO to set
	 */
	public void setGroupNotificationDAO(
			GroupNotificationDAO groupNotificationDAO) {
		this.groupDAO = groupNotificationDAO;
	}

	/**
	 * @return the sourceNotificationDAO
	 */
	public SourceNotificationDAO getSourceNotificationDAO() {
		return sourceDAO;
	}

	/**
	 * @param sourceNotificationDAO
	 *            the sourceNotificationDAO to set
	 */
	public void setSourceNotificationDAO(
			SourceNotificationDAO sourceNotificationDAO) {
		this.sourceDAO = sourceNotificationDAO;
	}

	public RecipientNotificationDAO getRecipientNotificationDAO() {
		return recipientNotificationDAO;
	}

	/**
	 * The parameter is named recipientDAO but it sets recipientNotificationDAO; the recipientDAO
	 * field changes only through setRecipientDAO.
	 */
	public void setRecipientNotificationDAO(
			RecipientNotificationDAO recipientDAO) {
		this.recipientNotificationDAO = recipientDAO;
	}

	public ProcessDAO getProcessDAO() {
		return processDAO;
	}

	public void setProcessDAO(ProcessDAO processDAO) {
		this.processDAO = processDAO;
	}

	public NotificationEventDAO getNotificationEventDAO() {
		return notificationEventDAO;
	}

	public void setNotificationEventDAO(
			NotificationEventDAO notificationEventDAO) {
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

	public void setJDBCDAO(SpringJDBCDAOImpl JDBCDAO) {
		this.JDBCDAO = JDBCDAO;
	}

	public ConfigurationDAO getConfigurationDAO() {
		return configurationDAO;
	}

	/**
	 * @return the organizationDAO
	 */
	public OrganizationDAOImpl getOrganizationDAO() {
		return organizationDAO;
	}

	/**
	 * @param organizationDAO
	 *            the organizationDAO to set
	 */
	public void setOrganizationDAO(OrganizationDAOImpl organizationDAO) {
		this.organizationDAO = organizationDAO;
	}

	public void setConfigurationDAO(ConfigurationDAO configurationDAO) {
		this.configurationDAO = configurationDAO;
	}

	public SubscriptionService getSubscriptionService() {
		return subscriptionService;
	}

	public void setSubscriptionService(
			SubscriptionService subscriptionService) {
		this.subscriptionService = subscriptionService;
	}

	@Override
	public LiveNotification getLiveNotificationById(long notificationId) {
		return getLiveNotificationDAO().getNotification(notificationId);
	}

	@Override
	public void saveOrUpdateLiveNotification(
			LiveNotification notification) {
		getLiveNotificationDAO().saveOrUpdateNotification(notification);
	}

	@Override
	public List<LiveNotification> getLiveNotificationsForPerson(
			long personId) {
		return getLiveNotificationDAO().getPendingNotificationsForPerson(
				personId);
	}

	@Override
	public List<LiveNotification> getLiveNotificationsForDeviceId(
			long deviceId) {
		return getLiveNotificationDAO().getPendingNotificationsForDeviceId(
				deviceId);
	}

	@Override
	public DeviceNotification getDeviceNotification(long notificationId) {
		return getDeviceNotificationDAO().getNotification(notificationId);
	}

	@Override
	public void saveOrUpdateDeviceNotification(
			DeviceNotification notification) {
		getDeviceNotificationDAO().saveOrUpdateNotification(notification);
	}

	@Override
	public RecipientNotification getRecipientNotification(long notificationId) {
		return getRecipientNotificationDAO().getNotification(notificationId);
	}

	@Override
	public Collection<RecipientNotification> getSubscribedNotifications(
			GroupableRecipient recipient) {
		// Subscriptions are gathered for the recipient first, and the recipient notification DAO
		// then finds the notifications attached to any of them.
		Collection subscriptions = getSubscriptionService()
				.getSubscriptionsForRecipient(recipient);
		return getRecipientNotificationDAO().getSubscribedNotifications(
				subscriptions);
	}

	@Override
	public PersonNotification getPersonNotification(long notificationId) {
		return getPersonNotificationDAO().getNotification(notificationId);
	}

	@Override
	public List<Long> getActivePersonNotificationIds(long personId,
			ResponseOrder order) {
		return getPersonNotificationDAO().getActiveNotificationIds(personId,
				order);
	}

	@Override
	public List<PersonNotification> getPersonNotifications(Person person) {
		return getPersonNotificationDAO().getNotifications(person);
	}

	@Override
	public List<PersonNotification> getActivePersonNotifications(Person person) {
		return getPersonNotificationDAO().getActiveNotifications(person);
	}

	@Override
	public PersonNotificationsPage getActivePersonNotifications(Person person,
			int pageNumber, int pageSize) {
		return getPersonNotificationDAO().getActiveNotifications(person,
				pageNumber, pageSize);
	}

	@Override
	public Collection<DeviceNotification> getDeviceNotifications(Device device) {
		return getDeviceNotificationDAO().getNotifications(device);
	}

	@Override
	public void saveOrUpdatePersonNotification(PersonNotification notification) {
		getPersonNotificationDAO().saveOrUpdateNotification(notification);
	}

	@Override
	public TeamNotification getTeamNotification(long notificationId) {
		return getTeamNotificationDAO().getNotification(notificationId);
	}

	@Override
	public void saveOrUpdateTeamNotification(TeamNotification notification) {
		getTeamNotificationDAO().saveOrUpdateNotification(notification);
	}

	@Override
	public GroupNotification getGroupNotification(long notificationId) {
		return getGroupNotificationDAO().getNotification(notificationId);
	}

	@Override
	public Collection<GroupNotification> getRelatedGroupNotifications(
			Person owner) {
		return getGroupNotificationDAO().getRelatedGroupNotifications(owner);
	}

	@Override
	public Collection<GroupNotification> getActiveRelatedGroupNotifications(
			Person owner) {
		return getGroupNotificationDAO().getActiveRelatedGroupNotifications(
				owner);
	}

	@Override
	public GroupNotificationsPage getActiveRelatedGroupNotifications(
			Person owner, int pageIndex, int pageSize) {
		return getGroupNotificationDAO().getActiveNotifications(owner,
				pageIndex, pageSize);
	}

	@Override
	public List<GroupNotification> getActiveGroupNotifications(Group group) {
		return getGroupNotificationDAO().getActiveNotifications(group);
	}

	public void saveOrUpdateGroupNotification(GroupNotification notification) {
		getGroupNotificationDAO().saveOrUpdateNotification(notification);
	}

	@Override
	public SourceNotification getSourceNotification(long notificationId) {
		return getSourceNotificationDAO().getNotification(notificationId);
	}

	@Override
	public List<SourceNotification> getSourceNotificationBySubscriptionId(
			long subscriptionId) {
		return getSourceNotificationDAO().getSourceNotificationBySubscriptionId(
				subscriptionId);
	}

	@Override
	public void saveOrUpdateSourceNotification(SourceNotification notification) {
		getSourceNotificationDAO().saveOrUpdateNotification(notification);
	}

	@Override
	public List<SourceNotification> getActiveSourceNotifications() {
		return getSourceNotificationDAO().getActiveSourceNotifications();
	}

	@Override
	public List<LiveNotification> getAllNotificationsForPerson(Person person) {
		return getLiveNotificationDAO().getAllNotificationsForPerson(person);
	}

	@Override
	public void resetVoiceServiceableNotificationsStateForPerson(
			long personId) {
		getLiveNotificationDAO()
				.resetVoiceServiceableNotificationsStateForPerson(personId);
	}

	@Override
	public void saveOrUpdateNotification(Notification notification) {
		getNotificationDAO().saveOrUpdate(notification);
	}

	@Override
	public Notification getNotification(long notificationId) {
		// Loads by the NotificationBase class, so a notification of any category is found by its
		// id. Callers here treat null as not found and branch on getCategory or call the
		// notification's own methods.
		return getNotificationDAO()
				.get(notificationId, NotificationBase.class);
	}

	@Override
	public void deleteNotificationEvent(long notificationEventId) {
		getNotificationEventDAO().deleteNotificationEvent(notificationEventId);
	}

	@Override
	public void deleteNotificationEvent(NotificationEvent event) {
		getNotificationEventDAO().deleteNotificationEvent(event);
	}

	@Override
	public void saveOrUpdateNotificationEvent(NotificationEvent event) {
		getNotificationEventDAO().saveOrUpdateNotificationEvent(event);
	}

	/**
	 * Returns false after logging when the event has no target or its target id no longer loads.
	 * Otherwise the freshly loaded notification handles the event and true comes back; exceptions
	 * thrown by process reach the caller unchanged.
	 */
	@Override
	public boolean processNotificationEvent(NotificationEvent event) {
		if (event.getTargetNotification() == null) {
			logError(LogMessages.MISSING_TARGET_NOTIFICATION,
					new Object[] { event.getEventId() });
			return false;
		}

		Notification notification = getNotification(event
				.getTargetNotification().getId());
		if (notification == null) {
			logError(LogMessages.UNABLE_TO_RETRIEVE_NOTIFICATION,
					new Object[] { event.getTargetNotification().getId(),
							event.getEventId() });
			return false;
		}
		// Rebinds the event to the instance just loaded, so process runs on the same object the
		// event now points at rather than on the reference the event arrived with.
		event.setTargetNotification(notification);
		notification.process(event);
		return true;
	}

	@Override
	@SuppressExceptionLogging
	public int populateSourceRecipients(SourceNotification notification) {
		int retVal = 0;
		StringBuffer logBuffer = new StringBuffer();
		RecipientDAO rDAO = getRecipientDAO();
		// The organization comes from the event's company id, and every name is looked up only
		// inside it with findRecipientInOrg.
		Organization org = getOrganizationDAO().getOrganizationById(
				notification.getEvent().getCompanyId());
		for (String recipientName : notification.getTargetedRecipients()) {
			try {
				Recipient recipient = rDAO.findRecipientInOrg(org,
						recipientName);
				// A null lookup result is skipped silently: it is neither counted nor audited,
				// unlike a name that raises TelviRoNotFoundException.
				if (recipient != null) {
					logBuffer.append(recipientName);
					logBuffer.append(", ");
					retVal++;
					if (recipient.getCategory() == RecipientCategory.PERSON) {
						Person person = (Person) recipient;
						// A fresh replacement chain is built for each person and handed to
						// getActualRecipients with the current time, so chains from one name never
						// carry over to the next.
						Set<Recipient> replacementChain = new HashSet<Recipient>();
						// Starts empty so that, when a circular replacement reference is thrown,
						// this name adds nobody, although it was already counted in retVal and
						// logged as found.
						Set<Person> actualRecipients = new HashSet<Person>();

						try {
							actualRecipients = person.getActualRecipients(
									new Date(), replacementChain);
						} catch (TelviRoCircularReferenceException e) {
							logWarn(
									LogMessages.REPLACEMENT_CIRCULAR_REFERENCE,
									new Object[] { recipient
											.getNotificationTargetName() }
									);
						}
						// It counts as a replacement when the first person yielded by the set's
						// iterator has a different id from the named person; the audit then lists
						// every actual recipient, not just that first one.
						if (actualRecipients.size() > 0
								&& actualRecipients.iterator().next().getId() != recipient
										.getId()) {
							NotificationAuditEvent auditEvent = NotificationAuditEvent
									.createEvent(notification.getEventId(),
											notification.getId(),
											TelviRoAuditEventType.REPLACEMENT);
							auditEvent.setRecipientId(recipient.getId());
							Iterator<Person> actualIter = actualRecipients
									.iterator();
							StringBuilder sb = new StringBuilder();
							while (actualIter.hasNext()) {
								sb.append(actualIter.next()
										.getDisplayName());
								sb.append(", ");
							}
							// Drops the trailing ", " left by the loop; the set is non-empty here,
							// so for display names X and Y the text "X, Y, " becomes "X, Y".
							auditEvent.setAuditMessage(sb.substring(0,
									sb.length() - 2));
							getAuditService().saveOrUpdateAuditEvent(auditEvent);
						}

						for (Person aRecipient : actualRecipients) {
							notification.addRecipient(aRecipient);
						}
					} else {
						// Non-person recipients, such as teams, groups and devices, are added
						// exactly as found, with no replacement lookup.
						notification.addRecipient(recipient);
					}
				}
			} catch (TelviRoNotFoundException exp) {
				NotificationAuditEvent auditEvent = NotificationAuditEvent
						.createEvent(
								notification.getEventId(),
								notification.getId(),
								TelviRoAuditEventType.RECIPIENT_NOT_FOUND);
				auditEvent.setAuditMessage(recipientName);
				getAuditService().saveOrUpdateAuditEvent(auditEvent);
				logWarn(LogMessages.RECIPIENT_NOT_FOUND,
						new Object[] { recipientName });
			}
		}
		// Saved once after the loop, even when no name resolved, so the notification is stored
		// with whatever recipients were added.
		saveOrUpdateSourceNotification(notification);
		// logBuffer holds each resolved name followed by ", ", for example "a, b, ".
		logInfo(LogMessages.RECIPIENTS, new Object[] { logBuffer });
		return retVal;
	}

	@Override
	@SuppressExceptionLogging
	public List<Recipient> getRealRecipients(Organization org,
			Collection<String> recipientNames) {
		RecipientDAO rDAO = getRecipientDAO();
		List<Recipient> recipients = new ArrayList<Recipient>();
		for (String recipientName : recipientNames) {
			try {
				Recipient recipient = rDAO.findRecipientInOrg(org,
						recipientName);
				if (recipient != null) {
					if (recipient.getCategory() == RecipientCategory.PERSON) {
						Person person = (Person) recipient;
						Set<Recipient> replacementChain = new HashSet<Recipient>();
						Set<Person> actualRecipients = new HashSet<Person>();

						try {
							actualRecipients = person.getActualRecipients(
									new Date(), replacementChain);
						} catch (TelviRoCircularReferenceException e) {
							logWarn(
									LogMessages.REPLACEMENT_CIRCULAR_REFERENCE,
									new Object[] { recipient
											.getNotificationTargetName() }
									);
						}

						for (Person aRecipient : actualRecipients) {
							recipients.add(aRecipient);
						}
					} else {
						recipients.add(recipient);
					}
				}
			} catch (TelviRoNotFoundException exp) {
				logWarn(LogMessages.RECIPIENT_NOT_FOUND,
						new Object[] { recipientName });
			}
		}
		return recipients;
	}

	/**
	 * A plain lookup with findRecipient(org, name) rather than findRecipientInOrg, and with no
	 * person expansion, so each hit is returned as the named recipient itself. Unknown names are
	 * logged and skipped.
	 */
	@Override
	@SuppressExceptionLogging
	public List<Recipient> getRecipients(Organization org,
			Collection<String> recipientNames) {
		RecipientDAO rDAO = getRecipientDAO();
		List<Recipient> recipients = new ArrayList<Recipient>();
		for (String recipientName : recipientNames) {
			try {
				Recipient recipient = rDAO.findRecipient(org, recipientName);
				if (recipient != null) {
					recipients.add(recipient);
				}
			} catch (TelviRoNotFoundException exp) {
				logWarn(LogMessages.RECIPIENT_NOT_FOUND,
						new Object[] { recipientName });
			}
		}
		return recipients;
	}

	/**
	 * Same as the overload above, but names are resolved without any organization.
	 */
	@Override
	@SuppressExceptionLogging
	public List<Recipient> getRecipients(Collection<String> recipientNames) {
		RecipientDAO rDAO = getRecipientDAO();
		List<Recipient> recipients = new ArrayList<Recipient>();
		for (String recipientName : recipientNames) {
			try {
				Recipient recipient = rDAO.findRecipient(recipientName);
				if (recipient != null) {
					recipients.add(recipient);
				}
			} catch (TelviRoNotFoundException exp) {
				logWarn(LogMessages.RECIPIENT_NOT_FOUND,
						new Object[] { recipientName });
			}
		}
		return recipients;
	}

	@Override
	public Recipient findRecipient(String recipientTargetName) {
		return getRecipientDAO().findRecipient(recipientTargetName);
	}

	@Override
	public Recipient findRecipient(Organization org,
			String recipientTargetName) {
		return getRecipientDAO().findRecipientInOrg(org, recipientTargetName);
	}

	/**
	 * Derives the organization from the source notification's event company id, then calls
	 * findRecipient(org, name), not the findRecipientInOrg used by the Organization overload
	 * above.
	 */
	@Override
	public Recipient findRecipient(SourceNotification sourceNotification,
			String recipientTargetName) {
		Organization org = getOrganizationDAO().getOrganizationById(
				sourceNotification.getEvent().getCompanyId());
		return getRecipientDAO().findRecipient(org, recipientTargetName);
	}

	/**
	 * Throws TelviRoExecutionException with the NO_RES message when no source notification has
	 * that id; otherwise it returns the resolved-name count from the object overload.
	 */
	@Override
	public int populateSourceRecipients(long sourceNotificationId) {
		SourceNotification sourceNotification = getSourceNotification(sourceNotificationId);
		if (sourceNotification == null) {
			throw new TelviRoExecutionException(logString(
					LogMessages.NO_RES,
					new Object[] { sourceNotificationId }));
		}

		return populateSourceRecipients(sourceNotification);
	}

	@Override
	public List<NotificationEvent> getPendingNotificationEvents(Node node) {
		return getNotificationEventDAO().getPendingNotificationEvents(node);
	}

	/**
	 * An audit event is written only when at least one event was deleted, with text such as
	 * "Deleted 12 expired notification events"; a zero count leaves no audit record.
	 */
	@Override
	public void deleteExpiredNotificationEvents(Date expirationDate) {
		int deletedCount = getNotificationEventDAO()
				.deleteExpiredNotificationEvents(expirationDate);
		if (deletedCount > 0) {
			TelviRoAuditEvent auditEvent = TelviRoAuditEvent
					.createEvent(TelviRoAuditEventType.DELETE_EXPIRED_NOTIFICATION_EVENTS,
									"Deleted " + deletedCount + " expired notification events");
			getAuditService().saveOrUpdateAuditEvent(auditEvent);
		}
	}

	/**
	 * Returns an empty, modifiable set when the event has no current main process; otherwise it
	 * returns a copy of that process's shared keys, never its owned keys.
	 */
	@Override
	public Set<String> getAssociatedScriptObjectKeys(long targetEventId) {
		Set<String> keys = new HashSet<String>();
		TelviRoProcess process = getProcessDAO()
				.getCurrentMainProcessForEvent(targetEventId);
		if (process == null) {
			return keys;
		}

		keys.addAll(process.getSharedScriptObjectKeys());
		return keys;
	}

	/**
	 * Finds the event id for the person notification first, then resolves the event script object
	 * exactly as getEventScriptObject does.
	 */
	@Override
	public EventScriptObject getEventScriptObjectByPersonNotificationId(
			ScriptInterpreterFactory scriptInterpreterFactory,
			long personNotificationId) {
		return getEventScriptObject(scriptInterpreterFactory,
				getEventDAO()
						.getEventIdByPersonNotificationId(personNotificationId));
	}

	/**
	 * Returns null when the event has no current main process or when none of its shared keys maps
	 * to an EventScriptObject in the interpreter's object manual service. Every key is checked and
	 * each match overwrites result, so when several keys match, the one kept depends on the set's
	 * iteration order.
	 */
	@Override
	public EventScriptObject getEventScriptObject(
			ScriptInterpreterFactory scriptInterpreterFactory,
			long eventId) {
		EventScriptObject result = null;
		Set<String> keys = new HashSet<String>();
		TelviRoProcess process = getProcessDAO()
				.getCurrentMainProcessForEvent(eventId);
		if (process == null) {
			return result;
		}

		keys.addAll(process.getSharedScriptObjectKeys());
		for (String key : keys) {
			ScriptObject object = scriptInterpreterFactory
					.getObjectManualService().getScriptObject(key);
			if (object != null && object instanceof EventScriptObject) {
				result = (EventScriptObject) object;
			}
		}

		return result;
	}

	/**
	 * Unites the owned and shared script object keys of the notification's main process; a key
	 * present in both lists appears once.
	 */
	@Override
	public Set<String> getAssociatedScriptObjectKeysByNotification(
			long targetNotificationId) {
		TelviRoProcess process = getProcessDAO()
				.getMainProcessForNotification(targetNotificationId);
		Set<String> keys = new HashSet<String>();

		keys.addAll(process.getOwnedScriptObjectKeys());
		keys.addAll(process.getSharedScriptObjectKeys());
		return keys;
	}

	@Override
	public List<String> getAllRelatedRecipients(
			SourceNotification sourceNotification) {
		return getRecipientNotificationDAO().getRelatedRecipients(
				sourceNotification);
	}

	/**
	 * Loads the source notification, resolves the target name inside its event's organization, and
	 * asks the recipient notification DAO whether that recipient is related to this notification
	 * id.
	 */
	@Override
	public boolean isRecipientRelated(long sourceNotificationId,
			String targetName) {
		SourceNotification notification = getSourceNotificationDAO()
				.getNotification(sourceNotificationId);
		Organization org = getOrganizationDAO().getOrganizationById(
				notification.getEvent().getCompanyId());
		Recipient recipient = getRecipientDAO().findRecipientInOrg(org,
				targetName);
		// The DAO receives the implementation class as a fully qualified string; renaming or
		// moving that class would require this literal to change with it.
		String className = "com.mitebex.apex.model.notifications.RecipientNotificationImpl";
		return getRecipientNotificationDAO().isRecipientRelated(className,
				notification.getId(), recipient);
	}

	@Override
	public List<String> getAllLinkedRecipients(
			SourceNotification sourceNotification) {
		return getRecipientNotificationDAO().getLinkedRecipients(
				sourceNotification);
	}

	@Override
	public List<String> getAllDeliveredRecipients(
			SourceNotification sourceNotification) {
		return getRecipientNotificationDAO().getDeliveredRecipients(
				sourceNotification);
	}

	@Override
	public List<String> getAllDelinkedRecipients(
			SourceNotification sourceNotification) {
		return getRecipientNotificationDAO().getDelinkedRecipients(
				sourceNotification);
	}

	public List<SourceNotification> getRelatedSourceNotifications(
			TelviRoProcess process) {
		return getSourceNotificationDAO().getRelatedSourceNotifications(
				process);
	}

	@Override
	public List<Long> getRelatedRecipientNotificationIds(
			long sourceNotificationId, List<String> recipients) {
		return getSourceNotificationDAO().getRelatedRecipientNotificationIds(
				sourceNotificationId, recipients);
	}

	@Override
	public NotificationCommodity getNotificationContent(
			long personNotificationId, DeviceType deviceType) {
		PersonNotification notification = getPersonNotificationDAO()
				.getNotification(personNotificationId);
		return notification.getContent(deviceType);
	}

	/**
	 * Maps a notification id to its person notification id by category: a PERSON id maps to
	 * itself, a DEVICE notification to its parent, and a LIVE notification to its grandparent. For
	 * example, a live notification whose parent is device notification 7, with parent person
	 * notification 3, gives 3. Unknown ids and every other category give 0.
	 */
	@Override
	public long getPersonNotificationId(long notificationId) {
		Notification notification = getNotification(notificationId);
		if (notification == null) {
			return 0L;
		}

		if (notification.getCategory() == NotificationCategory.LIVE) {
			return notification.getParent().getParent().getId();
		} else if (notification.getCategory() == NotificationCategory.DEVICE) {
			return notification.getParent().getId();
		} else if (notification.getCategory() == NotificationCategory.PERSON) {
			return notificationId;
		}

		return 0L;
	}

	/**
	 * Shorthand for getNotificationContent with DeviceType.VOICE.
	 */
	@Override
	public NotificationCommodity getNotificationVoiceContent(
			long personNotificationId) {
		PersonNotification notification = getPersonNotificationDAO()
				.getNotification(personNotificationId);
		return notification.getContent(DeviceType.VOICE);
	}

	/**
	 * Converts the classification text to a DeviceType through getDeviceType and forwards to the
	 * DeviceType overload, so text that matches nothing is reported as BROWSER.
	 */
	@Override
	public void injectResponseMessage(long targetNotificationId,
			NotificationEventStatus status, String response, Person replier,
			String deviceClassification) {
		injectResponseMessage(targetNotificationId, status, response, replier,
				getDeviceType(deviceClassification));
	}

	/**
	 * Tries the enum constant name first, upper-cased, so "voice" gives VOICE. When that fails,
	 * including for null input, where toUpperCase throws and the exception is caught, the
	 * description of each listed type is compared ignoring case. Anything still unmatched, null
	 * included, falls back to BROWSER. Types absent from the list can match only by constant name.
	 */
	private DeviceType getDeviceType(String deviceClassification) {
		DeviceType type;
		try {
			type = DeviceType.valueOf(deviceClassification.toUpperCase());

		} catch (Exception exp) {
			if (DeviceType.BES.getDescription().equalsIgnoreCase(deviceClassification)) {
				return DeviceType.BES;
			} else if (DeviceType.EMAIL.getDescription().equalsIgnoreCase(
					deviceClassification)) {
				return DeviceType.EMAIL;
			} else if (DeviceType.GENERIC.getDescription().equalsIgnoreCase(
					deviceClassification)) {
				return DeviceType.GENERIC;
			} else if (DeviceType.IM.getDescription().equalsIgnoreCase(
					deviceClassification)) {
				return DeviceType.IM;
			} else if (DeviceType.NUMERIC_PAGER.getDescription()
					.equalsIgnoreCase(deviceClassification)) {
				return DeviceType.NUMERIC_PAGER;
			} else if (DeviceType.TEXT_PAGER.getDescription().equalsIgnoreCase(
					deviceClassification)) {
				return DeviceType.TEXT_PAGER;
			} else if (DeviceType.TEXT_PHONE.getDescription().equalsIgnoreCase(
					deviceClassification)) {
				return DeviceType.TEXT_PHONE;
			} else if (DeviceType.VIRTUAL.getDescription().equalsIgnoreCase(
					deviceClassification)) {
				return DeviceType.VIRTUAL;
			} else if (DeviceType.VOICE.getDescription().equalsIgnoreCase(
					deviceClassification)) {
				return DeviceType.VOICE;
			} else {
				return DeviceType.BROWSER;
			}
		}
		return type;
	}

	/**
	 * Audits the response only when the notification exists and a replier is given, with text of
	 * the form "<response> from <short name> from <device description>". The response message is
	 * built and injected in every case, even for an unknown notification id, and the company name
	 * is then left unset. deviceClassification must be non-null, since its description and name
	 * are always read.
	 */
	@Override
	public void injectResponseMessage(long targetNotificationId,
			NotificationEventStatus status, String response, Person replier,
			DeviceType deviceClassification) {
		Notification notification = getNotification(targetNotificationId);
		if (notification != null && replier != null) {
			String strLog = response + " from "
					+ replier.getShortDisplayName() + " from "
					+ deviceClassification.getDescription();
			NotificationAuditEvent auditEvent = NotificationAuditEvent
					.createEvent((notification.getEventId()),
									(targetNotificationId),
									TelviRoAuditEventType.RESPONSE);
			auditEvent.setAuditMessage(strLog);
			auditService.saveOrUpdateAuditEvent(auditEvent);
		}
		ProcessNotificationResponseMessage message = new ProcessNotificationResponseMessage();
		message.setTargetNotificationId(targetNotificationId);
		message.setStatus(status);
		// The reply text is stored under the name of NotificationVariable.REPLY; the responder
		// target is added only when a replier is given.
		message.setStringValue(NotificationVariable.REPLY.toString(), response);
		if (replier != null) {
			message.setStringValue(
					NotificationVariable.RESPONDER_TARGET.toString(),
					replier.getTargetName());
		}
		message.setStringValue(
				NotificationVariable.DEVICECLASSIFICATION.toString(),
				deviceClassification.toString());
		// Stamped with the current time in milliseconds since the epoch, at the moment this
		// message is built.
		message.setResponseTime(new Date().getTime());

		if (notification != null) {
			message.setCompanyName(notification.getEvent().getDomain()
					.getOrganization().getName());
		}
		getMessageDAO().injectMessage(message);
	}

	/**
	 * Each incident id is a fixed prefix plus a fresh primary key from the JDBC DAO, so key 4711
	 * gives "WEB_MESSAGE_4711"; the prefixes of the sibling methods below tell the kinds of
	 * incident apart.
	 */
	@Override
	public String getNewIncidentId() {
		return "WEB_MESSAGE_" + getJDBCDAO().newPrimaryKey();
	}

	@Override
	public String getNewScheduledMessageIncidentId() {
		return "SCHEDULED_" + getJDBCDAO().newPrimaryKey();
	}

	public String getNewPhoneCallOutIncidentId() {
		return "PHONE_CALLOUT_" + getJDBCDAO().newPrimaryKey();
	}
	
	@Override
	public String getNewValidationIncidentId() {
		return "VALIDATION_" + getJDBCDAO().newPrimaryKey();
	}
	
	public String getNewTemporaryReplacementIncidentId() {
		return "TEMP_REPLACEMENT_" + getJDBCDAO().newPrimaryKey();
	}
	
	public String getNewErrorResponseIncidentId() {
		return "ERROR_RESPONSE_" + getJDBCDAO().newPrimaryKey();
	}

	/**
	 * Sends a plain message with no device-name filter; the next overload then adds no device-type
	 * filter, incident id, custom panel or predicates, and uses the "messaging" domain.
	 */
	@Override
	public Event injectNewMessage(Person sender,
			Collection<String> targetNames, String subject, String message) {
		return injectNewMessage(sender, targetNames, subject, message, null);
	}

	@Override
	public Event injectNewMessage(Person sender,
			Collection<String> targetNames, String subject, String message,
			Collection<String> deviceFilter) {
		return injectNewMessage(sender, targetNames, subject, message, null, 
				deviceFilter, null, null, null, "messaging");
	}
	
	/**
	 * Builds a new event from the arguments, saves it and injects an inbound event message for it,
	 * then returns the saved event. Optional parts (subject, payload, sender details, custom
	 * panel, filters, predicates) enter the event commodity only when present. targetNames must be
	 * non-null, and the domain lookup must return a domain.
	 */
	@Override
	public Event injectNewMessage(Person sender,
			Collection<String> targetNames, String subject, String message,
			Collection<String> filterDeviceTypes,
			Collection<String> deviceFilter,
			String incidentId,
			String customPanel,
			Map<String, String> predicates,
			String domainName) {

		Event event = new EventImpl();
		event.setIncidentId(incidentId);
		// A null domain name falls back to "messaging", and the domain is then resolved by that
		// name for the sender.
		if (domainName == null) {
			domainName = "messaging";
		}				
		EventDomain eventDomain = getSubscriptionService()
		  .getEventDomainByName(domainName, sender);
		event.setDomain(eventDomain);
		// The stored domain name comes from the resolved domain, not from the argument.
		event.setDomainName(eventDomain.getName());

		// Copied into a fresh list so the event holds its own recipients list rather than the
		// caller's collection.
		List<String> recipients = new ArrayList<String>();
		for (String recipient : targetNames) {
			recipients.add(recipient);
		}

		event.getEventCommodity().addData("recipients", recipients);
		// Subjects and messages rejected by isEmptyString are left out of the commodity instead of
		// being stored.
		if (!StringUtility.isEmptyString(subject)) {
			event.getEventCommodity().addData("subject", subject);
		}

		if (!StringUtility.isEmptyString(message)) {
			event.getEventCommodity().addData("payload", message);
		}

		// Company id and name come from the sender's organization; without a sender the event
		// carries neither of them, nor a sender name.
		if (sender != null) {
			event.setCompanyId(sender.getOrganization().getId());
			event.setCompanyName(sender.getOrganization().getName());
			event.getEventCommodity().addData("sender", sender.getTargetName());
			
			event.setSender(sender.getTargetName());
			
			if (sender.getOrganization() != null) {
				event.getEventCommodity().addData("organization",
						sender.getOrganization().getName());
			}

			if (sender.getFirstName() != null) {
				event.getEventCommodity().addData("firstName",
						sender.getFirstName());
			}

			if (sender.getLastName() != null) {
				event.getEventCommodity().addData("lastName",
						sender.getLastName());
			}
		}
		
		if (customPanel != null) {
			event.getEventCommodity().addData("customPanel", customPanel);
		}

		// Duplicates are removed through a HashSet, so the stored list holds each device name
		// once, in the set's iteration order. An empty filter adds nothing.
		if (deviceFilter != null && deviceFilter.size() > 0) {
			Set<String> deviceFilterNames = new HashSet<String>();
			for (String aFilter : deviceFilter) {
				deviceFilterNames.add(aFilter);
			}
			event.getEventCommodity().addData("deviceNamefilter", new ArrayList<String>(deviceFilterNames));
		}

		// Device-type filters are deduplicated the same way and stored under "devicefilter",
		// separate from the device-name filter above.
		if (filterDeviceTypes != null && filterDeviceTypes.size() > 0) {
			Set<String> deviceFilterTypes = new HashSet<String>();
			for (String aFilter : filterDeviceTypes) {
				deviceFilterTypes.add(aFilter);
			}
			event.getEventCommodity().addData("devicefilter", new ArrayList<String>(deviceFilterTypes));
		}

		// Makes two passes over the predicates. The first collects delimiters from keys of the
		// form predicate_delimiter_<name>, keyed by the lower-cased name. The second adds every
		// other predicate under its lower-cased key, as a list when its delimiter occurs in the
		// value. For example, {"predicate_delimiter_colors": ",", "colors": "red,blue"} stores
		// colors as ["red", "blue"], while "colors": "red" stays a single string.
		if (predicates != null) {
			Map<String, String> delimiterMap = new HashMap<String, String>();
			for (String predicate : predicates.keySet()) {
				if (predicate.startsWith("predicate_delimiter_")) {
					String key = predicate
							.substring("predicate_delimiter_"
									.length()).toLowerCase();
					String value = predicates.get(predicate);
					delimiterMap.put(key, value);
				}
			}
			
			for (String predicate : predicates.keySet()) {
				if (predicate.startsWith("predicate_delimiter_")) {
					continue;
				}
				String value = predicates.get(predicate);
				// The delimiter is looked up with the predicate key exactly as given, while
				// delimiter keys were lower-cased above, so a split happens only when the
				// predicate key is already lower case.
				String delimiter = delimiterMap.get(predicate);
				if (delimiter != null && value.contains(delimiter)) {
					// The delimiter is quoted for String.split, so characters such as "." or "|"
					// are matched as plain text here, like the contains test just above.
					String[] predicateValues = value.split(Pattern.quote(delimiter));
					event.getEventCommodity().addData(predicate.toLowerCase(), Arrays.asList(predicateValues));
				} else {
					event.getEventCommodity().addData(predicate.toLowerCase(), value);
				}
			}
		}

		// The event is stored before injection because injectEventMessage reads its id and company
		// id into the message.
		getEventDAO().saveOrUpdateEvent(event);
		injectEventMessage(event);
		return event;
	}
	
	/**
	 * Goes through the full injectNewMessage with empty filter sets, which add nothing, plus a
	 * TEMP_REPLACEMENT_ incident id and the "messaging" domain.
	 */
	@Override
	public Event injectTemporaryReplacementMessage(Person sender,
	                             Collection<String> targetNames,
	                             String subject, String message) {
		
		return injectNewMessage(sender, targetNames, subject, message, 
			  new HashSet<String>(), new HashSet<String>(),
			  getNewTemporaryReplacementIncidentId(), null, null, "messaging");
	}

	/**
	 * Builds a "devicevalidation" event addressed by the device's target name, stores it and
	 * injects it. Unlike injectNewMessage, it sets the domain object but not the domain name, and
	 * it takes person details from the device owner rather than from the sender. The announcement
	 * text is always added, with no emptiness check.
	 */
	@Override
	public void injectValidationMessage(Person sender, Device device, String subject, String message, 
			String abbreviatedText, int validationCode) {
		Event event = new EventImpl();
		event.setIncidentId(getNewValidationIncidentId());
		EventDomain eventDomain = getSubscriptionService()
			      .getEventDomainByName("devicevalidation", sender);
		event.setDomain(eventDomain);
		event.getEventCommodity().addData("devicetargetname", 
				device.getNotificationTargetName());
		event.getEventCommodity().addData("devicename", 
				device.getDeviceName().getName());

		if (!StringUtility.isEmptyString(subject)) {
			event.getEventCommodity().addData("subject", subject);
		}
		
		if (!StringUtility.isEmptyString(message)) {
			event.getEventCommodity().addData("payload", message);
		}
		
		event.getEventCommodity().addData("announcement", abbreviatedText);
		// The code is stored as a decimal string, so 4821 becomes "4821".
		event.getEventCommodity().addData("validationcode", Long.toString(validationCode));
		if (sender != null) {
			event.setCompanyId(sender.getOrganization().getId());
			event.setCompanyName(sender.getOrganization().getName());
			event.setSender(sender.getTargetName());
			event.getEventCommodity().addData("sender", sender
					.getTargetName());
		}
		
		Person person = device.getOwner();
		if (person != null) {
			event.getEventCommodity().addData("username", 
					person.getTargetName());

			if (person.getOrganization() != null) {
				event.getEventCommodity().addData("organization",
						person.getOrganization().getName());
			}
			
			if (person.getFirstName() != null) {
				event.getEventCommodity().addData("firstName",
						person.getFirstName());
			}

			if (person.getLastName() != null) {
				event.getEventCommodity().addData("lastName",
						person.getLastName());
			}
		} 
		
		getEventDAO().saveOrUpdateEvent(event);
		injectEventMessage(event);
	}

	/**
	 * Starts a call-out with no resource id and no language, and with isMessage false.
	 */
	@Override
	public void initiatePhoneRecordingCallOut(Person sender,
			Long sendTo) {
		initiatePhoneRecordingCallOut(sender, sendTo, null, null, false);
	}

	/**
	 * Builds a "voicerecordings" event for a single phone device, stores it and injects it. The
	 * sender is dereferenced for its target name and organization, so it must not be null. The
	 * device id must resolve, since the device's target name becomes the only recipient.
	 */
	@Override
	public void initiatePhoneRecordingCallOut(Person sender,
			Long phoneDeviceId, String resourceId, String language,
			boolean isMessage) {
		final Device phoneDevice = getDeviceDAO()
				.getDevice(phoneDeviceId);
		
		Event event = new EventImpl();
		event.setIncidentId(getNewPhoneCallOutIncidentId());
		EventDomain eventDomain = getSubscriptionService()
		.getEventDomainByName("voicerecordings", sender);
		event.setDomain(eventDomain);
		event.setSender(sender.getTargetName());
		event.setCompanyId(sender.getOrganization().getId());
		event.setCompanyName(sender.getOrganization().getName());

		List<String> recipients = new ArrayList<String>();
		recipients.add(phoneDevice.getNotificationTargetName());

		event.getEventCommodity().addData("recipients", recipients);

		if (!StringUtility.isEmptyString(resourceId)) {
			event.getEventCommodity().addData("resourceId", resourceId);
		}

		if (!StringUtility.isEmptyString(language)) {
			event.getEventCommodity().addData("language",
					language);
		}

		// The flag is stored only when true; a false call leaves the key absent rather than
		// storing false.
		if (isMessage) {
			event.getEventCommodity().addData("isMessage",
					isMessage);
		}

		// interaction timeout in seconds (8 hours)
		event.getEventCommodity().addData("interaction_timeout",
				Long.toString(28800L));

		getEventDAO().saveOrUpdateEvent(event);
		injectEventMessage(event);
	}

	/**
	 * Wraps an already stored event: the company name is loaded from the organization with the
	 * event's company id, the event id is added as a string, and the incident id is copied. That
	 * organization lookup must succeed, so the event needs a company id that names an
	 * organization.
	 */
	@Override
	public void injectEventMessage(Event event) {
		InboundEventMessage message = new InboundEventMessageImpl();
		message.setCompanyName(
				getOrganizationDAO().getOrganizationById(event.getCompanyId())
						.getName());
		message.addEventId(Long.toString(event.getId()));
		message.setIncidentId(event.getIncidentId());
		getMessageDAO().injectMessage(message);
	}

	/**
	 * Builds an "error_responses" event for the terminated event's company, naming the device and
	 * the earlier message, and sends it as from "SYSTEM". It sets only the domain name, with no
	 * domain object, and stores the event with attachEvent rather than saveOrUpdateEvent before
	 * injecting it. The terminated event id must load, because its company fields are copied.
	 */
	@Override
	public void injectErrorResponse(String subject, String message,
			long terminatedEventId, Device device, String previousMessage) {
		Event systemEvent = getEventDAO().getEvent(terminatedEventId);
		Event event = new EventImpl();
		event.setDomainName("error_responses");
		event.setCompanyId(systemEvent.getCompanyId());
		event.setCompanyName(systemEvent.getCompanyName());
		event.setIncidentId(getNewErrorResponseIncidentId());
		event.getEventCommodity().addData("subject", subject);
		event.getEventCommodity().addData("message", message);
		// The terminated id is stored as a long value, not converted to a string as the validation
		// code is.
		event.getEventCommodity().addData("terminatedEventId",
				terminatedEventId);
		event.getEventCommodity().addData("device",
				device.getNotificationTargetName());
		event.getEventCommodity().addData(
				"previousMessage",
				previousMessage);
		event.getEventCommodity().addData("sender", "SYSTEM");
		event.setSender("SYSTEM");
		getEventDAO().attachEvent(event);
		injectEventMessage(event);
	}

	@Override
	public List<QualifiedNotification> findServiceableLiveNotificationOlderThan(
			Date date) {
		return getLiveNotificationDAO().findServiceableLiveNotificationOlderThan(
				date);
	}

	@Override
	public List<LiveNotification> getAllLiveNotifications(
			List<Long> notificationIds) {
		return getLiveNotificationDAO().getAllLiveNotifications(notificationIds);
	}

	@Override
	public List<LiveNotification> getAllLiveNotificationsForReadOnly(
			List<Long> notificationIds) {
		return getLiveNotificationDAO().getAllLiveNotificationsForReadOnly(
				notificationIds);
	}

	@Override
	public boolean setPresentationScriptForNotification(
			SourceNotification notification, String presentationScriptId) {
		return setPresentationScriptForNotification(
				notification, presentationScriptId, null);
	}

	/**
	 * Looks the script up by id among the PRESENTATION scripts of the event's script package
	 * version. With no device type it becomes the general presentation script; otherwise it
	 * becomes the script for that type. Returns false, changing nothing, when no such script
	 * exists.
	 */
	@Override
	public boolean setPresentationScriptForNotification(
			SourceNotification notification, String presentationScriptId,
			DeviceType devClassification) {
		boolean retVal = false;

		// Saved before the active check, so even a call rejected with TelviRoInvalidStateException
		// has already saved the notification.
		saveOrUpdateSourceNotification(notification);
		if (notification.isActive()) {
			throw new TelviRoInvalidStateException(
					logString(LogMessages.INVALID_SCRIPT_SET, new Object[0]));
		}

		ScriptPackageVersion version = notification.getEvent()
				.getScriptPackageVersion();
		Script script = version.getScript(presentationScriptId,
				ScriptType.PRESENTATION);
		if (script != null) {
			if (devClassification == null) {
				notification.setPresentationScript(script);
			} else {
				notification.setDeviceTypePresentationScript(
						devClassification, script);
			}
			retVal = true;
		}
		return retVal;
	}

	/**
	 * Follows the same order as setPresentationScriptForNotification: save, reject an active
	 * notification, then look up a HANDLER script by id, returning false when there is none.
	 */
	@Override
	public boolean setResponseScriptForNotification(
			SourceNotification notification, String responseScriptId) {
		boolean retVal = false;

		saveOrUpdateSourceNotification(notification);
		if (notification.isActive()) {
			throw new TelviRoInvalidStateException(
					logString(LogMessages.INVALID_SCRIPT_SET_1, new Object[0]));
		}

		ScriptPackageVersion version = notification.getEvent()
				.getScriptPackageVersion();
		Script script = version.getScript(responseScriptId, ScriptType.HANDLER);
		if (script != null) {
			notification.setResponseScript(script);
			retVal = true;
		}
		return retVal;
	}

	/**
	 * Filtering in adds every org device name of the type to the notification's device filters.
	 * Filtering out with no filters yet first fills them with the names of every device type and
	 * then removes this type's names; with existing filters it only removes. For example, with
	 * Email names [Work Email], Voice names [Home Phone, Work Phone] and no filters, filtering out
	 * Voice leaves [Work Email]. A null type yields no names, so nothing is added or removed,
	 * though filtering out from an empty state still fills in every type.
	 */
	@Override
	public void setDeviceFilterForNotification(
			SourceNotification notification,
			DeviceType devClassification, boolean isFilterIn) {
		Organization org = notification.getEvent().getDomain()
				.getOrganization();
		List<String> orgDeviceNames = getOrgDeviceNamesByType(org,
				devClassification);
		saveOrUpdateSourceNotification(notification);
		if (isFilterIn) {
			notification.getDeviceFilters().addAll(orgDeviceNames);
		} else {
			if (notification.getDeviceFilters().isEmpty()) {

				// If there are currently no filters set and a 'filter out' is
				// being requested, then all device type filters will
				// be set and will then have the one requested 'filtered out'
				// removed from the filters list.
				for (DeviceType deviceType : DeviceType.values()) {
					notification.getDeviceFilters().addAll(
							getOrgDeviceNamesByType(org, deviceType));
				}
			}
			notification.getDeviceFilters().removeAll(orgDeviceNames);
		}
	}

	/**
	 * Returns an empty list for a null type or a null organization. Names from the DAO are kept
	 * only when their getType_2 equals the requested type, so the result holds only that type even
	 * if the DAO returns others.
	 */
	private List<String> getOrgDeviceNamesByType(Organization org,
			DeviceType deviceType) {
		List<String> orgDeviceNames = new ArrayList<String>();
		if (deviceType == null || org == null) {
			return orgDeviceNames;
		}
		for (OrgDeviceName orgDeviceName : this.organizationDAO
				.getOrgDeviceNamesForDeviceType(org, deviceType)) {
			if (deviceType.equals(orgDeviceName.getType_2())) {
				orgDeviceNames.add(orgDeviceName.getName());
			}
		}
		return orgDeviceNames;
	}

	/**
	 * Sets the content before saving, the reverse order of the other setters here, and performs no
	 * active-state check.
	 */
	@Override
	public void setGenericContentForNotification(
			SourceNotification notification,
			NotificationCommodity notificationContent) {
		notification.setGenericContent(notificationContent);
		saveOrUpdateSourceNotification(notification);
	}

	/**
	 * Device-specific content requires generic content to exist first; otherwise
	 * TelviRoInvalidStateException is thrown. The content is then put into the device content
	 * keyed by device type.
	 */
	@Override
	public void setDeviceContentForNotification(
			SourceNotification notification,
			NotificationCommodity notificationContent,
			DeviceType deviceType) {
		saveOrUpdateSourceNotification(notification);
		if (notification.getGenericContent() == null) {
			throw new TelviRoInvalidStateException(
					logString(LogMessages.INVALID_CONT_SET, new Object[0]));
		}

		notification.getDeviceContent().put(deviceType, notificationContent);

	}

	/**
	 * Activates an inactive source notification and returns the GenerateNotificationsMessage that
	 * starts generation. The message is not sent here, so the caller must deliver it. An active
	 * notification raises TelviRoInvalidStateException; one with no targeted recipients is audited
	 * as SOURCE_NOTIFICATION_NO_RECIPIENTS, stays inactive, and yields null.
	 */
	@Override
	public GenerateNotificationsMessage performNotification(
			long sourceNotificationId, Date actualReminderDate, 
			boolean allowOutOfCoverageNotification) {
		SourceNotification notification = getSourceNotification(sourceNotificationId);
		if (notification.isActive()) {
			throw new TelviRoInvalidStateException(
					logString(LogMessages.INVALID_PERF_NOTF, new Object[0]));
		}

		// Nothing to send without targeted recipients
		if (notification.getTargetedRecipients().isEmpty()) {
			NotificationAuditEvent auditEvent = NotificationAuditEvent
					.createEvent((notification.getEventId()),
							(sourceNotificationId),
							TelviRoAuditEventType.SOURCE_NOTIFICATION_NO_RECIPIENTS);
			getAuditService().saveOrUpdateAuditEvent(auditEvent);
			return null;
		}
		// Active is set before the message is built and saved, so a second call for the same id is
		// rejected by the check above.
		notification.setActive(true);
		notification.setAllowOutOfCoverageNotifications(allowOutOfCoverageNotification);
		GenerateNotificationsMessage result = new GenerateNotificationsMessage(
				notification.getEventId(), notification.getId(),
				actualReminderDate);
		result.setCompanyName(notification.getEvent()
				.getDomain().getOrganization().getName());
		saveOrUpdateSourceNotification(notification);
		return result;
	}

	@Override
	public List<String> getStakeHoldersForNotification(
			SourceNotification notification) {
		// Each of these recipient queries, and linkRecipientsForNotification, runs ensureValid and
		// saves the notification before the DAO call, so pending changes to the notification are
		// written before it is queried.
		ensureValid();
		saveOrUpdateSourceNotification(notification);
		return getAllRelatedRecipients(notification);
	}

	@Override
	public List<String> getLinkedRecipientsForNotification(
			SourceNotification notification) {
		ensureValid();
		saveOrUpdateSourceNotification(notification);
		return getAllLinkedRecipients(notification);
	}

	@Override
	public List<String> getDelinkedRecipientsForNotification(
			SourceNotification notification) {
		ensureValid();
		saveOrUpdateSourceNotification(notification);
		return getAllDelinkedRecipients(notification);
	}

	@Override
	public List<String> getDeliveredRecipientsForNotification(
			SourceNotification notification) {
		ensureValid();
		saveOrUpdateSourceNotification(notification);
		return getAllDeliveredRecipients(notification);
	}

	@Override
	public void linkRecipientsForNotification(SourceNotification notification,
			List<String> recipients) {
		ensureValid();
		saveOrUpdateSourceNotification(notification);
		notification.link(recipients);
	}

	public DeviceService getDeviceService() {
		return deviceService;
	}

	public void setDeviceService(DeviceService deviceService) {
		this.deviceService = deviceService;
	}

	/**
	 * Examines the parent of one recipient notification, considering only TEAM and GROUP parents.
	 * When the DAO counts no active children for that parent and child, a delink message for the
	 * parent alone is published and posted through the context, and true is returned. Otherwise
	 * nothing is sent and the result is false.
	 */
	@Override
	public boolean processParentForDelink(long recipientNotificationId,
			NodeComponentContext context) {
		boolean retVal = false;
		RecipientNotification recipientNotification = getRecipientNotification(recipientNotificationId);
		Notification tentativeParent = recipientNotification.getParent();
		if (tentativeParent.getCategory() == NotificationCategory.TEAM
				|| tentativeParent.getCategory() == NotificationCategory.GROUP) {
			int childrenCount = getRecipientNotificationDAO().countActiveChildrenNotifications(
					recipientNotification, tentativeParent);
			if (childrenCount == 0) {
				DelinkNotificationsMessage message = new DelinkNotificationsMessage();
				List<Long> notificationIds = new ArrayList<Long>();
				notificationIds.add(tentativeParent.getId());
				message.setNotificationIds(notificationIds);
				message.setCompanyName(tentativeParent.getEvent().getDomain().getOrganization().getName());
				// publish is called with the message class before post, the same order used by
				// every context-based send in this class.
				context.publish(DelinkNotificationsMessage.class);
				context.post(message);
				retVal = true;
			}
		}
		return retVal;
	}

	@Override
	public void refreshNotification(Notification notification) {
		getNotificationDAO().refresh(notification);
	}

	/**
	 * Audits the delink against the source notification only when audit is true, then sends it.
	 */
	@Override
	public void delink(long eventId, long sourceNotificationId, List<String> recipients,
			NodeComponentContext context, boolean audit) {
		if (audit) {
			NotificationAuditEvent auditEvent = NotificationAuditEvent.createEvent(eventId,
					sourceNotificationId, TelviRoAuditEventType.DELINK_NOTIFICATION, recipients);
			getAuditService().saveOrUpdateAuditEvent(auditEvent);
		}
		delinkNotifications(eventId, sourceNotificationId, recipients, context);
	}

	/**
	 * Always audits, but against notificationId rather than the source notification id; the delink
	 * itself still targets the source notification's recipients.
	 */
	@Override
	public void delink(long eventId, long sourceNotificationId, List<String> recipients,
			NodeComponentContext context, long notificationId) {
		NotificationAuditEvent auditEvent = NotificationAuditEvent.createEvent(eventId,
				notificationId, TelviRoAuditEventType.DELINK_NOTIFICATION, recipients);
		getAuditService().saveOrUpdateAuditEvent(auditEvent);
		delinkNotifications(eventId, sourceNotificationId, recipients, context);
	}

	/**
	 * Turns recipient names into the ids of their recipient notifications under the source
	 * notification and posts one delink message carrying the event id and company name. The source
	 * notification id must load, because its event supplies the company.
	 */
	private void delinkNotifications(long eventId, long sourceNotificationId, List<String> recipients,
			NodeComponentContext context) {
		ensureValid();
		DelinkNotificationsMessage message = new DelinkNotificationsMessage();
		List<Long> recipientIds = getRelatedRecipientNotificationIds(sourceNotificationId,
				recipients);
		message.setEventId(eventId);
		message.setNotificationIds(recipientIds);

		message.setCompanyName(getNotification(sourceNotificationId).getEvent()
				.getDomain().getOrganization().getName());
		context.publish(message.getClass());
		context.post(message);
	}

	/**
	 * Delinks a single notification by id; the same id is read as a source notification to find
	 * the company name.
	 */
	@Override
	public void delinkNotification(long eventId, long notificationId,
			NodeComponentContext context) {
		ensureValid();
		DelinkNotificationsMessage message = new DelinkNotificationsMessage();
		List<Long> ids = new ArrayList<Long>();
		ids.add(notificationId);
		message.setNotificationIds(ids);
		message.setCompanyName(getSourceNotification(notificationId).getEvent()
				.getDomain().getOrganization().getName());
		context.publish(message.getClass());
		context.post(message);
	}

	/**
	 * Mirrors delinkNotifications with a deliver message: recipient names become recipient
	 * notification ids under the source notification, and the company name comes from the source
	 * notification's event.
	 */
	@Override
	public void delivered(long eventId, long sourceNotificationId, List<String> recipients,
			NodeComponentContext context) {
		ensureValid();
		DeliverNotificationsMessage message = new DeliverNotificationsMessage();
		List<Long> recipientNotificationIds = getRelatedRecipientNotificationIds(
				sourceNotificationId, recipients);
		message.setNotificationIds(recipientNotificationIds);
		message.setCompanyName(getSourceNotification(sourceNotificationId).getEvent()
				.getDomain().getOrganization().getName());
		context.publish(message.getClass());
		context.post(message);
	}

	@Override
	public void deleteNotification(Notification notification) {
		getNotificationDAO().delete(notification);
	}

	/**
	 * @return the dynamicTeamService
	 */
	public DynamicTeamDomainService getDynamicTeamService() {
		return dynamicTeamService;
	}

	/**
	 * @param dynamicTeamService
	 *            the dynamicTeamService to set
	 */
	public void setDynamicTeamService(
			DynamicTeamDomainService dynamicTeamService) {
		this.dynamicTeamService = dynamicTeamService;
	}

	@Override
	public void deleteAllNotificationEvents(long targetNotificationId) {
		getNotificationEventDAO().deleteAllNotificationEvents(targetNotificationId);
	}

	@Override
	public NotificationEvent getNotificationEvent(long id) {
		return getNotificationEventDAO().getNotificationEvent(id);
	}

	/**
	 * This and the other report counts and protocol or subscription breakdowns below pass straight
	 * through to the live notification DAO.
	 */
	@Override
	public int getSendCount(DateRange dateRange, final Long orgId) {
		return getLiveNotificationDAO().getSendCount(dateRange, orgId);
	}

	@Override
	public int getSendCount(String domainNameMatch,
			DateRange dateRange) {
		return getLiveNotificationDAO().getSendCount(
				domainNameMatch, dateRange);
	}

	@Override
	public SendCountByProtocol[] getSendCountByProtocol(
	                                                    SendCountByProtocol.SortType sortType, SendCountByProtocol.SortOrder sortOrder,
	                                                    DateRange dateRange, final Long orgId) {
		return getLiveNotificationDAO().getSendCountByProtocol(
				sortType, sortOrder, dateRange, orgId);
	}

	@Override
	public SendCountByProtocol[] getSendCountByProtocol(
	                                                    String domainNameMatch,
	                                                    SendCountByProtocol.SortType sortType, SendCountByProtocol.SortOrder sortOrder,
	                                                    DateRange dateRange) {
		return getLiveNotificationDAO().getSendCountByProtocol(
				domainNameMatch, sortType, sortOrder, dateRange);
	}

	@Override
	public SendCountByProtocol[] getSendCountByProtocol(
	                                                    String domainNameMatch,
	                                                    String subscriptionNameMatch,
	                                                    SendCountByProtocol.SortType sortType, SendCountByProtocol.SortOrder sortOrder,
	                                                    DateRange dateRange) {
		return getLiveNotificationDAO().getSendCountByProtocol(
				domainNameMatch, subscriptionNameMatch, sortType,
				sortOrder, dateRange);
	}

	@Override
	public SendCountBySubscription[] getSendCountBySubscription(
			String domainNameMatch,
			SendCountBySubscription.SortType sortType,
			SendCountBySubscription.SortOrder sortOrder,
			DateRange dateRange) {
		return getLiveNotificationDAO().getSendCountBySubscription(
				domainNameMatch, sortType, sortOrder, dateRange);
	}

	@Override
	public int getReplyCount(DateRange dateRange, final Long orgId) {
		return getLiveNotificationDAO().getReplyCount(
				dateRange, orgId);
	}

	@Override
	public int getReplyCount(String domainNameMatch,
			DateRange dateRange) {
		return getLiveNotificationDAO().getReplyCount(
				domainNameMatch, dateRange);
	}

	@Override
	public ReplyCountByProtocol[] getReplyCountByProtocol(
			ReplyCountByProtocol.SortType sortType,
			ReplyCountByProtocol.SortOrder sortOrder, DateRange dateRange,
			final Long orgId) {
		return getLiveNotificationDAO().getReplyCountByProtocol(
				sortType, sortOrder, dateRange, orgId);
	}

	@Override
	public ReplyCountByProtocol[] getReplyCountByProtocol(
			String domainNameMatch,
			ReplyCountByProtocol.SortType sortType,
			ReplyCountByProtocol.SortOrder sortOrder, DateRange dateRange) {
		return getLiveNotificationDAO().getReplyCountByProtocol(
				domainNameMatch, sortType, sortOrder, dateRange);
	}

	/**
	 * Handles removal of a recipient. Every notification related to it gets an audit event by
	 * recipient category (GROUP_DELETED; TEAM_DELETED for teams and dynamic teams; PERSON_DELETED;
	 * DEVICE_DELETED), and then all of them are delinked by one message. Notifications for other
	 * categories are delinked without an audit. The result is true whether or not anything was
	 * found.
	 */
	@Override
	public boolean orphanNotifications(Recipient aRecipient) {
		// Get notifications attached to the recipient.
		List<RecipientNotification> notifications = getRecipientNotificationDAO()
				.retrieveRelatedNotifications(aRecipient);
		if (notifications.size() > 0) {
			List<Long> notificationIds = new ArrayList<Long>();
			for (RecipientNotification notification : notifications) {
				notificationIds.add(notification.getId());
				if (aRecipient.getCategory() == RecipientCategory.GROUP) {
					// Add Audit for group orphaning
					NotificationAuditEvent auditEvent = NotificationAuditEvent
							.createEvent(notification.getEventId(),
									(notification.getId()),
									TelviRoAuditEventType.GROUP_DELETED);
					getAuditService().saveOrUpdateAuditEvent(auditEvent);
				} else if (aRecipient.getCategory() == RecipientCategory.TEAM
						|| aRecipient.getCategory() == RecipientCategory.DYNAMIC_TEAM) {
					// Add audit for team orphaning
					NotificationAuditEvent auditEvent = NotificationAuditEvent
							.createEvent(notification.getEventId(),
									(notification.getId()),
									TelviRoAuditEventType.TEAM_DELETED);
					getAuditService().saveOrUpdateAuditEvent(auditEvent);
					
				} else if (aRecipient.getCategory() == RecipientCategory.PERSON) {
					NotificationAuditEvent auditEvent = NotificationAuditEvent
							.createEvent(notification.getEventId(),
									(notification.getId()),
									TelviRoAuditEventType.PERSON_DELETED);
					getAuditService().saveOrUpdateAuditEvent(auditEvent);
					// For person and device removal, a related person notification has its
					// device-only device set to null, after a cast through
					// castToPersonNotification.
					if (notification.isPersonNotification()) {
						PersonNotification pNotification = castToPersonNotification(notification);
						pNotification.setDeviceOnlyDevice(null);
					}
				} else if (aRecipient.getCategory() == RecipientCategory.DEVICE) {
					NotificationAuditEvent auditEvent = NotificationAuditEvent
							.createEvent(notification.getEventId(),
									(notification.getId()),
									TelviRoAuditEventType.DEVICE_DELETED);
					getAuditService().saveOrUpdateAuditEvent(auditEvent);
					if (notification.isPersonNotification()) {
						PersonNotification pNotification = castToPersonNotification(notification);
						pNotification.setDeviceOnlyDevice(null);
					}
				}
			}

			// Post delink message for all the notification ids
			postDelinkMessage(notificationIds);
			return true;
		} else {
			return true;
		}
	}

	/**
	 * Sent through the message DAO rather than a context, with only the ids: no event id and no
	 * company name, unlike the context-based delinks.
	 */
	private void postDelinkMessage(List<Long> notificationIds) {
		DelinkNotificationsMessage message = new DelinkNotificationsMessage();
		message.setNotificationIds(notificationIds);
		getMessageDAO().injectMessage(message);
	}

	/**
	 * Claims SERVICEABLE live notifications for the protocol through the DAO and turns them into a
	 * job. The first claimed id supplies the cluster id and, for phone protocols, the single
	 * notification in the job. A null result means nothing was claimed or no phone job could be
	 * built.
	 */
	private Job retrieveServiceableNotifications(long externalId,
			MessageProtocol protocol) {
		Job newJob = null;

		logDebug(LogMessages.LOOKING_FOR_LIVE_NOTIFICATION,
				new Object[] { 0, externalId, protocol });

		List<Long> dispatchingIDs = getLiveNotificationDAO()
				.dispatchNotifications(protocol,
						LiveNotificationState.SERVICEABLE);

		if (dispatchingIDs.size() < 1) {
			logDebug(LogMessages.NO_LIVENOTIFICATION_FOUND,
					new Object[] { 0, externalId, protocol });
			return null;
		} else {
			logDebug(LogMessages.FOUND_LIVENOTIFICATION, new Object[] {
					dispatchingIDs.size(), 0, externalId, protocol });

			Long dispatchID = dispatchingIDs.get(0);
			LiveNotification ln = getLiveNotificationById(dispatchID);

			// phone protocols get a contact session job for the first notification only
			if (protocol == MessageProtocol.PSTN
					|| protocol == MessageProtocol.SIP) {
				// A user that does not exist marks the notification FAILURE, while any other
				// exception returns it to SERVICEABLE; either way no job is returned.
				try {
					newJob = createPhoneJob(externalId, ln);
				} catch (TelviRoUserDoesNotExistException ae) {
					logWarn(LogMessages.UNHANDLED_EXCEPTION,
							new Object[] { ae.getMessage() });
					logWarn(LogMessages.FAILED_TO_CREATE_PHONE_JOB,
							new Object[] { ln.getId() });
					ln.setState(LiveNotificationState.FAILURE);
					saveOrUpdateLiveNotification(ln);
					newJob = null;
				} catch (Exception e) {
					logWarn(LogMessages.UNHANDLED_EXCEPTION,
							new Object[] { e.getMessage() });
					logWarn(LogMessages.FAILED_TO_CREATE_PHONE_JOB,
							new Object[] { ln.getId() });
					ln.setState(LiveNotificationState.SERVICEABLE);
					saveOrUpdateLiveNotification(ln);
					newJob = null;
				}
			} else {
				// Non-phone protocols get one job carrying every claimed id, with the cluster id
				// of the first.
				newJob = createNotificationJob(ln, dispatchingIDs);
			}
		}
		// Logged as created even when the phone path above produced no job.
		logDebug(LogMessages.NEW_JOB_CREATED, new Object[] { 0, externalId,
				protocol });

		return newJob;
	}

	/**
	 * Same claim step for QUERY_PROVIDER notifications, building a QueryJob with every claimed id
	 * and the first one's cluster id; null when none are claimed.
	 */
	private Job retrieveQueryProviderNotifications(long externalId,
			MessageProtocol protocol) {
		Job newJob = null;

		List<Long> dispatchingIDs = getLiveNotificationDAO()
				.dispatchNotifications(protocol,
						LiveNotificationState.QUERY_PROVIDER);

		if (dispatchingIDs.size() < 1) {
			logDebug(LogMessages.NO_LIVENOTIFICATION_FOUND,
					new Object[] { 0, externalId, protocol });
			return null;
		} else {
			Long dispatchID = dispatchingIDs.get(0);
			LiveNotification ln = getLiveNotificationById(dispatchID);
			newJob = createQueryJob(ln, dispatchingIDs);
		}

		return newJob;
	}

	/**
	 * Returns null only when neither pass yields a job; a phone path that claims notifications but
	 * builds no job still lets the query-provider pass run.
	 */
	@Override
	@SuppressExceptionLogging
	public Job createEngineJob(long externalId, MessageProtocol protocol) {
		Job newJob = null;

		// first lets lookup if there are simply any serviceable notifications
		// for that engine
		newJob = retrieveServiceableNotifications(externalId, protocol);

		// no serviceable notifications available, lookup those in
		// QUERY_PROVIDER state
		if (newJob == null) {
			newJob = retrieveQueryProviderNotifications(externalId, protocol);
		}

		// there is definitely nothing to service
		if (newJob == null) {
			logDebug(LogMessages.NO_LIVENOTIFICATION_FOUND,
					new Object[] { 0, externalId, protocol });
		}

		return newJob;
	}

	/**
	 * Returns null when the contact session service creates no session; otherwise returns a
	 * ContactJob holding that session, the notification id and its cluster id.
	 */
	private ContactJob createPhoneJob(long externalId, LiveNotification ln) {
		ContactSession cs = getContactSessionService()
				.createContactSession(externalId, ln);

		if (cs == null) {
			return null;
		} else {
			ContactJob newJob = new ContactJob();

			newJob.setContactSession(cs);
			newJob.setNotificationId(ln.getId());
			newJob.setClusterId(ln.getClusterId());

			logInfo(LogMessages.PROCESS_CONTACT_SESSION,
					new Object[] { cs.getId() });

			return newJob;
		}
	}

	/**
	 * Adds every claimed id to the job, not only the first, and logs the comma-separated id list
	 * at warn level.
	 */
	private NotificationJob createNotificationJob(LiveNotification ln,
			List<Long> dispatchingIDs) {
		StringBuffer strBuff = new StringBuffer();

		NotificationJob newJob = new NotificationJob();
		newJob.setClusterId(ln.getClusterId());

		for (Long id : dispatchingIDs) {
			strBuff.append(id);
			strBuff.append(", ");
			newJob.addNotificationID(id);
		}

		logWarn(LogMessages.CREATING_NOTIFICATION_JOB_IDS,
				new Object[] { strBuff });

		return newJob;
	}

	/**
	 * Same as createNotificationJob, but builds a QueryJob.
	 */
	private QueryJob createQueryJob(LiveNotification ln, List<Long> dispatchingIDs) {
		StringBuffer strBuff = new StringBuffer();

		QueryJob newJob = new QueryJob();
		newJob.setClusterId(ln.getClusterId());
		newJob.setClusterId(ln.getClusterId());
		
		for (Long id : dispatchingIDs) {
			strBuff.append(id);
			strBuff.append(", ");
			newJob.addNotificationID(id);
		}

		logWarn(LogMessages.CREATING_QUERY_JOB_IDS, new Object[] { strBuff });

		return newJob;
	}

	public ContactSessionService getContactSessionService() {
		return contactSessionService;
	}

	public void setContactSessionService(
			ContactSessionService contactSessionService) {
		this.contactSessionService = contactSessionService;
	}

	/**
	 * @return the groupService
	 */
	public GroupService getGroupService() {
		return groupService;
	}

	/**
	 * @param groupService
	 *            the groupService to set
	 */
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
	public Set<PersonNotification> getAllPersonNotifications(
			SourceNotification sourceNotification) {

		return getPersonNotificationDAO().getAllPersonNotifications(
				sourceNotification);
	}

	@Override
	public InteractionContext getInteractionContext(
			long notificationId) {
		return getNotificationDAO().getInteractionContext(
				notificationId);
	}

	/**
	 * Child counts below are answered by the team or group notification DAO, with
	 * ignoreNotification passed along unchanged.
	 */
	@Override
	public int unAttemptedChildCount(TeamNotification team,
			Notification ignoreNotification) {
		return getTeamNotificationDAO().unAttemptedChildCount(team, ignoreNotification);
	}

	@Override
	public int nonFailedChildCount(TeamNotification team,
			Notification ignoreNotification) {
		return getTeamNotificationDAO().nonFailedChildCount(team, ignoreNotification);
	}

	@Override
	public int unattemptedChildCount(GroupNotification group,
			Notification ignoreNotification) {
		return getGroupNotificationDAO().unattemptedChildCount(group, ignoreNotification);
	}

	@Override
	public int nonFailedChildCount(GroupNotification group,
			Notification ignoreNotification) {
		return getGroupNotificationDAO().nonFailedChildCount(group, ignoreNotification);
	}

	/**
	 * @return the auditService
	 */
	public AuditService getAuditService() {
		return auditService;
	}

	/**
	 * @param auditService
	 *            the auditService to set
	 */
	public void setAuditService(AuditService auditService) {
		this.auditService = auditService;
	}

	@Override
	public void resetNotificationDispatch(List<Long> notificationIDs) {
		getLiveNotificationDAO().resetNotificationDispatch(notificationIDs);
	}
	
	@Override
	public int forceResetNotificationDispatch(List<Long> notificationIDs)
	{
		return getLiveNotificationDAO().forceResetNotificationDispatch(notificationIDs);
	}

	@Override
	public void flush() {
		getNotificationDAO().flush();
	}

	@Override
	public void clear() {
		getNotificationDAO().clear();
	}

	@Override
	public String resetExpiredDispatchingNotifications(long expiryPeriod)
	{
		return getLiveNotificationDAO().resetExpiredDispatchingNotifications(expiryPeriod);
	}

	@Override
	public void setNotificationsToServiceable(List<Long> notifications) {
		getLiveNotificationDAO().setNotificationsToServiceable(notifications);
	}

	@Override
	public void setNotificationsToQueryProvider(List<Long> notifications) {
		getLiveNotificationDAO().setNotificationsToQueryProvider(notifications);
	}

	/**
	 * @return the localeService
	 */
	public LocaleService getLocaleService() {
		return localeService;
	}

	/**
	 * @param localeService
	 *            the localeService to set
	 */
	public void setLocaleService(LocaleService localeService) {
		this.localeService = localeService;
	}

	@Override
	public boolean isPersonDelinked(long notificationId) {
		return getPersonNotificationDAO().isDelinked(notificationId);
	}

	/**
	 * Deletes every notification event of the event first, then delinks every source notification
	 * of the event with one message through the message DAO. The company name comes from the
	 * organization of the event's domain, or from the event's own company name when the event has
	 * no domain. The event id must load.
	 */
	@Override
	public void delinkEventNotifications(long eventId) {

		// Delete notification events
		this.deleteAllNotificationEventsForEvent(eventId);

		// Get the all notification ids associated with an event
		List<Long> notificationIds = getSourceNotificationDAO()
				.getSourceNotificationIdsByEventId(eventId);
		// Delink notification ids if any
		DelinkNotificationsMessage message = new DelinkNotificationsMessage();
		message.setEventId(eventId);
		message.setNotificationIds(notificationIds);
		Event event = getEventDAO().getEvent(eventId);
		if (event.getDomain() == null) {
			message.setCompanyName(event.getCompanyName());
		} else {
			message.setCompanyName(event.getDomain().getOrganization()
					.getName());
		}
		getMessageDAO().injectMessage(message);
	}

	@Override
	public void deleteAllNotificationEventsForEvent(long eventId) {
		getNotificationEventDAO().deleteAllNotificationEventsForEvent(eventId);
	}

	/**
	 * Resolves the recipient name inside the source notification's organization, then lists that
	 * recipient's notification ids under the source notification. The source notification id must
	 * load.
	 */
	@Override
	public List<Long> getRecipientNotificationIds(long sourceNotificationId,
			String recipient) {
		SourceNotification s = getSourceNotificationDAO().getNotification(
				sourceNotificationId);
		Recipient r = getRecipientDAO().findRecipientInOrg(
				s.getEvent().getDomain().getOrganization(), recipient);
		return getSourceNotificationDAO().getRecipientNotificationIds(
				sourceNotificationId, r);
	}

	/**
	 * Deletes the person's notification events first, then sends one delink message for every
	 * notification addressed to the person, carrying only the ids.
	 */
	@Override
	public void delinkPersonNotifications(Person person) {
		// Delete all notification event for this person
		getNotificationEventDAO().deleteAllNotificationEventsForRecipient(
				person);

		// Get notification ids for this person
		List<Long> notificationIds = getRecipientNotificationDAO()
				.getNotificationIdsByRecipient(person);
		DelinkNotificationsMessage message = new DelinkNotificationsMessage();
		message.setNotificationIds(notificationIds);
		// Post delink message
		getMessageDAO().injectMessage(message);
	}

	/**
	 * Follows the same steps as delinkPersonNotifications, for a device.
	 */
	@Override
	public void delinkDeviceNotifications(Device device) {
		// Delete all notification event for this device
		getNotificationEventDAO().deleteAllNotificationEventsForRecipient(
				device);

		// Get notification ids for this device
		List<Long> notificationIds = getRecipientNotificationDAO()
				.getNotificationIdsByRecipient(device);
		DelinkNotificationsMessage message = new DelinkNotificationsMessage();
		message.setNotificationIds(notificationIds);

		// Post delink message
		getMessageDAO().injectMessage(message);
	}

	/**
	 * The cast helpers delegate to the notification DAO; orphanNotifications relies on
	 * castToPersonNotification.
	 */
	@Override
	public GroupNotification castToGroupNotification(Notification notif) {
		return getNotificationDAO().castToGroupNotification(notif);
	}

	@Override
	public TeamNotification castToTeamNotification(Notification notif) {
		return getNotificationDAO().castToTeamNotification(notif);
	}

	@Override
	public PersonNotification castToPersonNotification(Notification notif) {
		return getNotificationDAO().castToPersonNotification(notif);
	}
	@Override
	public DeviceNotification castToDeviceNotification(Notification notif) {
		return getNotificationDAO().castToDeviceNotification(notif);
	}

	@Override
	public boolean isDuplicate(DeviceNotification deviceNotification,
			SourceNotification sourceNotification) {
		return getDeviceNotificationDAO().isDuplicate(deviceNotification,
				sourceNotification);
	}

	@Override
	public List<DeviceNotification> getAllDeviceNotifications(
			SourceNotification sourceNotification) {
		return getDeviceNotificationDAO().getAllDeviceNotifications(
				sourceNotification);
	}

	@Override
	public Recipient getRecipient(long recipientId) {
		return getRecipientDAO().getRecipient(recipientId);
	}

	/**
	 * Records the given text as a script notification report in the
	 * notification's audit trail.
	 */
	@Override
	public boolean auditNotification(String listItem, long notificationId) {
		// An empty item gives false without loading anything. An unknown notification id, or any
		// exception while auditing, also gives false, so the caller learns only whether the audit
		// was written. listItem must be non-null, because its length is read outside the try.
		boolean result = false;
		if (listItem.length() == 0) {
			return result;
		}
		
		try {
			Notification notification = getNotification(notificationId);
			if (notification == null) {
				return false;
			}
			long eventId = notification.getEventId();
			NotificationAuditEvent auditEvent = NotificationAuditEvent.createEvent(eventId,
					notificationId, TelviRoAuditEventType.SCRIPT_NOTIFICATION_REPORT);
			auditEvent.setAuditMessage(listItem);
			auditService.saveOrUpdateAuditEvent(auditEvent);
			result = true;
		} catch (Exception e) {
			return result;
		}
		return result;
	}

	@Override
	public List<Long> getAllNotificationsEvents(long notificationId) {
		return getNotificationEventDAO().getAllNotificationEvents(notificationId);
	}
	
	/**
	 * Walks up from the notification's parent until a SOURCE notification is reached, collecting
	 * ids nearest first, and reloads each parent by id before reading its parent. For a live
	 * notification with parents device 7, person 3 and source 1, the result is [7, 3, 1]; a
	 * notification whose parent is the source gives just [1]. Every notification on the way needs
	 * a parent for the walk to finish.
	 */
	@Override
	public List<Long> getParentNotificationList(Notification notification) {
		
		List<Long> parentNotificationList = new ArrayList<Long>();
		
		Notification parent = notification.getParent();
		if(parent.getCategory() == NotificationCategory.SOURCE) {
			if(!parentNotificationList.contains(parent.getId())) {
				parentNotificationList.add(parent.getId());
			}
		} else {
			if(!parentNotificationList.contains(parent.getId())) {
				parentNotificationList.add(parent.getId());
			}
			do {
				parent = getNotification(parent.getId());
				parent = parent.getParent();
				if(!parentNotificationList.contains(parent.getId())) {
					parentNotificationList.add(parent.getId());
				}
			} while(!(parent.getCategory() == NotificationCategory.SOURCE));
		}
		return parentNotificationList;
	}

	@Override
	public List<Long> getChildrenNotificationList(Notification notification) {
		
		List<Long> childrenNotificationList = new ArrayList<Long>();
		
		// Takes the recursive children set and keeps each id once, in the set's iteration order.
		Set<Notification> childrenNotificationSet = notification.getChildrenRecursive();
		
		for(Notification temp : childrenNotificationSet) {
			if(!childrenNotificationList.contains(temp.getId())) {
				childrenNotificationList.add(temp.getId());
			}
		}
		return childrenNotificationList;
	}
	
	/**
	 * Delinks the given notification, or, when it is excluded, those of its
	 * descendants that are not excluded.
	 */
	@Override
	public void delinkNotificationExcept(long notificationId, NodeComponentContext context,
		                         List<Long> excludedNotifications) {
		// Example: source 10 has children 11 and 12, and 12 has child 13. Excluding [10, 12]
		// delinks 11 and 13, while excluding nothing delinks 10 alone. If every id is excluded, a
		// message with an empty id list is still posted.
		ensureValid();
		DelinkNotificationsMessage message = null;
		List<Long> notificationIds = null;
	
		notificationIds = new ArrayList<Long>();
		// if the notification itself is not excluded, delink it as a whole
		if (!excludedNotifications.contains(notificationId)) {
			notificationIds.add(notificationId);
		} else {
			// otherwise collect the non-excluded children
			Notification sourceNotification = getNotification(notificationId);
			buildDelinkList(excludedNotifications, notificationIds,
					            sourceNotification.getChildren());
		}
		message = new DelinkNotificationsMessage();
		// The company name is read through getSourceNotification, so notificationId must be a
		// source notification id even when only its children are delinked.
		message.setCompanyName(getSourceNotification(notificationId).getEvent()
				                       .getDomain().getOrganization().getName());
		message.setNotificationIds(notificationIds);
		context.publish(DelinkNotificationsMessage.class);
		context.post(message);
	}

	@Override
	public Long getNotificationOwner(long notificationId) {
		return getNotificationDAO().getNotificationOwner(notificationId);
	}
	
	@Override
	public Long getEventOwner(long eventId) {
		return getEventDAO().getEventOwner(eventId);
	}
	
	/**
	 * Non-excluded children are added whole, without looking at their descendants. Excluded
	 * children are searched further unless they are LIVE notifications, whose children are not
	 * visited at all.
	 */
	private void buildDelinkList(List<Long> excludeList, 
		                	 	 List<Long> notificationsToDelink,
		                	 	 Set<Notification> children) {
		for(Notification item: children) {
			// if not excluded, add to the delink list
			if (!excludeList.contains(item.getId())) {
				notificationsToDelink.add(item.getId());
			} else {
				if (item.getCategory() == NotificationCategory.LIVE) {
					continue;
				}
				buildDelinkList(excludeList, notificationsToDelink, item.getChildren());
			}
		}		
	}
	
	@Override
	public long getCountOfActiveSIPOutboundThreads() {
		return getConfigurationDAO().getActiveSipDeviceEngineThreads();
	}

	@Override
	public List<OrgQuotas> getAllOrgQuotaTotals() {
		return getOrganizationDAO().getAllOrgQuotaTotals();
	}

	/**
	 * Rotation is done by the team recipient DAO, not by the team notification DAO.
	 */
	@Override
	public void rotateEventBasedRoundRobinTeams(Team team, List<GroupableRecipient> recipients) {
		getTeamRecipientDAO().rotateEventBasedRoundRobinTeams(team, recipients);		
	}
	/**
	 * @return the teamRecipientDAO
	 */
	public TeamDAO getTeamRecipientDAO() {
		return teamRecipientDAO;
	}

	/**
	 * @param teamRecipientDAO the teamRecipientDAO to set
	 */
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

	/**
	 * Saves the notification, then adds the named org device names to its filters. Each name is
	 * looked up in the organization of the event's company and the stored name from that lookup is
	 * added, so every name must exist in that organization, because the lookup result is
	 * dereferenced.
	 */
	@Override
	public void setDeviceFilterForNotification(SourceNotification notification, List<String> orgDeviceNames) {
		saveOrUpdateSourceNotification(notification);
		Organization org = getOrganizationDAO().getOrganizationById(notification.getEvent().getCompanyId());
		for (String orgDeviceName : orgDeviceNames) {
			OrgDeviceName deviceName = this.organizationDAO.getOrgDeviceNameByName(org, orgDeviceName);
			notification.getDeviceFilters().add(deviceName.getName());

		}
	}
}
