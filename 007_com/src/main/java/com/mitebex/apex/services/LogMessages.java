/*
 * Collects the log and error message texts used by the service layer, one enum constant per
 * message, each meeting the shared foundation log interface by returning its pattern from
 * getLogMessage. Placeholders follow java.text.MessageFormat syntax such as {0} or {1,number,0},
 * except for INTEGRATION_IMPORT_VERSION, which is a %s pattern for String.format. The constants
 * are grouped by concern: data access setup, contact sessions, devices, licensing, domains,
 * notifications and jobs, validation codes, SMS gateway callbacks, user import, integration import
 * and billing.
 */
package com.mitebex.apex.services;

/**
 * Log messages for Services
 */
public enum LogMessages implements com.mitebex.foundation.log.LogMessages {

    /**
     * {0} has no number format, so if a numeric id is passed to MessageFormat its digits are
     * grouped by locale, for example 12345 becomes 12,345 in an English locale.
     */
    FAILED_TO_CREATE_PHONE_JOB("Failed to create Phone Job for notification ID: {0}"), 
    
    /**
     * Each of these four names the data access object that was never set, and none takes an
     * argument.
     */
    DAO_ROLE_NOT_INI("RoleDAO was not initialized"), 
    DAO_PERM_NOT_INI("PermissionDAO was not initialized"), 
    DAO_AGRP_NOT_INI("AdministrativeGroupDAO was not initialized"), 
    DAO_REC_NOT_INI("RecipientDAO was not initialized"), 
    CLUSTER_NULL_REMOVE("Can't remove a NULL Cluster"), 
    
    /**
     * Contact session failures: person, device and device type each get their own text, and
     * CONT_ALREADY_EXISTS_FOR_PERSON covers a second session for the same person.
     */
    CONT_NO_PERSON("Can not find the person for contact session"), 
    CONT_NO_DEVICE("Can not find the device for contact session"), 
    CONT_NO_DETYPE("Invalid device type for contact session"),
    CONT_ALREADY_EXISTS_FOR_PERSON("A contact session already exists for the person."),
    
    /**
     * INVALID_DETYPE covers a null device type, while UNKNOWN_DETYPE puts a non-null but
     * unsupported type in {0}.
     */
    INVALID_DETYPE("Cannot create device of type NULL"), 
    UNKNOWN_DETYPE("Cannot create device of type {0}"), 
    
    INVALID_TEAM_DEL("Cannot delete a NULL team"), 
    INVALID_PER_SECH("Cannot look for a NULL Person"), 
    INVALID_LIST_PER("Cannot use NULL list of Person IDs"), 
    
    INVALID_ADD("Nothing to add or update"), 
    /**
     * The text names INCLUDE and EXCLUDE as the only accepted values for attaching a DateRule to a
     * Schedule.
     */
    INVALID_TYPE("No such type for adding a DateRule to Schedule. Valid values are INCLUDE and EXCLUDE."), 
    
    INVALID_INPUT("The input is unreadable."), 
    
    /**
     * The four licence messages share a prefix and append the offending code after >>; the _1 and
     * _2 variants tell an invalid code apart from a valid but unsupported one.
     */
    INVALID_LIC_FILE("License file is unusable. The following license code was previously uploaded. >> {0}"), 
    INVALID_LIC_CODE("License code is unusable. The following license code was previously uploaded. >> {0}"), 
    INVALID_LIC_FILE_1("License file is unusable. The following license code is invalid. >> {0}"), 
    INVALID_LIC_FILE_2("License file is unusable. The following license code is valid, however it is not supported by this version of Relaymark. >> {0}"), 
    
    INVALID_SEAR_COUNTRY("Cannot search for country in a NULL list"), 
    INVALID_SEAR_WS_REQUEST("Cannot search for webservice request in a NULL set"), 
    INVALID_SEAR_LAN("Cannot search for language in a NULL list"), 
    INVALID_SEAR_TIMEZONE("Cannot search for timezone in a NULL list"), 
    
    NO_RES("No valid source notification was found for id: {0}"), 
    /**
     * INVALID_SCRIPT_SET and its _1 variant differ only in naming the presentation or the response
     * script, and both apply once a notification has been activated.
     */
    INVALID_SCRIPT_SET("Notification had been activated already. The presentation script cannot be set after a notification has been activated."), 
    INVALID_SCRIPT_SET_1("Notification had been activated already. The response script cannot be set after a notification has been activated."), 
    INVALID_CONT_SET("Generic content must be set before device specific content can be set."), 
    INVALID_PERF_NOTF("performNotification has already been called for this notification."), 
    
    INVALID_CMP_ORG("Can't compare a NULL Organization"), 
    /**
     * Event Domain removal messages take the domain in {0}, and the embedded \n moves the remedy
     * to a second, indented line.
     */
    INVALID_RMOV_ED("Subscription Domains exist in Domain {0}.\n  Please remove the Subscription Domains before removing the Event Domain"), 
    INVALID_RMOV_MD("Message Domains exist in Domain {0}.\n  Please remove the Message Domains before removing the Event Domain"), 
    INVALID_RMOV_CR("Custom Messaging Panels exist in Domain {0}.\n  Please remove the Custom Messaging Panels before removing the Event Domain"), 
    INVALID_RMOV_PR("Phone Recordings exist in Domain {0}.\n  Please remove the Phone Recordings before removing the Event Domain"), 
    INVALID_LOGIN_PERSIS("Phone Recordings exist in Domain {0}.\n  Please remove the Phone Recordings before removing the Event Domain"), 
    
    INVALID_PHONE_LOGIN("Phone login already exists."), 
    INVALID_WEB_LOGIN("Web login already exists."), 
    
    INVALID_PROTOCOL("Cannot create Provider for NULL protocol"), 
    INVALID_PRO_TYPE("Unknown or unsupported protocol type {0}"), 
    /**
     * One message serves both a null provider set and a null id.
     */
    INVALID_PRO_PULL("Cannot pull Protocol Provider from a NULL set or with a NULL ID"),
    
    /**
     * Company validation covers an empty name in an MSP system, an unknown company, a non-default
     * company outside MSP, and a company in a disallowed state.
     */
    EMPTY_COMPANY_NAME("In an MSP system, a non-empty (after trimming leading/trailing whitespace), company name must be specified."), 
    UNRECOGNIZED_COMPANY("Company {0} is not a recognized company in this MSP system."), 
    NOT_DEFAULT_COMPANY("Company {0} is not valid because it is not the default company in this non-MSP system."), 
    /**
     * {1} is the company state, and the text lists ASSIGNED, MAINTENANCE and TERMINATED as the
     * states that make a company invalid.
     */
    COMPANY_INACTIVE("Company {0} is not valid because its state is {1}.  Valid companies cannot have state ASSIGNED, MAINTENANCE, or TERMINATED."),

    /**
     * The event id in {1,number,0} prints without grouping, for example 2500 rather than 2,500;
     * the END message below uses plain placeholders, which apply the locale's default number
     * format to numeric arguments.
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
    
    VALIDATION_MESSAGE_SUBJECT("Device Test Validation Code"),
    /**
     * {1,number,0} keeps the validation code ungrouped, for example 482913 rather than 482,913;
     * the string is joined across lines, and its \n breaks put one instruction on each line.
     */
    VALIDATION_MESSAGE_CONTENT("Your device Validation Code for device {0} is {1,number,0}.  To validate this device either:\n" +
    		"   -Respond to the message with VALIDATE.\n" +
    		"   -Enter your validation code into the Relaymark Web Interface.\n"),
    /**
     * Short form of the validation text with the same two arguments: the device in {0} and the
     * code in {1}.
     */
    VALIDATION_MESSAGE_ABBREVIATED("Your validation code for {0} is {1,number,0}"),
    
    PROCESS_CONTACT_SESSION("Creating contact job for: {0}"),
    CREATING_NOTIFICATION_JOB_IDS("Creating notification job for: {0}"),
    CREATING_QUERY_JOB_IDS("Creating query job for: {0}"),
    CREATING_QUERY_RESPONSE_JOB_ID("Creating query response for: {0}"),
    /**
     * Only indices {1} and {2} appear, so a formatter fills node and protocol from the second and
     * third arguments and does not print the first.
     */
    LOOKING_FOR_LIVE_NOTIFICATION("Looking for live notification job for node {1}, protocol {2}"),
    NO_LIVENOTIFICATION_FOUND("There is no live notification found for cluster: {0}, node {1}, protocol {2}"),
    /**
     * Takes four arguments: the count of live notifications found, then cluster, node and
     * protocol.
     */
    FOUND_LIVENOTIFICATION("Found {0} live notification for cluster: {1}, node {2}, protocol {3}"),
    NEW_JOB_CREATED("New job for cluster: {0}, node {1}, protocol {2} created"),

    /* SMS gateway callbacks */
    CLICKATELL_CALLBACK_RECEIVED("SMS gateway callback received: {0}"),
    /**
     * In the error text, {0} is wrapped in literal double quotes; the two-way reply message puts
     * the reply text in {1}.
     */
    CLICKATELL_DELIVERED("SMS gateway reports notification {0} delivered"),
    CLICKATELL_ERROR_REPORTED("SMS gateway reports error \"{0}\" for notification {1}"),
    CLICKATELL_TWO_WAY_MSG_RECEIVED("SMS gateway reply received for {0}: {1}"),

    /* User import: the files */
    FAILED_TO_CREATE_UPLOAD_FOLDER("Failed to create the upload folder {0}"),
    /**
     * Import file checks: the file cannot be read, is not a ZIP archive, or does not hold exactly
     * one file with the name given in {1}.
     */
    JOB_FILE_NOT_ACCESSIBLE("The import file {0} cannot be read"),
    JOB_FILE_NOT_ZIPPED("The import file {0} is not a valid ZIP archive"),
    JOB_FILE_INVALID_CONTENTS("The import file {0} must contain a single file called {1}"),
    JOB_EXCEEDS_MAX_LINES("The import file exceeds the maximum of {0} lines"),
    INVALID_IMPORT_JOB_VERSION("The version of the import file is missing or not supported"),

    /* User import: the job */
    VALIDATE_IMPORT_DATA_JOB_BEGIN("Validating import job {0} (id {1}) started at {2}"),
    /**
     * Takes four arguments: job name, id, end time and elapsed seconds, one more than the BEGIN
     * message above.
     */
    VALIDATE_IMPORT_DATA_JOB_END("Validating import job {0} (id {1}) ended at {2} after {3} seconds"),
    UNKNOWN_HEADER_TYPE("Unknown header type {0} in import job {1}"),
    /**
     * Row messages take the row number, job name and job id in that order, and ROW_SUP adds the
     * supervisors in {3}.
     */
    IMPORT_JOB_PROCESSING_ROW("Processing row {0} of import job {1} (id {2})"),
    IMPORT_JOB_PROCESSING_ERR("Error processing row {0} of import job {1} (id {2})"),
    IMPORT_JOB_PROCESSING_ROW_SUP("Processing supervisors of row {0} of import job {1} (id {2}): {3}"),
    IMPORT_JOB_PROCESSING_ERR_SUP("Error processing supervisors of row {0} of import job {1} (id {2})"),
    IMPORT_JOB_PROCESSED("Import job {0} (id {1}) processed"),
    /**
     * The missing device name and user service provider messages append row, job and id after the
     * device in {0}, while the ERROR_ variant two lines down carries only the device.
     */
    IMPORT_JOB_PROCESSING_MISSING_DEVICE_NAME("No device name {0} exists for row {1} of import job {2} (id {3})"),
    IMPORT_JOB_PROCESSING_MISSING_USER_SERVICE_PROVIDER("No user service provider is set up for device {0} (row {1} of import job {2}, id {3})"),
    IMPORT_JOB_PROCESSING_ERROR_MISSING_USER_SERVICE_PROVIDER("No user service provider is set up for device {0}"),
    IMPORT_JOB_ADD_ROLE_SUP("Adding supervisor role {0} to {1}"),
    IMPORT_JOB_NOT_DELETABLE("Import job {0} (id {1}) cannot be deleted in state {2}"),
    IMPORT_JOB_CONTENT_DELETE_ERROR("Failed to delete the contents ({0}) of import job {1} (id {2})"),
    PROCESS_IMPORT_DATA_ERROR_USER_QUOTA_EXCEEDED("The import would exceed the number of users the license allows"),

    /* User import: the headers */
    IMPORT_JOB_MISSING_HEADER("The required header {0} is missing in column {1}"),
    /**
     * Column-level header checks: an empty header names its column in {0}, and a duplicated header
     * names both columns in {0} and {1}.
     */
    IMPORT_JOB_EMPTY_HEADER("The header of column {0} is empty"),
    IMPORT_JOB_DUPLICATED_HEADER("Columns {0} and {1} have the same header"),
    IMPORT_JOB_CANNOT_OVERRIDE_STATIC_HEADER("The header {0} is reserved and cannot name a device or custom field"),
    IMPORT_JOB_INVALID_DEVICE_TYPE("Devices of type {0} cannot be imported"),
    IMPORT_JOB_CANNOT_ADD_DIVIDER("A divider cannot be imported"),
    IMPORT_JOB_HEADER_DEVICE_NOT_EXISTENT("The header of column {0} names no device or custom field"),

    /* User import: the rows */
    IMPORT_JOB_TOO_MANY_VALUES_IN_ROW("The row has {0} values, but the header has {1} columns"),
    /**
     * TOO_MANY_VALUES_IN_ROW above compares the row's value count in {0} with the header's column
     * count in {1}.
     */
    IMPORT_JOB_NEED_OPERATION_AND_USERID("Each row needs an operation and a user id"),
    IMPORT_JOB_INVALID_OPERATION("Unknown operation"),
    IMPORT_JOB_USERNAME_DUPLICATED("The user id {0} appears more than once in the file"),
    IMPORT_JOB_WEB_LOGIN_DUPLICATED("The web login {0} belongs to another user"),
    IMPORT_JOB_V_1_1_NO_NEW_USERS("Files of version 1.1 cannot add users"),
    IMPORT_JOB_NEW_USER_MUST_HAVE_ROLE("A new user needs a role"),
    IMPORT_JOB_MISSING_EMAIL("An email address is required"),
    IMPORT_JOB_MISSING_VALUE("A value is required"),
    IMPORT_JOB_MISSING_CUSTOM_VALUE("A value is required for this custom field"),
    IMPORT_JOB_INVALID_BOOLEAN("The value must be true or false"),
    IMPORT_JOB_INVALID_LIST_ITEM("The value is not one of the allowed values"),
    /**
     * Range messages take the lower and upper bounds in {0} and {1}, so bounds 1 and 50 give "The
     * value must be 1 to 50 characters long".
     */
    IMPORT_JOB_INVALID_STRING_LENGTH("The value must be {0} to {1} characters long"),
    IMPORT_JOB_INVALID_INTEGER("The value must be a whole number"),
    IMPORT_JOB_OUT_OF_RANGE_INTEGER("The value must be a whole number from {0} to {1}"),
    IMPORT_JOB_INVALID_FLOAT("The value must be a number"),
    IMPORT_JOB_OUT_OF_RANGE_FLOAT("The value must be a number from {0} to {1}"),
    /**
     * Length limits take only the maximum in {0}, with separate texts for passwords, role lists
     * and other values.
     */
    IMPORT_JOB_PASSWORD_TOO_LONG("The password must not be longer than {0} characters"),
    IMPORT_JOB_ROLE_VALUE_TOO_LONG("The roles must not be longer than {0} characters"),
    IMPORT_JOB_VALUE_TOO_LONG("The value must not be longer than {0} characters"),
    /**
     * The delete guards protect the last default device, the last super administrator, the last
     * company administrator and a group's last supervisor.
     */
    IMPORT_JOB_CANNOT_REMOVE_LAST_DEFAULT("The last default device of the user cannot be removed"),
    IMPORT_JOB_DELETE_INEXISTENT_USER("The user to delete does not exist"),
    IMPORT_JOB_DELETE_LAST_SUPER_ADMIN("The last super administrator cannot be deleted"),
    IMPORT_JOB_DELETE_LAST_COMPANY_ADMIN("The last company administrator cannot be deleted"),
    IMPORT_JOB_DELETE_LAST_SUPERVISOR_FOR_GROUP("The last supervisor of a group cannot be deleted"),
    IMPORT_JOB_MISSING_LANGUAGE("A language is required"),
    IMPORT_JOB_INVALID_LANGUAGE("The language {0} does not exist"),
    IMPORT_JOB_MISSING_ROLE("A role is required"),
    IMPORT_JOB_ROLE_DOES_NOT_EXIST("The role {0} does not exist"),
    IMPORT_JOB_CANNOT_ADD_RESTRICTED_ROLE("The role {0} cannot be assigned by an import"),
    IMPORT_JOB_UNAUTH_ASSIGN_ROLE("You are not allowed to assign the role {0}"),
    IMPORT_JOB_UNAUTH_REMOVE_ROLE("You are not allowed to remove the role {0}"),
    IMPORT_JOB_MISSING_SITE("A site is required"),
    IMPORT_JOB_SITE_DOES_NOT_EXIST("The site {0} does not exist"),
    IMPORT_JOB_MISSING_TIMEZONE("A time zone is required"),
    IMPORT_JOB_INVALID_TIMEZONE("The time zone {0} does not exist"),
    /**
     * {0} and {1} are two parts of the fallback supervisor's name, printed side by side with a
     * space between them.
     */
    IMPORT_JOB_DEFAULTING_SUPERVISOR("No supervisor given; {0} {1} becomes the supervisor"),
    /**
     * Singular and plural pairs follow: MISSING_SUPERVISOR/S and DELETED_SUPERVISOR/S take either
     * one name or a list in {0}.
     */
    IMPORT_JOB_MISSING_SUPERVISOR("The supervisor {0} does not exist"),
    IMPORT_JOB_MISSING_SUPERVISORS("The supervisors {0} do not exist"),
    IMPORT_JOB_DELETED_SUPERVISOR("The supervisor {0} is deleted by this import"),
    IMPORT_JOB_DELETED_SUPERVISORS("The supervisors {0} are deleted by this import"),
    IMPORT_JOB_SELF_SUPERVISE("A user cannot supervise themselves: {0}"),

    /* User import: the devices */
    IMPORT_JOB_INVALID_EMAIL("The email address is not valid"),
    IMPORT_JOB_INVALID_COUNTRY("The country code is not valid"),
    IMPORT_JOB_INVALID_PHONE("The phone number is not valid"),
    IMPORT_JOB_INVALID_PHONE_EXT("The phone extension is not valid"),
    IMPORT_JOB_INVALID_SMS("The SMS number is not valid"),
    /**
     * Stricter SMS variant whose text requires the country code to be part of the number.
     */
    IMPORT_JOB_INVALID_SMS_LEGACY_MODE("The SMS number is not valid; it must include the country code"),
    IMPORT_JOB_INVALID_FAX("The fax number is not valid"),
    IMPORT_JOB_INVALID_NUMERIC_PAGER("The numeric pager number is not valid"),
    IMPORT_JOB_INVALID_TEXT_PAGER("The text pager address is not valid"),
    IMPORT_JOB_INVALID_TEXT_PAGER_PROVIDER("The text pager provider {0} does not exist"),

    /* Integration import; INTEGRATION_IMPORT_VERSION is a String.format pattern */
    INTEGRATION_IMPORT_VERSION("Importing an integration of format version %s"),
    /**
     * Unlike INTEGRATION_IMPORT_VERSION above, which uses %s, this message uses {0}, so the two
     * need different formatters.
     */
    INTEGRATION_IMPORT_VERSION_NOT_SUPPORTED("The integration format version {0} is not supported"),
    FAILURE_IMPORTING_INTEGRATION("Failed to import the integration"),

    /* Billing data */
    PROCESS_BILLING_MSP_NOT_INSTALLED("Billing data is processed only with a SaaS or PaaS license"),
    PROCESS_BILLING_DATA_BATCH_START("Processing billing data started"),
    PROCESS_BILLING_DATA_BATCH_END("Processing billing data ended: {0} rows inserted"),

    INVALID_TEAM_ID("Cannot work with a NULL team ID"),
    DELETE_EVENT("Deleting event ID: {0}"),
    EVENT_ALREADY_TERMINATED("Event ID: {0} is already terminated with status {1}"),
    
    /**
     * Three constants share one line, and the semicolon after UNHANDLED_EXCEPTION closes the
     * constant list, so new messages must be added before it.
     */
    DELETE_EXPIRED_ALIAS("Delete old URL alias"), REPLACEMENT_CIRCULAR_REFERENCE("A circular reference encountered during temporary replacement of recipient: {0}"), UNHANDLED_EXCEPTION("Exception: {0}");

    /**
     * Set only by the constructor through the private setter, so each constant keeps the text it
     * was declared with.
     */
    private String logMessage;

    /** Left false; tested by obfuscated branches of the callers. */
    public static boolean z;

    /**
     * Runs once for each constant while the enum class is initialized, in declaration order.
     */
    LogMessages(String logMessage) {
        setLogMessage(logMessage);
    }

    /**
     * Returns the raw pattern with its placeholders unfilled; the caller supplies the arguments.
     */
    public String getLogMessage() {
        return logMessage;
    }

    private void setLogMessage(String logMessage) {
        this.logMessage = logMessage;
    }
}
