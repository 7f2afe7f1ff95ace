/*
 * Models a notification sent to a group: publishing walks the group's coverage schedules and
 * creates one team notification for each schedule whose worker team is notifiable and is covered
 * either now or before the source notification ends. Each skipped schedule or team is recorded as
 * an audit event instead. Incoming events pass through process, which hands them to the current
 * GroupNotificationState; that state acts back on this object. Children are expected to be team
 * notifications, and worker alerts are collected from them. Coverage checks are queued on the
 * event context as CHECK_COVERAGE events aimed at the team notifications, and the DELINKED state
 * means completed and terminated.
 */
package com.mitebex.apex.model.notifications.group;

import com.mitebex.apex.audit.TelviRoAuditEventType;
import com.mitebex.apex.audit.NotificationAuditEvent;
import com.mitebex.apex.component.communication.NotificationCommodity;
import com.mitebex.apex.exceptions.TelviRoUninitializedException;
import com.mitebex.apex.model.Recipient;
import com.mitebex.apex.model.Team;
import com.mitebex.apex.model.devices.DeviceType;
import com.mitebex.apex.model.location.Node;
import com.mitebex.apex.model.notifications.Notification;
import com.mitebex.apex.model.notifications.NotificationCategory;
import com.mitebex.apex.model.notifications.NotificationEvent;
import com.mitebex.apex.model.notifications.NotificationEventContext;
import com.mitebex.apex.model.notifications.NotificationEventImpl;
import com.mitebex.apex.model.notifications.NotificationEventStatus;
import com.mitebex.apex.model.notifications.NotificationFactory;
import com.mitebex.apex.model.notifications.RecipientAlert;
import com.mitebex.apex.model.notifications.RecipientNotificationImpl;
import com.mitebex.apex.model.notifications.source.SourceNotification;
import com.mitebex.apex.model.notifications.team.TeamNotification;
import com.mitebex.apex.model.notifications.team.TeamNotificationState;
import com.mitebex.apex.model.time.CoverageTimeframe;
import com.mitebex.apex.model.time.Group;
import com.mitebex.apex.services.timing.TimingLog;
import com.thoughtworks.xstream.XStream;
import com.thoughtworks.xstream.converters.reflection.PureJavaReflectionProvider;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import org.hibernate.proxy.HibernateProxy;
import org.hibernate.proxy.LazyInitializer;
import org.springframework.beans.factory.annotation.Configurable;

/**
 * Spring's Configurable annotation lets the container configure instances created with new, using
 * the groupNotification bean definition; this needs Spring's AspectJ weaving to be active.
 */
@Configurable("groupNotification")
public class GroupNotificationImpl extends RecipientNotificationImpl implements GroupNotification {

    /**
     * Current state that drives event handling; getState throws if it is null, so the constructor
     * sets it first.
     */
    private GroupNotificationState state;
    /**
     * Starts false and is set true in publish when the group asks for emergency devices; the value
     * is passed on to every team notification created there.
     */
    private boolean useEmergencyDevice;
    private boolean publishOnActivate = false;

    /**
     * Shared by all instances and used only to turn the choices list of the browser content into
     * XML for the creation audit.
     */
    private final static XStream XSTREAM = new XStream(new PureJavaReflectionProvider());

    /**
     * Creates a new notification object with the state. If the subclass wants to
     * override its state, it should call setState explicitly.
     */
    public GroupNotificationImpl() {

        // The state is set before anything else so that any later call to getState cannot fail on
        // a null state.
        setState(GroupNotificationState.CREATED);
        setCategory(NotificationCategory.GROUP);
        setUseEmergencyDevice(false);
        setActive(true);
    }

    @Override
    public Group getGroup() {

        // A lazily loaded recipient may be a Hibernate proxy, which cannot be cast to Group; the
        // real object is loaded through the initializer and stored back, so later calls return it
        // without unwrapping again.
        if (getRecipient() instanceof HibernateProxy) {
            LazyInitializer initializer = ((HibernateProxy) getRecipient()).getHibernateLazyInitializer();
            Group group = (Group) initializer.getImplementation();
            setRecipient(group);
        }

        return (Group) getRecipient();
    }

    @Override
    public Collection<RecipientAlert> getWorkerNotifications() {

        // A set keeps an alert that appears under more than one team only once, as far as its
        // equals allows; the cast assumes every child is a TeamNotification and throws
        // ClassCastException otherwise.
        Collection<RecipientAlert> workerNotifications = new HashSet<>();
        for (Notification notification : getChildren()) {
            final TeamNotification teamNotification = (TeamNotification) notification;
            workerNotifications.addAll(teamNotification.getWorkerNotifications());
        }
        return workerNotifications;
    }

    @Override
    public SourceNotification getSourceNotification() {

        return super.getSourceNotification();
    }

    @Override
    public void setState(GroupNotificationState state) {

        this.state = state;
    }

    @Override
    public GroupNotificationState getState() {

        // Stops callers from dispatching on a missing state, which would otherwise surface as a
        // NullPointerException inside process.
        if (state == null) {
            throw new TelviRoUninitializedException(logString(LogMessages.UNINI_STATE));
        }

        return (state);
    }

    @Override
    public String getStatus() {

        return getState().getFormattedName();
    }

    /**
     * Synchronized so that events for the same notification run one at a time, because the state
     * handlers read and change this object.
     */
    @Override
    public synchronized void process(NotificationEvent event) {

        // Once the group is deleted, any incoming event is swapped for a DELINKED event with the
        // same context and company; for example, a late RECEIVED_RESPONSE then reaches
        // processDelinked. If the state is already DELINKED the event is dropped silently.
        if (getGroup().getIsDeleted()) {

            //If the group was deleted, then the recipient is gone. Delink any
            //team notifications only if our state isn't already delinked
            if (getState() == GroupNotificationState.DELINKED) {
                return;
            }
            logWarn(LogMessages.RECIPIENT_DELETED_EVENT_IGNORED, this.getId(), event.getStatus());
            //Create a delinked event off of the one we got.
            NotificationEvent delinkEvent = new NotificationEventImpl();
            delinkEvent.setContext(event.getContext());
            delinkEvent.setOriginNotificationID(getId());
            delinkEvent.setTargetNotification(this);
            delinkEvent.setStatus(NotificationEventStatus.DELINKED);
            delinkEvent.setCompanyName(event.getCompanyName());
            event = delinkEvent;
        } else {
            logDebug(LogMessages.PROCESS_EVENT, this.getRecipient().getTargetName(), getId(), getState(), event.getStatus());
        }

        // Each status goes to its matching state handler, and any other status, such as
        // CHECK_COVERAGE, goes to processDefault. Only PUBLISH raises the attempt count, and it
        // does so after the handler has returned normally.
        switch (event.getStatus()) {
         case PUBLISH:
             getState().processPublish(this, event);
             increaseAttemptsMade();
             break;
         case DELIVERY_FAILURE:
             getState().processDeliveryFailure(this, event);
             break;
         case RECEIVED_RESPONSE:
             getState().processReceivedResponse(this, event);
             break;
         case SUCCESSFUL_DELIVERY:
             getState().processSuccessfulDelivery(this, event);
             break;
         case SUSPEND:
             getState().processSuspend(this, event);
             break;
         case RESUME:
             getState().processResume(this, event);
             break;
         case DELIVERED:
             getState().processDelivered(this, event);
             break;
         case DELINKED:
             getState().processDelinked(this, event);
             break;
         case REQUEUE:
             getState().processRequeue(this, event);
             break;
         default:
             getState().processDefault(this, event);
             break;
        }

        logDebug(LogMessages.PROCESS_EVENT_COMPLETE);
    }

    @Override
    public Set<Notification> publish(NotificationEvent event) {

        logDebug(LogMessages.PUBLISH);

        // Set on every call, so publishing again overwrites the earlier first-scheduled time.
        setFirstScheduled(new Date());

        Group g = getGroup();
        Set<Notification> notifications = new HashSet<>();

        // Can only switch the flag on; a group without the flag leaves an earlier true value in
        // place.
        if (g.isUseEmergencyDevice()) {

            setUseEmergencyDevice(g.isUseEmergencyDevice());
        }

        // Only audited; the schedules are still walked, so more audit events may follow for the
        // same group.
        if (!g.hasTeamMembers()) {
            NotificationAuditEvent auditEvent = NotificationAuditEvent.createEvent(this,
                    TelviRoAuditEventType.GROUP_NOTIFY_NO_TEAM);
            getAuditService().saveOrUpdateAuditEvent(auditEvent);
        }

        // Next section used to create a list of teams needing notification.
        for (CoverageTimeframe timeframe : g.getSchedules()) {

            // A schedule is skipped when it has no worker team or when it has an end date that is
            // not after the source's creation date. For example, a schedule ending at 10:00 is
            // skipped for a source created at 10:05, while a null end date counts as open-ended.
            if (!timeframe.hasWorkerTeam()
                || (timeframe.getEndDate() == null || timeframe.getEndDate().after(getSourceNotification().getCreationDate())) == false) {

                logError(LogMessages.NO_TEAM, timeframe.getId());
                NotificationAuditEvent auditEvent = NotificationAuditEvent.createEvent(this,
                        TelviRoAuditEventType.GROUP_NOTIFY_NO_TEAM_FOR_SCHEDULE);
                getAuditService().saveOrUpdateAuditEvent(auditEvent);
                continue;
            }

            final Team team = timeframe.getWorkerTeam();
            TeamNotification teamNotification;
            // Only NOTIFIABLE teams can get a notification; the inactive and empty statuses are
            // audited with the team id, and any other status is ignored without an audit.
            switch (team.getNotifiableStatus()) {
             case NOTIFIABLE:
                 teamNotification = createTeamNotification(event, timeframe, team, isUseEmergencyDevice());

                 // createTeamNotification returns null when the team has no coverage before the
                 // notification ends.
                 if (teamNotification != null) {
                     notifications.add(teamNotification);
                 }
                 break;
             case INACTIVE_ORGANIZATION:
                 NotificationAuditEvent auditEvent = NotificationAuditEvent.createEvent(this,
                         TelviRoAuditEventType.SOURCE_NOTIFICATION_COMPANY_INACTIVE);
                 auditEvent.setRecipientId(team.getId());
                 getAuditService().saveOrUpdateAuditEvent(auditEvent);
                 break;
             case INACTIVE_RECIPIENT:
                 auditEvent = NotificationAuditEvent.createEvent(this, TelviRoAuditEventType.INACTIVE_RECIPIENT);
                 auditEvent.setRecipientId(team.getId());
                 getAuditService().saveOrUpdateAuditEvent(auditEvent);
                 break;
             case INACTIVE_SITE:
                 auditEvent = NotificationAuditEvent.createEvent(this, TelviRoAuditEventType.INACTIVE_SITE);
                 auditEvent.setRecipientId(team.getId());
                 getAuditService().saveOrUpdateAuditEvent(auditEvent);
                 break;
             case EMPTY_CHILDREN:
                 auditEvent = NotificationAuditEvent.createEvent(this, TelviRoAuditEventType.GROUP_NOTIFY_NO_ACTIVE_TEAM);
                 auditEvent.setRecipientId(team.getId());
                 getAuditService().saveOrUpdateAuditEvent(auditEvent);
                 break;
             default:
                 break;
            }
        }
        // Runs after the teams are handled and before the creation audit, which reads the browser
        // content this step may add.
        populateDeviceContent(event.getContext());

        NotificationAuditEvent creationAudit = NotificationAuditEvent.createEvent(this, TelviRoAuditEventType.GROUP_NOTIFICATION_CREATED);
        creationAudit.setTrackPerformance(isTrackPerformance());
        // When browser content exists, its body and its choices list, written as XStream XML, are
        // stored on the audit.
        NotificationCommodity content = getBrowserContent();
        if (content != null) {
            creationAudit.setNotificationContent(content.getBody());
            creationAudit.setNotificationActions(XSTREAM.toXML(new ArrayList<>(content.getStringListValue("choices"))));
        }

        getAuditService().saveOrUpdateAuditEvent(creationAudit);
        logDebug(LogMessages.PUBLISH_COMPLETE);
        return notifications;
    }

    /**
     * Creates a team notification. This will check if the team has coverage. If not, no team
     * notification is created. It is important to note that a coverage timeframe can have recurrences and
     * a start date. If there is no coverage at this point in time, it might have coverage at a later
     * point. The timeframe is used to get the next point in time that there is coverage, and that is set
     * as the targetDate, and a coverage check is scheduled for it.
     */
    private TeamNotification createTeamNotification(NotificationEvent event, CoverageTimeframe timeframe, Team team,
                                                    boolean useEmergency) {

        // One timestamp serves both the active check and the out-of-coverage lookup; the
        // in-coverage lookup below reads the clock again.
        Date date = new Date();
        NotificationEventContext context = event.getContext();
        NotificationFactory notificationFactory = context.getNotificationFactory();
        Node node = context.getNodeComponentContext().getNodeComponentModel().getNode();

        TeamNotification teamNotification = null;

        // Covered now: the team notification is created active, and a later check is queued if
        // coverage lapses before the notification ends.
        if (timeframe.isActive(date)) {
            teamNotification = notificationFactory
                                                  .createTeamNotification(team, this, getSourceNotification(), timeframe,
                                                                          isEscalated(), isAllowDuplicated(), useEmergency, node);
            teamNotification.setTimeframe(timeframe);

            NotificationAuditEvent auditEvent = NotificationAuditEvent.createEvent(this,
                    TelviRoAuditEventType.GROUP_NOTIFY_RECIPIENT, team.getSubTargetName());

            getAuditService().saveOrUpdateAuditEvent(auditEvent);

            // If not in coverage later date, set up a check point to delink in case.
            Date endDate = getSourceNotification().getNotificationEndDate();
            // Finds when coverage stops before the end date. For example, coverage ending at
            // 17:00:00 with a 20:00 end queues a CHECK_COVERAGE event for 17:00:01, carrying the
            // next in-coverage date.
            Date outOfCoverageDate = timeframe.getOutOfCoverageTime(date, endDate);
            Date inCoverageDate = timeframe.getNextActiveTimeframe(new Date());

            // No check is queued when coverage never stops, or stops only at or after the end
            // date.
            if (outOfCoverageDate != null && outOfCoverageDate.before(endDate)) {

                NotificationEvent sEvent = new NotificationEventImpl();
                sEvent.setOriginNotificationID(getId());
                sEvent.setTargetNotification(teamNotification);
                sEvent.setContext(context);
                sEvent.setStatus(NotificationEventStatus.CHECK_COVERAGE);
                sEvent.setInCoverageDate(inCoverageDate);
                sEvent.setCompanyName(event.getCompanyName());
                // The conversion gives 1000 ms, so the check fires one second after the boundary
                // time.
                sEvent.setTargetDate(new Date(outOfCoverageDate.getTime() + TimeUnit.MILLISECONDS.convert(1, TimeUnit.SECONDS)));

                context.offer(sEvent);
            }
        } else {

            // No coverage now: if coverage starts before the notification ends, create the team notification
            // inactive and schedule a coverage check for the start of coverage
            Date endDate = getSourceNotification().getNotificationEndDate();
            String auditString = team.getSubTargetName();
            // The next time coverage begins within the notification's lifetime, or null if there
            // is none.
            Date checkDate = timeframe.getInCoverageTime(date, endDate);

            // No coverage before the end date: the miss is audited and null is returned, so
            // publish adds nothing for this team.
            if (checkDate == null || checkDate.before(endDate) == false) {

                NotificationAuditEvent auditEvent = NotificationAuditEvent
                                                                          .createEvent(this, TelviRoAuditEventType.GROUP_NOTIFY_TEAM_NOCOVERAGE,
                                                                                       team.getSubTargetName());
                getAuditService().saveOrUpdateAuditEvent(auditEvent);
            } else {

                teamNotification = notificationFactory
                                                      .createTeamNotification(team, this, getSourceNotification(), timeframe,
                                                                              isEscalated(), isAllowDuplicated(), useEmergency, node);
                teamNotification.setTimeframe(timeframe);

                // The group notification's own target date moves to the start of coverage, not the
                // team notification's.
                setTargetDate(checkDate);

                // The audit detail becomes the team name, a pipe and the epoch milliseconds of the
                // coverage start.
                auditString += "|" + checkDate.getTime();
                // The team notification stays inactive until the queued coverage check fires.
                teamNotification.setState(TeamNotificationState.CREATED_INACTIVE);

                NotificationAuditEvent auditEvent = NotificationAuditEvent.createEvent(this,
                        TelviRoAuditEventType.SOURCE_NOTIFICATION_RECIPIENT_NOT_AVAILABLE, auditString);

                getAuditService().saveOrUpdateAuditEvent(auditEvent);

                NotificationEvent sEvent = new NotificationEventImpl();
                // Unlike the active branch, the event's origin is the team notification itself
                // rather than this group notification.
                sEvent.setOriginNotificationID(teamNotification.getId());
                sEvent.setTargetNotification(teamNotification);
                sEvent.setContext(context);
                sEvent.setStatus(NotificationEventStatus.CHECK_COVERAGE);
                sEvent.setCompanyName(event.getCompanyName());
                sEvent.setTargetDate(new Date(checkDate.getTime() + TimeUnit.MILLISECONDS.convert(1, TimeUnit.SECONDS)));

                // Milliseconds from now until the check; a coverage start one hour away gives
                // about 3,601,000.
                long suspendPeriod = sEvent.getTargetDate().getTime() - System.currentTimeMillis();
                getTimingLogService().inject(TimingLog.newSuspendedDueToTimeframe(node, teamNotification, suspendPeriod));

                context.offer(sEvent);
            }
        }

        return teamNotification;
    }

    /**
     * Fills the map returned by getDeviceContent in place, and only when the source is an
     * application message or has a presentation script.
     */
    private void populateDeviceContent(NotificationEventContext ncontext) {

        Map<DeviceType, NotificationCommodity> content = getDeviceContent();

        SourceNotification source = getSourceNotification();
        if (!source.getEvent().isApplicationMessage() && (source.getPresentationScript() == null)) {
            return;
        }
        // Only voice and browser content are generated; a null result leaves any existing entry
        // for that device unchanged.
        NotificationCommodity voiceContent = generateDeviceContent(ncontext, getRecipient(), DeviceType.VOICE);
        if (voiceContent != null) {
            content.put(DeviceType.VOICE, voiceContent);
        }
        NotificationCommodity webContent = generateDeviceContent(ncontext, getRecipient(), DeviceType.BROWSER);
        if (webContent != null) {
            content.put(DeviceType.BROWSER, webContent);
        }
    }

    @Override
    public boolean isUseEmergencyDevice() {

        return useEmergencyDevice;
    }

    @Override
    public void setUseEmergencyDevice(boolean useEmergencyDevice) {

        this.useEmergencyDevice = useEmergencyDevice;
    }

    @Override
    public boolean isActiveState() {

        // Reads the field directly, so a null state, and also DELINKED, count as active; only the
        // two suspended states do not.
        return state != GroupNotificationState.SUSPENDED &&
               state != GroupNotificationState.CREATED_SUSPEND;
    }

    /**
     * return the completed flag which indicate the notification is completed or
     * not
     */
    @Override
    public boolean isCompleted() {

        // Reads the field directly, so a null state gives false, whereas isTerminated goes through
        // getState and throws in that case.
        return state == GroupNotificationState.DELINKED;
    }

    @Override
    public boolean isPublishOnActivate() {

        return publishOnActivate;
    }

    @Override
    public void setPublishOnActivate(boolean publishOnActivate) {

        this.publishOnActivate = publishOnActivate;
    }

    @Override
    public Recipient getIntendedRecipient() {

        // Returns the stored recipient as it is, which may still be an unwrapped Hibernate proxy
        // if getGroup has not been called.
        return getRecipient();
    }

    @Override
    public boolean isTerminated() {

        return this.getState() == GroupNotificationState.DELINKED;
    }

    @Override
    public void terminate() {

        // Only sets the state; no event is processed and no child notification is touched here.
        this.setState(GroupNotificationState.DELINKED);
    }
}
