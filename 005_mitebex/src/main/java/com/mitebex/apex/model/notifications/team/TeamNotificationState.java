/*
 * Runs the life cycle of a team notification as a state machine. Each constant is a shared
 * singleton whose subclass overrides only the handlers for events it reacts to; any other event
 * falls through to processDefault, which just logs a warning. Handlers move the team along by
 * calling setState on the notification, and they keep deferred work in flags on the notification
 * (publishOnActivate, escalateOnActivate), since the state objects hold none of it. Follow-up work
 * is not done inline: coverage checks, children-status checks and events for parent or children
 * are built as new events and handed to the shared context through offer, each with a target date.
 * Delivery results queue a delayed children-status check, and checkAndDelink then decides whether
 * the team ends up FAILED or DELIVERED.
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
	 * Set the amount of delay before checking children's statuses.
	 */
	private static final int DELAY_CHECKING_CHILDREN = 10000;
	
	/**
	 * One instance per state, shared by every team notification. The nested subclasses declare no
	 * fields, so anything that belongs to one notification must be stored on the TeamNotification,
	 * not here.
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
	 * Listed in the same order as the constants above. Any new state must be added both here and
	 * as a constant, or values() will not return it.
	 */
	private static final TeamNotificationState[] values = {CREATED, SUSPENDED, INACTIVE, INACTIVE_SUSPEND,
			PROCESSING, CREATED_SUSPEND, CREATED_INACTIVE, CREATED_INACTIVE_SUSPEND,
			DELIVERED, DELINKED, RECIPIENT_DELETED};
	
	public static TeamNotificationState[] values(){
		return values;
	}
	
	/**
	 * Returns the state name with underscores replaced by spaces, the letter after
	 * each underscore capitalized and all other letters after the first lower-cased.
	 */
	public String getFormattedName(){
		// The character at index 0 is left as it is, because the loop starts at 1. For a name such
		// as "CREATED_INACTIVE", the remaining letters "REATED" are lower-cased, the underscore
		// becomes a space and sets the flag, "I" is upper-cased and "NACTIVE" is lower-cased,
		// which gives "Created Inactive". An empty name gives an empty string.
		StringBuffer b = new StringBuffer(getName());
		boolean makeNextCapital = false;
		for(int i = 1; i < b.length(); i++){
			char next = b.charAt(i);
			if(next == '_'){
				b.setCharAt(i,' ');
				makeNextCapital = true;
			}else if(makeNextCapital){
				b.setCharAt(i,Character.toUpperCase(next));
				makeNextCapital = false;
			}else{
				b.setCharAt(i,Character.toLowerCase(next));
			}
		}
		return b.toString();
		
	}
	
	public TeamNotificationState(){
	}
	
	/**
	 * Fallback for every event that a state does not override. It logs the current state and the
	 * event status and changes nothing on the notification.
	 */
	public void processDefault(TeamNotification teamNotification, NotificationEvent event){
		logWarn(LogMessages.TEAM_DEFAULT, this, event.getStatus());
	}
	
	/**
	 * Hands the same event object to each child right away through process, in iterator order.
	 * Unlike sendEvent, nothing is queued and the target date is not changed.
	 */
	protected void processChildren(TeamNotification teamNotification, NotificationEvent event){
		Iterator<Notification> childrenIt = teamNotification.getChildrenIterator();

		while(childrenIt.hasNext()){
			Notification child = childrenIt.next();
			child.process(event);
		}
	}
	
	/**
	 * Builds a new event for targetNotification with the team's id as origin, the incoming event's
	 * context, status and company, and a target date of now plus delay. It then queues that event
	 * on the context. targetEventStatus only decides whether script variables are added; the
	 * status actually copied is always teamEvent.getStatus().
	 */
	protected void sendEvent(TeamNotification teamNotification, NotificationEvent teamEvent,
			Notification targetNotification, NotificationEventStatus targetEventStatus, 
			long delay){
		NotificationEvent targetEvent = new NotificationEventImpl();
		targetEvent.setOriginNotificationID(teamNotification.getId());
		targetEvent.setTargetNotification(targetNotification);
		targetEvent.setContext(teamEvent.getContext());
		targetEvent.setStatus(teamEvent.getStatus());
		targetEvent.setTargetDate(new Date(System.currentTimeMillis()+delay));
		targetEvent.setCompanyName(teamEvent.getCompanyName());
		ScriptObject scriptObject = teamEvent.getScriptObject();
		
		// For DELINKED the script object is attached without any new variables.
		if (targetEventStatus != NotificationEventStatus.DELINKED) {
					
			// The TEAM_* variables are written every time an event passes through a team. The
			// RECIPIENT_* variables below are written only when absent, so values set by an
			// earlier sender stay in place.
			scriptObject.createVariable(NotificationVariable.TEAM_ID.toString(), new Long(teamNotification.getRecipient().getId()));
			scriptObject.createStrVariable(NotificationVariable.TEAM_TARGET.toString(), teamNotification.getRecipient().getNotificationTargetName());
			scriptObject.createVariable(NotificationVariable.TEAM_NOTIFICATION_ID.toString(), new Long(teamNotification.getId()));
			
			if (!scriptObject.variableExists(NotificationVariable.RECIPIENT_ID.toString())) {
				scriptObject.createVariable(NotificationVariable.RECIPIENT_ID.toString(), teamNotification.getRecipient().getId());
			}
			
			if (!scriptObject.variableExists(NotificationVariable.RECIPIENT_TARGET.toString())) {
				scriptObject.createStrVariable(NotificationVariable.RECIPIENT_TARGET.toString(), teamNotification.getRecipient().getNotificationTargetName());
			}
			
			if (!scriptObject.variableExists(NotificationVariable.RECIPIENT_NOTIFICATION_ID.toString())) {
				scriptObject.createVariable(NotificationVariable.RECIPIENT_NOTIFICATION_ID.toString(), new Long (teamNotification.getId()));
			}
			
			// The response variables are added only when the incoming status is RECEIVED_RESPONSE,
			// whatever targetEventStatus is.
			if (teamEvent.getStatus() == NotificationEventStatus.RECEIVED_RESPONSE) {
				if (!scriptObject.variableExists(NotificationVariable.RESPONSE_EVENT.toString())) {
					scriptObject.createStrVariable(NotificationVariable.RESPONSE_EVENT.toString(), NotificationEventStatus.RECEIVED_RESPONSE.toString());
				}
				
				// The reply is copied from the team event only if that event carries one and the
				// script object does not have one yet.
				if (!scriptObject.variableExists(NotificationVariable.REPLY.toString()) && teamEvent.variableExists(NotificationVariable.REPLY.toString())) {
					scriptObject.createStrVariable(NotificationVariable.REPLY.toString(), teamEvent.getStringValue(NotificationVariable.REPLY.toString()));
				}
				
				// The responder source is the team's source notification, set only once.
				if (!scriptObject.variableExists(NotificationVariable.RESPONDER_SOURCE_NOTIFICATION_ID.toString())) {
					scriptObject.createVariable(NotificationVariable.RESPONDER_SOURCE_NOTIFICATION_ID.toString(), new Long (teamNotification.getSourceNotification().getId()));
				} 
				
				// Team notification ids are appended on every response.
				scriptObject.addVariableValue(NotificationVariable.TEAM_NOTIFICATION_IDS.toString(), new Long (teamNotification.getId()));
			}
		
		}
		
		targetEvent.setScriptObject(scriptObject);
		// The event is queued rather than processed, so the target receives it only when the
		// context dispatches it.
		teamEvent.getContext().offer(targetEvent);
	}
	
	/**
	 * Queues a CHECK_CHILDERN_STATUS event that the team sends to itself. It keeps the origin id
	 * of the incoming event, which is the notification that reported the result, because
	 * checkAndDelink later looks that origin up. No script object is attached.
	 */
	protected void sendCheckAndDelinkEvent(TeamNotification teamNotification, NotificationEvent teamEvent, 
			long delay){
		NotificationEvent targetEvent = new NotificationEventImpl();
		targetEvent.setOriginNotificationID(teamEvent.getOriginNotificationID());
		targetEvent.setTargetNotification(teamNotification);
		targetEvent.setContext(teamEvent.getContext());
		targetEvent.setStatus(NotificationEventStatus.CHECK_CHILDERN_STATUS);
		targetEvent.setTargetDate(new Date(System.currentTimeMillis()+delay));
		targetEvent.setCompanyName(teamEvent.getCompanyName());
		teamEvent.getContext().offer(targetEvent);
	}
	/**
	 * Event Processors
	 * Allow different states of the TeamNotification to handle NotificationEvents 
	 * independently.
	 */
	public void processPublish(TeamNotification teamNotification, NotificationEvent event) {
		// In this base class every processor from here to processResume only delegates to
		// processDefault. A state reacts to an event only by overriding it.
		processDefault(teamNotification,event);
	}
	public void processEscalate(TeamNotification teamNotification, NotificationEvent event){
		processDefault(teamNotification,event);
	}
	public void processDelivered(TeamNotification teamNotification, NotificationEvent event){
		processDefault(teamNotification,event);
	}
	public void processDeliveryFailure(TeamNotification teamNotification, NotificationEvent event){
		processDefault(teamNotification,event);
	}
	public void processReceivedResponse(TeamNotification teamNotification, NotificationEvent event){
		processDefault(teamNotification,event);
	}
	public void processSuccessfulDelivery(TeamNotification teamNotification, NotificationEvent event){
		processDefault(teamNotification,event);
	}
	public void processCheckCoverage(TeamNotification teamNotification, NotificationEvent event){
		processDefault(teamNotification,event);
	}
	public void processSuspend(TeamNotification teamNotification, NotificationEvent event){
		processDefault(teamNotification,event);
	}
	public void processResume(TeamNotification teamNotification, NotificationEvent event){
		processDefault(teamNotification,event);
	}
	/**
	 * Handles the delayed check of the children's statuses that is queued
	 * after a delivery result.
	 */
	public void processCheckChildrenStatus(TeamNotification teamNotification, NotificationEvent event){
		// No state subclass overrides this, so the check runs in every state, DELIVERED and
		// DELINKED included.
		checkAndDelink(teamNotification, event);
	}
	/**
	 * A DELINKED team only records an audit event and forwards nothing. In every other state the
	 * event is sent again, with no delay, to each child from getChildren().
	 */
	public void processRequeue(TeamNotification teamNotification, NotificationEvent event){
		if(this == TeamNotificationState.DELINKED){
			NotificationAuditEvent auditEvent = 
					NotificationAuditEvent.createEvent(
							teamNotification.getEventId(), 
							teamNotification.getId(), 
							TelviRoAuditEventType.NOTIFICATION_DELINKED_CANNOT_REQUEUE);
			getAuditService().saveOrUpdateAuditEvent(auditEvent);
		}else{
			Iterator<Notification> terminalIt = teamNotification.getChildren().iterator();
			while(terminalIt.hasNext()){
				Notification terminal = terminalIt.next();
				sendEvent(teamNotification,event,terminal,event.getStatus(),0);
			}
		}
	}
	/**
	 * No state subclass overrides this either, so a team is delinked from any state. The order is:
	 * set the state, cancel delivery, delete the team's pending events, queue the event for each
	 * child, and finally deactivate the team. If the event status is DELINKED, sendEvent adds no
	 * script variables.
	 */
	public void processDelinked(TeamNotification teamNotification, NotificationEvent event){
		teamNotification.setState(DELINKED);
		teamNotification.setDeliveryStatus(DeliveryStatus.CANCELLED);
		NotificationService notificationService = event.getContext().getNotificationService();
		notificationService.deleteAllNotificationEvents(teamNotification.getId());
		// Pass DELINKED event on to any potential children
		Iterator<Notification> childrenIt = teamNotification.getChildrenIterator();
		while(childrenIt.hasNext()){
			Notification child = childrenIt.next();
			sendEvent(teamNotification,event,child,event.getStatus(),0);
		}
		// Deactivate if DELINKED
		teamNotification.setActive(false);
	}
	/**
	 * State Classes
	 */
	private static class CREATED extends TeamNotificationState {
		
		/**
		 * The state is set to PROCESSING before generateChildren runs. That call may replace it
		 * with DELINKED when it finds a cycle, so swapping the two lines would overwrite DELINKED
		 * with PROCESSING.
		 */
		public void processPublish(TeamNotification teamNotification, NotificationEvent event){
			teamNotification.setState(PROCESSING);
			generateChildren(teamNotification, event);
		}
		
		public void processSuspend(TeamNotification teamNotification, NotificationEvent event){
			teamNotification.setState(CREATED_SUSPEND);
		}
		
		/**
		 * If the timeframe is active now, the next out-of-coverage check is scheduled and the
		 * state stays the same. Otherwise the next in-coverage check is scheduled and the team
		 * moves to CREATED_INACTIVE.
		 */
		public void processCheckCoverage(TeamNotification teamNotification, NotificationEvent event){
			if(teamNotification.getTimeframe().isActive(new Date())){
				createOutOfCoverageEvent(teamNotification, event);
			} else {
				createInCoverageEvent(teamNotification, event);
				teamNotification.setState(CREATED_INACTIVE);
			}
		}
		
		/**
		 * Deletes the team's pending events, marks the team DELIVERED and then passes the same
		 * event straight to the children. The other non-final states use the same handler.
		 */
		public void processDelivered(TeamNotification teamNotification, NotificationEvent event){
			NotificationService notificationService = event.getContext().getNotificationService();
			notificationService.deleteAllNotificationEvents(teamNotification.getId());
			teamNotification.setState(DELIVERED);
			processChildren(teamNotification, event);
		}
	}
	private static class SUSPENDED extends TeamNotificationState {
		/**
		 * Publishing is deferred: the flag is set here and read by processResume.
		 */
		public void processPublish(TeamNotification teamNotification, NotificationEvent event){
			teamNotification.setPublishOnActivate(true);
		}
		/**
		 * Unlike CREATED, leaving coverage here moves the team to CREATED_INACTIVE_SUSPEND.
		 */
		public void processCheckCoverage(TeamNotification teamNotification, NotificationEvent event){
			if(teamNotification.getTimeframe().isActive(new Date())){
				createOutOfCoverageEvent(teamNotification, event);
			} else {
				createInCoverageEvent(teamNotification, event);
				teamNotification.setState(CREATED_INACTIVE_SUSPEND);
			}
		}
		
		/**
		 * If a publish arrived while suspended, the team becomes PROCESSING, publishes, and then
		 * the flag is cleared. Without that flag it goes back to CREATED.
		 */
		public void processResume(TeamNotification teamNotification, NotificationEvent event){
			if(teamNotification.isPublishOnActivate()){
				teamNotification.setState(PROCESSING);
				generateChildren(teamNotification, event);
				teamNotification.setPublishOnActivate(false);
			} else {
				teamNotification.setState(CREATED);
			}
		}
		
		public void processDelivered(TeamNotification teamNotification, NotificationEvent event){
			NotificationService notificationService = event.getContext().getNotificationService();
			notificationService.deleteAllNotificationEvents(teamNotification.getId());
			teamNotification.setState(DELIVERED);
			processChildren(teamNotification, event);
		}
	}
	
	private static class INACTIVE extends TeamNotificationState {
		/**
		 * Escalation is deferred until coverage returns; processCheckCoverage reads and clears the
		 * flag.
		 */
		public void processEscalate(TeamNotification teamNotification, NotificationEvent event){
			teamNotification.setEscalateOnActivate(true);
		}
		
		/**
		 * When coverage returns, the next out-of-coverage check is scheduled first. Then a RESUME
		 * event made by the factory is passed straight to the children, the team becomes
		 * PROCESSING, and any deferred escalation is run.
		 */
		public void processCheckCoverage(TeamNotification teamNotification, NotificationEvent event){
			if(teamNotification.getTimeframe().isActive(new Date())){
				createOutOfCoverageEvent(teamNotification, event);
				NotificationEvent resumeEvent = 
						event.getContext().getNotificationFactory().createNotificationEvent(
								teamNotification, 
								teamNotification, 
								event.getContext(), 
								NotificationEventStatus.RESUME,
								new Date());
				processChildren(teamNotification,resumeEvent);
				teamNotification.setState(PROCESSING);
				
				if(teamNotification.isEscalateOnActivate()){
					teamNotification.escalateMemberNotifications(event);
					teamNotification.setEscalateOnActivate(false);
				}
			} else {
				createInCoverageEvent(teamNotification, event);
			}
		}
		
		public void processSuspend(TeamNotification teamNotification, NotificationEvent event){
			teamNotification.setState(INACTIVE_SUSPEND);
		}	
		
		/**
		 * Queues the children-status check 10 seconds later and forwards the failure to the parent
		 * with no delay. PROCESSING and the suspended states do the same.
		 */
		public void processDeliveryFailure(TeamNotification teamNotification, NotificationEvent event){
			sendCheckAndDelinkEvent(teamNotification, event, DELAY_CHECKING_CHILDREN);	
			sendEvent(teamNotification,event,teamNotification.getParent(),event.getStatus(),0);
		}
		
		/**
		 * Marks the team RESPONDED and forwards the response up to its parent.
		 */
		public void processReceivedResponse(TeamNotification teamNotification, NotificationEvent event){
			processResponse(teamNotification, event);
		}
		
		public void processSuccessfulDelivery(TeamNotification teamNotification, NotificationEvent event){
			sendCheckAndDelinkEvent(teamNotification, event, DELAY_CHECKING_CHILDREN);	
			sendEvent(teamNotification,event,teamNotification.getParent(),event.getStatus(),0);
		}
		
		public void processDelivered(TeamNotification teamNotification, NotificationEvent event){
			NotificationService notificationService = event.getContext().getNotificationService();
			notificationService.deleteAllNotificationEvents(teamNotification.getId());
			teamNotification.setState(DELIVERED);
			processChildren(teamNotification, event);
		}
	}
	
	private static class INACTIVE_SUSPEND extends TeamNotificationState {
		public void processEscalate(TeamNotification teamNotification, NotificationEvent event){
			teamNotification.setEscalateOnActivate(true);
		}
		
		/**
		 * Resuming only clears the suspension. The team stays out of coverage until a later
		 * coverage check brings it back.
		 */
		public void processResume(TeamNotification teamNotification, NotificationEvent event){
			teamNotification.setState(INACTIVE);
		}
		
		/**
		 * Coverage returning while suspended moves the team to SUSPENDED, not PROCESSING, so the
		 * children are not resumed here.
		 */
		public void processCheckCoverage(TeamNotification teamNotification, NotificationEvent event){
			if(teamNotification.getTimeframe().isActive(new Date())){
				createOutOfCoverageEvent(teamNotification, event);
				teamNotification.setState(SUSPENDED);
			} else {
				createInCoverageEvent(teamNotification, event);
			}
		}	
		public void processDeliveryFailure(TeamNotification teamNotification, NotificationEvent event){
			sendCheckAndDelinkEvent(teamNotification, event, DELAY_CHECKING_CHILDREN);	
			sendEvent(teamNotification,event,teamNotification.getParent(),event.getStatus(),0);
		}
		
		public void processReceivedResponse(TeamNotification teamNotification, NotificationEvent event){
			processResponse(teamNotification, event);
		}
		
		public void processSuccessfulDelivery(TeamNotification teamNotification, NotificationEvent event){
			sendCheckAndDelinkEvent(teamNotification, event, DELAY_CHECKING_CHILDREN);	
			sendEvent(teamNotification,event,teamNotification.getParent(),event.getStatus(),0);
		}
		
		public void processDelivered(TeamNotification teamNotification, NotificationEvent event){
			NotificationService notificationService = event.getContext().getNotificationService();
			notificationService.deleteAllNotificationEvents(teamNotification.getId());
			teamNotification.setState(DELIVERED);
			processChildren(teamNotification, event);
		}
	}
	
	
	private static class PROCESSING extends TeamNotificationState {
	
		/**
		 * While processing, escalation runs at once instead of being deferred.
		 */
		public void processEscalate(TeamNotification teamNotification, NotificationEvent event){
			teamNotification.escalateMemberNotifications(event);
		}
		
		/**
		 * On leaving coverage the team becomes INACTIVE. The children then get a SUSPEND event
		 * made by the factory, carrying the incoming event's inCoverageDate, which
		 * createOutOfCoverageEvent set when it queued the check.
		 */
		public void processCheckCoverage(TeamNotification teamNotification, NotificationEvent event){
			if(teamNotification.getTimeframe().isActive(new Date())){
				createOutOfCoverageEvent(teamNotification, event);
			} else {
				createInCoverageEvent(teamNotification, event);
				teamNotification.setState(INACTIVE);
				NotificationEvent parentSuspendEvent =
						event.getContext().getNotificationFactory().createNotificationEvent(
								teamNotification,
								teamNotification,
								event.getContext(),
								NotificationEventStatus.SUSPEND,
								new Date());
				parentSuspendEvent.setInCoverageDate(event.getInCoverageDate());
				processChildren(teamNotification,parentSuspendEvent);
			}
		}
		
		/**
		 * The state changes first, then the same suspend event is passed to each child.
		 */
		public void processSuspend(TeamNotification teamNotification, NotificationEvent event){
			teamNotification.setState(SUSPENDED);
			processChildren(teamNotification,event);
		}
		
		public void processDeliveryFailure(TeamNotification teamNotification, NotificationEvent event){
			sendCheckAndDelinkEvent(teamNotification, event, DELAY_CHECKING_CHILDREN);	
			sendEvent(teamNotification,event,teamNotification.getParent(),event.getStatus(),0);
		}
		
		public void processReceivedResponse(TeamNotification teamNotification, NotificationEvent event){
			processResponse(teamNotification, event);
		}
		
		public void processSuccessfulDelivery(TeamNotification teamNotification, NotificationEvent event){
			sendCheckAndDelinkEvent(teamNotification, event, DELAY_CHECKING_CHILDREN);	
			sendEvent(teamNotification,event,teamNotification.getParent(),event.getStatus(),0);
		}
		
		public void processDelivered(TeamNotification teamNotification, NotificationEvent event){
			NotificationService notificationService = event.getContext().getNotificationService();
			notificationService.deleteAllNotificationEvents(teamNotification.getId());
			teamNotification.setState(DELIVERED);
			processChildren(teamNotification, event);
		}
	}
	
	private static class CREATED_SUSPEND extends TeamNotificationState {
		
		public void processCheckCoverage(TeamNotification teamNotification, NotificationEvent event){
			if(teamNotification.getTimeframe().isActive(new Date())){
				createOutOfCoverageEvent(teamNotification, event);
			} else {
				createInCoverageEvent(teamNotification, event);
				teamNotification.setState(INACTIVE_SUSPEND);
			}
		}
		
		/**
		 * The resume event goes to the children first, then the team becomes PROCESSING, then any
		 * deferred escalation runs. The publishOnActivate flag is not checked here.
		 */
		public void processResume(TeamNotification teamNotification, NotificationEvent event){
			processChildren(teamNotification, event);
			teamNotification.setState(PROCESSING);
			if(teamNotification.isEscalateOnActivate()){
				teamNotification.escalateMemberNotifications(event);
				teamNotification.setEscalateOnActivate(false);
			}
		}
		
		public void processEscalate(TeamNotification teamNotification, NotificationEvent event){
			teamNotification.setEscalateOnActivate(true);
		}
		
		public void processDeliveryFailure(TeamNotification teamNotification, NotificationEvent event){
			sendCheckAndDelinkEvent(teamNotification, event, DELAY_CHECKING_CHILDREN);	
			sendEvent(teamNotification,event,teamNotification.getParent(),event.getStatus(),0);
		}
		
		public void processReceivedResponse(TeamNotification teamNotification, NotificationEvent event){
			processResponse(teamNotification, event);
		}
		
		public void processSuccessfulDelivery(TeamNotification teamNotification, NotificationEvent event){
			sendCheckAndDelinkEvent(teamNotification, event, DELAY_CHECKING_CHILDREN);	
			sendEvent(teamNotification,event,teamNotification.getParent(),event.getStatus(),0);
		}
		
		public void processDelivered(TeamNotification teamNotification, NotificationEvent event){
			NotificationService notificationService = event.getContext().getNotificationService();
			notificationService.deleteAllNotificationEvents(teamNotification.getId());
			teamNotification.setState(DELIVERED);
			processChildren(teamNotification, event);
		}
	}
	
	private static class CREATED_INACTIVE extends TeamNotificationState {
		
		/**
		 * Publishing is deferred until coverage returns; processCheckCoverage reads and clears the
		 * flag.
		 */
		public void processPublish(TeamNotification teamNotification, NotificationEvent event){
			teamNotification.setPublishOnActivate(true);
		}
		
		public void processSuspend(TeamNotification teamNotification, NotificationEvent event){
			teamNotification.setState(CREATED_INACTIVE_SUSPEND);
		}
		
		/**
		 * When coverage returns, a deferred publish moves the team to PROCESSING and publishes, in
		 * the same order as CREATED. Without it the team goes back to CREATED.
		 */
		public void processCheckCoverage(TeamNotification teamNotification, NotificationEvent event){
			if(teamNotification.getTimeframe().isActive(new Date())){
				createOutOfCoverageEvent(teamNotification, event);
				if(teamNotification.isPublishOnActivate()){
					teamNotification.setState(PROCESSING);
					generateChildren(teamNotification, event);
					teamNotification.setPublishOnActivate(false);
				} else {
					teamNotification.setState(CREATED);
				}				
			} else {
				createInCoverageEvent(teamNotification, event);
			}
		}	
		public void processDelivered(TeamNotification teamNotification, NotificationEvent event){
			NotificationService notificationService = event.getContext().getNotificationService();
			notificationService.deleteAllNotificationEvents(teamNotification.getId());
			teamNotification.setState(DELIVERED);
			processChildren(teamNotification, event);
		}
	}
	
	private static class CREATED_INACTIVE_SUSPEND extends TeamNotificationState {
		
		/**
		 * Publishing is deferred. Once the team is resumed, the flag is read when coverage
		 * returns.
		 */
		public void processPublish(TeamNotification teamNotification, NotificationEvent event){
			teamNotification.setPublishOnActivate(true);
		}
		
		/**
		 * Coverage returning while suspended only moves the team to CREATED_SUSPEND.
		 */
		public void processCheckCoverage(TeamNotification teamNotification, NotificationEvent event){
			if(teamNotification.getTimeframe().isActive(new Date())){
				createOutOfCoverageEvent(teamNotification, event);
				teamNotification.setState(CREATED_SUSPEND);
			} else {
				createInCoverageEvent(teamNotification, event);
			}
		}
		
		/**
		 * Resuming keeps the team inactive. Publishing waits for the next coverage check.
		 */
		public void processResume(TeamNotification teamNotification, NotificationEvent event){
			teamNotification.setState(CREATED_INACTIVE);
		}
		
		public void processDelivered(TeamNotification teamNotification, NotificationEvent event){
			NotificationService notificationService = event.getContext().getNotificationService();
			notificationService.deleteAllNotificationEvents(teamNotification.getId());
			teamNotification.setState(DELIVERED);
			processChildren(teamNotification, event);
		}
	}
	
	private static class DELIVERED extends TeamNotificationState {
		/**
		 * A repeated delivered event is only logged. This state handles no other event beyond the
		 * base requeue, delinked and children-check handlers.
		 */
		public void processDelivered(TeamNotification teamNotification, NotificationEvent event){
			logDebug(LogMessages.ALREADY_DELIVERED);
		}
	}
	
	/**
	 * Overrides nothing. processRequeue checks for this instance so that a requeue is audited
	 * instead of sent on.
	 */
	private static class DELINKED extends TeamNotificationState {
	}
	
	/**
	 * Overrides nothing, so every event except requeue, delinked and children-check just logs a
	 * warning.
	 */
	private static class RECIPIENT_DELETED extends TeamNotificationState {
	}
	
	/**
	 * When a cycle is found, the team is marked attempted, a warning and an audit event are
	 * recorded, and it becomes DELINKED without publishing. Because the team is marked attempted,
	 * checkAndDelink skips its child count for this team.
	 */
	protected void generateChildren(TeamNotification teamNotification, NotificationEvent event){
		if(isToCreateCycle(teamNotification, event)){
			teamNotification.setAttempted(true);
			Recipient recipient = teamNotification.getRecipient(); 
			logWarn(LogMessages.CIRCULAR_REFERENCE_FOUND,recipient.getNotificationTargetName());
			NotificationAuditEvent auditEvent = 
					NotificationAuditEvent.createEvent(
							teamNotification.getEventId(), 
							teamNotification.getId(), 
							TelviRoAuditEventType.TEAM_CIRCULAR_REFERENCE);
			getAuditService().saveOrUpdateAuditEvent(auditEvent);
			teamNotification.setState(DELINKED);
		}else{
			teamNotification.publish(event);
		}
	}

	/**
	 * Walks up from the immediate parent until the chain ends or reaches the source notification,
	 * which is itself not checked. At each TEAM ancestor it compares recipient ids. For example,
	 * with team A (recipient 7) above team B (recipient 9) above team C (recipient 7), and the
	 * source above A, publishing C checks B (9, no match) and then A (7, match), so it returns
	 * true.
	 */
	protected boolean isToCreateCycle(TeamNotification teamNotification, NotificationEvent event) {

		boolean cycleCreated = false;
		Notification parent = teamNotification.getParent();
		Recipient recipient = teamNotification.getRecipient();
		
		// walk up to the source notification looking for a parent team with the same recipient
		while(parent != null && parent.getId() != teamNotification.getSourceNotification().getId()){
			if(parent.getCategory() == NotificationCategory.TEAM){
				TeamNotification parentTeamNotification = event.getContext().getNotificationService().castToTeamNotification(parent);
				Recipient parentRec = parentTeamNotification.getRecipient();
				if(recipient.getId() == parentRec.getId()){
					cycleCreated = true;
					break;
				}
		}
		parent = parent.getParent();
		}
		return cycleCreated;
	}
	
	/**
	 * Does nothing without a timeframe. It finds the end of the current covered window, limited by
	 * the source's end date, and schedules a CHECK_COVERAGE event only if that end comes before
	 * the period end. The event also carries the next active time as its inCoverageDate.
	 */
	protected void createOutOfCoverageEvent(TeamNotification teamNotification,
			NotificationEvent event) {
		CoverageTimeframe timeframe = teamNotification.getTimeframe();
		if(timeframe != null){
			Date endOfPeriod = teamNotification.getSourceNotification().getNotificationEndDate();
			Date endOfTimeframe = timeframe.getOutOfCoverageTime(new Date(), endOfPeriod);
			Date inCoverageDate = timeframe.getNextActiveTimeframe(new Date());
			
			// create coverage event
			if(endOfTimeframe != null && endOfTimeframe.before(endOfPeriod)){
				NotificationEvent suspendEvent = new NotificationEventImpl();
				suspendEvent.setOriginNotificationID(teamNotification.getId());
				suspendEvent.setTargetNotification(teamNotification);
				suspendEvent.setContext(event.getContext());
				suspendEvent.setStatus(NotificationEventStatus.CHECK_COVERAGE);
				suspendEvent.setInCoverageDate(inCoverageDate);
				
				// automatically delay the event by 1 sec to enforce end time
				suspendEvent.setTargetDate(new Date(endOfTimeframe.getTime()+TimeUnit.MILLISECONDS.convert(1, TimeUnit.SECONDS)));
				suspendEvent.setCompanyName(event.getCompanyName());
				event.getContext().offer(suspendEvent);
			}
		}
		
	}
	
	/**
	 * Mirrors createOutOfCoverageEvent, but uses the start of the next covered window and sets no
	 * inCoverageDate.
	 */
	protected void createInCoverageEvent(TeamNotification teamNotification,
			NotificationEvent event) {
		CoverageTimeframe timeframe = teamNotification.getTimeframe();
		if(timeframe != null){
			Date endOfPeriod = teamNotification.getSourceNotification().getNotificationEndDate();
			Date startOfTimeframe = timeframe.getInCoverageTime(new Date(), endOfPeriod);
			// create coverage event
			if(startOfTimeframe != null && startOfTimeframe.before(endOfPeriod)){
				NotificationEvent resumeEvent = new NotificationEventImpl();
				resumeEvent.setOriginNotificationID(teamNotification.getId());
				resumeEvent.setTargetNotification(teamNotification);
				resumeEvent.setContext(event.getContext());
				resumeEvent.setStatus(NotificationEventStatus.CHECK_COVERAGE);
				
				
				// automatically give the event a delay of 1 sec to enforce time
				resumeEvent.setTargetDate(new Date(startOfTimeframe.getTime()
						+ TimeUnit.MILLISECONDS.convert(1, TimeUnit.SECONDS)));
				resumeEvent.setCompanyName(event.getCompanyName());
				event.getContext().offer(resumeEvent);
			}
		}
	}
	
	/**
	 * First, if the team is not yet attempted, the service counts unattempted children relative to
	 * the origin notification that queued this check. A count of zero or less marks the team
	 * attempted. Second, an attempted team whose status is not already FAILED, DELIVERED,
	 * DEVICE_READ or DEVICE_DELIVERED gets a final status. It becomes FAILED only when the origin
	 * failed and the service counts at most one non-failed child. For example, a count of 1 gives
	 * FAILED and a count of 2 gives DELIVERED.
	 */
	protected void checkAndDelink(TeamNotification teamNotification, NotificationEvent event){
		NotificationService notificationService = event.getContext().getNotificationService();
		if(!teamNotification.isAttempted()){
			Notification orginNotification = notificationService.getNotification(event.getOriginNotificationID());
			int notAttemptedCount = notificationService.unAttemptedChildCount(teamNotification,orginNotification);			
				if(notAttemptedCount <= 0){
					teamNotification.setAttempted(true);
				}
		}
		if(teamNotification.isAttempted() &&
		   teamNotification.getDeliveryStatus() != DeliveryStatus.FAILED &&
		   teamNotification.getDeliveryStatus() != DeliveryStatus.DELIVERED &&
		   teamNotification.getDeliveryStatus() != DeliveryStatus.DEVICE_READ &&
		   teamNotification.getDeliveryStatus() != DeliveryStatus.DEVICE_DELIVERED){
			boolean deliveryFailure = false;
			Notification orginNotification = notificationService.getNotification(event.getOriginNotificationID());
			if(orginNotification.getDeliveryStatus() == DeliveryStatus.FAILED){
				int successCount = notificationService.nonFailedChildCount(teamNotification,orginNotification);

				// the team fails when at most one non-failed child is counted
				if(successCount <= 1){
					deliveryFailure = true;
				}
			}
			if(deliveryFailure){
				teamNotification.setDeliveryStatus(DeliveryStatus.FAILED);
			}else{
				teamNotification.setDeliveryStatus(DeliveryStatus.DELIVERED);	
			}
		}
	}
	
	/**
	 * The status is set to RESPONDED even when the event has no reply. When a reply is present,
	 * its text, the time received and the contribution matched through the event's domain are
	 * stored. The event is then forwarded to the parent with no delay, and for RECEIVED_RESPONSE,
	 * sendEvent adds the response variables.
	 */
	protected void processResponse(TeamNotification teamNotification, NotificationEvent event) {
		teamNotification.setDeliveryStatus(DeliveryStatus.RESPONDED);
		if (event.variableExists(NotificationVariable.REPLY.toString())) {
			String reply = event.getStringValue(NotificationVariable.REPLY.toString());
			Contribution contribution = teamNotification.getEvent().getDomain().getContributionForResponse(reply);

			teamNotification.setLastResponseValue(reply);
			teamNotification.setLastResponseReceived(new Date());
			teamNotification.setLastResponseContribution(contribution);
		}
		
		sendEvent(teamNotification, event, teamNotification.getParent(), event.getStatus(), 0);
	}
}
