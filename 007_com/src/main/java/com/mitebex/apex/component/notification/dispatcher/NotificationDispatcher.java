/*
 * Keeps a node's notification work moving and recovers work that stalls. Incoming work requests
 * are buffered in a map and handed to a dispatch handler on a fast timer. Two slower timers fail
 * live notifications left serviceable too long and reset notifications stuck in dispatching.
 * Delivery-failure and out-of-resource messages from the device engine either post failure events
 * or return the job's notifications to a serviceable or query-provider state. start must run after
 * the timers, periods and handler are set, because it schedules with them and stores the returned
 * tasks for stop to cancel.
 */
package com.mitebex.apex.component.notification.dispatcher;

import com.mitebex.apex.audit.TelviRoAuditEventType;
import com.mitebex.apex.audit.NotificationAuditEvent;
import com.mitebex.apex.component.ComponentType;
import com.mitebex.apex.component.ContactJob;
import com.mitebex.apex.component.Job;
import com.mitebex.apex.component.JobType;
import com.mitebex.apex.component.NotificationJob;
import com.mitebex.apex.component.QueryJob;
import com.mitebex.apex.component.WorkRequest;
import com.mitebex.apex.component.communication.messages.ComponentMisconfigurationMessage;
import com.mitebex.apex.component.communication.messages.DeliveryFailedDue2ZeroScoreMessage;
import com.mitebex.apex.component.communication.messages.DeviceEngineOutOfResourceMessage;
import com.mitebex.apex.component.communication.messages.DeviceEnginePayloadDeliveryFailureMessage;
import com.mitebex.apex.component.communication.messages.DeviceEnginePayloadMessage;
import com.mitebex.apex.component.communication.messages.ProcessNotificationResponseMessage;
import com.mitebex.apex.component.device.engine.NotificationStatusEventFactory;
import com.mitebex.apex.component.node.NodeComponentImpl;
import com.mitebex.apex.component.notification.dispatcher.events.CheckDispatchingNotificationsEvent;
import com.mitebex.apex.component.notification.dispatcher.events.CheckProcessDispatchRequests;
import com.mitebex.apex.component.notification.dispatcher.events.CheckUnservicedNotificationEvent;
import com.mitebex.apex.component.thread.InternalEventTimer;
import com.mitebex.apex.exceptions.TelviRoUninitializedException;
import com.mitebex.apex.model.config.Configuration;
import com.mitebex.apex.model.config.ConfigurationParameter;
import com.mitebex.apex.model.config.ConfigurationParameterKey;
import com.mitebex.apex.model.notifications.Notification;
import com.mitebex.apex.model.notifications.QualifiedNotification;
import com.mitebex.apex.model.notifications.live.LiveNotification;
import com.mitebex.apex.services.node.ContactSessionService;
import com.mitebex.apex.services.node.NotificationService;
import com.mitebex.apex.services.view.AuditService;
import com.mitebex.foundation.utility.StringUtility;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.TimerTask;

/**
 * Notification Dispatcher is responsible for finding and publishing dispatch work. Additionally, it handles fail over
 * functionality associated with the worker, such as resetting notifications to serviceable when the worker fails
 * to submit a response
 */
public class NotificationDispatcher extends NodeComponentImpl implements NotificationDispatcherInternalEventListener {

	/** Reoccurring task */
	private TimerTask checkUnservicedTask;

	/** Reoccurring task */
	private TimerTask checkDispatchingTask;

	/** reoccurring task*/
	private TimerTask checkProcessDispatchRequestsTask;

	/** Business Service */
	private NotificationService notificationService;

	/** Business Service */
	private ContactSessionService contactSessionService;

	/**
	 * Work class executed by timer periodically
	 */
	private InternalEventTimer internalEventTimer;

	/** Work class executed by timer at faster period than query period for processing dispatch requests */
	private InternalEventTimer processDispatchRequestTimer;

	/** Handler responsible for working with the transport to deliver payload */
	private DispatchHandler dispatchHandler;

	/** Business Service */
	private AuditService auditService;

	/** Serviceable Period. Used during the check for unserviced window */
	private long serviceablePeriod = ConfigurationParameterKey.ND_DISPATCHER_SERVICEABLE_PERIOD.defaultLongValue();

	/** Query Period used as the reoccurring value for timer */
	private long queryPeriod;

	/** period utilized by the expired dispatching notification check */
	private long dispatchingPeriod;

	/** period utilized by the process dispatch requests check, should be much less than query period*/
	private long processDispatchRequestsPeriod;

    /** Dispatch requests */
    private HashMap<WorkRequestKey, WorkRequest> dispatchRequests;

    /**
	 * period utilized by the unserviced notification check
	 */
	public long getQueryPeriod() {
		return queryPeriod;
	}

	/**
	 * period utilized by the unserviced notification check
	 */
	public void setQueryPeriod(long queryPeriod) {
		this.queryPeriod = queryPeriod;
	}

	/**
	 * Synchronized on this instance because the value is written by updateConfiguration and read
	 * by onCheckUnservicedNotifications, which the timer drives.
	 */
	public synchronized long getServiceablePeriod() {
		return serviceablePeriod;
	}

	public synchronized void setServiceablePeriod(long serviceablePeriodInMilliseconds) {
		this.serviceablePeriod = serviceablePeriodInMilliseconds;
	}

	public NotificationService getNotificationService() {
		return notificationService;
	}

	public void setNotificationService(NotificationService notificationService) {
		this.notificationService = notificationService;
	}

	public void setDispatchHandler(DispatchHandler dispatchHandler) {
		this.dispatchHandler = dispatchHandler;
	}

	private DispatchHandler getDispatchHandler() {
		// Throws instead of returning null, so updateConfiguration stops at this call when no
		// handler was injected. In onCheckProcessDispatchRequests the per-request catch logs the
		// exception instead.
		if (null == dispatchHandler) {
			throw new TelviRoUninitializedException(logString(LogMessages.DISPATCH_UNINITIAL));
		}
		return dispatchHandler;
	}


	public InternalEventTimer getInternalEventTimer() {
		return internalEventTimer;
	}

	public void setInternalEventTimer(InternalEventTimer internalEventTimer) {
		this.internalEventTimer = internalEventTimer;
	}

	private TimerTask getCheckUnservicedTask() {
		return checkUnservicedTask;
	}

	public void setCheckUnservicedTask(TimerTask checkUnservicedTask) {
		this.checkUnservicedTask = checkUnservicedTask;
	}

    /** Stores the request, replacing any pending one with the same protocol and poster. */
    public void receiveWork(WorkRequest workRequest) {
        // A null request is dropped without any log or error.
        if (workRequest != null) {
            // Creates the shared map on first use and keeps it in the field, so this method and
            // the drain lock the same object.
            dispatchRequests = getDispatchRequests();
            synchronized (dispatchRequests) {
                // The key pairs the protocol with the poster's message bus id. If the same poster
                // sends two requests for the same protocol before the next drain, the second
                // replaces the first, so at most one request per pair is handled each cycle.
                WorkRequestKey key = new WorkRequestKey(workRequest.getProtocol(), workRequest.getPoster()
                    .getMessageBusId());

                dispatchRequests.put(key, workRequest);
            }
        }
    }

    /** Publishing, consuming heterogeneous messages. Configurable task scheduled using periods. */
	@Override
	public void start() {
        logInfo(LogMessages.START);

        // Declares the message types this component posts; the consume calls below register the
        // types it receives.
        getNodeComponentContext().publish(DeviceEnginePayloadMessage.class);
        getNodeComponentContext().publish(ProcessNotificationResponseMessage.class);
        getNodeComponentContext().publish(ComponentMisconfigurationMessage.class);
        getNodeComponentContext().publish(DeviceEnginePayloadDeliveryFailureMessage.class);

        getNodeComponentContext().consume(WorkRequest.class);
        getNodeComponentContext().consume(DeviceEnginePayloadDeliveryFailureMessage.class);
        getNodeComponentContext().consume(DeviceEngineOutOfResourceMessage.class);
        getNodeComponentContext().consume(DeliveryFailedDue2ZeroScoreMessage.class);

        // The query period is both the initial delay and the interval, so with 60000 the first
        // check runs after 60 s and then every 60 s. The dispatching check below shares the same
        // timer and period.
        TimerTask checkUnservicedTask = getInternalEventTimer().schedule(
          new CheckUnservicedNotificationEvent(this), getQueryPeriod(),
          getQueryPeriod());
        TimerTask checkDispatchingTask = getInternalEventTimer().schedule(
                new CheckDispatchingNotificationsEvent(this), getQueryPeriod(),
                getQueryPeriod());
        // Dispatch requests run on their own timer with their own period, so draining them does
        // not wait on the slower query checks.
        TimerTask checkProcessDispatchRequestsTask = getProcessDispatchRequestTimer().schedule(
                new CheckProcessDispatchRequests(this), getProcessDispatchRequestsPeriod(),
                getProcessDispatchRequestsPeriod()
        );
        // The tasks are kept so stop can cancel them; stop depends on start having stored them
        // here.
        setCheckUnservicedTask(checkUnservicedTask);
        setCheckDispatchingTask(checkDispatchingTask);
        setCheckProcessDispatchRequestsTask(checkProcessDispatchRequestsTask);
        started();
    }

	@Override
	public void stop() {
		// Reverses each publish and consume made in start, one for one.
		getNodeComponentContext().unpublish(DeviceEnginePayloadMessage.class);
		getNodeComponentContext().unpublish(ProcessNotificationResponseMessage.class);
		getNodeComponentContext().unpublish(ComponentMisconfigurationMessage.class);
        getNodeComponentContext().unpublish(DeviceEnginePayloadDeliveryFailureMessage.class);

        getNodeComponentContext().unsubscribe(WorkRequest.class);
        getNodeComponentContext().unsubscribe(DeviceEnginePayloadDeliveryFailureMessage.class);
        getNodeComponentContext().unsubscribe(DeviceEngineOutOfResourceMessage.class);
        getNodeComponentContext().unsubscribe(DeliveryFailedDue2ZeroScoreMessage.class);

		// Cancelling the three tasks ends the periodic checks before the component reports itself
		// stopped.
		getCheckUnservicedTask().cancel();
        getCheckDispatchingTask().cancel();
        getCheckProcessDispatchRequestsTask().cancel();

        stopped();
	}

	public void deliver(DeviceEnginePayloadMessage message) {
		// The message is checked before it is posted on the bus.
		ensureValidParameter(message);

		getNodeComponentContext().post(message);
	}

	/**
	 * Retrieve the serviceable period
	 */
	@Override
	public void updateConfiguration(Configuration cfg) {
		super.updateConfiguration(cfg);
		// The node id is pushed to the handler on every configuration update, before the
		// serviceable period is read.
		getDispatchHandler().setNodeId(this.getNodeComponentContext().getNodeComponentModel().getNode().getId());
		// If the key is absent, the current period is kept: the key's default, or a value set
		// earlier.
		if (cfg.containsKey(ConfigurationParameterKey.ND_DISPATCHER_SERVICEABLE_PERIOD)) {
			ConfigurationParameter nodeAssignedParam = cfg.get(ConfigurationParameterKey.ND_DISPATCHER_SERVICEABLE_PERIOD);

			// A null or non-positive value is reported through a misconfiguration message naming
			// the key and this component type, and the old period stays. For example, a configured
			// 0 posts the message and leaves the period as it was.
			if (null == nodeAssignedParam || nodeAssignedParam.getLongValue() <= 0) {
				ComponentMisconfigurationMessage msg = new ComponentMisconfigurationMessage(
						ConfigurationParameterKey.ND_DISPATCHER_SERVICEABLE_PERIOD, ComponentType.NOTIFICATION_DISPATCHER);
				getNodeComponentContext().post(msg);
			} else {
				setServiceablePeriod(nodeAssignedParam.getLongValue());
			}
		}
	}

	/**
     * Periodic event, check for unserviceable work notifications. Fail notifications that have not been updated to a
     * serviceable state past a timeframe. Fail these notifications, they are not published work that can be executed on
     * any worker
     */
	@Override
	public void onCheckUnservicedNotifications() {
		// The cutoff is now minus the serviceable period. With a period of 300000 ms at time T,
		// notifications still serviceable and older than T−300000 are failed.
		Date olderThan = new Date(System.currentTimeMillis() - getServiceablePeriod());

		List<QualifiedNotification> unservicedNotifications = getNotificationService()
				.findServiceableLiveNotificationOlderThan(olderThan);
		for (QualifiedNotification qualifiedNotification : unservicedNotifications) {
            Notification liveNotification = qualifiedNotification.getNotification();
            String companyName = qualifiedNotification.getCompanyName();
			// Each stale notification gets its own delivery-failure response built with the expiry
			// text and this node.
			ProcessNotificationResponseMessage responseMsg = NotificationStatusEventFactory.getInstance()
				.createDeliveryFailureNotificationEvent(liveNotification.getId(),
					logString(LogMessages.NOTIFICATION_EXPIRED),
					getNodeComponentContext().getNodeComponentModel().getNode());
            // The company name comes from the qualified wrapper, because the plain notification is
            // used only for its ids.
            responseMsg.setCompanyName(companyName);

			//Forward the response Message to Event Coordinator
			getNodeComponentContext().post(responseMsg);

			//Post notification live expiration time event to Audit logging
			NotificationAuditEvent auditEvent = NotificationAuditEvent.createEvent(liveNotification.getEventId(),
				liveNotification.getId(), TelviRoAuditEventType.LIVE_NOTIFICATION_TIMED_OUT);
			// One audit event per notification records the live timeout, tied to the
			// notification's event id.
			getAuditService().saveOrUpdateAuditEvent(auditEvent);
		}
	}

    @Override
    public void onCheckDispatchingNotifications() {
        // The service resets notifications that have been dispatching longer than the dispatching
        // period and returns text describing them. A warning is logged only when that text is not
        // empty.
        String resetNotifications = getNotificationService().resetExpiredDispatchingNotifications(getDispatchingPeriod());
        if (!StringUtility.isEmptyString(resetNotifications)) {
            logWarn(LogMessages.RESET_WORK_BY_EXPIRED, resetNotifications);
        }
    }

    /**
     * Messages of this kind are ignored.
     */
    @Deprecated
    public void onDeliveryFailureDue2ZeroScoreMessage(
            DeliveryFailedDue2ZeroScoreMessage message) {
    }

    /** Fails the notifications of the undelivered job and removes its contact session, if any. */
	public void onDeliveryFailureMessage(DeviceEnginePayloadDeliveryFailureMessage message) {
		// Without a payload message or a job nothing is done.
		DeviceEnginePayloadMessage msg = message.getDeviceEnginePayloadMessage();
		if (msg != null) {
			Job job = msg.getJob();
			if (job != null) {
				// For a notification job, each live notification it resolves through the service
				// gets its own delivery-failure event with its company name.
				if (job.getType() == JobType.Notification) {
					List<LiveNotification> ns = ((NotificationJob) job).getNotifications(getNotificationService());
					for (LiveNotification n : ns) {
						ProcessNotificationResponseMessage delFailEvent =
							NotificationStatusEventFactory.getInstance().createDeliveryFailureNotificationEvent(
									n.getId(),
									logString(LogMessages.NOTIFICATION_DELIVERY_FAIURE),
									getNodeComponentContext().getNodeComponentModel().getNode()
							);
                        delFailEvent.setCompanyName(n.getCompanyName());
						getNodeComponentContext().post(
							delFailEvent);
					}
				}
				// A query job may carry a single live notification id and a list of ids, and each
				// is handled separately.
				if (job.getType() == JobType.Query) {
					QueryJob qj = (QueryJob) job;
					if (qj.getLiveNotificationId() != null) {
                        getNotificationService().getNotification(qj.getLiveNotificationId());
						ProcessNotificationResponseMessage delFailEvent =
							NotificationStatusEventFactory.getInstance().createDeliveryFailureNotificationEvent(
									qj.getLiveNotificationId(),
									LogMessages.NOTIFICATION_DELIVERY_FAIURE.getLogMessage(),
									getNodeComponentContext().getNodeComponentModel().getNode()
							);
                        // The company name is read by loading the notification through the service
                        // by its id.
                        delFailEvent.setCompanyName(getNotificationService().
                                getNotification(qj.getLiveNotificationId()).getCompanyName());

						getNodeComponentContext().post(
							delFailEvent);
					}
					// The id list is resolved to live notifications only when it is not empty.
					if (qj.getNotificationIds().size() > 0) {
						List<LiveNotification> ns = qj.getNotifications(getNotificationService());
						for (LiveNotification n : ns) {
							ProcessNotificationResponseMessage delFailEvent =
								NotificationStatusEventFactory.getInstance().createDeliveryFailureNotificationEvent(
										n.getId(),
										LogMessages.NOTIFICATION_DELIVERY_FAIURE.getLogMessage(),
										getNodeComponentContext().getNodeComponentModel().getNode()
								);
                            delFailEvent.setCompanyName(n.getCompanyName());
							getNodeComponentContext().post(
								delFailEvent);
						}
					}
				} else if (job.getType() == JobType.Contact) {
					// The contact session is deleted first, then a failure event is posted for the
					// job's single notification.
					ContactJob cJob = (ContactJob) job;
					getContactSessionService().deleteSessionById(cJob.getContactSession().getId());
					getNotificationService().getNotification(cJob.getNotificationId());
					ProcessNotificationResponseMessage delFailEvent =
						NotificationStatusEventFactory.getInstance().createDeliveryFailureNotificationEvent(
								cJob.getNotificationId(),
								LogMessages.NOTIFICATION_DELIVERY_FAIURE.getLogMessage(),
								getNodeComponentContext().getNodeComponentModel().getNode()
						);
					delFailEvent.setCompanyName(getNotificationService().
							getNotification(cJob.getNotificationId()).getCompanyName());
					getNodeComponentContext().post(delFailEvent);
				}
			}
		}
	}

    /**
   	 * {@inheritDoc}
   	 */
    @Override
    public void onCheckProcessDispatchRequests() {
        // This is the same map that receiveWork fills, created here if no request has arrived yet.
        dispatchRequests = getDispatchRequests();

        /** Lock the map while the pending requests are handled and cleared */
        synchronized (dispatchRequests){
            // Each request is validated and handed to the handler in its own try block, so an
            // exception is logged and the remaining requests still run.
            for (WorkRequest workRequest : dispatchRequests.values()){
                try {
                    ensureValidParameter(workRequest);
                    logInfo(LogMessages.WORK_REQUEST_HIT, workRequest.getProtocol(),
                        workRequest.getClusterId(),workRequest.getPoster().getMessageBusId());
                    getDispatchHandler().handlerWorkRequest(workRequest);
                } catch (Exception e) {
                    logError(LogMessages.UNHANDLED_EXCEPTION, e);
                }
            }
            // Clearing inside the lock drops every request of this cycle, including any that
            // threw. A request that arrives during the drain waits for the lock and is handled
            // next cycle.
            dispatchRequests.clear();
        }
    }

	/**
	 * Unlike a delivery failure, running out of resources makes the work runnable again instead of
	 * failing it.
	 */
	public void onOutOfResourceMessage(DeviceEngineOutOfResourceMessage message) {
		DeviceEnginePayloadMessage msg = message.getDeviceEnginePayloadMessage();
		if (msg == null) {
			return;
		}

		//reset notification state
		Job job = msg.getJob();
		if (job != null) {
			// The notification job's ids are logged and set back to serviceable so they can be
			// dispatched again.
			if (job.getType() == JobType.Notification) {
                List<Long> jobNotificationIds = ((NotificationJob) job).getNotificationIds();
                logWarn(LogMessages.RESET_NOTIFICATION_WORK_BY_RESOURCE,
                    notficationIdsToString(jobNotificationIds)
                );
				getNotificationService().setNotificationsToServiceable(jobNotificationIds);
			}
			if (job.getType() == JobType.Query) {
				List<Long> notificationIds = ((QueryJob) job).getNotificationIds();
				// A null id list is replaced by an empty one so the live id can be added. With ids
				// [4, 7] and live id 9 the reset covers [4, 7, 9]; with live id 7 it covers [4,
				// 7].
				if (notificationIds == null) {
					notificationIds = new ArrayList<Long>();
				}
				if (((QueryJob) job).getLiveNotificationId() != null &&
					!notificationIds.contains(((QueryJob) job).getLiveNotificationId())) {
					notificationIds.add(((QueryJob) job).getLiveNotificationId());
				}
				// Returns with no log or reset when the query job has no ids at all.
				if (notificationIds.size() <= 0) {
					return;
				}
                logWarn(LogMessages.RESET_QUERY_WORK_BY_RESOURCE, notficationIdsToString(notificationIds));
				// Query work goes back to the query-provider state, not to serviceable.
				getNotificationService().setNotificationsToQueryProvider(notificationIds);
			}
			if (job.getType() == JobType.Contact) {
				// The contact session is removed, and the job's one notification id is wrapped in
				// a list so the same serviceable reset can be used.
				ContactJob contactJob = (ContactJob) job;
				getContactSessionService().deleteSessionById(contactJob.getContactSession().getId());
				List<Long> notificationIds = new ArrayList<Long>();
				notificationIds.add(contactJob.getNotificationId());
                logWarn(LogMessages.RESET_NOTIFICATION_WORK_BY_RESOURCE, notficationIdsToString(notificationIds));
				getNotificationService().setNotificationsToServiceable(notificationIds);
			}
		}
	}

	public AuditService getAuditService() {
		return auditService;
	}

	public void setAuditService(AuditService auditService) {
		this.auditService = auditService;
	}

	public ContactSessionService getContactSessionService() {
		return contactSessionService;
	}

	public void setContactSessionService(ContactSessionService contactSessionService) {
		this.contactSessionService = contactSessionService;
	}

	public TimerTask getCheckDispatchingTask() {
		return checkDispatchingTask;
	}

	public void setCheckDispatchingTask(TimerTask checkDispatchingTask) {
		this.checkDispatchingTask = checkDispatchingTask;
	}

	/**
	 * Synchronized like the serviceable period; the value is passed to the service as the
	 * dispatching age limit on each check.
	 */
	public synchronized long getDispatchingPeriod() {
		return dispatchingPeriod;
	}

	public synchronized void setDispatchingPeriod(long dispatchingPeriod) {
		this.dispatchingPeriod = dispatchingPeriod;
	}

    /**
     * Creates the map lazily, so receiveWork and the drain share one instance whichever runs
     * first.
     */
    public HashMap<WorkRequestKey, WorkRequest> getDispatchRequests() {
        if (dispatchRequests == null) {
            dispatchRequests = new HashMap<WorkRequestKey, WorkRequest>();
        }
        return dispatchRequests;
    }

    public TimerTask getCheckProcessDispatchRequestsTask() {
        return checkProcessDispatchRequestsTask;
    }

    public void setCheckProcessDispatchRequestsTask(TimerTask checkProcessDispatchRequestsTask) {
        this.checkProcessDispatchRequestsTask = checkProcessDispatchRequestsTask;
    }

    public InternalEventTimer getProcessDispatchRequestTimer() {
        return processDispatchRequestTimer;
    }

    public void setProcessDispatchRequestTimer(InternalEventTimer processDispatchRequestTimer) {
        this.processDispatchRequestTimer = processDispatchRequestTimer;
    }

    /**
     * Used as both the first delay and the interval of the dispatch-request task scheduled in
     * start.
     */
    public long getProcessDispatchRequestsPeriod() {
        return processDispatchRequestsPeriod;
    }

    public void setProcessDispatchRequestsPeriod(long processDispatchRequestsPeriod) {
        this.processDispatchRequestsPeriod = processDispatchRequestsPeriod;
    }

    private String notficationIdsToString(List<Long> ids) {
        // Appends each id in list order to build the text used in the reset warnings.
        StringBuffer ret = new StringBuffer();

        for (Long id : ids) {
            ret.append("").append(id).append("");
        }

        return ret.toString();
    }
}
