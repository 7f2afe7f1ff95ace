/*
 * Defines the fixed set of log and error message texts for the services package. Each constant
 * carries one pattern, read through getLogMessage. Placeholders such as {0} and {1} are filled by
 * whatever formats the pattern, so their positions must match the arguments callers pass. Patterns
 * like {1,number,0} use java.text.MessageFormat syntax, so adding or reordering placeholders
 * changes what every caller must supply.
 */
package com.mitebex.apex.services;

/**
 * Implementing the foundation interface lets these constants be passed wherever that type is
 * expected, with each constant's text read through getLogMessage.
 */
public enum LogMessages implements com.mitebex.foundation.log.LogMessages {

    /**
     * Takes one argument, the notification ID, in slot {0}; constants whose text has no braces
     * take no arguments.
     */
    FAILED_TO_CREATE_PHONE_JOB("Failed to create Phone Job for notification ID: {0}"),
    DAO_ROLE_NOT_INI("RoleDAO was not initialized"),
    DAO_PERM_NOT_INI("PermissionDAO was not initialized"),
    DAO_AGRP_NOT_INI("AdministrativeGroupDAO was not initialized"),
    DAO_REC_NOT_INI("RecipientDAO was not initialized"),
    CLUSTER_NULL_REMOVE("Can't remove a NULL Cluster"),
    CONT_NO_PERSON("Can not find the person for contact session"),
    CONT_NO_DEVICE("Can not find the device for contact session"),
    CONT_NO_DETYPE("Invalid device type for contact session"),
    CONT_ALREADY_EXISTS_FOR_PERSON("A contact session already exists for the person."),
    INVALID_DETYPE("Cannot create device of type NULL"),
    UNKNOWN_DETYPE("Cannot create device of type {0}"),
    INVALID_TEAM_DEL("Cannot delete a NULL team"),
    INVALID_PER_SECH("Cannot look for a NULL Person"),
    INVALID_LIST_PER("Cannot use NULL list of Person IDs"),
    INVALID_ADD("Nothing to add or update"),
    INVALID_TYPE("No such type for adding a DateRule to Schedule. Valid values are INCLUDE and EXCLUDE."),
    INVALID_INPUT("The input is unreadable."),
    /**
     * These four license messages each take the license code as {0}, placed after the >> marker,
     * and differ only in the reason given.
     */
    INVALID_LIC_FILE("License file is unusable. The following license code was previously uploaded. >> {0}"),
    INVALID_LIC_CODE("License code is unusable. The following license code was previously uploaded. >> {0}"),
    INVALID_LIC_FILE_1("License file is unusable. The following license code is invalid. >> {0}"),
    INVALID_LIC_FILE_2("License file is unusable. The following license code is valid, however it is not supported by this version of TelviRo. >> {0}"),
    INVALID_SEAR_COUNTRY("Cannot search for country in a NULL list"),
    INVALID_SEAR_WS_REQUEST("Cannot search for webservice request in a NULL set"),
    INVALID_SEAR_LAN("Cannot search for language in a NULL list"),
    INVALID_SEAR_TIMEZONE("Cannot search for timezone in a NULL list"),
    NO_RES("No valid source notification was found for id: {0}"),
    INVALID_SCRIPT_SET("Notification had been activated already. The presentation script cannot be set after a notification has been activated."),
    INVALID_SCRIPT_SET_1("Notification had been activated already. The response script cannot be set after a notification has been activated."),
    INVALID_CONT_SET("Generic content must be set before device specific content can be set."),
    INVALID_PERF_NOTF("performNotification has already been called for this notification."),
    INVALID_CMP_ORG("Can't compare a NULL Organization"),
    /**
     * Each removal message names the domain in {0} and uses an embedded line break plus
     * indentation, so the advice prints on its own line.
     */
    INVALID_RMOV_ED("Subscription Domains exist in Domain {0}.\n  Please remove the Subscription Domains before removing the Event Domain"),
    INVALID_RMOV_MD("Message Domains exist in Domain {0}.\n  Please remove the Message Domains before removing the Event Domain"),
    INVALID_RMOV_CR("Custom Messaging Panels exist in Domain {0}.\n  Please remove the Custom Messaging Panels before removing the Event Domain"),
    INVALID_RMOV_PR("Phone Recordings exist in Domain {0}.\n  Please remove the Phone Recordings before removing the Event Domain"),
    INVALID_RMOV_EV("Active Events exist in Domain {0}.\n  Events must be completed or terminated before removing the Event Domain"),
    INVALID_LOGIN_PERSIS("Phone Recordings exist in Domain {0}.\n  Please remove the Phone Recordings before removing the Event Domain"),
    INVALID_PHONE_LOGIN("Phone login already exists."),
    INVALID_WEB_LOGIN("Web login already exists."),
    INVALID_PROTOCOL("Cannot create Provider for NULL protocol"),
    INVALID_PRO_TYPE("Unknown or unsupported protocol type {0}"),
    INVALID_PRO_PULL("Cannot pull Protocol Provider from a NULL set or with a NULL ID"),
    EMPTY_COMPANY_NAME("In an MSP system, a non-empty (after trimming leading/trailing whitespace), company name must be specified."),
    UNRECOGNIZED_COMPANY("Company {0} is not a recognized company in this MSP system."),
    NOT_DEFAULT_COMPANY("Company {0} is not valid because it is not the default company in this non-MSP system."),
    /**
     * Takes two arguments: the company in {0} and its state in {1}.
     */
    COMPANY_INACTIVE("Company {0} is not valid because its state is {1}.  Valid companies cannot have state ASSIGNED, MAINTENANCE, or TERMINATED."),

    /**
     * Under MessageFormat rules the number style 0 prints the IDs with no grouping separators, so
     * 1234567 appears as 1234567 rather than 1,234,567. The END message uses plain {0} and {1},
     * which format a number with the locale's default grouping.
     */
    NOTIFICATION_PROCESSING_BEGIN("BEGIN processing notification {0, number, 0} for notification event: {1,number,0}"),
    NOTIFICATION_PROCESSING_END("END processing notification {0} for event: {1}"),
    RECIPIENTS("Recipients: {0}"),
    RECIPIENT_NOT_FOUND("Could not find recipient {0}; ignoring this recipient."),
    UNABLE_TO_RETRIEVE_NOTIFICATION("Unable to retrieve notification : {0}; event id : {1} "),
    MISSING_TARGET_NOTIFICATION("Notification Event : {0} is missing a target notification "),
    OPTIMIZE_NOTIFICATIONS("Optimize notifications."),
    ORGNIZATION_NULL("No organization in search criteria. Members are ignored"),
    INVALID_ARGUMENTS("Invalid Arguments: {0}"),

    INVALID_HOLIDAY_SOURCE("Unrecognized source for holiday, not custom or standard"),

    //Validation Device
    VALIDATION_MESSAGE_SUBJECT("Device Test Validation Code"),
    /**
     * The literals are joined into one pattern with embedded line breaks. {0} is the device and
     * {1} the numeric code, printed without grouping, so a code of 4821 reads 4821, not 4,821.
     */
    VALIDATION_MESSAGE_CONTENT("Your device Validation Code for device {0} is {1,number,0}." +
                                "  To validate this device either:\n" +
                                "   -Respond to the message with VALIDATE.\n" +
                                "   -Enter your validation code into the TelviRo Web Interface.\n"),
    /**
     * Shorter form of the validation text, taking the same two arguments in the same order.
     */
    VALIDATION_MESSAGE_ABBREVIATED("Your validation code for {0} is {1,number,0}"),

    PROCESS_CONTACT_SESSION("Creating contact job for: {0}"),
    CREATING_NOTIFICATION_JOB_IDS("Creating notification job for: {0}"),
    
    CREATING_QUERY_JOB_IDS("Creating query job for: {0}"),

    CREATING_QUERY_RESPONSE_JOB_ID("Creating query response for: {0}"),

    LOOKING_FOR_LIVE_NOTIFICATION("Looking for live notification job for node {1}, protocol {2}"),
    NO_LIVENOTIFICATION_FOUND("There is no live notification found for cluster: {0}, node {1}, protocol {2}"),
    /**
     * Puts the count of live notifications first as {0}, so cluster, node and protocol move to {1}
     * through {3}. NO_LIVENOTIFICATION_FOUND and NEW_JOB_CREATED take cluster as {0} instead.
     */
    FOUND_LIVENOTIFICATION("Found {0} live notification for cluster: {1}, node {2}, protocol {3}"),
    NEW_JOB_CREATED("New job for cluster: {0}, node {1}, protocol {2} created"),

    DELETE_EXPIRED_ALIAS("Delete old URL alias"),
    
    REPLACEMENT_CIRCULAR_REFERENCE("A circular reference encountered during temporary replacement of recipient: {0}"),

    UNHANDLED_EXCEPTION("Exception: {0}"),

    INCIDENT_NOT_EXIST("The incident {0} does not exist. Cannot delete it."),
    /**
     * The semicolon after the last constant ends the constant list so the field and methods can
     * follow.
     */
    EVENT_NOT_EXIST("The event {0} does not exist. Cannot delete it.")
    
    ; // End of enum block

    /**
     * Holds the constant's pattern; it is set once in the constructor and only read afterwards,
     * since the setter is private.
     */
    private String logMessage;

    /**
     * Constructor
     */
    private LogMessages(String logMessage) {
        // Enum constructors run once per constant when the enum class initializes, so every
        // constant's text is fixed from then on.
        setLogMessage(logMessage);
    }

    /**
     * Returns the raw pattern with placeholders unfilled; substituting arguments is left to the
     * caller.
     */
    public String getLogMessage() {
        return logMessage;
    }

    /**
     * @param logMessage The logMessage to set.
     */
    private void setLogMessage(String logMessage) {
        this.logMessage = logMessage;
    }
}
