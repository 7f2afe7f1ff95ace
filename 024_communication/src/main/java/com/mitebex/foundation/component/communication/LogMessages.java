/*
 * Defines the log message templates for the message bus communication code. Each constant holds
 * one English sentence with numbered placeholders such as {0}, which the caller fills with request
 * IDs, message types, URLs, counts or seconds. The constants are grouped by the part of the bus
 * that logs them: request/reply, control threads, pending posts, routing, inbound and control
 * traffic, consume and fail handling, subscriptions, shutdown and stop, bridges, authentication
 * and reconnect. The constructor stores the template once and getLogMessage hands it back
 * unformatted. ReconnectNodeAgentImpl, for example, passes RECONNECT_REMOTE_NODE_CALLED and a URL
 * to logInfo.
 */
package com.mitebex.foundation.component.communication;

public enum LogMessages implements com.mitebex.foundation.log.LogMessages
{
    /**
     * Takes no arguments, so any value passed with it has no placeholder to fill.
     */
    CLASS_NOT_INITAL("Class is not initialized properly."),

    /******************/
    /* REQUEST/REPLY */
    /******************/
    SYNCHRONOUS_REQUEST_BEGIN("Starting synchronous request {0} with message type {1} and a timeout of {2} milliseconds."),
    /**
     * Argument {2} is the same timeout that SYNCHRONOUS_REQUEST_BEGIN logged, so the two lines can
     * be matched by request {0}. For example, request 42 with a 3000 ms timeout gives "...request
     * 42 ... did not receive a reply within 3000 milliseconds..." once rendered.
     */
    SYNCHRONOUS_REQUEST_TIMEOUT(
        "The synchronous request {0} with message type {1} did not receive a reply within {2} milliseconds.  Indicating failure to caller."),
    /**
     * Argument {2} receives the exception carried by the reply, so the caller's log shows the
     * failure that happened on the consuming side.
     */
    SYNCHRONOUS_REQUEST_REMOTE_FAILURE(
        "The synchronous request {0} with message type {1} received a reply that indicated the request failed due to an exception.  Indicating failure to caller.  Exception: {2}"),
    /**
     * Argument {1} is the type of the reply, not the type of the request; the other request/reply
     * templates use {1} for the request's message type.
     */
    SYNCHRONOUS_REQUEST_SUCCESS("Synchronous request {0} succeeded and received a reply of type {1}."),
    /**
     * Only {0}, the request ID, is filled; the reply's type is not part of this line.
     */
    REPLY_WITHOUT_REQUEST("A reply was received for request {0}, but the requester is no longer active (e.g., timed out).  The reply will be discarded."),

    /*********************/
    /* CONTROL THREADS */
    /*********************/
    BROADCAST_SUBSCRIBERS_BEGIN("Beginning broadcast of local consumers/listeners to active remote buses."), BROADCAST_SUBSCRIBERS_CONSUMER(
        "Adding consumer {0} for message type {1} to list."), BROADCAST_SUBSCRIBERS_LISTENER(
        "Adding listener {0} for message type {1} to list."), BROADCAST_SUBSCRIBERS_SUCCESS(
        "Successfully broadcasted local consumers/listeners to remote buses."), EXPIRE_SUBSCRIBERS_BEGIN(
        "Beginning expiration of remote components that have not registered within the last {0,number,integer} seconds. This check happens every {1,number,integer} seconds."), EXPIRE_SUBSCRIBERS_CONSUMER(
        "The following consumer for message type {0} has expired: {1}"), EXPIRE_SUBSCRIBERS_LISTENER(
        "The following listener for message type {0} has expired: {1}"), EXPIRE_SUBSCRIBERS_SUCCESS(
        "Successfully expired remote subscribers that have not registered recently."), EXPIRE_UNDELIVERABLE_MESSAGES_BEGIN(
        "Beginning expiration of undeliverable messages that are older than {0,number,integer} seconds.  This check happens every {1,number,integer} seconds."), EXPIRE_UNDELIVERABLE_MESSAGES_COUNT(
        "{0} messages were expired from the ''undeliverable'' queue."), EXPIRE_UNDELIVERABLE_MESSAGES_SUCCESS(
        "Successfully expired undeliverable messages."), BROADCAST_HEARTBEAT_BEGIN(
        "Beginning broadcast of heartbeat to all message bus' inbound queues.  This broadcast happens every {0,number,integer} seconds."),

    /**
     * Closes the heartbeat pair that BROADCAST_HEARTBEAT_BEGIN opens. The placeholders in that
     * group use the MessageFormat integer style, so an interval of 1.6 renders as 2 and 3600
     * renders with locale grouping, such as "3,600" in a US locale.
     */
    BROADCAST_HEARTBEAT_SUCCESS("Successfully broadcasted heartbeat."),

    /*********************/
    /* PENDING MESSAGES */
    /*********************/
    PENDING_POST_BEGIN(
        "Received message from the ''pending post'' queue.  JMS ID: {0}, Message ID: {1}, Class: {2}"), PENDING_POST_JMS_CONTENTS(
        "JMS message: {0}"), PENDING_POST_MESSAGE_CONTENTS("Message bus message: {0}"), PENDING_POST_TRANSIENT_EXPIRED(
        "The transient message has expired after being left unprocessed for more than {0,number,integer} seconds and will be discarded."), PENDING_POST_NONTRANSIENT_EXPIRED(
        "The following non-transient message has expired after being left unprocessed for more than {0,number,integer} seconds and will be discarded.  Message: {1}"), PENDING_POST_TRANSIENT_UNCONSUMABLE(
        "The transient message has exceeded its delivery attempt limit {0} and will be discarded."), PENDING_POST_NONTRANSIENT_UNCONSUMABLE(
        "The following non-transient message has exceeded its delivery attempt limit {0} and will be discarded.  Message: {1}"), PENDING_POST_LISTENER(
        "The message was sent to listener {0} on message bus {1}."), PENDING_POST_CONSUMER(
        "The message was sent to consumer {0} on message bus {1}."), PENDING_POST_TRANSIENT_NO_CONSUMER(
        "No consumer was found for the message.  Since the message is non-critical and transient, it will be discarded."), PENDING_POST_NONTRANSIENT_NO_CONSUMER(
        "No consumer was found for the message.  Since the message is non-transient, it will be kept in the ''no consumer'' queue until a consumer is available."), PENDING_POST_SUCCESS(
        "Finished processing the JMS message."),

    /*****************/
    /* ROUTING RULES */
    /*****************/
    DELIVER_TO_LISTENERS_LISTENER("Based on routing criteria, the following listener will receive the message: {0}"), DELIVER_TO_CONSUMER_BEST_CONSUMER(
        "Based on routing criteria, the following consumer will receive the message: {0}"),

    /***************************/
    /* INBOUND LOCAL MESSAGES */
    /***************************/
    INBOUND_MESSAGE_BEGIN("Received message from the ''inbound'' queue.  JMS ID: {0}"), INBOUND_MESSAGE_JMS_CONTENTS(
        "JMS message: {0}"), INBOUND_MESSAGE_CONTENTS("Message bus message: {0}"), INBOUND_MESSAGE_COMPONENT(
        "The message is intended for component {0}.  Message ID: {1}, Class: {2}"), INBOUND_MESSAGE_REPLY(
        "The message is a reply to synchronous request {0}."), INBOUND_MESSAGE_SUCCESS("Finished processing the JMS message."),

    /***********************/
    /* INBOUND CONTROLS */
    /***********************/
    CONTROL_MESSAGE_BEGIN(
        "Received message from the ''control'' topic.  JMS ID: {0}, MBUS URL: {1}, Class: {2}"), CONTROL_MESSAGE_JMS_CONTENTS(
        "JMS message: {0}"), CONTROL_MESSAGE_CONTENTS("Message bus message: {0}"), CONTROL_MESSAGE_LOCAL(
        "The message was produced by this message bus and will be ignored."), CONTROL_MESSAGE_NO_TWO_WAY(
        "Ignoring {0} message produced by message bus {1} because two-way communication has yet to be established."), CONTROL_MESSAGE_REMOTE(
        "The message was produced by a remote message bus and will be processed."), CONTROL_MESSAGE_SUCCESS(
        "Finished processing the JMS message."), CONTROL_MESSAGE_FAILURE(
        "Ignoring control message because of an unexpected exception.  JMS Message: {0}, Contents: {1}, Exception: {2}"),

    /****************************/
    /* CONSUME ACK/FAIL LOCAL */
    /****************************/
    CONSUMED_TRANSIENT_IGNORE("Ignoring consumption of transient message.  Class: {0}"), CONSUMED_BEGIN(
        "Beginning to consume message.  Message ID: {0}, Class: {1}"), CONSUMED_CONTENTS("Message bus message: {0}"), CONSUMED_LOCAL(
        "The message was posted by this message bus and will be consumed and removed from the persistence store."), CONSUMED_REMOTE(
        "The message was posted by a remote message bus and will be forwarded to message bus {0} for consumption."), CONSUMED_UNCONSUMED_MISMATCH(
        "A message was consumed, but there were {0} instances in the ''unconsumed'' queue instead of 1.  The message bus will continue to operate.  Message: {1}"), CONSUMED_SUCCESS(
        "Successfully consumed message."),

    /**
     * FAILED_LOCAL reads its {0} as whole seconds with the integer number style. A delay given in
     * milliseconds by the caller has to be converted before it is passed here, or the logged
     * figure will be 1000 times too large. In the quoted queue names, the doubled '' is
     * MessageFormat's escape for a single quote, so ''unconsumed'' prints as 'unconsumed'.
     */
    FAILED_TRANSIENT_IGNORE("Ignoring recovery of transient message.  Class: {0}"), FAILED_BEGIN(
        "Beginning to recover failed message.  Message ID: {0}, Class: {1}"), FAILED_CONTENTS("Message bus message: {0}"), FAILED_LOCAL(
        "The message was posted by this message bus and will be reposted after a delay of {0,number,integer} seconds."), FAILED_REMOTE(
        "The message was posted by a remote message bus and will be forwarded to message bus {0} for recovery."), FAILED_UNCONSUMED_MISMATCH(
        "A message was failed, but there were {0} instances in the ''unconsumed'' queue instead of 1.  The message bus will continue to operate.  Message: {1}"), FAILED_SUCCESS(
        "Successfully recovered failed message."),

    /***************************/
    /* PUBLISH/LISTEN/CONSUME */
    /***************************/
    SUBSCRIBE_PUBLISHER_BEGIN("Subscribing the following component as a publisher for message type {0}: {1}"), SUBSCRIBE_PUBLISHER_IGNORE(
        "The component has already been subscribed as a publisher.  This subscription will be ignored."), SUBSCRIBE_PUBLISHER_SUCCESS(
        "Successfully subscribed the component as a publisher."),

    /**
     * Unlike the publisher group, the IGNORE text here describes a race: another thread subscribed
     * the same listener and message type first. Argument {0} is the message type and {1} is the
     * component.
     */
    SUBSCRIBE_LISTENER_BEGIN("Subscribing the following component as a listener for message type {0}: {1}"), SUBSCRIBE_LISTENER_IGNORE(
        "Another thread has concurrently subscribed the same listener and message type.  This subscription will be ignored."), SUBSCRIBE_LISTENER_SUCCESS(
        "Successfully subscribed the component as a listener."),

    /**
     * SUBSCRIBE_CONSUMER_REPOSTING takes one count {0}: the number of messages from the
     * no-consumer queue that are being reposted because the new consumer might take them.
     */
    SUBSCRIBE_CONSUMER_BEGIN("Subscribing the following component as a consumer for message type {0}: {1}"), SUBSCRIBE_CONSUMER_IGNORE(
        "Another thread has concurrently subscribed the same consumer and message type.  This subscription will be ignored."), SUBSCRIBE_CONSUMER_REPOSTING(
        "Reposting {0} messages that previously had no consumer, but might be consumable by the component."), SUBSCRIBE_CONSUMER_SUCCESS(
        "Successfully subscribed the component as a consumer."),

    /**
     * There are two separate counts. UNSUBSCRIBE_CONSUMER_UNCONSUMED counts messages already sent
     * to the component that are being reposted. UNSUBSCRIBE_CONSUMER_UNDELIVERED counts queued
     * messages aimed at the component that are being removed.
     */
    UNSUBSCRIBE_CONSUMER_BEGIN("Unsubscribing the following component as a consumer for message type {0}: {1}"), UNSUBSCRIBE_CONSUMER_UNKNOWN(
        "The component is not registered as a consumer for the message type."), UNSUBSCRIBE_CONSUMER_UNCONSUMED(
        "Reposting {0} unconsumed messages that were sent to the component."), UNSUBSCRIBE_CONSUMER_UNDELIVERED(
        "Removing {0} undelivered messages that were targeted to the component."), UNSUBSCRIBE_CONSUMER_SUCCESS(
        "Successfully unsubscribed the component as a consumer."),

    /**
     * The listener group has no unconsumed step, because only consumers acknowledge messages; it
     * reports only undelivered messages being removed.
     */
    UNSUBSCRIBE_LISTENER_BEGIN("Unsubscribing the following component as a listener for message type {0}: {1}"), UNSUBSCRIBE_LISTENER_UNKNOWN(
        "The component is not registered as a listener for the message type."), UNSUBSCRIBE_LISTENER_UNDELIVERED(
        "Removing {0} undelivered messages that were targeted to the component."), UNSUBSCRIBE_LISTENER_SUCCESS(
        "Successfully unsubscribed the component as a listener."),

    /************************/
    /* START/STOP MESSAGE BUS */
    /************************/
    SHUTDOWN_MESSAGE_BUS_BEGIN("Shutting down message bus {0}."), SHUTDOWN_MESSAGE_BUS_CONTROL_RECEIVE_WORKER_POOL(
        "Waiting for control message receiving to stop."), SHUTDOWN_MESSAGE_BUS_CONTROL_DISPATCH_WORKER_POOL(
        "Waiting for control message dispatching to stop."), SHUTDOWN_MESSAGE_BUS_PENDING_RECEIVE_WORKER_POOL(
        "Waiting for pending message receiving to stop."), SHUTDOWN_MESSAGE_BUS_PENDING_DISPATCH_WORKER_POOL(
        "Waiting for pending message dispatching to stop."), SHUTDOWN_MESSAGE_BUS_LOCAL_RECEIVE_WORKER_POOL(
        "Waiting for local component message receiving to stop."), SHUTDOWN_MESSAGE_BUS_COMPONENT_WORKER_POOL(
        "Waiting for component {0} message processing to stop."), SHUTDOWN_MESSAGE_BUS_BROKER("Stopping message bus JMS broker."), SHUTDOWN_MESSAGE_BUS_SUCCESS(
        "Successfully stopped message bus {0}."), STOP_MESSAGE_PROCESSING_TIMEOUT(
        "Message processing for component {0} did not stop within {1} milliseconds.  This may indicate a hung message processing thread."),
    /**
     * Begins the STOP_ sequence. Each STOP_ step below has a _FAILURE twin whose {0} receives the
     * error raised by that step.
     */
    STOP_MESSAGE_BUS_BEGIN("Stopping message bus {0}."),
    /**
     * Takes no arguments; it only marks that the control threads are being stopped.
     */
    STOP_MESSAGE_BUS_INTERNAL_EVENTS("Stopping the message bus control threads."),
    /**
     * Argument {0} is the error raised while stopping the control threads.
     */
    STOP_MESSAGE_BUS_INTERNAL_EVENTS_FAILURE("Failed to stop the message bus control threads: {0}"),
    /**
     * Takes no arguments; the per-component timeout, if any, is reported by
     * STOP_MESSAGE_PROCESSING_TIMEOUT.
     */
    STOP_MESSAGE_BUS_COMPONENT_WORKER_POOLS("Stopping component message processing."),
    /**
     * Argument {0} is the error raised while stopping component processing.
     */
    STOP_MESSAGE_BUS_COMPONENT_WORKER_POOLS_FAILURE("Failed to stop component message processing: {0}"),
    /**
     * Groups three internal pools into one step: control, pending post and local component
     * processing.
     */
    STOP_MESSAGE_BUS_INTERNAL_WORKER_POOLS("Stopping control, pending post and local component message processing."),
    /**
     * Argument {0} is the error raised while stopping those internal pools.
     */
    STOP_MESSAGE_BUS_INTERNAL_WORKER_POOLS_FAILURE("Failed to stop control, pending post and local component message processing: {0}"),
    /**
     * Same wording as SHUTDOWN_MESSAGE_BUS_BROKER; the two are told apart only by their constant
     * names.
     */
    STOP_MESSAGE_BUS_BROKER("Stopping message bus JMS broker."),
    /**
     * Argument {0} is the error raised while stopping the broker.
     */
    STOP_MESSAGE_BUS_BROKER_FAILURE("Failed to stop the message bus JMS broker: {0}"),
    /**
     * Argument {0} is the bus name or URL, matching STOP_MESSAGE_BUS_BEGIN.
     */
    STOP_MESSAGE_BUS_SUCCESS("Successfully stopped message bus {0}."),

    /**
     * {0} is the URL of this message bus, {1} the URL of the remote message bus.
     */
    MESSAGE_BUS_ADDED("Message bus {0} is connected to remote message bus {1}."),
    /**
     * Uses the same argument order as MESSAGE_BUS_ADDED: {0} is this bus and {1} is the remote
     * bus.
     */
    MESSAGE_BUS_REMOVED("Message bus {0} is disconnected from remote message bus {1}."),

    /**
     * Each of the four bridge templates takes the remote bus as {0} and its URL as {1}.
     */
    START_INBOUND_BRIDGE("Starting inbound bridge with message bus {0} at URL {1}."), STOP_INBOUND_BRIDGE(
        "Stopping inbound bridge with message bus {0} at URL {1}."), START_OUTBOUND_BRIDGE(
        "Starting inbound bridge with message bus {0} at URL {1}."), STOP_OUTBOUND_BRIDGE(
        "Starting inbound bridge with message bus {0} at URL {1}."),

    /**
     * Takes no arguments.
     */
    NO_CONSUMER_EXCEPTION("No consumer to handle synchronized call."),

    /**
     * Only {0}, the user name, is a placeholder; the asterisks are literal text, so a password
     * passed as an extra argument is not rendered.
     */
    NODE_AUTHENTICATION_ENABLED("Configuring JMS authentication with userName = {0} and password = ******"),
    /**
     * Takes no arguments.
     */
    NODE_AUTHENTICATION_DISABLED("Node will not attempt to authenticate."),

    // / Reconnect Implementation /////
    RECONNECT_REMOTE_NODE_CALLED("Attempting to reconnect with node {0}"),
    /**
     * ReconnectNodeAgentImpl logs this inside its delayed task, only after confirming that the
     * bridge it found earlier is still the active one.
     */
    RECONNECT_REMOTE_NODE("Start reconnecting with node {0}, discarding existing the bridge."),
    /**
     * Argument {0} is the remote broker name that findBridge matched.
     */
    FOUND_EXISTING_BRIDGE("Found an existing matching bridge with remote broker name {0}."),
    /**
     * Logged with the remote broker name just before the discovery-agent task is scheduled.
     */
    CREATE_NEW_BRIDGE("Bridge with remote node (broker name {0}) does not exist; Bridge with remote node"),
    /**
     * Logged at debug level with the broker name that findBridge is searching for.
     */
    LOCATING_REMOTE_BRIDGE("Reconnect: searching existing bridges for {0}"),
    /**
     * Logged once for each active bridge inspected, with that bridge's remote broker name, whether
     * or not it matches.
     */
    FOUND_A_BRIDGE("Reconnect: found a bridge: {0}"),
    /**
     * Argument {0} is the Throwable caught by a reconnect task, logged at debug level.
     */
    RECONNECT_UNEXPECTED_EXCEPTION("Reconnect: encountered an unexpected exception {0}"),
    /**
     * Argument {0} is the actual agent's simple class name and {1} is the expected one.
     */
    UNEXPECTED_DISCOVER_AGENT("Unexpected discover agent: {0}; expecting {1}"),
    /**
     * Logged when the bridge seen at reconnect time is gone or has been replaced by the time the
     * delayed task runs.
     */
    ABORT_RECONNECT("Abort explicit reconnect with remote node {0}; recovery is already in progress"),
    /**
     * Argument {0} is the simple class name of a bridge whose disposed flag could not be read.
     */
    UNEXPECTED_BRIDGE_TYPE("Reconnect: encountered an unexpected bridge type: {0}"),
    /**
     * ReconnectNodeAgentImpl passes the remote URL as {0}.
     */
    BRIDGE_DISPOSED("Bridge to remote broker {0} is already disposed. Will clear it from discover network connector."),
    /**
     * Argument {0} is the remote broker name whose discovery event was not found.
     */
    RECONNECT_DID_NOT_FIND_EVENT("Reconnect: didn't find the event associated with remote broker: {0}"),
    /**
     * Takes no arguments.
     */
    UNEXPECTED_CONNECTION_TYPE("Connection does not have brokerInfo field")
    ;

    /**
     * Written only through the private setter, which only the constructor calls, so the value
     * never changes after each constant is created.
     */
    private String logMessage;

    /**
     * Runs once for each constant when the enum class is initialised; enum constructors are
     * implicitly private.
     */
    LogMessages(String logMessage)
    {
        setLogMessage(logMessage);
    }

    /**
     * Returns the raw template with its placeholders still in it; filling them in is left to the
     * logging code that receives the constant.
     */
    public String getLogMessage()
    {
        return logMessage;
    }

    /**
     * Kept private so that callers cannot change a constant's template after it is created.
     */
    private void setLogMessage(String logMessage)
    {
        this.logMessage = logMessage;
    }
}
