/*
 * Defines the log message templates used by the scheduled background jobs. These cover purges of
 * expired or deleted data, billing and user upload processing, data sync runs, report status
 * callbacks, trigger checks and migration of form callbacks to integrations. Each constant pairs a
 * name with one template string and returns it through getLogMessage, the one method this enum
 * supplies for the foundation interface. Templates use numbered placeholders such as {0} and {1},
 * which are filled from log arguments by position, so the arguments a caller passes must match the
 * numbers used. Most jobs log a START and END pair around their work, with extra constants for
 * batch, per-organization, count, skip and failure lines.
 */
package com.mitebex.apex.component.scheduling;

/**
 * The foundation interface is named in full because it has the same simple name as this enum, and
 * importing it would clash.
 */
public enum LogMessages implements com.mitebex.foundation.log.LogMessages {

    /**
     * START and END pairs without placeholders are logged with no arguments, so their text is the
     * same on every run.
     */
    PROCESS_EXPIRED_DATA_START("Starting processing expired data"),
    PROCESS_EXPIRED_DATA_END("Completed processing expired data"),

    PROCESS_EXPIRED_COVERAGES_START("Starting processing expired coverages"),
    PROCESS_EXPIRED_COVERAGES_END("Completed processing expired coverages"),

    /**
     * Batch lines take two arguments, the current batch as {0} and the total as {1}; with
     * arguments 3 and 5 the text reads "batch 3 out of 5".
     */
    PROCESS_EXPIRED_COVERAGES_START_BATCH("Processing expired coverages - batch {0} out of {1} - started"),
    PROCESS_EXPIRED_COVERAGES_END_BATCH("Processing expired coverages - batch {0} out of {1} - finished"),

    /**
     * Takes one argument, the number of orphan teams about to be processed.
     */
    PROCESS_ORPHANED_TEAMS_COUNT("Processing {0} orphan teams."),

    DELETE_STALE_SCRIPT_CONTEXT_START("Starting processing stale script contexts"),
    DELETE_STALE_SCRIPT_CONTEXT_END("Completed processing stale script contexts"),

    DELETE_STALE_PROCESS_START("Starting processing stale processes"),
    DELETE_STALE_PROCESS_END("Completed processing stale processes"),

    DELETE_STALE_SHIFTS_START("Starting processing stale shifts"),
    DELETE_STALE_SHIFTS_END("Completed processing stale shifts"),

    PURGE_EXPIRED_REVISION_DATA_START("Starting purging expired revision data"),
    PURGE_EXPIRED_REVISION_DATA_END("Completed purging expired revision data"),

    PURGE_EXPIRED_STATISTICS_DATA_START("Starting purge of expired statistics data"),
    PURGE_EXPIRED_STATISTICS_DATA_END("Completed purge of expired statistics data"),

    PURGE_EXPIRED_SECURITY_AUDIT_DATA_START("Starting purge of expired security audit data"),
    PURGE_EXPIRED_SECURITY_AUDIT_DATA_END("Completed purge of expired security audit data"),

    PURGE_EXPIRED_WEBSERVICE_AUDIT_DATA_START("Starting purge of expired web service audit data"),
    PURGE_EXPIRED_WEBSERVICE_AUDIT_DATA_END("Completed purge of expired web service audit data"),

    /**
     * A pass-through template: its single placeholder takes the whole message text as one
     * argument, for lines that have no constant of their own.
     */
    LOG_MESSAGES("{0}"),

    /**
     * The logged text speaks of Recordings while the constant names say RESOURCES, so log searches
     * need the word in the text.
     */
    DELETE_EXPIRED_RESOURCES_START("Starting removal of expired Recordings"),
    DELETE_EXPIRED_RESOURCES_END("Completed removal of expired Recordings"),

    INTEGRATION_BUILDER_CALLBACK_MIGRATION_SKIPPED("Legacy Callback migration skipped: {0}"),
    /**
     * Takes the organization and then the error text; the provisioning line below takes four
     * arguments in order: organization, url, user and message.
     */
    INTEGRATION_BUILDER_CALLBACK_MIGRATION_ERROR("organization={0} {1}"),
    INTEGRATION_BUILDER_TICKET_PROVISIONING_ERROR("organization={0}, url={1}, user={2}. {3}"),
    /**
     * {1} is the number of forms about to be migrated for the organization given as {0}.
     */
    INTEGRATION_BUILDER_CALLBACK_MIGRATION_FOR_ORG("organization={0}: Beginning callback migration for {1} forms"),
    /**
     * Plan and form names are wrapped in escaped double quotes, so a name with spaces stays
     * clearly delimited in the log.
     */
    INTEGRATION_BUILDER_CALLBACK_MIGRATION_FOR_FORM("organization={0}, commPlan=\"{1}\", form=\"{2}\": Beginning callback migration for form"),
    INTEGRATION_BUILDER_CALLBACK_MIGRATION_INTEGRATION_SAVED("organization={0}, commPlan=\"{1}\", form=\"{2}\": Created or updated integration \"{3}\""),
    /**
     * Takes only the organization; the text tells readers the form is skipped and the migration
     * carries on.
     */
    INTEGRATION_BUILDER_CALLBACK_MIGRATION_VALIDATION_ERROR("organization={0}: Validation error while attempting to migrate a form callback. Form will be skipped and migration will continue."),
    /**
     * {0} is the number of forms migrated and {1} the number of integrations created or updated;
     * the caller passes the two counts as separate arguments.
     */
    INTEGRATION_BUILDER_CALLBACK_MIGRATION_COMPLETE("Migration complete. Callbacks migrated for {0} forms, causing {1} integrations to be created or updated."),

    PURGE_DELETED_DATA_START("Starting purge of deleted data"),
    PURGE_DELETED_DATA_END("Completed purge of deleted data"),
    /**
     * The failure line takes the cause text as {0}.
     */
    PURGE_DELETED_DATA_FAILED("Failed to purge of deleted data: {0}."),

    /**
     * Per-type start lines have no placeholders; the COUNT lines below take the number purged, so
     * argument 12 gives "Purged 12 DEVICES."
     */
    PURGE_DELETED_DEVICES_START("Purging DEVICES starts."),
    PURGE_DELETED_PERSONS_START("Purging PERSONS starts."),
    PURGE_DELETED_TEAMS_START("Purging TEAMS starts."),
    PURGE_DELETED_SERVICES_START("Purging SERVICES starts."),

    PURGE_DELETED_DEVICES_COUNT("Purged {0} DEVICES."),
    PURGE_DELETED_PERSONS_COUNT("Purged {0} PERSONS."),
    PURGE_DELETED_TEAMS_COUNT("Purged {0} TEAMS."),
    PURGE_DELETED_SERVICES_COUNT("Purged {0} SERVICES."),
    /**
     * GROUPS has a COUNT line but no start line of its own here, and the coverages start line is
     * worded differently from the per-type starts above.
     */
    PURGE_DELETED_GROUPS_COUNT("Purged {0} GROUPS."),
    PURGE_DELETED_COVERAGES_COUNT("Purged {0} Coverages."),
    PURGE_DELETED_COVERAGES_START("Starting purge of deleted coverages"),

    PURGE_DELETED_COMPANIES_START("Starting purge of deleted companies"),
    PURGE_DELETED_COMPANIES_END("Completed purge of deleted companies"),
    PURGE_MESSAGE_BUS_MESSAGE_START("Starting purge of message bus messages."),
    PURGE_MESSAGE_BUS_MESSAGE_END("Completed purge of message bus messages."),
    PURGE_INTEGRATION_AGENT_START("Starting purge of integration agents."),
    PURGE_INTEGRATION_AGENT_END("Completed purge of integration agents."),
    PURGE_EPIC_JOB_START("Starting purge of epic jobs."),
    PURGE_EPIC_JOB_END("Completed purge of epic jobs."),

    /**
     * The END lines of this pair and the next take a second argument, the retention in
     * milliseconds; 30 days would appear as 2592000000ms.
     */
    PURGE_EXPIRED_LOW_USE_USER_DATA_START("Starting purging expired low use user data: {0}"),
    PURGE_EXPIRED_LOW_USE_USER_DATA_END("Completed purging expired low use user data: {0}. Retention {1}ms"),
    PURGE_EXPIRED_RECIPIENT_PERFORMANCE_DATA_START("Starting purge of expired recipient performance data: {0}"),
    PURGE_EXPIRED_RECIPIENT_PERFORMANCE_DATA_END("Completed purge of expired recipient performance data: {0}. Retention {1}ms"),

    /**
     * UNLICENSED marks a run that does no billing work, ADDED takes the number of records added,
     * and ERROR has no placeholder, so exception details must be logged separately.
     */
    PROCESS_BILLING_DATA_UNLICENSED("Processing of billing data skipped: notification billing is not licensed."),
    PROCESS_BILLING_DATA_START("Starting processing of billing data"),
    PROCESS_BILLING_DATA_ADDED("{0} billing records added"),
    PROCESS_BILLING_DATA_ERROR("Processing of billing data failed"),
    PROCESS_BILLING_DATA_END("Completed processing of billing data"),

    /**
     * Takes one argument, shown in parentheses after the question.
     */
    TRIGGER_MISFIRED("Handle misfired trigger. Stop scheduled job at this time? ({0})"),

    INVALID_ICAL("Could not validate iCalendar"),

    /**
     * SKIPPED and ROW_ERROR take no arguments, ERROR takes the exception text, and START and END
     * take a time value.
     */
    PROCESS_IMPORT_DATA_SKIPPED("Processing of user upload job skipped as the File Storage Location is not set."),
    PROCESS_IMPORT_DATA_ERROR("Processing of user upload data failed with exception: {0}"),
    PROCESS_IMPORT_DATA_ROW_ERROR("Processing of user upload data stopped due to an exception. No further data will be processed."),
    PROCESS_IMPORT_DATA_START("Started processing of user upload job at {0}"),
    PROCESS_IMPORT_DATA_END("Ended processing of user upload job at {0}"),
    /**
     * Takes three arguments: a job value, a second value shown in parentheses after it, and the
     * start time.
     */
    PROCESS_IMPORT_DATA_JOB("Started processing of a new user upload job {0}({1}) at {2}"),

    /**
     * {0} is the reference code for the user to quote; the support team's name is fixed in this
     * text.
     */
    PROCESS_IMPORT_GENERAL_ERROR("Process stopped. For help, quote code {0} when contacting Examplecorp Client Assistance."),

    /**
     * ERROR has no placeholder, START and END take a time, LAUNCH_PROCESS takes the process
     * description, and NOTIFICATION takes the event and then the job.
     */
    PROCESS_EPIC_DATASYNC_ERROR("Processing of EPIC Datasync job failed with exception"),
    PROCESS_EPIC_DATASYNC_START("Started processing of EPIC Datasync job at {0}"),
    PROCESS_EPIC_DATASYNC_END("Ended processing of EPIC Datasync job at {0}"),
    PROCESS_EPIC_DATASYNC_TIMEOUT("EPIC Datasync job timed out, reporting and continuing to process it"),
    PROCESS_EPIC_DATASYNC_LAUNCH_PROCESS("EPIC Datasync launching java process: {0}"),
    PROCESS_EPIC_DATASYNC_NOTIFICATION("Created event {0} for EPIC Datasync job {1}"),
    PROCESS_EPIC_DATASYNC_NOTIFICATION_NOT_FOUND( "Could not find System Communication Plan and Form with name \"{0}\"."),
    PROCESS_EPIC_DATASYNC_NOTIFICATION_UNEXPECTED_PROPERTY("Ignoring unexpected property with name \"{0}\"."),

    PROCESS_EPIC_DATASYNC_UNLICENSED("EPIC Datasync not running due to missing license for EPIC features."),
    PROCESS_EPIC_DATASYNC_DISABLED("A requested EPIC job was not run; EPIC is disabled because the installation folder was not present when the server was started."),

    /**
     * {0} receives the process ids already running, in whatever form the caller renders them.
     */
    PROCESS_EPIC_ALREADY_RUNNING_ERROR("EPIC datasync was already running, so it will not be started again.  Current pids are: {0}"),
    /**
     * The ReportStatusJob lines share a prefix so they can be filtered together; this one takes
     * the record count, elapsed milliseconds, the insert order id the read started from, and the
     * current maximum insert order.
     */
    REPORTSTATUS_RETRIEVE_DATA_TIMING_LOG("ReportStatusJob: Retrieved {0} report status records from database in {1}ms for currentInsertOrderID: [{2}], with current max insert_order: [{3}]"),
    REPORTSTATUS_EXCEPTION("ReportStatusJob: Exception caught [{0}]"),
    REPORTSTATUS_SAVE_SENT_COUNT_TIMING_LOG("ReportStatusJob: Persisted to {0} different events in {1}ms"),
    /**
     * The totals line takes count, elapsed milliseconds and insert order id; the single-callback
     * line takes audit event id, target and elapsed milliseconds.
     */
    REPORTSTATUS_SENT_ALL_CALLBACKS_TIMING_LOG("ReportStatusJob: Sent {0} callbacks in {1}ms for currentInsertOrderID: [{2}]"),
    REPORTSTATUS_SENT_SINGLE_CALLBACK_TIMING_LOG("ReportStatusJob: For audit event id [{0}], sent callback to [{1}] in {2}ms"),
    REPORTSTATUS_JOB_START_LOG("Started processing of ReportStatusJob."),
    REPORTSTATUS_JOB_DONE_LOG("Ended processing of ReportStatusJob."),

    /**
     * The ticket, log, password reset, external property set, service and signal purges each take
     * one value as {0} on both START and END.
     */
    PURGE_EXPIRED_INTEGRATION_TICKETS_START("Started processing expired integration tickets: {0}"),
    PURGE_EXPIRED_INTEGRATION_TICKETS_END("Completed purging expired integration tickets: {0}"),

    PURGE_EXPIRED_INTEGRATION_LOGS_START("Started processing expired integration logs: {0}"),
    PURGE_EXPIRED_INTEGRATION_LOGS_END("Completed purging expired integration logs: {0}"),

    PURGE_EXPIRED_PASSOWRD_RESET_DATA_START("Started processing expired password reset data: {0}"),
    PURGE_EXPIRED_PASSOWRD_RESET_DATA_END("Completed purging expired password reset data: {0}"),

    PURGE_EXTERNAL_PROPERTY_SET_RESPONSES_START("Started processing expired external property set responses: {0}"),
    PURGE_EXTERNAL_PROPERTY_SET_RESPONSES_END("Completed purging expired external property set responses: {0}"),

    PURGE_EXPIRED_SERVICE_START("Started processing expired services: {0}"),
    /**
     * Logged between the service START and END lines, with the number of suggested-service removal
     * records as {0}.
     */
    PURGE_EXPIRED_IMPACTED_SERVICE_REMOVE("Purging suggested service removes: {0} records."),
    PURGE_EXPIRED_SERVICE_END("Completed purging expired services: {0}"),
    
    PURGE_EXPIRED_SIGNAL_START("Started processing expired signals: {0}"),
    PURGE_EXPIRED_SIGNAL_END("Completed purging expired signals: {0}"),
    
    PURGE_EXPIRED_INCIDENT_START("Started processing expired incidents: {0}"),
    PURGE_EXPIRED_INCIDENT_END("Completed purging expired incidents: {0}"),
    /**
     * FOR lines put {2} before {1} in the text, so arguments go in as count, organization, days:
     * (15, 7, 90) reads "Purge 15 expired (expired after 90 days) incident attachments for
     * organization 7".
     */
    PURGE_EXPIRED_INCIDENT_ATTACHMENTS_FOR("Purge {0} expired (expired after {2} days) incident attachments for organization {1}"),
    PURGE_EXPIRED_INCIDENT_FOR("Purge {0} expired (expired after {2} days) incidents for organization {1}"),
    /**
     * SKIP lines take only the organization and mark one whose retention period is not set, so
     * nothing is purged for it.
     */
    PURGE_EXPIRED_INCIDENT_SKIP("Skip purge incidents for organization {0}. The retention period is not set."),

    /**
     * The live call routing FOR lines use the same count, organization, days argument order as the
     * incident lines.
     */
    PURGE_EXPIRED_LIVE_CALL_ROUTING_CALLS_END("Completed purging expired live call routing calls: {0}"),
    PURGE_EXPIRED_LIVE_CALL_ROUTING_CALLS_FOR("Purge {0} expired (expired after {2} days) live call routing calls for organization {1}"),
    PURGE_EXPIRED_LIVE_CALL_ROUTING_CALLS_SKIP("Skip purge live call routing calls for organization {0}. The retention period is not set."),
    PURGE_EXPIRED_LIVE_CALL_ROUTING_CALLS_START("Started processing expired live call routing calls: {0}"),

    PURGE_EXPIRED_LIVE_CALL_ROUTING_EVENTS_END("Completed purging expired live call routing events: {0}"),
    PURGE_EXPIRED_LIVE_CALL_ROUTING_EVENTS_FOR("Purge {0} expired (expired after {2} days) live call routing events for organization {1}"),
    PURGE_EXPIRED_LIVE_CALL_ROUTING_EVENTS_SKIP("Skip purge live call routing events for organization {0}. The retention period is not set."),
    PURGE_EXPIRED_LIVE_CALL_ROUTING_EVENTS_START("Started processing expired live call routing events: {0}"),

    PURGE_EXPIRED_POST_INCIDENT_START("Started processing expired post incidents: {0}"),
    PURGE_EXPIRED_POST_INCIDENT_END("Completed purging expired post incidents: {0}"),
    PURGE_EXPIRED_POST_INCIDENT_FOR("Purge {0} expired (expired after {2} days) post incidents for organization {1}"),
    PURGE_EXPIRED_POST_INCIDENT_SKIP("Skip purge post incidents for organization {0}. The retention period is not set."),

    PURGE_EXPIRED_ELASTIC_INCIDENT_START("Started processing expired incidents in elastic search: {0}"),
    PURGE_EXPIRED_ELASTIC_INCIDENT_END("Completed purging expired incidents in elastic search: {0}"),
    /**
     * Arguments are organization, number deleted and number matched; (7, 40, 42) reads "deleted 40
     * documents in total 42 matched documents".
     */
    PURGE_EXPIRED_ELASTIC_INCIDENT_FOR("Elastic search cleanup completed for {0}: deleted {1} documents in total {2} matched documents"),
    PURGE_EXPIRED_ELASTIC_INCIDENT_FAILED("Elastic search cleanup failed for {0}: {1}"),
    /**
     * Takes the organization and its retention; the text gives no unit, so the value is logged
     * exactly as the caller passes it.
     */
    PURGE_EXPIRED_ELASTIC_INCIDENT_START_ORG("Started processing expired incidents in elastic search for org {0} with retention {1}"),
    PURGE_EXPIRED_ELASTIC_INCIDENT_SKIP("Skip purge incidents in elastic search for organization {0}. The retention period is not set."),
    PURGE_EXPIRED_ELASTIC_INCIDENT_LEGACY("Purge incident in elastic search with legacy code is invalid."),

    /**
     * Recipient response stats and incident performance stats follow the same START, END, FOR and
     * SKIP pattern and argument order as incidents.
     */
    PURGE_EXPIRED_RECIPIENT_RESPONSE_STATS_START("Started processing expired recipient response stats: {0}"),
    PURGE_EXPIRED_RECIPIENT_RESPONSE_STATS_END("Completed purging expired recipient response stats: {0}"),
    PURGE_EXPIRED_RECIPIENT_RESPONSE_STATS_FOR("Purge {0} expired (expired after {2} days) recipient response stats for organization {1}"),
    PURGE_EXPIRED_RECIPIENT_RESPONSE_STATS_SKIP("Skip purge recipient response stats for organization {0}. The retention period is not set."),

    PURGE_EXPIRED_INCIDENT_PERFORMANCE_STATS_START("Started processing expired incident performance stats: {0}"),
    PURGE_EXPIRED_INCIDENT_PERFORMANCE_STATS_END("Completed purging expired incident performance stats: {0}"),
    PURGE_EXPIRED_INCIDENT_PERFORMANCE_STATS_FOR("Purge {0} expired (expired after {2} days) incident performance stats for organization {1}"),
    PURGE_EXPIRED_INCIDENT_PERFORMANCE_STATS_SKIP("Skip purge incident performance stats for organization {0}. The retention period is not set."),

    METHOD_NOT_EXISTS("Class [{0}] does have [{1}] [{2}]"),

    /**
     * STUCK takes trigger group and name, RESET takes scheduler, job and group, and
     * NON_PERSISTENT_STORE marks a check skipped because triggers are not persisted.
     */
    CHECK_TRIGGERS_TRIGGER_STUCK("Trigger with group [{0}] and name {[{1}] may have been stuck. Will recreate."),
    CHECK_TRIGGERS_UNEXPECTED_EXCEPTION("Encountered an unexpected exception while checking triggers: [{0}]"),
    CHECK_TRIGGERS_RESET_TRIGGER("Resetting trigger for scheduler [{0}], job [{1}] and group [{2}]"),
    CHECK_TRIGGERS_NON_PERSISTENT_STORE("Skip checking triggers because the triggers are not persistent"),

    /**
     * ERROR has no placeholder; EXCEPTION adds the error text as {0}.
     */
    SEND_STATUS_CALLBACK_ERROR("Failed to send status to callback url."),
    SEND_STATUS_CALLBACK_EXCEPTION("Failed to send status to callback url. Error: {0}"),

    /**
     * The semicolon ends the constant list, so new constants go before this line.
     */
    QUARTZ_IS_DISABLED("No scheduled jobs for the API server");

    /**
     * The template exactly as declared, set once in the constructor and never changed.
     */
    private final String logMessage;

    /**
     * Enum constructors are implicitly private, so templates can only come from the constant
     * declarations above.
     */
    LogMessages(String logMessage) {
        this.logMessage = logMessage;
    }

    @Override
    public String getLogMessage() {
        // Returns the raw template with placeholders unfilled; filling them is left to the logging
        // code that receives it.
        return logMessage;
    }

}
