/*
 * A node component that takes inbound event, event response, external service response, event
 * delete, suspend and resume, and incident delete messages, and hands each one to the
 * ProcessManager that the broker context returns for the message's incident. start subscribes to
 * these messages and declares the external service and notification messages it publishes. It then
 * registers the hydration controller with the script factory and schedules four repeating timer
 * events; these are built with this instance, which implements the listener interface whose on...
 * methods they drive. State is shared through the ProcessBrokerContext, which holds the managers,
 * and the EventService, which records active continuations per node. The collaborators must be set
 * through the setters before start runs; stop undoes the subscriptions and cancels the timer.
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
import com.mitebex.foundation.thread.NamedThreadPool;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import com.mitebex.foundation.log.SuppressExceptionLogging;
import org.hibernate.exception.LockAcquisitionException;
import org.springframework.dao.CannotAcquireLockException;

/**
 * Implements ProcessBrokerInternalEventListener so the timer events created in start can call back
 * into onContinuationCheckEvent, onCleanProcessList and onUpdateOldAPIAMessage on this instance.
 */
public class ProcessBrokerImpl extends NodeComponentImpl implements ProcessBroker, ProcessBrokerInternalEventListener
{
	/**
	 * These period fields are passed, unconverted, as the repeat interval of the matching timer
	 * event in start.
	 */
	private long activeProcessContinuationCheckPeriod;
	private long inactiveProcessContinuationCheckPeriod;
	/**
	 * Compared against the age of a ProcessManager measured from its creation time, not from its
	 * last use.
	 */
	private long processManagerMaxIdleTime;
	private long cleanProcessListPeriod;
	private long apiaQueueCheckPeriod;

	/**
	 * Upper bound passed to getInactiveContinuationsByNode for each batch of incident ids fetched
	 * during the inactive continuation check.
	 */
	private int continuationFetchSize;
	/**
	 * Default pause after each ContinuationJob is dispatched; replaced by the license seconds
	 * times 1000 when that value is positive, e.g. 3 seconds gives 3000.
	 */
	private long minDelayBetweenContinuations;

	private ScriptInterpreterFactory scriptFactory;
	private TelviRoHydrationController hydrationController;
	private InternalEventTimer internalEventTimer;
	private EventService eventService;
	private NamedThreadPool processBrokerThreadPool;
	private LicenseService licenseService;
	/**
	 * Passed to updateOldMessage; the delete criterion below is passed to deleteOldMessage in the
	 * same periodic callback.
	 */
	private long apiaTimeoutCriterion;
	private long apiaDeleteTimeoutCriterion;

	@Override
	public void start()
	{
		// Consume all that we need to consume
		getNodeComponentContext().consume(ProcessEventResponseMessage.class);
		// Inbound event messages are consumed with no routing filter, whereas the delete, suspend,
		// resume and incident delete subscriptions below carry only this node's id.
		getNodeComponentContext().consume(InboundEventMessageImpl.class);
		// A new criteria object is built for each subscription, and each one holds only the
		// NODE_ID property with this node's id as a string.
		RoutingCriteria routingCriteria = new RoutingCriteria();
		routingCriteria.add(RoutingProperty.NODE_ID, getNodeComponentModel().getNodeId().toString());
		getNodeComponentContext().consume(EventDeleteMessage.class, routingCriteria);
		routingCriteria = new RoutingCriteria();
		routingCriteria.add(RoutingProperty.NODE_ID, getNodeComponentModel().getNodeId().toString());
		getNodeComponentContext().consume(EventSuspendMessage.class, routingCriteria);		
		routingCriteria = new RoutingCriteria();
		routingCriteria.add(RoutingProperty.NODE_ID, getNodeComponentModel().getNodeId().toString());
		getNodeComponentContext().consume(EventResumeMessage.class, routingCriteria);		

		routingCriteria = new RoutingCriteria();
		routingCriteria.add(RoutingProperty.NODE_ID, getNodeComponentModel().getNodeId().toString());
		// Response messages are also consumed through the broker context, the same object cast to
		// ProcessBrokerContext, this time restricted to this node's id.
		getProcessBrokerContext().consume(ProcessEventResponseMessage.class, routingCriteria);
		routingCriteria = new RoutingCriteria();
		routingCriteria.add(RoutingProperty.NODE_ID, getNodeComponentModel().getNodeId().toString());
		getNodeComponentContext().consume(IncidentDeleteMessage.class, routingCriteria);

		// Publish what we need to publish
		getNodeComponentContext().publish(ExternalServiceRequestMessage.class);
		getNodeComponentContext().publish(ExternalServiceMessage.class);
		getNodeComponentContext().publish(GenerateNotificationsMessage.class);
		getNodeComponentContext().publish(DelinkNotificationsMessage.class);
		getNodeComponentContext().publish(DeliverNotificationsMessage.class);
		getNodeComponentContext().publish(RequeueNotificationMessage.class);

		// The hydration controller is registered with the script factory before any timer event is
		// scheduled.
		getScriptFactory().registerHydrationController(getTelviRoHydrationController());

		// Schedule the thread to check for tasks
		getInternalEventTimer().schedule(new ContinuationCheckEvent(this, true), 0, getActiveProcessContinuationCheckPeriod());
		getInternalEventTimer().schedule(new ContinuationCheckEvent(this, false), 0, getInactiveProcessContinuationCheckPeriod());
		getInternalEventTimer().schedule(new CleanProcessListEvent(this), 0, getCleanProcessListPeriod());
		getInternalEventTimer().schedule(new APIAMessageCheckEvent(this), 0, getApiaQueueCheckPeriod());

		// Called only after every subscription, publication and timer schedule is in place.
		started();
	}

	@Override
	public void stop()
	{
		getNodeComponentContext().unsubscribe(ProcessEventResponseMessage.class);
		getNodeComponentContext().unsubscribe(InboundEventMessageImpl.class);
		getNodeComponentContext().unsubscribe(EventDeleteMessage.class);
		getNodeComponentContext().unsubscribe(EventSuspendMessage.class);
		getNodeComponentContext().unsubscribe(EventResumeMessage.class);
		getNodeComponentContext().unsubscribe(ProcessEventResponseMessage.class);
		getNodeComponentContext().unsubscribe(IncidentDeleteMessage.class);
		getNodeComponentContext().unpublish(GenerateNotificationsMessage.class);
		getNodeComponentContext().unpublish(ExternalServiceRequestMessage.class);
		getNodeComponentContext().unpublish(ExternalServiceMessage.class);
		getNodeComponentContext().unpublish(DelinkNotificationsMessage.class);
		getNodeComponentContext().unpublish(DeliverNotificationsMessage.class);
		getNodeComponentContext().unpublish(RequeueNotificationMessage.class);
		// Cancelling the timer ends all four periodic events scheduled in start.
		getInternalEventTimer().cancel();

		stopped();
	}

	@Override
	public void onScriptLogDirChanged(String scriptLogDir)
	{
		// The directory is stored on the context as well as pushed to the existing managers, so
		// both current and later-created managers can see it.
		getProcessBrokerContext().setScriptGlobalDir(scriptLogDir);

		for (ProcessManager pm : getProcessBrokerContext().getProcessManagers())
		{
			pm.setGlobalScriptLogDir(scriptLogDir);
		}
	}

	@Override
	public void processInboundEvent(InboundEventMessage message)
	{
		// The event ids are set as logging context for the whole loop and cleared again after it,
		// together with the notification context.
		NodeLogManager.configureEvent(message.getEventIds());

		logDebug(LogMessages.RECEIVED_XML, message);

		ProcessManager pm = null;

		for (String eventName : message.getEventIds())
		{
			// The manager is looked up once, on the first event id, and every event in the message
			// becomes a main process of that same incident; with no event ids no lookup happens.
			if(pm == null)
			{
				pm = getProcessBrokerContext().getProcessManager(message.getIncidentId());
			}

			pm.createMainProcess(eventName);
		}
		
		NodeLogManager.resetEvent();
		NodeLogManager.resetNotification();
	}

	@Override
	public void processEventResponse(ProcessEventResponseMessage message)
	{
		// The source notification id is the logging context while the handler process is created
		// from the response's interaction variables.
		NodeLogManager.configureNotification(message.getSourceNotificationId());

		ProcessManager pm = getProcessBrokerContext().getProcessManager(message.getIncident());

		pm.createHandlerProcess(message.getInteractionVariables(), message.getSourceNotificationId());
		
		NodeLogManager.resetEvent();
		NodeLogManager.resetNotification();
	}

	@Override
	public void processExternalServiceResponse(ExternalServiceResponseMessage message)
	{
		String requestId = message.getRequestID().toString();

		// requestReturned gives back the context recorded for this request id, which supplies both
		// the incident used for the manager lookup and the request object name.
		ExternalServiceRequestContext extContext = getProcessBrokerContext().requestReturned(requestId);
		ProcessManager pm = getProcessBrokerContext().getProcessManager(extContext.getIncident());
		pm.processExternalServiceResponse(
				requestId,
				message.getCommodity(),
				extContext.getRequestObjectName(),
				message.isWasSuccessful());
	}

	@Override
	public void deleteEvent(EventDeleteMessage message)
	{
		ProcessManager pm = getProcessBrokerContext().getProcessManager(message.getIncident());
		List<Long> eventIds = message.getEventIds();
		// Each event id is deleted one at a time through the incident's manager, in list order.
		logDebug(LogMessages.DELETE_EVENTS, eventIds);
		
		for (Long eventId : eventIds)
		{
			pm.processDeleteEvent(eventId);
		}
	}
	
	@Override
	public void suspendEvent(EventSuspendMessage message)
	{
		ProcessManager pm = getProcessBrokerContext().getProcessManager(message.getIncident());
		
		for (Long eventId : message.getEventIds())
		{
			// The last action user from the message is passed with every event id, so all
			// suspensions in one message are attributed to the same user.
			pm.processSuspendEvent(eventId, message.getLastActionUser());
		}
	}
	
	@Override
	public void resumeEvent(EventResumeMessage message)
	{
		ProcessManager pm = getProcessBrokerContext().getProcessManager(message.getIncident());
		
		for (Long eventId : message.getEventIds())
		{
			pm.processResumeEvent(eventId, message.getLastActionUser());
		}
	}

	@Override
	public void deleteIncident(IncidentDeleteMessage message)
	{
		ProcessManager pm = getProcessBrokerContext().getProcessManager(message.getIncident());
		logDebug(LogMessages.DELETE_INCIDENT, message.getIncident());
		pm.processDeleteIncident();
	}

	@Override
	public void onContinuationCheckEvent(boolean activeContinuations)
	{
		long nodeId = getNodeComponentModel().getNodeId();

		// The active branch runs each manager's continuations in turn on the calling timer thread;
		// the inactive branch dispatches work to the thread pool instead.
		if(activeContinuations)
		{
			for(ProcessManager pm : getProcessBrokerContext().getProcessManagers())
			{
				pm.processContinuations();
			}
		}
		else
		{
			List<String> incidentIds = null;
			// Batches of up to the fetch size are requested repeatedly until the service returns
			// null or an empty list, so one tick can process several batches.
			while ((incidentIds = getEventService().getInactiveContinuationsByNode(nodeId, getContinuationFetchSize())) != null
					&& !incidentIds.isEmpty())
			{
				logDebug(LogMessages.PROCESSING_INACTIVE_CONTINUATIONS, incidentIds);

				// The delay is worked out again for each batch, so a change to the license seconds
				// takes effect from the next batch.
				long delayBetweenContinuations = getMinDelayBetweenContinuations();
				Integer licenseSeconds = getLicenseService().getNumberOfSecondsPerEvent();
				if(licenseSeconds != null && licenseSeconds > 0)
				{
					delayBetweenContinuations = licenseSeconds * 1000;
				}

				for(String incidentId : incidentIds)
				{
					// An incident that already has a manager in memory is only recorded as an
					// active continuation for this node and left to the active check, so no job is
					// dispatched for it here.
					if(getProcessBrokerContext().containsProcessManager(incidentId))
					{
						getEventService().addActiveContinuation(incidentId, nodeId);
						continue;
					}

					ProcessManager pm = getProcessBrokerContext().getProcessManager(incidentId);
					// The job runs on the pool, and the sleep after it spaces out dispatches; e.g.
					// 50 new incidents with a 2000 delay take at least 100 seconds per batch.
					getProcessBrokerThreadPool().execute(new ContinuationJob(this, pm));

					try
					{
						Thread.sleep(delayBetweenContinuations);
					}
					catch (InterruptedException e)
					{
						// Ignored; carry on with the next incident
					}
				}

				logDebug(LogMessages.COMPLETE_PROCESSING_INACTIVE_CONTINUATIONS, incidentIds);
			}
		}
	}

	@Override
	public void onCleanProcessList()
	{
		Iterator<ProcessManager> processListIter = getProcessBrokerContext().getProcessManagers().iterator();
		long nodeId = getNodeComponentModel().getNodeId();
		List<ProcessManager> cleanedManagers = new ArrayList<ProcessManager>();

		while(processListIter.hasNext())
		{
			ProcessManager pm = processListIter.next();
			// Age is current time minus creation time in milliseconds; with a max of 600000, a
			// manager created 700000 ms ago is removed even if it was used recently.
			long age = System.currentTimeMillis() - pm.getTimeCreated();

			if(age > getProcessManagerMaxIdleTime())
			{
				// Removal goes through the iterator of the collection returned by
				// getProcessManagers, and the node's active continuation record for that incident
				// is removed alongside it.
				processListIter.remove();
				getEventService().removeActiveContinuation(pm.getIncidentId(), nodeId);
			}
		}

		if(!cleanedManagers.isEmpty())
		{
			logDebug(LogMessages.CLEAN_PROCESS_LIST, cleanedManagers);
		}
	}

	@Override
	public void onUpdateOldAPIAMessage()
	{
		// Old messages are first updated using the timeout criterion, then those past the delete
		// criterion are deleted, and each deleted message is logged at warn level.
		hydrationController.getApiaMessageService().updateOldMessage(getApiaTimeoutCriterion());
		
		List<OutboundMessage> removedList = hydrationController.getApiaMessageService().deleteOldMessage(getApiaDeleteTimeoutCriterion());
		
		for (OutboundMessage removedMessage: removedList)
		{
			logWarn(LogMessages.REMOVE_OLD_AP_MESSAGE, removedMessage.toString());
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

	public TelviRoHydrationController getTelviRoHydrationController()
	{
		return hydrationController;
	}

	public void setTelviRoHydrationController(TelviRoHydrationController hydrationController)
	{
		this.hydrationController = hydrationController;
	}

	private ProcessBrokerContext getProcessBrokerContext()
	{
		// Assumes the node component context is a ProcessBrokerContext; any other context type
		// makes the cast throw ClassCastException.
		return (ProcessBrokerContext) getNodeComponentContext();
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

	public void setActiveProcessContinuationCheckPeriod(long activeProcessContinuationCheckPeriod)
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

	public void setInactiveProcessContinuationCheckPeriod(long inactiveProcessContinuationCheckPeriod)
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

	public long getApiaDeleteTimeoutCriterion()
	{
		return apiaDeleteTimeoutCriterion;
	}

	public void setApiaDeleteTimeoutCriterion(long apiaDeleteTimeoutCriterion)
	{
		this.apiaDeleteTimeoutCriterion = apiaDeleteTimeoutCriterion;
	}

/**
 * Runnable executed on the broker thread pool for an incident whose manager was not in memory: it
 * handles the unfinished job first, then the continuations.
 */
static class ContinuationJob implements Runnable
{
	private ProcessManager processManager;
	/**
	 * The broker is used here only as the logger for failures of the job.
	 */
	final ProcessBrokerImpl broker;

	public ContinuationJob(ProcessBrokerImpl broker, ProcessManager processManager)
	{
		this.broker = broker;
		setProcessManager(processManager);
	}

	@Override
	@SuppressExceptionLogging
	public void run()
	{
		// Lock acquisition failures are logged only at debug level, an OutOfMemoryError is logged
		// by message, and any other Exception is logged with its stack, so none of these leave
		// run.
		try
		{
			getProcessManager().processUnfinishedJob();
			getProcessManager().processContinuations();
		}
		catch (CannotAcquireLockException e)
		{
			broker.logDebug(LogMessages.DATABASE_LOCKING_ISSUE, e.getMessage());
		}
		catch (LockAcquisitionException e)
		{
			broker.logDebug(LogMessages.DATABASE_LOCKING_ISSUE, e.getMessage());
		}
		catch (OutOfMemoryError e)
		{
			broker.logError(LogMessages.GENERAL_EXCEPTION, e.getMessage());
		}
		catch (Exception e)
		{
			broker.logThrowable(e, LogMessages.GENERAL_EXCEPTION, e);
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
