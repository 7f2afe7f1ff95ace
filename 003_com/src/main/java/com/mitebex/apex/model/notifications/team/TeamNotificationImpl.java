/*
 * Models a notification sent to a team: it fans the team out into child notifications for its
 * members, posts their IDs for publishing in batches, and times escalations to later members.
 * Incoming events go through process(), which hands each one to the current TeamNotificationState.
 * A PUBLISH handled there can lead to publish(), which resolves members and replacements, builds
 * the children and records the delayed ones in two parallel lists. Those lists,
 * escalationNotifications and escalationDelays, are read back when the ESCALATE events that
 * publish() and escalateMemberNotifications() schedule come through and reach
 * escalateMemberNotifications().
 */
package com.mitebex.apex.model.notifications.team;

import com.mitebex.apex.audit.TelviRoAuditEventType;
import com.mitebex.apex.audit.NotificationAuditEvent;
import com.mitebex.apex.component.communication.messages.ProcessNotificationEventMessage;
import com.mitebex.apex.exceptions.TelviRoCircularReferenceException;
import com.mitebex.apex.exceptions.TelviRoInvalidDataException;
import com.mitebex.apex.exceptions.TelviRoUninitializedException;
import com.mitebex.apex.model.ContactableTeam;
import com.mitebex.apex.model.Device;
import com.mitebex.apex.model.EscalationSchedule;
import com.mitebex.apex.model.GroupableRecipient;
import com.mitebex.apex.model.NotifiableMemberInfo;
import com.mitebex.apex.model.NotifiableStatus;
import com.mitebex.apex.model.Person;
import com.mitebex.apex.model.Recipient;
import com.mitebex.apex.model.RecipientCategory;
import com.mitebex.apex.model.Team;
import com.mitebex.apex.model.TeamEscalation;
import com.mitebex.apex.model.TeamEscalationType;
import com.mitebex.apex.model.location.Node;
import com.mitebex.apex.model.notifications.Notification;
import com.mitebex.apex.model.notifications.NotificationCategory;
import com.mitebex.apex.model.notifications.NotificationEvent;
import com.mitebex.apex.model.notifications.NotificationEventContext;
import com.mitebex.apex.model.notifications.NotificationEventImpl;
import com.mitebex.apex.model.notifications.NotificationEventStatus;
import com.mitebex.apex.model.notifications.RecipientAlert;
import com.mitebex.apex.model.notifications.RecipientNotification;
import com.mitebex.apex.model.notifications.RecipientNotificationImpl;
import com.mitebex.apex.model.notifications.group.GroupNotification;
import com.mitebex.apex.model.notifications.person.PersonAlert;
import com.mitebex.apex.model.notifications.person.PersonNotification;
import com.mitebex.apex.model.notifications.source.SourceNotification;
import com.mitebex.apex.model.time.CoverageTimeframe;
import com.mitebex.apex.services.timing.TimingLog;
import com.mitebex.foundation.utility.StringUtility;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.Date;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import org.hibernate.proxy.HibernateProxy;
import org.hibernate.proxy.LazyInitializer;
import org.springframework.beans.factory.annotation.Configurable;

/**
 * Team notification whose behaviour is driven by a TeamNotificationState object and whose
 * escalation plan is kept in two index-aligned lists: entry i of escalationDelays is the wait in
 * minutes before entry i of escalationNotifications is escalated.
 */
@Configurable(value = "teamNotification")
public class TeamNotificationImpl extends RecipientNotificationImpl implements TeamNotification {

	/**
	 * Largest number of child notification IDs put in one ProcessNotificationEventMessage by
	 * generateProcessNotificationEventMessage.
	 */
	private final int NOTIFICATION_BATCH_SIZE = 32;

	/**
	 * Default for recipientBatchSize, the count of accumulated child notifications at which
	 * publish() hands a batch to generateProcessNotificationEventMessage.
	 */
	private final int DEFAULT_RECIPIENT_BATCH_SIZE = 20;

	/**
	 * Current lifecycle state; process() delegates every event to it, and getState() throws while
	 * it is null.
	 */
	private TeamNotificationState state;

	/**
	 * Forwarded to the notification factory for every child notification this team creates.
	 */
	private boolean useEmergencyDevice;

	/**
	 * Forwarded only when the child is itself a team notification.
	 */
	private CoverageTimeframe timeframe;

	/**
	 * Children whose publishing is governed by the escalation plan; filled in
	 * createNotificationForMember and consumed by escalateMemberNotifications.
	 */
	private List<RecipientNotification> escalationNotifications;

	/**
	 * Minutes to wait before escalating the child at the same index in escalationNotifications;
	 * null entries are logged and treated as zero.
	 */
	private List<Integer> escalationDelays;

	private boolean publishOnActivate = false;

	private boolean escalateOnActivate = false;

	private int recipientBatchSize = DEFAULT_RECIPIENT_BATCH_SIZE;

	private int escalationIndex = 0;

	/**
	 * @return the escalationDelays
	 */
	@Override
	public List<Integer> getEscalationDelays() {
		// Created lazily, so callers can append without checking for null.
		if (escalationDelays == null) {
			escalationDelays = new ArrayList<Integer>();
		}

		return escalationDelays;
	}

	/**
	 * @return the escalated
	 */
	@Override
	public boolean isEscalated() {
		// Checks the field directly, so no list is created just to answer the question.
		if (escalationDelays == null) {
			return false;
		}

		for (Integer delay : escalationDelays) {
			// One positive delay is enough to count the whole team notification as escalated; this
			// flag is passed to the factory for every child.
			if (delay != null && delay > 0) {
				return true;
			}
		}

		return false;
	}

	/**
	 * @param escalationDelays the escalationDelays to set
	 */
	public void setEscalationDelays(List<Integer> escalationDelays) {
		this.escalationDelays = escalationDelays;
	}

	/**
	 * @return the escalationNotifications
	 */
	@Override
	public List<RecipientNotification> getEscalationNotifications() {
		// Created lazily, like the delay list, so both lists can always be appended to in step.
		if (escalationNotifications == null) {
			escalationNotifications = new ArrayList<RecipientNotification>();
		}

		return escalationNotifications;
	}

	/**
	 * @param escalationNotifications the escalationNotifications to set
	 */
	@Override
	public void setEscalationNotifications(List<RecipientNotification> escalationNotifications) {
		this.escalationNotifications = escalationNotifications;
	}

	/**
	 * @return the timeframe
	 */
	@Override
	public CoverageTimeframe getTimeframe() {
		return timeframe;
	}

	/**
	 * @param timeframe the timeframe to set
	 */
	@Override
	public void setTimeframe(CoverageTimeframe timeframe) {
		this.timeframe = timeframe;
	}

	public TeamNotificationImpl() {
		super();
		// A new team notification starts CREATED, active, unattempted and without the emergency
		// device.
		this.setState(TeamNotificationState.CREATED);
		this.setCategory(NotificationCategory.TEAM);
		this.setUseEmergencyDevice(false);
		this.setActive(true);
		this.setAttempted(false);
	}

	@Override
	public SourceNotification getSourceNotification() {
		return super.getSourceNotification();
	}

	/**
	 * @param state the state to set
	 */
	@Override
	public void setState(TeamNotificationState state) {
		this.state = state;
	}

	/**
	 * @return the state
	 */
	public TeamNotificationState getState() {
		// The state is required before any event is dispatched, so a missing state fails fast
		// instead of producing a null dispatch.
		if (state == null) {
			throw new TelviRoUninitializedException(logString(LogMessages.UNINI_STATE));
		}
		return state;
	}

	@Override
	public String getStatus() {
		// Goes through getState(), so asking for the status of an uninitialised notification
		// throws.
		return getState().getFormattedName();
	}

	@Override
	public void setEscalationIndex(int index) {
		this.escalationIndex = index;
	}

	@Override
	public int getEscalationIndex() {
		return this.escalationIndex;
	}

	/**
	 * Collects the leaf alerts under this team: a person child contributes its own worker
	 * notifications, while any other child is added as it is, and the set drops duplicates.
	 */
	@Override
	public Collection<RecipientAlert> getWorkerNotifications() {

		Collection<RecipientAlert> workerNotifications = new HashSet<>();

		for (Notification notification : getChildren()) {

			if (notification.isPersonNotification()) {
				// The cast depends on isPersonNotification() being true only for children that
				// implement PersonAlert.
				workerNotifications.addAll(((PersonAlert) notification).getWorkerNotifications());
			} else {
				workerNotifications.add((RecipientNotification) notification);
			}
		}

		return workerNotifications;
	}

	@Override
	public synchronized void process(NotificationEvent event) {

		NotificationEvent candidateEvent = event;
		// Notifications of deleted recipients bypass normal processing:
		// return if already delinked, otherwise replace the event with a
		// delink event.
		if (getRecipient().getIsDeleted()) {
			if (getState() == TeamNotificationState.DELINKED) {
				return;
			}
			logWarn(LogMessages.RECIPIENT_DELETED_EVENT_IGNORED, getId(), event.getStatus());

			// The substitute event keeps the original context and company name and targets this
			// notification, so the state handles it like a normal DELINKED event.
			final NotificationEvent delinkEvent = new NotificationEventImpl();
			delinkEvent.setContext(candidateEvent.getContext());
			delinkEvent.setOriginNotificationID(getId());
			delinkEvent.setTargetNotification(this);
			delinkEvent.setStatus(NotificationEventStatus.DELINKED);
			delinkEvent.setCompanyName(candidateEvent.getCompanyName());

			candidateEvent = delinkEvent;
		} else {
			logDebug(LogMessages.PROCESS_EVENT, getRecipient().getTargetName(), getId(), getState(),
					candidateEvent.getStatus());
		}

		switch (candidateEvent.getStatus()) {
		case PUBLISH:
			// The attempt counter is raised only after the state has handled the publish, and only
			// for PUBLISH events.
			getState().processPublish(this, candidateEvent);
			this.increaseAttemptsMade();
			break;
		case DELIVERY_FAILURE:
			getState().processDeliveryFailure(this, candidateEvent);
			break;
		case RECEIVED_RESPONSE:
			getState().processReceivedResponse(this, candidateEvent);
			break;
		case SUCCESSFUL_DELIVERY:
			getState().processSuccessfulDelivery(this, candidateEvent);
			break;
		case CHECK_COVERAGE:
			getState().processCheckCoverage(this, candidateEvent);
			break;
		case SUSPEND:
			getState().processSuspend(this, candidateEvent);
			break;
		case RESUME:
			getState().processResume(this, candidateEvent);
			break;
		case ESCALATE:
			getState().processEscalate(this, candidateEvent);
			break;
		case DELIVERED:
			getState().processDelivered(this, candidateEvent);
			break;
		case DELINKED:
			getState().processDelinked(this, candidateEvent);
			break;
		case REQUEUE:
			getState().processRequeue(this, candidateEvent);
			break;
		default:
			// Any status without its own branch goes to the state's default handler.
			getState().processDefault(this, candidateEvent);
		}

		logDebug(LogMessages.PROCESS_EVENT_COMPLETE);
	}

	/**
	 * Fills the given list with fresh TeamEscalation copies, so the type and delay changes made
	 * later in createNotificationForMember never touch the team's own entries, and returns whether
	 * the summed delay is positive. A non-empty escalation override on the source notification
	 * replaces the team's list, and each interval becomes an escalation of type None. The cast to
	 * Team means this is called only when the recipient is a real team.
	 */
	private boolean populateEscalations(List<TeamEscalation> escalations) {
		int totalDelay = 0;
		Team team = (Team) getTeam();
		if (StringUtility.isEmptyString(getSourceNotification().getEscalationOverride())) {
			for (TeamEscalation te : team.getEscalationList()) {
				escalations.add(new TeamEscalation(te.getDelay(), te.getType()));
				totalDelay += te.getDelay();
			}
		} else {
			EscalationSchedule escalationSchedule = new EscalationSchedule();
			escalationSchedule.setTimeIntervals(getSourceNotification().getEscalationOverride());
			for (int delay : escalationSchedule.getTimeIntervals()) {
				escalations.add(new TeamEscalation(delay, TeamEscalationType.None));
				totalDelay += delay;
			}
		}

		return totalDelay > 0;
	}

	/**
	 * Expands the team into child notifications and posts them for publishing. Members come from
	 * the notifiable member infos, persons are resolved to their current replacements, and each
	 * member position gets one escalation step. Children are flushed in batches of
	 * recipientBatchSize, and a single ESCALATE event is scheduled for the first child whose delay
	 * is positive. Always returns null.
	 */
	@Override
	public Set<Notification> publish(NotificationEvent event) {
		logDebug(LogMessages.PUBLISH);

		setFirstScheduled(new Date());
		NotificationAuditEvent creationAudit = NotificationAuditEvent
				.createEvent(this, TelviRoAuditEventType.TEAM_NOTIFICATION_CREATED);
		creationAudit.setTrackPerformance(isTrackPerformance());
		// The creation audit is saved before any child exists, so it precedes the per-member plan
		// audits.
		getAuditService().saveOrUpdateAuditEvent(creationAudit);

		List<RecipientNotification> notifications = new ArrayList<>();
		List<TeamEscalation> escalations = new ArrayList<>();
		ContactableTeam group = getTeam();
		Team team = null;

		if (group.getCategory() == RecipientCategory.TEAM) {
			// Only a TEAM recipient has rotation and escalation data; other categories fall
			// through with no escalations, so hasEscalations stays false.
			team = (Team) group;
			Calendar currentCal = Calendar.getInstance();
			Date currentDate = currentCal.getTime();

			// make sure we rotate round robin teams if necessary
			if (team.getNextRotation() != null && team.getNextRotation().compareTo(currentDate) <= 0) {
				// Rotation runs before getNotifiableMembers() is read, so the member list already
				// reflects the new rotation.
				getTeamService().rotateTeam(team);
			}
		}

		boolean notifiedMembers = false;
		boolean hasEscalations = false;
		List<NotifiableMemberInfo> notifiableMemberInfoList = group.getNotifiableMembers();
		List<GroupableRecipient> members = new ArrayList<>();

		for (NotifiableMemberInfo notifiableMemberInfo : notifiableMemberInfoList) {
			if (!notifiableMemberInfo.getDirectReplacements().isEmpty()) {
				// Audit the direct replacements of this member
				auditReplacementLog(notifiableMemberInfo.getTarget().getId(),
						notifiableMemberInfo.getDirectReplacements());
			}
			// Each member info contributes its replacements rather than the original target, so
			// members already replaced at this level are never contacted.
			members.addAll(notifiableMemberInfo.getReplacements());
		}

		if (group.getCategory() == RecipientCategory.TEAM) {

			hasEscalations = populateEscalations(escalations);

			// rotate event based round robin teams
			if (team.isRoundRobin()) {
				// Called with the assembled members list, before any child notification is created
				// from it.
				event.getContext().getNotificationService().rotateEventBasedRoundRobinTeams(team, members);
			}
		}

		// One-element array used as an out-parameter across calls to createNotificationForMember;
		// it holds the index in escalationNotifications of the first child with a positive delay,
		// or -1 when none exists.
		int[] shouldEscalate = new int[] { -1 };
		// One-based position of the member in the team order; it selects how many escalation steps
		// apply to that member.
		int currentPosition = 0;
		// Escalation steps of positions that produced no notifiable recipient; the next position
		// that does produce one absorbs their delays.
		List<TeamEscalation> skippedEscalations = new ArrayList<TeamEscalation>();

		for (GroupableRecipient member : members) {
			List<GroupableRecipient> recipients = new ArrayList<>();

			if (member.getCategory() == RecipientCategory.PERSON) {
				recipients.addAll(getPersonReplacements((Person) member));
			} else {
				recipients.add(member);
			}

			currentPosition++;

			List<RecipientNotification> memberNotifications = createNotificationForMember(event, recipients,
					escalations, currentPosition, skippedEscalations, shouldEscalate, hasEscalations);

			notifications.addAll(memberNotifications);
			// With the default of 20, a batch is posted once 20 or more children have built up; a
			// member that adds several children can push a batch above 20.
			if (notifications.size() >= this.getRecipientBatchSize()) {
				// Batch up the notification events by the recipient batch size
				notifiedMembers = generateProcessNotificationEventMessage(notifications, event);
				notifications.clear();
			}
		}

		// Handles leftover recipients, after all the full batches of size
		// this.getRecipientBatchSize() have already been sent over.
		if (notifications.size() > 0) {
			// If there is at least one recipient traversed in the list,
			// this will be true.
			notifiedMembers = generateProcessNotificationEventMessage(notifications, event);
			// An empty leftover with no earlier successful post means no member could be notified,
			// which is audited below.
			notifications.clear();
		} else if (notifiedMembers == false) {
			NotificationAuditEvent auditEvent = NotificationAuditEvent.createEvent(this,
					TelviRoAuditEventType.TEAM_NO_MEMBERS);
			getAuditService().saveOrUpdateAuditEvent(auditEvent);
		}

		logDebug(LogMessages.PUBLISH_COMPLETE);
		if (shouldEscalate[0] != -1) {
			// flush the Team Notifcation that created the child Person Notifications for
			// this Team before adding an escalated Event.
			event.getContext().getNotificationService().flush();
			// Example: with delays [0, 5, 0, 10], the first positive delay is at index 1, so an
			// ESCALATE event is offered 5 minutes from now with esc_idx 1.
			int delay = getEscalationDelays().get(shouldEscalate[0]);
			addEscalatedEvent(delay, event, shouldEscalate[0]);
		}

		return null;
	}

	/**
	 * Resolves who actually receives messages for this person right now. When the first resolved
	 * person differs from the original, it audits the replacement, lists their display names and
	 * marks each resolved person as its own replacement, which createPersonNotification later
	 * reads. A circular replacement chain is audited and yields an empty set, so that member
	 * position counts as skipped.
	 */
	private Set<Person> getPersonReplacements(Person recipient) {
		Set<Person> replacementChain = new HashSet<>();

		try {
			Set<Person> actualRecipients = recipient.getActualRecipients(new Date(), replacementChain);

			// Only the first element of the resolved set is compared with the original, to decide
			// whether a replacement happened at all.
			if (actualRecipients.size() > 0 &&
			// if the recipient has been replaced
					actualRecipients.iterator().next().getId() != recipient.getId()) {
				NotificationAuditEvent auditEvent = NotificationAuditEvent.createEvent(this,
						TelviRoAuditEventType.REPLACEMENT);
				auditEvent.setRecipientId(recipient.getId());
				Iterator<Person> actualIter = actualRecipients.iterator();
				StringBuilder sb = new StringBuilder();
				while (actualIter.hasNext()) {
					Person person = actualIter.next();
					person.setReplacement(person);
					sb.append(person.getDisplayName());
					sb.append(", ");
				}
				// Drops the trailing ", "; this cannot go below zero because the set is known to
				// be non-empty here.
				auditEvent.setAuditMessage(sb.substring(0, sb.length() - 2));
				getAuditService().saveOrUpdateAuditEvent(auditEvent);
			}
			return actualRecipients;

		} catch (TelviRoCircularReferenceException ex) {
			NotificationAuditEvent auditEvent = NotificationAuditEvent.createEvent(this,
					TelviRoAuditEventType.REPLACEMENT_CIRCULAR_REFERENCE);
			auditEvent.setRecipientId(recipient.getId());
			getAuditService().saveOrUpdateAuditEvent(auditEvent);
			logWarn(LogMessages.REPLACEMENT_CIRCULAR_REFERENCE, recipient.getNotificationTargetName());
			return new HashSet<>();
		}
	}

	/**
	 * @param notifications
	 *        List of RecipientNotification to publish.
	 * @param event
	 *        NotificationEvent
	 * @return true if ProcessNotificationEventMessage is generated/posted
	 */
	public boolean generateProcessNotificationEventMessage(List<RecipientNotification> notifications,
			NotificationEvent event) {

		// A set, so a child ID appearing twice in the input is posted only once.
		Set<Long> targetNotificationIds = new HashSet<>();
		boolean notifiedMembers = false;

		for (RecipientNotification notification : notifications) {
			// Only add team notifications that are not escalations or
			// the zero attempt escalations
			if (!getEscalationNotifications().contains(notification)) {
				targetNotificationIds.add(notification.getId());
			} else if (notification.getEscalationLevel() == 0) {
				targetNotificationIds.add(notification.getId());
			}

			// Example: 70 eligible IDs are posted as messages of 32, 32 and then 6 after the loop.
			if (targetNotificationIds.size() >= NOTIFICATION_BATCH_SIZE) {
				notifiedMembers = true;
				ProcessNotificationEventMessage processEventMessage = new ProcessNotificationEventMessage();
				processEventMessage.getTargetNotificationIds().addAll(targetNotificationIds);
				processEventMessage.setEventId(this.getEventId());
				processEventMessage.setOriginNotificationId(this.getId());
				processEventMessage.setStatus(NotificationEventStatus.PUBLISH);
				// The company name is taken from the child that filled the chunk, reached through
				// its event's domain organisation.
				processEventMessage.setCompanyName(notification.getEvent().getDomain().getOrganization().getName());
				processEventMessage.setIsImmediatePost(true);
				event.getContext().getNodeComponentContext().post(processEventMessage);

				targetNotificationIds.clear();
			}
		}// End of for recipient notification loop

		if (!targetNotificationIds.isEmpty()) {
			notifiedMembers = true;
			ProcessNotificationEventMessage processEventMessage = new ProcessNotificationEventMessage();
			processEventMessage.getTargetNotificationIds().addAll(targetNotificationIds);
			processEventMessage.setEventId(this.getEventId());
			processEventMessage.setOriginNotificationId(this.getId());
			processEventMessage.setStatus(NotificationEventStatus.PUBLISH);
			// The company name for the remainder is taken from the last notification in the input,
			// which need not be one of the posted IDs.
			processEventMessage.setCompanyName(notifications.get(notifications.size() - 1).getEvent().getDomain()
					.getOrganization().getName());
			processEventMessage.setIsImmediatePost(true);
			event.getContext().getNodeComponentContext().post(processEventMessage);
		}

		return notifiedMembers;
	}

	/*
	 * (non-Javadoc)
	 *
	 * @see
	 * com.mitebex.apex.model.notifications.team.TeamNotification#isUseEmergencyDevice
	 * ()
	 */
	@Override
	public boolean isUseEmergencyDevice() {
		return useEmergencyDevice;
	}

	/*
	 * (non-Javadoc)
	 *
	 * @see
	 * com.mitebex.apex.model.notifications.team.TeamNotification#setUseEmergencyDevice
	 * (boolean)
	 */
	@Override
	public void setUseEmergencyDevice(boolean useEmergencyDevice) {
		this.useEmergencyDevice = useEmergencyDevice;
	}

	/**
	 * Queues a delayed ESCALATE event targeting this notification. The index is stored under
	 * "esc_idx" so escalateMemberNotifications knows where to resume.
	 */
	private void addEscalatedEvent(int delayInMin, NotificationEvent event, int index) {
		NotificationEventContext context = event.getContext();

		final NotificationEvent sEvent = new NotificationEventImpl();
		sEvent.setOriginNotificationID(this.getId());
		sEvent.setTargetNotification(this);
		sEvent.setContext(context);
		sEvent.setStatus(NotificationEventStatus.ESCALATE);
		sEvent.setCompanyName(event.getCompanyName());
		sEvent.setCustomField("esc_idx", index);

		// Converts minutes to milliseconds with a long literal, so 5 minutes becomes 300000 ms.
		long eventDelay = delayInMin * 60000l;
		sEvent.setTargetDate(new Date(System.currentTimeMillis() + eventDelay));

		context.offer(sEvent);
	}

	/**
	 * Builds the children for one team position (a member, or the set of people replacing it) and
	 * records them in the escalation plan. The escalation step is the last one reached by
	 * currentPosition; a position past the end of the list reuses the last step. Steps skipped by
	 * earlier empty positions are merged into it. It returns the created children and updates
	 * skippedEscalations and shouldEscalate for the following positions.
	 */
	private List<RecipientNotification> createNotificationForMember(NotificationEvent event,
			List<GroupableRecipient> members, List<TeamEscalation> escalations, int currentPosition,
			List<TeamEscalation> skippedEscalations, int[] shouldEscalate, boolean hasEscalation) {
		int totalDelay = 0;
		TeamEscalation escalation = new TeamEscalation();

		// totalDelay becomes the sum of the delays of steps 1 through currentPosition; it is
		// stored as the child's escalation level, so 0 means it is published immediately.
		for (int i = 0; i < currentPosition && i < escalations.size(); ++i) {
			escalation = escalations.get(i);
			totalDelay += escalation.getDelay();
		}

		// Folding mutates the current step in place: the stronger type wins (Management over Peer
		// over None) and delays add up. Example: steps with delays [0, 5, 10] where position 2 is
		// skipped leave position 3 with a delay of 10 + 5 = 15 minutes.
		for (TeamEscalation skippedEscalation : skippedEscalations) {
			if (escalation.getType() == TeamEscalationType.Management
					|| skippedEscalation.getType() == TeamEscalationType.Management) {
				escalation.setType(TeamEscalationType.Management);
			} else if (escalation.getType() == TeamEscalationType.Peer
					|| skippedEscalation.getType() == TeamEscalationType.Peer) {
				escalation.setType(TeamEscalationType.Peer);
			} else {
				escalation.setType(TeamEscalationType.None);
			}

			escalation.setDelay(escalation.getDelay() + skippedEscalation.getDelay());
		}

		TeamEscalationType escalationType = escalation == null ? TeamEscalationType.None : escalation.getType();
		int escalationDelay = escalation == null ? 0 : escalation.getDelay();
		// Stays true only when no member reaches the NOTIFIABLE branch, including when the member
		// list is empty.
		boolean skippedAllUsers = true;
		List<RecipientNotification> notifications = new ArrayList<>();

		for (GroupableRecipient member : members) {
			RecipientNotification notification = null;
			NotifiableStatus status = member.getNotifiableStatus();

			switch (status) {

			case NOTIFIABLE:
				// A notifiable member clears the skipped flag even when the factory returns no
				// notification for it.
				skippedAllUsers = false;

				notification = createNotification(event, member);
				if (notification == null) {
					continue;
				}
				notification.setEscalationType(escalationType);
				if (hasEscalation) {
					// Records only the first positive delay seen during this publish; later
					// positions leave the index alone.
					if (escalationDelay > 0 && shouldEscalate[0] == -1) {
						shouldEscalate[0] = getEscalationNotifications().size();
					}

					notification.setEscalationLevel(totalDelay);
					// The notification and its delay are appended together, which keeps the two
					// lists index-aligned.
					getEscalationNotifications().add(notification);
					getEscalationDelays().add(escalationDelay);
				}

				// Plan audit message built as the delay in minutes, a pipe, then the recipient
				// name.
				String message = String.valueOf(escalationDelay) + "|" + notification.getRecipientName();
				NotificationAuditEvent auditEvent = NotificationAuditEvent.createEvent(this,
						TelviRoAuditEventType.TEAM_NOTIFY_RECIPIENT_PLAN, message);
				auditEvent.setRecipientId(getRecipientId());
				getAuditService().saveOrUpdateAuditEvent(auditEvent);

				notifications.add(notification);

				logDebug(LogMessages.CREATED_NOTIFICATION, notification);
				break;

			case INACTIVE_ORGANIZATION:
				NotificationAuditEvent auditEvent1 = NotificationAuditEvent.createEvent(this,
						TelviRoAuditEventType.SOURCE_NOTIFICATION_COMPANY_INACTIVE);
				auditEvent1.setRecipientId(member.getId());
				getAuditService().saveOrUpdateAuditEvent(auditEvent1);
				break;

			case INACTIVE_RECIPIENT:
				NotificationAuditEvent auditEvent2 = NotificationAuditEvent.createEvent(this,
						TelviRoAuditEventType.TEAM_RECIPIENT_INACTIVE);
				auditEvent2.setRecipientId(member.getId());
				getAuditService().saveOrUpdateAuditEvent(auditEvent2);
				break;

			case INACTIVE_SITE:
				NotificationAuditEvent auditEvent3 = NotificationAuditEvent.createEvent(this,
						TelviRoAuditEventType.INACTIVE_SITE);
				auditEvent3.setRecipientId(member.getId());
				getAuditService().saveOrUpdateAuditEvent(auditEvent3);
				break;

			case EMPTY_CHILDREN:
				NotificationAuditEvent auditEvent4 = NotificationAuditEvent.createEvent(this,
						TelviRoAuditEventType.TEAM_RECIPIENT_INCOMPLETE);
				auditEvent4.setRecipientId(member.getId());
				getAuditService().saveOrUpdateAuditEvent(auditEvent4);
				break;

			default:
				break;
			}
		}

		// A position with no notifiable member passes its step on to the next position; any
		// notifiable member resets the carried steps.
		if (skippedAllUsers) {
			skippedEscalations.add(escalation);
		} else {
			skippedEscalations.clear();
		}

		return notifications;
	}

	/**
	 * Dispatches on recipient category: team and dynamic team both produce child team
	 * notifications, and a device produces a person notification for its owner. A web service user
	 * is audited and yields null, which the caller skips. Any other category throws
	 * TelviRoInvalidDataException.
	 */
	private RecipientNotification createNotification(NotificationEvent event, Recipient member) {
		RecipientNotification notification = null;

		if (member.getCategory() == RecipientCategory.GROUP) {
			notification = createGroupNotification(event, member);
		} else if (member.getCategory() == RecipientCategory.TEAM) {
			notification = createTeamNotification(event, member);
		} else if (member.getCategory() == RecipientCategory.DYNAMIC_TEAM) {
			notification = createTeamNotification(event, member);
		} else if (member.getCategory() == RecipientCategory.PERSON) {
			notification = createPersonNotification(event, member);
		} else if (member.getCategory() == RecipientCategory.DEVICE) {
			notification = createDeviceNotification(event, member);
		} else if (member.getCategory() == RecipientCategory.WEB_SERVICE_USER) {
			logWarn(LogMessages.INVALID_WEB_SERVICE_TYPE, member.getDisplayName(), member.getId());
			TelviRoAuditEventType apAuditEventType = TelviRoAuditEventType.TEAM_MEMBER_INVALID_TYPE;
			NotificationAuditEvent auditEvent = NotificationAuditEvent.createEvent(this, apAuditEventType);
			auditEvent.setRecipientId(member.getId());
			getAuditService().saveOrUpdateAuditEvent(auditEvent);
		} else {
			throw new TelviRoInvalidDataException(logString(LogMessages.INVALID_TYPE, member.getDisplayName(),
					member.getId()));
		}

		return notification;
	}

	private GroupNotification createGroupNotification(NotificationEvent event, Recipient member) {
		NotificationEventContext context = event.getContext();
		// Every factory call here passes the node taken from the event context's node component
		// model.
		Node node = context.getNodeComponentContext().getNodeComponentModel().getNode();

		return context.getNotificationFactory().createGroupNotification(member, this, getSourceNotification(),
				this.isEscalated(), this.isAllowDuplicated(), this.isUseEmergencyDevice(), node);
	}

	private TeamNotification createTeamNotification(NotificationEvent event, Recipient member) {
		NotificationEventContext context = event.getContext();
		Node node = context.getNodeComponentContext().getNodeComponentModel().getNode();

		return context.getNotificationFactory()
				.createTeamNotification(member, this, getSourceNotification(), timeframe, this.isEscalated(),
						this.isAllowDuplicated(), this.isUseEmergencyDevice(), node);

	}

	private PersonNotification createPersonNotification(NotificationEvent event, Recipient member) {
		NotificationEventContext context = event.getContext();
		Node node = context.getNodeComponentContext().getNodeComponentModel().getNode();

		PersonNotification personNotification = context.getNotificationFactory().createPersonNotification(member,
				this, getSourceNotification(), null, this.isEscalated(), this.isAllowDuplicated(),
				this.isUseEmergencyDevice(), node);

		Person person = (Person) member;
		// getPersonReplacements marks a replaced person as its own replacement, and that mark
		// makes this child record the person as a replacement.
		if (person.getReplacement() != null) {
			personNotification.setReplacement(person);
		}

		return personNotification;
	}

	private PersonNotification createDeviceNotification(NotificationEvent event, Recipient member) {
		NotificationEventContext context = event.getContext();
		Node node = context.getNodeComponentContext().getNodeComponentModel().getNode();

		Device device = (Device) member;
		// The notification is addressed to the device's owner with the device passed alongside,
		// and it inherits the owner's replacement when one is set.
		Person deviceOwner = device.getOwner();

		PersonNotification personNotification = context.getNotificationFactory().createPersonNotification(deviceOwner,
				this, getSourceNotification(), device, this.isEscalated(), this.isAllowDuplicated(),
				this.isUseEmergencyDevice(), node);

		if (deviceOwner.getReplacement() != null) {
			personNotification.setReplacement(deviceOwner.getReplacement());
		}

		return personNotification;
	}

	@Override
	public boolean isActiveState() {
		// Reads the field directly, so it does not throw on a null state; a null state counts as
		// active here. The six suspended or inactive states listed here return false.
		return (state != TeamNotificationState.SUSPENDED) && (state != TeamNotificationState.CREATED_SUSPEND)
				&& (state != TeamNotificationState.CREATED_INACTIVE_SUSPEND)
				&& (state != TeamNotificationState.CREATED_INACTIVE) && (state != TeamNotificationState.INACTIVE)
				&& (state != TeamNotificationState.INACTIVE_SUSPEND);
	}

	@Override
	public boolean isCompleted() {
		// Reads the field, so a null state gives false, whereas isTerminated() goes through
		// getState() and throws on null.
		return state == TeamNotificationState.DELINKED;
	}

	@Override
	public void escalateMemberNotifications(NotificationEvent event) {
		Integer lastEscalationIndex = event.getCustomFieldAsInteger("esc_idx");
		List<RecipientNotification> previousEscalatedNotifications = getEscalationNotifications();

		logDebug(LogMessages.ESCALATION_BEGIN, lastEscalationIndex, previousEscalatedNotifications.size(),
				getEscalationDelays().size());
		int index = 0;

		if (lastEscalationIndex == null) {
			//
			// We are not guaranteed to have at least one delay entry.
			// The only way to know which batch of notifications need to be escalated is
			// to walk down the entire escalation to find the next non-zero delay then
			// carry on with the next escalation.
			//
			int escalationDelay = 0;
			// Removes entries from the front of both lists as it escalates them, and stops once
			// the new front has a positive delay.
			while (previousEscalatedNotifications.size() > 0 && getEscalationDelays().size() > 0) {
				RecipientNotification rn = previousEscalatedNotifications.remove(0);
				getEscalationDelays().remove(0);

				escalateNotification(rn, event);

				if (getEscalationDelays().size() > 0) {
					Integer delayInte = getEscalationDelays().get(0);
					if (delayInte != null) {
						escalationDelay = delayInte.intValue();
					} else {
						logError(LogMessages.ESCALATION_NULL_DELAY);
						escalationDelay = 0;
					}

					if (escalationDelay > 0) {
						break;
					}
				}
				index++;
			}

			if (previousEscalatedNotifications.size() > 0 && getEscalationDelays().size() > 0) {
				logDebug(LogMessages.ESCALATION_END_CONTINUED, escalationDelay, index);
				// flush the Team Notifcation that created the child Person Notifications for
				// this Team before adding an escalated Event.
				event.getContext().getNotificationService().flush();
				// Called with the delay of the entry now at the front and the count of entries
				// escalated before the last one.
				addEscalatedEvent(escalationDelay, event, index);
			} else {
				logDebug(LogMessages.ESCALATION_END_FINISHED);
			}
		} else {
			index = lastEscalationIndex.intValue();

			Node node = event.getContext().getNodeComponentContext().getNodeComponentModel().getNode();
			// Delay of the entry at the resume index converted to milliseconds; it is recorded as
			// the suspension time for every remaining child.
			long delayInMs = getEscalationDelays().get(index) * 60000;

			for (int i = index; i < previousEscalatedNotifications.size(); i++) {
				RecipientNotification notif = previousEscalatedNotifications.get(i);
				getTimingLogService().inject(TimingLog.newSuspendedDueToEscalation(node, notif, delayInMs));
			}

			int escalationDelay = 0;
			// Example: delays [0, 5, 0, 10] and index 1 escalate entries 1 and 2, stop at entry 3
			// whose delay is 10, and schedule the next event in 10 minutes with index 3; that
			// event escalates entry 3 and then clears both lists.
			while (index < previousEscalatedNotifications.size() && index < getEscalationDelays().size()) {
				RecipientNotification rn = previousEscalatedNotifications.get(index++);

				escalateNotification(rn, event);

				// After the last entry there is no following delay to read, so the loop ends
				// through its own condition.
				if (index >= getEscalationDelays().size()) {
					continue;
				}

				Integer delayInte = getEscalationDelays().get(index);
				if (delayInte != null) {
					escalationDelay = delayInte.intValue();
				} else {
					logError(LogMessages.ESCALATION_NULL_DELAY);
					escalationDelay = 0;
				}

				if (escalationDelay > 0) {
					break;
				}
			}

			if (index < previousEscalatedNotifications.size() && index < getEscalationDelays().size()) {
				logDebug(LogMessages.ESCALATION_END_CONTINUED, escalationDelay, index);
				// flush the Team Notifcation that created the child Person Notifications for
				// this Team before adding an escalated Event.
				event.getContext().getNotificationService().flush();
				addEscalatedEvent(escalationDelay, event, index);
			} else {
				logDebug(LogMessages.ESCALATION_END_FINISHED);
				// Both lists are cleared together, so the index alignment holds for any later use.
				previousEscalatedNotifications.clear();
				getEscalationDelays().clear();
			}
		}
	}

	/**
	 * Escalates one planned child only if its intended recipient is still among the team's current
	 * members after replacements are resolved. Otherwise it audits that the member was removed.
	 * Any exception is logged and swallowed, so one failing child does not stop the escalation
	 * loop.
	 */
	private void escalateNotification(RecipientNotification rn, NotificationEvent event) {
		try {
			if (rn != null) {
				ContactableTeam team = getTeam();
				List<NotifiableMemberInfo> notifiableMemberInfoList = team.getNotifiableMembers();
				List<GroupableRecipient> members = new ArrayList<>();

				for (NotifiableMemberInfo notifiableMemberInfo : notifiableMemberInfoList) {
					members.addAll(notifiableMemberInfo.getReplacements());
				}

				Recipient target = rn.getIntendedRecipient();
				List<GroupableRecipient> selectedRecipients = new ArrayList<>();

				for (GroupableRecipient member : members) {
					if (member.getCategory() == RecipientCategory.PERSON) {
						Person recipient = (Person) member;
						Set<Person> replacementChain = new HashSet<>();
						// Unlike getPersonReplacements, a circular replacement here throws and is
						// caught by the outer handler, so the child is skipped.
						Set<Person> actualRecipients = recipient.getActualRecipients(new Date(), replacementChain);

						selectedRecipients.addAll(actualRecipients);
					} else {
						selectedRecipients.add(member);
					}
				}

				if (selectedRecipients.contains(target)) {
					NotificationAuditEvent auditEvent = NotificationAuditEvent.createEvent(rn,
							TelviRoAuditEventType.TEAM_NOTIFICATION_ESCALATED);
					auditEvent.setRecipientId(getRecipientId());
					getAuditService().saveOrUpdateAuditEvent(auditEvent);

					// The child first records the escalation type and then processes a fresh
					// PUBLISH event directly rather than through the queue.
					rn.processEscalationOccurred(rn.getEscalationType());
					rn.process(createPublishChildEvent(rn, event));
				} else {
					NotificationAuditEvent auditEvent = NotificationAuditEvent.createEvent(rn,
							TelviRoAuditEventType.TEAM_MEMBER_REMOVED, target.getTargetName());
					auditEvent.setRecipientId(getRecipientId());
					getAuditService().saveOrUpdateAuditEvent(auditEvent);
				}
			} else {
				logError(LogMessages.ESCALATION_NULL_RECIPIENT_NOTIFICAION);
			}
		} catch (Exception ex) {
			logError(LogMessages.ESCALATION_EXCEPTION, ex);
		}
	}

	private NotificationEvent createPublishChildEvent(Notification notification, NotificationEvent event) {
		final NotificationEvent sEvent = new NotificationEventImpl();
		sEvent.setOriginNotificationID(getId());
		sEvent.setTargetNotification(notification);
		sEvent.setContext(event.getContext());
		sEvent.setStatus(NotificationEventStatus.PUBLISH);
		// The target date is set to now, so the event is due immediately.
		sEvent.setTargetDate(new Date(System.currentTimeMillis()));
		sEvent.setCompanyName(event.getCompanyName());
		return sEvent;
	}

	/**
	 * @return the escalateOnActivate
	 */
	@Override
	public boolean isEscalateOnActivate() {
		return escalateOnActivate;
	}

	/**
	 * @param escalateOnActivate the escalateOnActivate to set
	 */
	@Override
	public void setEscalateOnActivate(boolean escalateOnActivate) {
		this.escalateOnActivate = escalateOnActivate;
	}

	/**
	 * @return the publishOnActivate
	 */
	@Override
	public boolean isPublishOnActivate() {
		return publishOnActivate;
	}

	/**
	 * @param publishOnActivate the publishOnActivate to set
	 */
	@Override
	public void setPublishOnActivate(boolean publishOnActivate) {
		this.publishOnActivate = publishOnActivate;
	}

	@Override
	public Recipient getIntendedRecipient() {
		return getRecipient();
	}

	public ContactableTeam getTeam() {
		// Unwraps a lazy Hibernate proxy and stores the real object as the recipient, so later
		// casts to Team or ContactableTeam act on the implementation rather than on the proxy.
		if (getRecipient() instanceof HibernateProxy) {
			HibernateProxy proxy = (HibernateProxy) getRecipient();
			LazyInitializer initializer = proxy.getHibernateLazyInitializer();
			ContactableTeam team = (ContactableTeam) initializer.getImplementation();
			this.setRecipient(team);
		}

		return (ContactableTeam) getRecipient();
	}

	@Override
	public boolean isTerminated() {
		return getState() == TeamNotificationState.DELINKED;
	}

	@Override
	public void terminate() {
		// Moving to DELINKED is what makes both isTerminated() and isCompleted() report true.
		setState(TeamNotificationState.DELINKED);
	}

	/**
	 * @return the recipientBatchSize
	 */
	public int getRecipientBatchSize() {
		return recipientBatchSize;
	}

	/**
	 * @param recipientBatchSize the recipientBatchSize to set
	 */
	public void setRecipientBatchSize(int recipientBatchSize) {
		// Zero or a negative value makes publish() post after every member, because the size check
		// always passes.
		this.recipientBatchSize = recipientBatchSize;
	}

	/**
	 * Audits which recipients directly replace a team member, as a comma-separated list of display
	 * names. An empty set leaves the message empty instead of trimming it.
	 */
	private void auditReplacementLog(long memberId, Set<GroupableRecipient> replacements) {
		NotificationAuditEvent auditEvent = NotificationAuditEvent.createEvent(this,
				TelviRoAuditEventType.REPLACEMENT);
		auditEvent.setRecipientId(memberId);
		StringBuilder sb = new StringBuilder();
		for (GroupableRecipient replacement : replacements) {
			sb.append(replacement.getDisplayName());
			sb.append(", ");
		}

		String auditMsg = sb.toString();
		if (auditMsg.endsWith(", ")) {
			auditMsg = sb.substring(0, sb.length() - 2);
		}

		auditEvent.setAuditMessage(auditMsg);
		getAuditService().saveOrUpdateAuditEvent(auditEvent);
	}
}
