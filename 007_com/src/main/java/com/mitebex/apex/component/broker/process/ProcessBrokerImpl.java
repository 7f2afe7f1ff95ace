/*
 * Routes messages for this node to per-incident process managers and runs the broker's periodic
 * housekeeping. start subscribes to inbound events, event responses, event delete/suspend/resume
 * and incident-delete messages, declares the outbound message types it may publish, registers the
 * hydration controller and schedules four timer events; stop undoes the subscriptions and cancels
 * the timer. Each message handler asks the ProcessBrokerContext for the ProcessManager of the
 * message's incident and forwards the work to it. Timer callbacks run continuations for held
 * managers, pull inactive continuations from the event service into a thread pool, evict old
 * managers and age or delete outbound messages.
 */
package com.mitebex.apex.component.broker.process;

import com.mitebex.apex.component.NodeLogManager;
import com.mitebex.apex.component.communication.messages.DelinkNotificationsMessage;
import com.mitebex.apex.component.communication.messages.DeliverNotificationsMessage;
import com.mitebex.apex.component.communication.messages.EventDeleteMessage;
import com.mitebex.apex.component.communication.messages.EventResumeMessage;
import com.mitebex.apex.component.communication.messages.EventSuspendMessage;
import com.mitebex.apex.component.communication.messages.ExternalServiceMessage;
import com.mitebex.apex.component.communication.messages.ExternalServiceRequestMessage;
import com.mitebex.apex.component.communication.messages.ExternalServiceResponseMessage;
import com.mitebex.apex.component.communication.messages.GenerateNotificationsMessage;
import com.mitebex.apex.component.communication.messages.InboundEventMessage;
import com.mitebex.apex.component.communication.messages.InboundEventMessageImpl;
import com.mitebex.apex.component.communication.messages.IncidentDeleteMessage;
import com.mitebex.apex.component.communication.messages.ProcessEventResponseMessage;
import com.mitebex.apex.component.communication.messages.RequeueNotificationMessage;
import com.mitebex.apex.component.node.NodeComponentImpl;
import com.mitebex.apex.component.thread.InternalEventTimer;
import com.mitebex.apex.model.apia.OutboundMessage;
import com.mitebex.apex.services.node.EventService;
import com.mitebex.apex.services.view.LicenseService;
import com.mitebex.foundation.component.communication.RoutingCriteria;
import com.mitebex.foundation.component.communication.RoutingProperty;
import com.mitebex.foundation.interpreter.invoqscript.ScriptInterpreterFactory;
import com.mitebex.foundation.log.SuppressExceptionLogging;
import com.mitebex.foundation.thread.NamedThreadPool;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.hibernate.exception.LockAcquisitionException;
import org.springframework.dao.CannotAcquireLockException;

/**
 * Process Broker is a dispatching component between incoming messages
 * and the various ProcessManagers.
 * 
 */
public class ProcessBrokerImpl extends NodeComponentImpl implements ProcessBroker, ProcessBrokerInternalEventListener 
{
	/**
	 * Repeat period handed to the internal event timer for the continuation check that works on
	 * managers already held in the context.
	 */
	private long activeProcessContinuationCheckPeriod;

	/**
	 * Repeat period for the continuation check that fetches inactive continuations from the event
	 * service.
	 */
	private long inactiveProcessContinuationCheckPeriod;

	/**
	 * Milliseconds compared in onCleanProcessList against the time elapsed since a manager was
	 * created, not since its last activity.
	 */
	private long processManagerMaxIdleTime;

	private long cleanProcessListPeriod;
	private long apiaQueueCheckPeriod;

	/**
	 * Batch size passed to each getInactiveContinuationsByNode call.
	 */
	private int continuationFetchSize;
	
	/**
	 * Milliseconds slept after dispatching each inactive continuation, unless the license service
	 * supplies a positive seconds-per-event value.
	 */
	private long minDelayBetweenContinuations;

	private ScriptInterpreterFactory scriptFactory;
	
	private TelviRoHydrationController hydrationController;

	private InternalEventTimer internalEventTimer;

	private EventService eventService;
	
	private NamedThreadPool processBrokerThreadPool;
	
	private LicenseService licenseService;

	/**
	 * Threshold passed to updateOldMessage on each outbound message check.
	 */
	private long apiaTimeoutCriterion;
	
	/**
	 * Threshold passed to deleteOldMessage on each outbound message check.
	 */
	private long apiaDeleteTimeoutCriterion;
	
    @Override
	public void start() 
    {
    	// These two subscriptions carry no routing criteria, while the later subscriptions only
    	// receive messages whose NODE_ID matches this node.
    	this.getNodeComponentContext().consume(ProcessEventResponseMessage.class);
    	this.getNodeComponentContext().consume(InboundEventMessageImpl.class);
    	
    	// A new criteria object is built for each filtered subscription, each holding only this
    	// node's id.
    	RoutingCriteria criteria = new RoutingCriteria();
    	criteria.add(RoutingProperty.NODE_ID, this.getNodeComponentModel().getNodeId().toString());
    	
    	this.getNodeComponentContext().consume(EventDeleteMessage.class, criteria);
    	
    	criteria = new RoutingCriteria();
    	criteria.add(RoutingProperty.NODE_ID, this.getNodeComponentModel().getNodeId().toString());
    	
    	this.getNodeComponentContext().consume(EventSuspendMessage.class, criteria);
    	
    	criteria = new RoutingCriteria();
    	criteria.add(RoutingProperty.NODE_ID, this.getNodeComponentModel().getNodeId().toString());
    	
    	this.getNodeComponentContext().consume(EventResumeMessage.class, criteria);

    	criteria = new RoutingCriteria();
    	criteria.add(RoutingProperty.NODE_ID, this.getNodeComponentModel().getNodeId().toString());
    	
    	// ProcessEventResponseMessage is subscribed a second time here with the node filter, which
    	// is why stop unsubscribes it twice.
    	this.getProcessBrokerContext().consume(ProcessEventResponseMessage.class, criteria);
    	
    	criteria = new RoutingCriteria();
    	criteria.add(RoutingProperty.NODE_ID, this.getNodeComponentModel().getNodeId().toString());
    	
    	this.getNodeComponentContext().consume(IncidentDeleteMessage.class, criteria);
    	
    	this.getNodeComponentContext().publish(ExternalServiceRequestMessage.class);
    	
    	this.getNodeComponentContext().publish(ExternalServiceMessage.class);
    	
    	this.getNodeComponentContext().publish(GenerateNotificationsMessage.class);
    	
    	this.getNodeComponentContext().publish(DelinkNotificationsMessage.class);
    	
    	this.getNodeComponentContext().publish(DeliverNotificationsMessage.class);
    	
    	this.getNodeComponentContext().publish(RequeueNotificationMessage.class);
    	
    	// The hydration controller is registered before any timer event is scheduled that could
    	// start script work.
    	this.getScriptFactory().registerHydrationController(this.getTelviRoHydrationController());
    	// Two continuation events share one class; the boolean selects the active or inactive
    	// branch of onContinuationCheckEvent, and all four events use an initial delay of 0.
    	this.getInternalEventTimer().schedule(new ContinuationCheckEvent(this, true), 0, this.getActiveProcessContinuationCheckPeriod());
    	this.getInternalEventTimer().schedule(new ContinuationCheckEvent(this, false), 0, this.getInactiveProcessContinuationCheckPeriod());
		this.getInternalEventTimer().schedule(new CleanProcessListEvent(this), 0, this.getCleanProcessListPeriod());
		this.getInternalEventTimer().schedule(new APIAMessageCheckEvent(this), 0, this.getApiaQueueCheckPeriod());

    	
    	// started is reported only after every subscription and timer event is in place.
    	this.started();
    }

    @Override
	public void stop() 
    {
    	this.getNodeComponentContext().unsubscribe(ProcessEventResponseMessage.class);
    	this.getNodeComponentContext().unsubscribe(InboundEventMessageImpl.class);
    	this.getNodeComponentContext().unsubscribe(EventDeleteMessage.class);
    	this.getNodeComponentContext().unsubscribe(EventSuspendMessage.class);
    	this.getNodeComponentContext().unsubscribe(EventResumeMessage.class);
    	this.getNodeComponentContext().unsubscribe(ProcessEventResponseMessage.class);
    	this.getNodeComponentContext().unsubscribe(IncidentDeleteMessage.class);
    	
    	this.getNodeComponentContext().unpublish(GenerateNotificationsMessage.class);
    	this.getNodeComponentContext().unpublish(ExternalServiceRequestMessage.class);
    	this.getNodeComponentContext().unpublish(ExternalServiceMessage.class);
    	this.getNodeComponentContext().unpublish(DelinkNotificationsMessage.class);
    	this.getNodeComponentContext().unpublish(DeliverNotificationsMessage.class);
    	this.getNodeComponentContext().unpublish(RequeueNotificationMessage.class);

    	// Cancelling the shared timer stops all four events scheduled in start.
    	this.getInternalEventTimer().cancel();
    	this.stopped();
    }
	
    /**
     * Stores the directory in the context and pushes it to every manager the context currently
     * returns.
     */
    public void onScriptLogDirChanged(String scriptLogDir) 
	{
		this.getProcessBrokerContext().setScriptGlobalDir(scriptLogDir);
		
		for (ProcessManager procManager : this.getProcessBrokerContext().getProcessManagers())
		{
			procManager.setGlobalScriptLogDir(scriptLogDir);
		}
	}
    
    public void processInboundEvent(InboundEventMessage message) 
    {
		// The event ids are bound to the log context for the duration of the dispatch and cleared
		// at the end.
		NodeLogManager.configureEvent(message.getEventIds());
		
		this.logDebug(LogMessages.RECEIVED_XML, message);

		ProcessManager procManager = null;
		
		// The event id list is cast through a raw List so each element can be passed to
		// createMainProcess as a String.
		for (String xml : (List<String>) (List) message.getEventIds())
		{
			// The manager is looked up only on the first id, so an empty id list never touches the
			// context; all ids then go to that one incident's manager.
			if (procManager == null)
			{
				procManager = this.getProcessBrokerContext().getProcessManager(message.getIncidentId());
			}
			procManager.createMainProcess(xml);
		}
		
		NodeLogManager.resetEvent();
		NodeLogManager.resetNotification();
    }
    
    public void processEventResponse(ProcessEventResponseMessage message) 
    {
		// Logging is tagged with the notification that produced this response; both event and
		// notification tags are reset afterwards.
		NodeLogManager.configureNotification(message.getSourceNotificationId());
		
    	ProcessManager procManager = this.getProcessBrokerContext().getProcessManager(
				message.getIncident());
		procManager.createHandlerProcess(
				message.getInteractionVariables(), message.getSourceNotificationId());
		
		NodeLogManager.resetEvent();
		NodeLogManager.resetNotification();
    }
    
    public void processExternalServiceResponse(ExternalServiceResponseMessage message)
    {
    	// requestReturned hands back the context stored for this request id, and that context
    	// supplies the incident and the request object name.
    	String requestId = message.getRequestID().toString();
    	ExternalServiceRequestContext context =
    		this.getProcessBrokerContext().requestReturned(requestId);
    	
    	this.getProcessBrokerContext().getProcessManager(
    			context.getIncident()).processExternalServiceResponse(
    					requestId, message.getCommodity(), context.getRequestObjectName(), message.isWasSuccessful());
    }
    
    public void deleteEvent(EventDeleteMessage message)
    {
    	// Every id in the message is deleted through the same incident's manager, in list order.
    	ProcessManager procManager = this.getProcessBrokerContext().getProcessManager(message.getIncident());
    	
    	List<Long> eventIds = message.getEventIds();
    	
    	this.logDebug(LogMessages.DELETE_EVENTS, eventIds);

    	for (Long eventId : eventIds)
    	{
    		procManager.processDeleteEvent(eventId);
    	}
    }
    
    public void suspendEvent(EventSuspendMessage message)
    {
    	ProcessManager procManager = this.getProcessBrokerContext().getProcessManager(message.getIncident());

    	// The last action user is passed on with each suspended event.
    	for (Long eventId : message.getEventIds())
    	{
    		procManager.processSuspendEvent(eventId, message.getLastActionUser());
    	}
    }
    
    public void resumeEvent(EventResumeMessage message)
    {
    	ProcessManager procManager = this.getProcessBrokerContext().getProcessManager(message.getIncident());

    	for (Long eventId : message.getEventIds())
    	{
    		// Each resumed event carries the same last action user from the message.
    		procManager.processResumeEvent(eventId, message.getLastActionUser());
    	}
    }
    
    public void deleteIncident(IncidentDeleteMessage message)
    {
    	ProcessManager procManager = this.getProcessBrokerContext().getProcessManager(message.getIncident());

    	this.logDebug(LogMessages.DELETE_INCIDENT, message.getIncident());
    	// Deletion of the whole incident is left to its manager.
    	procManager.processDeleteIncident();
    }

    public void onContinuationCheckEvent(boolean checkActive)
    {
    	long nodeId = getNodeComponentModel().getNodeId();
    	
    	// The active branch runs continuations synchronously on the timer's thread for every
    	// manager held.
    	if (checkActive)
    	{
    		for (ProcessManager procMan : this.getProcessBrokerContext().getProcessManagers())
    		{
    			procMan.processContinuations();
    		}
    	}
    	else
    	{
    		//load inactive continuations
    		List<String> inactiveContinuations = null;
    		
    		// Batches keep being fetched until the service returns null or an empty list, so the
    		// loop ends only when no inactive continuations remain for this node.
    		while ((inactiveContinuations = this.getEventService().getInactiveContinuationsByNode(
    				nodeId, getContinuationFetchSize())) != null &&
    				inactiveContinuations.size() >= 1)
    		{
    			this.logDebug(LogMessages.PROCESSING_INACTIVE_CONTINUATIONS, inactiveContinuations);
    			
    			long delay = getMinDelayBetweenContinuations();
    			// The license value is in seconds and overrides the configured delay when
    			// positive; e.g. a minimum of 500 with a license value of 2 gives a delay of 2 *
    			// 1000 = 2000 ms.
    			Integer licenseDelay = this.getLicenseService().getNumberOfSecondsPerEvent();
    			
    			if (licenseDelay != null && licenseDelay > 0)
    			{
    				delay = licenseDelay * 1000;
    			}
    			
    			for (String incidentId : inactiveContinuations)
    			{
    				// already handled on this node: only mark it active
    				if (this.getProcessBrokerContext().containsProcessManager(incidentId))
    				{
    					this.getEventService().addActiveContinuation(incidentId, nodeId);
    					continue;
    				}
    				
    				// Continuations for managers not yet held are run on the broker thread pool,
    				// so the timer thread only fetches and dispatches.
    				ProcessManager procMan =
    					this.getProcessBrokerContext().getProcessManager(incidentId);
    				
    				this.getProcessBrokerThreadPool().execute(new ContinuationJob(procMan));
    				
    				try
					{
						// The sleep paces dispatches, spacing one job per incident by the computed
						// delay.
						Thread.sleep(delay);
					}
					catch (InterruptedException e)
					{
						// interruption only shortens the delay
					}
    			}
    			
    			this.logDebug(LogMessages.COMPLETE_PROCESSING_INACTIVE_CONTINUATIONS, inactiveContinuations);
    		}
    	}
    }

    public void onCleanProcessList()
    {
		// Managers are removed through this iterator, so eviction acts on the collection the
		// context returns.
		Iterator<ProcessManager> iter =
			this.getProcessBrokerContext().getProcessManagers().iterator();
		
		long thisNodeId = getNodeComponentModel().getNodeId();
		
		List<String> removedEvents = new ArrayList<String>();
		
		while (iter.hasNext())
		{
			ProcessManager procMan = iter.next();
			
			// Strictly greater than: with a limit of 600000 ms, a manager created 700000 ms ago is
			// removed, one created exactly 600000 ms ago stays.
			if ((System.currentTimeMillis() - procMan.getTimeCreated()) > this.getProcessManagerMaxIdleTime())
			{
				iter.remove();
				// The active continuation mark for this node is dropped along with the manager, so
				// the incident can be picked up again as inactive.
				this.getEventService().removeActiveContinuation(procMan.getIncidentId(), thisNodeId);
				removedEvents.add(procMan.getIncidentId());
			}
		}
		
		// Only logs when at least one manager was evicted.
		if (!removedEvents.isEmpty())
		{
			this.logDebug(LogMessages.CLEAN_PROCESS_LIST, removedEvents);
		}
    }
    
	public void onUpdateOldAPIAMessage()
	{
		
		// Old messages are first updated by the timeout criterion and only then deleted by the
		// separate delete criterion.
		this.hydrationController.getApiaMessageService().updateOldMessage(getApiaTimeoutCriterion());
		
		// Delete old messages
		List<OutboundMessage> oldMessages = this.hydrationController.getApiaMessageService().deleteOldMessage(this.getApiaDeleteTimeoutCriterion());
		// Every deleted message is logged at warn level.
		for(OutboundMessage oldMessage : oldMessages)
		{
			this.logWarn(LogMessages.REMOVE_OLD_AP_MESSAGE, oldMessage.toString() );
		}

	}

	public ScriptInterpreterFactory getScriptFactory() 
	{
		return scriptFactory;
	}

	public void setScriptFactory(ScriptInterpreterFactory scriptFactory) 
	{
		this.scriptFactory = scriptFactory;
	}
	
	/**
	 * Registered with the script factory in start.
	 */
	public TelviRoHydrationController getTelviRoHydrationController() 
	{
		return this.hydrationController;
	}

	public void setTelviRoHydrationController(
			TelviRoHydrationController hydrationController) 
	{
		this.hydrationController = hydrationController;
	}

	/**
	 * The node component context must be a ProcessBrokerContext; otherwise this cast throws
	 * ClassCastException.
	 */
	private ProcessBrokerContext getProcessBrokerContext()
	{
		return (ProcessBrokerContext)this.getNodeComponentContext();
	}

	public InternalEventTimer getInternalEventTimer() 
	{
		return internalEventTimer;
	}

	public void setInternalEventTimer(InternalEventTimer internalEventTimer) 
	{
		this.internalEventTimer = internalEventTimer;
	}

	public EventService getEventService() 
	{
		return eventService;
	}

	public void setEventService(EventService eventService) 
	{
		this.eventService = eventService;
	}

	public long getActiveProcessContinuationCheckPeriod() 
	{
		return activeProcessContinuationCheckPeriod;
	}

	public void setActiveProcessContinuationCheckPeriod(
			long activeProcessContinuationCheckPeriod) 
	{
		this.activeProcessContinuationCheckPeriod = activeProcessContinuationCheckPeriod;
	}

	public long getProcessManagerMaxIdleTime() 
	{
		return processManagerMaxIdleTime;
	}

	public void setProcessManagerMaxIdleTime(long processManagerMaxIdleTime) 
	{
		this.processManagerMaxIdleTime = processManagerMaxIdleTime;
	}

	public long getInactiveProcessContinuationCheckPeriod() 
	{
		return inactiveProcessContinuationCheckPeriod;
	}

	public void setInactiveProcessContinuationCheckPeriod(
			long inactiveProcessContinuationCheckPeriod) 
	{
		this.inactiveProcessContinuationCheckPeriod = inactiveProcessContinuationCheckPeriod;
	}

	public long getCleanProcessListPeriod() 
	{
		return cleanProcessListPeriod;
	}

	public void setCleanProcessListPeriod(long cleanProcessListPeriod) 
	{
		this.cleanProcessListPeriod = cleanProcessListPeriod;
	}

	public int getContinuationFetchSize() 
	{
		return continuationFetchSize;
	}

	public void setContinuationFetchSize(int continuationFetchSize) 
	{
		this.continuationFetchSize = continuationFetchSize;
	}

	/**
	 * Pool that runs the ContinuationJob tasks submitted by the inactive continuation check.
	 */
	public NamedThreadPool getProcessBrokerThreadPool() 
	{
		return processBrokerThreadPool;
	}

	public void setProcessBrokerThreadPool(NamedThreadPool processBrokerThreadPool) 
	{
		this.processBrokerThreadPool = processBrokerThreadPool;
	}

	public LicenseService getLicenseService() 
	{
		return licenseService;
	}

	public void setLicenseService(LicenseService licenseService) 
	{
		this.licenseService = licenseService;
	}

	public long getMinDelayBetweenContinuations() 
	{
		return minDelayBetweenContinuations;
	}

	public void setMinDelayBetweenContinuations(long minDelayBetweenContinuations) 
	{
		this.minDelayBetweenContinuations = minDelayBetweenContinuations;
	}

	public long getApiaTimeoutCriterion() 
	{
		return apiaTimeoutCriterion;
	}

	public void setApiaTimeoutCriterion(long apiaTimeoutCriterion) 
	{
		this.apiaTimeoutCriterion = apiaTimeoutCriterion;
	}

	public long getApiaQueueCheckPeriod() 
	{
		return apiaQueueCheckPeriod;
	}

	public void setApiaQueueCheckPeriod(long apiaQueueCheckPeriod) 
	{
		this.apiaQueueCheckPeriod = apiaQueueCheckPeriod;
	}
	
	/**
	 * Read on every outbound message check, so a new value applies from the next run.
	 */
	public long getApiaDeleteTimeoutCriterion() {
		return apiaDeleteTimeoutCriterion;
	}

	public void setApiaDeleteTimeoutCriterion(long apiaDeleteTimeoutCriterion) {
		this.apiaDeleteTimeoutCriterion = apiaDeleteTimeoutCriterion;
	}

	/**
	 * Inner class so it can log through the enclosing broker; one job is created per dispatched
	 * inactive incident.
	 */
	class ContinuationJob implements Runnable
	{
		
		private ProcessManager processManager;
		
		public ContinuationJob(ProcessManager processManager)
		{
			this.setProcessManager(processManager);
		}

		@SuppressExceptionLogging
		public void run() 
		{
			try
			{
				// Unfinished work is processed before the manager's continuations.
				this.getProcessManager().processUnfinishedJob();
				this.getProcessManager().processContinuations();
			}
			catch (CannotAcquireLockException e)
			{
				ProcessBrokerImpl.this.logDebug(LogMessages.DATABASE_LOCKING_ISSUE, e.getMessage());
			}
			catch (LockAcquisitionException e)
			{
				ProcessBrokerImpl.this.logDebug(LogMessages.DATABASE_LOCKING_ISSUE, e.getMessage());
			}
			catch (Exception e)
			{
				// Any other exception is logged together with its throwable.
				ProcessBrokerImpl.this.logThrowable(e, LogMessages.GENERAL_EXCEPTION, e);
			}
		}

		private ProcessManager getProcessManager()
		{
			return processManager;
		}

		private void setProcessManager(ProcessManager processManager)
		{
			this.processManager = processManager;
		}

	}
	
}
