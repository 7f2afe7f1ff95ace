package com.mitebex.apex.web.messages;

/**
 * Provides constants for the different kinds of messages available for users.
 */
public enum UserMessageType {
    /* The different types of group replacement messages */
    GROUP_REPLACEMENT_MESSAGE_SUBJECT,
    /**
     * The payload follows its subject, and declaration order sets each ordinal:
     * GROUP_REPLACEMENT_MESSAGE_SUBJECT is 0 and this constant is 1. Inserting, removing or moving
     * any constant shifts the ordinal of every constant after it. That changes the order of
     * values(), compareTo() and EnumSet or EnumMap iteration, and it invalidates any ordinal
     * stored outside this enum.
     */
    GROUP_REPLACEMENT_MESSAGE_PAYLOAD,
    /**
     * The supervisor variants come right after the plain subject and payload, so this block holds
     * ordinals 2 and 3. name() returns the identifier exactly and valueOf() matches it
     * case-sensitively. Renaming a constant therefore makes any lookup or stored name that uses
     * the old identifier fail with IllegalArgumentException.
     */
    GROUP_REPLACEMENT_MESSAGE_SUPERVISOR_SUBJECT,
    /**
     * This closes the four-constant group block in the order subject, payload, supervisor subject,
     * supervisor payload. The global block below repeats the same four suffixes in the same order,
     * so keep the two blocks in step when adding or removing a part.
     */
    GROUP_REPLACEMENT_MESSAGE_SUPERVISOR_PAYLOAD,

    /* The different types of global replacement messages */
    GLOBAL_REPLACEMENT_MESSAGE_SUBJECT,
    /**
     * The global block starts at ordinal 4, right after the four group constants, so this payload
     * is 5. These names differ from the group block only in the GLOBAL_ prefix. A name built by
     * swapping the prefix resolves through valueOf() only while both blocks keep identical
     * suffixes.
     */
    GLOBAL_REPLACEMENT_MESSAGE_PAYLOAD,
    /**
     * Ordinal 6. The supervisor subject and payload sit in the same position relative to the plain
     * pair as they do in the group block.
     */
    GLOBAL_REPLACEMENT_MESSAGE_SUPERVISOR_SUBJECT,
    /**
     * Ordinal 7, the last of the eight replacement constants. The validation constants that follow
     * begin at ordinal 8, so any change in this block moves them too.
     */
    GLOBAL_REPLACEMENT_MESSAGE_SUPERVISOR_PAYLOAD,

    /** The subject part of the {@link MessageType#VALIDATION_MESSAGE}. */
    VALIDATION_MESSAGE_SUBJECT,
    
    /** The message part of the {@link MessageType#VALIDATION_MESSAGE}. */
    VALIDATION_MESSAGE_PAYLOAD,

    /** The abbreviated version of the mobile {@link MessageType#VALIDATION_MESSAGE}. */
    VALIDATION_MESSAGE_ABBREVIATED,

    /** Notification message when a device-based notification request has been created. **/
    ALERT_ACTION_POSTED,

    /** Rules message to read a resource out of a table. **/
    AUDIT_DATA_ERROR,

    /** The notification that a subscription has been created. */
    CREATE_SUBSCRIPTION,

    /** The default notification for a subscription. */
    CREATE_SUBSCRIPTION_NOTIFICATION,

    /** The event that has an incident attached that is being deleted. */
    DELETE_INCIDENT,

    /** The event delinking a handler. */
    DELINK_EVENT,

    /** The event delinking handlers. */
    DELINK_EVENT_LIST,

    /** The event delinking all handlers off an event. */
    DELINK_EVENT_ALL,

    /** The event delivering a handler. */
    DELIVER_EVENT,

    /** The event delivering a list of handlers. */
    DELIVER_EVENT_LIST,

    /** The event delivering all handlers of an event. */
    DELIVER_EVENT_ALL,
    
    /** The event delivering a handler without triggering other parts of the event. */
    DELIVER_EVENT_NO_TRIGGER,

    /** The event delinking all handlers but one. */
    DELINK_EXCEPT,

    /** The notification delinking itself from the system. */
    DELINK_NOTIFICATION,

    /** The notification delinking itself from a list of handlers. */
    DELINK_NOTIFICATION_EXCLUDE_LIST,

    /** Delivering the notification to a device state.  */
    DELIVER_NOTIFICATION,

    /** Message specifying that device timeframes were ignored during a notification override. */
    DEVICE_IGNORE_TIMEFRAMES,

    /** When a device comes back through the multinotify flow and a notification has been created. */
    DEVICE_NOTIFICATION_CREATED,

    /** When a device comes back through the multinotify flow but the notification already exists. */
    DEVICE_DUPLICATE_NOTIFICATION,

    /** When the device successfully creates a multinotify sesson and the device is now in the multinotify thread. */
    DEVICE_CREATE_CONTACT_SESSION,

    /** When a device has been deleted from the system. */
    DEVICE_DELETED,

    /** Device will never receive notifications because the device is not on a schedule. */
    DEVICE_NOT_ON_SCHEDULE,

    /** Will deliver the notification to the device when it's available. */
    DEVICE_WILL_BE_NOTIFIED,

    /** Will deliver the notification to the device when it's available, but it might have a delay. */
    DEVICE_WILL_BE_NOTIFIED_WITH_DELAY,

    /** Will deliver the notification to the device when its delay comes up. */
    DEVICE_WILL_BE_NOTIFIED_LATER,

    /** Trying to do something on a device when the related notification has already passed the delivery attempts. */
    DEVICE_MISSING_MESSAGE,

    /** Attempted a notification override on a phone device, but it's an invalid PIN. */
    DEVICE_OVERRIDE_FAILED_INVALID_PIN,
    
    /** Attempted a notification override, but it's an invalid provider type. */
    DEVICE_OVERRIDE_FAILED_INVALID_PROVIDER,

    /** Attempted a notification override, but the provider could not be found. */
    DEVICE_OVERRIDE_FAILED_INVALID_PROVIDER_NOT_FOUND,

    /** Attempted a notification override on a phone device, but the notification doesn't have a VXML message. */
    DEVICE_OVERRIDE_FAILED_INVALID_PROVIDER_VOICE,

    /** When a device's notification has been overridded. */
    DEVICE_OVERRIDE,

    /** When a notification from a device getting overridded has been created. */
    DEVICE_OVERRIDE_NOTIFICATION,

    /** When a device is added to a provider that isn't a device provider. */
    PROTOCOL_PROVIDER_WITHOUT_DEVICE_ENGINE,

    /** Notification message when an event has been created. */
    EVENT_CREATED,

    /** Notification message when an event has been created with XML. */
    EVENT_CREATED_XML,

    /** Notification message when an event has been completed. **/
    EVENT_COMPLETED,
    
    /** Notification message when an event is not valid **/
    EVENT_INVALID,

    /** A simpler invalid message that just says the predicate value is missing. */
    EVENT_INVALID_PREDICATE_MISSING,

    /** A simpler invalid message that just says the predicate value failed list validation. */
    EVENT_INVALID_PREDICATE_FAILED_LIST_VALIDATION,

    /** A simpler invalid message that just says the predicate value failed string validation. */
    EVENT_INVALID_PREDICATE_FAILED_STRING_VALIDATION,

    /** Notification message when an event has been suspended. **/
    EVENT_SUSPENDED,

    /** Notification message when an event has been resumed. **/
    EVENT_RESUMED,

    /** When a handler in a team has a link to a group instead of just people and devices, this message will notify the recipient.**/
    GROUP_NOTIFY_RECIPIENT,

    /** When a group has no teams that match the given time. **/
    GROUP_NOTIFY_NO_TEAM_FOR_SCHEDULE,

    /** When a group's team has no coverage for the given time. **/
    GROUP_NOTIFY_TEAM_NOCOVERAGE,

    /** When a group has no active teams that match the given time. **/
    GROUP_NOTIFY_NO_ACTIVE_TEAM,

    /** When a group does not have any teams.**/
    GROUP_NOTIFY_NO_TEAM,

    /** When a group is being deleted from the system. **/
    GROUP_DELETED,

    /** When a group tries to add itselft to itself, directly or indirectly. **/
    GROUP_CIRCULAR_REFERENCE,

    /** Notification when a recipient has just gone inactive. */
    INACTIVE_RECIPIENT,

    /** When a mobile or web device has a priority that is too low to notify. */
    INACTIVE_PRIORITY_TOO_LOW,

    /** When the device session record fails to get created. */
    LIVE_NOTIFICATION_DEVICE_ATTEMPT_FAILURE,

    /** When we were denied due to machine detection. */
    LIVE_NOTIFICATION_DEVICE_ATTEMPT_FAILURE_MACHINE_DETECT,

    /** When a mobile or web device has just created a live notification. */
    LIVE_NOTIFICATION_CREATED,

    /** When a delivery error has occurred for a live notification. */
    LIVE_NOTIFICATION_DELIVERY_ERROR,

    /** When a delivery failure has occurred for a live notification, but no more retries are possible. */
    LIVE_NOTIFICATION_DELIVERY_FAILURE,

    /** When a failure occurs when querying a live notification on a device. */
    LIVE_NOTIFICATION_QUERY_FAILURE,

    /** When a live notification has been suspended. */
    LIVE_NOTIFICATION_SUSPENDED,

    /** When the device confirms notification delivery. */
    LIVE_NOTIFICATION_DEVICE_DELIVERED,

    /** When the device confirms notification read. */
    LIVE_NOTIFICATION_DEVICE_READ,

    /** When a live notification exceeds its max retry interval. */
    LIVE_NOTIFICATION_EXCEEDED_MAX_RETRIES,

    /** When a failure occurs for a live notification. */
    LIVE_NOTIFICATION_FAILURE,

    /** When a Live Notification is being suspended due to lack of available phone lines. */
    LIVE_NOTIFICATION_NO_PHONE_LINES,

    /** When the provider confirms notification delivery. */
    LIVE_NOTIFICATION_PROVIDER_DELIVERED,

    /** When the provider times out for a live notification. */
    LIVE_NOTIFICATION_PROVIDER_TIMEOUT,

    /** When mobile or web device has replied to a live notification. */
    LIVE_NOTIFICATION_REPLY_RECEIVED,

    /** When a mobile or web device was just notified and set up for a retry. */
    LIVE_NOTIFICATION_RETRY,

    /** When a mobile or web notification times out in between the time the live notification was just created. */
    LIVE_NOTIFICATION_TIMED_OUT,

    /** When a delivery failure happened and the message has been duplicated again. */
    LIVE_NOTIFICATION_DUPLICATED,

    /** When the live notification was rejected due to format issues. */
    LIVE_NOTIFICATION_VALIDATION_REJECT,

    /** When a phone transfer is cancelled. **/
    PHONE_TRANSFER_CANCEL,

    /** When an attempt to transfer a phone is in progress. **/
    PHONE_TRANSFER_IN_PROGRESS,

    /** When an attempt to transfer a phone has succeeded. **/
    PHONE_TRANSFER_SUCCESS,

    /** When an attempt to transfer a phone has failed. **/
    PHONE_TRANSFER_FAILED,

    /** When a phone received its message. **/
    PHONE_NOTIFICATION_PROVIDER_DELIVERED,

    /** When no devices in the system can be notified for a person. */
    NO_NOTIFIABLE_DEVICES_FOR_PERSON,

    /** When devices in the system can be notified for a person. */
    NOTIFIABLE_DEVICES_FOR_PERSON,

    /** When no devices are available after filtering. */
    NO_DEVICES_AFTER_FILTERING,

    /** Notification message for when someone tries to requeue a callout, but the incident and/or the notification has been delinked somehow. */
    NOTIFICATION_DELINKED_CANNOT_REQUEUE,

    /** Notification message for when a notification has finally failed. */
    NOTIFICATION_DELIVERY_FAILURE,

    /** Notification message for when a response to a notification has been received. */
    NOTIFICATION_RECEIVED_RESPONSE,

    /** Notification message for when a notification has been requeued. */
    NOTIFICATION_REQUEUE,

    /** Message to acknowledge when a callout should ignore device delays. */
    PERSON_NOTIFICATION_IGNORE_DEVICE_DELAYS,

    /** Message to acknowledge when a callout should use default devices when requeueing an existing device callout. */
    PERSON_USE_DEFAULT_DEVICES,

    /** Notification message to record the time when a person has been deleted. */
    PERSON_DELETED,
    
    /** Notification message when a person has responded through the browser. */
    PERSON_NOTIFICATION_BROWSER_RESPONDED,
    
    /** Notification message when a person has not responded, and has been escalated. */
    PERSON_NOTIFICATION_ESCALATED,

    /** Notification message when a person has responded through the phone. */
    PERSON_NOTIFICATION_PHONE_RESPONDED,

    /** Result for a condition if it was put to false due to process termination. */
    PROCESS_TERMINATED_WITH_ERROR,

    /** Message specifying that the process was terminated through the rule writer. */
    PROCESS_TERMINATED,

    /** Message specifying that the process was terminated through the management system. */
    PROCESS_TERMINATED_BY_MNG_SYS,

    /** Message specifying that the process was terminated through the web user interface. */
    PROCESS_TERMINATED_BY_WEB_USER,

    /** When a refernced recipient is not in the system. */
    RECIPIENT_NOT_FOUND,

    /** When a replacement for a person is specified. */
    REPLACEMENT,

    /** When there is a cyclic dependency of replacements. */
    REPLACEMENT_CIRCULAR_REFERENCE,

    /** When a response needs to go back to the user. */
    RESPONSE,

    /** When a script command to send a report was done. **/
    SCRIPT_REPORT,

    /** When a script command to send a person report was done. **/
    SCRIPT_PERSON_REPORT,

    /** When a script command to send a notification report was done. **/
    SCRIPT_NOTIFICATION_REPORT,

    /** When an external request is being sent from an handler. */
    SEND_EXTERNAL_REQUEST,

    /** When an external message is being sent from an handler. */
    SEND_EXTERNAL_MESSAGE,

    /** Notification sent by a notify recipient. */
    SEND_NOTIFICATION,
    
    /** Notification sent by a notify recipient, with an enhanced message. */
    SEND_NOTIFICATION_ENHANCED_MSG,
    
    /**
     * When a handler notifies recipients to this handler. 
     * A handler that is being used up by something else, stating that a recipient has received a notification.
     */
    SOURCE_NOTIFY_RECIPIENT,
    
    /** If a recipient is inactive as we're going through a request to notify a recipient. */
    SOURCE_NOTIFICATION_RECIPIENT_INACTIVE,
    
    /** If a recipient is incomplete as we're going through a request to notify a recipient. */
    SOURCE_NOTIFICATION_RECIPIENT_INCOMPLETE,
    
    /** If a recipient is not available (no members) as we're going through a request to notify a recipient. */
    SOURCE_NOTIFICATION_RECIPIENT_NOT_AVAILABLE,

    /** If a recipient is the wrong type. */
    SOURCE_NOTIFICATION_RECIPIENT_INVALID_TYPE,

    /** Relaying a message to a source notifying recipient. */
    SOURCE_NOTIFICATION_MESSAGE,

    /** If a source notification request has been made with no recipients. */
    SOURCE_NOTIFICATION_NO_RECIPIENTS,

    /** If a source notification request has been made, but the company is inactive. */
    SOURCE_NOTIFICATION_COMPANY_INACTIVE,
    
    /** When a subscription has been deleted from the system. */
    SUBSCRIPTION_MANAGER_DELETED,

    /** Message for when a handler notifies a recipient. */
    TEAM_NOTIFY_RECIPIENT,

    /** Message for when a handler has notified a recipient, and the team has wake up plan 1. */
    TEAM_NOTIFY_RECIPIENT_PLAN_1,

    /** Message for when a handler has notified a recipient, and the team has wake up plan 2. */
    TEAM_NOTIFY_RECIPIENT_PLAN_2,
  
    /** If a team recipient is inactive as we're going through a request to notify a recipient. */
    TEAM_RECIPIENT_INACTIVE,
  
    /** If a team recipient is incomplete as we're going through a request to notify a recipient. */
    TEAM_RECIPIENT_INCOMPLETE,

    /** Notifying recipient has no members. **/
    TEAM_NO_MEMBERS,
    
    /** Notification indicating a member was removed. */
    TEAM_MEMBER_REMOVED,
    
    /** If the recipient as it's processed inside the team doesn't match it's given type. */
    TEAM_MEMBER_INVALID_TYPE,
    
    /** When a team is being deleted from the system. **/
    TEAM_DELETED,

    /** When a team tries to add itselft to itself, directly or indirectly. **/
    TEAM_CIRCULAR_REFERENCE,

    /** Message for when user escalate an event. */
    TEAM_NOTIFICATION_ESCALATED,

    /** Result for a condition if it was put to true due to a escalate bypass success. */
    TEAM_NOTIFICATION_ESCALATE_BYPASS_SUCCESS,

    /** Result for a condition if it was put to false due to a escalate bypass fail. */
    TEAM_NOTIFICATION_ESCALATE_BYPASS_FAILED,

    /** Result for a condition if it was put to false due to no more escalation. */
    TEAM_NOTIFICATION_ESCALATE_NO_MORE_ESCALATION,
  
    /** Result for a condition if it was put to false because the recipient is not a team member. */
    TEAM_NOTIFICATION_ESCALATE_NOT_TEAM_MEMBER,
  
    /** Message that the event has been terminated by the web user. */
    TERMINATED_EVENT_BY_USER,

    /** When no domain was set for a certain event. **/
    UNDEFINED_DOMAIN,

    /** When no default domain was set. **/
    UNDEFINED_DEFAULT_DOMAIN,

    /** The indicator that the user interaction was succesful. */
    USER_INTERACTION_SUCCESS,

    /** When the user service provider list is empty or disabled. */
    USER_SERVICE_PROVIDER_EMPTY_OR_DISABLE,

    /** When all the providers of a type are exhausted. */
    USER_SERVICE_PROVIDER_EXHAUSTED,


}
