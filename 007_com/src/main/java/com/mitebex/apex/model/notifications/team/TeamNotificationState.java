/*
 * Models a team notification's life cycle as a set of stateless state objects. Each process method
 * receives the TeamNotification and the triggering event, may move the notification on with
 * setState, and may pass work down to children or up to the parent. Work runs at once on each
 * child through processChildren, or is queued for later through sendEvent, which offers a new
 * event on the event's context. Coverage checks reschedule themselves by queueing CHECK_COVERAGE
 * events for the next boundary of the team's timeframe. Any of the nine event hooks a state does
 * not override ends in processDefault, which only logs a warning.
 */
package com.mitebex.apex.model.notifications.team;

import com.mitebex.apex.audit.TelviRoAuditEventType;
import com.mitebex.apex.audit.NotificationAuditEvent;
import com.mitebex.apex.model.Contribution;
import com.mitebex.apex.model.Recipient;
import com.mitebex.apex.model.notifications.DeliveryStatus;
import com.mitebex.apex.model.notifications.Notification;
import com.mitebex.apex.model.notifications.NotificationCategory;
import com.mitebex.apex.model.notifications.NotificationEvent;
import com.mitebex.apex.model.notifications.NotificationEventImpl;
import com.mitebex.apex.model.notifications.NotificationEventStatus;
import com.mitebex.apex.model.notifications.NotificationState;
import com.mitebex.apex.model.notifications.NotificationVariable;
import com.mitebex.apex.model.notifications.source.SourceNotification;
import com.mitebex.apex.model.time.CoverageTimeframe;
import com.mitebex.apex.services.node.NotificationService;
import com.mitebex.foundation.interpreter.invoqscript.ScriptObject;

import java.util.Date;
import java.util.Iterator;
import java.util.concurrent.TimeUnit;

import org.springframework.beans.factory.annotation.Configurable;

@Configurable("teamNotificationState")
public abstract class TeamNotificationState extends NotificationState {

/**
 * Each constant is one shared instance used by every team notification in that state. The state
 * classes therefore keep no fields, and all per-notification data lives on the TeamNotification
 * passed in.
 */
public static final TeamNotificationState CREATED = new CREATED();
public static final TeamNotificationState SUSPENDED = new SUSPENDED();
public static final TeamNotificationState INACTIVE = new INACTIVE();
public static final TeamNotificationState INACTIVE_SUSPEND = new INACTIVE_SUSPEND();
public static final TeamNotificationState PROCESSING = new PROCESSING();
public static final TeamNotificationState CREATED_SUSPEND = new CREATED_SUSPEND();
public static final TeamNotificationState CREATED_INACTIVE = new CREATED_INACTIVE();
public static final TeamNotificationState CREATED_INACTIVE_SUSPEND = new CREATED_INACTIVE_SUSPEND();
public static final TeamNotificationState DELIVERED = new DELIVERED();
public static final TeamNotificationState DELINKED = new DELINKED();
public static final TeamNotificationState RECIPIENT_DELETED = new RECIPIENT_DELETED();

/**
 * The declaration order here is the order values() reports, as an enum's values() would.
 */
private static final TeamNotificationState[] values = {
		CREATED,
		SUSPENDED,
		INACTIVE,
		INACTIVE_SUSPEND,
		PROCESSING,
		CREATED_SUSPEND,
		CREATED_INACTIVE,
		CREATED_INACTIVE_SUSPEND,
		DELIVERED,
		DELINKED,
		RECIPIENT_DELETED
};

public static TeamNotificationState[] values() {
	return values;
}

/**
 *  This method is a helper to process the children
 * @param notification the current notification object
 * @param event the notification event
 */
protected void processChildren(final TeamNotification notification, final NotificationEvent event) {
	// Children are handled synchronously with the same event instance. This differs from
	// sendEvent, which queues a new event to be processed later.
	Iterator<Notification> iterChild = notification.getChildrenIterator();
	while (iterChild.hasNext()) {
		iterChild.next().process(event);
	}
}

/**
 * Sends a copy of the event from the current notification to the target notification.
 * @param notification the current notification to sent from
 * @param event the current event context
 * @param targetNotification the specific notification to be targeted
 * @param eventStatus the event status
 * @param withDelay the delay time period
 */
protected void sendEvent(final TeamNotification notification, final NotificationEvent event, final Notification targetNotification,
		final NotificationEventStatus eventStatus, final long withDelay) {
	// The origin is this notification, so the receiver can tell which notification reported. The
	// status comes from the incoming event, while the eventStatus argument only decides whether
	// variables are added below.
	final NotificationEvent sendEvent = new NotificationEventImpl();
	// Add as response offer
	sendEvent.setOriginNotificationID(notification.getId());
	sendEvent.setTargetNotification(targetNotification);
	// Set the context and status
	sendEvent.setContext(event.getContext());
	sendEvent.setStatus(event.getStatus());
	// Delay request
	long currentTimeLong = System.currentTimeMillis();
	// The target date is the current time plus withDelay milliseconds. Every caller in this class
	// passes 0, so the event is due at once.
	sendEvent.setTargetDate(new Date(currentTimeLong + withDelay));
	sendEvent.setCompanyName(event.getCompanyName());
	ScriptObject scriptObject = event.getScriptObject();

	// For DELINKED no team or recipient variables are added, and the script object is passed on as
	// it was read from the incoming event.
	if (eventStatus != NotificationEventStatus.DELINKED) {
		// TEAM_ID, TEAM_TARGET and TEAM_NOTIFICATION_ID are written on every call. The RECIPIENT_*
		// variables below are written only when absent, so the first notification that sets them
		// keeps its values as the event moves through more teams.
		scriptObject.createVariable(NotificationVariable.TEAM_ID.toString(),
				new Long(notification.getRecipient().getId()));
				scriptObject
						.createStrVariable(NotificationVariable.TEAM_TARGET.toString(), notification
								.getRecipient()
								.getNotificationTargetName()
								);
		scriptObject.createVariable(NotificationVariable.TEAM_NOTIFICATION_ID.toString(), new Long(notification
				.getId()));

		if (!scriptObject.variableExists(NotificationVariable.RECIPIENT_ID.toString())) {
			scriptObject.createVariable(NotificationVariable.RECIPIENT_ID.toString(), notification.getRecipient()
					.getId());
		}
		if (!scriptObject.variableExists(NotificationVariable.RECIPIENT_TARGET.toString())) {
			scriptObject.createStrVariable(NotificationVariable.RECIPIENT_TARGET.toString(), notification
					.getRecipient()
					.getNotificationTargetName());
		}
		if (!scriptObject.variableExists(NotificationVariable.RECIPIENT_NOTIFICATION_ID.toString())) {
			scriptObject.createVariable(NotificationVariable.RECIPIENT_NOTIFICATION_ID.toString(),
					new Long(notification.getId()));
		}
		// Response events also carry the response marker, the reply text if the incoming event has
		// one, and the id of the source notification responded to. Each is set only when not yet
		// present, while TEAM_NOTIFICATION_IDS gains this team's id on every hop.
		if (event.getStatus() == NotificationEventStatus.RECEIVED_RESPONSE) {
			if (!scriptObject.variableExists(NotificationVariable.RESPONSE_EVENT.toString())) {
				scriptObject.createStrVariable(NotificationVariable.RESPONSE_EVENT.toString(),
						NotificationEventStatus.RECEIVED_RESPONSE.toString());
			}
			if (!scriptObject.variableExists(NotificationVariable.REPLY.toString())
					&& event.variableExists(NotificationVariable.REPLY.toString())) {
				scriptObject.createStrVariable(NotificationVariable.REPLY.toString(), event
						.getStringValue(NotificationVariable.REPLY.toString()));
			}
			if (!scriptObject.variableExists(NotificationVariable.RESPONDER_SOURCE_NOTIFICATION_ID.toString())) {
				scriptObject.createVariable(NotificationVariable.RESPONDER_SOURCE_NOTIFICATION_ID.toString(),
						new Long(notification.getSourceNotification().getId()));
			}
			// Always add team notification id
			scriptObject.addVariableValue(NotificationVariable.TEAM_NOTIFICATION_IDS.toString(), new Long(
					notification.getId()));
		}
	}

	sendEvent.setScriptObject(scriptObject);

	// Offering on the context queues the event, which is processed later against
	// targetNotification rather than inside this call.
	event.getContext().offer(sendEvent);

}

/**
 * The hooks from here down to processResume are the ones each state overrides. Left alone, every
 * one falls through to processDefault, so an event that does not fit the current state is logged
 * and ignored without a state change.
 */
public void processPublish(final TeamNotification notification, final NotificationEvent event) {
	processDefault(notification, event);
}

public void processEscalate(final TeamNotification notification, final NotificationEvent event) {
	processDefault(notification, event);
}

public void processDelivered(final TeamNotification notification, final NotificationEvent event) {
	processDefault(notification, event);
}

public void processDeliveryFailure(final TeamNotification notification, final NotificationEvent event) {
	processDefault(notification, event);
}

public void processReceivedResponse(final TeamNotification notification, final NotificationEvent event) {
	processDefault(notification, event);
}

public void processSuccessfulDelivery(final TeamNotification notification, final NotificationEvent event) {
	processDefault(notification, event);
}

public void processCheckCoverage(final TeamNotification notification, final NotificationEvent event) {
	processDefault(notification, event);
}

public void processSuspend(final TeamNotification notification, final NotificationEvent event) {
	processDefault(notification, event);
}

public void processResume(final TeamNotification notification, final NotificationEvent event) {
	processDefault(notification, event);
}

public void processDefault(final TeamNotification notification, final NotificationEvent event) {
	// Logs this state together with the event status, which is what is recorded when an event
	// reaches a state that has no handler for it.
	logWarn(LogMessages.TEAM_DEFAULT, this, event.getStatus());
}

/**
 * Sends the event to each child of the notification. In the DELINKED state nothing is sent
 * and an audit event is saved instead.
 * @param notification
 * @param event
 */
public void processRequeue(final TeamNotification notification, final NotificationEvent event) {
	// If current state is DELINKED then don't process requeue and create audit events
	if (this == DELINKED) {
		// Requeue is refused in DELINKED because that state has cancelled delivery. The audit
		// record is the only result of the attempt.
		NotificationAuditEvent failedEvent = NotificationAuditEvent.createEvent(notification.getEventId(),
				notification.getId(), TelviRoAuditEventType.NOTIFICATION_DELINKED_CANNOT_REQUEUE);
		getAuditService().saveOrUpdateAuditEvent(failedEvent);
		return;
	} else {
		// Proceed with requeuing the children.
		for (Iterator<Notification> iter = notification.getChildren().iterator(); iter.hasNext();) {
			Notification target = iter.next();
			// Each child receives its own queued event with the incoming status and no delay.
			sendEvent(notification, event, target, event.getStatus(), 0);
		}
	}
}

/**
 * The steps run in order. The notification is marked DELINKED and CANCELLED, every pending event
 * stored for it is deleted, the event is forwarded to each child, and only then is the
 * notification deactivated.
 */
public void processDelinked(final TeamNotification notification, final NotificationEvent event) {
	notification.setState(DELINKED);
	notification.setDeliveryStatus(DeliveryStatus.CANCELLED);

	final NotificationService service = event.getContext().getNotificationService();
	service.deleteAllNotificationEvents(notification.getId());
	Iterator<Notification> iterChild = notification.getChildrenIterator();
	while (iterChild.hasNext()) {
		// When the incoming status is DELINKED, sendEvent adds no team variables, so children get
		// the script object as received.
		sendEvent(notification, event, iterChild.next(), event.getStatus(), 0);
	}
	notification.setActive(false);
}

/**
 * Checks if unattempted children count is zero change the attempted to true
 * If attempted delivery status is not Failed and is not Delivered then check if all children have failed than set to Failed.
 * @param notification
 * @param event
 */
protected void checkAndDelink(final TeamNotification notification, final NotificationEvent event) {
	// The event's origin ID is read as the notification that reported the outcome, and the
	// repository counts children relative to it.
	final NotificationService notificationRepository = event.getContext().getNotificationService();
	// Attempted is set once the unattempted count is 0 or below. It is never cleared here, so
	// later calls skip the count.
	if (notification.isAttempted() == false
			&& notificationRepository.unAttemptedChildCount(notification, notificationRepository
					.getNotification(event.getOriginNotificationID())) <= 0) {
		notification.setAttempted(true);
	}

	// FAILED, DELIVERED, DEVICE_READ and DEVICE_DELIVERED are left untouched, so a settled outcome
	// is not overwritten. Any other status of an attempted team is settled below.
	if (notification.isAttempted() && notification.getDeliveryStatus() != DeliveryStatus.FAILED
			&& notification.getDeliveryStatus() != DeliveryStatus.DELIVERED
			&& notification.getDeliveryStatus() != DeliveryStatus.DEVICE_READ
			&& notification.getDeliveryStatus() != DeliveryStatus.DEVICE_DELIVERED) {
		boolean atleastOneChildFailed = false;
		// The origin is looked up here because the lookup in the first condition is skipped by
		// short-circuit when the team was already attempted.
		Notification source = notificationRepository.getNotification(event.getOriginNotificationID());
		if (source.getDeliveryStatus() == DeliveryStatus.FAILED) {
			int nonFailedChildCount = notificationRepository.nonFailedChildCount(notification, source);
			// FAILED only when the origin child itself failed and no other child is non-failed.
			// For example, a failed origin with a count of 0 gives FAILED, a count of 1 gives
			// DELIVERED, and a non-failed origin always gives DELIVERED.
			if (nonFailedChildCount < 1) {
				atleastOneChildFailed = true;
			}
		}
		if (atleastOneChildFailed) {
			notification.setDeliveryStatus(DeliveryStatus.FAILED);
		} else {
			notification.setDeliveryStatus(DeliveryStatus.DELIVERED);
		}
	}
}

/**
 * @return - the name of this state with underscores turned into spaces, the first letter
 *         after each underscore in upper case and the other letters after the first in lower case
 */

public String getFormattedName() {

	// Starting at index 1 keeps the first character as it is. For example, CREATED_INACTIVE
	// becomes Created Inactive: each underscore turns into a space, the letter after it is
	// upper-cased, and all other letters are lower-cased. An empty or one-character name is
	// returned unchanged.
	StringBuffer buffer = new StringBuffer(getName());
	boolean isUnderscore = false;
	for (int index = 1; index < buffer.length(); index++) {
		char cursor = buffer.charAt(index);
		if (cursor == '_') {
			buffer.setCharAt(index, ' ');
			// The flag stays set across consecutive underscores. In A__B both underscores become
			// spaces and B is upper-cased.
			isUnderscore = true;
		}
		else {
			if (isUnderscore) {
				buffer.setCharAt(index, Character.toUpperCase(cursor));
				isUnderscore = false;
			}
			else {
				buffer.setCharAt(index, Character.toLowerCase(cursor));
			}
		}
	}
	return buffer.toString();
}

/**
 * Callers set PROCESSING before calling this. When a cycle is found, the DELINKED set below
 * replaces that state and no children are published.
 */
protected void generateChildren(final TeamNotification notification, final NotificationEvent event) {
	// Do check for circular reference detection here and delink the notification
	if (isToCreateCycle(notification, event)) {
		// Marking the team attempted means checkAndDelink skips the unattempted-child count for
		// it.
		notification.setAttempted(true);
		Recipient recipient = notification.getRecipient();
		logWarn(LogMessages.CIRCULAR_REFERENCE_FOUND, recipient.getNotificationTargetName());
		NotificationAuditEvent auditEvent = NotificationAuditEvent.createEvent(notification.getEventId(),
				notification.getId(), TelviRoAuditEventType.TEAM_CIRCULAR_REFERENCE);
		getAuditService().saveOrUpdateAuditEvent(auditEvent);
		notification.setState(TeamNotificationState.DELINKED);
	} else {
		// Publishing happens only when no ancestor team up to the source has the same recipient.
		notification.publish(event);
	}
}

/**
 * Walks from the parent upward and stops at a null parent or at the source notification, which is
 * not itself checked. For example, with the source, team A for recipient 5, team B for recipient 7
 * and this team for recipient 5, the walk visits B, then A, matches recipient 5 and returns true.
 */
protected boolean isToCreateCycle(final TeamNotification notification, final NotificationEvent event) { //NOPMD
	boolean toReturn = false;
	NotificationCategory category = null;
	Notification parent = notification.getParent();
	Recipient recipient = notification.getRecipient();
	// Walk up the parents until the source notification, looking for a team with the same recipient
	while (true) {
		if (parent == null || parent.getId() == notification.getSourceNotification().getId()) {
			break;
		}
		category = parent.getCategory();
		if (category == NotificationCategory.TEAM) {
			// The cast goes through the notification service because the parent is only known as a
			// Notification.
			TeamNotification parentNotification = event.getContext().getNotificationService()
					.castToTeamNotification(parent);
			final Recipient parentRecipientImpl = parentNotification.getRecipient();

			if (recipient.getId() == (parentRecipientImpl.getId())) {
				toReturn = true;
				break;
			}
		}
		parent = parent.getParent();
	}
	return toReturn;
}

/**
 * Creates an event that will occur at the next out of coverage time for this team member.
 * @param notification
 * @param event
 */
protected void createOutOfCoverageEvent(final TeamNotification notification, final NotificationEvent event) {
	// A null timeframe queues nothing, so coverage checks for this team stop here.
	CoverageTimeframe timeframe = notification.getTimeframe();
	if (timeframe != null) {
		SourceNotification root = notification.getSourceNotification();
		Date endOfNotification = root.getNotificationEndDate();
		// Both times are computed from the current moment. The next active time travels on the
		// event as its in-coverage date, which PROCESSING passes on to the children's suspend
		// event.
		Date outOfCoverageTime = timeframe.getOutOfCoverageTime(new Date(), endOfNotification);
		Date inCoverageTime = timeframe.getNextActiveTimeframe(new Date());
		// The event is queued only when the boundary falls before the source notification's end
		// date. Past that point no further checks are scheduled.
		if ((outOfCoverageTime != null) && (outOfCoverageTime.before(endOfNotification))) {
			NotificationEvent coverageEvent = new NotificationEventImpl();
			coverageEvent.setOriginNotificationID(notification.getId());
			coverageEvent.setTargetNotification(notification);
			coverageEvent.setContext(event.getContext());
			coverageEvent.setStatus(NotificationEventStatus.CHECK_COVERAGE);
			coverageEvent.setInCoverageDate(inCoverageTime);
			// The check fires one second after the boundary. A boundary at T milliseconds is
			// checked at T + 1000, so the handler runs just past the boundary rather than exactly
			// on it.
			coverageEvent.setTargetDate(new Date(outOfCoverageTime.getTime()
					+ TimeUnit.MILLISECONDS.convert(1, TimeUnit.SECONDS)));
			coverageEvent.setCompanyName(event.getCompanyName());
			event.getContext().offer(coverageEvent);
		}
	}
}

/**
 * Mirrors createOutOfCoverageEvent for the next start of coverage, but sets no in-coverage date on
 * the event.
 */
protected void createInCoverageEvent(final TeamNotification notification, final NotificationEvent event) {
	CoverageTimeframe timeframe = notification.getTimeframe();
	if (timeframe != null) {
		SourceNotification root = notification.getSourceNotification();
		Date endOfNotification = root.getNotificationEndDate();
		Date inCoverageTime = timeframe.getInCoverageTime(new Date(), endOfNotification);
		if ((inCoverageTime != null) && (inCoverageTime.before(endOfNotification))) {
			NotificationEvent coverageEvent = new NotificationEventImpl();
			coverageEvent.setOriginNotificationID(notification.getId());
			coverageEvent.setTargetNotification(notification);
			coverageEvent.setContext(event.getContext());
			coverageEvent.setStatus(NotificationEventStatus.CHECK_COVERAGE);
			coverageEvent.setTargetDate(new Date(inCoverageTime.getTime() + TimeUnit.MILLISECONDS.convert(1, TimeUnit.SECONDS)));
			coverageEvent.setCompanyName(event.getCompanyName());
			event.getContext().offer(coverageEvent);
		}
	}
}

/**
 * Sets the delivery status to RESPONDED, records the reply if there is one
 * and sends the event to the parent of the current team notification.
 * @param notification
 * @param event
 */
protected void processResponse(final TeamNotification notification, final NotificationEvent event) {
	// RESPONDED is set before the reply is read, so the status changes even when the event carries
	// no reply.
	notification.setDeliveryStatus(DeliveryStatus.RESPONDED);
	if (event.variableExists(NotificationVariable.REPLY.toString())) {
		final String reply = event.getStringValue(NotificationVariable.REPLY.toString());
		// The reply text is mapped to a contribution through the domain of the notification's
		// event. The value, the time and the contribution are then stored together.
		final Contribution defaultContribution = notification.getEvent().getDomain().getContributionForResponse(reply);
		notification.setLastResponseValue(reply);
		notification.setLastResponseReceived(new Date());
		notification.setLastResponseContribution(defaultContribution);
	}
	// The response is forwarded to the parent with its incoming status, so sendEvent adds the
	// response variables and this team's id on the way up.
	sendEvent(notification, event, notification.getParent(), event.getStatus(), 0);
}


/**
 * This is the initial state. Publishing moves to PROCESSING, suspend moves to CREATED_SUSPEND, and
 * a coverage check outside the timeframe moves to CREATED_INACTIVE.
 */
static class CREATED extends TeamNotificationState {

    public void processPublish(final TeamNotification notification, final NotificationEvent event) {
        // The state is set before generateChildren so that a cycle found there can overwrite it
        // with DELINKED.
        notification.setState(TeamNotificationState.PROCESSING);
        generateChildren(notification, event);
    }

    public void processSuspend(final TeamNotification notification, final NotificationEvent event) {
        notification.setState(TeamNotificationState.CREATED_SUSPEND);
    }

    public void processCheckCoverage(final TeamNotification notification, final NotificationEvent event) {
        final Date now = new Date();
        final CoverageTimeframe timeframe = notification.getTimeframe();
        // While the team is covered, only the next out-of-coverage check is queued and the state
        // stays CREATED.
        if (timeframe.isActive(now)) {
            createOutOfCoverageEvent(notification, event);
        } else {
            createInCoverageEvent(notification, event);
            notification.setState(TeamNotificationState.CREATED_INACTIVE);
        }
    }

    /**
     * This delivered handling is repeated in most states. Pending events stored for this
     * notification are deleted first, then the state becomes DELIVERED and the same event is
     * passed to each child.
     */
    public void processDelivered(final TeamNotification notification, final NotificationEvent event) {
        event.getContext().getNotificationService().deleteAllNotificationEvents(notification.getId());
        notification.setState(TeamNotificationState.DELIVERED);
        processChildren(notification, event);
    }
}

/**
 * State for a created team notification that is outside of its coverage timeframe.
 */
static class CREATED_INACTIVE extends TeamNotificationState {

    public void processPublish(final TeamNotification notification, final NotificationEvent event) {

        // Publishing is deferred with a flag, and the coverage check that finds the timeframe
        // active performs it.
        notification.setPublishOnActivate(true);
    }

    public void processSuspend(final TeamNotification notification, final NotificationEvent event) {
        notification.setState(TeamNotificationState.CREATED_INACTIVE_SUSPEND);
    }

    public void processCheckCoverage(final TeamNotification notification, final NotificationEvent event) {
        final Date now = new Date();

        final CoverageTimeframe timeframe = notification.getTimeframe();
        // On entering coverage, the state goes to PROCESSING with children published if a publish
        // was deferred, otherwise back to CREATED. The flag is cleared only after
        // generateChildren.
        if (timeframe.isActive(now)) {
            // Create an out of coverage event.
            createOutOfCoverageEvent(notification, event);
            // Change state.
            if (notification.isPublishOnActivate()) {
                notification.setState(TeamNotificationState.PROCESSING);
                generateChildren(notification, event);
                notification.setPublishOnActivate(false);
            } else {
                notification.setState(TeamNotificationState.CREATED);
            }
        } else {
            createInCoverageEvent(notification, event);
        }
    }

    public void processDelivered(final TeamNotification notification, final NotificationEvent event) {
        event.getContext().getNotificationService().deleteAllNotificationEvents(notification.getId());
        notification.setState(TeamNotificationState.DELIVERED);
        processChildren(notification, event);
    }
}

/**
 * State for a created team notification that is suspended and outside of its coverage timeframe.
 */
static class CREATED_INACTIVE_SUSPEND extends TeamNotificationState {

    /**
     *  Setting publish on activate to true anyway.
     */
    public void processPublish(final TeamNotification notification, final NotificationEvent event) {

        // The flag is read when the notification activates, by CREATED_INACTIVE on a coverage
        // check or by SUSPENDED on resume.
        notification.setPublishOnActivate(true);
    }

    public void processCheckCoverage(final TeamNotification notification, final NotificationEvent event) {
        final Date now = new Date();

        if (notification.getTimeframe().isActive(now)) {
            createOutOfCoverageEvent(notification, event);
            // When coverage returns while the notification is still suspended, the state moves to
            // CREATED_SUSPEND and the publish flag is left as it is.
            notification.setState(TeamNotificationState.CREATED_SUSPEND);
        } else {
            createInCoverageEvent(notification, event);
        }
    }

    /**
     * On resume the notification proceeds to the created inactive state.
     */
    public void processResume(final TeamNotification notification, final NotificationEvent event) {
        notification.setState(CREATED_INACTIVE);
    }

    public void processDelivered(final TeamNotification notification, final NotificationEvent event) {
        event.getContext().getNotificationService().deleteAllNotificationEvents(notification.getId());
        notification.setState(TeamNotificationState.DELIVERED);
        processChildren(notification, event);
    }
}

/**
 * State for a created team notification that is suspended.
 */
static class CREATED_SUSPEND extends TeamNotificationState {

    public void processCheckCoverage(final TeamNotification notification, final NotificationEvent event) {
        final Date now = new Date();

        final CoverageTimeframe timeframe = notification.getTimeframe();
        if (timeframe.isActive(now)) {
            createOutOfCoverageEvent(notification, event);
        } else {
            createInCoverageEvent(notification, event);
            // Losing coverage while suspended moves to INACTIVE_SUSPEND, from which resume leads
            // to INACTIVE.
            notification.setState(TeamNotificationState.INACTIVE_SUSPEND);
        }
    }

    /**
     * Children are resumed with the incoming event before the state becomes PROCESSING. An
     * escalation recorded while suspended runs now, and its flag is cleared.
     */
    public void processResume(final TeamNotification notification, final NotificationEvent event) {
        processChildren(notification, event);
        notification.setState(TeamNotificationState.PROCESSING);
        if (notification.isEscalateOnActivate()) {
            notification.escalateMemberNotifications(event);
            notification.setEscalateOnActivate(false);
        }
    }

    public void processEscalate(final TeamNotification notification, final NotificationEvent event) {
        // Escalation is only recorded while suspended, and processResume acts on it.
        notification.setEscalateOnActivate(true);
    }

    public void processDeliveryFailure(final TeamNotification notification, final NotificationEvent event) {
        // This child-outcome handling is shared by the suspended, inactive and processing states.
        // The team's own status is settled first, then the child's event is forwarded to the
        // parent.
        checkAndDelink(notification, event);
        sendEvent(notification, event, notification.getParent(), event.getStatus(), 0);
    }

    public void processReceivedResponse(final TeamNotification notification, final NotificationEvent event) {
        processResponse(notification, event);
    }

    public void processSuccessfulDelivery(final TeamNotification notification, final NotificationEvent event) {
        checkAndDelink(notification, event);
        sendEvent(notification, event, notification.getParent(), event.getStatus(), 0);
    }

    public void processDelivered(final TeamNotification notification, final NotificationEvent event) {
        event.getContext().getNotificationService().deleteAllNotificationEvents(notification.getId());
        notification.setState(TeamNotificationState.DELIVERED);
        processChildren(notification, event);
    }
}

/**
 * processRequeue checks for this instance and refuses to requeue, recording an audit event
 * instead.
 */
static class DELINKED extends TeamNotificationState {

    // No overrides for the de-linked state; events fall back to the default handling.
}

static class DELIVERED extends TeamNotificationState {

    /**
     * A repeated delivered event only logs, so children are not processed a second time.
     */
    public void processDelivered(final TeamNotification notification, final NotificationEvent event) {
        logDebug(LogMessages.ALREADY_DELIVERED);
    }
}

/**
 * State of the team notification when it is inactive outside of coverage timeframe.
 */
static class INACTIVE extends TeamNotificationState {

    /**
     * Escalation is deferred while out of coverage and run by the coverage check that brings the
     * team back.
     */
    public void processEscalate(final TeamNotification notification, final NotificationEvent event) {
        notification.setEscalateOnActivate(true);
    }

    public void processCheckCoverage(final TeamNotification notification, final NotificationEvent event) {
        final Date now = new Date();
        final CoverageTimeframe timeframe = notification.getTimeframe();
        if (timeframe.isActive(now)) {
            createOutOfCoverageEvent(notification, event);
            // On regaining coverage, children get a newly built RESUME event rather than the
            // coverage event. The team then returns to PROCESSING and runs any escalation deferred
            // while inactive.
            final NotificationEvent sendEvent = event.getContext().getNotificationFactory().createNotificationEvent(notification,
                    notification, event.getContext(), NotificationEventStatus.RESUME, new Date());
            processChildren(notification, sendEvent);
            notification.setState(TeamNotificationState.PROCESSING);
            if (notification.isEscalateOnActivate()) {
                notification.escalateMemberNotifications(event);
                notification.setEscalateOnActivate(false);
            }
        } else {
            createInCoverageEvent(notification, event);
        }
    }

    /**
     * A suspend while out of coverage moves to INACTIVE_SUSPEND, and nothing is sent to children.
     */
    public void processSuspend(final TeamNotification notification, final NotificationEvent event) {
        notification.setState(TeamNotificationState.INACTIVE_SUSPEND);
    }

    public void processDeliveryFailure(final TeamNotification notification, final NotificationEvent event) {
        checkAndDelink(notification, event);
        sendEvent(notification, event, notification.getParent(), event.getStatus(), 0);
    }

    public void processReceivedResponse(final TeamNotification notification, final NotificationEvent event) {
        processResponse(notification, event);
    }

    public void processSuccessfulDelivery(final TeamNotification notification, final NotificationEvent event) {
        checkAndDelink(notification, event);
        sendEvent(notification, event, notification.getParent(), event.getStatus(), 0);
    }

    public void processDelivered(final TeamNotification notification, final NotificationEvent event) {
        event.getContext().getNotificationService().deleteAllNotificationEvents(notification.getId());
        notification.setState(TeamNotificationState.DELIVERED);
        processChildren(notification, event);
    }
}

static class INACTIVE_SUSPEND extends TeamNotificationState {

    public void processEscalate(final TeamNotification notification, final NotificationEvent event) {
        notification.setEscalateOnActivate(true);
    }

    public void processResume(final TeamNotification notification, final NotificationEvent event) {
        // Resuming while still out of coverage leaves the team INACTIVE without touching the
        // children. INACTIVE's coverage check later sends them RESUME.
        notification.setState(TeamNotificationState.INACTIVE);
    }

    public void processCheckCoverage(final TeamNotification notification, final NotificationEvent event) {
        final Date now = new Date();
        final CoverageTimeframe timeframe = notification.getTimeframe();
        if (timeframe.isActive(now)) {
            createOutOfCoverageEvent(notification, event);
            // Coverage returning while suspended moves to SUSPENDED, and any escalation flag is
            // kept.
            notification.setState(TeamNotificationState.SUSPENDED);
        } else {
            createInCoverageEvent(notification, event);
        }
    }

    public void processDeliveryFailure(final TeamNotification notification, final NotificationEvent event) {
        checkAndDelink(notification, event);
        sendEvent(notification, event, notification.getParent(), event.getStatus(), 0);
    }

    public void processReceivedResponse(final TeamNotification notification, final NotificationEvent event) {
        processResponse(notification, event);
    }

    public void processSuccessfulDelivery(final TeamNotification notification, final NotificationEvent event) {
        checkAndDelink(notification, event);
        sendEvent(notification, event, notification.getParent(), event.getStatus(), 0);
    }

    public void processDelivered(final TeamNotification notification, final NotificationEvent event) {
        event.getContext().getNotificationService().deleteAllNotificationEvents(notification.getId());
        notification.setState(TeamNotificationState.DELIVERED);
        processChildren(notification, event);
    }
}

/**
 * Active state after children are published. Escalation passes straight to the members, and loss
 * of coverage or a suspend is passed on to the children.
 */
static class PROCESSING extends TeamNotificationState {

    public void processEscalate(final TeamNotification notification, final NotificationEvent event) {
        notification.escalateMemberNotifications(event);
    }

    public void processCheckCoverage(final TeamNotification notification, final NotificationEvent event) {
        final Date now = new Date();
        final CoverageTimeframe timeframe = notification.getTimeframe();
        if (timeframe.isActive(now)) {
            createOutOfCoverageEvent(notification, event);
        } else {
            // Out of coverage, the team queues its next in-coverage check and becomes INACTIVE. It
            // then suspends each child with a new SUSPEND event that carries the in-coverage date
            // set on the incoming check event.
            createInCoverageEvent(notification, event);
            notification.setState(TeamNotificationState.INACTIVE);

            final NotificationEvent suspendEvent = event.getContext().getNotificationFactory()
                    .createNotificationEvent(notification, notification, event.getContext(), NotificationEventStatus.SUSPEND, new Date());
            suspendEvent.setInCoverageDate(event.getInCoverageDate());
            processChildren(notification, suspendEvent);
        }
    }

    public void processSuspend(final TeamNotification notification, final NotificationEvent event) {
        // Unlike the created states, a suspend here reaches the children, which receive the
        // incoming event itself.
        notification.setState(TeamNotificationState.SUSPENDED);
        processChildren(notification, event);
    }

    public void processDeliveryFailure(final TeamNotification notification, final NotificationEvent event) {
        checkAndDelink(notification, event);
        sendEvent(notification, event, notification.getParent(), event.getStatus(), 0);
    }

    public void processReceivedResponse(final TeamNotification notification, final NotificationEvent event) {
        processResponse(notification, event);
    }

    public void processSuccessfulDelivery(final TeamNotification notification, final NotificationEvent event) {
        checkAndDelink(notification, event);
        sendEvent(notification, event, notification.getParent(), event.getStatus(), 0);
    }

    public void processDelivered(final TeamNotification notification, final NotificationEvent event) {
        event.getContext().getNotificationService().deleteAllNotificationEvents(notification.getId());
        notification.setState(TeamNotificationState.DELIVERED);
        processChildren(notification, event);
    }
}

static class RECIPIENT_DELETED extends TeamNotificationState {

    // No overrides for a deleted recipient; events fall back to the default handling.
}

/**
 * Suspended after creation. Resume publishes if a publish arrived while suspended, otherwise it
 * returns to CREATED. Loss of coverage moves to CREATED_INACTIVE_SUSPEND.
 */
static class SUSPENDED extends TeamNotificationState {

    public void processCheckCoverage(final TeamNotification notification, final NotificationEvent event) {
        final Date now = new Date();
        final CoverageTimeframe timeframe = notification.getTimeframe();
        if (timeframe.isActive(now)) {
            createOutOfCoverageEvent(notification, event);
        } else {
            createInCoverageEvent(notification, event);
            notification.setState(TeamNotificationState.CREATED_INACTIVE_SUSPEND);
        }

    }

    public void processResume(final TeamNotification notification, final NotificationEvent event) {
        if (notification.isPublishOnActivate()) {
            notification.setState(TeamNotificationState.PROCESSING);
            generateChildren(notification, event);
            notification.setPublishOnActivate(false);
        } else {
            notification.setState(TeamNotificationState.CREATED);
        }
    }

    public void processPublish(final TeamNotification notification, final NotificationEvent event) {
        notification.setPublishOnActivate(true);
    }

    public void processDelivered(final TeamNotification notification, final NotificationEvent event) {
        event.getContext().getNotificationService().deleteAllNotificationEvents(notification.getId());
        notification.setState(TeamNotificationState.DELIVERED);
        processChildren(notification, event);
    }
}
}
