package com.mitebex.apex.model.notifications.group;

import com.mitebex.apex.audit.TelviRoAuditEventType;
import com.mitebex.apex.audit.NotificationAuditEvent;
import com.mitebex.apex.component.communication.NotificationCommodity;
import com.mitebex.apex.exceptions.TelviRoUninitializedException;
import com.mitebex.apex.model.Recipient;
import com.mitebex.apex.model.Team;
import com.mitebex.apex.model.devices.DeviceType;
import com.mitebex.apex.model.notifications.Notification;
import com.mitebex.apex.model.notifications.NotificationCategory;
import com.mitebex.apex.model.notifications.NotificationEvent;
import com.mitebex.apex.model.notifications.NotificationEventContext;
import com.mitebex.apex.model.notifications.NotificationEventImpl;
import com.mitebex.apex.model.notifications.NotificationEventStatus;
import com.mitebex.apex.model.notifications.NotificationFactory;
import com.mitebex.apex.model.notifications.RecipientNotification;
import com.mitebex.apex.model.notifications.RecipientNotificationImpl;
import com.mitebex.apex.model.notifications.source.SourceNotification;
import com.mitebex.apex.model.notifications.team.TeamNotification;
import com.mitebex.apex.model.notifications.team.TeamNotificationState;
import com.mitebex.apex.model.time.CoverageTimeframe;
import com.mitebex.apex.model.time.Group;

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
 * Group-level notification: events are handed to the current GroupNotificationState, and
 * publishing creates one TeamNotification per scheduled team.
 */
@Configurable("groupNotification")
public class GroupNotificationImpl extends RecipientNotificationImpl implements GroupNotification {
    private   GroupNotificationState state;
    private   boolean                useEmergencyDevice;
    private   boolean                publishOnActivate = false;

    /**
     * A new instance starts CREATED, in the GROUP category, active, and without emergency devices.
     */
    public GroupNotificationImpl() {
        setState(GroupNotificationState.CREATED);
        setCategory(NotificationCategory.GROUP);
        setUseEmergencyDevice(false);
        setActive(true);
    }
    
    @Override
    public Group getGroup() {
        // The recipient may be a lazy Hibernate proxy built for the declared type, and casting
        // that proxy to Group can fail. Swapping in the real entity means later calls skip this
        // step.
        if(getRecipient() instanceof HibernateProxy){
            LazyInitializer init = ((HibernateProxy) getRecipient()).getHibernateLazyInitializer();
            Group unproxy = (Group) init.getImplementation();
            setRecipient(unproxy);
        }
        
        return (Group) getRecipient();
    }

    @Override
    public Collection<RecipientNotification> getWorkerNotifications() {
        Collection<RecipientNotification> workerNotifications = new HashSet<RecipientNotification>();
        // Every child is expected to be a TeamNotification; any other child throws
        // ClassCastException. The HashSet merges worker notifications that are equal across teams.
        for (Notification teamN : getChildren()) {
            TeamNotification team = (TeamNotification) teamN;
            workerNotifications.addAll(team.getWorkerNotifications());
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

    /**
     * Throws rather than returning null, so callers such as process and getStatus fail fast on an
     * uninitialized state.
     */
    public GroupNotificationState getState() {
        if (state == null) {
            throw new TelviRoUninitializedException(logString(LogMessages.UNINI_STATE));
        }
        return state;
    }

    @Override
    public String getStatus() {
        return getState().getFormattedName();
    }

    @Override
    public synchronized void process(NotificationEvent event) {
        // A deleted group does not process the incoming event. It is replaced by a DELINKED event
        // aimed at this notification, and the original status is only logged.
        if (getGroup().getIsDeleted()) {
            // Once DELINKED, further events are dropped, so a deleted group is delinked only once.
            if(getState() == GroupNotificationState.DELINKED){
                return;
            }
            logWarn(LogMessages.RECIPIENT_DELETED_EVENT_IGNORED,              getId(), event.getStatus());
            NotificationEvent sEvent = new NotificationEventImpl();
            sEvent.setContext(event.getContext());
            sEvent.setOriginNotificationID(getId());
            sEvent.setTargetNotification(this);
            sEvent.setStatus(NotificationEventStatus.DELINKED);
            sEvent.setCompanyName(event.getCompanyName());
            event = sEvent;
        } else {
            logDebug(LogMessages.PROCESS_EVENT, getRecipient().getTargetName(), getId(),
                     getState(),
                     event.getStatus());
        }
        switch (event.getStatus()) {
            case DELIVERY_FAILURE:
                getState().processDeliveryFailure(this, event);
                break;
            case SUCCESSFUL_DELIVERY:
                getState().processSuccessfulDelivery(this, event);
                break;
            case RECEIVED_RESPONSE:
                getState().processReceivedResponse(this, event);
                break;
            case DELINKED:
                getState().processDelinked(this, event);
                break;
            case PUBLISH:
                getState().processPublish(this, event);
                // Only PUBLISH counts as an attempt, and the count is taken after the state has
                // processed it.
                increaseAttemptsMade();
                break;
            case DELIVERED:
                getState().processDelivered(this, event);
                break;
            case SUSPEND:
                getState().processSuspend(this, event);
                break;
            case RESUME:
                getState().processResume(this, event);
                break;
            case REQUEUE:
                getState().processRequeue(this, event);
                break;
            default:
                getState().processDefault(this, event);
        }
        logDebug(LogMessages.PROCESS_EVENT_COMPLETE);
    }

    @Override
    public Set<Notification> publish(NotificationEvent event) {
        logDebug(LogMessages.PUBLISH);
        Set<Notification> notifications = new HashSet<Notification>();
        Group aCoverage = getGroup();
        // Only a true value is copied, so the flag can be switched on here but never back off.
        if (aCoverage.isUseEmergencyDevice() == true) {
            setUseEmergencyDevice(aCoverage.isUseEmergencyDevice());
        }
        // A group with no team members is audited, but publishing still goes on through its
        // schedules.
        if(!aCoverage.hasTeamMembers()){
            NotificationAuditEvent auditEvent = NotificationAuditEvent.createEvent(getEventId(), 
                                                                                   getId(), 
                                                                                   TelviRoAuditEventType.GROUP_NOTIFY_NO_TEAM
                                                                                   );
            getAuditService().saveOrUpdateAuditEvent(auditEvent);
        }
        
        // Only notifiable teams yield a returned TeamNotification. Non-notifiable teams and
        // schedules without a team are audited and skipped.
        for (CoverageTimeframe timeframe : aCoverage.getSchedules()) {
            if (timeframe.hasWorkerTeam()) {
                Team team = timeframe.getWorkerTeam();
                if(team.isNotifiable()){
                    TeamNotification teamNotification = createTeamNotification(event, timeframe, team, isUseEmergencyDevice());
                    notifications.add(teamNotification);
                }else{
                    logWarn(LogMessages.INACTIVE_RECIPIENT, team.getNotificationTargetName());
                    NotificationAuditEvent auditEvent = NotificationAuditEvent.createEvent(getEventId(), 
                                                                                        getId(), 
                                                                                        TelviRoAuditEventType.GROUP_NOTIFY_NO_ACTIVE_TEAM
                                                                                        );
                    auditEvent.setRecipientId(team.getId());
                    getAuditService().saveOrUpdateAuditEvent(auditEvent);                   
                }                   
            } else {
                logError(LogMessages.NO_TEAM, timeframe.getId());
                NotificationAuditEvent auditEvent = NotificationAuditEvent.createEvent(getEventId(), 
                                                                                       getId(), 
                                                                                       TelviRoAuditEventType.GROUP_NOTIFY_NO_TEAM_FOR_SCHEDULE
                                                                                       );

                getAuditService().saveOrUpdateAuditEvent(auditEvent); 
            }
        }
        // Device content is filled in even when no team notification was created.
        populateDeviceContent(event.getContext());
        logDebug(LogMessages.PUBLISH_COMPLETE);
        return notifications;
    }

    private TeamNotification createTeamNotification(final NotificationEvent event, CoverageTimeframe timeframe, Team workerTeam,
                                                      boolean useEmergency) {
        // One instant is used for both the active check and the coverage bounds, so the two agree.
        Date checkTime = new Date();
        
        NotificationFactory notificationFactory = event.getContext().getNotificationFactory();
        TeamNotification teamNotification = notificationFactory.createTeamNotification(workerTeam, 
                                                                                       this, 
                                                                                       getSourceNotification(), 
                                                                                       timeframe, 
                                                                                       isEscalated(),
                                                                                       isAllowDuplicated(),
                                                                                       useEmergency
                                                                                       );
        teamNotification.setTimeframe(timeframe);

        if (timeframe.isActive(checkTime)) {
            // Keeps the earliest scheduled time across all teams of this group.
            if (getFirstScheduled() == null || getFirstScheduled().after(checkTime)) {
                setFirstScheduled(checkTime);
            }
            NotificationAuditEvent auditEvent = NotificationAuditEvent.createEvent(getEventId(), 
                                                                                   getId(), 
                                                                                   TelviRoAuditEventType.GROUP_NOTIFY_RECIPIENT,
                                                                                   workerTeam.getSubTargetName()
                                                                                   );
            getAuditService().saveOrUpdateAuditEvent(auditEvent);
            
            Date endOfPeriod = getSourceNotification().getNotificationEndDate();
            Date endOfTimeframe = timeframe.getOutOfCoverageTime(checkTime, endOfPeriod);
            // This is computed from a new current time, not from checkTime.
            Date inCoverageDate = timeframe.getNextActiveTimeframe(new Date());
            
            // A coverage check is queued only if the team's coverage ends before the notification
            // itself ends. Otherwise nothing more needs checking.
            if (endOfTimeframe != null && endOfTimeframe.before(endOfPeriod)) {
                NotificationEventContext lcontext = event.getContext();
                NotificationEvent sEvent = new NotificationEventImpl();
                sEvent.setOriginNotificationID(getId());
                sEvent.setTargetNotification(teamNotification);
                sEvent.setContext(lcontext);
                sEvent.setStatus(NotificationEventStatus.CHECK_COVERAGE);
                sEvent.setInCoverageDate(inCoverageDate);
                sEvent.setCompanyName(event.getCompanyName());
                // One second past the end, so the check falls outside the timeframe. For example,
                // an end of 1,000,000 ms gives a target of 1,001,000 ms.
                sEvent.setTargetDate(new Date(
                                                 endOfTimeframe.getTime()
                                                         + TimeUnit.MILLISECONDS.convert(1, TimeUnit.SECONDS)));
                lcontext.offer(sEvent);
            }
        } else {
            // The timeframe is not active now. The team notification waits for the next coverage
            // start, if that start comes before the notification ends.
            Date endOfPeriod = getSourceNotification().getNotificationEndDate();
            String auditString = workerTeam.getSubTargetName();
            Date startOfTimeframe = timeframe.getInCoverageTime(checkTime, endOfPeriod);
            if (startOfTimeframe != null && startOfTimeframe.before(endOfPeriod)) {
                if (getFirstScheduled() == null || getFirstScheduled().after(startOfTimeframe)) {
                    setFirstScheduled(startOfTimeframe);
                }
                // The group's target date moves to the coverage start of the team handled last,
                // not to the earliest one.
                setTargetDate(startOfTimeframe);
                // The audit text becomes "<sub-target name>|<start in epoch ms>".
                auditString += "|" + startOfTimeframe.getTime();
                teamNotification.setState(TeamNotificationState.CREATED_INACTIVE);

                NotificationAuditEvent auditEvent = NotificationAuditEvent.createEvent(getEventId(), 
                                                                                       getId(), 
                                                                                       TelviRoAuditEventType.SOURCE_NOTIFICATION_RECIPIENT_NOT_AVAILABLE,
                                                                                       auditString
                                                                                       );
                getAuditService().saveOrUpdateAuditEvent(auditEvent);
                                
                NotificationEventContext lcontext = event.getContext();
                NotificationEvent sEvent = new NotificationEventImpl();
                // Unlike the active branch, the origin here is the team notification's own id.
                sEvent.setOriginNotificationID(teamNotification.getId());
                sEvent.setTargetNotification(teamNotification);
                sEvent.setContext(lcontext);
                sEvent.setStatus(NotificationEventStatus.CHECK_COVERAGE);
                sEvent.setCompanyName(event.getCompanyName());
                // Wakes the inactive team notification one second after its coverage begins.
                sEvent.setTargetDate(new Date(
                        startOfTimeframe.getTime()
                                + TimeUnit.MILLISECONDS.convert(1, TimeUnit.SECONDS)));
                lcontext.offer(sEvent);
            } else {
                teamNotification.setState(TeamNotificationState.CREATED_INACTIVE);
                NotificationAuditEvent auditEvent = NotificationAuditEvent.createEvent(getEventId(), 
                                                                                       getId(), 
                                                                                       TelviRoAuditEventType.GROUP_NOTIFY_NO_TEAM_FOR_SCHEDULE,
                                                                                       workerTeam.getSubTargetName()
                                                                                       );
                getAuditService().saveOrUpdateAuditEvent(auditEvent);
            }
        }        
        return teamNotification;
    }
    
    private void populateDeviceContent(NotificationEventContext ncontext){
        
        Map<DeviceType, NotificationCommodity> content = getDeviceContent();
        
        SourceNotification source = getSourceNotification();
        // Without a presentation script, no voice or browser content is generated and the map is
        // left as it is.
        if(source.getPresentationScript() == null){
            return;
        }
        
        // Only non-null results are stored, so an existing entry for a device type is kept when
        // nothing new is generated.
        NotificationCommodity voiceContent = generateDeviceContent(ncontext, getRecipient(), DeviceType.VOICE);
        if (voiceContent != null) {
            content.put(DeviceType.VOICE, voiceContent);
        }
                
        NotificationCommodity webContent = generateDeviceContent(ncontext, getRecipient(), DeviceType.BROWSER);
        if(webContent != null){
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

    /**
     * Reads the field directly, so a null state counts as active instead of throwing.
     */
    @Override
    public boolean isActiveState() {
        return !(state == GroupNotificationState.SUSPENDED || state == GroupNotificationState.CREATED_SUSPEND);
    }

    @Override
    public boolean isCompleted() {
        // Reads the field directly, so a null state returns false, whereas isTerminated throws on
        // null through getState.
        if(state == GroupNotificationState.DELINKED){
            return true;
        }
        return false;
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
        return getRecipient();
    }
    
    @Override
    public boolean isTerminated() {
        if(getState() == GroupNotificationState.DELINKED){
            return true;
        }
        return false;
    }

    @Override
    public void terminate() {
        setState(GroupNotificationState.DELINKED);
    }

}
