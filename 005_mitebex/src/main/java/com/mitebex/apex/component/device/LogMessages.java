/*
 * Holds the fixed text templates for messages logged by the device-engine code, with one enum
 * constant per message. Each constant keeps its template string in a single field. The constructor
 * sets that field and getLogMessage returns it unchanged. Numbered placeholders such as {0} are
 * left in the text, and nothing in the enum fills them. The constants are grouped by the engine or
 * subsystem whose events they describe.
 */
package com.mitebex.apex.component.device;

/**
 * The interface is written fully qualified because this enum has the same simple name. Importing
 * it would clash with the type being declared. Any constant can be passed wherever the foundation
 * LogMessages type is expected.
 */
public enum LogMessages implements com.mitebex.foundation.log.LogMessages {

    /**************************************************************************
     *  Node component base message
     **************************************************************************/
    UNHANDLED_EXCEPTION ("{0}: Exception raised: {1}"),
    
    /**
     * This is the same text as UNHANDLED_EXCEPTION without the leading "{0}: " label, so the
     * exception itself becomes argument 0. A second argument would have no placeholder to fill.
     */
    UNHANDLED_EXCEPTION_NO_PROTOCOL ("Exception raised: {0}"),
    
    /**
     * This takes one argument, the label printed before the colon.
     */
    CONFIGURATION_ERROR_1 ("{0}: Node component context is not initialized"),
    
    /**
     * This has no placeholders, so the stored text is already the complete message.
     */
    THREAD_INTERRUPTED_WHILE_SLEEP ("Thread is intrrupted while sleeping."),
    
    EMPTY_REPLY_BODY ("Empty reply message. No reply can be detected."),
    
    EMPTY_REPLY_SUBJECT ("Empty reply subject."),
    
    /**
     * Argument 0 is the exception. The text itself states that an empty job queue is the cause.
     */
    EXPECTED_EXCEPTION_IF_NOTHING ("Exception {0} raised because there is nothing in the job queue."),
    
    /**
     * Argument 0 is the leading label and argument 1 the exception.
     */
    EXPECETD_EXCEPTION ("{0}: Expected exception raised: {1}"),  
    
    /**
     * This message and the next two share the same three arguments in the same order: truncate
     * position, truncate length, then the length limit. One argument list can therefore feed
     * whichever of the three outcomes is logged.
     */
    COULD_NOT_TRUNCATE ("Could not truncate the notification. Notification without truncated will be sent. truncate position: {0}; truncate length: {1}, message length limitation {2}"),
    
    /**
     * The arguments match COULD_NOT_TRUNCATE: position, length, limit.
     */
    BODY_TRUNCATED ("Notification body is truncated. truncate position: {0}; truncate length: {1}, message length limitation {2}"),
    
    /**
     * The arguments match COULD_NOT_TRUNCATE: position, length, limit.
     */
    TRUNCATED_TO_BE_ONEWAY ("The truncate length is too small to hold extended parts. Notification will be one way message. truncate position: {0}; truncate length: {1}, message length limitation {2}"),
    /**************************************************************************
     *  Resource pool
     **************************************************************************/
    RESOURCE_CHANGE_CRITERIA ("Change the resource criteria to {0}"),
    
    /**
     * Argument 0 is the resource count after the addition.
     */
    RESOURCE_ADDED ("New resource is added. Current device engine has {0} resources"),
    
    /**
     * Argument 0 is the resource count after the checkout.
     */
    RESOURCE_CHECKED_OUT ("Resource is checked out. Current device engine has {0} resources"),
    
    /**
     * Argument 0 is the resource count after the check-in.
     */
    RESOURCE_CHECKED_IN ("Resource is checked in. Current device engine has {0} resources"),
    
    /**
     * This has no placeholders; it names the rejected null input only in words.
     */
    RESOURCE_NULL ("try to add an null resource"),

    RESOURCE_UNAVAILABLE ("No device engine resource available"),

    RESOURCE_TEMP_UNAVAILABLE ("Resource is temporarily unavailable."),
    
    /**************************************************************************
     *  Local storage message
     **************************************************************************/
    LOCAL_CANNOT_GET_DATA ("{0}: Failed to get data for key {1}. Exception: {2}"),
    
    /**
     * Argument 0 is the driver name and argument 1 the exception. There is no leading label,
     * unlike the other local-storage messages.
     */
    LOCAL_CANNOT_LOAD_DERBY ("Failed to load derby jdbc driver {0}. Exception: {1}"),
    
    /**
     * Argument 0 is the leading label and argument 1 the exception.
     */
    LOCAL_CANNOT_CREATE_TABLES ("{0}: Failed to create database tables. Exception: {1}"),
    
    /**
     * Argument 0 is the leading label and argument 1 the exception.
     */
    LOCAL_CANNOT_CLEAN_TABLES ("{0}: Failed to clean old records in database tables. Exception: {1}"),
    
    /**
     * This takes three arguments in order: the leading label, the item whose status report may be
     * left unprocessed, and the exception.
     */
    LOCAL_SAVE_FAILED ("{0}: Failed to save record to database tables. The status report may not be prcessed for {1}. Exception: {2}"),
    
    /**
     * Argument 0 is the label and argument 1 the SQL text, inserted as-is.
     */
    LOCAL_RUN_SQL ("{0}: Run SQL: {1}"),
    
    /**
     * Argument 0 is the label and argument 1 the storage version.
     */
    LOCAL_VERSION ("{0}: Local storage version: {1}"),
    
    /**************************************************************************
     *  Base device engine
     **************************************************************************/
    DE_STOPPED_ALREADY ("{0}: Stopped already"),
    /**
     * Every DE_ lifecycle message from here to DE_ACTION_STOPPED_POOL takes exactly one argument,
     * the label before the colon.
     */
    DE_STARTED_ALREADY ("{0}: Started already"),
    /**
     * This pairs with DE_START_FINISH as the begin and end markers of a start.
     */
    DE_BEGIN_START ("{0}: Starting Device Engine"),
    DE_START_FINISH ("{0}: Started"),
    /**
     * This pairs with DE_STOP_FINISH as the begin and end markers of a stop.
     */
    DE_BEGIN_STOP ("{0}: Stopping Device Engine"),
    DE_STOP_FINISH ("{0}: Stopped"),
    DE_INFORM_STATED ("{0}: informs the node component that it started"),
    DE_INFORM_STOPPED ("{0}: informs the node component that it stopped"),
    /**
     * This takes only the label; the license reason is fixed text.
     */
    DE_LICENSE_VALIDATION ("{0}: Can't start! Invalid license!"),
    DE_HAS_ERROR_STOP ("{0}: has error in start procedure. Stop now!"),
    DE_BEGIN_UPDATE ("{0}: Update with new settings"),
    /**
     * Argument 0 is the label and argument 1 the shutdown exception.
     */
    DE_SHUTDOWN_EXCEPTION ("{0}: Shutdown exception is raised: {1}"),
    /**
     * The DE_ACTION_ constants come in "stop"/"stopped" pairs, one pair per shutdown action.
     * Declaration order imposes no order on when they are logged.
     */
    DE_ACTION_STOP_PERIODIC ("{0}: Stopping periodic task."),
    DE_ACTION_STOPPED_PERIODIC ("{0}: Periodic task stopped."),
    DE_ACTION_UPUBLISH ("{0}: Unpublishing message bus."),
    DE_ACTION_UPUBLISHED ("{0}: Message bus unpublished."),
    DE_ACTION_STOP_AGENT ("{0}: Stopping configuration agent."),
    DE_ACTION_STOPPED_AGENT ("{0}: Configuration agent stopped."),
    DE_ACTION_STOP_DE ("{0}: Stop device engine."),
    DE_ACTION_STOPPED_DE ("{0}: Device engine stopped."),
    DE_ACTION_STOP_FAC ("{0}: Stop peroid facilitators."),
    DE_ACTION_STOPPED_FAC ("{0}: All facilitators stopped."),
    DE_ACTION_STOP_POOL ("{0}: Stop engine thread pool."),
    DE_ACTION_STOPPED_POOL ("{0}: Engine thread pool stopped."),
    /**
     * Argument 0 is the offending settings data, with no label prefix.
     */
    DE_INVALID_DEVICE_ENGINE_SETTINGS_ERROR ("Invalid device engine data: {0}"),
    /**
     * Argument 0 is the time period and argument 1 where it appeared.
     */
    DE_INVALID_TIME_PERIOD ("Time period {0} is invalid in {1}"),
    DE_CONFIGURATION_ERROR ("Configuration error. Device Engine can not send/receive message from other components."),
    /**
     * This has no placeholders.
     */
    DE_RESTART_WORKER_POOL ("Restart worker pool."),
    
    
    /**************************************************************************
     *  AbstractDualServiceDeviceEngine 
     **************************************************************************/
    SERVER_UNREACHABLE_ERROR ("Cannot connect server [IP: {0} Port:{1}]"),
    /**
     * This takes five arguments: server IP, server port, proxy IP, proxy port, proxy ID.
     */
    SERVER_UNREACHABLE_PROXY_ERROR ("Cannot connect server [IP: {0} Port:{1}] via proxy [IP: {2} Port: {3} ID:{4}]"),
    /**
     * This takes four arguments: the server URL, then proxy IP, port and ID. The URL replaces the
     * IP and port pair of the previous message.
     */
    SERVER_UNREACHABLE_URL_PROXY_ERROR ("Cannot connect server [URL: {0}] via proxy [IP: {1} Port: {2} ID:{3}]"),
    /**
     * This takes three arguments: proxy IP, port and ID.
     */
    SERVER_VIA_PROXY ("The following socket communication goes through the proxy [IP: {0} Port: {1} ID:{2}]"),
    
    /**
     * Argument 0 is the label.
     */
    CONNECTION_OPENED ("{0}: Connection opened."),
   
    CONNECTION_CLOSED ("{0}: Connection closed."),
    
    /**
     * Argument 0 is the label.
     */
    CONNECTION_ESTABILISHED ("{0}: Connection estabilished"),
    
    /**
     * Argument 0 is the label and argument 1 the exception from the close.
     */
    CONNECTION_CLOSE_FAILED ("{0}: Failed to close connection. Exception {1}."),
    
    /**************************************************************************
     *  Serial Port and GSM
     **************************************************************************/
    SERIAL_PORT_INVALID_PORT ("Serial Port: {0} does not exist in local machine"),
    
    /**
     * Argument 0 is the port name, the same argument SERIAL_PORT_INVALID_PORT takes.
     */
    SERIAL_PORT_INVALID_PORT_ADD ("Serial Port: {0} can not be detected by serial port library. Add it directly."),
    
    /**
     * Argument 0 is the exception.
     */
    SERIAL_PORT_DISCONNECT_FAILED ("Serial Port: Disconnect failed. Exception: {0}"),
    
    /**
     * Argument 0 is the port that timed out.
     */
    SERIAL_PORT_WRITE_TIMEOUT ("SerialPort: {0} is not writable. Write operation timeout"),
    
    /**
     * Argument 0 is the label and argument 1 the initial string sent to the port.
     */
    SERIAL_PORT_INI_FAILED ("{0}: Failed to send intial string {1}"),
    
    /**
     * Argument 0 is the label.
     */
    SERIAL_PORT_REOPEN_ERROR ("{0}: Try to open serial port which is already opened."),
    
    /**
     * This message and the next two carry no placeholders.
     */
    SERIAL_PORT_CLOSE ("Close serial port"),
    
    SERIAL_INPUT_STREAM_CLOSE ("Close input stream"),
    
    SERIAL_OUTPUT_STREAM_CLOSE ("Close output stream"),
    
    /**************************************************************************
     *  Phone object
     **************************************************************************/
    UNKNOWN_PHONE_CLASS_USING_DEFAULT ("Unknown phone class name. Using the first phone class {0}"),

    /**
     * Argument 0 is the phone number that is used unchanged.
     */
    UNKNOWN_PHONE_CLASS_SETTINGS ("No phone class is set. Using original phone number {0}"),

    /**
     * Argument 0 is the rejected code and argument 1 the default used instead.
     */
    INVALID_COUNTRY_CODE ("Invalid country code {0}. Using {1} as default."),

    /**************************************************************************
     *  CentralMessageServer
     **************************************************************************/
    SEND_WORK_REQUEST ("Send work request. Cluster: {0} Protocol: {1} Number of resources: {2}"),
    
    /**
     * The {0,number,0} form is java.text.MessageFormat syntax. It prints argument 0 as a plain
     * integer with no grouping, so an ID of 1234567 appears as "1234567" rather than "1,234,567".
     * Argument 1 is the status.
     */
    UPDATE_NOTIFICATION_EVENT ("Send notification event. Notification ID: {0,number,0} Status: {1}"),
    
    /**
     * Argument 0 is the reply.
     */
    UPDATE_NOTIFICATION_EVENT_REPLY ("Reply: {0}"),
    
    /**
     * Argument 0 is the claim.
     */
    UPDATE_NOTIFICATION_EVENT_CLAIM ("Claim: {0}"),
  
    /**
     * The notification ID is argument 1 here, not argument 0 as in UPDATE_NOTIFICATION_EVENT. It
     * gets the same plain-integer format. The exception is argument 0 and the status argument 2.
     */
    UPDATE_NOTIFICATION_FAILED ("Failed to update event to NRE. Exception: {0}. Notification ID {1,number,0} Status: {2}"),

    /**************************************************************************
     *  DeviceEngine
     **************************************************************************/
    PROCESSING_NEW_PAYLOAD ("Device engine processing the work payload {0}."),

    /**
     * Argument 0 is the payload saved to the buffer.
     */
    SAVE_PAYLOAD ("Device engine save work payload {0} to buffer."),

    /**
     * Argument 0 is the number of jobs.
     */
    PROCESSING_NUM_JOB ("Device engine processing {0} job(s)"),
    
    /**
     * Argument 0 is the job count and argument 1 the live notifications.
     */
    PROCESSING_NUM_MSG ("Device engine processing {0} job(s). Live Notifications are: {1}"),

    /**
     * Argument 0 is the query job count and argument 1 the live notifications.
     */
    PROCESSING_NUM_QMSG ("Device engine processing {0} query job(s). Live Notifications are: {1}"),

	PROCESSING_NUM_MSG_AFTER_FILTER ("After filtered out the delink state notification, DE begins to processing number of {0} messages : {2}"),
    
    PROCESSING_NEW_WORK ("New work received for processing."),
    
    /**
     * Argument 0 is the item count across all engines. The next message reports the
     * waiting-notification count instead.
     */
    CURRENT_NUM_WAIT_TASKS_IN_DE ("The current number of items in the tasks pool for all device engines is {0}. (This message is for internal health checking)"),
    
    CURRENT_MESSAGE_POOL_SIZE ("The current number of notifications waiting to be consumed is {0}"),
    
    /**
     * Argument 0 is the item count for this one engine.
     */
    CURRENT_ENGINE_TASK_POOL_SIZE ("The current number of items in the task pool in device engine is {0}. (This message is for internal health checking)"),

    /**
     * Argument 0 is the current count and argument 1 the limit it should stay below.
     */
    TOO_MANY_ENGIN_TASK_IN_POOL ("There are too many tasks in device engine. Current is {0}. Expect smaller than {1}"),

    /**
     * Argument 0 names the engine and argument 1 is the exception.
     */
    RECOVERABLE_FAILED ("Recoverable transport failed for device engine {0}. Exception {1}"),

    /**
     * The arguments are the same as RECOVERABLE_FAILED: engine, then exception.
     */
    UNRECOVERABLE_FAILED ("Unrecoverable transport failed for device engine {0}. Exception {1}"),

    /**
     * Argument 0 is the exception.
     */
    NONRECOVERABLE_CONNECTION_FAILED_ERROR ("Nonrecoverable connection failed. Exception {0}"),

    NONRECOVERABLE_FAILURE_ERROR ("Nonrecoverable failure: {0}"),

    RECOVERABLE_CONNECTION_FAILED_ERROR_NOEX ("Recoverable connection failed."),

    /**
     * Argument 0 is the offending data.
     */
    INVALID_NOTIFICATION_DATA_ERROR ("Invalid notification data: {0}"),

    /**
     * Argument 0 is the job being added.
     */
    ADD_JOB_TO_TASK ("Add: {0} to a task"),

    EMPTY_QUERY_JOB_ERROR ("Empty query job"),
    
    UNEXPECTED_EXTERNAL_SERVICE_RESPONSE_RECEIVED ("An unexpected external service response was received, ignoring."),
    
    /**
     * Argument 0 is the notifications. The text ends in a space after "redeliver".
     */
    NOTIFICATIONS_ALREADY_DELIVERED_IGNORING ("The following Live Notifications {0} have already been delivered, ignoring request to redeliver "),

    /**
     * This joins two arguments with no separator. Arguments "OUT " and "hello" give "OUT hello",
     * so any spacing must come from the caller.
     */
    LOG_MESSAGE_TRAFIC ("{0}{1}"),
    /**************************************************************************
     *  MAPI device engine
     **************************************************************************/
    MAPI_JNI_EXCEPTION_ERROR ("MAPI: JNI raises exception: {0}"),
    
    /**
     * Argument 0 is the exception.
     */
    MAPI_FAILED_EXE ("MAPI: Failed to send notification. Exception {0} raised"),
    
    /**
     * This takes four arguments: sender, receive timestamp, subject, message.
     */
    MAPI_RECEVE_MESSAGE ("MAPI: Receive message: From [{0}] Receive Timestamp [{1}] Subject[{2}] Message {3}"),
    
    /**
     * Argument 0 is the error.
     */
    MAPI_CONNECTION_FALIED ("MAPI: Fail to connect server. Error: {0}"),
    
    MAPI_QUERY_FALIED ("MAPI: Fail to query message from server. Error: {0}"),
    
    /**
     * Argument 0 is the attachment resource.
     */
    MAPI_ATTACH_RESOURCE ("MAPI: attachemnet resource: {0}"),
    
    MAPI_ATTACH_URL ("MAPI: attachemnet url: {0}"),
    
    /**
     * Argument 0 is the decode error.
     */
    MAPI_ATTACH_URL_DECODE_ERROR ("MAPI: URL decode error: {0}"),

    /**************************************************************************
     *  EMail device engine base "AbstractEmailDeviceEngine"
     *  EMail Proxy-Enabled "EmailClient"
     **************************************************************************/
    EMAIL_SMTP_AUTHENTICATION_ERROR ("SMTP: Authentication failed: Service Provider:{0}, Server address: {1}:{2}"),
    
    /**
     * This takes four arguments: server IP, port, provider name, exception.
     */
    EMAIL_SERVER_UNREACHABLE_ERROR ("Cannot connect SMTP server [IP: {0}:{1}]. Service provider name {2}, Exception: {3}"),
    
    /**
     * This takes seven arguments: server IP, server port, proxy IP, proxy port, proxy ID, provider
     * name, exception.
     */
    EMAIL_SERVER_UNREACHABLE_PROXY_ERROR ("Cannot connect SMTP server [IP: {0}:{1}] via proxy [IP: {2}:{3} ID:{4}]. Service provider name: {5}, Exception: {6}"),
    
    /**
     * The _HM variants drop every address argument. This one takes only the provider name.
     */
    EMAIL_SMTP_AUTHENTICATION_ERROR_HM ("SMTP: Authentication failed. Service Provider name:{0}."),
    
    /**
     * This takes provider name and exception only.
     */
    EMAIL_SERVER_UNREACHABLE_ERROR_HM ("Cannot connect SMTP server Service provider name {0}, Exception: {1}"),
    
    /**
     * This takes provider name and exception only, with no proxy details.
     */
    EMAIL_SERVER_UNREACHABLE_PROXY_ERROR_HM ("Cannot connect SMTP server via proxy. Service provider name: {0}, Exception: {1}"), 
    
    /**
     * Argument 0 is the server, argument 1 the port and argument 2 the exception.
     */
    EMAIL_QUERY_AUTHENTICATION_ERROR ("Email: Authentication failed: Server: {0}:{1}, Exception: {2}"),
    
    /**************************************************************************
     *  EMail device engine "EmailClient"
     **************************************************************************/

    EMAIL_EMPTY_SENDER_ERROR ("Email: Empty sender"),
    
    EMAIL_NULL_ELE_ERROR ("Email: Null POP/IMAP settings"),
    
    EMAIL_INVALID_SENDER_FORMAT ("Email: Invlid sender format"),
    
    EMAIL_EMPTY_POLL_ACCOUNT ("Email: Empty email polling account"),
    
    EMAIL_EMPTY_SUBJECT ("Email: Empty subject"),
    
    EMAIL_EMPTY_SUBJECT_IN_LIVE ("Email: Empty email subject in live notification"),
    
    EMAIL_EMPTY_MSG_BODY ("Email: Empty email message body"),
    
    /**
     * Argument 0 is the resource name that was not found.
     */
    EMAIL_ATTACHMENT_MISSING_RESOURCE ("Email: Attachment resource {0} not found on classpath"),
    
    /**
     * Argument 0 is the exception.
     */
    EMAIL_ADD_ATTACHMENT_FAILED ("Email: Failed to add attachement. Exception: {0}"),
    
    /**
     * Argument 0 is the exception.
     */
    EMAIL_CONVERT_UTF8_FAILED ("Email: Failed to convert UTF-8. Exception: {0}"),
    
    /**
     * This message and the next two are fixed texts with no placeholders.
     */
    EMAIL_AUTHENTICATION_FAILED ("Email: Failed to connect to the configured email server due to an authentication failure."),
    
    EMAIL_SECURITY_PROVIDER_MISSING ("Email: Failed to connect to the configured email server because the configured security provider is missing."),
    
    EMAIL_GENERAL_CONNECTION_ERROR ("Email: Failed to connect to the configured email server."),
    
    /**
     * The template is only "{0}", so argument 0 is logged as the whole message.
     */
    EMAIL_SIMPLE_MESSAGE ("{0}"),
    
    /**************************************************************************
     *  EMail device engine "MessageRead"
     **************************************************************************/
    EMAIL_PARSE_ERROR ("POP3/IMAP: parsing error. {0}"),

    /**
     * Argument 0 is the error detail.
     */
    EMAIL_SET_FLAG_ERROR ("POP3/IMAP: Set delete flag error. {0}"),

    /**************************************************************************
     *  Lotus Notes device engine
     **************************************************************************/
    NOTES_EMPTY_POLL_ACCOUNT ("Lotus Notes: Empty polling account"),
    
    /**
     * Argument 0 is the name used for the connection.
     */
    NOTES_CONNECTION_SUCCESS ("Lotus Notes: Connect to the server as: {0}"),
    
    NOTES_GENERAL_CONNECTION_ERROR ("Lotus Notes: Failed to connect to the server. Check your domain server IP address. Also make sure DIIOP and HTTP in domino server are running"),
    
    NOTES_SENDER ("Lotus Notes: Sender: {0}"),
    
    NOTES_SUBJECT ("Lotus Notes: Subject: {0}"),
    
    NOTES_BODY ("Lotus Notes: Body: {0}"),
    
    /**
     * This takes two arguments, printed with a colon between them.
     */
    NOTES_NULL_DB ("Lotus Notes: Fail to open database: {0}:{1}"),
    
    NOTES_CONNECTION_TIMEOUT ("Lotus Notes: Connection timeout"),
    
    /**
     * Argument 0 is the headers.
     */
    NOTES_OUTBOUND_HEADERS ("Lotus Notes: Outbond headers: {0}"),
    
    /**************************************************************************
     *  SNPP device outBoundDE
     **************************************************************************/
    SNPP_INVALID_CLAIM ("SNPP: Invalid query claim checker"),
    
    /**
     * Argument 0 is the server's error.
     */
    SNPP_SEVER_REPORT_ERR ("SNPP: Server reports error: {0}"), 
    
    SNPP_SEVER_REPORT_NONE ("SNPP: No reply from server"),
    
    SNPP_EMPTY_REPLY ("SNPP: Empty reply from the service provider"),
    
    /**
     * Argument 0 is the error returned.
     */
    SNPP_SERVER_REPLY_ERROR ("SNPP: Service provider returns error: {0}"),
    
    SNPP_SUBJECT_NOT_SUPPORTED ("SNPP: Service provider doesn't support subject."),
    
    SNPP_RETYPE_NOT_SUPPORTED ("SNPP: Service provider doesn't support retype command."),
    
    SNPP_QUIT_NO_REPLY ("SNPP: Service provider doesn't handle quit command properly. No reply from the provider"),
    
    /**
     * Argument 0 is the rejected pager ID, printed inside brackets.
     */
    SNPP_PAGE_ID_REJECT ("SNPP: Invalid pager ID [{0}] for service provider."),
    
    /**************************************************************************
     *  WCTP device outBoundDE
     **************************************************************************/
    WCTP_INVALID_CLAIM ("WCTP: Invalid query claim checker"),

    /**
     * This has no placeholders.
     */
    WCTP_EMPTY_CLAIM ("WCTP: Empty claim checker. The query device status will not happen."),
    
    WCTP_EMPTY_SENDER ("WCTP: Empty sender"),
    
    WCTP_SERVER_ERROR ("WCTP: Server error has occured."),
    
    /**************************************************************************
     *  TAP device outBoundDE
     **************************************************************************/
    TAP_MSG_REJECTED ("TAP: The message is rejected by the service provider"),
    
    TAP_MSG_DISCARDED ("TAP: The message is discarded by the service provider"),
    
    TAP_MSG_TIMEOUT ("TAP: Communication timeout"),
    
    TAP_COMMUNICATIONS_FAILED_ERROR ("TAP: Communication is broken."),
    
    /**
     * Argument 0 is the exception from the closing procedure.
     */
    TAP_CLOSE_ERROR ("TAP: closing procedure causes the exception {0}."),

    /**************************************************************************
     *  GSM device engine
     **************************************************************************/
    GSM_COMMAND_FAILE_ERROR ("GSM: Command {0} failed"),
    
    /**
     * Argument 0 is the step that failed.
     */
    GSM_REQUIRE_SIM_PIN_ERROR ("GSM: Require SIM PIN {0} failed"),
    
    GSM_INVALID_PIN_ERROR ("GSM: Invalid SIM PIN. {0} failed"),
    
    GSM_INVALID_MODEM_MODE_ERROR ("GSM: Modem supports neither PDU nor ASCII mode"),
    
    GSM_INVALID_ACII_MODE_ERROR ("GSM: Modem does not support ASCII mode"),
    
    GSM_INVALID_PDU_MODE_ERROR ("GSM: Modem does not support PUD mode"),
    
    GSM_DISABLE_INDICATION_ERROR ("GSM: Send command to disable indication failed"),
    
    GSM_ASCII_MODE_ERROR ("GSM: Modem does not work for ASCII. Command {0} failed"),
    
    /**
     * This has no placeholder, so the trailing spaces are printed as stored.
     */
    GSM_MESSAGE_CLASS_ERROR ("GSM: Message class does not support            "), 

    GSM_SEND_MESSAGE_ERROR ("GSM: Send message failed"),
    
    GSM_SEND_MESSAGE_TIMEOUT ("GSM: Send message timeout"),
    
    /**
     * Argument 0 is the step that failed.
     */
    GSM_DELETE_ERROR ("GSM: Failed to delete message. {0} failed"), 
    
    GSM_DELETE_INVALID_ID_ERROR ("GSM: Failed to delete message. Invalid message ID"),
    
    /**
     * Argument 0 is the label.
     */
    GSM_NO_DEVICE_ERROR ("{0}: Outbound task can not find dvice driver"),
    
    GSM_UNSUPPORT_MODE_ERROR ("GSM: Modem does not support expected mode (either ASCII or PDU"),
    
    GSM_IGNORE_UNSENT_MSG ("GSM: Message is waiting for sending. Ignore it in reading procedure."),
    
    GSM_IGNORE_SENT_MSG ("GSM: Message was a sent message. Ignore it in reading procedure."),
    
    /**
     * This is another pass-through template: argument 0 is the entire message.
     */
    GSM_MESSAGE_PRINTOUT ("{0}"),
    
    GSM_SENDING_MESSAGE ("GSM: Sending message."),
    
    GSM_POLLING_MESSAGE ("GSM: Polling modem for new inbound messages."),
    
    /**
     * Argument 0 is the error and argument 1 the detail.
     */
    GSM_TRANSPORT_ERROR ("GSM: Transport error {0}. {1}"),
    
    /**************************************************************************
     *  SMPP device engine
     **************************************************************************/
    SMPP_RESPONSE_ERROR ("SMPP: Server returns error. Error: {0} - {1}"),
    
    /**
     * This has no placeholders.
     */
    SMPP_NULL_ELE_ERROR ("SMPP: Server setting is null"),
    
    SMPP_NO_RESPONSE_ERROR ("SMPP: No response from the server"),
    
    SMPP_EMPTY_SMPP_SERVER_FOR_OUT ("SMPP: Empty server setting. No message can be sent to server provider."),
    
    SMPP_DUPLEX_SESSION_NOT_INITIALIZED ("SMPP: Duplex session is not initialized by inbound handler"),

    SMPP_BIND_FAILED ("SMPP: Binding failed. Null response from the server"),
    
    SMPP_SEND_FAILED ("SMPP: Sending failed. Null response from the server"),
    
    /**
     * Arguments are the error code and its text, the same pair used by SMPP_RESPONSE_ERROR and
     * SMPP_BIND_REJECT.
     */
    SMPP_SEND_FAILED_WITH_STATUS ("SMPP: Sending failed. Error: {0} - {1}"),

    SMPP_CLOSE_CONNECTION ("SMPP: Closing connection."),

    SMPP_CLOSE_CONNECTION_SUCCEEDED ("SMPP: Successfully closed connection."),

    /**
     * Argument 0 is the exception.
     */
    SMPP_CLOSE_CONNECTION_FAILED ("SMPP: Closing connection failed. This may mean the connection has already been closed. Exception: {0}"),

    SMPP_UNBOUND ("SMPP: Unbound request sent out"), 
    
    /**
     * Arguments are the error code and its text.
     */
    SMPP_BIND_REJECT ("SMPP: Binding rejected by server. Error: {0} - {1}"),
    
    /**
     * Argument 0 is the outbound message.
     */
    SMPP_OUT_TRAIFIC ("SMPP: Outbound message: {0}"),
    
    /**
     * Argument 0 is the inbound message.
     */
    SMPP_IN_TRAIFIC ("SMPP: Inbound message: {0}"),
    
    SMPP_IN_UNBOUND ("SMPP: Unbind request from server"),
    
    SMPP_IN_INCOME_MSG ("SMPP: Income message from server"),
    
    /**
     * Argument 0 is the host and argument 1 the port.
     */
    SMPP_CONNECT ("SMPP: Connect to {0}:{1}"),
    
    /**
     * Argument 0 is the bind type.
     */
    SMPP_BIND_AS ("SMPP: Bind as {0}"),
    
    /**
     * Argument 0 is the unknown character set.
     */
    SMPP_UNKNOWN_CHARSET ("SMPP: Unknown character set {0}"),
    
    SMPP_MISSING_SETTINGS ("SMPP: Server settings are absent."),
    
    SMPP_POLLING_MESSAGE ("SMPP: Checking socket for new inbound messages."),
    
    SMPP_EMPTY_INBOUND ("SMPP: Ignore the empty inbound message."),
    
    SMPP_EMPTY_SOURCE_ADDR ("SMPP: Replier address is empty."),
    
    /**
     * Argument 0 is the exception.
     */
    SMPP_CODEC_PROBLEM ("SMPP: Can not process inbound message due to codec problem. Exception: {0}"),
    
    /**
     * This takes four arguments: message ID, live notification ID, status, error code.
     */
    SMPP_DELIVER_REPORT ("SMPP: Deliver Report: Message ID: {0}, Live notification ID {1}, Status {2}, Error Code {3}"),
    
    /**
     * The backslashes are Java escapes, so the logged text shows plain double quotes around each
     * format. Argument 0 is the exception.
     */
    SMPP_DELIVER_REPORT_PARES_ERROR ("SMPP: Pasing keyword error. Must be in format \"digits-digits\" or \"keyword\" or \"keyword (digits)\". Exception {0}"),
    
    /**
     * Argument 0 is the search failure.
     */
    SMPP_SEARCH_DATABASE_FAILED ("SMPP: Searching local database failed: {0}"),
    
    SMPP_INVALID_OVERRIDE_COUNTRY ("SMPP: Invalid override country."),

    /**
     * Argument 0 is the split method.
     */
    SMPP_SPLIT_METHOD_INUSE ("SMPP: Split method in use: {0}"),

    /**
     * Argument 0 is the part number, 1 the number of parts, 2 the part's text and 3 its length.
     */
    SMPP_SPLITTED_MESSAGE ("SMPP: Message part {0} of {1}: \"{2}\" ({3} characters)"),

    /**
     * Arguments: reference number, part number, number of parts, then the sender.
     */
    SMPP_INVALID_ASSEMBLE_DATA ("SMPP: Invalid concatenated message part: reference {0}, part {1} of {2}, from {3}"),

    /**
     * Argument 0 is the part number and argument 1 the number of parts.
     */
    SMPP_RECEIVE_PART ("SMPP: Received part {0} of {1}"),

    /**
     * Argument 0 is the assembled content.
     */
    SMPP_RECEIVE_ALL_PART ("SMPP: Received all parts: {0}"),

    /**
     * Argument 0 is the sender.
     */
    SMPP_LOST_FRIST_PART ("SMPP: The first part of a concatenated message from {0} is lost"),

    /**
     * Argument 0 describes the lost parts.
     */
    SMPP_LOST_SOME_PARTS ("SMPP: Some parts of a concatenated message are lost: {0}"),

    /*************************************************************************
     *  Generic External Program
     *************************************************************************/
    GEN_TIME_EXPIRED ("GEN: The external program {0} runs too long time."),
    
    /**
     * Argument 0 is the returned value.
     */
    GEN_PROGRAM_RETURN_ERROR ("GEN: The external program returns {0}."),

    /**
     * Argument 0 is the variable name, shown inside escaped double quotes.
     */
    GEN_UNKNOWN_VARIALBE ("GEN: The variable \"{0}\" does not exist in live notification. Using blank as an argument"),
    
    /**
     * Argument 0 is the program and argument 1 the error code, each shown in brackets.
     */
    GEN_EXTERNAL_PROGRAM_RETUEN_ERROR ("GEN: External program [{0}] return error code [{1}]"),
    
    /**
     * Argument 0 is the exception.
     */
    GEN_FAILED_EXE ("GEN: Failed to send notification. Exception {0} raised"),
    
    /**
     * Argument 0 is the working directory.
     */
    GEN_LOG_WORKING_DIR ("GEN: Working directory: {0}"),
    
    /**
     * Argument 0 is the argument index and argument 1 its value.
     */
    GEN_LOG_ARGUMENTS ("GEN: Argument({0}): {1}"),

    /**
     * Argument 0 is the external program's name and argument 1 the line it wrote.
     */
    GEN_ERROR ("GEN: {0} error output: {1}"),

    /**
     * This mirrors GEN_ERROR for standard output: argument 0 is the program and argument 1 the
     * line.
     */
    GEN_STD_OUT ("GEN: {0} output: {1}"),

    /*************************************************************************
     *  HTTP client device engine
     *************************************************************************/
    HTTPC_DISPATCH_BEGIN ("HTTPC: Dispatching the notification."),

    /**
     * Argument 0 is the target of the request.
     */
    HTTPC_DISPATCH_MESSAGE ("HTTPC: Sending request to {0}"),

    /**
     * Argument 0 is the parameter.
     */
    HTTPC_ADD_PARAMETER ("HTTPC: Request parameter {0}"),

    /**
     * Argument 0 is the HTTP status and argument 1 the response body.
     */
    HTTPC_REQUEST_ERROR ("HTTPC: Request failed with status {0}: {1}"),

    /**
     * Argument 0 is the failure.
     */
    HTTPC_EXCEPTION ("HTTPC: Request failed: {0}"),

    /**
     * Argument 0 is the variable name in escaped quotes.
     */
    HTTPC_VARIABLE_NOT_FOUND ("HTTPC: The variable \"{0}\" does not exist in live notification."),

    /**
     * Argument 0 is the callout number.
     */
    HTTPC_WARN_CALLOUT_NUMBER ("HTTPC: Callout number {0}"),

    HTTPC_RESPONSE_BEGIN ("HTTPC: Sending the response."),

    HTTPC_EMPTY_RESPONSE_URL ("HTTPC: The response URL is empty."),

    /**
     * Argument 0 is the response URL.
     */
    HTTPC_SUBMIT_TO_RESPONSE_URL ("HTTPC: Submitting the response to {0}"),

    /**
     * Argument 0 is the status and argument 1 the body, the same order as HTTPC_REQUEST_ERROR.
     */
    HTTPC_RESPONSE_FROM_RESPONSE_URL ("HTTPC: The response URL returned status {0}: {1}"),

    /**
     * Argument 0 is the failure.
     */
    HTTPC_ERROR_FROM_RESPONSE_URL ("HTTPC: Submitting to the response URL failed: {0}"),

    /*************************************************************************
     *  Jabber device engine
     *************************************************************************/
    JABBER_RECEIVE_UNEXP_MSG ("JABBER: Receive unexpected message ID: {0} MSG: {1}"),
    
    /**
     * Argument 0 is the message ID and argument 1 the message, the same order as the unexpected
     * and error variants.
     */
    JABBER_RECEIVE_EXP_MSG ("JABBER: Receive message ID: {0} MSG: {1}"),

    /**
     * Argument 0 is the message ID and argument 1 the message.
     */
    JABBER_RECEIVE_ERO_MSG ("JABBER: Receive error message ID: {0} MSG: {1}"),
    
    JABBER_CONNECTION_ERO_MSG ("JABBER: Connection failed"),
    
    /*************************************************************************
     *  UCP device outBoundDE
     *************************************************************************/
    UCP_INVALID_TYPE ("UCP: Invalid operation type"),

    UCP_INVALID_CHECKSUM ("UCP: Invalid checksum"),
    
    UCP_INVALID_LENGTH ("UCP: Invalid length"),
    
    UCP_INVALID_HEADER ("UCP: Invalid UCP header"),
    
    UCP_EMPTY_REPLY ("UCP: Empty reply from SP"),
    
    /**
     * Argument 0 is the exception.
     */
    UCP_DISCONNECT_FAILED ("UCP: disconnect failed. Exception: {0}"),
    
    /**
     * This has no placeholders.
     */
    UCP_SOCKET_IS_USED ("SUCP: socket is used. Wait for other task finished."),
    
    /**
     * Argument 0 is the exception.
     */
    UCP_TIMER_CONNECTION_FAILED ("SUCP: Server connection failed: Exception: {0}"),
    
    /*************************************************************************
     *  DTMF device outBoundDE
     *************************************************************************/
    DTMF_INVALID_MSG ("DTMF: No digit is found in message. Can not send message {0}"),
    
    /**
     * This has no placeholders.
     */
    BES_UNKNOWN_PUSH_URL ( "BES: Empty push content URL"),
    
    /**
     * This has no placeholders, so the stored text is returned as the final string.
     */
    BES_PUSH_TITLE ( "Beaconwise Notification"),
    
    /**
     * Argument 0 is the response code and argument 1 the response message.
     */
    BES_SEND_FAILED( "Unable to push page, received bad response code from BES: {0} with response message: {1}"),
    
    /**
     * Argument 0 is the push target and argument 1 the exception.
     */
    BES_SEND_FAILED_1( "Unable to push page to {0} Exception: {1}"),
    
    /**
     * Argument 0 is the URL.
     */
    BES_PUSH_URL( "Connect to BES server with URL: {0}"),
    
    BES_PUSH_CONNECTION_OK( "BES server connection estabilished"),
    
    /**
     * Argument 0 is the code and argument 1 the content.
     */
    BES_SERVER_RESPONSE( "BES server reply: code: {0}; content: {1}"),

    /**************************************************************************
     *  Virtual device engine
     **************************************************************************/
    VD_CONNECTION_REFUSED ( "VD: Connection request is refused. Host address: {0}:{1}"),
    
    /**
     * Argument 0 is the port.
     */
    VD_LISTEN_FAILED ( "VD: Can not listen to the port: {0}"),
    
    /**
     * This takes five arguments: the command, three arguments, then one environment value.
     */
    VD_EXE_PROCE1 ( "VD: Issue system command: \"{0}\" with arguments \"{1}\", \"{2}\", \"{3}\" and envrionment \"{4}\""),
    
    /**
     * This is the same as VD_EXE_PROCE1 with a second environment value, for six arguments.
     */
    VD_EXE_PROCE2 ( "VD: Issue system command: \"{0}\" with arguments \"{1}\", \"{2}\", \"{3}\" and envrionments \"{4}\", \"{5}\""),
    
    /**
     * Argument 0 is the port.
     */
    VD_WAIT_FOR_CONNECTION ( "VD: Wait for connection at the port: {0}"),

    /**
     * Argument 0 is the request.
     */
    VD_GET_CONNECTION_REQUEST ( "VD: Get connection request: {0}"),
    
    /**
     * Argument 0 is the reply.
     */
    VD_GET_REPLY ( "VD: Get reply: {0}"),
    
    VD_INVALID_REPLY ( "VD: Receive the invalid response. There is potential confliction with service provider port setting and virutal device engine listen port setting."),
    
    VD_SOCKET_EXCEPTION ( "Socket Closed"),

    /**************************************************************************
     *  Phone Engine Messages
     **************************************************************************/

    PHONE_TRANSFER_FAILED ( "Transfer failed. Exception: {0}"),

    /**
     * Argument 0 is the notification ID.
     */
    PHONE_INVALID_NOTIFICATION ( "The notification cannot be found for notification ID {0}. Transfer audit may not work"),

    /**
     * Argument 0 is the company.
     */
    PHONE_NO_RESOUCE_TO_DO_TRANSFER ( "There is no quota for company {0} to do the phone transfer."),

    /**
     * Argument 0 is the function name.
     */
    PHONE_NOT_SUPPORTED_BY_PSTN ("The function {0} is not supported by PSTN"),
    
    PHONE_NOT_USAGE_ERROR ("Script is not for SIP. Can not call method {0}"),
    
    PHONE_TRANSFER_NOT_START_ERROR ("Attended transfer is not started. Can not call method {0}"),

    /**
     * Argument 0 is the value string.
     */
    PHONE_REGISTRY_ENTRY_NO_PARAM ("The parameters for registry are expected but cannot found in value string: {0}"),
    
    /**
     * Argument 0 is the parameter count or list, shown in brackets.
     */
    PHONE_REGISTRY_ENTRY_TOO_MANY_PARAM ("Too many parameters [{0}] for registry value."),
    
    /**
     * Argument 0 is the value and argument 1 the error.
     */
    PHONE_REGISTRY_ENTRY_EXCE ("Parse registry value [{0}] error: {1}."),
    
    /**
     * Argument 0 is the script package and argument 1 the script name.
     */
    EXECUTING_SCRIPT ( "Executing script package {0}, script name {1}."),

    EXECUTE_SCRIPT_ERROR ( "Failed to execute script. {0}"),

    PHONE_INVALID_CONFIG_DIR ( "Invalid Voice Config Directory."),

    /**
     * Argument 0 is the line and argument 1 the error.
     */
    PHONE_GLOBALCALL_PARSE_ERROR ( "Failed to read the GlobalCall profile file at line {0} Error: {1}"),

    PHONE_GLOBALCALL_READ_FAILED ( "Failed to read the GlobalCall profile file. Use default settings. Error: {0}"),

    /**
     * Argument 0 is the variable and argument 1 the value. The _TRACE variant below uses the same
     * pair in future tense.
     */
    PHONE_GLOBALCALL_ADD_NEW_CONFIG ( "Global Call Configuration variable {0} set to {1}"),

    PHONE_GLOBALCALL_ADD_NEW_CONFIG_TRACE ( "Global Call Configuration variable {0} will be set to {1}"),

    PHONE_REGISTRY_READ_FAILED ( "Failed to read the Registry profile file. Use default settings. Error: {0}"),

    PHONE_SET_MEIDIA_DEFAULT ( "Set media registry based on default value instead of registry file."),

    PHONE_SET_GCTURNK_DEFAULT ( "Set GC trunk based on default value instead of registry file."),

    PHONE_PAUSE_TIMEOUT ( "Timeout waiting for Phone Engines to pause."),

    PHONE_TTS_FAILED ( "Text-To-Speech failed to initialize. {0}"),

    PHONE_ASR_FAILED ( "Voice Recognition failed to initialize. {0}"),

    PHONE_PLAY_DTMF_USING_VIRTUAL_PHONE ( "Play DTMF is not supported by the Virtual Phone."),

    /**
     * Argument 0 is the requested play type.
     */
    PHONE_UNSUPPORTED_PLAY_TYPE ( "Unsupported play type {0} requested, defaults to spell-out."),

    PHONE_TTS_PERSONALITY_NOT_FOUND ( "Requested Text-To-Speech personality not found."),

    PHONE_ASR_ENGINE_NOT_FOUND ( "Requested Voice Recognition engine not found."),

    /**
     * Argument 0 completes "to ...", naming the action that needs the resource.
     */
    PHONE_NO_WAVE_RESOURCE ( "Virtual Phone requires a wave capable resource to {0}. Please ensure that a sound card is installed and properly configured."),

    PHONE_CONFIGURATION_ERROR ( "Phone Engine configuration error. {0}"),
    
    PHONE_USING_DEFAULT_SCRIPT ( "Using default contact script: {0}"),
    
    PHONE_USING_DEFAULT_LANGUAGE ( "Unsupported language requested. Using default language: {0}"),
    
    PHONE_USING_SIMULATOR ( "Phone line is using virtual phone."),
    
    PHONE_USING_ANALOG_TRUNK ( "Phone line is using analog trunk."),

    PHONE_USING_GLOBAL_CALL ( "Phone line is using digital trunk."),

    PHONE_TTS_SUPPORTED ( "Text-To-Speech supported."),
    
    PHONE_TTS_NOT_SUPPORTED ( "Text-To-Speech is not supported."),
    
    PHONE_ASR_SUPPORTED ( "Voice Recognition supported."),
    
    PHONE_ASR_NOT_SUPPORTED ( "Voice Recognition is not supported."),

    PHONE_CHANGED_TO_MACHINE_DETECT ( "Call connect result changed to Machine Detect, machine detect threshold exceeded."),
    
    /**
     * Argument 0 is the line number and argument 1 the result.
     */
    PHONE_CONNECT_RESULT ( "Connect result on Line Number {0} : {1}."),

    /**
     * This adds argument 2, the connect length in milliseconds, to PHONE_CONNECT_RESULT.
     */
    PHONE_CONNECT_RESULT_LENGTH ( "Connect result on Line Number {0} : {1} Connect length = {2} milliseconds."),

    PHONE_TTS_PERSONALITY_FOUND ( "Found Text-To-Speech personality: {0}"),
        
    PHONE_TTS_NO_PERSONALITY_REQUESTED ( "No Text-To-Speech personality requested, using first available."),
    
    PHONE_TTS_PERSONALITY_SELECTED ( "Selected Text-To-Speech personlity: {0}"),
    
    PHONE_ASR_ENGINE_FOUND ( "Found Voice Recognition engine: {0}"),
    
    PHONE_ASR_NO_ENGINE_REQUESTED ( "No Voice Recognition engine requested, using first available."),
    
    PHONE_ASR_ENGINE_SELECTED ( "Selected Voice Recognition engine: {0}"),

    /**
     * This takes three arguments: the configuration's name, the variable, the value.
     */
    PHONE_UPDATE_CONFIGURATION ( "Updating the {0} configuration variable {1} with the value {2}."),
    
    /**
     * Argument 0 is the exception.
     */
    PHONE_HANGUP_ERROR ( "Phone hangup exception: {0}."),
    
    /**
     * Argument 0 is the exception.
     */
    PHONE_RELEASE_ERROR ( "Phone release exception: {0}."),

    /**************************************************************************
     *  Phone (PSTN) device engine
     **************************************************************************/
    PHONE_INVALID_OS ( "The operating system {0} is not supported by Phone (PSTN) device engine"),
    
    PHONE_FAILED_TO_PARSE_LONG ( "Failed to parse the string to long. Use default date format to parse the string"),
    
    PHONE_PAUSE_RESOURCE ( "PSTN: Pause all resources."),
    
    PHONE_RELEASE_RESOURCE ( "PSTN: Release all resources."),
    
    PHONE_STOP_RESOURCE_MANAGER ( "PSTN: Stop resource manager."),
    
    /**
     * Argument 0 is the max silence and argument 1 the max timeout.
     */
    PHONE_INVALIDE_WAIT_SILENCE ( "Invalid parameters for wait silence! Max silence: {0}, Max timeout: {1}."),
    
    /**
     * Argument 0 is the notification ID.
     */
    FINISHED_PROCESSING_PART_NOTIFICATION ( "Processed part of notification ID: {0}"),
    
    /**
     * Argument 0 is the contact session.
     */
    FINISHED_PROCESSING_CONTACT_SESSION ( "Processed contact session: {0}"),
    
    FINISHED_PROCESSING_JOB ( "Finished processing a job."),
    
    /**************************************************************************
     *  PhoneHandler
     **************************************************************************/
    
    PHONE_API ( "Executing phone API: {0}."),
    
    PHONE_SCRIPT_EXCEPTION ( "Phone script exception."),
    
    /**
     * Argument 0 is the line and argument 1 the text.
     */
    PHONE_HAL ( "Phone line {0}: {1}"),
    
    /**
     * Argument 0 is the rejected timeout and argument 1 the default in seconds.
     */
    PHONE_INVALID_TIMEOUT ( "Timeout {0} is invalid. Use default {1} seconds."),
    
    /**************************************************************************
     *  LineWrapper
     **************************************************************************/
    INVALID_LINEWRAPPER ( "LineWrapper not initialized."),
    
    INVALID_CONTACT ( "Contact Session not initialized."),
    
    INVALID_LOCAL_SERVICE ( "Locale Service not initialized."),

    INVALID_RES_SERVICE ( "Resource Service (PhoneScriptObjectImpl) not initialized."),

    /**
     * Argument 0 is the directory and argument 1 the retry iteration.
     */
    DIRECTORY_NOT_FOUND ( "Directory is not found: {0}, retry iteration: {1}"),
    
    ESR_UNIQUE_REQUESTOR_NOT_FOUND ( "A response to an external response was received, but unique requestor could not be found."),
    
    VOICE_UTILIT_NOT_INSTALLED ( "Unable to start phone engine, voice utilities are not installed. Please reinstall node."),
    
    /**
     * Argument 0 is the old state and argument 1 the new state.
     */
    ASYNC_IN_PROGRESS ( "LineWrapper: Async State Update From:{0} To:{1}"),

    // end Phone Engine
    ;
    
    /**
     * This holds the raw template. It is assigned only through the private setter, and only the
     * constructor calls that setter, so each constant keeps the text it was declared with.
     */
    private String logMessage;
    
    /**
     * This runs once per constant when the enum class is initialised, receiving the literal from
     * the constant's declaration.
     */
    private LogMessages (String logMessage)
    {
        setLogMessage(logMessage);
    }
    
    /**
     * This returns the stored template as-is, with placeholders like {0} still unfilled. Filling
     * them is left to whoever receives the text.
     */
    public String getLogMessage()
    {
        return logMessage;
    }
    
    /**
     * This is private and called only from the constructor. The value is stored as given without
     * any check; every template declared above is a non-null literal.
     */
    private void setLogMessage(String newString)
    {
        logMessage = newString;
    }

}
