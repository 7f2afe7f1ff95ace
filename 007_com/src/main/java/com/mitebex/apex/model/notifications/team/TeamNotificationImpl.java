/*
 * Fans a team notification out to the team's members and then drives timed escalation through
 * them. publish reads the team's notifiable members and expands each person into actual
 * recipients. It creates one child notification per member through the notification factory and
 * posts the ids of the children due now in batched ProcessNotificationEventMessages. Children with
 * a positive escalation delay are kept in two parallel lists, escalationNotifications and
 * escalationDelays, and a future ESCALATE event carrying a list index is queued.
 * escalateMemberNotifications reads that index back, publishes the next run of held children and
 * queues the following event until the lists are exhausted.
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
import com.mitebex.apex.model.Person;
import com.mitebex.apex.model.Recipient;
import com.mitebex.apex.model.RecipientCategory;
import com.mitebex.apex.model.Team;
import com.mitebex.apex.model.TeamEscalation;
import com.mitebex.apex.model.TeamEscalationType;
import com.mitebex.apex.model.notifications.Notification;
import com.mitebex.apex.model.notifications.NotificationCategory;
import com.mitebex.apex.model.notifications.NotificationEvent;
import com.mitebex.apex.model.notifications.NotificationEventImpl;
import com.mitebex.apex.model.notifications.NotificationEventStatus;
import com.mitebex.apex.model.notifications.RecipientNotification;
import com.mitebex.apex.model.notifications.RecipientNotificationImpl;
import com.mitebex.apex.model.notifications.group.GroupNotification;
import com.mitebex.apex.model.notifications.person.PersonNotification;
import com.mitebex.apex.model.notifications.source.SourceNotification;
import com.mitebex.apex.model.time.CoverageTimeframe;
import com.mitebex.foundation.log.ExceptionLogging;
import com.mitebex.foundation.utility.StringUtility;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.aspectj.lang.JoinPoint;
import org.aspectj.runtime.reflect.Factory;
import org.hibernate.proxy.HibernateProxy;
import org.springframework.beans.factory.annotation.Configurable;
import org.springframework.beans.factory.aspectj.AnnotationBeanConfigurerAspect;

/**
 * Spring applies the bean definition named here to each new instance; the constructor triggers
 * that itself through AnnotationBeanConfigurerAspect, so the definition's dependencies are applied
 * by the end of construction.
 */
@Configurable("teamNotification")
public class TeamNotificationImpl extends RecipientNotificationImpl implements
        TeamNotification
{
    /**
     * Current state object. process dispatches every event to one of its handler methods, so what
     * an event does depends on which state is held. getState throws rather than return null, while
     * isActiveState and isCompleted read this field directly.
     */
    private TeamNotificationState state;
    /**
     * Passed unchanged to every child the factory creates, for group, team, person and device
     * members alike.
     */
    private boolean useEmergencyDevice;
    /**
     * Used only when creating child team notifications for nested TEAM or DYNAMIC_TEAM members.
     */
    private CoverageTimeframe timeframe;
    /**
     * Children under escalation tracking, in creation order; entry i pairs with entry i of
     * escalationDelays. The index carried by an ESCALATE event points into this list.
     */
    private List<RecipientNotification> escalationNotifications;
    /**
     * Delay in minutes of each tracked child, parallel to escalationNotifications. A child's
     * escalation level is its own delay plus the sum of every delay stored before it in this list.
     */
    private List<Integer> escalationDelays;
    /**
     * Both activation flags start false and are only stored and exposed here.
     */
    private boolean publishOnActivate = false;
    private boolean escalateOnActivate = false;

    /*
     * The maximum number of recipient notification ids that will be included in one
     * ProcessNotificationEventMessage.
     */
    private final int  NOTIFICATION_BATCH_SIZE = 32;
    /*
     * The number of created notifications collected while iterating the members
     * before they are handed on as messages.
     */
    private final int RECIPIENT_BATCH_SIZE = 20;

    /**
     * AspectJ join-point descriptors handed to ExceptionLogging before a caught exception is
     * handled: the first in getPersonReplacements, the second in escalateNotification.
     */
    private final static JoinPoint.EnclosingStaticPart ajc$tjp_0;
    private final static JoinPoint.EnclosingStaticPart ajc$tjp_1;
    private final static JoinPoint.EnclosingStaticPart ajc$tjp_2;

    /**
     * Built once at class initialization. Index 0 is the custom-field key that carries an
     * escalation index on ESCALATE events, index 1 separates names in the replacement audit
     * message, and indexes 2 and 3 feed the join-point factory.
     */
    private final static String STRINGS[];

    /**
     * Runs once when the class is initialized. Any Throwable, checked or not, is passed on through
     * rethrow, so a failure here stops the class from initializing and no instance can be made.
     */
    static
    {
        try
        {
            STRINGS = new String[] {
                    decryptToString(decryptToChars("")),
                    decryptToString(decryptToChars("")),
                    decryptToString(decryptToChars("")),
                    decryptToString(decryptToChars("")) };

            // The factory is bound to the class loaded by name from STRINGS[2]; each descriptor
            // below is made from it.
            Factory factory = new Factory(STRINGS[3], Class.forName(STRINGS[2]));

            ajc$tjp_0 = factory.makeESJP(decryptToString(decryptToChars("")),
                    factory.makeMethodSig("", decryptToString(decryptToChars("")), STRINGS[2],
                            decryptToString(decryptToChars("")), decryptToString(decryptToChars("")), "",
                            decryptToString(decryptToChars(""))), 402);
            ajc$tjp_1 = factory.makeESJP(decryptToString(decryptToChars("")),
                    factory.makeMethodSig("", decryptToString(decryptToChars("")), STRINGS[2],
                            decryptToString(decryptToChars("")), decryptToString(decryptToChars("")), "",
                            decryptToString(decryptToChars(""))), 851);
            ajc$tjp_2 = factory.makeESJP(decryptToString(decryptToChars("")),
                    factory.makeMethodSig(decryptToString(decryptToChars("")),
                            decryptToString(decryptToChars("")), STRINGS[2], "", "", "",
                            decryptToString(decryptToChars(""))), 65);
        }
        catch (java.lang.Throwable ex)
        {
            throw rethrow(ex);
        }
    }

    /**
     * Creates the list on first access, so callers always get a live list they can append to.
     * createNotificationForMembers and escalateMemberNotifications change it in place through the
     * returned reference.
     */
    @Override
    public List<Integer> getEscalationDelays()
    {
        if (null == escalationDelays)
        {
            escalationDelays = new ArrayList<Integer>();
        }
        return escalationDelays;
    }

    /**
     * Replaces the list outright. Passing null is allowed, because the getter creates a new empty
     * list on the next access.
     */
    public void setEscalationDelays(List<Integer> escalationDelays)
    {
        this.escalationDelays = escalationDelays;
    }

    /**
     * Created on first access like the delays list. createNotificationForMembers appends to the
     * returned list, generateProcessNotificationEventMessage tests membership in it, and
     * escalateMemberNotifications removes, indexes and clears it.
     */
    @Override
    public List<RecipientNotification> getEscalationNotifications()
    {
        if (null == escalationNotifications)
        {
            escalationNotifications = new ArrayList<RecipientNotification>();
        }
        return escalationNotifications;
    }

    @Override
    public void setEscalationNotifications(
            List<RecipientNotification> escalationNotifications)
    {
        this.escalationNotifications = escalationNotifications;
    }

    @Override
    public CoverageTimeframe getTimeframe()
    {
        return timeframe;
    }

    @Override
    public void setTimeframe(CoverageTimeframe timeframe)
    {
        this.timeframe = timeframe;
    }

    /**
     * A new notification starts in CREATED, in the TEAM category, active, not yet attempted and
     * with emergency devices off. configureBean is called last, so Spring's configuration runs
     * after these defaults are set.
     */
    public TeamNotificationImpl()
    {
        setState(TeamNotificationState.CREATED);
        setCategory(NotificationCategory.TEAM);
        setUseEmergencyDevice(false);
        setActive(true);
        setAttempted(false);
        AnnotationBeanConfigurerAspect.aspectOf()
                .configureBean(this);
    }

    /**
     * Only delegates to the superclass. populateEscalations reads the escalation override from
     * this value, and every factory call passes it as the child's source.
     */
    @Override
    public SourceNotification getSourceNotification()
    {
        return super.getSourceNotification();
    }

    @Override
    public void setState(TeamNotificationState state)
    {
        this.state = state;
    }
    
    /**
     * Throws TelviRoUninitializedException when the state is unset, so getStatus, process and
     * isTerminated fail on a missing state instead of dispatching on null.
     */
    public TeamNotificationState getState()
    {
        if (state == null)
        {
            throw new TelviRoUninitializedException(
                    logString(LogMessages.UNINI_STATE));
        }
        return state;
    }

    @Override
    public String getStatus()
    {
        // Built from getState, so it throws in the same case as getState.
        return getState().getFormattedName();
    }

    /**
     * Flattens the children one level. A person child contributes its own worker notifications,
     * and any other child is added as it is. The HashSet keeps only one copy of a notification
     * reached twice.
     */
    @Override
    public Collection<RecipientNotification> getWorkerNotifications()
    {
        Collection<RecipientNotification> notifications = new HashSet<RecipientNotification>();

        for (Notification notification : getChildren())
        {
            if (notification.isPersonNotification())
            {
                notifications.addAll(((PersonNotification) notification).getWorkerNotifications());
            }
            else
            {
                notifications.add((RecipientNotification) notification);
            }
        }

        return notifications;
    }

    /**
     * Synchronized, so events for one instance are handled one at a time and the state read and
     * the state handler's work never interleave with another event's.
     */
    @Override
    public synchronized void process(NotificationEvent event)
    {
        // A deleted team recipient overrides whatever event arrived: the event is swapped for a
        // DELINKED one. Once the state already is DELINKED, further events are dropped without
        // reaching the state object.
        if (getRecipient().getIsDeleted())
        {
            if (getState() == TeamNotificationState.DELINKED)
            {
                // Ignore it, we are delinked already
                return;
            }

            this.logWarn(LogMessages.RECIPIENT_DELETED_EVENT_IGNORED, getId(),
                    event.getStatus());

            // This teamNotification is from a deleted recipient, so the event is replaced
            // by a DELINKED event for the state machine.
            NotificationEvent delinkEvent = new NotificationEventImpl();

            // The substitute copies context and company name from the original event so it is
            // handled in the same environment; its origin and target are this notification.
            delinkEvent.setContext(event.getContext());
            delinkEvent.setOriginNotificationID(this.getId());
            delinkEvent.setTargetNotification(this);
            delinkEvent.setStatus(NotificationEventStatus.DELINKED);
            delinkEvent.setCompanyName(event.getCompanyName());
            event = delinkEvent;
        }
        else
        {
            logDebug(LogMessages.PROCESS_EVENT, getRecipient().getTargetName(), getId(),
                    getState(), event.getStatus());
        }

        // send the event to the right state:
        switch (event.getStatus())
        {
        case PUBLISH:
            getState().processPublish(this, event);
            // Attempts are counted only for PUBLISH, and only after the state handler returns; if
            // the handler throws, the count is left unchanged.
            increaseAttemptsMade();
            break;
        case DELIVERY_FAILURE:
            getState().processDeliveryFailure(this, event);
            break;
        case SUCCESSFUL_DELIVERY:
            getState().processSuccessfulDelivery(this, event);
            break;
        case DELIVERED:
            getState().processDelivered(this, event);
            break;
        case RECEIVED_RESPONSE:
            getState().processReceivedResponse(this, event);
            break;
        case SUSPEND:
            getState().processSuspend(this, event);
            break;
        case ESCALATE:
            getState().processEscalate(this, event);
            break;
        case RESUME:
            getState().processResume(this, event);
            break;
        case CHECK_COVERAGE:
            getState().processCheckCoverage(this, event);
            break;
        case REQUEUE:
            getState().processRequeue(this, event);
            break;
        case DELINKED:
            getState().processDelinked(this, event);
            break;
        // Any status not listed above goes to processDefault.
        default:
            getState().processDefault(this, event);
            break;
        }

        logDebug(LogMessages.PROCESS_EVENT_COMPLETE);
    }

    /**
     * Fills tes with one step per escalation entry, either copied from the team's escalation list
     * or built from the source notification's override, and reports whether the delays add up to
     * more than zero. Example: team delays 0,0 add two zero steps and return false, so no child is
     * tracked and every member is published at once. Delays 0,5,10 total 15 and return true.
     * Either way the steps still give each child its escalation type and its delay in the plan
     * audit.
     */
    private boolean populateEscalations(List<TeamEscalation> tes)
    {
        int delayTotal = 0;
        // publish calls this only after checking that the recipient category is TEAM, so the cast
        // holds there.
        Team team = (Team) getTeam();

        if (StringUtility.isEmptyString(getSourceNotification()
                .getEscalationOverride()))
        {
            for (TeamEscalation te : team.getEscalationList())
            {
                // Copies keep the team's own entries out of tes.
                TeamEscalation temp = new TeamEscalation(te.getDelay(),
                        te.getType());
                tes.add(temp);
                delayTotal += te.getDelay();
            }
        }
        else
        {
            // An override, when present, replaces the team's list completely. Its intervals carry
            // no type, so every step gets TeamEscalationType.None.
            EscalationSchedule es = new EscalationSchedule();
            es.setTimeIntervals(getSourceNotification()
                    .getEscalationOverride());

            for (Integer t : es.getTimeIntervals())
            {
                tes.add(new TeamEscalation(t, TeamEscalationType.None));
                delayTotal += t;
            }
        }

        if (delayTotal <= 0)
        {
            return false;
        }

        return true;
    }

    /**
     * Always returns null; children are handed on through posted messages and, for held members,
     * through the escalation lists. Order matters: the steps must be in tes and round-robin
     * rotation applied before the member loop, which assigns steps by member position.
     */
    @Override
    public Set<Notification> publish(NotificationEvent event)
    {

        logDebug(LogMessages.PUBLISH);
        // Stamped before any child is created.
        setFirstScheduled(new Date());

        List<GroupableRecipient> members;

        // These are the recipients that we are actually going to send out this event notification too
        List<RecipientNotification> notifications = new ArrayList<RecipientNotification>();
        List<TeamEscalation> tes = new ArrayList<TeamEscalation>();

        // Get the recipients for this team based on this event.

        ContactableTeam ct = getTeam();
        boolean processedRecipients = false;
        boolean successfulEscalationConfig = false;
        // Members are fetched for this event and this notification's id. For a round-robin team
        // the list then goes to the notification service's rotation before the loop, so any
        // reordering there changes which member gets which escalation step.
        members = ct.getNotifiableMembers(getEventId(), getId());

        // grab the escalations of this team
        if (ct.getCategory() == RecipientCategory.TEAM)
        {
            // Only plain TEAM recipients get escalation steps. For other team categories tes stays
            // empty and successfulEscalationConfig stays false, so every member gets a zero-delay
            // None step and nothing is tracked.
            Team team = (Team) getTeam();
            successfulEscalationConfig = populateEscalations(tes);
            if (team.isRoundRobin())
            {
                event.getContext().getNotificationService().rotateEventBasedRoundRobinTeams(team, members);
            }
        }

        // A one-element array lets createNotificationForMembers write back the escalation-list
        // index of the first child with a positive delay; -1 means no child is held back.
        int[] lastEscalationIndex = new int[] { -1 };
        // Counts positions in members, not in the expanded lists. All replacements of one person
        // share that person's step, and positions past the end of tes reuse the last step.
        int memberEscalationLevel = 0;
        for (GroupableRecipient member : members)
        {
            List<GroupableRecipient> processedMembers = new ArrayList<GroupableRecipient>();
            // A person is replaced by the actual recipients for the current time. An empty result,
            // as after a circular replacement chain, contributes no child.
            if (member.getCategory() == RecipientCategory.PERSON)
            {
                processedMembers.addAll(getPersonReplacements((Person) member));
            }
            else
            {
                processedMembers.add(member);
            }

            notifications
                    .addAll(createNotificationForMembers(event, processedMembers,
                            calculateTeamEscalation(tes, memberEscalationLevel++), lastEscalationIndex, successfulEscalationConfig));

            // Children are posted and the buffer cleared each time at least 20 have gathered. One
            // person expanding to many replacements can therefore push a single flush well above
            // 20.
            if (notifications.size() >= RECIPIENT_BATCH_SIZE)
            {
            	processedRecipients = generateProcessNotificationEventMessage(notifications, event);
            	notifications.clear();
            }
        }

        // Leftovers are posted here. The TEAM_NO_MEMBERS audit is written only when no leftover
        // exists and the most recent flush posted nothing, because processedRecipients holds only
        // the result of the last flush.
        if (notifications.size() > 0)
    	{
            processedRecipients = generateProcessNotificationEventMessage(notifications, event);
    		notifications.clear();
    	}
        // Are there any members that were created?
        else if (!processedRecipients)
        {
            NotificationAuditEvent delinkEvent = NotificationAuditEvent
                    .createEvent(getEventId(), this.getId(), TelviRoAuditEventType.TEAM_NO_MEMBERS);
            getAuditService().saveOrUpdateAuditEvent(delinkEvent);
        }

        logDebug(LogMessages.PUBLISH_COMPLETE);

        // Schedules the first ESCALATE event with the delay of the first held child. Example:
        // delays 0,5,10 leave lastEscalationIndex at 1, so an event carrying index 1 is queued 5
        // minutes ahead.
        if (lastEscalationIndex[0] != -1)
        {
            // Flush pending work before queueing the first escalation
            event.getContext().getNotificationService().flush();
            addEscalatedEvent(getEscalationDelays().get(lastEscalationIndex[0]), event, lastEscalationIndex[0]);
            // Create the escalation delay
        }
                       
        return null;
    }

    /**
     * Picks the step for a member position. An index inside tes returns that entry, an index past
     * the end reuses the last entry, and an empty tes gives a new zero-delay None step. Example:
     * with delays 0,5, every member from the second on gets the 5-minute step. Because the levels
     * accumulate, that adds 5 more minutes for each further member.
     */
    private TeamEscalation calculateTeamEscalation(List<TeamEscalation> tes,
            int index)
    {
        TeamEscalation te = new TeamEscalation(0, TeamEscalationType.None);

        if (!tes.isEmpty())
        {
            if (tes.size() > index)
            {
                te = tes.get(index);
            }
            else
            {
                te = tes.get(tes.size() - 1);
            }
        }

        return te;
    }

    /**
     * Returns who should really be notified for this person at the current time, according to
     * getActualRecipients. A fresh processed set is passed on every call.
     */
    private Set<Person> getPersonReplacements(Person member)
    {
        // make sure we only put this member into the member list once.
        Set<Person> members = null;
        Set<Person> processed = new HashSet<Person>();

        try
        {
            members = member.getActualRecipients(new Date(), processed);

            // Record in the audit trail that we replaced the recipient.
            if (members.size() > 0
                    && members.iterator().next().getId() != member.getId())
            {
                // Create a audit trail that the recipient was selected but was overridden by a replacement
                NotificationAuditEvent replacedEvent = NotificationAuditEvent
                        .createEvent(getEventId(), this.getId(),
                                TelviRoAuditEventType.REPLACEMENT);
                // A replacement is detected when the first returned person's id differs from the
                // member's id. The audit names the replaced member as its recipient and lists the
                // replacement names in its message.
                replacedEvent.setRecipientId(member.getId());

                StringBuilder collectMessage = new StringBuilder();
                for (Person p : members)
                {
                    // Setting a replacement on each returned person makes getReplacement non-null,
                    // which createPersonNotification checks to mark the child as a replacement
                    // notification.
                    p.setReplacement(p);
                    collectMessage.append(p.getDisplayName())
                            .append(STRINGS[1]);
                }

                // The final two characters of the joined names are cut off before the message is
                // saved.
                replacedEvent.setAuditMessage(collectMessage.substring(0,
                        collectMessage.length() - 2));
                getAuditService().saveOrUpdateAuditEvent(replacedEvent);
            }
        }
        catch (TelviRoCircularReferenceException e)
        {
            // The circular reference goes to ExceptionLogging with the first join-point
            // descriptor, and is then audited against the member and logged.
            ExceptionLogging.aspectOf()
                    .ajc$before$com_mitebex_foundation_log_ExceptionLogging$1$23f96d85(e, ajc$tjp_0);

            // somebody has a replacement list that looks recursive, so create a notification audit history entry. this person cannot be notified since we
            // have no idea who to put the notification into the event queue.
            NotificationAuditEvent audit = NotificationAuditEvent
                    .createEvent(getEventId(), this.getId(),
                            TelviRoAuditEventType.REPLACEMENT_CIRCULAR_REFERENCE);
            audit.setRecipientId(member.getId());
            getAuditService().saveOrUpdateAuditEvent(audit);
            logWarn(LogMessages.REPLACEMENT_CIRCULAR_REFERENCE,
                    member.getNotificationTargetName());

            // An empty set means this person gets no child notification at all; publish carries on
            // with the other members.
            return new HashSet<Person>();
        }

        return members;
    }

	/**
	 * Posts ProcessNotificationEventMessages for the given notifications in batches.
	 * Returns whether any message was posted.
	 */
	public boolean generateProcessNotificationEventMessage(List<RecipientNotification> recipientNotifications, NotificationEvent event) {
		// Holds the ids for the message being built. Because it is a Set, an id that appears twice
		// in one batch is sent only once.
		final Set<Long> childNotificationIds = new HashSet<Long>();

		boolean processedRecipients = false;

		for (RecipientNotification recipientNotification : recipientNotifications)
		{
			// Members held back for a later escalation are left out here; they are
			// published when their escalation fires.
			if ( getEscalationNotifications().contains(recipientNotification) == false || 
			     recipientNotification.getEscalationLevel() == 0)
			{
				// Example: tracked children with levels 0, 5 and 15 put only the first id in a
				// message. Untracked children, as created when the steps have no positive total,
				// always go in.
				childNotificationIds.add(recipientNotification.getId());
			}

			// The size is checked after every element, so a message never holds more than 32 ids.
			// Example: 40 included ids give one message of 32 as soon as the 32nd is added, and a
			// final message of 8 after the loop.
			if (childNotificationIds.size() >= NOTIFICATION_BATCH_SIZE)
			{
				processedRecipients = true;
				
				final ProcessNotificationEventMessage pnMessage = new ProcessNotificationEventMessage();

				// The Set<Long> has the correct type; so basically addAll won't fail
				@SuppressWarnings("unchecked")
				final Collection<Long> nonConstTargetNotificationIds = (Collection<Long>) pnMessage.getTargetNotificationIds();
				nonConstTargetNotificationIds.addAll(childNotificationIds);

				pnMessage.setEventId(getEventId());
				pnMessage.setOriginNotificationId(getId());
				pnMessage.setStatus(NotificationEventStatus.PUBLISH);
				// The company name comes from the notification that completed the batch, through
				// its event's domain organization.
				pnMessage.setCompanyName(recipientNotification.getEvent().getDomain().getOrganization().getName());
				pnMessage.setIsImmediatePost(true);

				// Posted through the node component context of the event being published. The ids
				// are then cleared so the next batch starts empty.
				event.getContext().getNodeComponentContext().post(pnMessage);

				childNotificationIds.clear();
			}
			
		}
		
		// Post whatever is left of the last batch
		if (childNotificationIds.size() > 0)
		{					
			processedRecipients = true;
			
			final ProcessNotificationEventMessage pnMessage = new ProcessNotificationEventMessage();

			// The Set<Long> has the correct type; so basically addAll won't fail
			@SuppressWarnings("unchecked")
			final Collection<Long> nonConstTargetNotificationIds = (Collection<Long>) pnMessage.getTargetNotificationIds();
			nonConstTargetNotificationIds.addAll(childNotificationIds);

			pnMessage.setEventId(getEventId());
			pnMessage.setOriginNotificationId(getId());
			pnMessage.setStatus(NotificationEventStatus.PUBLISH);
			// The final batch takes its company name from the last element of the input list,
			// whether or not that element's id was included.
			pnMessage.setCompanyName(recipientNotifications.get(recipientNotifications.size() - 1).getEvent().getDomain()
					.getOrganization().getName());
			pnMessage.setIsImmediatePost(true);

			event.getContext().getNodeComponentContext().post(pnMessage);

			childNotificationIds.clear();
		}

		// True when this call posted at least one message. False when every notification was held
		// back or the list was empty.
		return processedRecipients;
	}


    @Override
    public boolean isUseEmergencyDevice()
    {
        return useEmergencyDevice;
    }

    @Override
    public void setUseEmergencyDevice(boolean useEmergencyDevice)
    {
        this.useEmergencyDevice = useEmergencyDevice;
    }

    /**
     * Queues an ESCALATE event aimed at this notification, due delay minutes from now, with
     * delayindex stored under the STRINGS[0] custom field. escalateMemberNotifications reads that
     * value back as the position to resume from. Example: a delay of 5 sets the target date 300000
     * ms after the current time.
     */
    private void addEscalatedEvent(int delay, NotificationEvent event,
            int delayindex)
    {
        NotificationEvent escalation = new NotificationEventImpl();

        escalation.setOriginNotificationID(this.getId());
        escalation.setTargetNotification(this);
        escalation.setContext(event.getContext());
        escalation.setStatus(NotificationEventStatus.ESCALATE);
        escalation.setCompanyName(event.getCompanyName());

        // Save the index in the custom field
        escalation.setCustomField(STRINGS[0],
                delayindex);

        // This will cause this event to run some time in the future.  Specifically the amount of delay time.
        // The time doesn't have to be exact, just in the future.
        long futureDelay = System.currentTimeMillis() + (delay * 60000);

        // Update the event to run when we would like it to
        escalation.setTargetDate(new Date(futureDelay));

        // Handed to the event context's queue to be processed at the target date.
        event.getContext().offer(escalation);
    }

    /**
     * Creates one child per notifiable member, all with the same step te, and returns them in
     * member order. Members that are not notifiable, and web service users, are audited and
     * skipped. A category outside the handled ones throws TelviRoInvalidDataException, which
     * leaves publish with children created for earlier members.
     */
    private List<RecipientNotification> createNotificationForMembers(
            NotificationEvent event,
            List<GroupableRecipient> members,
            TeamEscalation te,
            int[] lastEscalationIndex, boolean successfulEscalationConfig)
    {
        List<RecipientNotification> notifications = new ArrayList<RecipientNotification>();

        for (GroupableRecipient member : members)
        {

            if (!member.isNotifiable())
            {
                // Non-notifiable members are split by isComplete. Incomplete ones get a
                // TEAM_RECIPIENT_INCOMPLETE audit and complete ones a TEAM_RECIPIENT_INACTIVE
                // audit; in both cases no child is created.
                if (!member.isComplete())
                {
                	// not being able to notify this recipient is not necessarily a problem; we may still have others that <can> be notified, so log what happened and continue 
                    logWarn(LogMessages.TEAM_RECIPIENT_INCOMPLETE, member.getNotificationTargetName());

                    NotificationAuditEvent delinkEvent = NotificationAuditEvent
                            .createEvent(getEventId(), this.getId(),
                                    TelviRoAuditEventType.TEAM_RECIPIENT_INCOMPLETE);
                    delinkEvent.setRecipientId(member.getId());
                    getAuditService().saveOrUpdateAuditEvent(delinkEvent);                    
                    
                    continue;
                }

            	// not being able to notify this recipient is not necessarily a problem; we may still have others that <can> be notified, so log what happened and continue 
                logWarn(LogMessages.TEAM_RECIPIENT_INACTIVE, member.getNotificationTargetName());

                NotificationAuditEvent delinkEvent = NotificationAuditEvent
                        .createEvent(getEventId(), this.getId(),
                                TelviRoAuditEventType.TEAM_RECIPIENT_INACTIVE);
                delinkEvent.setRecipientId(member.getId());
                getAuditService().saveOrUpdateAuditEvent(delinkEvent);                    

                continue;                
            }
            
            RecipientNotification personOrGroup = null;

            // If we are a group then we want to create a groupNotification.
            if (member.getCategory() == RecipientCategory.GROUP)
            {
                personOrGroup = createGroupNotification(event, member);
            }
            else if (member.getCategory() == RecipientCategory.TEAM)
            {
                // TEAM and DYNAMIC_TEAM members both become nested team notifications that receive
                // this notification's timeframe.
                personOrGroup = createTeamNotification(event, member);
            }
            else if (member.getCategory() == RecipientCategory.DYNAMIC_TEAM)
            {
                personOrGroup = createTeamNotification(event, member);
            }
            else // If we are a person or device then a person notification needs to be created.
            if (member.getCategory() == RecipientCategory.PERSON)
            {
                personOrGroup = createPersonNotification(event, member);
            }
            else if (member.getCategory() == RecipientCategory.DEVICE)
            {
                // A device member is notified through a person notification for the device's
                // owner, tied to that device.
                personOrGroup = createDeviceNotification(event, member);
            }
            else if (member.getCategory() == RecipientCategory.WEB_SERVICE_USER) 
            {
                // a web service user can't be notified, so log and audit it and go on
                logWarn(LogMessages.INVALID_WEB_SERVICE_TYPE, member.getDisplayName(), member.getId());

                TelviRoAuditEventType auditEventType = TelviRoAuditEventType.TEAM_MEMBER_INVALID_TYPE;
                NotificationAuditEvent invalidWebServiceUserEvent = NotificationAuditEvent
                        .createEvent(getEventId(), this.getId(),
                                auditEventType);
                invalidWebServiceUserEvent.setRecipientId(member.getId());
                getAuditService().saveOrUpdateAuditEvent(invalidWebServiceUserEvent);                                    
                
                continue;
            }                   
            else
            {
                throw new TelviRoInvalidDataException(logString(
                        LogMessages.INVALID_TYPE, member.getDisplayName(),
                        member.getId()));
            }

            // A group, person or device was not created so skip them.
            if (personOrGroup == null)
            {
                // Skipping here keeps null out of both escalation lists and writes no plan audit
                // for the member.
                continue;
            }

            // Set the escalation type so it can be processed later.
            personOrGroup.setEscalationType(te.getType());

            int delay = te.getDelay();
            // A child is tracked only when the steps have a positive total. Example: steps 0,5,10
            // for three members give levels 0, 5 and 15, set lastEscalationIndex to 1, and leave
            // three entries in each list.
            if (successfulEscalationConfig)
            {
                // Remember the position of the first member that has a delay
                if (delay > 0 && lastEscalationIndex[0] == -1)
                {
                    // The recorded index is the position this child is about to take in
                    // escalationNotifications. It matches its position in escalationDelays because
                    // the two lists always grow together.
                    lastEscalationIndex[0] = getEscalationNotifications()
                            .size();
                }

                // the escalation level is this delay plus all delays queued so far
                int infinity = delay;

                for (int escalationValue : getEscalationDelays())
                {
                    infinity += escalationValue;
                }
                // The level is the minutes from publish until this child's turn: its own delay
                // plus every delay already stored.
                personOrGroup.setEscalationLevel(infinity);

                // Get a reference back to this person for escalation purposes
                getEscalationNotifications().add(personOrGroup);
                // Each replacement of one person appends its own entry. Two replacements sharing a
                // 5-minute step are therefore reached 5 minutes apart, not together.
                getEscalationDelays().add(delay);
            }
            
            // record the planned delay for this notification in the audit trail
            NotificationAuditEvent planEvent = NotificationAuditEvent
                    .createEvent(getEventId(), personOrGroup.getId(),
                            TelviRoAuditEventType.TEAM_NOTIFY_RECIPIENT_PLAN,
                            String.valueOf(delay));
            
            // The plan audit is written for every created child, tracked or not, with the step's
            // delay as text. It carries the child's notification id and this team's recipient id.
            planEvent.setRecipientId(this.getRecipientId());                    
            getAuditService().saveOrUpdateAuditEvent(planEvent);            

            // add to the list of children created from this source
            notifications.add(personOrGroup);

            logDebug(LogMessages.CREATED_NOTIFICATION, personOrGroup);
        }

        // return the created notifications
        return notifications;
    }

    /**
     * Each factory call passes this notification as the parent, together with the shared source
     * notification and this notification's escalated, duplicate and emergency-device flags.
     */
    private GroupNotification createGroupNotification(NotificationEvent event,
            Recipient member)
    {
        return event.getContext().getNotificationFactory()
                .createGroupNotification(member, this, getSourceNotification(),
                        isEscalated(), isAllowDuplicated(),
                        isUseEmergencyDevice());
    }

    private TeamNotification createTeamNotification(NotificationEvent event,
            Recipient member)
    {
        return event
                .getContext()
                .getNotificationFactory()
                .createTeamNotification(member, this, getSourceNotification(),
                        timeframe, isEscalated(), isAllowDuplicated(),
                        isUseEmergencyDevice());
    }

    /**
     * Passes null where createDeviceNotification passes the device.
     */
    private PersonNotification createPersonNotification(NotificationEvent event,
            Recipient member)
    {
        PersonNotification personNotification = event
                .getContext()
                .getNotificationFactory()
                .createPersonNotification(member, this,
                        getSourceNotification(), null, isEscalated(),
                        isAllowDuplicated(), isUseEmergencyDevice());

        // Only PERSON members reach this method, so the cast holds.
        Person p = (Person) member;
        if (p.getReplacement() != null)
        {
            // Marks the child with the person itself, not with the person's replacement, whenever
            // a replacement is set, as getPersonReplacements does for every substituted person.
            personNotification.setReplacement(p);
        }

        return personNotification;
    }

    /**
     * The child is a person notification for the device's owner with the device attached. Unlike
     * createPersonNotification, it records the owner's replacement object rather than the owner.
     */
    private PersonNotification createDeviceNotification(
            NotificationEvent event, Recipient member)
    {
        Device device = ((Device) member);
        Person person = device.getOwner();
        
        PersonNotification notification =
        	event.getContext()
            	.getNotificationFactory()
            	.createPersonNotification(person, this,
                    		getSourceNotification(), device, isEscalated(),
                    		isAllowDuplicated(), isUseEmergencyDevice());
        
        if (person.getReplacement() != null)
        {
            notification.setReplacement(person.getReplacement());
        }
        return notification;
    }

    @Override
    public boolean isActiveState()
    {
        // False for the six suspended or inactive states and true for every other one. The field
        // is read directly, so an unset state counts as active.
        return state != TeamNotificationState.SUSPENDED
                && state != TeamNotificationState.CREATED_SUSPEND
                && state != TeamNotificationState.CREATED_INACTIVE_SUSPEND
                && state != TeamNotificationState.CREATED_INACTIVE
                && state != TeamNotificationState.INACTIVE
                && state != TeamNotificationState.INACTIVE_SUSPEND;
    }

    @Override
    public boolean isCompleted()
    {
        // Reads the field directly, so an unset state returns false here, while isTerminated
        // throws through getState.
        if (state == TeamNotificationState.DELINKED)
        {
            return true;
        }

        return false;
    }

    @Override
    public void escalateMemberNotifications(NotificationEvent event)
    {
        // Runs one escalation step. The index read from the event's STRINGS[0] custom field picks
        // the path. With no index, the lists are consumed from the head. With an index, they are
        // walked from that position and kept until the last step, then cleared. Both paths stop at
        // the first following entry whose delay is positive and queue a new ESCALATE event for
        // that delay.
        Integer num = event
                .getCustomFieldAsInteger(STRINGS[0]);
        int index = 0;
        int nextInfinityIndex = 0;

        logDebug(LogMessages.ESCALATION_BEGIN, num, getEscalationNotifications().size(),
                getEscalationDelays().size());

        if (num == null)
        {
            // Each escalated child is removed from both lists. Example: delays 0,0,7 escalate the
            // first two children, find 7 at the head and stop. A new event carrying index 0 is
            // queued 7 minutes ahead, and it takes the indexed path starting with the child that
            // had delay 7.
            while (getEscalationNotifications().size() > 0
                    && getEscalationDelays().size() > 0)
            {
                // Remove off the first node in the escalation list.
                RecipientNotification notification = getEscalationNotifications()
                        .remove(0);
                getEscalationDelays().remove(0);

                // Escalate to the removed member
                escalateNotification(notification, event);

                // Setup for the size check below
                nextInfinityIndex = 0;
                if (getEscalationDelays().size() > 0)
                {
                    // Determine the time until the next infinity node
                    Integer tmp = getEscalationDelays().get(0);

                    // A null delay is logged and treated as zero, so the loop moves straight on to
                    // the next child.
                    if (tmp == null)
                    {
                        logError(LogMessages.ESCALATION_NULL_DELAY);
                    }
                    else
                    {
                        nextInfinityIndex = tmp.intValue();
                    }
                }

                // If we have more infinity nodes then we want to jump out of this while loop.  If we have 
                // more members to process we want to keep going.
                if (nextInfinityIndex > 0)
                {
                    break;
                }

                // In this path index only counts escalated children for the log message.
                index++;
            }

            if (getEscalationNotifications().size() > 0
                    && getEscalationDelays().size() > 0)
            {
                logDebug(LogMessages.ESCALATION_END_CONTINUED, nextInfinityIndex, index);

                // Add a new event to the queue if there are more reminders/notifications to send
                event.getContext().getNotificationService().flush();
                addEscalatedEvent(nextInfinityIndex, event, 0);
            }
            else
            {
                // no escalations are left
                logDebug(LogMessages.ESCALATION_END_FINISHED);
            }
        }
        else
        {
            // Before escalating, the children chosen by
            // TeamNotificationStatsUtility.propagateEscalation for the stored position are told
            // that an escalation of the stored child's type occurred.
            TeamNotificationStatsUtility statsUtil = new TeamNotificationStatsUtility();
            // Entries are read by index and not removed, so the index carried by each queued event
            // stays valid until the final clear.
            RecipientNotification parent = getEscalationNotifications()
                    .get(num);
            List<RecipientNotification> recipients = statsUtil
                    .propagateEscalation(getEscalationNotifications(), num);

            for (RecipientNotification currentNotification : recipients)
            {
                currentNotification.processEscalationOccurred(parent
                        .getEscalationType());
            }

            // Continue escalating from the stored index
            index = num.intValue();

            // Example: delays 0,5,0,10 and index 1 escalate children 1 and 2, stop at index 3, and
            // queue a 10-minute event carrying 3. When that fires, child 3 is escalated, the index
            // reaches the end and both lists are cleared.
            while (index < getEscalationNotifications().size() && index < getEscalationDelays().size())
            {
                escalateNotification(getEscalationNotifications().get(index++),
                        event);

                nextInfinityIndex = 0;
                if (index < getEscalationDelays().size())
                {
                    // Determine the time until the next infinity node
                    Integer tmp = getEscalationDelays().get(index);

                    if (tmp == null)
                    {
                        // As in the head path, a null delay counts as zero and the walk continues.
                        logError(LogMessages.ESCALATION_NULL_DELAY);
                    }
                    else
                    {
                        nextInfinityIndex = tmp.intValue();
                    }
                }

                if (nextInfinityIndex > 0)
                {
                    break;
                }
            }

            if (index < getEscalationNotifications().size()
                    && index < getEscalationDelays().size())
            {
                logDebug(LogMessages.ESCALATION_END_CONTINUED, nextInfinityIndex, index);

                event.getContext().getNotificationService().flush();
                addEscalatedEvent(nextInfinityIndex, event, index);
            }
            else
            {
                // The index is beyond the end node so we must be completely finished.
                logDebug(LogMessages.ESCALATION_END_FINISHED);

                // Clean up
                getEscalationNotifications().clear();
                getEscalationDelays().clear();
            }
        }
    }

    /**
     * Publishes a held child only if its intended recipient is still among the team's current
     * members. That list is recomputed now, with each person expanded to actual recipients.
     * Otherwise the removal is audited and nothing is sent. Any exception is logged and swallowed,
     * so one failing child does not stop the escalation walk.
     */
    private void escalateNotification(RecipientNotification notification,
            NotificationEvent event)
    {
        try
        {
            if (notification != null)
            {
                List<GroupableRecipient> members = getTeam().getNotifiableMembers(getEventId(), getId());

                Recipient oldRecipient = notification.getIntendedRecipient();

                List<Recipient> newMembersList = new ArrayList<Recipient>();
                for (GroupableRecipient member : members)
                {
                    if (member.getCategory() == RecipientCategory.PERSON)
                    {
                        Person person = (Person) member;
                        Set<Person> processed = new HashSet<Person>();
                        Set<Person> newRecipients = new HashSet<Person>();
                        newMembersList.addAll(person.getActualRecipients(new Date(), processed));
                    }
                    else
                    {
                        newMembersList.add(member);
                    }
                }

                // search of the new list of members to see if we can still target the "old" recipient
                if (newMembersList.contains(oldRecipient))
                {
                    // Recipient can still be targeted so publish another event for this root recipient
                    NotificationAuditEvent auditEvent = NotificationAuditEvent
                            .createEvent(getEventId(), notification.getId(),
                                    TelviRoAuditEventType.TEAM_NOTIFICATION_ESCALATED);

                    auditEvent.setRecipientId(this.getRecipientId());
                    getAuditService().saveOrUpdateAuditEvent(auditEvent);

                    NotificationEvent escalation = createPublishChildEvent(
                            notification, event);
                    // The child handles the PUBLISH event synchronously, inside this escalation
                    // call, instead of through a posted message.
                    notification.process(escalation);
                }
                else
                {
                    // member will not be targeted on this escalation. audit trail it.
                    NotificationAuditEvent memberRemovedEvent = NotificationAuditEvent
                            .createEvent(getEventId(), notification.getId(),
                                    TelviRoAuditEventType.TEAM_MEMBER_REMOVED,
                                    oldRecipient.getTargetName());

                    memberRemovedEvent.setRecipientId(this.getRecipientId());
                    getAuditService()
                            .saveOrUpdateAuditEvent(memberRemovedEvent);
                }
            }
            else
            {
                logError(LogMessages.ESCALATION_NULL_RECIPIENT_NOTIFICAION);
            }
        }
        catch (Exception ex)
        {
            ExceptionLogging.aspectOf()
                    .ajc$before$com_mitebex_foundation_log_ExceptionLogging$1$23f96d85(ex, ajc$tjp_1);
            logError(LogMessages.ESCALATION_EXCEPTION, ex);
        }
    }

    private NotificationEvent createPublishChildEvent(Notification parent,
            NotificationEvent event)
    {
        // This will set the ID of this event to the origin notification ID and not of the actual event that has been processed.
        NotificationEvent escalation = new NotificationEventImpl();

        escalation.setOriginNotificationID(this.getId());
        escalation.setTargetNotification(parent);
        escalation.setContext(event.getContext());
        escalation.setStatus(NotificationEventStatus.PUBLISH);
        // The target date is the current time, so the event is due at once; escalateNotification
        // passes it straight to the child's process.
        escalation.setTargetDate(new Date(System.currentTimeMillis()));
        escalation.setCompanyName(event.getCompanyName());

        return escalation;
    }

    @Override
    public boolean isEscalateOnActivate()
    {
        return escalateOnActivate;
    }

    @Override
    public void setEscalateOnActivate(boolean escalateOnActivate)
    {
        this.escalateOnActivate = escalateOnActivate;
    }

    @Override
    public boolean isPublishOnActivate()
    {
        return publishOnActivate;
    }

    @Override
    public void setPublishOnActivate(boolean publishOnActivate)
    {
        this.publishOnActivate = publishOnActivate;
    }

    @Override
    public Recipient getIntendedRecipient()
    {
        // For a nested team child, this is the value escalateNotification looks for in the
        // parent's current member list.
        return getRecipient();
    }

    public ContactableTeam getTeam()
    {
        // A Hibernate proxy is replaced with the loaded implementation and stored back through
        // setRecipient. The casts here and the casts to Team in publish and populateEscalations
        // then apply to the real object, and later calls skip the unwrap.
        if (getRecipient() instanceof HibernateProxy)
        {
            setRecipient((ContactableTeam) ((HibernateProxy) getRecipient())
                    .getHibernateLazyInitializer().getImplementation());
        }

        return (ContactableTeam) getRecipient();
    }

    @Override
    public boolean isTerminated()
    {
        if (getState() == TeamNotificationState.DELINKED)
        {
            return true;
        }

        return false;
    }

    @Override
    public void terminate()
    {
        // Sets DELINKED directly, without going through the state handlers that process uses.
        setState(TeamNotificationState.DELINKED);
    }

    private static char[] decryptToChars(String encoded)
    {
        // Arrays of two or more characters are returned unchanged; a single character is
        // XOR-masked once before it is returned.
        char[] chars = encoded.toCharArray();
        int length;
        do
        {
            length = chars.length;
            if (length >= 2)
            {
                return chars;
            }
        }
        while (length == 0);

        // a single character gets an extra mask
        chars[0] ^= 0x64;
        return chars;
    }

    private static String decryptToString(char[] encoded)
    {
        // XORs each character in place with a key chosen by its position modulo five, so the
        // passed array is modified, and then interns the resulting string.
        int i = 0;
        do
        {
            int key;
            switch (i % 5)
            {
            case 0:
                key = 92;
                break;
            case 1:
                key = 60;
                break;
            case 2:
                key = 124;
                break;
            case 3:
                key = 102;
                break;
            default:
                key = 100;
                break;
            }
            encoded[i] ^= key;
            i++;
        }
        while (i < encoded.length);
        return new String(encoded).intern();
    }

    private static <T extends Throwable> RuntimeException rethrow(Throwable t)
            throws T
    {
        // The generic cast lets any Throwable, checked or not, be thrown without a throws clause
        // at the call site. The RuntimeException return type only lets callers write throw
        // rethrow(ex).
        throw (T) t;
    }
}
