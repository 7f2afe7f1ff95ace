/*
 * Templates of the process broker's log messages, each read through getLogMessage and filled by
 * MessageFormat. A template's placeholders set how many arguments its call must pass: a missing
 * argument stays as literal {n} text, and extra arguments are ignored. Numeric arguments go
 * through NumberFormat, so in an English locale an event id of 12345 passed as a Long prints as
 * 12,345.
 */
package com.mitebex.apex.component.broker.process;

/**
 * Log messages of this package. Templates use java.text.MessageFormat placeholder syntax, where
 * {n} is the nth argument.
 */
public enum LogMessages implements com.mitebex.foundation.log.LogMessages {

    RECEIVED_XML("Received inbound event message: {0}"),
    DELETE_EVENTS("Deleting events {0}."),
    DELETE_INCIDENT("Deleting incident {0}."),
    PROCESSING_INACTIVE_CONTINUATIONS("Processing {0} inactive continuations."),
    COMPLETE_PROCESSING_INACTIVE_CONTINUATIONS("Completed processing {0} inactive continuations."),
    CLEAN_PROCESS_LIST("Removed {0} completed events from the process list."),
    REMOVE_OLD_AP_MESSAGE("Removing an old message: {0}"),
    DATABASE_LOCKING_ISSUE("Database locking issue, the continuation is retried later: {0}"),
    GENERAL_EXCEPTION("Exception: {0}"),
    EVENT_NOT_FOUND("The event was not found."),
    EVENT_COMPLETED_NO_INITIAL("Event {0} has no initial process."),
    UNDEFINED_DOMAIN("The event has no domain; using the default event domain of the company."),
    UNDEFINED_DEFAULT_DOMAIN("The company has no default event domain."),
    SCRIPT_NOT_FOUND("No script package found for the event."),
    PROCESSING_EVENT("Processing event {0}."),
    /**
     * Takes three arguments in the order package, version, event; for example, P, 2 and E give
     * "Processing script package P version 2 for event E."
     */
    PROCESS_SCRIPT("Processing script package {0} version {1} for event {2}."),
    MAIN_SCRIPT_NOT_FOUND("The main script of the script package was not found."),
    MAIN_SCRIPT_DOES_NOT_EXIST("Script package {0} of domain {1} has no main script."),
    /**
     * Takes three arguments: the process, its type and the event it was created for.
     */
    PROCESS_CREATED("Process {0} of type {1} created for event {2}."),
    PROCESS_STARTED("Process {0} of event {1} started."),
    SOURCE_NOT_FOUND("The source notification was not found."),
    EVENT_COMPLETED_NO_RES("The event is completed: the response is not processed."),
    RESPONSE_SCRIPT_NOT_FOUND("The response script was not found."),
    ESR_UNIQUE_REQUESTOR_NOT_FOUND("The requestor of the external service response was not found."),
    /**
     * {0} names the interpreter, not the process; the same holds for the two continuation
     * templates below.
     */
    CONTINUATION_FOR_UNKNOWN_PROCESS("Continuation of interpreter {0} belongs to an unknown process; it is deleted."),
    IGNORE_PROCESS("Ignoring the process of interpreter {0}."),
    CONTINUATION_FOR_TERMINATED_EVENT("Continuation of interpreter {0} belongs to a terminated event; it is deleted."),
    CONTINUATION_START_INTERPRETER("Starting the continuation of interpreter {0}."),
    EVENT_REPROCESS("Reprocessing event {0} in state {1}."),
    DELETE_METHOD_INVALID_INCIDENT("Cannot delete incident {0}: it is invalid."),
    DELETE_METHOD_INVALID_EVENT("Cannot process event {0}: it is invalid."),
    /**
     * Takes two arguments, the event and its current status.
     */
    EVENT__ALREADY_TERMINATED("Event {0} is already terminated (status {1})."),
    PROCESS_TERMINATED("Process {0} of event {1} terminated."),
    PROCESS_SUSPENDED("Process {0} of event {1} suspended."),
    PROCESS_TERMINATED_WITH_ERROR("Process {0} of event {1} terminated with an error."),
    /**
     * Takes three arguments; a failure count of 4 makes the text end "(failed 4 times)."
     */
    EVENT_COMPLETED_ERROR("Event {0} could not complete state {1} (failed {2} times)."),
    EVENT_COMPLETED_EXCEPTION("Exception while completing event {0}.");

    private String logMessage;

    LogMessages(String logMessage) {
        this.logMessage = logMessage;
    }

    public String getLogMessage() {
        return logMessage;
    }
}
