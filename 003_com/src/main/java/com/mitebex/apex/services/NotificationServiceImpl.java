/*
 * Reads, saves, audits and delinks the notification tree of an event through injected DAOs and
 * services. A source notification fans out to recipient notifications (team, group, person,
 * device) and, at the bottom, to live notifications. Most methods hand straight off to one DAO.
 * The others build event and control messages and queue them, either with MessageDAO.injectMessage
 * or with NodeComponentContext publish followed by post. New events go through injectEventMessage,
 * which persists the event before its id goes out. Several script-facing methods save a source
 * notification before they read or change it.
 */
package com.mitebex.apex.services;

import com.mitebex.apex.TelviRoObject;
import com.mitebex.apex.audit.TelviRoAuditEvent;
import com.mitebex.apex.audit.TelviRoAuditEventType;
import com.mitebex.apex.audit.NotificationAuditEvent;
import com.mitebex.apex.audit.ProcessAuditEvent;
import com.mitebex.apex.audit.messages.ResponseMessage;
import com.mitebex.apex.component.MessageProtocol;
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
import com.mitebex.apex.component.communication.messages.ProcessNotificationEventMessage;
import com.mitebex.apex.component.communication.messages.ProcessNotificationResponseMessage;
import com.mitebex.apex.component.communication.messages.RequeueNotificationMessage;
import com.mitebex.apex.component.node.NodeComponentContext;
import com.mitebex.apex.dao.ConfigurationDAO;
import com.mitebex.apex.dao.DeviceDAO;
import com.mitebex.apex.dao.DeviceNotificationDAO;
import com.mitebex.apex.dao.GroupNotificationDAO;
import com.mitebex.apex.dao.LiveNotificationDAO;
import com.mitebex.apex.dao.MessageDAO;
import com.mitebex.apex.dao.NotificationDAO;
import com.mitebex.apex.dao.NotificationEventDAO;
import com.mitebex.apex.dao.PersonNotificationDAO;
import com.mitebex.apex.dao.ProcessDAO;
import com.mitebex.apex.dao.RecipientDAO;
import com.mitebex.apex.dao.RecipientNotificationDAO;
import com.mitebex.apex.dao.ResponseOrder;
import com.mitebex.apex.dao.ScriptObjectDAO;
import com.mitebex.apex.dao.ScriptPackageVersionDAO;
import com.mitebex.apex.dao.SourceNotificationDAO;
import com.mitebex.apex.dao.TeamDAO;
import com.mitebex.apex.dao.TeamNotificationDAO;
import com.mitebex.apex.dao.hibernate.OrganizationDAOImpl;
import com.mitebex.apex.dao.hibernate.SiteDAOImpl;
import com.mitebex.apex.dao.jdbc.SpringJDBCDAOImpl;
import com.mitebex.apex.exceptions.TelviRoCircularReferenceException;
import com.mitebex.apex.exceptions.TelviRoExecutionException;
import com.mitebex.apex.exceptions.TelviRoInvalidStateException;
import com.mitebex.apex.exceptions.TelviRoNotFoundException;
import com.mitebex.apex.model.Device;
import com.mitebex.apex.model.EventDomain;
import com.mitebex.apex.model.GroupableRecipient;
import com.mitebex.apex.model.Person;
import com.mitebex.apex.model.Recipient;
import com.mitebex.apex.model.RecipientCategory;
import com.mitebex.apex.model.Subscription;
import com.mitebex.apex.model.Team;
import com.mitebex.apex.model.TokenizedLiveNotification;
import com.mitebex.apex.model.config.ConfigurationParameterKey;
import com.mitebex.apex.model.config.QualifiedConfigurationParameterKey;
import com.mitebex.apex.model.config.QualifiedConfigurationParameterMap;
import com.mitebex.apex.model.devices.DeviceType;
import com.mitebex.apex.model.devices.OrgDeviceName;
import com.mitebex.apex.model.event.Event;
import com.mitebex.apex.model.event.EventImpl;
import com.mitebex.apex.model.location.Node;
import com.mitebex.apex.model.location.OrgQuotas;
import com.mitebex.apex.model.location.Organization;
import com.mitebex.apex.model.notifications.ConclusionNotificationContextKey;
import com.mitebex.apex.model.notifications.Notification;
import com.mitebex.apex.model.notifications.NotificationBase;
import com.mitebex.apex.model.notifications.NotificationCategory;
import com.mitebex.apex.model.notifications.NotificationEvent;
import com.mitebex.apex.model.notifications.NotificationEventContext;
import com.mitebex.apex.model.notifications.NotificationEventStatus;
import com.mitebex.apex.model.notifications.NotificationType;
import com.mitebex.apex.model.notifications.NotificationVariable;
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
import com.mitebex.apex.model.scripts.Script;
import com.mitebex.apex.model.scripts.ScriptPackageVersion;
import com.mitebex.apex.model.scripts.ScriptType;
import com.mitebex.apex.model.time.Group;
import com.mitebex.apex.services.model.DynamicTeamDomainService;
import com.mitebex.apex.services.node.ContactSessionService;
import com.mitebex.apex.services.node.EventService;
import com.mitebex.apex.services.node.NotificationService;
import com.mitebex.apex.services.timing.TimingLog;
import com.mitebex.apex.services.timing.TimingLogService;
import com.mitebex.apex.services.utils.EventTeamsPropertyParser;
import com.mitebex.apex.services.view.AuditService;
import com.mitebex.apex.services.view.DeviceService;
import com.mitebex.apex.services.view.GroupService;
import com.mitebex.apex.services.view.LocaleService;
import com.mitebex.apex.services.view.PersonService;
import com.mitebex.apex.services.view.SubscriptionService;
import com.mitebex.foundation.interpreter.invoqscript.ScriptInterpreterFactory;
import com.mitebex.foundation.interpreter.invoqscript.ScriptObject;
import com.mitebex.foundation.interpreter.invoqscript.persistance.ScriptObjectId;
import com.mitebex.foundation.interpreter.invoqscript.persistance.ScriptObjectProxy;
import com.mitebex.foundation.type.Priority;
import com.mitebex.foundation.utility.MRUTable;
import com.mitebex.foundation.utility.StringUtility;
import com.thoughtworks.xstream.core.BaseException;
import com.quabelor.reb.helper.NullUtil;
import com.quabelor.reb.helper.VoiceXMLUtil;
import com.quabelor.reb.helper.xstream.voice.VoiceXML;
import com.quabelor.reb.services.PresentationService;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.TimeUnit;
import java.util.regex.Pattern;

// Implements NotificationService interface for all public NotificationService service methods

public class NotificationServiceImpl extends TelviRoObject implements NotificationService {

    private RecipientDAO recipientDAO;
    /**
     * Holds the recipient-side TeamDAO, which in this class is used only for round-robin rotation;
     * the TeamNotificationDAO is held in the field teamDAO.
     */
    private TeamDAO teamRecipientDAO;
    private LiveNotificationDAO liveDAO;
    private DeviceNotificationDAO deviceNotificationDAO;
    private PersonNotificationDAO personNotificationDAO;
    /**
     * Holds the TeamNotificationDAO returned by getTeamNotificationDAO, not the recipient TeamDAO,
     * which is kept in teamRecipientDAO.
     */
    private TeamNotificationDAO teamDAO;
    private GroupNotificationDAO groupDAO;
    private SourceNotificationDAO sourceDAO;
    private RecipientNotificationDAO recipientNotificationDAO;
    private NotificationDAO notificationDAO;
    private NotificationEventDAO notificationEventDAO;
    private ProcessDAO processDAO;
    private DeviceDAO deviceDAO;
    private MessageDAO messageDAO;
    /**
     * Persists and reads events; injectEventMessage calls its persistNow on the event before
     * reading the event id for the inbound message.
     */
    private EventService eventService;
    /**
     * Used in this class only to draw new primary keys, which the incident id helpers and the SMS
     * deactivation event append to their fixed prefixes.
     */
    private SpringJDBCDAOImpl JDBCDAO;
    private ConfigurationDAO configurationDAO;
    /**
     * Concrete organization DAO. Besides loading organizations by id, it supplies the per-type org
     * device names used by the device filter methods and the quota totals.
     */
    private OrganizationDAOImpl organizationDAO;
    private DynamicTeamDomainService dynamicTeamService;
    private AuditService auditService;
    private SubscriptionService subscriptionService;
    private DeviceService deviceService;
    private LocaleService localeService;
    private PersonService personService;
    private GroupService groupService;
    private ContactSessionService contactSessionService;
    private PresentationService presentationService;
    private TimingLogService timingLogService;
    private ScriptObjectDAO scriptObjectDAO;
    private ScriptPackageVersionDAO scriptPackageVersionDAO;
    /**
     * Used only by the event-teams expansion, to turn the site names parsed from an event-teams
     * query into site ids within one organization.
     */
    private SiteDAOImpl siteDAO;

    public void setTimingLogService(TimingLogService timingLogService) {
        this.timingLogService = timingLogService;
    }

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

    public void setDeviceNotificationDAO(DeviceNotificationDAO deviceDAO) {
        this.deviceNotificationDAO = deviceDAO;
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

    public void setRecipientNotificationDAO(RecipientNotificationDAO recipientDAO) {
        this.recipientNotificationDAO = recipientDAO;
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

    public void setEventService(EventService eventService) {
        this.eventService = eventService;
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

    /**
     * The typed getters and savers from here on each delegate to the DAO for their notification
     * category and add no logic of their own, so an unknown id gives whatever that DAO returns.
     */
    @Override
    public LiveNotification getLiveNotificationById(long notificationId)
    {
        return getLiveNotificationDAO().getNotification(notificationId);
    }

    @Override
    public void saveOrUpdateLiveNotification(LiveNotification n)
    {
        getLiveNotificationDAO().saveOrUpdateNotification(n);
    }

    @Override
    public DeviceNotification getDeviceNotification(long notificationId)
    {
        return getDeviceNotificationDAO().getNotification(notificationId);
    }

    @Override
    public void saveOrUpdateDeviceNotification(DeviceNotification n)
    {
        getDeviceNotificationDAO().saveOrUpdateNotification(n);
    }

    @Override
    public RecipientNotification getRecipientNotification(long notificationId)
    {
        return getRecipientNotificationDAO().getNotification(notificationId);
    }

    @Override
    public Collection<RecipientNotification> getSubscribedNotifications(GroupableRecipient groupableRecipient)
    {
        // Two-step lookup: SubscriptionService supplies every subscription of the recipient, and
        // RecipientNotificationDAO then queries notifications over that whole collection.
        Collection<Subscription> subscriptions = getSubscriptionService().getSubscriptionsForRecipient(groupableRecipient);
        return getRecipientNotificationDAO().getSubscribedNotifications(subscriptions);
    }

    @Override
    public PersonNotification getPersonNotification(long notificationId)
    {
        return getPersonNotificationDAO().getNotification(notificationId);
    }

    @Override
    public List<Long> getActivePersonNotificationIds(long personId, ResponseOrder order)
    {
        return getPersonNotificationDAO().getActiveNotificationIds(personId, order);
    }

    @Override
    public List<PersonNotification> getActivePersonNotifications(Person person)
    {
        return getPersonNotificationDAO().getActiveNotifications(person);
    }

    @Override
    public Collection<DeviceNotification> getDeviceNotifications(Device device)
    {
        return getDeviceNotificationDAO().getNotifications(device);
    }

    @Override
    public void saveOrUpdatePersonNotification(PersonNotification n)
    {
        getPersonNotificationDAO().saveOrUpdateNotification(n);
    }

    @Override
    public TeamNotification getTeamNotification(long notificationId)
    {
        return getTeamNotificationDAO().getNotification(notificationId);
    }

    @Override
    public void saveOrUpdateTeamNotification(TeamNotification n)
    {
        getTeamNotificationDAO().saveOrUpdateNotification(n);
    }

    @Override
    public GroupNotification getGroupNotification(long notificationId)
    {
        return getGroupNotificationDAO().getNotification(notificationId);
    }

    @Override
    public Collection<GroupNotification> getActiveRelatedGroupNotifications(Person supervisor)
    {
        return getGroupNotificationDAO().getActiveRelatedGroupNotifications(supervisor);
    }

    @Override
    public List<GroupNotification> getActiveGroupNotifications(Group group)
    {
        return getGroupNotificationDAO().getActiveNotifications(group);
    }

    public void saveOrUpdateGroupNotification(GroupNotification n)
    {
        getGroupNotificationDAO().saveOrUpdateNotification(n);
    }

    @Override
    public SourceNotification getSourceNotification(long notificationId)
    {
        return getSourceNotificationDAO().getNotification(notificationId);
    }

    @Override
    public List<SourceNotification> getSourceNotificationBySubscriptionId(long subscriptionId)
    {
        return getSourceNotificationDAO().getSourceNotificationBySubscriptionId(subscriptionId);
    }

    @Override
    public void saveOrUpdateSourceNotification(SourceNotification n)
    {
        getSourceNotificationDAO().saveOrUpdateNotification(n);
    }

    @Override
    public List<LiveNotification> getAllNotificationsForPerson(Person person) {
        return getLiveNotificationDAO().getAllNotificationsForPerson(person);
    }

    //
    // GENERAL API METHODS
    //

    @Override
    public void saveOrUpdateNotification(Notification n)
    {
        getNotificationDAO().saveOrUpdate(n);
    }

    @Override
    public Notification getNotification(long notificationId)
    {
        // Loads through the NotificationBase type, so the result can be a notification of any
        // category; callers here branch on getCategory or instanceof and treat a missing id as
        // null.
        return getNotificationDAO().get(notificationId, NotificationBase.class);
    }

    // NotificationEventService methods
    @Override
    public void deleteNotificationEvent(long notificationEventId) {
        getNotificationEventDAO().deleteNotificationEvent(notificationEventId);
    }

    /**
         * Deletes the given notification event
         */
    @Override
    public void deleteNotificationEvent(NotificationEvent notificationEvent) {
        getNotificationEventDAO().deleteNotificationEvent(notificationEvent);
    }

    @Override
    public void saveOrUpdateNotificationEvent(NotificationEvent event) {
        getNotificationEventDAO().saveOrUpdateNotificationEvent(event);
    }

    /**
     * Hands a notification event to its target notification. Returns false after logging an error
     * when the event has no target, or when the target id no longer loads. Otherwise the freshly
     * loaded notification processes the event, and the method returns true.
     */
    @Override
    public boolean processNotificationEvent(NotificationEvent event) {
        // Locate the notification
        if (event.getTargetNotification() == null)
        {
            logError(LogMessages.MISSING_TARGET_NOTIFICATION, event.getEventId());
            return false;
        }

        // Reload the target notification
        Notification notification = getNotification(event.getTargetNotification().getId());
        if (notification == null)
        {
            logError(LogMessages.UNABLE_TO_RETRIEVE_NOTIFICATION, event.getTargetNotification().getId(), event.getEventId());
            return false;
        }

        // Rebinding the event's target first means that, during process, the event and the
        // notification being run refer to the same loaded instance.
        event.setTargetNotification(notification);

        notification.process(event);
        return true;
    }

    /**
     * Resolves each targeted name of the source notification in the event's organization and adds
     * what it finds as recipients. A person is expanded through getActualRecipients for the
     * current time, so a replaced person contributes the replacements instead; other categories
     * are added as found. The return counts names that resolved, not persons added: one name
     * replaced by two people counts 1 and adds 2. A name that throws is audited as
     * RECIPIENT_NOT_FOUND, and a null lookup is skipped silently. The source notification is saved
     * once, at the end.
     */
    @Override
    public int populateSourceRecipients(SourceNotification source)
    {
        int retVal = 0;
        StringBuffer logBuffer = new StringBuffer();
        RecipientDAO rDAO = getRecipientDAO();
        Organization org = getOrganizationDAO().getOrganizationById(source.getEvent().getCompanyId());
        // Raw event-teams property from the event commodity. When it is non-empty it adds site
        // members to the targets before the loop, and it changes what the closing log line
        // reports.
        String eventTeamsQuery = source.getEvent().getEventCommodity().getStringValue("xm_event_teams");
        // Must run before the loop reads getTargetedRecipients, because it may link extra target
        // names into the same source notification.
        populateTargetRecipientsFromEventTeams(source, eventTeamsQuery, org.getId());

        for (String s : source.getTargetedRecipients())
        {
            try
            {
                Recipient recipient = rDAO.findRecipientInOrg(org, s);
                if (recipient != null)
                {
                    logBuffer.append(s).append(", ");
                    retVal++;
                    if (recipient.getCategory() == RecipientCategory.PERSON)
                    {
                        Person actualRecipient = (Person) recipient;
                        Set<Person> replacementChain = new HashSet<Person>();
                        Set<Person> actualRecipients = new HashSet<Person>();
                        // On a circular replacement chain the person contributes nobody, because
                        // the set stays empty, and a warning is logged, as in getRealRecipients.
                        try {
                            actualRecipients = actualRecipient.getActualRecipients(new Date(), replacementChain);
                        } catch (TelviRoCircularReferenceException ex) {
                            logWarn(LogMessages.REPLACEMENT_CIRCULAR_REFERENCE, recipient.getNotificationTargetName());
                        }

                        // A replacement is audited only when the first person in the resolved set
                        // is not the named person. The set is a HashSet, so when it holds several
                        // people the one tested is whichever iterates first.
                        if (actualRecipients.size() > 0
                                && actualRecipients.iterator().next().getId() != recipient.getId()) {
                            NotificationAuditEvent auditEvent = NotificationAuditEvent.createEvent(source, TelviRoAuditEventType.REPLACEMENT);
                            auditEvent.setRecipientId(recipient.getId());
                            Iterator<Person> actualIter = actualRecipients.iterator();
                            StringBuilder sb = new StringBuilder();
                            while (actualIter.hasNext()) {
                                sb.append(actualIter.next().getDisplayName())
                                .append(", ");
                            }
                            // Drops the trailing comma and space: for resolved display names A and
                            // B the message is "A, B". The size check above guarantees at least
                            // one name was appended.
                            auditEvent.setAuditMessage(sb.substring(0,
                                    sb.length() - 2));
                            getAuditService().saveOrUpdateAuditEvent(auditEvent);
                        }

                        for (Person person : actualRecipients)
                        {
                            source.addRecipient(person);
                        }
                    }
                    else
                    {
                        source.addRecipient(recipient);
                    }
                }
            }
            catch (TelviRoNotFoundException e)
            {
                NotificationAuditEvent auditEvent = NotificationAuditEvent.createEvent(source, TelviRoAuditEventType.RECIPIENT_NOT_FOUND);
                auditEvent.setAuditMessage(s);
                getAuditService().saveOrUpdateAuditEvent(auditEvent);
                logWarn(LogMessages.RECIPIENT_NOT_FOUND, s);
            }
        }
        saveOrUpdateSourceNotification(source);
        // The closing log line lists the resolved recipient names only when no event-teams query
        // was given; otherwise it logs just the query.
        if (StringUtility.isEmptyString(eventTeamsQuery)) {
            logInfo(LogMessages.RECIPIENTS, logBuffer);
        } else {
            logInfo(LogMessages.EVENT_TEAMS, eventTeamsQuery);
        }

        return retVal;
    }

    /**
     * Expands an event-teams query into person targets. The site names parsed from the query
     * become site ids within the organization, the person target names returned for those sites
     * are linked to the source notification, and an EVENT_TEAMS audit records the query. Nothing
     * happens when the query is empty or when the notification is an initiation or conclusion
     * notification.
     */
    private void populateTargetRecipientsFromEventTeams(SourceNotification sourceNotification, String eventTeamsQuery, long orgId) {
        if (!StringUtility.isEmptyString(eventTeamsQuery)) {
            if (!sourceNotification.isInitiationOrConclusion()) {
                List<String> sitePropertyList = EventTeamsPropertyParser.parseSites(eventTeamsQuery);
                List<Long> siteIds = siteDAO.getSitesByNames(orgId, sitePropertyList);
                List<String> personTargetNames = personService.getPersonTargetNamesBySiteIds(siteIds);
                sourceNotification.link(personTargetNames);
                NotificationAuditEvent auditEvent = NotificationAuditEvent.createEvent(sourceNotification, TelviRoAuditEventType.EVENT_TEAMS, eventTeamsQuery);
                getAuditService().saveOrUpdateAuditEvent(auditEvent);
            }
        }
    }

    /**
     * Resolves names to final recipients. Each name is looked up in the given organization, and in
     * the default organization when that gives null. A person expands to the actual recipients for
     * the current time, as in populateSourceRecipients but with no replacement audit; other
     * categories are added as found. Names that throw TelviRoNotFoundException are logged and
     * skipped. The list is not deduplicated, so two names replaced by the same person yield that
     * person twice.
     */
    @Override
    // TODO: Consider renaming getFinalRecipients
    public List<com.mitebex.apex.model.Recipient> getRealRecipients
    (
            com.mitebex.apex.model.location.Organization org,
            Collection<String> names
            )
            {
        RecipientDAO rDAO = getRecipientDAO();
        List<com.mitebex.apex.model.Recipient> recipients = new ArrayList<com.mitebex.apex.model.Recipient>();
        for (String s : names)
        {
            try
            {
                com.mitebex.apex.model.Recipient recipient = rDAO.findRecipientInOrg(org, s);
                // not found in the given organization: fall back to the default organization
                if (recipient == null) {
                    recipient = rDAO.findRecipientInOrg(getOrganizationDAO()
                            .getDefaultOrganization(), s);
                }
                if (recipient != null)
                {
                    if (recipient.getCategory() == RecipientCategory.PERSON)
                    {
                        Person actualRecipient = (Person) recipient;
                        Set<Person> replacementChain = new HashSet<Person>();
                        Set<Person> actualRecipients = new HashSet<Person>();
                        try {
                            actualRecipients = actualRecipient.getActualRecipients(new Date(), replacementChain);
                        } catch (TelviRoCircularReferenceException ex) {
                            logWarn(LogMessages.REPLACEMENT_CIRCULAR_REFERENCE, recipient.getNotificationTargetName());
                        }

                        for (Person person : actualRecipients)
                        {
                            recipients.add(person);
                        }
                    }
                    else
                    {
                        recipients.add(recipient);
                    }
                }
            }
            catch (TelviRoNotFoundException e)
            {
                logWarn(LogMessages.RECIPIENT_NOT_FOUND, s);
            }
        }
        return recipients;
    }


    /**
     * Plain lookup with findRecipient in the given organization only. There is no
     * default-organization fallback and no replacement expansion, so a replaced person comes back
     * as is. Null results are skipped silently, and not-found names with a warning.
     */
    @Override
    public List<Recipient> getRecipients(Organization org, Collection<String> names)
    {
        RecipientDAO rDAO = getRecipientDAO();
        List<Recipient> recipients = new ArrayList<Recipient>();
        for (String s : names)
        {
            try
            {
                Recipient recipient = rDAO.findRecipient(org, s);
                if (recipient != null)
                {
                    recipients.add(recipient);
                }
            }
            catch (TelviRoNotFoundException e)
            {
                logWarn(LogMessages.RECIPIENT_NOT_FOUND, s);
            }
        }
        return recipients;
    }

    @Override
    public Recipient findRecipient(String targetName, Organization org) {
        return getRecipientDAO().findRecipientInOrg(org, targetName);
    }

    /**
     * Takes the organization from the source notification's event company id, and uses
     * findRecipient rather than the findRecipientInOrg used by the overload above.
     */
    @Override
    public Recipient findRecipient(SourceNotification sourceNotification, String targetName) {
        Organization org = getOrganizationDAO().getOrganizationById(sourceNotification.getEvent().getCompanyId());
        return getRecipientDAO().findRecipient(org, targetName);
    }

    /**
     * Id-based entry point. It throws TelviRoExecutionException when no source notification has
     * this id, and otherwise behaves exactly like populateSourceRecipients on the loaded object.
     */
    @Override
    public int populateSourceRecipients(long sourceNotificationId)
    {
        SourceNotification sourceNotification = this.getSourceNotification(sourceNotificationId);
        if (sourceNotification == null){ throw new TelviRoExecutionException(logString(LogMessages.NO_RES, sourceNotificationId));}
        return this.populateSourceRecipients(sourceNotification);
    }

    ////////////Notification Event callback methods/////////////

    @Override
    public List<NotificationEvent> getPendingNotificationEvents(Node node, int batchSize) {
        return getNotificationEventDAO().getPendingNotificationEvents(node, batchSize);
    }

    /**
         * {@inheritDoc}
     */
    @Override
    public void deleteExpiredNotificationEvents(Date expiryDate)
    {
        // The audit is written only when at least one event was removed, and it is filed under the
        // default organization. For 3 deleted events its text reads "Deleted 3 expired
        // notification events".
        int deletedCount = getNotificationEventDAO().deleteExpiredNotificationEvents(expiryDate);
        if (deletedCount>0) {
            TelviRoAuditEvent auditEvent = TelviRoAuditEvent.createEvent(TelviRoAuditEventType.DELETE_EXPIRED_NOTIFICATION_EVENTS, "Deleted " + deletedCount + " expired notification events", Organization.DEFAULT_ORG_ID);
            getAuditService().saveOrUpdateAuditEvent(auditEvent);        
        }
    }

    /**
     * Returns the shared script object keys of the event's current main process, collected into a
     * new set. An event with no main process yields an empty set rather than null.
     */
    @Override
    public Set<String> getAssociatedScriptObjectKeys(long eventId)
    {
        Set<String> scriptObjectKeys = new HashSet<String>();
        TelviRoProcess process = getProcessDAO().getCurrentMainProcessForEvent(eventId);
        if (process == null) {
            return scriptObjectKeys;
        }
        scriptObjectKeys.addAll(process.getSharedScriptObjectKeys());
        return scriptObjectKeys;
    }

    @Override
    public EventScriptObject getEventScriptObjectByPersonNotificationId(ScriptInterpreterFactory scriptFactory, long personNotificationId)
    {
        // Maps the person notification to its event id through EventService, then resolves the
        // script object exactly as getEventScriptObject does.
        return getEventScriptObject(scriptFactory, eventService.getEventIdByPersonNotificationId(personNotificationId));
    }

    /**
     * Scans the shared keys of the event's current main process and keeps an EventScriptObject
     * loaded from one of them. Returns null when the event has no main process or when no key
     * loads an EventScriptObject.
     */
    @Override
    public EventScriptObject getEventScriptObject(ScriptInterpreterFactory scriptFactory, long eventId)
    {
        EventScriptObject result = null;
        Set<String> objectKeys = new HashSet<String>();
        TelviRoProcess process = getProcessDAO().getCurrentMainProcessForEvent(eventId);
        if (process == null) {
            return result;
        }
        objectKeys.addAll(process.getSharedScriptObjectKeys());
        // Iteration runs over a HashSet, whose order is unspecified, so when several keys hold
        // EventScriptObjects, which one is returned is not fixed by the code.
        for (String objectKey : objectKeys)
        {
            ScriptObject scriptObject = scriptFactory.getObjectManualService().getScriptObject(objectKey);
            // there may be more than one EventScriptObject; the last one found is returned
            if (scriptObject != null && scriptObject instanceof EventScriptObject) {
                result = (EventScriptObject) scriptObject;
            }
        }
        return result;
    }

    /**
     * Unlike the event-based lookup, this one merges the keys the main process owns with the ones
     * it shares, so a key held both ways appears once.
     */
    @Override
    public Set<String> getAssociatedScriptObjectKeysByNotification(long notificationId)
    {
        TelviRoProcess process = getProcessDAO().getMainProcessForNotification(notificationId);
        Set<String> scriptObjectKeys = new HashSet<String>();
        scriptObjectKeys.addAll(process.getOwnedScriptObjectKeys());
        scriptObjectKeys.addAll(process.getSharedScriptObjectKeys());
        return scriptObjectKeys;
    }

    @Override
    public List<String> getAllRelatedRecipients(SourceNotification sourceNotification) {
        return getRecipientNotificationDAO().getRelatedRecipients(sourceNotification);
    }

    /**
     * Resolves the name within the source notification's organization, then asks the DAO whether
     * that recipient is related to the source. The fully qualified recipient-notification entity
     * name is passed as a string for the query. delinkAllExcept calls this only after
     * isValidTargetName has confirmed that the name resolves.
     */
    @Override
    public boolean isRecipientRelated(long sourceNotificationId, String recipientName) {
        SourceNotification source = getSourceNotificationDAO().getNotification(
                sourceNotificationId);
        Organization org = getOrganizationDAO().getOrganizationById(
                source.getEvent().getCompanyId());
        Recipient recipient = getRecipientDAO().findRecipientInOrg(org, recipientName);
        final String entity = "com.mitebex.apex.model.notifications.RecipientNotificationImpl";
        return getRecipientNotificationDAO().isRecipientRelated(entity, source.getId(), recipient);
    }

    @Override
    public List<String> getAllLinkedRecipients(SourceNotification sourceNotification) {
        return getRecipientNotificationDAO().getLinkedRecipients(sourceNotification);
    }

    @Override
    public List<String> getAllDeliveredRecipients(SourceNotification sourceNotification) {
        return getRecipientNotificationDAO().getDeliveredRecipients(sourceNotification);
    }

    @Override
    public List<String> getAllDelinkedRecipients(SourceNotification sourceNotification) {
        return getRecipientNotificationDAO().getDelinkedRecipients(sourceNotification);
    }

    @Override
    public List<Long> getRelatedRecipientNotificationIds(long notificationId, List<String> recipients) {
        return getSourceNotificationDAO().getRelatedRecipientNotificationIds(notificationId, recipients);
    }

    @Override
    public NotificationCommodity getNotificationContent(long notificationId, DeviceType deviceType) {
        // The id must be a person notification id; getPersonNotificationId maps live and device
        // notification ids to one.
        PersonNotification personNotification = getPersonNotificationDAO().getNotification(notificationId);
        return personNotification.getContent(deviceType);
    }


    /**
     * Returns a copy of the person notification's device content with the response menus removed
     * from its voice markup. The "message" entry is a list of fragments; they are joined into one
     * VoiceXML document, parsed, stripped of menus and written back as a single string.
     */
    @Override
    public NotificationCommodity getNotificationContentWithNoResponse(long notificationId,
            DeviceType deviceType) {
        // get the listNotification
        PersonNotification personNotification = getPersonNotificationDAO().getNotification(notificationId);
        // clone the commodity
        NotificationCommodity contentClone = personNotification.getContent(deviceType).clone();
        //get the voice xml
        List<String> contentList = contentClone.getStringListValue("message");
        StringBuilder voiceXml = new StringBuilder();

        for (String fragment : contentList){
            voiceXml.append(fragment);
        }

        // When the joined text does not parse as VoiceXML, the XStream BaseException is logged at
        // info level and the copy is returned with its message untouched.
        try{
            VoiceXML voiceXMLObject = VoiceXMLUtil.convertToVoiceXMLObject(voiceXml.toString());
            // Clearing the menus is what removes the response options; the rest of the parsed
            // document is written back as it was read.
            voiceXMLObject.getMenus().clear();
            contentClone.addData("message", VoiceXMLUtil
                    .convertToVoiceXMLString(voiceXMLObject));
        } catch (BaseException e){
            getLogger().info("Event commodity xml has no response to be removed", e);
        }
        return contentClone;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public long getPersonNotificationId(long notificationId){
        // Maps any notification id to the id of its person notification by walking up the tree. A
        // live notification sits two levels below it (live, device, person), a device notification
        // one level below, and a person notification maps to itself. Unknown ids and every other
        // category give 0, which isValidNotificationId treats as invalid.
        Notification notification = getNotification(notificationId);
        if (notification == null){
            return 0L;
        }
        if (notification.getCategory() == NotificationCategory.LIVE){
            return notification.getParent().getParent().getId();
        } else if (notification.getCategory() == NotificationCategory.DEVICE){
            return notification.getParent().getId();
        } else if (notification.getCategory() == NotificationCategory.PERSON){
            return notificationId;
        }
        return 0L;
    }

    /**
     * Same as getNotificationContent with DeviceType.VOICE, and it likewise expects a person
     * notification id.
     */
    @Override
    public NotificationCommodity getNotificationVoiceContent(long personNotificationId) {
        PersonNotification personNotification = getPersonNotificationDAO().getNotification(
                personNotificationId);
        return personNotification.getContent(DeviceType.VOICE);
    }

    //
    // EXPRESSION-EVALUATION ONLY METHODS BELOW THIS LINE
    //

    @Override
    public void injectResponseMessage(long targetNotificationId, NotificationEventStatus nes, String reply,  Person responder, String type)
    {
        // Converts the free-form type with getDeviceType, so a type string that matches nothing is
        // injected as BROWSER.
        injectResponseMessage(targetNotificationId, nes, reply, responder, getDeviceType(type));
    }

    /**
     * Maps a device type string to a DeviceType. The enum constant name is tried first,
     * upper-cased, so "voice" gives VOICE directly. On failure, including a null type, the
     * exception is logged as an error. The string is then compared case-insensitively with the
     * description of each listed type, and a string that matches neither way falls through to
     * BROWSER.
     */
    private DeviceType getDeviceType(String type) {
        try {
            return DeviceType.valueOf(type.toUpperCase());
        } catch (Exception ignore) {
            getLogger().error(ignore.toString(), ignore);
            if (DeviceType.BES.getDescription().equalsIgnoreCase(type)) {
                return DeviceType.BES;
            } else if (DeviceType.EMAIL.getDescription().equalsIgnoreCase(type)) {
                return DeviceType.EMAIL;
            } else if (DeviceType.GENERIC.getDescription().equalsIgnoreCase(type)) {
                return DeviceType.GENERIC;
            } else if (DeviceType.IM.getDescription().equalsIgnoreCase(type)) {
                return DeviceType.IM;
            } else if (DeviceType.NUMERIC_PAGER.getDescription().equalsIgnoreCase(type)) {
                return DeviceType.NUMERIC_PAGER;
            } else if (DeviceType.TEXT_PAGER.getDescription().equalsIgnoreCase(type)) {
                return DeviceType.TEXT_PAGER;
            } else if (DeviceType.TEXT_PHONE.getDescription().equalsIgnoreCase(type)) {
                return DeviceType.TEXT_PHONE;
            } else if (DeviceType.VIRTUAL.getDescription().equalsIgnoreCase(type)) {
                return DeviceType.VIRTUAL;
            } else if (DeviceType.VOICE.getDescription().equalsIgnoreCase(type)) {
                return DeviceType.VOICE;
            }
        }
      return DeviceType.BROWSER;
    }

    @Override
    public void injectResponseMessage(long targetNotificationId, NotificationEventStatus nes, String text,  Person responder, DeviceType deviceType)
    {
        // Delegates with no source device and no device name, so the audit data takes the
        // three-part form that ends with the device type description.
        injectResponseMessage(targetNotificationId, nes, text, responder, deviceType, null, null);
    }

    /**
         * @param text :
         *                The text for the response message
         */
    @Override
    public void injectResponseMessage(long targetNotificationId, NotificationEventStatus nes, String text,  Person responder, DeviceType deviceType, Long sourceDeviceId, String deviceName)
    {
        // Records a response and queues it for processing. When both the notification and the
        // responder are known, a RESPONSE audit is saved first, plus a
        // NOTIFICATION_RESPONSE_INJECTED tracking audit for recipient notifications. The response
        // message is injected in every case; without a notification or responder it lacks the
        // company name, and without a responder it also lacks the responder fields. The audit text
        // computed here from the raw reply is used only by the tracking audit.
        String responseForAudit = presentationService.getTextResponseForAuditByNotificationId(targetNotificationId, text);
        Notification notif = getNotification(targetNotificationId);
        ProcessNotificationResponseMessage message = new ProcessNotificationResponseMessage();
        if (notif != null && responder != null){

            //populate the audit trail
            boolean isInitiationOrConclusion = notif.isInitiationOrConclusion();

            String logString = "";
            //special log string logic to be used by the retro approach
            //The new Score card approach uses the mechanism where logStrings are appended to audit trail
            //for the notification
            //TODO - the if block can be removed when retro approach is deprecated
            if (StringUtility.isEmptyString(deviceName)) {
                // With no device name the data has three parts. A reply of "Yes" on a voice device
                // gives "RESPONSE_MAPPING_AUDIT_DATA:Yes<,,>" followed by the full name, "<,,>"
                // and the VOICE description.
                logString= String.format("RESPONSE_MAPPING_AUDIT_DATA:%s<,,>%s<,,>%s"
                        , text, responder.getFullName(), deviceType.getDescription());
            } else {
                // With a device name, the responder and the device are fused into one part, such
                // as "Yes<,,>" plus the full name, " - Work Phone". This form therefore has two
                // parts instead of three.
                logString = String.format("RESPONSE_MAPPING_AUDIT_DATA:%s<,,>%s"
                        , text,
                        responder.getFullName() + " - " + deviceName);
            }

            NotificationAuditEvent auditEvent = NotificationAuditEvent.createEvent
                    (notif,
                            TelviRoAuditEventType.RESPONSE,
                            isInitiationOrConclusion);
            auditEvent.setAuditMessage(logString);
            auditService.saveOrUpdateAuditEvent(auditEvent);

            if (notif instanceof RecipientNotification) {
                final RecipientNotification ancestor =
                        ((RecipientNotification) notif).getAncestorRecipientNotification();
                // Ids of zero or below are recorded as null, not as numbers, in the tracking audit
                // and in its token message.
                Long personId = responder.getId() > 0
                        ? responder.getId()
                        : null;
                // An explicit source device id takes precedence. Otherwise the answered
                // notification's recipient id is used, again only when it is positive.
                Long deviceId = sourceDeviceId;
                if (deviceId == null) {
                    deviceId = ((RecipientNotification) notif).getRecipientId() > 0
                            ? ((RecipientNotification) notif).getRecipientId()
                            : null;
                }
                NotificationAuditEvent trackingAuditEvent = NotificationAuditEvent.createEvent(
                        notif, personId, deviceId,responseForAudit,
                        TelviRoAuditEventType.NOTIFICATION_RESPONSE_INJECTED, isInitiationOrConclusion);
                // The token message ties the response to the ancestor recipient notification and
                // that ancestor's recipient, not to the notification that was answered.
                trackingAuditEvent.setTokenMessage(
                        new ResponseMessage(
                                personId,
                                deviceId,
                                responseForAudit,
                                ancestor.getId(),
                                ancestor.getRecipientId()
                        ).getTokenMessage()
                );
                auditService.saveOrUpdateAuditEvent(trackingAuditEvent);
            }
            message.setCompanyName(notif.getEvent().getDomain().getOrganization().getName());
        }
        message.setTargetNotificationId(targetNotificationId);
        message.setStatus(nes);
        // The reply text and status are set whatever happened above, even when the notification or
        // the responder was not found.
        message.setStringValue(NotificationVariable.REPLY.toString(),text);
        if (responder != null) {
            message.setStringValue(NotificationVariable.RESPONDER_TARGET.toString(),responder.getTargetName());
            // This full name is built as "Last, First" from the responder's own name fields, not
            // taken from getFullName as in the audit string.
            message.setStringValue(NotificationVariable.RESPONDER_TARGET_FULLNAME.toString(),responder.getLastName()+", "+responder.getFirstName());
        }
        message.setStringValue(NotificationVariable.DEVICECLASSIFICATION.toString(),deviceType.toString());
        // The response time is stamped at injection, in epoch milliseconds.
        message.setResponseTime(new Date().getTime());
        getMessageDAO().injectMessage(message);
    }

    /**
     * Injects a pre-built response message unchanged; no audit is written on this path.
     */
    @Override
    public void injectResponseMessage(ProcessNotificationResponseMessage message)
    {
        getMessageDAO().injectMessage(message);
    }

    /**
         * @return Returns a unique web message incident ID
     */
    @Override
    public String getNewIncidentId()
    {
        // TODO: Qualify even further need to include the message time
        return "WEB_MESSAGE_" + this.getJDBCDAO().newPrimaryKey();
    }

    /**
     * Each incident id is a fixed prefix followed by a new primary key from the JDBC DAO; a key of
     * 42 gives "SCHEDULED_42".
     */
    @Override
    public String getNewScheduledMessageIncidentId()
    {
        // TODO: Qualify even further need to include the message time
        return "SCHEDULED_" + this.getJDBCDAO().newPrimaryKey();
    }

    /**
     * @return Returns a unique phone call out incident ID
     */
     public String getNewPhoneCallOutIncidentId()
     {
         // TODO: Qualify even further need to include the message time
         return "PHONE_CALLOUT_" + this.getJDBCDAO().newPrimaryKey();
     }

    /**
     * @return Returns a unique  incident ID for device validation messages
     */
     @Override
     public String getNewValidationIncidentId()
     {
         // TODO: Qualify even further need to include the message time
         return "VALIDATION_" + this.getJDBCDAO().newPrimaryKey();
     }

    /**
         * @return Returns a a unique id for temporary replacement.
     */
    public String getNewTemporaryReplacementIncidentId() {
        // Used by injectTemporaryReplacementMessage for its events in the messaging domain.
        return "TEMP_REPLACEMENT_" + this.getJDBCDAO().newPrimaryKey();
    }

    /**
     * Used by both injectErrorResponse methods for their events in the error_responses domain.
     */
    public String getNewErrorResponseIncidentId() {
        return "ERROR_RESPONSE_" + this.getJDBCDAO().newPrimaryKey();
    }

    /**
     * Used by insertGenericDeviceResponseEvent for its events in the generic_responses domain.
     */
    public String getGenericDeviceResponsesIncidentId() {
        return "GENERIC_DEVICE_RESPONSES_" + this.getJDBCDAO().newPrimaryKey();
    }

    /**
     * Four-argument form, with no device-name filter. The five-argument overload it calls then
     * uses the messaging domain with no incident id, custom panel or predicates.
     */
    @Override
    public Event injectNewMessage(Person sender, Collection<String> recipientTargetNames, String subject, String messageText)
    {
        return injectNewMessage(sender,
                recipientTargetNames, subject,
                messageText, null);
    }

    /**
     * Passes null for the device-type filter, so the ten-argument overload builds the event with
     * the caller's device names, incident id, panel, predicates and domain but no type filter.
     */
    @Override
    public Event injectNewMessage(Person sender,
            Collection<String> recipientTargetNames, String subject,
            String messageText, Collection<String> filterDeviceNames, String incidentId, String customPanel, Map<String,String> predicateMap, String domainName)
    {
        return injectNewMessage(sender,recipientTargetNames, subject, messageText, null,
                filterDeviceNames, incidentId, customPanel, predicateMap, domainName);
    }

    /**
     *{@inheritDoc}
     */
    @Override
    public Event injectNewMessage(Person sender, Collection<String> recipientTargetNames,
            String subject, String messageText, Collection<String> filterDeviceNames)
    {
        // Fixes the domain to messaging and leaves incident id, panel, predicates and device-type
        // filter null.
        return injectNewMessage(sender,recipientTargetNames, subject, messageText, null,
               filterDeviceNames, null, null, null, "messaging");
    }

    @Override
    public Event injectNewMessage(Person sender,
            Collection<String> recipientTargetNames, String subject,
            String messageText, Collection<String> filterDeviceTypes,
            Collection<String> filterDeviceNames, String incidentId, String customPanel, Map<String,String> predicateMap, String domainName)
    {
        // The cast to String selects the private eleven-argument builder and passes no voice text.
        return injectNewMessage(sender,recipientTargetNames, subject, messageText, (String)null,
                filterDeviceTypes, filterDeviceNames, incidentId, customPanel, predicateMap, domainName);
    }

    @Override
    public Event injectTemporaryReplacementMessage(Person sender,
            Collection<String> recipientTargetNames, String subject,
            String messageText, String voiceText) {

        // Temporary replacement messages carry both a text payload and a voice payload. Their
        // empty filter sets are skipped by the builder just like null, and they get a
        // TEMP_REPLACEMENT incident id in the messaging domain.
        return injectNewMessage(sender,recipientTargetNames, subject, messageText, voiceText,
                new HashSet<String>(), // no device type filter, device group filter
                new HashSet<String>(), // no individual device filter
                getNewTemporaryReplacementIncidentId(), null, null, "messaging");
    }

    @Override
    public void injectValidationMessage(Person sender,
            Device device, String subject,
            String messageText, String abbreviatedText, int validationCode)
    {
        // Builds and injects a validation event in the devicevalidation domain, targeted at the
        // device's notification target name. Subject and payload are added only when non-empty,
        // while the announcement and the code are always added; the code goes in as a decimal
        // string, so 1234 becomes "1234". The sender sets the company fields. The owner adds
        // username and organization, and the sender's first and last names are added only when the
        // device has an owner.
        Event event = new EventImpl();
        event.setIncidentId(getNewValidationIncidentId());

        //Get the devicevalidation domain
        EventDomain eventDomain = getSubscriptionService().getEventDomainByName("devicevalidation", sender);
        event.setDomain(eventDomain);
        event.setDomainName("devicevalidation");

        event.getEventCommodity().addData("devicetargetname", device.getNotificationTargetName());
        event.getEventCommodity().addData("devicename", device.getDeviceName().getName());

        if (!StringUtility.isEmptyString(subject)) {
            event.getEventCommodity().addData("subject",subject);
        }
        if (!StringUtility.isEmptyString(messageText)) {
            event.getEventCommodity().addData("payload",messageText);
        }
        event.getEventCommodity().addData("announcement",abbreviatedText);
        event.getEventCommodity().addData("validationcode", Long.toString(validationCode));

        if (sender != null)
        {
            event.setCompanyId(sender.getOrganization().getId());
            event.setCompanyName(sender.getOrganization().getName());
            event.setSender(sender.getTargetName());
            event.getEventCommodity().addData("sender", sender.getTargetName());
        }

        Person owner = device.getOwner();
        if(owner != null) {
            event.getEventCommodity().addData("username", owner.getTargetName());
            if(owner.getOrganization() != null) {
                event.getEventCommodity().addData("organization",owner.getOrganization().getName());
            }
            if(sender != null && sender.getFirstName() != null) {
                event.getEventCommodity().addData("firstName",sender.getFirstName());
            }
            if(sender != null && sender.getLastName() != null) {
                event.getEventCommodity().addData("lastName",sender.getLastName());
            }
        }

        injectEventMessage(event);
    }

    @Override
    public Event insertGenericDeviceResponseEvent(Device device, String response) {
        // Creates a generic_responses event for a reply received from a device, in the device's
        // organization. It returns null with a warning when that organization has no such domain.
        // The event is saved only through EventService.saveOrUpdateEvent, without
        // injectEventMessage, so no inbound event message is queued here.
        Event event = new EventImpl();
        event.setIncidentId(getGenericDeviceResponsesIncidentId());
        EventDomain eventDomain = getSubscriptionService()
                .getEventDomainByName("generic_responses", device.getOrganization().getId());
        if (eventDomain == null) {
            logWarn(LogMessages.GENERIC_RESPONSES_DOMAIN_MISSING_FOR_ORG, device.getOrganization().getName());
            return null;
        }
        event.setDomain(eventDomain);
        event.getEventCommodity().addData("devicetargetname", device.getNotificationTargetName());
        event.getEventCommodity().addData("devicename", device.getDeviceName().getName());
        event.getEventCommodity().addData("response", response);
        event.setCompanyId(device.getOrganization().getId());
        event.setCompanyName(device.getOrganization().getName());
        event.setSender(device.getTargetName());

        eventService.saveOrUpdateEvent(event);
        return event;
    }

    @Override
    public Event insertSMSDeactivationResponseEvent(long originatingEventId, Device device,
            Set<Person> deviceOwners, String recipientTarget, String domainName){
        // Creates an event telling the device owners that a device was deactivated. Company,
        // sender and domain all come from the originating event; the domain is looked up by name
        // within the originating company name. The owners' target names become the recipients
        // list, and the event is injected.
        Event event = new EventImpl();
        Event originatingEvent = eventService.getEvent(originatingEventId);
        // Builds the incident id inline from its own prefix and a new primary key, instead of
        // through one of the helper methods above.
        event.setIncidentId("SMS_DEACTIVIATION_" + this.getJDBCDAO().newPrimaryKey());
        EventDomain eventDomain = getSubscriptionService().getEventDomainByName(
                domainName, originatingEvent.getCompanyName());
        event.setDomain(eventDomain);
        event.setDomainName(domainName);

        List<String> recipients = new ArrayList<String>();
        for (Person person : deviceOwners){
            recipients.add(person.getTargetName());
        }
        event.getEventCommodity().addData("recipients", recipients);
        event.getEventCommodity().addData("deactivatedDevice", device.getName());
        event.getEventCommodity().addData("recipientTarget", recipientTarget);
        event.setCompanyId(originatingEvent.getCompanyId());
        event.setCompanyName(originatingEvent.getCompanyName());
        event.getEventCommodity().addData("sender", originatingEvent.getSender());
        event.setSender(originatingEvent.getSender());
        injectEventMessage(event);
        return event;
    }
    
    @Override
    public void initiatePhoneRecordingCallOut(Person sender, Long phoneDeviceId, long orgId, String eventDomain) {
        // Shortest form: no resource or language, sound rather than message recording, and not
        // playback-only. Like the other void forms it ends in the ten-argument method and drops
        // the event id that method returns.
        initiatePhoneRecordingCallOut(sender, phoneDeviceId, null, null, false, orgId, eventDomain, false);
    }    

    @Override
    public void initiatePhoneRecordingCallOut(Person sender, Long phoneDeviceId, long orgId, String eventDomain, boolean isPlaybackOnly) {
        initiatePhoneRecordingCallOut(sender, phoneDeviceId, null, null, false, orgId, eventDomain, isPlaybackOnly);
    }

     @Override
     public void initiatePhoneRecordingCallOut(Person sender,
            Long phoneDeviceId, String resourceId, String language, boolean isMessage, long orgId, String evDomain) {
         // Defaults playback-only to false.
         initiatePhoneRecordingCallOut(sender, phoneDeviceId, resourceId, language, isMessage, orgId, evDomain, false);
     }

     @Override
     public void initiatePhoneRecordingCallOut(Person sender,
            Long phoneDeviceId, String resourceId, String language, boolean isMessage, long orgId, String evDomain, boolean isPlaybackOnly) {
         // Defaults to a non-XApp recording. The recording name is stored only when the XApp flag
         // is set, so the empty name passed here never reaches the event.
         initiatePhoneRecordingCallOut(sender, phoneDeviceId, resourceId, language, isMessage, orgId, evDomain, isPlaybackOnly, false, "");
     }
    
    @Override
    public long initiatePhoneRecordingCallOut(Person sender,
            Long phoneDeviceId, String resourceId, String language, boolean isMessage, long orgId, String evDomain, boolean isPlaybackOnly, boolean isXAppVoiceRecording, String recordingName) {
        // Starts a phone call to one device by injecting a voicerecordings event whose only
        // recipient is that device's notification target name. The options travel as commodity
        // data. resourceId, language and eventDomain are added only when non-empty, and isMessage
        // only when true. The XApp flag and recording name are added only when the flag is set.
        // orgId, isPlaybackOnly and requireAuthentication are always added, the last one fixed to
        // false.
        Device phoneDevice = getDeviceDAO().getDevice(phoneDeviceId);
        Event event = new EventImpl();
        event.setIncidentId(getNewPhoneCallOutIncidentId());

        //Get the voicerecordings domain
        EventDomain eventDomain = getSubscriptionService().getEventDomainByName("voicerecordings", sender);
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
            event.getEventCommodity().addData("language", language);
        }
        // this is an indication that message recording will be used instead of sound recording
        if (isMessage) {
        	event.getEventCommodity().addData("isMessage", isMessage);        	
        }  
        
        if (isXAppVoiceRecording) {
        	event.getEventCommodity().addData("xAppVoiceRecording", isXAppVoiceRecording);
        	event.getEventCommodity().addData("recordingName", recordingName);
        }
        
        // the orgID of the desired recording is stored in the metadata
        event.getEventCommodity().addData("orgId", orgId);
        if (!StringUtility.isEmptyString(evDomain)){
            // the domain of the desired recording is stored in the metadata
            event.getEventCommodity().addData("eventDomain", evDomain);
        }
        event.getEventCommodity().addData("isPlaybackOnly", isPlaybackOnly);
        event.getEventCommodity().addData("requireAuthentication", false);
        
        injectEventMessage(event);
        
        // The id is read after injectEventMessage, which has already called persistNow on the
        // event.
        return event.getId();
    }

    /**
     * Generalize initiating a new message
     *
     */
    private Event injectNewMessage(Person sender,
            Collection<String> recipientTargetNames, String subject,
            String messageText, String voiceText, Collection<String> filterDeviceTypes,
            Collection<String> filterDeviceNames, String incidentId, String customPanel,
            Map<String,String> predicateMap, String domainName)
    {
        // Common builder behind the message overloads. It creates an event with the given incident
        // id in the named domain, fills its commodity and injects it. Recipients always go in.
        // Subject, payload and voicepayload go in only when non-empty. The sender supplies the
        // company, sender and name fields, and the filters and predicates are handled below.
        Event event = new EventImpl();
        event.setIncidentId(incidentId);

        // A null domain name falls back to messaging. The same name is set on the event and used
        // for the domain lookup relative to the sender.
        String domain = (domainName == null) ? "messaging" : domainName;
        EventDomain eventDomain = getSubscriptionService().getEventDomainByName(domain, sender);
        event.setDomain(eventDomain);
        event.setDomainName(domain);


        // Recipient names are copied into a new list in the caller's iteration order, with
        // duplicates kept.
        List<String> recipients = new ArrayList<String>();
        for (String name : recipientTargetNames)
        {
            recipients.add(name);
        }
        event.getEventCommodity().addData("recipients", recipients);
        if (!StringUtility.isEmptyString(subject)) {
            event.getEventCommodity().addData("subject",subject);
        }
        if (!StringUtility.isEmptyString(messageText)) {
            event.getEventCommodity().addData("payload",messageText);
        }
        if (!StringUtility.isEmptyString(voiceText)) {
            event.getEventCommodity().addData("voicepayload",voiceText);
        }
        if (sender != null)
        {
            event.setCompanyId(sender.getOrganization().getId());
            event.setCompanyName(sender.getOrganization().getName());
            event.getEventCommodity().addData("sender", sender.getTargetName());
            event.setSender(sender.getTargetName());
            if(sender.getOrganization() != null) {
                event.getEventCommodity().addData("organization",sender.getOrganization().getName());
            }
            if(sender.getFirstName() != null) {
                event.getEventCommodity().addData("firstName",sender.getFirstName());
            }
            if(sender.getLastName() != null) {
                event.getEventCommodity().addData("lastName",sender.getLastName());
            }
        }

        if(customPanel != null)
        {
            event.getEventCommodity().addData("customPanel", customPanel);
        }

        // Device-name filters pass through a HashSet, so duplicates are dropped and the stored
        // order is not the caller's order. A null or empty collection adds no filter entry at all.
        if (filterDeviceNames != null && filterDeviceNames.size()>0) {
            Set<String> deviceFilters = new HashSet<String>();
            for (String deviceName : filterDeviceNames)
            {
                deviceFilters.add(deviceName);
            }
            event.getEventCommodity().addData("deviceNamefilter", new ArrayList(deviceFilters));
        }

        // Device-type filters are handled the same way as name filters but stored under
        // devicefilter.
        if (filterDeviceTypes != null && filterDeviceTypes.size()>0) {
            Set<String> deviceFilterTypes = new HashSet<String>();
            for (String deviceType : filterDeviceTypes)
            {
                deviceFilterTypes.add(deviceType);
            }
            event.getEventCommodity().addData("devicefilter", new ArrayList(deviceFilterTypes));
        }

        // A predicate named xm_priority also sets the event priority, through Priority.valueOf on
        // its value. The key is still stored in the commodity with the other predicates below.
        if (predicateMap != null && predicateMap.containsKey("xm_priority")){
            event.setPriority(Priority.valueOf(predicateMap.get("xm_priority")));
        }

        // Predicates are processed in two passes. The first pass collects delimiters from keys
        // that start with predicate_delimiter_, keyed by the rest of the key in lower case. The
        // second pass stores every other key in lower case, as a list when a delimiter exists for
        // that key and occurs in the value, and as a single string otherwise. For example,
        // regions="east,west" with predicate_delimiter_regions="," stores regions as [east, west].
        if (predicateMap != null){
            Map<String, String> delimiterMap = new HashMap<String, String>();
            for (String predicateKey : predicateMap.keySet()){
                if (predicateKey.startsWith("predicate_delimiter_")){
                    String predicateName = predicateKey.substring("predicate_delimiter_".length()).toLowerCase();
                    String predicateValue = predicateMap.get(predicateKey);
                    delimiterMap.put(predicateName, predicateValue);
                }
            }
            for (String predicateKey : predicateMap.keySet()){
                if (predicateKey.startsWith("predicate_delimiter_")){
                    continue;
                } else {
                    String predicateValue = predicateMap.get(predicateKey);
                    String delimiter = delimiterMap.get(predicateKey);
                    // The delimiter is looked up with the predicate key as given. A value that
                    // does not contain the delimiter, such as "east" alone, stays a plain string
                    // rather than becoming a one-element list.
                    if (delimiter != null && predicateValue.contains(delimiter)){
                        // the delimiter is a literal string, not a regular expression
                        String[] listPredicateValues = predicateValue.split(Pattern.quote(delimiter));
                        event.getEventCommodity().addData(predicateKey.toLowerCase(), Arrays.asList(listPredicateValues));
                    } else {
                        event.getEventCommodity().addData(predicateKey.toLowerCase(), predicateValue);
                    }
                }
            }
        }

        injectEventMessage(event);
        
        return event;
    }

    @Override
    public void injectEventMessage(Event event)
    {
        // Persists the event at once, then queues an InboundEventMessage carrying its id, incident
        // id, priority and company name, and finally records a timing entry. The event is
        // persisted before its id is read for the message. Every event-creating method in this
        // class except insertGenericDeviceResponseEvent ends here.
        this.eventService.persistNow(event);
        InboundEventMessage  message= new InboundEventMessageImpl();
        // The organization is loaded by the event's company id, so every event passed in needs the
        // company id of an existing organization.
        message.setCompanyName(getOrganizationDAO().getOrganizationById(event.getCompanyId()).getName());

        message.addEventId(Long.toString(event.getId()));
        message.setIncidentId(event.getIncidentId());
        message.setPriority(event.getPriority());
        getMessageDAO().injectMessage(message);
        timingLogService.inject(TimingLog.newEventInjected(event));
    }

    @Override
    public void injectErrorResponse(String subject,
            String message,
            long terminatedEventId,
            Device device,
            String previousMessage) {
        // Creates a SYSTEM-sent event in the error_responses domain under the terminated event's
        // company and injects it. It carries the subject, message, terminated event id, device
        // target name and previous message. Only the domain name is set here; no EventDomain
        // object is looked up.
        Event terminatedEvent = this.eventService.getEvent(terminatedEventId);
        Event errorResponse = new EventImpl();
        errorResponse.setDomainName("error_responses");
        errorResponse.setCompanyId(terminatedEvent.getCompanyId());
        errorResponse.setCompanyName(terminatedEvent.getCompanyName());
        errorResponse.setIncidentId(this.getNewErrorResponseIncidentId());
        errorResponse.getEventCommodity().addData("subject", subject);
        errorResponse.getEventCommodity().addData("message", message);
        errorResponse.getEventCommodity().addData("terminatedEventId", terminatedEventId);
        errorResponse.getEventCommodity().addData("device", device.getNotificationTargetName());
        errorResponse.getEventCommodity().addData("previousMessage", previousMessage);
        errorResponse.getEventCommodity().addData("sender", "SYSTEM");
        errorResponse.setSender("SYSTEM");
        this.injectEventMessage(errorResponse);
    }


    @Override
    public void injectErrorResponse(String message,
            Device device,
            String previousMessage,
            Organization org) {
        //generates an event in error_responses domain without the original eventId.
        Event errorResponse = new EventImpl();
        // Same as the other error response, but with no subject or terminated event id, and with
        // the company taken from the given organization.
        errorResponse.setDomainName("error_responses");
        errorResponse.setCompanyId(org.getId());
        errorResponse.setCompanyName(org.getName());
        errorResponse.setIncidentId(this.getNewErrorResponseIncidentId());
        errorResponse.getEventCommodity().addData("message", message);
        errorResponse.getEventCommodity().addData("device", device.getNotificationTargetName());
        errorResponse.getEventCommodity().addData("previousMessage", previousMessage);
        errorResponse.getEventCommodity().addData("sender", "SYSTEM");
        errorResponse.setSender("SYSTEM");
        this.injectEventMessage(errorResponse);
    }

    @Override
    public List<LiveNotification> getAllLiveNotifications(List<Long> notificationIds) {
        return getLiveNotificationDAO().getAllLiveNotifications(notificationIds);
    }

    @Override
    public List<LiveNotification> getAllLiveNotificationsForReadOnly
    (List<Long> notificationIds) {
        return getLiveNotificationDAO().getAllLiveNotificationsForReadOnly(notificationIds);
    }

    /**
     * SCRIPT CONVENIENCE METHODS BELOW THIS LINE
     */

    @Override
    public boolean setPresentationScriptForNotification(SourceNotification sourceNotification, String presentationScriptId)
    {
        // Sets the general presentation script rather than a per-device one.
        return setPresentationScriptForNotification(sourceNotification, presentationScriptId, null);
    }

    @Override
    public boolean setPresentationScriptForNotification(SourceNotification sourceNotification, String presentationScriptId, DeviceType deviceType)
    {
        // Looks the id up as a PRESENTATION script in the event's script package version. The
        // script is stored either as the general presentation script (null device type) or for one
        // device type. Returns false when no such script exists. The save comes before the active
        // check, so an active notification is still saved before TelviRoInvalidStateException is
        // thrown.
        boolean retVal = false;
        this.saveOrUpdateSourceNotification(sourceNotification);

        if (sourceNotification.isActive()){
            throw new TelviRoInvalidStateException(logString(LogMessages.INVALID_SCRIPT_SET));
        }

        ScriptPackageVersion scriptPackageVersion = sourceNotification.getEvent().getScriptPackageVersion();
        Script presentationScript = scriptPackageVersion.getScript(presentationScriptId, ScriptType.PRESENTATION);
        if (presentationScript != null)
        {
            if (deviceType == null) {
                sourceNotification.setPresentationScript(presentationScript);
            } else {
                sourceNotification.setDeviceTypePresentationScript(deviceType, presentationScript);
            }
            retVal = true;
        } 
        return retVal;
    }

    @Override
    public boolean setResponseScriptForNotification(SourceNotification sourceNotification, String responseScriptId)
    {
        // Same pattern as the presentation setter, but the id is looked up as a HANDLER script and
        // stored as the response script, with no per-device variant.
        boolean retVal = false;
        this.saveOrUpdateSourceNotification(sourceNotification);
        if (sourceNotification.isActive()){
            throw new TelviRoInvalidStateException(logString(LogMessages.INVALID_SCRIPT_SET_1));
        }

        ScriptPackageVersion scriptPackageVersion = sourceNotification.getEvent().getScriptPackageVersion();
        Script responseScript = scriptPackageVersion.getScript(responseScriptId, ScriptType.HANDLER);
        if (responseScript != null)
        {
            sourceNotification.setResponseScript(responseScript);
            retVal =  true;
        } 
        return retVal;
    }

    @Override
    public void setDeviceFilterForNotification(SourceNotification sourceNotification, DeviceType deviceType, boolean state)
    {
        // Adds or removes an organization's device names of one type in the source notification's
        // device filter. Names come from getOrgDeviceNamesByType, so a null type means every
        // viewable type. Turning a type on adds its names. Turning it off removes them, after
        // first expanding an empty filter to all of the organization's device names.
        Organization org = sourceNotification.getEvent().getDomain().getOrganization();

        // get all the names
        List<String> deviceNames = getOrgDeviceNamesByType(org, deviceType);
        
        // The save comes before the filter collection is changed, and no second save follows the
        // change in this method.
        this.saveOrUpdateSourceNotification(sourceNotification);

        // add or remove the filter
        if (state) {
            sourceNotification.getDeviceFilters().addAll(deviceNames);
        } else {
            // if list is empty we are going to rely on an implicitly negative list
            // so we need to add all device types to flip it to the intended state
            if (sourceNotification.getDeviceFilters().isEmpty()){
                for (DeviceType type : DeviceType.values()){
                    sourceNotification.getDeviceFilters().addAll(getOrgDeviceNamesByType(org, type));
                }
            }
            // Example: with an empty filter and org devices Work Email (EMAIL) and Home Phone
            // (VOICE), switching VOICE off first fills the filter with both names, then removes
            // Home Phone, leaving Work Email.
            sourceNotification.getDeviceFilters().removeAll(deviceNames);
        }
    }

    /**
         * updates this source notification's list of validated devices
         */
    @Override
    public void setValidatedDeviceFilterForNotification(SourceNotification sourceNotification, DeviceType deviceType) {
        // Adds to the validated device names without saving the source notification and never
        // removes any; a null type adds the names of every viewable type.
        Organization org = sourceNotification.getEvent().getDomain().getOrganization();
        
        // get all the names
        List<String> deviceNames = getOrgDeviceNamesByType(org, deviceType);
        sourceNotification.getValidatedDeviceNames().addAll(deviceNames);
    }
    
    private List<String> getOrgDeviceNamesByType(Organization org, DeviceType deviceType) {
        // Collects the organization's device names for one type, checking the type of each
        // returned entry against the requested one. A null organization gives an empty list. A
        // null type recurses once for each entry of VIEWABLE_DEVICE_TYPES and concatenates the
        // results.
        List<String> deviceNames = new ArrayList<String>();
        if (org != null){
            if (deviceType != null){
                for(OrgDeviceName orgDeviceName: organizationDAO.getOrgDeviceNamesForDeviceType(org, deviceType)){
                    if (deviceType.equals(orgDeviceName.getType())) {
                        deviceNames.add(orgDeviceName.getName());
                    }
                }
            } else {
                for (DeviceType type : DeviceType.VIEWABLE_DEVICE_TYPES) {
                    deviceNames.addAll(getOrgDeviceNamesByType(org, type));
                }
            }
        }
        return deviceNames;
    }
    
    @Override
    public void setGenericContentForNotification(SourceNotification sourceNotification, NotificationCommodity genericContent)
    {
        // Generic content is set before the save here, while setDeviceContentForNotification saves
        // first and then checks that generic content exists.
        sourceNotification.setGenericContent(genericContent);
        saveOrUpdateSourceNotification(sourceNotification);
    }

    @Override
    public void setDeviceContentForNotification(SourceNotification sourceNotification, NotificationCommodity deviceContent, DeviceType deviceType)
    {
        // The save comes before the generic-content check, so it takes place even when the method
        // then throws TelviRoInvalidStateException.
        saveOrUpdateSourceNotification(sourceNotification);
        // This method call will not succeed if generic commodity not set
        if (sourceNotification.getGenericContent() == null){
            throw new TelviRoInvalidStateException(logString(LogMessages.INVALID_CONT_SET));
        }
        sourceNotification.getDeviceContent().put(deviceType,  deviceContent);
    }

    @Override
    public GenerateNotificationsMessage performNotification(long notificationId, Date targetDate, boolean allowOutOfCoverageNotifications)
    {
        // Activates a source notification and returns the GenerateNotificationsMessage that starts
        // delivery; nothing is posted here, so the caller must send it. An already active
        // notification raises TelviRoInvalidStateException. A notification with no targeted
        // recipients is audited as SOURCE_NOTIFICATION_NO_RECIPIENTS and returns null while
        // staying inactive, so targets must be linked first, for example by
        // populateSourceRecipients.
        SourceNotification sourceNotification = getSourceNotification(notificationId);
        if (sourceNotification.isActive()){
            throw new TelviRoInvalidStateException(logString(LogMessages.INVALID_PERF_NOTF));
        }
        // Audit that no recipients were found for the notification
        if (sourceNotification.getTargetedRecipients().isEmpty()){
            NotificationAuditEvent auditEvent = NotificationAuditEvent.createEvent(sourceNotification, TelviRoAuditEventType.SOURCE_NOTIFICATION_NO_RECIPIENTS);
            getAuditService().saveOrUpdateAuditEvent(auditEvent);
            return null;
        }
        sourceNotification.setActive(true);
        sourceNotification.setAllowOutOfCoverageNotifications(allowOutOfCoverageNotifications);
        GenerateNotificationsMessage notifyMessage = new GenerateNotificationsMessage(sourceNotification.getEventId(), sourceNotification.getId(), targetDate);
        notifyMessage.setCompanyName(sourceNotification.getEvent().getDomain().getOrganization().getName());
        // The message priority is converted from the notification's own priority type.
        notifyMessage.setPriority(sourceNotification.getPriority().toPriority());
        saveOrUpdateSourceNotification(sourceNotification);
        return notifyMessage;
    }

    @Override
    public List<String> getStakeHoldersForNotification(SourceNotification sourceNotification)
    {
        // The four recipient-list getters share one pattern: ensureValid, save the source
        // notification, then run the DAO query for that list, which takes the notification as its
        // argument.
        this.ensureValid();
        this.saveOrUpdateSourceNotification(sourceNotification);
        return this.getAllRelatedRecipients(sourceNotification);
    }

    @Override
    public List<String> getLinkedRecipientsForNotification(SourceNotification sourceNotification)
    {
        this.ensureValid();
        this.saveOrUpdateSourceNotification(sourceNotification);
        return this.getAllLinkedRecipients(sourceNotification);
    }

    @Override
    public List<String> getDelinkedRecipientsForNotification(SourceNotification sourceNotification)
    {
        this.ensureValid();
        this.saveOrUpdateSourceNotification(sourceNotification);
        return this.getAllDelinkedRecipients(sourceNotification);
    }

    @Override
    public List<String> getDeliveredRecipientsForNotification(SourceNotification sourceNotification)
    {
        this.ensureValid();
        this.saveOrUpdateSourceNotification(sourceNotification);
        return this.getAllDeliveredRecipients(sourceNotification);
    }

    @Override
    public void linkRecipientsForNotification(SourceNotification sourceNotification, List<String> recipients)
    {
        // Links the names directly on the source notification after saving it. Unlike
        // populateSourceRecipients, it neither resolves nor expands them.
        this.ensureValid();
        this.saveOrUpdateSourceNotification(sourceNotification);
        sourceNotification.link(recipients);
    }


    public DeviceService getDeviceService() {
        return deviceService;
    }

    public void setDeviceService(DeviceService deviceService) {
        this.deviceService = deviceService;
    }

    @Override
    public boolean processParentForDelink(long recipientNotificationId, NodeComponentContext nodeComponentContext)
    {
        // When a recipient notification is delinked, checks whether its team or group parent still
        // has active children; the DAO count receives both notifications. At zero, it publishes
        // and posts a delink message for the parent alone and returns true. A parent of another
        // category, or a non-zero count, returns false with nothing sent.
        boolean retVal = false;
        Notification recipientNotification = this.getNotification(recipientNotificationId);
        Notification parentNotification = recipientNotification.getParent();
        // Team or Group check
        if (parentNotification.getCategory() == NotificationCategory.TEAM || parentNotification.getCategory() == NotificationCategory.GROUP)
        {
            int activeCount = this.getRecipientNotificationDAO().countActiveChildrenNotifications(recipientNotification, parentNotification);
            if (activeCount == 0)
            {
                DelinkNotificationsMessage delinkMessage = new DelinkNotificationsMessage();
                List<Long> teamDelinkNotificationIds= new ArrayList<Long>();
                teamDelinkNotificationIds.add(parentNotification.getId());
                delinkMessage.setNotificationIds(teamDelinkNotificationIds);
                delinkMessage.setCompanyName(parentNotification.getEvent().getDomain().getOrganization().getName());
                // Each delink sent through a node context in this class publishes the message
                // class before posting the message.
                nodeComponentContext.publish(DelinkNotificationsMessage.class);
                nodeComponentContext.post(delinkMessage);
                retVal = true;
            }
        }
        return retVal;
    }

    @Override
    public void refreshNotification(Notification notification)
    {
        getNotificationDAO().refresh(notification);
    }

    @Override
    public void delink(long eventId, long sourceNotificationId, List<String> recipients, NodeComponentContext nodeComponentContext, boolean shouldAudit)
    {
        // With shouldAudit false, the DELINK_NOTIFICATION audit is skipped, but the delink is
        // still sent in the same way.
        if (shouldAudit){
            //finds the notification
            Notification notification = this.getNotification(sourceNotificationId);
            // TODO: We should do this at the end of the process so we don't have to load the object or
            // at least refresh it so it is not an extra trip. Once we get it we should dirty check it
            // audit the delink
            NotificationAuditEvent auditEvent = NotificationAuditEvent.createEvent(notification, TelviRoAuditEventType.DELINK_NOTIFICATION, recipients);
            getAuditService().saveOrUpdateAuditEvent(auditEvent);
        }
        // delinks the notification
        delinkNotifications(eventId, sourceNotificationId, recipients, nodeComponentContext);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void delink(long eventId, long sourceNotificationId, List<String> recipients, NodeComponentContext nodeComponentContext, long triggeringNotificationId)
    {
        //finds the notification
        Notification notification = this.getNotification(sourceNotificationId);
        // TODO: We should do this at the end of the process so we don't have to load the object or
        // at least refresh it so it is not an extra trip. Once we get it we should dirty check it
        // audit the delink
        NotificationAuditEvent auditEvent = NotificationAuditEvent.createEvent(notification, TelviRoAuditEventType.DELINK_NOTIFICATION, recipients);
        // This overload always writes the DELINK_NOTIFICATION audit before delinking; otherwise it
        // matches the flag-based one.
        getAuditService().saveOrUpdateAuditEvent(auditEvent);

        // delinks the notification
        delinkNotifications(eventId, sourceNotificationId, recipients, nodeComponentContext);
    }

    private void delinkNotifications(long eventId, long sourceNotificationId, List<String> recipients, NodeComponentContext nodeComponentContext)
    {
        // Turns recipient names into the ids of their recipient notifications under the source. It
        // then publishes and posts one delink message carrying the event id, those ids and the
        // company name of the source notification's organization.
        this.ensureValid();
        DelinkNotificationsMessage delinkMessage = new DelinkNotificationsMessage();
        List<Long> recipientNotificationIds = getRelatedRecipientNotificationIds(sourceNotificationId, recipients);
        delinkMessage.setEventId(eventId);
        delinkMessage.setNotificationIds(recipientNotificationIds);
        delinkMessage.setCompanyName(getNotification(sourceNotificationId).getEvent().getDomain().getOrganization().getName());
        nodeComponentContext.publish(delinkMessage.getClass());
        nodeComponentContext.post(delinkMessage);
    }
    
    @Override
    public void delinkNotification(long eventId,  long notificationId,NodeComponentContext nodeComponentContext)
    {
        // Delinks a single notification by id. Unlike delinkNotifications, the message carries no
        // event id, and the company name comes from the notification's own event.
        this.ensureValid();
        DelinkNotificationsMessage delinkMessage = new DelinkNotificationsMessage();
        List<Long> notificationIds= new ArrayList<Long>();
        notificationIds.add(notificationId);
        delinkMessage.setNotificationIds(notificationIds);
        delinkMessage.setCompanyName(getNotification(notificationId).getEvent().getDomain().getOrganization().getName());
        nodeComponentContext.publish(delinkMessage.getClass());
        nodeComponentContext.post(delinkMessage);
    }

    @Override
    public void delivered(long eventId, long sourceNotificationId, List<String> recipients, NodeComponentContext nodeComponentContext)
    {
        // Mirrors delinkNotifications with a DeliverNotificationsMessage for the named recipients;
        // it sets no event id, and the company name comes from the source notification.
        this.ensureValid();
        DeliverNotificationsMessage deliverMessage = new DeliverNotificationsMessage();
        List<Long> recipientNotificationIds = getRelatedRecipientNotificationIds(sourceNotificationId, recipients);
        deliverMessage.setNotificationIds(recipientNotificationIds);
        deliverMessage.setCompanyName(this.getSourceNotification(sourceNotificationId).getEvent().getDomain().getOrganization().getName());
        nodeComponentContext.publish(deliverMessage.getClass());
        nodeComponentContext.post(deliverMessage);

    }

    /**
           * {@inheritDoc}
     */
    @Override
    public void deleteNotification(Notification notification) {
            getNotificationDAO().delete(notification);
    }

    public DynamicTeamDomainService getDynamicTeamService() {
        return dynamicTeamService;
    }

    public void setDynamicTeamService(DynamicTeamDomainService dynamicTeamService) {
        this.dynamicTeamService = dynamicTeamService;
    }

    @Override
    public void deleteAllNotificationEvents(long targetNotificationId)
    {
        getNotificationEventDAO().deleteAllNotificationEvents(targetNotificationId);
    }

    @Override
    public NotificationEvent getNotificationEvent(long notificationEventId)
    {
        return getNotificationEventDAO().getNotificationEvent(notificationEventId);
    }

    @Override
    public boolean orphanNotifications(Recipient targetRecipient) {
        // Cleans up after a recipient is removed. Each related recipient notification is audited
        // with the deletion type for the recipient's category. When the removed recipient is a
        // person or a device, person notifications also lose their device-only device. All ids
        // then go out in one delink message through MessageDAO. Notifications for a category
        // without a branch here are delinked without an audit. Always returns true.
        List<RecipientNotification> notifications =
                getRecipientNotificationDAO().retrieveRelatedNotifications(targetRecipient);
        if (notifications.size() > 0) {
            List<Long> notificationIds = new ArrayList<Long>();
            for (RecipientNotification notification : notifications) {
                notificationIds.add(notification.getId());
                if (targetRecipient.getCategory() == RecipientCategory.GROUP) {
                    NotificationAuditEvent auditEvent =
                            NotificationAuditEvent.createEvent(notification,
                                    TelviRoAuditEventType.GROUP_DELETED);
                    getAuditService().saveOrUpdateAuditEvent(auditEvent);
                } else if (targetRecipient.getCategory() == RecipientCategory.TEAM
                        || targetRecipient.getCategory() == RecipientCategory.DYNAMIC_TEAM) {
                    NotificationAuditEvent auditEvent = NotificationAuditEvent.createEvent(
                                    notification, TelviRoAuditEventType.TEAM_DELETED);
                    getAuditService().saveOrUpdateAuditEvent(auditEvent);
                } else if (targetRecipient.getCategory() == RecipientCategory.PERSON) {
                    NotificationAuditEvent auditEvent = NotificationAuditEvent.createEvent(
                                    notification, TelviRoAuditEventType.PERSON_DELETED);
                    getAuditService().saveOrUpdateAuditEvent(auditEvent);
                    if (notification.isPersonNotification()) {
                        PersonNotification personNotification = castToPersonNotification(notification);
                        personNotification.setDeviceOnlyDevice(null);
                    }
                } else if (targetRecipient.getCategory() == RecipientCategory.DEVICE) {
                    NotificationAuditEvent auditEvent = NotificationAuditEvent.createEvent(
                            notification, TelviRoAuditEventType.DEVICE_DELETED);
                    getAuditService().saveOrUpdateAuditEvent(auditEvent);
                    if (notification.isPersonNotification()) {
                        PersonNotification personNotification =
                                castToPersonNotification(notification);
                        personNotification.setDeviceOnlyDevice(null);
                    }
                }
            }
            injectDelinkMessage(notificationIds);
        }
        return true;
    }
    
    @Override
    public Long getLiveNotificationId(String token) {
        return getLiveNotificationDAO().getLiveNotificationId(token);
    }

    @Override
    public void saveTokenizedLiveNotification(List<TokenizedLiveNotification> tokenizedLiveNotifications) {
        getLiveNotificationDAO().saveTokenizedLiveNotification(tokenizedLiveNotifications);
    }

    /**
         * {@inheritDoc}
     */
    @Override
    public void injectDelinkMessage(List<Long> notificationIds) {
        // A null or empty id list sends nothing. The message has no event id or company name, and
        // it goes straight to MessageDAO rather than through a node context.
        if (notificationIds != null && notificationIds.size() > 0) {
            DelinkNotificationsMessage delinkMessage = new DelinkNotificationsMessage();
            delinkMessage.setNotificationIds(notificationIds);
            getMessageDAO().injectMessage(delinkMessage);
        }
    }

    /**
         * {@inheritDoc}
     */
    @Override
    public void injectDeliverMessage(List<Long> notificationIds){
        // Unlike injectDelinkMessage there is no empty check, so an empty or null list is still
        // injected as a deliver message.
        DeliverNotificationsMessage message = new DeliverNotificationsMessage();
        message.setNotificationIds(notificationIds);
        getMessageDAO().injectMessage(message);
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

    /**
         * {@inheritDoc}
     */
    @Override
    public InteractionContext getInteractionContext(long notificationId) {
    	// Tries the stored interaction context first. Only when none exists and the notification
    	// is a conclusion notification is one rebuilt from the conclusion context keys, and that
    	// can still give null.
    	InteractionContext context = getNotificationDAO().getInteractionContext(notificationId);
        if (context == null && isConclusionNotification(notificationId)) {
            context = getConclusionInteractionContext(notificationId);
        }
    	return context;
    }

    @Override
    public int unAttemptedChildCount(TeamNotification teamNotification, Notification excludedChild) {
        return getTeamNotificationDAO().unAttemptedChildCount(teamNotification, excludedChild);
    }

    @Override
    public int nonFailedChildCount(TeamNotification teamNotification, Notification excludedChild) {
        return getTeamNotificationDAO().nonFailedChildCount(teamNotification, excludedChild);
    }

    @Override
    public int unattemptedChildCount(GroupNotification groupNotification,
            Notification excludedChild) {
        return getGroupNotificationDAO().unattemptedChildCount(groupNotification,
                excludedChild);
    }

    @Override
    public int nonFailedChildCount(GroupNotification groupNotification,
            Notification excludedChild) {
        return getGroupNotificationDAO().nonFailedChildCount(groupNotification, excludedChild);
    }

    public AuditService getAuditService() {
        return auditService;
    }

    public void setAuditService(AuditService auditService) {
        this.auditService = auditService;
    }

    @Override
    public void flush() {
        getNotificationDAO().flush();
    }

    @Override
    public void clear() {
        getNotificationDAO().clear();

    }

    public LocaleService getLocaleService() {
        return localeService;
    }

    public void setLocaleService(LocaleService localeService) {
        this.localeService = localeService;
    }

    @Override
    public boolean isPersonDelinked(long notificationId) {
        return getPersonNotificationDAO().isDelinked(notificationId);
    }

    //TODO:
    //The code does nothing greater than delete all notifications for an event and its associated
    // notification events Person.  It needs to do it for each of its children notifications
    @Override
    public void delinkEventNotifications(long eventId) {
        //delete all notification events for event
        deleteAllNotificationEventsForEvent(eventId);

        // Pending notification events for the event are deleted before the delink goes out. The
        // delink covers the event's source notification ids. Its company name comes from the
        // event's domain organization, or from the event itself when the domain is gone.
        List<Long> notificationIds = getSourceNotificationDAO().getSourceNotificationIdsByEventId(eventId);
        DelinkNotificationsMessage message = new DelinkNotificationsMessage();
        message.setEventId(eventId);
        message.setNotificationIds(notificationIds);
        Event event = eventService.getEvent(eventId);
        if (event.getDomain() == null){ //this happens when domain doesn't exists any longer
            message.setCompanyName(event.getCompanyName());
        } else {
            message.setCompanyName(event.getDomain().getOrganization().getName());
        }
        getMessageDAO().injectMessage(message);
    }

    @Override
    public void deleteAllNotificationEventsForEvent(long eventId) {
        getNotificationEventDAO().deleteAllNotificationEventsForEvent(eventId);
    }

    @Override
    public List<Long> getRecipientNotificationIds(long sourceNotificationId, String recipientTargetName) {
        // Resolves the name in the source notification's domain organization, then lists that
        // recipient's notification ids under the source; delinkAllExcept relies on this.
        SourceNotification s = getSourceNotificationDAO().getNotification(sourceNotificationId);
        Recipient recipient = getRecipientDAO().findRecipientInOrg(s.getEvent().getDomain().getOrganization(), recipientTargetName);
        return getSourceNotificationDAO().getRecipientNotificationIds(sourceNotificationId, recipient);
    }

    @Override
    public void delinkPersonNotifications(Person person) {
        // Deletes the person's pending notification events, then delinks every recipient
        // notification the DAO lists for the person; the device variant below works the same way.
        getNotificationEventDAO().deleteAllNotificationEventsForRecipient(person);
        injectDelinkMessage(getRecipientNotificationDAO().getNotificationIdsByRecipient(person));
        //TODO:
        //Should delink person notification also
    }

    @Override
    public void delinkDeviceNotifications(Device device) {
        getNotificationEventDAO().deleteAllNotificationEventsForRecipient(device);
        injectDelinkMessage(getRecipientNotificationDAO().getNotificationIdsByRecipient(device));
        //TODO:
        //Should delink device notification also
    }

    @Override
    public void fail(LiveNotification notification, String message,
            NotificationEventStatus failStatus) {
        // Requeues a failed live notification for immediate processing with the given status. The
        // message carries the event id, the company name and id, the current time as attempt time,
        // and the live notification as its target. It also carries the id of the tree's root,
        // found by following getParent until it returns null.
        Event event = notification.getEvent();
        ProcessNotificationEventMessage requeueMessage = new ProcessNotificationEventMessage();

        requeueMessage.setEventId(notification.getEventId());
        requeueMessage.setStatus(failStatus);
        requeueMessage.setCompanyName(event.getCompanyName());
        requeueMessage.setAttemptTime(new Date());
        requeueMessage.setIsImmediatePost(true);

        requeueMessage.setOrgId(event.getCompanyId());
        Notification original = notification;
        while (original.getParent() != null) {
            original = original.getParent();
        }
        requeueMessage.setOriginNotificationId(original.getId());
        requeueMessage.getTargetNotificationIds().add(notification.getId());

        messageDAO.injectMessage(requeueMessage);
    }

    @Override
    public GroupNotification castToGroupNotification(Notification notification) {
        return getNotificationDAO().castToGroupNotification(notification);
    }

    @Override
    public TeamNotification castToTeamNotification(Notification notification) {
        return getNotificationDAO().castToTeamNotification(notification);

    }
    
    @Override
    public PersonNotification castToPersonNotification(Notification notification) {
        return getNotificationDAO().castToPersonNotification(notification);

    }
    
    @Override
    public DeviceNotification castToDeviceNotification(Notification notification) {
        return getNotificationDAO().castToDeviceNotification(notification);
    }

    @Override
    public boolean isDuplicate(DeviceNotification deviceNotification,
            SourceNotification sourceNotification) {
        return getDeviceNotificationDAO().isDuplicate(deviceNotification, sourceNotification);
    }

    @Override
    public Recipient getRecipient(long recipientId) {
        return getRecipientDAO().getRecipient(recipientId);
    }

    @Override
    public boolean auditNotification(String logString, long notifId) {
        // The length check sits outside the try, so an empty string returns false while a null
        // string is not caught here. A missing notification, and any exception while loading or
        // saving, give false. True means the SCRIPT_NOTIFICATION_REPORT audit was saved.
        if (logString.length() == 0){ //we don't want to log an empty message
            return false;
        }
        try {
            Notification notif = getNotification(notifId);
            if (notif == null){
                return false;
            }
            NotificationAuditEvent auditEvent =
                NotificationAuditEvent.createEvent(notif, TelviRoAuditEventType.SCRIPT_NOTIFICATION_REPORT);
            auditEvent.setAuditMessage(logString);
            getAuditService().saveOrUpdateAuditEvent(auditEvent);
        } catch (Exception ex) {
            return false;
        }
        return true;
    }

    @Override
    public boolean auditNotification(long notifId, TelviRoAuditEventType auditType) {
        // Passes an empty message array, which the varargs version treats as no message.
        return auditNotification(notifId, auditType, new String[]{});
    }


    @Override
    public boolean auditNotification(long notifId, TelviRoAuditEventType auditType, String... message) {
        // Audits with any type, plus optional message parts; the parts become the audit message,
        // as a list, only when at least one is given. A missing notification or any exception
        // gives false.
        try {
            Notification notif = getNotification(notifId);
            if (notif == null){
                return false;
            }
            NotificationAuditEvent auditEvent =
                NotificationAuditEvent.createEvent(notif, auditType);
            if (message != null && message.length > 0) {
                auditEvent.setAuditMessage(Arrays.asList(message));
            }
            getAuditService().saveOrUpdateAuditEvent(auditEvent);
        } catch (Exception ex) {
            return false;
        }
        return true;
    }



    /**
         * {@inheritDoc}
     */
    @Override
    public List<Long> getAllNotificationsEvents(long targetNotificationId) {
        return getNotificationEventDAO().getAllNotificationEvents(targetNotificationId);
    }

    @Override
    public List<Long> getParentNotificationList(final Notification notification) {
        // Collect the ids of all ancestor notifications, up to and including
        // the source notification
        List<Long> parentNotificationList = new ArrayList<Long>();
        // Lists the ids of all ancestors, nearest first, ending with the source notification; the
        // notification's own id is not included. Each step reloads the current parent by id before
        // reading its parent. For live L under device D, person P and source S the result is [D,
        // P, S]. The notification must have a parent, and the walk stops only on reaching a SOURCE
        // notification.
        Notification parentNotification = notification.getParent();
        if (parentNotification.getCategory() == NotificationCategory.SOURCE) {
            if (!parentNotificationList.contains(parentNotification.getId())) {
                parentNotificationList.add(parentNotification.getId());
            }
         } else {
            if (!parentNotificationList.contains(parentNotification.getId())) {
                parentNotificationList.add(parentNotification.getId());
            }
            do  {
                parentNotification = this.
                        getNotification(parentNotification.getId()).getParent();
                if (!parentNotificationList.contains(parentNotification.getId())) {
                    parentNotificationList.add(parentNotification.getId());
                }
            } while (parentNotification.getCategory() != NotificationCategory.SOURCE);
        }
        return parentNotificationList;
    }

    @Override
    public List<Long> getChildrenNotificationList (Notification notification) {
        // Ids of every descendant returned by getChildrenRecursive, in that set's iteration order,
        // with repeats skipped.
        List<Long> childrenNotificationList = new ArrayList<Long>();

        Set<Notification> children = notification.getChildrenRecursive();
        for(Notification childNotification : children) {
             if (!childrenNotificationList.contains(childNotification.getId())) {
                 childrenNotificationList.add(childNotification.getId());
             }
        }

        return childrenNotificationList;
    }

    @Override
    public void delinkNotificationExcept(long notificationId,
            NodeComponentContext nodeComponentContext,
            List<Long> notificationsToExclude) {

        // Delinks a source notification except for the excluded ids. If the source itself is not
        // excluded, it alone is delinked. Otherwise its children are walked by buildDelinkList and
        // only the non-excluded ones are collected. The id must be that of a source notification,
        // because the event and company name come from getSourceNotification.
        this.ensureValid();

        List<Long> delinkNotificationIds = new ArrayList<Long>();

        if (!notificationsToExclude.contains(notificationId)) {
            delinkNotificationIds.add(notificationId);
        } else {
            Notification notification = this.getNotification(notificationId);
            buildDelinkList(notificationsToExclude, delinkNotificationIds, notification.getChildren());
        }
        DelinkNotificationsMessage delinkMessage = new DelinkNotificationsMessage();
        Event event = this.getSourceNotification(notificationId).getEvent();
        delinkMessage.setCompanyName(event.getDomain().getOrganization().getName());
        delinkMessage.setNotificationIds(delinkNotificationIds);
        delinkMessage.setEventId(event.getId());

        processDelinkAllExcept(delinkMessage, nodeComponentContext);

    }

    /**
     * Cancels every pending notification event of the message's event, not only those of the
     * notifications being delinked, so events of the excluded notifications are removed too. Only
     * after that is the delink published and posted.
     */
    @Override
    public void processDelinkAllExcept(DelinkNotificationsMessage delinkMessage,
            NodeComponentContext nodeComponentContext) {

        // Cancel all pending notification events
        getNotificationEventDAO().deleteAllNotificationEventsForEvent(delinkMessage.getEventId());

        // Post a delink message
        nodeComponentContext.publish(DelinkNotificationsMessage.class);
        nodeComponentContext.post(delinkMessage);

    }

    @Override
    public Long getNotificationOwner(long notificationId) {
        return getNotificationDAO().getNotificationOwner(notificationId);
    }

    @Override
    public Long getEventOwner(long eventId) {
        return eventService.getEventOwner(eventId);
    }

    /**
     * Depth-first walk used by delinkNotificationExcept. A child not on the exclude list is added,
     * and its own children are not visited. An excluded live notification is skipped. Any other
     * excluded child is descended into.
     */
    private void buildDelinkList(List<Long> notificationIdsToExclude, List<Long> delinkNotificationIds,
            Set<Notification> children)
    {
        for (Notification notification : children) {
            if (!notificationIdsToExclude.contains(notification.getId())) {
                delinkNotificationIds.add(notification.getId());
            } else {
                if (notification.getCategory() == NotificationCategory.LIVE) {
                    continue;
                } else {
                    buildDelinkList(notificationIdsToExclude, delinkNotificationIds, notification.getChildren());
                }
            }
        }
    }

    @Override
    public long getCountOfActiveSIPOutboundThreads() {
        return getConfigurationDAO().getActiveSipDeviceEngineThreads();
    }


    /////////////////////////////////////////////////////////////////////////////////////////////////
    //// BEGIN Device validation method
    /////////////////////////////////////////////////////////////////////////////////////////////////

    @Override
    public String getSMSValidationTemplate(){
        // The global configuration is looked up with a qualified key that has only its parameter
        // key set; the two methods below use the same lookup.
        QualifiedConfigurationParameterKey key = new QualifiedConfigurationParameterKey();
        key.setParameterKey(ConfigurationParameterKey.SMS_VALIDATION_TEMPLATE);
        QualifiedConfigurationParameterMap QCPMap = getConfigurationDAO().getGlobalConfiguration();
        return String.valueOf(QCPMap.get(key).getValue());
    }

    @Override
    public String getSMSValidationPattern() {
        QualifiedConfigurationParameterKey key = new QualifiedConfigurationParameterKey();
        key.setParameterKey(ConfigurationParameterKey.SMS_VALIDATION_PATTERN);
        QualifiedConfigurationParameterMap QCPMap = getConfigurationDAO().getGlobalConfiguration();
        return String.valueOf(QCPMap.get(key).getValue());
    }

    @Override
    public boolean isSMSValidationEnabled(){
        QualifiedConfigurationParameterKey key = new QualifiedConfigurationParameterKey();
        key.setParameterKey(ConfigurationParameterKey.ENABLE_SMS_VALIDATION);
        QualifiedConfigurationParameterMap QCPMap = getConfigurationDAO().getGlobalConfiguration();
        // Same global lookup as the template and pattern, with the stored value passed to
        // Boolean.valueOf to decide the flag.
        return Boolean.valueOf(QCPMap.get(key).getValue());
    }

    @Override
    public List<OrgQuotas> getAllOrgQuotaTotals(){
        return getOrganizationDAO().getAllOrgQuotaTotals();
    }

    /////////////////////////////////////////////////////////////////////////////////////////////////
    //// END Device validation method
    /////////////////////////////////////////////////////////////////////////////////////////////////

    @Override
    public void rotateEventBasedRoundRobinTeams(Team team, List<GroupableRecipient> members) {
        // Goes to the recipient-side TeamDAO held in teamRecipientDAO, not to the
        // TeamNotificationDAO.
        getTeamRecipientDAO().rotateEventBasedRoundRobinTeams(team, members);
    }

    public TeamDAO getTeamRecipientDAO() {
        return teamRecipientDAO;
    }

    public void setTeamRecipientDAO(TeamDAO teamRecipientDAO) {
        this.teamRecipientDAO = teamRecipientDAO;
    }

    /**
         * {@inheritDoc}
     */
    @Override
    public TeamEscalationResult processEscalatedEventNow(long notificationId) {
        return getNotificationEventDAO().processEscalatedEventNow(notificationId);
    }

    /**
         * {@inheritDoc}
     */
    @Override
    public boolean removeEscalatedEvent(long notificationId) {
        return getNotificationEventDAO().removeEscalatedEvent(notificationId);
    }

    @Override
    public void setDeviceFilterForNotification(
            SourceNotification sourceNotification,
            List<String> deviceNames) {
        // Adds named devices to the source notification's device filter, after saving it. Each
        // name is checked against the organization's device names. Unknown names are audited
        // against the event as SOURCE_NOTIFICATION_INVALID_FILTER and skipped. Known ones are
        // added as the name held by the matching OrgDeviceName. Nothing is removed, unlike the
        // type-based overload.
        this.saveOrUpdateSourceNotification(sourceNotification);
        Organization org = getOrganizationDAO().getOrganizationById(
                sourceNotification.getEvent().getCompanyId());
        for (String deviceName : deviceNames) {
            OrgDeviceName orgDeviceName =
                organizationDAO.getOrgDeviceNameByName(org, deviceName);
            if (orgDeviceName == null) {
                ProcessAuditEvent auditEvent =
                        ProcessAuditEvent.createEvent(sourceNotification.getEventId(), 
                                TelviRoAuditEventType.SOURCE_NOTIFICATION_INVALID_FILTER, 
                                deviceName, sourceNotification.getEvent().getCompanyId());
                getAuditService().saveOrUpdateAuditEvent(auditEvent);
            } else {
                sourceNotification.getDeviceFilters().add(orgDeviceName.getName());
            }
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean isNotificationBypassPhoneIntro(List<Long> notificationIds) {
        return notificationDAO.isNotificationBypassPhoneIntro(notificationIds);
    }

    @Override
    public boolean isNotificationBypassPhoneIntroConst(List<Long> notificationIds) {
        return notificationDAO.isNotificationBypassPhoneIntroConst(notificationIds);
    }

    @Override
    public boolean isNotificationBypassPhoneIntroSet(List<Long> notificationIds) {
        return notificationDAO.isNotificationBypassPhoneIntroSet(notificationIds);
    }

    @Override
    public Long findAssociatedPersonId(LiveNotification liveNotification) {
        // The person id returned is the owner of the live notification's device, as DeviceDAO
        // finds it.
        return getDeviceDAO().findOwnerID(liveNotification.getDeviceId());
    }

    @Override
    public List<Long> processExpiredNotifications(
            MRUTable mruTable, long nodeId, long expiryPeriod,
            NotificationEventContext context) {
        // Times out live notifications on this node that the DAO selects with the expiry period as
        // still QUEUED or CREATED. Each one left after the MRU filter gets a TIMED_OUT response
        // message with the expiry period as its time to live and MEDIUM priority. It is audited as
        // LIVE_NOTIFICATION_TIMED_OUT and posted to the node context. The returned ids are those
        // posted.
        List<Long> expiredNotificationIds = new ArrayList<Long>();
        List<LiveNotification> notifications = getLiveNotificationDAO()
                .queryExpiredNotifications(
                        Arrays.asList(
                                LiveNotificationState.QUEUED,
                                LiveNotificationState.CREATED),
                        nodeId, expiryPeriod);
        for (ProcessNotificationResponseMessage msg :
            generateTimedOutMessages(notifications, mruTable, context)) {
            expiredNotificationIds.add(msg.getTargetNotificationId());
            msg.setTimeToLive(expiryPeriod);
            msg.setPriority(Priority.MEDIUM);
            Notification notification = getNotification(msg.getTargetNotificationId());
            NotificationAuditEvent audit = NotificationAuditEvent.createEvent(
                     notification, TelviRoAuditEventType.LIVE_NOTIFICATION_TIMED_OUT);
             getAuditService().saveOrUpdateAuditEvent(audit);
            context.getNodeComponentContext().post(msg);
        }
        return expiredNotificationIds;
    }

    /**
     * constructs the expired notification response messages to be handled by
     * the process handler we exclude notifications that are in the
     * LiveNotificationMRUTable, as they should be in the process of having
     * delivered been called.
     *
     * @param notifications the expired notifications
     * @param mruTable the MRU table.
     * @return the messages currently being processed that need to expire.
     */
    private List<ProcessNotificationResponseMessage> generateTimedOutMessages(
            final List<LiveNotification> notifications,
            final MRUTable mruTable,
            final NotificationEventContext context) {
        // Removes from the given list, in place, every notification for which mruTable.touch
        // returns false. It then builds one TIMED_OUT message per remaining notification, with the
        // current time as response time, no protocol provider failure, and the node id and name
        // taken from the context.
        List<ProcessNotificationResponseMessage> messages =
                new LinkedList<ProcessNotificationResponseMessage>();
        //exclude everything in the mru table.
        Iterator<LiveNotification> iter = notifications.iterator();
        while (iter.hasNext()) {
            if (!mruTable.touch(iter.next().getId())) {
                iter.remove();
            }
        }
        for (LiveNotification notification : notifications) {
            ProcessNotificationResponseMessage msg =
                    new ProcessNotificationResponseMessage();
            msg.setStatus(NotificationEventStatus.TIMED_OUT);
            msg.setTargetNotificationId(notification.getId());
            msg.setResponseTime(new Date().getTime());
            msg.setEventId(notification.getEventId());
            msg.setProtocolProviderFailure(false);
            msg.setCompanyName(notification.getCompanyName());
            msg.setNodeId(context.getNodeComponentContext()
                    .getNodeComponentModel().getNode().getId());
            msg.setNodeName(context.getNodeComponentContext()
                    .getNodeComponentModel().getNode().getName());
            msg.setOrgId(notification.getEvent().getCompanyId());
            messages.add(msg);
        }
        return messages;
    }

    @Override
    public List<Long> suspendQueuedNotifications(Event event,
            NotificationEventContext context) {
        // Both arguments are required. Each QUEUED live notification of the event gets a SUSPEND
        // message posted to the node context, and the posted ids are returned.
        // resumeQueuedNotifications is the mirror for QUEUED_SUSPENDED notifications and RESUME.
        if (event == null) {
            throw new IllegalArgumentException("event null");
        }
        if (context == null) {
            throw new IllegalArgumentException("context null");
        }
        List<Long> suspendedNotificationIds = new ArrayList<Long>();
        for (LiveNotification notification
                : getLiveNotificationDAO().getLiveNotifications(event,
                LiveNotificationState.QUEUED)) {
                ProcessNotificationResponseMessage msg =
                        new ProcessNotificationResponseMessage();
                msg.setTargetNotificationId(notification.getId());
                msg.setStatus(NotificationEventStatus.SUSPEND);
                msg.setCompanyName(notification.getCompanyName());
                msg.setNodeId(context.getNodeComponentContext()
                        .getNodeComponentModel().getNode().getId());
                msg.setNodeName(context.getNodeComponentContext()
                        .getNodeComponentModel().getNode().getName());
                context.getNodeComponentContext().post(msg);
                suspendedNotificationIds.add(notification.getId());
        }
        return suspendedNotificationIds;
    }

    @Override
    public List<Long> resumeQueuedNotifications(Event event,
            NotificationEventContext context) {
        if (event == null) {
            throw new IllegalArgumentException("event null");
        }
        if (context == null) {
            throw new IllegalArgumentException("context null");
        }
        List<Long> resumedNotificationIds = new ArrayList<Long>();
        for (LiveNotification notification
                : getLiveNotificationDAO().getLiveNotifications(event,
                LiveNotificationState.QUEUED_SUSPENDED)) {
            ProcessNotificationResponseMessage msg =
                    new ProcessNotificationResponseMessage();
            msg.setTargetNotificationId(notification.getId());
            msg.setStatus(NotificationEventStatus.RESUME);
            msg.setCompanyName(notification.getCompanyName());
            msg.setNodeId(context.getNodeComponentContext()
                    .getNodeComponentModel().getNode().getId());
            msg.setNodeName(context.getNodeComponentContext()
                    .getNodeComponentModel().getNode().getName());
            context.getNodeComponentContext().post(msg);
            resumedNotificationIds.add(notification.getId());
        }
        return resumedNotificationIds;
    }

    @Override
    public TeamEscalationResult notifyNext(long responderNotificationId,
            long responseTeamNotificationId,
            long eventId,
            String responder) {
        // Lets a team member pass a team notification on to its next escalation level. A
        // non-positive responder id gives NOT_TEAM_MEMBER at once. Otherwise the responder
        // notification is mapped to its person notification, a live notification below it is
        // picked for auditing, and processNextEscalation decides the result. SUCCESS,
        // NO_MORE_ESCALATIONS, ALREADY_ESCALATED and NOT_TEAM_MEMBER each write their own audit on
        // that live notification when one exists; any other result is returned without an audit.
        if (!isValidNotificationId(responderNotificationId)) {
            return TeamEscalationResult.NOT_TEAM_MEMBER;
        }

        long personNotificationId = getPersonNotificationId(responderNotificationId);
        PersonNotification personNotification = getPersonNotification(personNotificationId);
        Set<Notification> notifications = personNotification.getChildrenRecursive();
        long liveNotificationId = 0;
        // When several live notifications sit below the person, the one kept is whichever the set
        // yields last. A value of 0 means none was found, and it suppresses the audits.
        for (Notification notif : notifications) {
            if (notif instanceof LiveNotification) {
                liveNotificationId = notif.getId();
            }
        }
        TeamEscalationResult result = processNextEscalation(
                personNotification.getId(), responseTeamNotificationId);
        switch (result) {
        case SUCCESS:
            if (liveNotificationId != 0) {
                Notification notification = getNotification(liveNotificationId);
                // The success audit carries only the responder; the other outcomes append "|" and
                // the result to it.
                auditService.saveOrUpdateAuditEvent
                (NotificationAuditEvent.createEvent(
                        notification, 
                        TelviRoAuditEventType.TEAM_NOTIFICATION_ESCALATE_BYPASS_SUCCESS,
                        responder));
            }
            break;
        case NO_MORE_ESCALATIONS:
            if (liveNotificationId != 0) {
                Notification notification = getNotification(liveNotificationId);
                auditService.saveOrUpdateAuditEvent
                (NotificationAuditEvent.createEvent(
                        notification, TelviRoAuditEventType.TEAM_NOTIFICATION_ESCALATE_NO_MORE_ESCALATION,
                        responder + "|" + result));
            }
            break;
        case ALREADY_ESCALATED:
            if (liveNotificationId != 0) {
                Notification notification = getNotification(liveNotificationId);
                auditService.saveOrUpdateAuditEvent
                (NotificationAuditEvent.createEvent(
                        notification, TelviRoAuditEventType.TEAM_NOTIFICATION_ESCALATE_BYPASS_FAILED,
                        responder + "|" + result));
            }
            break;
        case NOT_TEAM_MEMBER:
            if (liveNotificationId != 0) {
                Notification notification = getNotification(liveNotificationId);
                auditService.saveOrUpdateAuditEvent
                (NotificationAuditEvent.createEvent(
                        notification, TelviRoAuditEventType.TEAM_NOTIFICATION_ESCALATE_NOT_TEAM_MEMBER,
                        responder + "|" + result));
            }
            break;
        default:
            break;
        }
        return result;
    }

    private TeamEscalationResult processNextEscalation(long personNotificaitonId,
            long teamNotificationId) {
        // Checks that the team notification id is positive, then asks getNextAllowedEscalationId
        // where the person notification stands in the team's escalation list. Null becomes
        // NO_MORE_ESCALATIONS and -1 becomes ALREADY_ESCALATED. Any other id only signals that
        // escalation is allowed; processEscalatedEventNow then runs it for the team notification
        // and its result is returned.
        if (!isValidNotificationId(teamNotificationId)) {
            return TeamEscalationResult.NOT_TEAM_MEMBER;
        }
        Notification notification = getNotification(teamNotificationId);
        TeamNotification teamNotification = castToTeamNotification(notification);
        Long nextAllowedEscalationNotificationId = getNextAllowedEscalationId(
                teamNotification, personNotificaitonId);
        if (nextAllowedEscalationNotificationId == null) {
            return TeamEscalationResult.NO_MORE_ESCALATIONS;
        } else if (nextAllowedEscalationNotificationId.longValue() == -1) {
            return TeamEscalationResult.ALREADY_ESCALATED;
        }
        return processEscalatedEventNow(teamNotificationId);
    }

    @Override
    public Long getNextAllowedEscalationId(TeamNotification teamNotification,
            long notificationId) {
        // Finds the notification in the team's escalation list and returns the first later entry
        // at a higher escalation level, provided it has not been attempted. Returns -1 when that
        // entry was attempted or no higher level follows, and null when the notification is not in
        // the list. Example: entries id 10 at level 1, id 11 at level 1 and id 12 at level 2, none
        // attempted; for 10 the scan passes 11 at the same level and returns 12.
        List<RecipientNotification> escalationNotifications =
                teamNotification.getEscalationNotifications();
        Iterator<RecipientNotification> its = escalationNotifications.iterator();
        while (its.hasNext()) {
            RecipientNotification recipientNotification = its.next();
            Long currentNotificationId = recipientNotification.getId();
            int currentEscalationLevel = recipientNotification.getEscalationLevel();
            // Long.equals with the long argument autoboxed compares values, so the match is by id
            // value.
            if (currentNotificationId.equals(notificationId)) {
                while (its.hasNext()) {
                    RecipientNotification next = its.next();
                    if (currentEscalationLevel < next.getEscalationLevel()) {
                        if (next.getNumberOfAttemptsMade() == 0) {
                            return next.getId();
                        } else {
                            return -1L; //we have already attempted to do this
                        }
                    }
                }
                return -1L; // next not available
            }
        }
        return null;
    }


    private boolean isValidTargetName(
            String targetName,
            SourceNotification sourceNotification) {
        // A name is valid when findRecipient, through the source notification's organization,
        // returns a recipient. A null result and TelviRoNotFoundException both make it invalid.
        boolean isValid = true;
        try {
            final Recipient recipient = findRecipient(sourceNotification, targetName);
            if (recipient == null) {
                isValid = false;
            }
        } catch (TelviRoNotFoundException e) {
            isValid = false;
        }
        return isValid;
    }

    /**
    * {@inheritDoc}
    */
    @Override
    public void delinkAllExcept(List<String> recipients,
             long deepestNotificationId,
             long eventId,
             SourceNotification sourceNotification,
             NodeComponentContext nodeComponentContext) {

        // Delinks everything under a source notification except the branches that lead to the
        // named recipients. The request is audited on the deepest notification when its id is
        // positive, and on the event otherwise. For each name that resolves and is related to the
        // source, its recipient notifications go on the exclude list, together with all their
        // descendants and ancestors.
        if (isValidNotificationId(deepestNotificationId)) {
            Notification notification = getNotification(deepestNotificationId);
            auditService.saveOrUpdateAuditEvent(NotificationAuditEvent.createEvent(
                    notification, 
                    TelviRoAuditEventType.DELINK_NOTIFICATION_EXCLUDE_LIST,
                    recipients));
        } else {
            //without a valid notification, the audit report is recorded for the event
            auditService.saveOrUpdateAuditEvent(ProcessAuditEvent.createEvent(eventId, 
                    TelviRoAuditEventType.DELINK_NOTIFICATION_EXCLUDE_LIST, 
                    recipients, sourceNotification.getEvent().getCompanyId()));
            
        }

        // Example: source S has team T with persons P (name a) and Q (name b), and P has device D
        // with live L. For recipients [a] the exclude set is {P, D, L, T, S}. The walk then
        // descends through S, T, P and D, skips L, and delinks Q alone.
        Set<Long> notificationIdsToExclude = new HashSet<Long>();

        //Note that deepest notification can be valid but none of the recipients are relative to it

        for (String recipientTargetName : recipients) {
            if (!isValidTargetName(recipientTargetName, sourceNotification)) {
                continue;
            }
            boolean isRelated = isRecipientRelated(sourceNotification.getId(), recipientTargetName);
            if (!isRelated) {
               continue;
            }

            List<Long> recipientNotificationIds = getRecipientNotificationIds(
                    sourceNotification.getId(), recipientTargetName);
            //generate a full list of children and parent notifications
            for (Long recipientNotificationId : recipientNotificationIds) {
              Notification recipientNotification = getNotification(recipientNotificationId);
                notificationIdsToExclude.add(recipientNotificationId);
                notificationIdsToExclude.addAll(getChildrenNotificationList(recipientNotification));
                notificationIdsToExclude.addAll(getParentNotificationList(recipientNotification));
            }
        }

        // An empty set also results when every name is invalid or unrelated, and such a request
        // delinks the whole source notification.
        if (notificationIdsToExclude.size() == 0) {
            //no notifications to exclude, delink the whole thing
            delinkNotification(eventId, sourceNotification.getId(), nodeComponentContext);
        } else {
            delinkNotificationExcept(sourceNotification.getId(), nodeComponentContext, new
                    ArrayList<Long>(notificationIdsToExclude));
        }
    }

    @Override
    public void requeue(String recipientTargetName, long delay,
            long notificationId, long eventId,
            NodeComponentContext nodeComponentContext) {
        // Posts a RequeueNotificationMessage for the recipient with a target time delay seconds
        // from now; a delay of 30 gives now plus 30000 ms. The company name comes from the
        // notification's event, while the event id in the message is the one passed in.
        Event event = getNotification(notificationId).getEvent();
        logDebug(com.mitebex.apex.component.broker.process
                .scriptObjects.LogMessages.REQUEUE_NOTIFICATION, notificationId);
        Date targetDate = new Date(System.currentTimeMillis()
                + TimeUnit.MILLISECONDS.convert(delay, TimeUnit.SECONDS));
        RequeueNotificationMessage requeueMessage = new RequeueNotificationMessage(
                eventId, notificationId, recipientTargetName, targetDate);
        requeueMessage.setCompanyName(event.getCompanyName());
        nodeComponentContext.post(requeueMessage);
    }

    @Override
    public void terminateEvent(Event event,
            NotificationEventContext eventContext, String origin) {
        // Posts a low-priority EventDeleteMessage tagged with its origin. If the event is already
        // terminated, it only logs a warning with the event's status.
        logDebug(LogMessages.DELETE_EVENT, event.getId());
        if (event.isTerminated()) {
            logWarn(LogMessages.EVENT_ALREADY_TERMINATED,
                    event.getId(), event.getStatus());
            return;
        }
        EventDeleteMessage message = new EventDeleteMessage(event);
        message.setOrigin(origin);
        message.setPriority(Priority.LOW);
        eventContext.getNodeComponentContext().post(message);
    }

    /**
     * Only positive ids count as valid; 0, which getPersonNotificationId returns for unknown
     * notifications, does not.
     */
    private static boolean isValidNotificationId(long id) {
        return id > 0;
    }


    @Override
    public List<LiveNotification> findQueryableNotifications(
            MessageProtocol protocol, long nodeId, int batchSize) {
        return getLiveNotificationDAO().findQueryableNotifications(protocol, nodeId, batchSize);
    }

    @Override
    public boolean hasRecipientResponded(long eventId, String targetName) {
        return getRecipientNotificationDAO().hasRecipientResponded(eventId, targetName);
    }

    @Override
    public String getEventDomainName(long notificationId) {
        // Returns the domain name stored on the event, after NullUtil asserts that the
        // notification's event is present.
        Notification notification = getNotification(notificationId);
        Event event = notification.getEvent();
        NullUtil.assertNotNull(event, "Event for notification");
        return event.getDomainName();
    }

    /**
         * {@inheritDoc}
     */
    @Override
    public Map<String, CommodityField> getSerializableTransientContent(
            LiveNotification live) {
        return getNotificationDAO().getSerializableTransientContent(live);
    }

    @Override
    public boolean isConclusionNotification(long notificationId) {
        // A missing notification counts as not being a conclusion.
        Notification notification = getNotification(notificationId);
        return (notification != null) && notification.isConclusion();
    }

    /**
         * {@inheritDoc}
     */
    @Override
    public void setNotificationType(Notification notification, String type) {
        // Invalid type strings are ignored silently. A valid one is set through
        // NotificationType.valueOf, and the notification is saved at once.
        if (NotificationType.isValidNotificationType(type)) {
            notification.setType(NotificationType.valueOf(type));
            saveOrUpdateNotification(notification);
        }
    }

	@Override
	public boolean orphanTeamNotifications(Team team) {
		// Team-only counterpart of orphanNotifications. The team's notifications are audited one
		// by one as TEAM_DELETED, then all are delinked in a single MessageDAO message. Always
		// returns true.
		final List<TeamNotification> notifications =
				getTeamNotificationDAO().retrieveRelatedNotifications(team);
		if (notifications.size() > 0) {
			final List<Long> notificationIds = new ArrayList<Long>();
			for (TeamNotification notification : notifications) {
				notificationIds.add(notification.getId());
				NotificationAuditEvent auditEvent =
						NotificationAuditEvent.createEvent(notification,
						TelviRoAuditEventType.TEAM_DELETED);
				getAuditService().saveOrUpdateAuditEvent(auditEvent);
			}
			injectDelinkMessage(notificationIds);
		}
		return true;
	}

    private InteractionContext getConclusionInteractionContext(long notificationId)
    {
        // Rebuilds the interaction context of a conclusion notification from keys the DAO
        // prepares: the script object proxy by key and name, the script package version by id, and
        // the process id. A null or invalid key gives null. The notification is loaded as a person
        // notification, so the id is expected to be one.
        InteractionContext context = null;
        ConclusionNotificationContextKey contextKey =
                getNotificationDAO().prepareConclusionInteractionContextKeys(notificationId);
        if (contextKey != null && contextKey.isValid()) {
            ScriptObjectProxy scriptObjectProxy =
                    getScriptObjectDAO().getScriptObjectProxy(
                            new ScriptObjectId(contextKey.getScriptObjectKey(), 
                                    contextKey.getScriptObjectName()));
            ScriptPackageVersion scriptPackageVersion =
                    getScriptPackageVersionDAO().getScriptPackageVersion(
                            contextKey.getScriptPackageVersionId());
            PersonNotification notification = getPersonNotification(notificationId);
            context = 
                getNotificationDAO().getConclusionInteractionContext(notification, scriptObjectProxy, 
                        scriptPackageVersion, contextKey.getProcessId());
        }
        return context;
    }

    public void setScriptObjectDAO(ScriptObjectDAO scriptObjectDAO) {
        this.scriptObjectDAO = scriptObjectDAO;
    }

    public void setScriptPackageVersionDAO(ScriptPackageVersionDAO scriptPackageVersionDAO) {
        this.scriptPackageVersionDAO = scriptPackageVersionDAO;
    }

    public ScriptObjectDAO getScriptObjectDAO() {
        return scriptObjectDAO;
    }

    public ScriptPackageVersionDAO getScriptPackageVersionDAO() {
        return scriptPackageVersionDAO;
    }

    public PresentationService getPresentationService() {
        return presentationService;
    }

    public void setPresentationService(PresentationService presentationService) {
        this.presentationService = presentationService;
    }

    public void setSiteDAO(SiteDAOImpl siteDAO) {
        this.siteDAO = siteDAO;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String getIntendedRecipientDisplayNameByNotificationId(long notificationId) {
        // Null unless the id loads a recipient notification that has an intended recipient; in
        // that case the result is that recipient's display name.
        String displayName = null;
        final Notification notif = getNotification(notificationId);
        if (notif instanceof RecipientNotification) {
            final Recipient recipient =
                    ((RecipientNotification) notif).getIntendedRecipient();
            if (recipient != null) {
                displayName = recipient.getDisplayName();
            }
        }
        return displayName;
    }

}
