/*
 * Turns a device-engine payload message into an outbound engine task and runs it. processPayload
 * calls process, which loads the job's live notifications, drops those that need no sending,
 * checks out a resource and builds a task through a task factory. It then either sends back an
 * out-of-resource message or registers and executes the task. If processing fails, each affected
 * notification gets a delivery- or connection-failure event. The finally step removes the task
 * from the engine's active outbound set. Property keys and resource messages come from a static
 * table that is built once when the class loads.
 */
package com.mitebex.apex.component.device.engine;

import com.mitebex.apex.component.ContactJob;
import com.mitebex.apex.component.Job;
import com.mitebex.apex.component.JobType;
import com.mitebex.apex.component.NotificationJob;
import com.mitebex.apex.component.QueryJob;
import com.mitebex.apex.component.communication.messages.DeviceEngineOutOfResourceMessage;
import com.mitebex.apex.component.communication.messages.DeviceEnginePayloadMessage;
import com.mitebex.apex.component.communication.messages.ProcessNotificationResponseMessage;
import com.mitebex.apex.component.device.LogMessages;
import com.mitebex.apex.component.device.engine.exceptions.TransportUnrecoverableException;
import com.mitebex.apex.exceptions.TelviRoNotFoundException;
import com.mitebex.apex.model.engines.providers.ProtocolServiceProvider;
import com.mitebex.apex.model.notifications.live.LiveNotification;
import com.mitebex.apex.model.notifications.live.LiveNotificationState;
import com.mitebex.apex.services.node.NotificationService;
import com.mitebex.foundation.component.communication.MessageBusMessage;
import com.mitebex.foundation.exceptions.ResourceUnavailableException;
import com.mitebex.foundation.exceptions.ShutdownException;
import com.mitebex.foundation.log.SuppressExceptionLogging;

import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

/**
 * Class which takes an incoming payload and processes into an Output Task and
 * then executes the processing.
 * 
 */
public class OutboundTaskFacilitator extends AbstractTaskFacilitator {

    /**
     * Service used to look up live notifications by job or by id. It is injected through the
     * setter and must be set before any job is processed.
     */
    private NotificationService notificationService;

    /**
     * Seven entries built by the static block: index 1 is the message for
     * ResourceUnavailableException, index 3 names the contact resource, and indexes 0, 2, 4, 5 and
     * 6 are task property keys.
     */
    private static final String[] strings;

//------------------------------------------------------------------------------
    /**
     * Process an incoming payload, using a Task Factory to create a Task to
     * handle the execution.
     * 
     * @param message payload
     */
    public void processPayload(DeviceEnginePayloadMessage message) {

        // Declared outside the try so the catch and finally blocks can read it. It stays null when
        // process itself throws, and then no notification events are sent and no task is removed.
        PayloadProcessingResult result = null;
        
        try {
            result = process(message);
            
            // An exception message means process caught a missing resource, so no task was built
            // and only the reply is sent.
            if (result.getExceptionMessage() != null) {
                getDeviceEngine().sendMessage(result.getExceptionMessage());
            } else if (result.getTask() != null) {
                executeTask(result.getTask());
            }
        } catch (ShutdownException e) {
            // Rethrown at once, so shutdown skips the failure events and the error log, though the
            // finally block still runs.
            throw e;
        } catch (TransportUnrecoverableException e) {
            // A transport failure always counts as a failed delivery, whatever the job type, and
            // carries the raw transport message rather than the exception text.
            if(result != null && result.getLiveNotifications() != null) {
                failedDelivery(result.getLiveNotifications(),e.getRawMessage());
            }
        } catch (Exception e){
            //Update notifications state failure
            if(result != null && result.getLiveNotifications() != null) {
                // For other errors, query jobs mark their notifications as failed deliveries and
                // all other job types as failed connections.
                if(message.getJob().getType() == JobType.Query){
                    failedDelivery(result.getLiveNotifications(),e.getMessage());
                } else {
                    failedConnection(result.getLiveNotifications(),e.getMessage());
                }
            }
            logError(LogMessages.UNHANDLED_EXCEPTION,new Object[]{getDeviceEngine().getProtocol(), e});
        } finally {
            if (result != null && result.getTask() != null) {
                // executeTask adds the task to the active set, so this removes it after execute
                // returns or throws. It is skipped when no task was built.
                getDeviceEngine().getActiveOutboundTasks().removeTask(result.getTask());
            }
        }

        return;
    }

    /**
     * Process an incoming payload, using a Task Factory to create a Task to
     * handle the execution.
     * 
     * @param message payload
     * @return processing result
     */
    @SuppressExceptionLogging
    public PayloadProcessingResult process(DeviceEnginePayloadMessage message) {
        // Only ResourceUnavailableException is caught here. Any other exception escapes to
        // processPayload, and the partly filled result is lost.
        PayloadProcessingResult result = null;
        Job job = message.getJob();
        EngineTask tempTask = null;
        MessageBusMessage exceptionEnginePayload = null;
        List<LiveNotification> liveNotifications = new ArrayList<LiveNotification>();
        
        result = new PayloadProcessingResult();
        
        this.logInfo(LogMessages.PROCESSING_NEW_PAYLOAD, new Object[]{message.getId()});

        try {
            // Checks the message before any lookups. The Notification, Query and Contact branches
            // below cast the job to the matching subclass, and any other job type leaves the task
            // null.
            ensureValidParameter(message);

            if (job.getType() == JobType.Notification)
            {
                liveNotifications = ((NotificationJob)job).getNotificationsForReadOnly(this
                        .getNotificationService());
                this.logInfo(LogMessages.PROCESSING_NUM_MSG, new Object[]{liveNotifications.size(), getNotificationIds(liveNotifications)});

                List<LiveNotification> deliveredNotifications = new ArrayList<LiveNotification>();
                List<LiveNotification> suspendedNotifications = new ArrayList<LiveNotification>();
                
                for (LiveNotification notification : liveNotifications)
                {
                    // Notifications in any of these six states are treated as already delivered,
                    // so they are not sent again.
                    if((notification.getState() == LiveNotificationState.DELIVERED_PROVIDER) ||
                       (notification.getState() == LiveNotificationState.DELINKED) ||
                       (notification.getState() == LiveNotificationState.DELIVERED) ||
                       (notification.getState() == LiveNotificationState.RECEIVED_RESPONSE) ||
                       (notification.getState() == LiveNotificationState.DELIVERED_DEVICE) ||
                       (notification.getState() == LiveNotificationState.VIEWED_DEVICE))
                    {
                        deliveredNotifications.add(notification);
                    }
                    
                    if (notification.getState() == LiveNotificationState.SUSPENDED) {
                        suspendedNotifications.add(notification);
                    }
                }
                
                if(!suspendedNotifications.isEmpty()) {
                    // Suspended notifications are dropped silently, unlike delivered ones, which
                    // get a warning.
                    liveNotifications.removeAll(suspendedNotifications);
                }
                
                if(!deliveredNotifications.isEmpty()) {
                    
                    liveNotifications.removeAll(deliveredNotifications);
                    
                    this.logWarn(LogMessages.NOTIFICATIONS_ALREADY_DELIVERED_IGNORING, new Object[]{getNotificationIds(deliveredNotifications)});
                }
                
                // If every notification was filtered out, no task is built and processPayload has
                // nothing to execute.
                if(liveNotifications.size() > 0)
                    tempTask = createOutboundTask(liveNotifications); 
          
            }
            else if (job.getType() == JobType.Query)
            {
                QueryJob queryJob = (QueryJob)job;
                
                // This replaces the empty starting list with the notifications looked up by id. If
                // there are no ids, the list stays empty and can only gain the single live
                // notification below.
                if (queryJob.getNotificationIds().size() > 0) {
                    liveNotifications = queryJob.getNotifications(this.getNotificationService());
                    this.logDebug(LogMessages.PROCESSING_NUM_QMSG, new Object[]{liveNotifications.size(), getNotificationIds(liveNotifications)});
                }
                
                if(queryJob.getLiveNotificationId() != null) {
                    LiveNotification queryLiveNotification = this.getNotificationService().getLiveNotificationById(queryJob.getLiveNotificationId());
                    // A missing live notification is skipped. If both sources come up empty, the
                    // list stays at size 0 and no query task is built.
                    if(queryLiveNotification != null)
                        liveNotifications.add(queryLiveNotification);
                }
               
                if(liveNotifications.size() > 0)
                    tempTask = createOutboundQueryTask(liveNotifications);
            }
            else if (job.getType() == JobType.Contact)
            {
                ContactJob contactJob = (ContactJob)job;
                
                LiveNotification contactNotification = getNotificationService().getLiveNotificationById(contactJob.getNotificationId());
                
                // The single looked-up notification becomes the list, and its delivery provider
                // selects the contact task's provider.
                liveNotifications.add(contactNotification);
                
                tempTask = createContactTask(contactJob, liveNotifications,contactNotification.getDeliveryProvider());
            }
        } catch (ResourceUnavailableException e) {
            // if a task was not created then it means there was
            // not an available resource, so send a reply to that effect
            this.logWarn(LogMessages.RESOURCE_UNAVAILABLE, new Object[]{});
            // The original message is wrapped so the caller can reply that no resource was free.
            // The task stays null.
            exceptionEnginePayload = new DeviceEngineOutOfResourceMessage(message);
        }
        
        result.setTask(tempTask);
        result.setLiveNotifications(liveNotifications);
        result.setExceptionMessage(exceptionEnginePayload);
        
        // Always returns a result: with a task, with an out-of-resource message, or with neither
        // when nothing needed sending.
        return result;
    }
    
    /**
     * Registers the Task as an active outbound task and executes it.
     * 
     * @param tempTask
     */
    public void executeTask(EngineTask tempTask) {
        if (tempTask != null) {
            // The resource manager is attached before the task is registered and executed, so the
            // task can use it during execute.
            tempTask.setResourceManager(this.getResourceManager());
            getDeviceEngine().getActiveOutboundTasks().addNewTask(tempTask);
            tempTask.execute();
        }
    }

    /**
     * Do work that should be periodically cleaned up.
     */
    @Override
    public void periodicWork() {
        // nothing to do here
    }
    
    public void failedDelivery(List<LiveNotification> notifications,String errorMessage)
    {
        if(notifications == null)
            return;
        
        ProcessNotificationResponseMessage enginePayload;
        
        for(LiveNotification notification : notifications){
            // One failure event is built per notification, tagged with this engine's node and the
            // notification's company, and then pushed through the engine.
            enginePayload = NotificationStatusEventFactory.getInstance().createDeliveryFailureNotificationEvent(notification.getId(), errorMessage, getDeviceEngine().getNode());
            enginePayload.setCompanyName(notification.getCompanyName());
            this.getDeviceEngine().updateEvent(enginePayload);
        }
    }
    
    public void failedConnection(List<LiveNotification> notifications,String errorMessage)
    {
        if(notifications == null)
            return;
        
        ProcessNotificationResponseMessage enginePayload;
        
        for(LiveNotification notification : notifications){
            // Same as failedDelivery, but built with the factory's connection-failure event.
            enginePayload = NotificationStatusEventFactory.getInstance().createConnectionFailureNotificationEvent(notification.getId(), errorMessage, getDeviceEngine().getNode());
            enginePayload.setCompanyName(notification.getCompanyName());
            this.getDeviceEngine().updateEvent(enginePayload);
        }
    }

    /**
     * Create message task
     * 
     * @param liveNotifications
     */
    private EngineTask createOutboundTask(List<LiveNotification> liveNotifications)
    {        
        // The first notification's delivery provider is used for the whole batch. For example,
        // with three notifications only element 0 picks the resource. The list must be non-empty,
        // which process checks before calling.
        LiveNotification notification = liveNotifications.get(0);
        Resource tempOutboundQueue = null;
        
        tempOutboundQueue = getResourceManager().checkOutProtocolDependedResource(notification.getDeliveryProvider());
        
        if (tempOutboundQueue == null)
        {
            // Caught in process and turned into an out-of-resource reply.
            throw new ResourceUnavailableException(strings[1]);
        }
        else
        {
            Properties tempProperties = new Properties();

            tempProperties.put(strings[0], notification.getDeliveryProvider());
            
            this.logDebug(LogMessages.ADD_JOB_TO_TASK, new Object[]{getNotificationIds(liveNotifications)});
            // The task receives the full filtered list under the index 2 key, and the provider
            // under the index 0 key.
            tempProperties.put(strings[2], liveNotifications);
            
            EngineTask tempTask = getTaskFactory().createTask(
                    getDeviceEngine(), tempOutboundQueue, tempProperties);

             return tempTask;
        }
    }
    
    /**
     * Create a query task
     * 
     * @param liveNotifications
     * @return
     */
    private EngineTask createOutboundQueryTask(List<LiveNotification> liveNotifications){

        Resource tempOutboundQueue = null;
        LiveNotification notification = liveNotifications.get(0);
        
        // Query tasks check out a resource the same way as outbound tasks, but they are built by
        // the query task factory and take their list under the index 6 key.
        tempOutboundQueue = getResourceManager().checkOutProtocolDependedResource(notification.getDeliveryProvider());
        
        if (tempOutboundQueue == null)
        {
            throw new ResourceUnavailableException(strings[1]);
        }
        else
        {
            Properties tempProperties = new Properties();
            
            tempProperties.put(strings[6], liveNotifications);        
            tempProperties.put(strings[0], notification.getDeliveryProvider());
            
            EngineTask tempTask = getQueryTaskFactory().createTask(
                    getDeviceEngine(), tempOutboundQueue, tempProperties);

            return tempTask;
        }
    }
    
    /**
     *  Create contact task
     * 
     * @param job
     * @param liveNotifications
     * @return
     * @throws TelviRoNotFoundException 
     */
    protected EngineTask createContactTask(ContactJob job, List<LiveNotification> liveNotifications, ProtocolServiceProvider provider) throws TelviRoNotFoundException 
    {
        this.ensureValidParameter(job);        
        
        Resource tempOutboundQueue = null;

        // Contact tasks do not use the provider-dependent checkout. They take the resource named
        // by strings[3] and remove it from the manager.
        tempOutboundQueue = getResourceManager().getAndRemoveResource(com.mitebex.apex.component.device.engine.
                OutboundTaskFacilitator.strings[3]);
        
        if (tempOutboundQueue == null)
        {
            throw new ResourceUnavailableException(
                    com.mitebex.apex.component.device.engine.
                    OutboundTaskFacilitator.strings[1]);
        }
        else
        {
            String companyName = "";
            
            //get company name
            LiveNotification liveNotification = liveNotifications.get(0);
            companyName = liveNotification.getCompanyName();
            
            // The resource's settings are synchronized with this engine before the task is
            // created.
            getResourceManager().synchronizeSetting(tempOutboundQueue, getDeviceEngine());
            
            Properties tempProperties = new Properties();

            // The provider, the contact job, the notification list and the company name of the
            // first notification are passed to the task factory as properties.
            tempProperties.put(
                    com.mitebex.apex.component.device.engine.
                    OutboundTaskFacilitator.strings[0], provider);
            tempProperties.put(
                    com.mitebex.apex.component.device.engine.
                    OutboundTaskFacilitator.strings[4], job);
            tempProperties.put(com.mitebex.apex.component.device.engine.
                    OutboundTaskFacilitator.strings[2], liveNotifications);
            
            tempProperties.put(com.mitebex.apex.component.device.engine.
                    OutboundTaskFacilitator.strings[5], companyName);
            
            EngineTask tempTask = getTaskFactory().createTask(
                    getDeviceEngine(), tempOutboundQueue, tempProperties);

            return tempTask;
        }
    }

//------------------------------------------------------------------------------
    /**
     * @param liveNotifications
     * @return list of notification IDs(for logging purpose)
     */
    private String getNotificationIds(List<LiveNotification> liveNotifications)
    {
        StringBuffer message = new StringBuffer();
        for (LiveNotification notification : liveNotifications)
        {
            // Each id is appended between two empty strings, so the ids run together with no
            // separator.
            message.append("");
            message.append(notification.getId());
            message.append("");
        }
        
        return message.toString();
    }
    
    public NotificationService getNotificationService() {
        return notificationService;
    }
    
    public void setNotificationService(NotificationService notificationService) {
        this.notificationService = notificationService;
    }
    
    static {
		// property keys and messages are stored encoded
		String[] str = new String[7];
		// Each of the seven entries is passed through toChars and then toText, once, at class load
		// time.
		for (int index = 0; index < str.length; index++) {
			str[index] = toText(toChars(""));
		}
		strings = str;
	}
    
    private static char[] toChars(String str) {
		char source[] = str.toCharArray();
		// a single character is additionally masked
		if (source.length == 1)
			source[0] ^= 1;
		return source;
	}

	private static String toText(char c[]) {
		for (int j = 0; j < c.length; j++) {
			int mask;
			// Characters are XORed with a mask chosen by position modulo 5. For example, position
			// 7 gives 7 % 5 = 2 and takes the third mask. XOR undoes itself, so applying the same
			// cycle again restores the input.
			switch (j % 5) {
			case 0:
				mask = 13;
				break;
			case 1:
				mask = 75;
				break;
			case 2:
				mask = 119;
				break;
			case 3:
				mask = 89;
				break;
			default:
				mask = 1;
				break;
			}
			c[j] = (char) (c[j] ^ mask);
		}
		
		// The array is changed in place and then turned into an interned string, so equal entries
		// share one instance.
		return (new String(c)).intern();
	}
}
