package com.mitebex.apex.model.notifications.group;

import com.mitebex.apex.audit.TelviRoAuditEventType;
import com.mitebex.apex.audit.NotificationAuditEvent;
import com.mitebex.apex.model.Contribution;
import com.mitebex.apex.model.Recipient;
import com.mitebex.apex.model.devices.DeviceType;
import com.mitebex.apex.model.notifications.DeliveryStatus;
import com.mitebex.apex.model.notifications.Notification;
import com.mitebex.apex.model.notifications.NotificationCategory;
import com.mitebex.apex.model.notifications.NotificationEvent;
import com.mitebex.apex.model.notifications.NotificationEventImpl;
import com.mitebex.apex.model.notifications.NotificationEventStatus;
import com.mitebex.apex.model.notifications.NotificationFactory;
import com.mitebex.apex.model.notifications.NotificationState;
import com.mitebex.apex.model.notifications.NotificationVariable;
import com.mitebex.apex.services.node.NotificationService;
import com.mitebex.foundation.interpreter.invoqscript.ScriptObject;

import java.util.Date;
import java.util.Iterator;
import java.util.Set;

import org.springframework.beans.factory.annotation.Configurable;

/**
 * Each state is a stateless singleton. Behaviour depends on the GroupNotification passed in, and
 * unhandled events fall back to processDefault.
 */
@Configurable(value = "groupNotificationState")
public abstract class GroupNotificationState extends NotificationState {

    /*
     * Group Notification-Created-Initial state for the group notification. It
     * is in this state if the group notification has not been published.
     */
    public static final GroupNotificationState CREATED = new CREATED();

    /*
     * Group Notification-Suspended-It is in this state if the group on approve
     * has been suspended.
     */
    public static final GroupNotificationState SUSPENDED = new SUSPENDED();

    /*
     * Group Notification- Processing-It is in this state after the group
     * notification has been published.
     */
    public static final GroupNotificationState PROCESSING = new PROCESSING();

    /*
     * Group Notification- Created Suspended- It is in this state if the group
     * on approve has been suspended before being published.
     */
    public static final GroupNotificationState CREATED_SUSPEND = new CREATED_SUSPEND();

    /*
     * Group Notification- Delivered-State entered when it has received
     * delivered event but waiting for response.
     */
    public static final GroupNotificationState DELIVERED = new DELIVERED();

    /*
     * Group Notification- Delinked-State entered here after it receives a
     * "Delinked" event
     */
    public static final GroupNotificationState DELINKED = new DELINKED();

    public static final GroupNotificationState RECIPIENT_DELETED = new RECIPIENT_DELETED();

    /**
     * All of the different group notification states.
     */
    private static final GroupNotificationState[] values = { CREATED,
            SUSPENDED, PROCESSING, CREATED_SUSPEND, DELIVERED, DELINKED, RECIPIENT_DELETED };

    /**
     * This returns the shared array itself, so callers must not modify it.
     */
    public static GroupNotificationState[] values() {
        return values;
    }

    private static class CREATED extends GroupNotificationState {

        @Override
        public void processPublish(GroupNotification groupNotification, NotificationEvent event) {
            // State moves to PROCESSING before children are generated, so a cycle found there can
            // replace it with DELINKED.
            groupNotification.setState(GroupNotificationState.PROCESSING);
            generateChildren(groupNotification, event);
        }

        @Override
        public void processSuspend(GroupNotification groupNotification, NotificationEvent event) {
            groupNotification.setState(GroupNotificationState.CREATED_SUSPEND);
        }

        @Override
        public void processDelivered(GroupNotification groupNotification, NotificationEvent event) {
        	// Pending events for this group are deleted before it enters DELIVERED. Unlike the
        	// other states, the event is not passed to children.
        	NotificationService notificationService = event.getContext().getNotificationService();
        	notificationService.deleteAllNotificationEvents(groupNotification.getId());
        	groupNotification.setState(DELIVERED);
        }
    }

    private static class SUSPENDED extends GroupNotificationState {

        @Override
        public void processResume(GroupNotification groupNotification, NotificationEvent event) {
            // Children are resumed only after the group itself is back in PROCESSING.
            groupNotification.setState(GroupNotificationState.PROCESSING);
            processChildren(groupNotification, event);
        }

        @Override
        public void processReceivedResponse(GroupNotification groupNotification,
        		NotificationEvent event) {
            groupNotification.setDeliveryStatus(DeliveryStatus.RESPONDED);
            processReceivedResponseAndAudit(groupNotification, event);
            /*
             * passed the received response event to parent.
             */
            sendEvent(groupNotification, event, groupNotification.getParent(), event
                    .getStatus(), 0);
        }

        @Override
        public void processDelivered(GroupNotification groupNotification, NotificationEvent event) {
        	// The same delete-then-DELIVERED sequence as in CREATED, but children also receive the
        	// event.
        	NotificationService notificationService = event.getContext().getNotificationService();
        	notificationService.deleteAllNotificationEvents(groupNotification.getId());
        	groupNotification.setState(DELIVERED);
            processChildren(groupNotification, event);
        }
    }

    private static class PROCESSING extends GroupNotificationState {

        @Override
        public void processDeliveryFailure(GroupNotification groupNotification,
        		NotificationEvent event) {
            /*
             * check if all the attempts for delivery have been made.
             */
            checkAndSetAttempted(groupNotification, event);
            /*
             * now pass this event to the parent of group notification
             */
            NotificationEventStatus status = event.getStatus();
            sendEvent(groupNotification, event, groupNotification.getParent(), status, 0);
        }

        @Override
        public void processReceivedResponse(GroupNotification groupNotification,
				NotificationEvent event) {
            groupNotification.setDeliveryStatus(DeliveryStatus.RESPONDED);
            processReceivedResponseAndAudit(groupNotification, event);
            /*
             * passed the received response event to parent.
             */
            sendEvent(groupNotification, event, groupNotification.getParent(), event.getStatus(), 0);
        }

        @Override
        public void processSuccessfulDelivery(GroupNotification groupNotification,
				NotificationEvent event) {
            checkAndSetAttempted(groupNotification, event);
            /*
             * pass status same as the received one
             */

            sendEvent(groupNotification, event, groupNotification.getParent(), event.getStatus(), 0);
        }

        @Override
        public void processDelivered(GroupNotification groupNotification, NotificationEvent event) {
        	NotificationService notificationService = event.getContext().getNotificationService();
        	notificationService.deleteAllNotificationEvents(groupNotification.getId());
        	groupNotification.setState(DELIVERED);
            processChildren(groupNotification, event);
        }

        @Override
        public void processSuspend(GroupNotification groupNotification, NotificationEvent event) {
            // The group is suspended before its children receive the suspend event.
            groupNotification.setState(GroupNotificationState.SUSPENDED);
            processChildren(groupNotification, event);
        }
    }

    private static class CREATED_SUSPEND extends GroupNotificationState {

        @Override
        public void processPublish(GroupNotification groupNotification, NotificationEvent event) {
            // Publishing while suspended only records the request. Children are generated when the
            // group resumes.
            groupNotification.setPublishOnActivate(true);
        }

        @Override
        public void processResume(GroupNotification groupNotification, NotificationEvent event) {
            // Resume publishes only if a publish arrived while suspended, then clears the flag.
            // Otherwise the group returns to CREATED unpublished.
            if (groupNotification.isPublishOnActivate()) {
                groupNotification.setState(GroupNotificationState.PROCESSING);
                generateChildren(groupNotification, event);
                groupNotification.setPublishOnActivate(false);
            } else
                groupNotification.setState(GroupNotificationState.CREATED);
        }

        @Override
        public void processReceivedResponse(GroupNotification groupNotification,
        		NotificationEvent event) {
            // In this state the reply is not saved on the group. Only the status is set and the
            // event forwarded.
            groupNotification.setDeliveryStatus(DeliveryStatus.RESPONDED);
            sendEvent(groupNotification, event, groupNotification.getParent(), event
                    .getStatus(), 0);
        }

        @Override
        public void processDelivered(GroupNotification groupNotification, NotificationEvent event) {
        	NotificationService notificationService = event.getContext().getNotificationService();
        	notificationService.deleteAllNotificationEvents(groupNotification.getId());
        	groupNotification.setState(DELIVERED);
            processChildren(groupNotification, event);
        }
    }

    /*
     * Group Notification- Delivered-State entered here after it receives a
     * "Delivered" event
     */
    private static class DELIVERED extends GroupNotificationState {

        @Override
        public void processDelivered(GroupNotification groupNotification, NotificationEvent event) {
            // A repeated delivered event is only logged. It does not change state or reach
            // children.
            logDebug(LogMessages.GROUP_ALREADY_DELIVERED, new Object[] {});
        }

        @Override
        public void processReceivedResponse(GroupNotification groupNotification,
        		NotificationEvent event) {
            groupNotification.setDeliveryStatus(DeliveryStatus.RESPONDED);
            processReceivedResponseAndAudit(groupNotification, event);
            /*
             * passed the received response event to parent.
             */
            sendEvent(groupNotification, event, groupNotification.getParent(), event.getStatus(), 0);
        }
    }

    /*
     * Group Notification- Delinked-State entered here after it receives a
     * "Delinked" event
     */
    private static class DELINKED extends GroupNotificationState {

    }

    /**
     * No overrides here. Events are handled by the base handlers.
     */
    private static class RECIPIENT_DELETED extends GroupNotificationState {
    	
    }

    /**
     * This is the fallback for events the current state does not handle. It logs the state and
     * event status and changes nothing.
     */
    public void processDefault(GroupNotification groupNotification, NotificationEvent event) {
        logWarn(LogMessages.GROUP_DEFAULT, new Object[] { this, event.getStatus() });
    }

    public void processPublish(GroupNotification groupNotification, NotificationEvent event) {
        processDefault(groupNotification, event);
    }

    public void processDelivered(GroupNotification groupNotification, NotificationEvent event) {
        processDefault(groupNotification, event);
    }

    public void processDeliveryFailure(GroupNotification groupNotification, NotificationEvent event) {
        processDefault(groupNotification, event);
    }

    public void processReceivedResponse(GroupNotification groupNotification, NotificationEvent event) {
        // This base version first logs the state as unexpected for this event, then still tries to
        // record the reply.
        processDefault(groupNotification, event);
        /*
         * 1) Check to see if there is a reply variable, if so 2) try to save
         * this response to the database.
         */
        DeviceType device = DeviceType.BROWSER;
        if (event.variableExists(NotificationVariable.DEVICECLASSIFICATION.toString())) {
            String devClass = event.getStringValue(NotificationVariable.DEVICECLASSIFICATION.toString());
            device = DeviceType.valueOf(devClass);
        }
        // A response is stored only when REPLY exists and DEVICECLASSIFICATION is absent. The
        // device recorded is therefore always BROWSER, whatever was parsed above.
        if (event.variableExists(NotificationVariable.REPLY.toString())
                && !event.variableExists(NotificationVariable.DEVICECLASSIFICATION.toString())) {
            String response = event.getStringValue(NotificationVariable.REPLY.toString());
            Contribution contrib = groupNotification.getEvent().getDomain().getContributionForResponse(response);
            groupNotification.addNotificationResponse(response, new Date(), device, contrib);
        }
    }

    public void processSuccessfulDelivery(GroupNotification groupNotification,
    		NotificationEvent event) {
        processDefault(groupNotification, event);
    }

    public void processSuspend(GroupNotification groupNotification, NotificationEvent event) {
        processDefault(groupNotification, event);
    }

    public void processEscalate(GroupNotification groupNotification, NotificationEvent event) {
        processDefault(groupNotification, event);
    }

    public void processResume(GroupNotification groupNotification, NotificationEvent event) {
        processDefault(groupNotification, event);
    }

    /**
     * Every state inherits this handler, so a delink is handled the same way from any state,
     * including DELINKED itself. Pending events are deleted before the state changes. Children
     * receive the same event before the group is set inactive.
     */
    public void processDelinked(GroupNotification groupNotification, NotificationEvent event) {
    	NotificationService notificationService = event.getContext().getNotificationService();
    	notificationService.deleteAllNotificationEvents(groupNotification.getId());
        groupNotification.setState(DELINKED);
        groupNotification.setDeliveryStatus(DeliveryStatus.CANCELLED);
        processChildren(groupNotification, event);
        groupNotification.setActive(false);
    }

    public void processRequeue(GroupNotification groupNotification, NotificationEvent event) {
        // A delinked group audits the refused requeue instead of forwarding. Any other state sends
        // the event's status to each child without delay.
        if (this == DELINKED) {
            NotificationAuditEvent auditEvent = null;
            auditEvent = NotificationAuditEvent.createEvent(groupNotification.getEventId(),
                    groupNotification.getId(),
                    TelviRoAuditEventType.NOTIFICATION_DELINKED_CANNOT_REQUEUE);
            this.getAuditService().saveOrUpdateAuditEvent(auditEvent);
        } else {
            for (Notification child : groupNotification.getChildren()) {
                sendEvent(groupNotification, event, child, event.getStatus(), 0);
            }
        }

    }

    /**
     * Every child receives the same event object, in iterator order.
     */
    protected void processChildren(GroupNotification groupNotification, NotificationEvent event) {
        /*
         * Get the current children
         */
        Iterator<Notification> children = groupNotification.getChildrenIterator();
        while (children.hasNext()) {
            /*
             * now we need to process this event for the children
             */

            Notification child = (Notification) children.next();
            child.process(event);
        }
    }

    /**
     * Sends an event (configured from state information and data) onward to its
     * destination. Individual state classes should not attempt to send events
     * by constructing them and stuffing them into the context.
     */
    protected void sendEvent(GroupNotification groupNotification, NotificationEvent groupEvent,
            Notification targetNotification, NotificationEventStatus targetEventStatus, long delay) {
        NotificationEvent targetEvent = new NotificationEventImpl();
        targetEvent.setOriginNotificationID(groupNotification.getId());
        targetEvent.setTargetNotification(targetNotification);
        targetEvent.setContext(groupEvent.getContext());
        targetEvent.setStatus(targetEventStatus);
        // The target date is now plus delay in milliseconds. All callers here pass 0, so the event
        // is due immediately.
        targetEvent.setTargetDate(new Date(System.currentTimeMillis() + delay));
        targetEvent.setCompanyName(groupEvent.getCompanyName());

        ScriptObject scriptObject = groupEvent.getScriptObject();

        // Set the variables for the recipient we're currently calling
        // if this was a delink, we never call anybody so obviously we don't
        // set any.
        if (targetEventStatus != NotificationEventStatus.DELINKED) {
            scriptObject.createVariable(NotificationVariable.GROUP_ID.toString(), new Long(
                    groupNotification.getRecipient().getId()));
            scriptObject.createStrVariable(NotificationVariable.GROUP_TARGET.toString(),
                    groupNotification.getRecipient().getNotificationTargetName());
            scriptObject.createVariable(NotificationVariable.GROUP_NOTIFICATION_ID.toString(),
                    new Long(groupNotification.getId()));

            // Recipient variables are created only when absent, so values set earlier in the chain
            // are kept. The GROUP_* variables above are written on every hop.
            if (!scriptObject.variableExists(NotificationVariable.RECIPIENT_ID.toString()))
            	 scriptObject.createVariable(NotificationVariable.RECIPIENT_ID.toString(),
                         groupNotification.getRecipient().getId());

             if (!scriptObject.variableExists(NotificationVariable.RECIPIENT_TARGET.toString())) 
                  scriptObject.createStrVariable(NotificationVariable.RECIPIENT_TARGET.toString(),
                         groupNotification.getRecipient().getNotificationTargetName());
                 
             if (!scriptObject.variableExists(NotificationVariable.RECIPIENT_NOTIFICATION_ID.toString()))
            	 scriptObject.createVariable(NotificationVariable.RECIPIENT_NOTIFICATION_ID.toString(),
            			 new Long(groupNotification.getId()));
             

            // response variables are only added when not already present.
            if (groupEvent.getStatus() == NotificationEventStatus.RECEIVED_RESPONSE) {
                if (!scriptObject.variableExists(NotificationVariable.RESPONSE_EVENT.toString())) {
                    scriptObject.createStrVariable(NotificationVariable.RESPONSE_EVENT.toString(),
                            NotificationEventStatus.RECEIVED_RESPONSE.toString());
                }
                // REPLY is copied only if the incoming event carries one.
                if (!scriptObject.variableExists(NotificationVariable.REPLY.toString())
                        && groupEvent.variableExists(NotificationVariable.REPLY.toString())) {
                    scriptObject.createStrVariable(NotificationVariable.REPLY.toString(),
                            groupEvent.getStringValue(NotificationVariable.REPLY.toString()));
                }

                // we set the responder source id, NOT the parent notification
                // id.
                if (!scriptObject.variableExists(NotificationVariable.RESPONDER_SOURCE_NOTIFICATION_ID.toString())) {
                    scriptObject.createVariable(
                            NotificationVariable.RESPONDER_SOURCE_NOTIFICATION_ID.toString(),
                            new Long(groupNotification.getSourceNotification().getId()));
                }
            }
        }
        targetEvent.setScriptObject(scriptObject);
        // The event is queued on the context, not processed inline.
        groupEvent.getContext().offer(targetEvent);
    }

    /**
     * Checks to see if all the attempts for delivery have been made. It sets
     * the attempted field to true only if all the attempts for delivery have
     * been made for group notification. This is accomplished by sending the
     * query to get the count of children which are to preprocess.
     * 
     * @param groupNotification
     */
    protected void checkAndSetAttempted(GroupNotification groupNotification, NotificationEvent event) {
        /*
         * It generates an event at the end of each of its children's delivery
         * attempts.
         */
        NotificationService notificationService = event.getContext().getNotificationService();
        // Once attempted is true, the unattempted-child query is skipped on every later event.
        if (!groupNotification.isAttempted()) {
            /*
             * Get the count of child which are to pre process
             */
            Notification orginNotification = notificationService.getNotification(event
                    .getOriginNotificationID());
            int notAttemptedCount = notificationService.unattemptedChildCount(groupNotification,
                    orginNotification);

            // A count of zero or below marks the group attempted. Until then no delivery status is
            // set below.
            if (notAttemptedCount <= 0)
                groupNotification.setAttempted(true);
        }

        // Delivery status is decided once, when every child has been attempted and no final status
        // (FAILED, DELIVERED, DEVICE_DELIVERED, DEVICE_READ) is already set. Later events leave it
        // unchanged.
        if (groupNotification.isAttempted() && groupNotification.getDeliveryStatus() != DeliveryStatus.FAILED
                && groupNotification.getDeliveryStatus() != DeliveryStatus.DELIVERED
                && groupNotification.getDeliveryStatus() != DeliveryStatus.DEVICE_DELIVERED
                && groupNotification.getDeliveryStatus() != DeliveryStatus.DEVICE_READ) {

            boolean deliveryfailure = false;
            Notification orginNotification = notificationService.getNotification(event
                    .getOriginNotificationID());
            if (orginNotification.getDeliveryStatus() == DeliveryStatus.FAILED) {

                /*
                 * get count of non failed child; the group notification fails
                 * if there is none, otherwise it is delivered
                 */
                int successCount = notificationService.nonFailedChildCount(groupNotification,
                        orginNotification);

            // FAILED only when the origin child failed and no child is non-failed. For
            // example, a count of 0 gives FAILED and a count of 1 gives DELIVERED. If the origin
            // did not fail, the result is always DELIVERED.
            if (successCount < 1) 
                    deliveryfailure = true;
            }
            if (deliveryfailure)
                groupNotification.setDeliveryStatus(DeliveryStatus.FAILED);
            else
                groupNotification.setDeliveryStatus(DeliveryStatus.DELIVERED);
        }
    }

    /**
     * Check to see if we need to delink the chain because of circular
     * references.
     */
    protected boolean isToCreateCycle(GroupNotification groupNotification, NotificationEvent event) {
        /*
         * Get the parent of this notification and traverse upto source
         * notification and check to see if any of the previous group
         * notification already has this recipient. If so generate cycle.
         */
        boolean cycleCreated = false;
        Notification parent = groupNotification.getParent();
        Recipient recipient = groupNotification.getRecipient();
        /*
         * traverse the group all ancestors of the parent of this group
         * notification
         */
        while (parent != null && parent.getId() != groupNotification.getSourceNotification().getId()) {
            /*
             * If parent is a group notification get the recipient from it and
             * compare to see if they are the same recipients.
             */
            if (parent.getCategory() == NotificationCategory.GROUP) {

                // Ancestors are reloaded as group notifications through the service to read their
                // recipient.
                GroupNotification parentGroupNotification = event.getContext()
                        .getNotificationService().getGroupNotification(parent.getId());
                Recipient parentRec = parentGroupNotification.getRecipient();
                if (recipient.getId() == parentRec.getId()) {
                    cycleCreated = true;
                    break;
                }
            }
            parent = parent.getParent();
        }
        return cycleCreated;
    }

    protected void generateChildren(GroupNotification groupNotification, NotificationEvent event) {

        // Cycle detection runs before publish, so a group whose recipient already appears above it
        // publishes no children.
        if (!isToCreateCycle(groupNotification, event)) {
            Set<Notification> notifications = groupNotification.publish(event);
            for (Notification notification : notifications) {
                /*
                 * creates a notification event for each child and goes through
                 * the process event
                 */
                NotificationFactory notificationFactory = event.getContext()
                        .getNotificationFactory();
                // Each child gets its own PUBLISH event, with the child passed as both
                // notification arguments. The child processes it synchronously, in set order.
                NotificationEvent publishEvent = notificationFactory.createNotificationEvent(
                        notification, notification, event.getContext(),
                        NotificationEventStatus.PUBLISH, new Date());
                notification.process(publishEvent);
            }
        }
        /* handles cycle */
        else {
            /* send no notifications */
            /* set group notification's attempted field to true */
            groupNotification.setAttempted(true);
            Recipient recipient = groupNotification.getRecipient();
            logWarn(LogMessages.CIRCULAR_REFERENCE_FOUND,
                    new Object[] { recipient.getNotificationTargetName() });
            /* Generate a circular reference audit event */
            NotificationAuditEvent auditEvent = null;
            auditEvent = NotificationAuditEvent.createEvent(groupNotification.getEventId(),
                    groupNotification.getId(), TelviRoAuditEventType.GROUP_CIRCULAR_REFERENCE);
            this.getAuditService().saveOrUpdateAuditEvent(auditEvent);
            // This overrides the PROCESSING state that callers set before generateChildren.
            groupNotification.setState(DELINKED);
        }
    }

    /**
     * Records the reply of a received response on the group notification.
     * 
     * @param groupNotification
     * @param event
     */
    protected void processReceivedResponseAndAudit(GroupNotification groupNotification,
    		NotificationEvent event) {
        // Without a REPLY variable nothing is recorded.
        if (event.variableExists(NotificationVariable.REPLY.toString())) {
            String response = event.getStringValue(NotificationVariable.REPLY.toString());
            /*
             * Stick the response value in the groupNotification for archiving
             * purposes
             */
            Contribution contribution = groupNotification.getEvent().getDomain()
                    .getContributionForResponse(response);
            groupNotification.setLastResponseValue(response);
            groupNotification.setLastResponseReceived(new Date());
            groupNotification.setLastResponseContribution(contribution);

            /*
             * see if we're a phone or device
             */
            boolean isDevice = true;
            // Only responses without a device classification are added to the response list. All
            // replies update the last-response fields.
            if (!event.variableExists(NotificationVariable.DEVICECLASSIFICATION.toString())) {
                isDevice = false;
            }
            if (!isDevice) {
                groupNotification.addNotificationResponse(response, new Date(), DeviceType.BROWSER, contribution);
            }
        }
    }

    /**
     * Returns the name with underscores replaced by spaces, the first letter
     * after each underscore in upper case and the other letters after the
     * first in lower case.
     */
    public String getFormattedName() {
        String name = this.getName();
        StringBuffer buffer = new StringBuffer(name);
        boolean capitalizeNext = false;
        // Starts at index 1, so the first character keeps its case. For example, "CREATED_SUSPEND"
        // becomes "Created Suspend".
        for (int i = 1; i < buffer.length(); i++) {
            char c = buffer.charAt(i);
            // Each underscore becomes a space and flags the next character for upper case. Every
            // other character is lowered.
            if (c == '_') {
                buffer.setCharAt(i, ' ');
                // Next char should be upper case
                capitalizeNext = true;
            } else if (capitalizeNext) {
                buffer.setCharAt(i, Character.toUpperCase(c));
                capitalizeNext = false;
            } else {
                buffer.setCharAt(i, Character.toLowerCase(c));
            }
        }
        return buffer.toString();
    }
}
