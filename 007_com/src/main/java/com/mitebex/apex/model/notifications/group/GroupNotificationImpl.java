/*
 * Represents a notification sent to a group: it keeps its own state object and hands each incoming
 * event to it, and when published it creates one team notification per group schedule that has a
 * notifiable worker team. Each team notification is either active now or inactive until coverage
 * begins, and CHECK_COVERAGE events are queued on the event context for the moments coverage ends
 * or starts. Missing, empty or inactive teams are recorded as audit events rather than failing.
 * Worker notifications are gathered from the child team notifications, and the DELINKED state
 * marks the notification as completed and terminated.
 */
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
import org.springframework.beans.factory.annotation.Configurable;

/**
 * Default implementation of {@link GroupNotification}
 * 
 */
@Configurable("groupNotification")
public class GroupNotificationImpl extends RecipientNotificationImpl implements GroupNotification {

	/** The state of the group notification */
	private GroupNotificationState state;

	/**
	 * Copied from the group in publish only when the group's flag is true, then passed to every
	 * team notification created afterwards.
	 */
	private boolean useEmergencyDevice;

	/**
	 * Only stored and returned by this class; nothing here reads it to decide behaviour.
	 */
	private boolean publishOnActivate = false;

	/**
	 * Create the Group Notification
	 */
	public GroupNotificationImpl() {
		// The state is set here so that getState does not throw on a freshly built notification.
		setState(GroupNotificationState.CREATED);
		setCategory(NotificationCategory.GROUP);
		setUseEmergencyDevice(false);
		setActive(true);
	}

	/**
	 * @see com.mitebex.apex.model.notifications.group.GroupNotification#getGroup()
	 */
	public Group getGroup() {
		// Swaps a lazy Hibernate proxy for the loaded entity, so the cast below and later calls
		// work on the real object, which stays stored as the recipient.
		if (getRecipient() instanceof HibernateProxy) {
			setRecipient(
					(Group) ((HibernateProxy) getRecipient()).getHibernateLazyInitializer().getImplementation()
			);
		}
		return (Group) getRecipient();
	}

	/**
	 * @see com.mitebex.apex.model.notifications.group.GroupNotification#getWorkerNotifications()
	 */
	public Collection<RecipientNotification> getWorkerNotifications() {
		// A set, so a worker notification reached through more than one team notification is kept
		// once, as far as its equals allows.
		Collection<RecipientNotification> result = new HashSet<RecipientNotification>();
		for (Notification notification : getChildren()) {
			// Every child is assumed to be a team notification; any other child type raises
			// ClassCastException.
			TeamNotification teamNotification = (TeamNotification) notification;
			result.addAll(teamNotification.getWorkerNotifications());
		}

		return result;
	}

	@Override
	public SourceNotification getSourceNotification() {
		return super.getSourceNotification();
	}

	/**
	 * Set the state
	 * @param state The state
	 */
	@Override
	public void setState(GroupNotificationState state) {
		this.state = state;
	}

	/**
	 * Get the state
	 * @return The state of the group notification
	 */
	public GroupNotificationState getState() {
		// Fails fast on a missing state instead of returning null; isActiveState and isCompleted
		// read the field directly and do not throw.
		if(state == null) {
			throw new TelviRoUninitializedException(logString(LogMessages.UNINI_STATE));
		}
		return state;
	}

	@Override
	public String getStatus() {
		// Throws through getState when no state has been set.
		return getState().getFormattedName();
	}

	/**
	 * Run the state machine in GroupNotificationState
	 * @param evt The notification event to use in the state-machine
	 */
	public synchronized void process(NotificationEvent evt) {
		// if the recipient is deleted then mark the notification as delinked
		if (getGroup().getIsDeleted()) {
			// A deleted group already in DELINKED ignores every further event. Otherwise the
			// incoming event is replaced by a DELINKED event aimed at this notification, keeping
			// its context and company name, so the switch routes to processDelinked whatever the
			// original status was.
			if (getState() == GroupNotificationState.DELINKED) {
				return;
			}
			logWarn(LogMessages.RECIPIENT_DELETED_EVENT_IGNORED, getId(), evt.getStatus());
			//terminate the recipient notification
			NotificationEvent newEvent = new NotificationEventImpl();
			newEvent.setContext(evt.getContext());
			newEvent.setOriginNotificationID(getId());
			newEvent.setTargetNotification(this);
			newEvent.setStatus(NotificationEventStatus.DELINKED);
			newEvent.setCompanyName(evt.getCompanyName());
			evt = newEvent;
		} else {
			logDebug(LogMessages.PROCESS_EVENT, getRecipient().getTargetName(), getId(), getState(), evt.getStatus());
		}

		// Each status is passed to the matching handler of the current state object, which
		// receives this notification and the event.
		switch (evt.getStatus()) {
		case REQUEUE:
			getState().processRequeue(this, evt);
			break;
		case SUCCESSFUL_DELIVERY:
			getState().processSuccessfulDelivery(this, evt);
			break;
		case DELIVERY_FAILURE:
			getState().processDeliveryFailure(this, evt);
			break;
		case RECEIVED_RESPONSE:
			getState().processReceivedResponse(this, evt);
			break;
		case DELINKED:
			getState().processDelinked(this, evt);
			break;
		case DELIVERED:
			getState().processDelivered(this, evt);
			break;
		case PUBLISH:
			getState().processPublish(this, evt);
			// Increment the # of attempts
			increaseAttemptsMade();
			break;
		case SUSPEND:
			getState().processSuspend(this, evt);
			break;
		case RESUME:
			getState().processResume(this, evt);
			break;
		// Any status without its own case, such as CHECK_COVERAGE, goes to processDefault.
		default:
			getState().processDefault(this, evt);
		}

		logDebug(LogMessages.PROCESS_EVENT_COMPLETE);
	}

	/**
	 * @see com.mitebex.apex.model.notifications.group.GroupNotification#publish(NotificationEvent)
	 */
	@Override
	public Set<Notification> publish(NotificationEvent incomingEvent) {
        logDebug(LogMessages.PUBLISH);

        Set<Notification> recipientNotifications = new HashSet<Notification>();
		Group group = getGroup();

		// Copy the relevant group settings
		if (group.isUseEmergencyDevice()) {
			this.setUseEmergencyDevice(group.isUseEmergencyDevice());
		}

		// Do we have any members in the entire group team
		if (!group.hasTeamMembers()) {
			NotificationAuditEvent auditEvent = NotificationAuditEvent.createEvent(
					getEventId(),
					getId(),
					TelviRoAuditEventType.GROUP_NOTIFY_NO_TEAM
			);
			getAuditService().saveOrUpdateAuditEvent(auditEvent);
		}

		//Determine ancestor worker groups
		for (CoverageTimeframe timeframe : group.getSchedules()) {
			// A schedule with no worker team is audited and skipped, so it produces no team
			// notification.
			if (!timeframe.hasWorkerTeam()) {
				logError(LogMessages.NO_TEAM, timeframe.getId());
				NotificationAuditEvent auditEvent = NotificationAuditEvent.createEvent(
						getEventId(),
						getId(),
						TelviRoAuditEventType.GROUP_NOTIFY_NO_TEAM_FOR_SCHEDULE
				);
				getAuditService().saveOrUpdateAuditEvent(auditEvent);
				continue;
			}

			Team workerTeam = timeframe.getWorkerTeam();

			// An inactive team is audited with its own id as recipient and gets no notification;
			// only notifiable teams reach createTeamNotification.
			if (!workerTeam.isNotifiable()) {
				logWarn(LogMessages.INACTIVE_RECIPIENT, workerTeam.getNotificationTargetName());
				NotificationAuditEvent auditEvent = NotificationAuditEvent.createEvent(
						getEventId(),
						getId(),
						TelviRoAuditEventType.GROUP_NOTIFY_NO_ACTIVE_TEAM
				);
				auditEvent.setRecipientId(workerTeam.getId());
				getAuditService().saveOrUpdateAuditEvent(auditEvent);
			} else {
				// Create a new team notification
				TeamNotification newNotification = createTeamNotification(incomingEvent, timeframe, workerTeam, isUseEmergencyDevice());
				recipientNotifications.add(newNotification);
			}
		}

		// Device content is built once after the loop, however many team notifications were
		// created.
		populateDeviceContent(incomingEvent.getContext());

		logDebug(LogMessages.PUBLISH_COMPLETE);

        // May be empty when no schedule produced a team notification.
        return recipientNotifications;
    }

	/**
	 * Has three outcomes. If the schedule is active now, the team notification starts live and a
	 * coverage check is queued for when coverage ends. If coverage starts before the
	 * notification's end date, it is created inactive and a check is queued for that start. In any
	 * other case it is created inactive and audited as having no team for the schedule.
	 */
	private TeamNotification createTeamNotification(NotificationEvent inEvent, CoverageTimeframe timeframe, Team workerTeam,
			boolean isUseEmergencyDevice) {
		// One instant is used for the activity test and the coverage lookups in this method.
		Date currentDate = new Date();
		TeamNotification newNotification = inEvent.getContext().getNotificationFactory().createTeamNotification(
				workerTeam,
				this,
				getSourceNotification(),
				timeframe,
				isEscalated(), //Escalate the old team notifications
				isAllowDuplicated(),
				isUseEmergencyDevice
		);

		newNotification.setTimeframe(timeframe);

		// Check whether the schedule is in coverage
		if (timeframe.isActive(currentDate)) {
			// Set the first scheduled date if needed
			if (getFirstScheduled() == null || getFirstScheduled().after(currentDate)) {
				setFirstScheduled(currentDate);
			}

			NotificationAuditEvent auditEvent = NotificationAuditEvent.createEvent(
					getEventId(),
					getId(),
					TelviRoAuditEventType.GROUP_NOTIFY_RECIPIENT,
					workerTeam.getSubTargetName()
			);
			getAuditService().saveOrUpdateAuditEvent(auditEvent);

			Date endDate = getSourceNotification().getNotificationEndDate();

			// The instant this schedule leaves coverage, bounded by the notification's end date.
			Date offCoverageTime = timeframe.getOutOfCoverageTime(currentDate, endDate);

			Date nextActiveTime = timeframe.getNextActiveTimeframe(new Date());

			// If coverage ends before the notification does, schedule a coverage check
			if (offCoverageTime != null && offCoverageTime.before(endDate)) {
				NotificationEventContext context = inEvent.getContext();
				NotificationEvent coverageCheckEvt = new NotificationEventImpl();
				// Here the origin is this group notification, while the inactive branch below uses
				// the team notification's id.
				coverageCheckEvt.setOriginNotificationID(this.getId());
				coverageCheckEvt.setTargetNotification(newNotification);
				coverageCheckEvt.setContext(context);
				coverageCheckEvt.setStatus(NotificationEventStatus.CHECK_COVERAGE);
				coverageCheckEvt.setInCoverageDate(nextActiveTime);
				coverageCheckEvt.setCompanyName(inEvent.getCompanyName());

				// Check at one second past the inactive schedule time
				long oneSecond = TimeUnit.MILLISECONDS.convert(1, TimeUnit.SECONDS);
				coverageCheckEvt.setTargetDate(new Date(offCoverageTime.getTime() + oneSecond));
				context.offer(coverageCheckEvt);
			}
			return newNotification;
		} else {
			Date targetDate = getSourceNotification().getNotificationEndDate();

			String recipientNameWithTime = workerTeam.getSubTargetName();
			//Try to set the target date of the recipient notification.
			Date inCoverage = timeframe.getInCoverageTime(currentDate, targetDate);

			// If the schedule comes into coverage before the notification ends, schedule a coverage check
			if (inCoverage != null && inCoverage.before(targetDate)) {
				// Set the first scheduled date if needed
				if (getFirstScheduled() == null || getFirstScheduled().after(inCoverage)) {
					setFirstScheduled(inCoverage);
				}

				// Sets the target date on this group notification, not on the team notification.
				setTargetDate(inCoverage);
				// Appends the millisecond value directly to the team name, with no separator, for
				// the audit entry.
				recipientNameWithTime += "" + inCoverage.getTime();
				newNotification.setState(TeamNotificationState.CREATED_INACTIVE);

				NotificationAuditEvent auditEvent = NotificationAuditEvent.createEvent(
						getEventId(),
						getId(),
						TelviRoAuditEventType.SOURCE_NOTIFICATION_RECIPIENT_NOT_AVAILABLE,
						recipientNameWithTime
				);
				getAuditService().saveOrUpdateAuditEvent(auditEvent);

				NotificationEventContext context = inEvent.getContext();
				NotificationEvent coverageCheckEvt = new NotificationEventImpl();
				coverageCheckEvt.setOriginNotificationID(newNotification.getId());
				coverageCheckEvt.setTargetNotification(newNotification);
				coverageCheckEvt.setContext(context);
				coverageCheckEvt.setStatus(NotificationEventStatus.CHECK_COVERAGE);
				coverageCheckEvt.setCompanyName(inEvent.getCompanyName());

				// Check at one second past the schedule time
				long oneSecond = TimeUnit.MILLISECONDS.convert(1, TimeUnit.SECONDS);
				coverageCheckEvt.setTargetDate(new Date(inCoverage.getTime() + oneSecond));
				context.offer(coverageCheckEvt);
				return newNotification;
			}
		}

		// Reached when the schedule is inactive and either no coverage start was found or it falls
		// on or after the end date.
		newNotification.setState(TeamNotificationState.CREATED_INACTIVE);
		NotificationAuditEvent auditEvent = NotificationAuditEvent.createEvent(
				getEventId(),
				getId(),
				TelviRoAuditEventType.GROUP_NOTIFY_NO_TEAM_FOR_SCHEDULE,
				workerTeam.getSubTargetName()
		);
		getAuditService().saveOrUpdateAuditEvent(auditEvent);

		return newNotification;
	}

	/**
	 * Populate the device content for each device that will be used in this recipient notification
	 * @param inContext The context of the notification
	 */
	private void populateDeviceContent(NotificationEventContext inContext) {
		// The map returned by getDeviceContent is filled in place; with no presentation script it
		// stays as it was.
		Map<DeviceType, NotificationCommodity> results = getDeviceContent();

		// If there is no presentation script, return.
		if (getSourceNotification().getPresentationScript() == null) {
			return;
		}

		// Generate the voice content.
		NotificationCommodity voiceRecipientResponse = generateDeviceContent(inContext, getRecipient(), DeviceType.VOICE);

		// Put the voice content in the map, if any was generated.
		if (voiceRecipientResponse != null) {
			// Only VOICE and BROWSER entries are written; a null result leaves any existing entry
			// for that device untouched.
			results.put(DeviceType.VOICE, voiceRecipientResponse);
		}

		// Generate the browser content.
		NotificationCommodity browserContent = generateDeviceContent(inContext, getRecipient(), DeviceType.BROWSER);

		// Put the browser content in the map, if any was generated.
		if (browserContent != null) {
			results.put(DeviceType.BROWSER, browserContent);
		}
	}

	/**
	 * @see com.mitebex.apex.model.notifications.group.GroupNotification#isUseEmergencyDevice()
	 */
	@Override
	public boolean isUseEmergencyDevice() {
		return this.useEmergencyDevice;
	}

	/**
	 * @see com.mitebex.apex.model.notifications.group.GroupNotification#setUseEmergencyDevice(boolean)
	 */
	@Override
	public void setUseEmergencyDevice(boolean useEmergencyDevice) {
		this.useEmergencyDevice = useEmergencyDevice;
	}

	/**
	 * @see com.mitebex.apex.model.notifications.RecipientNotification#isActiveState()
	 */
	public boolean isActiveState() {
		// Reads the field directly, so a null state counts as active.
		return (state != GroupNotificationState.SUSPENDED
				&& state != GroupNotificationState.CREATED_SUSPEND);
	}

	/**
	 * @see com.mitebex.apex.model.notifications.Notification#isCompleted()
	 */
	public boolean isCompleted() {
		// Only DELINKED counts as completed; a null state returns false rather than throwing.
		if (state == GroupNotificationState.DELINKED) {
			return true;
		}

		return false;
	}

	@Override
	public boolean isPublishOnActivate() {
		return publishOnActivate;
	}

	@Override
	public void setPublishOnActivate(boolean publish) {
		this.publishOnActivate = publish;
	}

	@Override
	public Recipient getIntendedRecipient() {
		return getRecipient();
	}

	@Override
	public boolean isTerminated() {
		// Same test as isCompleted, but through getState, so a null state throws here.
		if (getState() == GroupNotificationState.DELINKED) {
			return true;
		}

		return false;
	}

	@Override
	public void terminate() {
		// Sets DELINKED directly, without running processDelinked on the state object.
		setState(GroupNotificationState.DELINKED);
	}
}
