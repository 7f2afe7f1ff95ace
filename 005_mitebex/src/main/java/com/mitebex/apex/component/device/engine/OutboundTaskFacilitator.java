/*
 * Turns device engine payload messages into outbound engine tasks and runs them. processPayload
 * calls process, which picks a path by job type (notification, query or contact) and gathers the
 * live notifications involved. It then checks out a resource and has a task factory build an
 * EngineTask from a Properties map keyed by the STRINGS table. The task is registered in the
 * engine's active outbound task list, executed, and removed from that list in a finally block.
 * When no resource is free, an out-of-resource message goes back instead; other failures become
 * per-notification delivery or connection failure events sent through the device engine.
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
import com.mitebex.apex.model.notifications.Notification;
import com.mitebex.apex.model.notifications.live.LiveNotification;
import com.mitebex.apex.model.notifications.live.LiveNotificationState;
import com.mitebex.apex.services.node.NotificationService;
import com.mitebex.foundation.exceptions.ResourceUnavailableException;
import com.mitebex.foundation.exceptions.ShutdownException;
import com.mitebex.foundation.log.SuppressExceptionLogging;

import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

public class OutboundTaskFacilitator extends AbstractTaskFacilitator
{
    /**
     * Set through setNotificationService; the notification and contact paths of process load live
     * notifications through it, and so does the query path when it has ids.
     */
    private NotificationService notificationService;

    /**
     * Filled by the static block and read by position, so reordering the encoded array changes
     * which property key or message each index yields.
     */
    private static final String[] STRINGS;

    static
    {
        // Encoded string table, decoded once at class load
        String[] encoded = { "", "", "", "", "", "", "", "", "", "" };
        STRINGS = new String[encoded.length];
        for (int i = 0; i < encoded.length; i++)
        {
            // unmask runs its single-character step first, then decode applies the positional key
            // to every character.
            STRINGS[i] = decode(unmask(encoded[i]));
        }
    }

     /**
     * No need to do periodic work
     */
    @Override
    public void periodicWork()
    {
        // do nothing
    }

    /**
     * Drives one payload end to end: build, then either report the out-of-resource message or
     * execute the task. processingResult stays null if process itself throws, so failure events
     * and task removal happen only for exceptions raised after process returned, such as from
     * executeTask.
     */
    public void processPayload(DeviceEnginePayloadMessage message)
    {
        PayloadProcessingResult processingResult = null;
        try
        {
            // Process outbound task and create the resource
            processingResult = process(message);

            // return exception
            if (processingResult.getExceptionMessage() != null)
            {
                // return exception to manager
                getDeviceEngine().sendMessage(processingResult.getExceptionMessage());
                return;
            }
            // execute task
            if (processingResult.getTask() != null)
            {
                // Add to active tasks list and start execution,
                // some task might take a while to execute,
                executeTask(processingResult.getTask());
            }
        }
        // End point got shut down, do not process the message
        catch (ShutdownException e)
        {
            // Rethrown before the generic Exception handler can catch it, so shutdown is neither
            // logged as unhandled nor turned into failure events.
            throw e;
        }
        catch (TransportUnrecoverableException eux)
        {
            // An unrecoverable transport error reports delivery failure for each gathered
            // notification, with the exception's raw message as the error text, and is not logged
            // as unhandled.
            if (processingResult != null && processingResult.getLiveNotifications() != null) failedDelivery(processingResult.getLiveNotifications(), eux.getRawMessage());
        }
        catch (Exception e)
        {
            if (processingResult != null && processingResult.getLiveNotifications() != null)
            {
            	// Query jobs map any other failure to delivery failure; notification and contact
            	// jobs map it to connection failure.
            	if ((message.getJob().getType() == JobType.Query))
                {
                    failedDelivery(processingResult.getLiveNotifications(), e.getMessage());
                }
                else
                {
                    failedConnection(processingResult.getLiveNotifications(), e.getMessage());
                }
            }
            logError(LogMessages.UNHANDLED_EXCEPTION, new Object[] { this.getDeviceEngine().getProtocol(), e });
        }
        finally
        {
            // Make sure the current task has been evicted out of the active list no matter what
            if (processingResult != null && processingResult.getTask() != null)
            {
                // Runs after executeTask has added the task, so the task leaves the active list
                // once processPayload finishes with it, including when execution throws.
                getDeviceEngine().getActiveOutboundTasks().removeTask(processingResult.getTask());
            }
        }
    }

    /**
     * Builds the task without executing it. Only ResourceUnavailableException is caught here; any
     * other exception propagates to the caller. The result carries the notification list, which
     * can be empty, and a task that is null when nothing was left to send or no resource was free.
     */
    @SuppressExceptionLogging
    public PayloadProcessingResult process(DeviceEnginePayloadMessage message)
    {
        // Try to get a resource object from resource manager
        Job job = message.getJob();
        EngineTask newTask = null;
        // Starts empty so the result has a non-null list even when validation fails or the job
        // type matches no branch.
        List<LiveNotification> msgs = new ArrayList();

        PayloadProcessingResult processingResult = new PayloadProcessingResult();
        logInfo(LogMessages.PROCESSING_NEW_PAYLOAD, new Object[] { message.getId() });

        try
        {
            ensureValidParameter(message);

            if ((job.getType() == JobType.Notification))
            {
                NotificationJob notificationJob = ((NotificationJob) job);
                msgs = notificationJob.getNotificationsForReadOnly(getNotificationService());
                logInfo(LogMessages.PROCESSING_NUM_MSG,
                        new Object[] { Integer.valueOf(msgs.size()), getNotificationIds(msgs) });

                List<LiveNotification> alreadyDeliveredMsgs = new ArrayList();
                List<LiveNotification> suspendedMsgs = new ArrayList();
                // A notification in one of the six delivered or responded states, or in SUSPENDED,
                // is dropped so it is not sent again. Example: three notifications in DELIVERED,
                // SUSPENDED and another state leave only the third in msgs.
                for (LiveNotification result : msgs)
                {
                    if ((result.getState() == LiveNotificationState.DELIVERED_PROVIDER) ||
                            (result.getState() ==  LiveNotificationState.DELINKED) || 
                            (result.getState() == LiveNotificationState.DELIVERED) ||
                            (result.getState() == LiveNotificationState.RECEIVED_RESPONSE) || 
                            (result.getState() == LiveNotificationState.DELIVERED_DEVICE) ||
                            (result.getState() == LiveNotificationState.VIEWED_DEVICE))
                    {
                        alreadyDeliveredMsgs.add(result);
                    }

                    if (result.getState() == LiveNotificationState.SUSPENDED)
                    {
                        suspendedMsgs.add(result);
                    }
                }

                if (!suspendedMsgs.isEmpty()) msgs.removeAll(suspendedMsgs);

                if (!alreadyDeliveredMsgs.isEmpty()) 
                {
                    msgs.removeAll(alreadyDeliveredMsgs);

                    logWarn(LogMessages.NOTIFICATIONS_ALREADY_DELIVERED_IGNORING, new Object[] { getNotificationIds(alreadyDeliveredMsgs) });
                }

                // With everything filtered out no task is made and no resource is checked out, so
                // processPayload does nothing further.
                if (msgs.size() > 0) newTask = createOutboundTask(msgs);
            }
            else if ((job.getType() == JobType.Query))
            {
                QueryJob queryJob = ((QueryJob) job);

                // The list fetched by id replaces the empty starting list, and the single live
                // notification, if set and found, is appended after it, so one query job can
                // contribute both.
                if (queryJob.getNotificationIds().size() > 0)
                {
                    msgs = queryJob.getNotifications(getNotificationService());

                    logDebug(LogMessages.PROCESSING_NUM_QMSG,
                            new Object[] { Integer.valueOf(msgs.size()), getNotificationIds(msgs) });
                }
                if (queryJob.getLiveNotificationId() != null)
                {
                    LiveNotification queryNotification = getNotificationService().getLiveNotificationById(
                            queryJob.getLiveNotificationId());

                    if (queryNotification != null)
                    {
                        msgs.add(queryNotification);
                    }
                }
                // A query job with no ids and no found live notification yields no task.
                if (msgs.size() > 0) newTask = createOutboundQueryTask(msgs);

            }
            else if (job.getType() == JobType.Contact)
            {
                ContactJob contactJob = ((ContactJob) job);

                LiveNotification queryNotification = getNotificationService().getLiveNotificationById(
                        contactJob.getNotificationId());

                msgs.add(queryNotification);

                // rootFid becomes the id two parents up from the live notification; if the parent
                // or grandparent is null it stays null and createContactTask leaves out that
                // property.
                Long rootFid = null;

                Notification tempNotification = queryNotification.getParent();

                if (tempNotification != null)
                {
                    tempNotification = tempNotification.getParent();
                }

                if (tempNotification != null)
                {
                    rootFid = tempNotification.getId();
                }

                newTask = createContactTask(contactJob, msgs, queryNotification.getDeliveryProvider(), rootFid);
            }
        }
        // No resources available, return "out of resource" error code to the
        // manager
        catch (ResourceUnavailableException eux)
        {
            logWarn(LogMessages.RESOURCE_UNAVAILABLE, new Object[0]);
            // The task stays null, so processPayload sends this message back and returns without
            // executing anything.
            processingResult.setExceptionMessage(new DeviceEngineOutOfResourceMessage(message));
        }

        processingResult.setTask(newTask);
        processingResult.setLiveNotifications(msgs);
        return processingResult;
    }

    /**
     * A null task is ignored; otherwise the task receives the resource manager before it is
     * registered in the active list and started.
     */
    public void executeTask(EngineTask task)
    {
        if (task != null)
        {
            task.setResourceManager(this.getResourceManager());
            // Add to active tasks list
            getDeviceEngine().
            getActiveOutboundTasks().
            addNewTask(task);

            // Start task execution
            task.execute();
        }
    }

    /**
     * Sends one delivery failure event per notification, tagged with that notification's company
     * name; a null list sends nothing.
     */
    public void failedDelivery(List<LiveNotification> liveNotifications, String error)
    {
        if (liveNotifications == null) return;

        for (LiveNotification liveNotification : liveNotifications)
        {
            ProcessNotificationResponseMessage eventMessage = NotificationStatusEventFactory.getInstance()
                    .createDeliveryFailureNotificationEvent(liveNotification.getId(),
                            error, getDeviceEngine().getNode(), true);

            eventMessage.setCompanyName(liveNotification.getCompanyName());

            getDeviceEngine().updateEvent(eventMessage);
        }
    }

    /**
     * Same as failedDelivery but builds connection failure events, which processPayload uses for
     * non-query jobs.
     */
    public void failedConnection(List<LiveNotification> liveNotifications, String error)
    {
        if (liveNotifications == null) return;

        for (LiveNotification liveNotification : liveNotifications)
        {
            ProcessNotificationResponseMessage eventMessage = NotificationStatusEventFactory.getInstance()
                    .createConnectionFailureNotificationEvent(liveNotification.getId(),
                            error, getDeviceEngine().getNode(), true);

            eventMessage.setCompanyName(liveNotification.getCompanyName());

            getDeviceEngine().updateEvent(eventMessage);
        }
    }

    private EngineTask createOutboundTask(List<LiveNotification> liveNotifications) 
    {
        EngineTask newTask = null;

        // The first notification's delivery provider selects the protocol resource and is also
        // stored in the task parameters; process calls this only with a non-empty list.
        LiveNotification temp = liveNotifications.get(0);

        Resource resource = (Resource) this.getResourceManager().checkOutProtocolDependedResource(
                temp.getDeliveryProvider());

        // A null checkout becomes ResourceUnavailableException, which process catches and turns
        // into the out-of-resource message.
        if (resource == null)
        {
            throw new ResourceUnavailableException(STRINGS[5]);
        }

        Properties params = new Properties();

        params.put(STRINGS[2], temp.getDeliveryProvider());

        logDebug(LogMessages.ADD_JOB_TO_TASK, new Object[] { getNotificationIds(liveNotifications) });

        params.put(STRINGS[4], liveNotifications);

        newTask = this.getTaskFactory().createTask(this.getDeviceEngine(), resource, params);

        return newTask;
    }

    private EngineTask createOutboundQueryTask(List<LiveNotification> liveNotifications) 
    {
        EngineTask newTask = null;

        LiveNotification temp = liveNotifications.get(0);

        Resource resource = (Resource) this.getResourceManager().checkOutProtocolDependedResource(
                temp.getDeliveryProvider());

        if (resource == null)
        {
            throw new ResourceUnavailableException(STRINGS[5]);
        }

        Properties params = new Properties();

        // Differs from createOutboundTask in using the query task factory and the key at index 7
        // for the notification list.
        params.put(STRINGS[7], liveNotifications);
        params.put(STRINGS[2], temp.getDeliveryProvider());

        newTask = this.getQueryTaskFactory().createTask(this.getDeviceEngine(), resource, params);

        return newTask;
    }

    /**
     * Takes its resource by a fixed key rather than by protocol provider, and syncs that
     * resource's settings with the device engine before building the parameters; the company name
     * comes from the first notification.
     */
    protected EngineTask createContactTask(ContactJob contactJob, List<LiveNotification> liveNotifications, ProtocolServiceProvider protocolProvider, Long replyNotificationId)
            throws TelviRoNotFoundException
    {
        ensureValidParameter(contactJob);

        Resource resource = (Resource) this.getResourceManager().getAndRemoveResource(
                STRINGS[3]);

        if (resource == null)
        {
            throw new ResourceUnavailableException(STRINGS[5]);
        }

        String companyName = liveNotifications.get(0).getCompanyName();

        this.getResourceManager().synchronizeSetting(resource, this.getDeviceEngine());

        Properties params = new Properties();

        params.put(STRINGS[2], protocolProvider);
        params.put(STRINGS[1], contactJob);
        params.put(STRINGS[4], liveNotifications);
        params.put(STRINGS[0], companyName);
        if (replyNotificationId != null) params.put(STRINGS[6], replyNotificationId);

        EngineTask newTask = this.getTaskFactory().createTask(this.getDeviceEngine(),
                resource, params);

        return newTask;
    }

    /**
     * Concatenates the ids in list order for log messages.
     */
    private String getNotificationIds(List<LiveNotification> liveNotifications)
    {
        StringBuffer result = new StringBuffer();
        for (LiveNotification liveNotification : liveNotifications)
        {
            result.append("").append(liveNotification.getId()).append("");
        }

        return result.toString();
    }

	public NotificationService getNotificationService()
	{
		return notificationService;
	}

	public void setNotificationService(NotificationService notificationService)
	{
		this.notificationService = notificationService;
	}

    // Single-character entries carry an extra mask on their only character
    private static char[] unmask(String s)
    {
        char[] chars = s.toCharArray();
        // Only entries of length one get this extra XOR; longer entries pass through unchanged to
        // decode.
        if (chars.length == 1)
        {
            chars[0] ^= 0x42;
        }
        return chars;
    }

    // Reverses the rotating XOR applied to the string table entries
    private static String decode(char[] chars)
    {
        for (int i = 0; i < chars.length; i++)
        {
            int key;
            // The key depends only on position mod 5, so positions 0, 5 and 10 share one key and
            // positions 1, 6 and 11 the next; XOR with the same key restores the stored character.
            switch (i % 5)
            {
                case 0:
                    key = 27;
                    break;
                case 1:
                    key = 7;
                    break;
                case 2:
                    key = 73;
                    break;
                case 3:
                    key = 58;
                    break;
                default:
                    key = 66;
                    break;
            }
            chars[i] = (char) (chars[i] ^ key);
        }
        return new String(chars).intern();
    }
}
