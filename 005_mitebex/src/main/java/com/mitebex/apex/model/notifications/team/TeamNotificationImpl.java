/*
 * Drives a notification sent to a team. Incoming events are routed through the current
 * TeamNotificationState. A publish expands the team's notifiable members into child notifications
 * for groups, teams, persons and devices. Person members are first swapped for their current
 * replacements, and each member position is paired with a team escalation step, or with a step
 * from the source notification's override schedule. Children whose cumulative delay is zero are
 * posted at once as PUBLISH messages; the rest wait in the parallel escalationNotifications and
 * escalationDelays lists, which delayed ESCALATE events carrying an "esc_idx" index later walk in
 * order. Audit events record planned recipients, skipped members, replacements and escalations.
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
import com.mitebex.foundation.utility.StringUtility;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import org.hibernate.proxy.HibernateProxy;
import org.hibernate.proxy.LazyInitializer;
import org.springframework.beans.factory.annotation.Configurable;

@Configurable( "teamNotification" )
public class TeamNotificationImpl extends RecipientNotificationImpl implements TeamNotification
{
   /**
    * Current state object. Every event in process is delegated to it, and each handler receives
    * this notification so it can change the state through setState.
    */
   private TeamNotificationState         state;

   /**
    * Passed to every child factory call, so children inherit the emergency device choice.
    */
   private boolean                       useEmergencyDevice;
   
   /**
    * Passed only to child team notifications, which are created for TEAM and DYNAMIC_TEAM members.
    */
   private CoverageTimeframe                     timeframe;
   
   /**
    * Children held for escalation, in member order. The same index in escalationDelays holds that
    * child's own, non-cumulative delay. Entries are appended in createNotificationForMembers and
    * consumed by escalateMemberNotifications.
    */
   private List<RecipientNotification> escalationNotifications;
   
   /**
    * Per-child delays, parallel to escalationNotifications. They are minutes, since
    * addEscalatedEvent multiplies them by 60000.
    */
   private List<Integer> escalationDelays;
   
   /**
    * Within this class it is only stored and exposed through its accessors.
    */
   private boolean                       publishOnActivate   = false;

   private boolean                       escalateOnActivate  = false;

   /**
    * Maximum number of target ids in one ProcessNotificationEventMessage posted by
    * generateProcessNotificationEventMessage.
    */
   private final int                     NOTIFICATION_BATCH_SIZE = 32;
   /**
    * Count of collected children at which publish posts a batch. One member can add several
    * children through replacements, so a batch can go past this size.
    */
   private final int                     RECIPIENT_BATCH_SIZE = 20;
   
   @Override
   public List<Integer> getEscalationDelays()
   {
      // Created lazily, so this getter never returns null. After setEscalationDelays(null), the
      // next call makes a fresh empty list.
      if( escalationDelays == null )
         escalationDelays = new ArrayList<Integer>();
      return escalationDelays;
   }

   public void setEscalationDelays( List<Integer> escalationDelays )
   {
      this.escalationDelays = escalationDelays;
   }

   @Override
   public List<RecipientNotification> getEscalationNotifications()
   {
      // Lazily created like the delays list. Appends made through this getter land in the stored
      // field.
      if( escalationNotifications == null )
         escalationNotifications = new ArrayList<RecipientNotification>();
      return escalationNotifications;
   }

   @Override
   public void setEscalationNotifications(List<RecipientNotification> escalationNotifications)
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
   * Every new team notification starts in CREATED, in the TEAM category, active, not attempted and
   * without emergency devices.
   */
  public TeamNotificationImpl()
   {
      super();
      setState( TeamNotificationState.CREATED );
      setCategory( NotificationCategory.TEAM );
      setUseEmergencyDevice( false );
      setActive( true );
      setAttempted( false );
   }

   @Override
   public SourceNotification getSourceNotification()
   {
      return super.getSourceNotification();
   }

   @Override
   public void setState( TeamNotificationState state )
   {
      this.state = state;
   }

   public TeamNotificationState getState()
   {
      // An unset state is raised as an uninitialized error, so callers of getState never see null.
      // isActiveState and isCompleted read the field directly and do not throw.
      if( state == null )
         throw new TelviRoUninitializedException( logString( LogMessages.UNINI_STATE ) );
      return state;
   }
   
   @Override
   public String getStatus()
   {
      // The status text is the state's formatted name, so this throws just as getState does when
      // no state is set.
      return getState().getFormattedName();
   }
   
   @Override
   public Collection<RecipientNotification> getWorkerNotifications()
   {
      // A HashSet, so a notification reached through two children is counted once. Person children
      // are flattened into their own worker notifications; all other children are returned as they
      // are.
      Collection<RecipientNotification> workerNotifications = new HashSet<RecipientNotification>();
      for( Notification notification : getChildren() )
      {
         if( notification.isPersonNotification() )
         {
            workerNotifications.addAll( ((PersonNotification) notification).getWorkerNotifications() );
         }
         else
         {
            workerNotifications.add( (RecipientNotification) notification );
         }
      }
      return workerNotifications;
   }

   @Override
   public synchronized void process( NotificationEvent event )
   {
      // Any event for a deleted recipient is replaced by a DELINKED event aimed at this
      // notification, so the state only ever sees the delink. For example, a RESUME for a deleted
      // team ends in processDelinked. Once the state is already DELINKED, the event is dropped.
      if( getRecipient().getIsDeleted() )
      {
         if( getState() == TeamNotificationState.DELINKED )
            return;

         logWarn( LogMessages.RECIPIENT_DELETED_EVENT_IGNORED, this.getId(), event.getStatus() );

         NotificationEvent delinkEvent = new NotificationEventImpl();
         // Copies the context and company name from the incoming event, so the state handler
         // reaches the same services.
         delinkEvent.setContext( event.getContext() );
         delinkEvent.setOriginNotificationID( getId() );
         delinkEvent.setTargetNotification( this );
         delinkEvent.setStatus( NotificationEventStatus.DELINKED );
         delinkEvent.setCompanyName( event.getCompanyName() );

         event = delinkEvent;
      }
      else
      {
         logDebug( LogMessages.PROCESS_EVENT, getRecipient().getTargetName(), this.getId(), this.getState(), event.getStatus() );
      }
      // Each status maps to one handler on the current state object, which decides any transition.
      // Statuses not listed go to processDefault.
      switch( event.getStatus() )
      {
         case DELIVERY_FAILURE:
         {
            getState().processDeliveryFailure( this, event );
            break;
         }
         case SUCCESSFUL_DELIVERY:
         {
            getState().processSuccessfulDelivery( this, event );
            break;
         }
         case RECEIVED_RESPONSE:
         {
            getState().processReceivedResponse( this, event );
            break;
         }
         case DELINKED:
         {
            getState().processDelinked( this, event );
            break;
         }
         case PUBLISH:
         {
            getState().processPublish( this, event );
            // Attempts are counted after the state has handled the publish, on every PUBLISH
            // event, whatever the state did with it.
            increaseAttemptsMade();
            break;
         }
         case DELIVERED:
         {
            getState().processDelivered( this, event );
            break;
         }
         case SUSPEND:
         {
            getState().processSuspend( this, event );
            break;
         }
         case RESUME:
         {
            getState().processResume( this, event );
            break;
         }
         case ESCALATE:
         {
            getState().processEscalate( this, event );
            break;
         }
         case CHECK_COVERAGE:
         {
            getState().processCheckCoverage( this, event );
            break;
         }
         case CHECK_CHILDERN_STATUS:
         {
            getState().processCheckChildrenStatus( this, event );
            break;
         }
         case REQUEUE:
         {
            getState().processRequeue( this, event );
            break;
         }
         default:
         {
            getState().processDefault( this, event );
            break;
         }
      }
      logDebug( LogMessages.PROCESS_EVENT_COMPLETE );
   }
   
   /**
    * Appends one TeamEscalation per step to the caller's list and reports whether any delay is
    * non-zero. With no override, the team's steps are copied as new objects carrying delay and
    * type. With an override string, EscalationSchedule parses it into intervals, and each interval
    * becomes a step of type None. Example: team delays 0, 5, 10 give three steps and a total of
    * 15, so the result is true. All-zero delays give false, and publish then keeps no escalation
    * lists.
    */
   private boolean populateEscalations( List<TeamEscalation> escalations )
   {
      int totalDelay = 0;
      Team team = (Team) getTeam();
      // no override from the source notification: escalations are taken from the team
      if( StringUtility.isEmptyString( getSourceNotification().getEscalationOverride() ) )
      {
         for( TeamEscalation te : team.getEscalationList() )
         {
            escalations.add( new TeamEscalation( te.getDelay(), te.getType() ) );
            totalDelay += te.getDelay();
         }
      }
      // escalation override set on the source notification
      else
      {
          EscalationSchedule escalationSchedule = new EscalationSchedule(); 
          escalationSchedule.setTimeIntervals( getSourceNotification().getEscalationOverride() );
          for( int delay : escalationSchedule.getTimeIntervals() )
          {
             escalations.add( new TeamEscalation( delay , TeamEscalationType.None ) );
             totalDelay += delay;
          }   
      }
      if( totalDelay > 0 )
         return true;
      else
         return false;
   }
   
   @Override
   public Set<Notification> publish( NotificationEvent event )
   {
      logDebug( LogMessages.PUBLISH );
      
      // Records when the publish started, before any member is looked up.
      setFirstScheduled( new Date() );
      
      List<RecipientNotification> notifications = new ArrayList<RecipientNotification>();
      List<TeamEscalation> escalations = new ArrayList<TeamEscalation>();
      ContactableTeam aGroup = getTeam();
      int currentPosition = 0;
      boolean notifiedMembers = false;
      boolean hasEscalations = false;
      // The team is asked with this event id and notification id which members are notifiable now.
      List<GroupableRecipient> members = aGroup.getNotifiableMembers( getEventId(), getId() );
      // Escalation steps and round-robin rotation apply only to TEAM recipients. For other
      // categories the steps list stays empty, so every child gets delay 0 and type None.
      if( aGroup.getCategory() == RecipientCategory.TEAM )
      {
         Team team = (Team) getTeam();
         hasEscalations = populateEscalations( escalations );
         // Called before positions are assigned, so any reordering it does changes which member
         // gets which escalation step.
         if( team.isRoundRobin() )
            event.getContext().getNotificationService().rotateEventBasedRoundRobinTeams( team, members );
      }
      
      // index of the first escalation notification to schedule, -1 if none
      int[] shouldEscalated = new int[1];
      // A one-element array lets createNotificationForMembers write the index back to this method.
      // It stays -1 unless a child with a non-zero delay is recorded.
      shouldEscalated[0] = -1;

      for( GroupableRecipient member : members )
      {
         List<GroupableRecipient> selectedRecipients = new ArrayList<GroupableRecipient>();
         // A person is replaced by whoever currently covers for them. This set can be empty after
         // a circular replacement; that position then creates no child but still uses up an
         // escalation step.
         if( member.getCategory() == RecipientCategory.PERSON )
         {
            selectedRecipients.addAll( getPersonReplacements( (Person) member ) );
         }
         else
         {
            selectedRecipients.add( member );
         }
         // All recipients expanded from one member share the escalation step of that member's
         // position.
         TeamEscalation escalation = calculateTeamEscalation(escalations, currentPosition);
         notifications.addAll( createNotificationForMembers( event, selectedRecipients, escalation, shouldEscalated, hasEscalations ) );
         currentPosition++;
         
         // Posts a batch as soon as 20 or more children have been collected, then starts a fresh
         // list.
         if ( notifications.size() >= RECIPIENT_BATCH_SIZE )
         {
            notifiedMembers = generateProcessNotificationEventMessage( notifications, event );
            notifications.clear();
         }
      }

      // Posts what is left. The TEAM_NO_MEMBERS audit is written only when nothing is left and no
      // earlier batch posted anything.
      if( notifications.size() > 0 )
      {
         notifiedMembers = generateProcessNotificationEventMessage( notifications, event );
         
         notifications.clear();
      }
      else if( !notifiedMembers )
      {
         NotificationAuditEvent auditEvent = NotificationAuditEvent.createEvent( this.getEventId(), this.getId(), TelviRoAuditEventType.TEAM_NO_MEMBERS );
         getAuditService().saveOrUpdateAuditEvent( auditEvent );
      }
      logDebug( LogMessages.PUBLISH_COMPLETE );
      // When a delayed child was recorded, the notification service is flushed and one ESCALATE
      // event is queued using that child's own delay. Example: steps 0, 5, 10 and four members
      // give levels 0, 5, 15, 25 and index 1. The first ESCALATE is therefore due in 5 minutes
      // with esc_idx 1.
      if( shouldEscalated[ 0 ] != -1 )
      {
         event.getContext().getNotificationService().flush();

         int delay = getEscalationDelays().get( shouldEscalated[ 0 ] );
         addEscalatedEvent( delay, event, shouldEscalated[ 0 ] );
      }
      // Callers get null, not a set; the children are reached through the posted messages and the
      // escalation lists.
      return null;
   }

   /**
    * Picks the step for a member position: the step at that index, the last step once positions
    * run past the list, or delay 0 and type None when there are no steps. Example: with steps 0
    * and 5, positions 0, 1 and 2 get 0, 5 and 5. The returned object is the list entry itself, not
    * a copy.
    */
   private TeamEscalation calculateTeamEscalation(List<TeamEscalation> escalations, int currentPosition)
   {
      TeamEscalation retVal = new TeamEscalation(Integer.valueOf(0), TeamEscalationType.None);
      if (!escalations.isEmpty())
      {
         if (escalations.size() > currentPosition)
         {
            retVal = escalations.get(currentPosition);
         }
         else
         {
            retVal = escalations.get(escalations.size() - 1);
         }
      }
      return retVal;
   }

   /**
    * Resolves who should be notified in place of a person right now, starting with an empty chain
    * that getActualRecipients follows through the replacements. If the first person returned has a
    * different id, a REPLACEMENT audit lists everyone returned, and each of them is marked as its
    * own replacement; createPersonNotification later reads that mark. A circular chain is audited
    * and logged and yields an empty set, so that member gets no notification.
    */
   private Set<Person> getPersonReplacements(final Person recipient)
   {
      Set<Person> replacementChain = new HashSet<Person>();
      Set<Person> actualRecipients = new HashSet<Person>();

      try
      {
         actualRecipients = recipient.getActualRecipients(new Date(), replacementChain);
         if (actualRecipients.size() > 0 && actualRecipients.iterator().next().getId() != recipient.getId())
         {
            NotificationAuditEvent auditEvent = NotificationAuditEvent.createEvent(this.getEventId(), this.getId(), TelviRoAuditEventType.REPLACEMENT);
            auditEvent.setRecipientId(recipient.getId());
            Iterator<Person> actualIter = actualRecipients.iterator();
            StringBuilder sb = new StringBuilder();
            while (actualIter.hasNext())
            {
               Person person = (Person) actualIter.next();
               person.setReplacement(person);
               sb.append(person.getDisplayName());
               sb.append(", ");
            }
            // Drops the trailing separator, so two people read as "A, B". The set is non-empty in
            // this branch, so the builder always holds at least one separator.
            auditEvent.setAuditMessage(sb.substring(0, sb.length() - 2));
            getAuditService().saveOrUpdateAuditEvent(auditEvent);
            return actualRecipients;
         }
         else
         {
            return actualRecipients;
         }
      }
      catch (TelviRoCircularReferenceException e)
      {
         NotificationAuditEvent auditEvent = NotificationAuditEvent.createEvent(this.getEventId(), this.getId(), TelviRoAuditEventType.REPLACEMENT_CIRCULAR_REFERENCE);
         auditEvent.setRecipientId(recipient.getId());
         getAuditService().saveOrUpdateAuditEvent(auditEvent);
         logWarn(LogMessages.REPLACEMENT_CIRCULAR_REFERENCE, recipient.getNotificationTargetName());
         return new HashSet<Person>();
      }
   }

   /**
    * Posts publish messages in batches for the given notifications; escalation
    * notifications are only included when their escalation level is 0.
    *
    * @return true if at least one message was posted
    */
   public boolean generateProcessNotificationEventMessage( List<RecipientNotification> notifications, NotificationEvent event )
   {
      // A set, so each notification id is sent at most once per batch. Example: 70 eligible
      // children go out as messages of 32, 32 and 6, each marked PUBLISH and immediate.
      Set<UUID> targetNotificationIds = new HashSet<UUID>();
      boolean notifiedMembers = false;
      
      for( RecipientNotification notification : notifications )
      {
         // Membership in the whole escalation list decides whether the level matters. That list
         // can also hold children from earlier publishes of this notification.
         if( !( getEscalationNotifications().contains( notification ) ) )
         {
            targetNotificationIds.add( notification.getId() );
         }
         else if( notification.getEscalationLevel() == 0 )
         {
            targetNotificationIds.add( notification.getId() );
         }
         if ( targetNotificationIds.size() >= NOTIFICATION_BATCH_SIZE )
         {
            notifiedMembers = true;
            ProcessNotificationEventMessage processEventMessage = new ProcessNotificationEventMessage();
            processEventMessage.getTargetNotificationIds().addAll( targetNotificationIds );
            processEventMessage.setEventId( this.getEventId() );
            processEventMessage.setOriginNotificationId( this.getId() );
            processEventMessage.setStatus( NotificationEventStatus.PUBLISH );
            // The company name comes from the notification that filled this batch. The final batch
            // below takes it from the first notification in the list.
            processEventMessage.setCompanyName( notification.getEvent().getDomain().getOrganization().getName() );
            processEventMessage.setIsImmediatePost( true );

            event.getContext().getNodeComponentContext().post( processEventMessage );
            targetNotificationIds.clear();
         }
      }
      
      // Sends the leftover ids. An empty input list posts nothing and returns false.
      if (!targetNotificationIds.isEmpty())
      {
         notifiedMembers = true; 
         ProcessNotificationEventMessage processEventMessage = new ProcessNotificationEventMessage();
         processEventMessage.getTargetNotificationIds().addAll( targetNotificationIds );
         processEventMessage.setEventId( this.getEventId() );
         processEventMessage.setOriginNotificationId( this.getId() );
         processEventMessage.setStatus( NotificationEventStatus.PUBLISH );
         processEventMessage.setCompanyName( notifications.get( 0 ).getEvent().getDomain().getOrganization().getName() );
         processEventMessage.setIsImmediatePost( true );
         
         event.getContext().getNodeComponentContext().post( processEventMessage );
      }
      return notifiedMembers;
   }

   @Override
   public boolean isUseEmergencyDevice()
   {
      return useEmergencyDevice;
   }

   @Override
   public void setUseEmergencyDevice( boolean useEmergencyDevice )
   {
      this.useEmergencyDevice = useEmergencyDevice;
   }

   /**
    * Queues an ESCALATE event for this notification on the context, due delayInMin minutes from
    * now. The escalation index travels in the esc_idx custom field, which
    * escalateMemberNotifications reads. Example: a delay of 5 gives 300000 ms; a delay of 0 makes
    * the event due at once.
    */
   private void addEscalatedEvent( int delayInMin, NotificationEvent event, int index )
   {
      NotificationEvent sEvent = new NotificationEventImpl();
      sEvent.setOriginNotificationID( this.getId() );
      sEvent.setTargetNotification( this );
      sEvent.setContext( event.getContext() );
      sEvent.setStatus( NotificationEventStatus.ESCALATE );
      sEvent.setCompanyName( event.getCompanyName() );
      sEvent.setCustomField( "esc_idx", index );
      long eventDelay = delayInMin * 60000;
      sEvent.setTargetDate( new Date( System.currentTimeMillis() + eventDelay ) );
      event.getContext().offer( sEvent );
   }

   /**
    * Builds one child per notifiable recipient through the notification factory, chosen by
    * category, and records each in the escalation lists when hasEscalation is set.
    * WEB_SERVICE_USER members are audited and skipped; any other unknown category throws and
    * aborts the whole publish. Non-notifiable members are audited as incomplete or, if complete,
    * as inactive.
    */
   private List<RecipientNotification> createNotificationForMembers( NotificationEvent event, List<GroupableRecipient> members,
                                                                     TeamEscalation escalation, int[] shouldEscalate, boolean hasEscalation )
   {
      List<RecipientNotification> notifications = new ArrayList<RecipientNotification>();
      for( GroupableRecipient member : members )
      {
         if( member.isNotifiable() )
         {
            RecipientNotification notification = null;

            if( member.getCategory() == RecipientCategory.GROUP )
            {
               notification = createGroupNotification( event, member );
            }
            else if( member.getCategory() == RecipientCategory.TEAM )
            {
               notification = createTeamNotification( event, member );
            }
            else if( member.getCategory() == RecipientCategory.DYNAMIC_TEAM )
            {
               notification = createTeamNotification( event, member );
            }
            else if( member.getCategory() == RecipientCategory.PERSON )
            {
               notification = createPersonNotification( event, member );
            }
            else if( member.getCategory() == RecipientCategory.DEVICE )
            {
               notification = createDeviceNotification( event, member );
            }
            else if( member.getCategory() == RecipientCategory.WEB_SERVICE_USER )
            {
               logWarn( LogMessages.INVALID_WEB_SERVICE_TYPE, member.getDisplayName(), member.getId() );
               TelviRoAuditEventType apAuditEventType = TelviRoAuditEventType.TEAM_MEMBER_INVALID_TYPE;
               NotificationAuditEvent auditEvent
               = NotificationAuditEvent.createEvent( this.getEventId(), this.getId(), apAuditEventType );
               auditEvent.setRecipientId( member.getId() );
               getAuditService().saveOrUpdateAuditEvent( auditEvent );
            }
            else
            {
               throw new TelviRoInvalidDataException( logString( LogMessages.INVALID_TYPE, member.getDisplayName(), member.getId() ) );
            }

            // Skips members for which no child was made, such as web service users, so they get no
            // escalation entry and no plan audit.
            if( notification == null )
               continue;

            notification.setEscalationType( escalation.getType() );
            int escalationDelay = escalation.getDelay();
            if( hasEscalation )
            {
               // Only the first child with a non-zero delay sets the index. The value is the
               // position this child is about to take in escalationNotifications.
               if( escalationDelay > 0 && shouldEscalate[0] == -1 )
                  shouldEscalate[0] = getEscalationNotifications().size();

               // The level is the child's own delay plus every delay already listed, giving total
               // minutes from the publish. Example: listed delays 0 and 5 and a step of 10 give
               // level 15.
               int totalDelay = escalationDelay;
               for( int delay : getEscalationDelays() )
                  totalDelay += delay;

               notification.setEscalationLevel( totalDelay );
               getEscalationNotifications().add( notification );
               getEscalationDelays().add( escalationDelay );
            }
            // The plan audit is keyed to the child's id, with this team's recipient id and the
            // step delay as text.
            NotificationAuditEvent auditEvent = NotificationAuditEvent.createEvent( this.getEventId(), notification.getId(), TelviRoAuditEventType.TEAM_NOTIFY_RECIPIENT_PLAN, String.valueOf(escalationDelay) );
            auditEvent.setRecipientId( getRecipientId() );
            getAuditService().saveOrUpdateAuditEvent( auditEvent );
            notifications.add( notification );
            logDebug( LogMessages.CREATED_NOTIFICATION, notification );
         }
         else
         {
            // Incompleteness is checked first, so a member that is both incomplete and inactive is
            // audited only as incomplete.
            if( !member.isComplete() )
            {
               logWarn( LogMessages.TEAM_RECIPIENT_INCOMPLETE, member.getNotificationTargetName() );
               NotificationAuditEvent auditEvent = NotificationAuditEvent.createEvent( this.getEventId(), this.getId(), TelviRoAuditEventType.TEAM_RECIPIENT_INCOMPLETE );
               auditEvent.setRecipientId( member.getId() );
               getAuditService().saveOrUpdateAuditEvent( auditEvent );
            }
            else 
            {
               logWarn( LogMessages.TEAM_RECIPIENT_INACTIVE, member.getNotificationTargetName() );
               NotificationAuditEvent auditEvent = NotificationAuditEvent.createEvent( this.getEventId(), this.getId(), TelviRoAuditEventType.TEAM_RECIPIENT_INACTIVE );
               auditEvent.setRecipientId( member.getId() );
               getAuditService().saveOrUpdateAuditEvent( auditEvent );
            }
         }
      }
      return notifications;
   }
   
   /**
    * Children inherit this notification's source, escalated flag, duplicate setting and emergency
    * device choice.
    */
   private GroupNotification createGroupNotification( NotificationEvent event, Recipient member )
   {
      GroupNotification groupNotification
      = event.getContext().getNotificationFactory().createGroupNotification(
            member, this, getSourceNotification(), this.isEscalated(),
            this.isAllowDuplicated(), this.isUseEmergencyDevice() );
      return groupNotification;
   }

   /**
    * Same as the group case, but the team's timeframe is also passed to the child team
    * notification.
    */
   private TeamNotification createTeamNotification( NotificationEvent event, Recipient member )
   {
      TeamNotification teamNotification = 
         event.getContext().getNotificationFactory().createTeamNotification( 
               member, this, getSourceNotification(), timeframe, this.isEscalated(), 
               this.isAllowDuplicated(), this.isUseEmergencyDevice() );
      return teamNotification;
   }

   /**
    * No device is passed. When the person carries a replacement mark, the person itself is stored
    * as the notification's replacement.
    */
   private PersonNotification createPersonNotification( NotificationEvent event, Recipient member )
   {
      PersonNotification personNotification = 
         event.getContext().getNotificationFactory().createPersonNotification( 
               member, this, getSourceNotification(), null,
               this.isEscalated(), this.isAllowDuplicated(), this.isUseEmergencyDevice() );
      Person person = (Person) member;
      if( person.getReplacement() != null )
         personNotification.setReplacement( person );
      return personNotification;
   }

   /**
    * A device member notifies the device's owner through that device. When the owner has a
    * replacement, that replacement, not the owner, is stored on the notification.
    */
   private PersonNotification createDeviceNotification( NotificationEvent event, Recipient member )
   {
      Device device = (Device) member;
      Person deviceOwner = device.getOwner();
      
      PersonNotification personNotification = 
         event.getContext().getNotificationFactory().createPersonNotification(
               deviceOwner, this, getSourceNotification(), device, this.isEscalated(),
               this.isAllowDuplicated(), this.isUseEmergencyDevice() );
      if( deviceOwner.getReplacement() != null )
         personNotification.setReplacement( deviceOwner.getReplacement() );
      return personNotification;
   }

   @Override
   public boolean isActiveState()
   {
      // Reads the field, not getState, so a missing state counts as active. These six suspended or
      // inactive states are the only ones that return false.
      if( (state == TeamNotificationState.SUSPENDED ) ||
            (state == TeamNotificationState.CREATED_SUSPEND) ||
            (state == TeamNotificationState.CREATED_INACTIVE_SUSPEND) ||
            (state == TeamNotificationState.CREATED_INACTIVE) ||
            (state == TeamNotificationState.INACTIVE ) ||
            (state == TeamNotificationState.INACTIVE_SUSPEND) )
         return false;
      else
         return true;
   }

   @Override
   public boolean isCompleted()
   {
      // Only DELINKED counts as completed. A null state returns false here rather than throwing.
      if( state == TeamNotificationState.DELINKED)
      {
         return true;
      }
      else
         return false;
   }
   
   @Override
   public void escalateMemberNotifications( NotificationEvent event )
   {
      // Handles an ESCALATE event. With no esc_idx, the walk starts at the head of the lists and
      // removes each child and its delay as it goes. With an index, the lists stay intact and the
      // walk starts at that index. In both cases children are escalated one after another until
      // the next child has a non-zero delay; one more ESCALATE event is then queued for that
      // delay.
      Integer lastEscalationIndex = event.getCustomFieldAsInteger( "esc_idx" );
      int index;
      int escalationDelay;
      logDebug( LogMessages.ESCALATION_BEGIN, lastEscalationIndex, getEscalationNotifications().size(), getEscalationDelays().size() );

      // Head mode. After a child is removed, the new head's delay is checked. Here index only
      // counts escalated children for the log, and the follow-up event carries index 0 because the
      // lists have shrunk.
      if( lastEscalationIndex == null )
      {
         index = 0;
         escalationDelay = 0;
         while( ( getEscalationNotifications().size() > 0 ) && ( getEscalationDelays().size() > 0 ) )
         {
            RecipientNotification rn = getEscalationNotifications().remove( 0 );
            getEscalationDelays().remove( 0 );

            escalateNotification( rn, event );
            if( getEscalationDelays().size() > 0 )
            {
               Integer delayInte = getEscalationDelays().get( 0 );
               // A null delay is logged and treated as 0, so the next child escalates without
               // waiting.
               if( delayInte != null )
                  escalationDelay = delayInte;
               else
               {
                  logError( LogMessages.ESCALATION_NULL_DELAY );
                  escalationDelay = 0;
               }
               if( escalationDelay > 0 )
                  break;
            }
            index++;
         }
         if( ( getEscalationNotifications().size() > 0 ) && ( getEscalationDelays().size() > 0 ) )
         {
            logDebug( LogMessages.ESCALATION_END_CONTINUED, escalationDelay, index );
            event.getContext().getNotificationService().flush();
            addEscalatedEvent( escalationDelay, event, 0 );
         }
         else
            logDebug( LogMessages.ESCALATION_END_FINISHED );
      }
      else
      {
         // Indexed mode. Example: with delays 0, 5, 10, 10 and esc_idx 1, the second child is
         // escalated, delay 10 is found at index 2, and the next event is queued in 10 minutes
         // with index 2. The event at index 2 escalates the third child and queues index 3 the
         // same way. From index 3 the last child is escalated, the walk ends and both lists are
         // cleared.
         escalationDelay = 0;
         index = lastEscalationIndex;
         
         TeamNotificationStatsUtility escalationUtil = new TeamNotificationStatsUtility();
         RecipientNotification notification = getEscalationNotifications().get( index );
         // Before the walk, each child returned by propagateEscalation is told an escalation
         // occurred, with the escalation type of the child at index.
         List<RecipientNotification> escalationNotifications = escalationUtil.propagateEscalation( getEscalationNotifications(), index );
         for( RecipientNotification rn : escalationNotifications )
         {
            rn.processEscalationOccurred( notification.getEscalationType() );
         }
         while( ( index < getEscalationNotifications().size() ) && ( index < getEscalationDelays().size() ) )
         {
            // index is advanced before the delay is read, so the delay checked belongs to the next
            // child, not the one just escalated.
            RecipientNotification rn = getEscalationNotifications().get( index++ );
            
            escalateNotification( rn, event );
            if( index < getEscalationDelays().size() )
            {
               Integer delayInte = getEscalationDelays().get( index );
               if( delayInte != null )
                  escalationDelay = delayInte;
               else
               {
                  logError( LogMessages.ESCALATION_NULL_DELAY );
                  escalationDelay = 0;
               }
               if( escalationDelay > 0 )
                  break;
            }
         }
         if( ( index < getEscalationNotifications().size() ) && ( index < getEscalationDelays().size() ) )
         {
            logDebug( LogMessages.ESCALATION_END_CONTINUED, escalationDelay, index );
            event.getContext().getNotificationService().flush();
            addEscalatedEvent( escalationDelay, event, index );
         }
         else
         {
            logDebug( LogMessages.ESCALATION_END_FINISHED );
            // Clearing happens only in indexed mode; head mode empties the lists by removing
            // entries instead.
            getEscalationNotifications().clear();
            getEscalationDelays().clear();
         }
         
      }
   }



   /**
    * Re-reads the team's notifiable members at escalation time, expanding persons to their current
    * replacements. The held child is published only if its intended recipient is still among them;
    * otherwise a TEAM_MEMBER_REMOVED audit names the target. The child's PUBLISH event is
    * processed directly, not posted. Any exception is caught and logged, so one failing child does
    * not stop the escalation loop.
    */
   private void escalateNotification( RecipientNotification rn, NotificationEvent event )
   {
      try
      {
         if( rn != null )
         {
            ContactableTeam team = getTeam();
            List<GroupableRecipient> members = team.getNotifiableMembers( this.getEventId(), this.getId() );
            Recipient target = rn.getIntendedRecipient();
            List<GroupableRecipient> selectedRecipients = new ArrayList<GroupableRecipient>();
            for( GroupableRecipient member : members )
            {
               if( member.getCategory() == RecipientCategory.PERSON )
               {
                  Person recipient = (Person) member;
                  Set<Person> replacementChain = new HashSet<Person>();
                  Set<Person> actualRecipients = new HashSet<Person>();

                  actualRecipients = recipient.getActualRecipients( new Date(), replacementChain );
                  selectedRecipients.addAll( actualRecipients );
               }
               else
               {
                  selectedRecipients.add( member );
               }
            }
            if( selectedRecipients.contains( target ) )
            {
               NotificationAuditEvent auditEvent = NotificationAuditEvent.createEvent( this.getEventId(), rn.getId(), TelviRoAuditEventType.TEAM_NOTIFICATION_ESCALATED );
               auditEvent.setRecipientId( this.getRecipientId() );
               getAuditService().saveOrUpdateAuditEvent( auditEvent );
               rn.process( createPublishChildEvent( rn, event ) );
            }
            else
            {
               NotificationAuditEvent auditEvent = NotificationAuditEvent.createEvent( this.getEventId(), rn.getId(), TelviRoAuditEventType.TEAM_MEMBER_REMOVED, target.getTargetName());
               auditEvent.setRecipientId( this.getRecipientId() );
               getAuditService().saveOrUpdateAuditEvent( auditEvent );
               return;
            }
         }
         else
         {
            logError( LogMessages.ESCALATION_NULL_RECIPIENT_NOTIFICAION );
         }
         
      }
      catch( Exception e )
      {
         Exception ex = e;
         
         logError( LogMessages.ESCALATION_EXCEPTION, ex );
      }
      
   }
   
   /**
    * Builds a PUBLISH event from this notification to the child, due now, reusing the triggering
    * event's context and company name.
    */
   private NotificationEvent createPublishChildEvent( Notification notification, NotificationEvent event )
   {
      NotificationEvent sEvent = new NotificationEventImpl();
      sEvent.setOriginNotificationID( this.getId() );
      sEvent.setTargetNotification( notification );
      sEvent.setContext( event.getContext() );
      sEvent.setStatus( NotificationEventStatus.PUBLISH );
      sEvent.setTargetDate( new Date( System.currentTimeMillis() ) );
      sEvent.setCompanyName( event.getCompanyName() );
      return sEvent;
   }
   
   @Override
   public boolean isEscalateOnActivate()
   {
      return escalateOnActivate;
   }

   @Override
   public void setEscalateOnActivate( boolean escalateOnActivate )
   {
      this.escalateOnActivate = escalateOnActivate;
   }
   
   @Override
   public boolean isPublishOnActivate()
   {
      return publishOnActivate;
   }

   @Override
   public void setPublishOnActivate( boolean publishOnActivate )
   {
      this.publishOnActivate = publishOnActivate;
   }

   @Override
   public Recipient getIntendedRecipient()
   {
      return getRecipient();
   }
   
   public ContactableTeam getTeam()
   {
      // A lazy Hibernate proxy is swapped for the loaded entity and stored back as the recipient.
      // The cast below then acts on the real object, and later calls skip the unwrap.
      if( getRecipient() instanceof HibernateProxy )
      {
         HibernateProxy proxy = (HibernateProxy) getRecipient();
         LazyInitializer initializer = proxy.getHibernateLazyInitializer();
         ContactableTeam team = (ContactableTeam) initializer.getImplementation();
         setRecipient( team );
      }
      return (ContactableTeam) getRecipient();
   }
   
   @Override
   public boolean isTerminated()
   {
      // Unlike isCompleted, this goes through getState, so it throws when no state is set.
      if( getState() == TeamNotificationState.DELINKED )
         return true;
      else
         return false;
   }

   @Override
   public void terminate()
   {
      // Moves straight to DELINKED, without a state handler or an event.
      setState( TeamNotificationState.DELINKED );
   }
}
