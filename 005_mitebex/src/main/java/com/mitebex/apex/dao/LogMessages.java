/*
 * Holds the fixed log and error message texts of the data-access layer as enum constants. Each
 * constant carries one template string, set once by the private constructor and read back through
 * getLogMessage(). Templates with {0} or {1} markers follow the indexed-placeholder pattern of
 * java.text.MessageFormat, so callers must supply arguments in that index order. Templates without
 * markers are complete sentences. Many constants report a null or empty argument passed to a
 * persist, remove, merge, attach or query operation; the rest report lookup outcomes, counts and
 * script-object activity.
 */
package com.mitebex.apex.dao;

/**
 * Log messages of the dao module and the sub packages it holds.
 * 
 */
public enum LogMessages implements com.mitebex.foundation.log.LogMessages {

    /**
     * Has no placeholder, so the unsupported database type itself is not part of the text.
     * Declaration order fixes ordinal() and the order of values(), so inserting a constant here
     * shifts the ordinal of every later constant.
     */
    DISPATCH_DB_TYPE_FAILURE("Unsupported Database Found during Dispatching"),
    /**
     * {0} is the only marker and is filled with the first formatting argument, here the failure
     * detail.
     */
    DISPATCH_QUERY_FAILURE("Call to dispatch query failed: {0}"),
    /**
     * {0} is the number of adopted events; for example, an argument of 5 reads "Adopt 5 orphaned
     * events."
     */
    ADOPT_ORPHANED_EVENTS("Adopt {0} orphaned events."),
    /**
     * Covers both the null case and the empty case in one text, unlike NULL_CRED and EMPTY_CRED
     * further down, which split them.
     */
    INVALID_CRI("Can't use NULL or empty Criteria"),
    INVALID_TEAM("Cannot persist a NULL Administrative Team."),
    INVALID_REMOVE_TEAM("Cannot remove a NULL Administrative Team."),
    INVALID_ROLE("Cannot query a NULL Role"),
    INVALID_ROLE_PERSIST("Cannot persist a NULL Role"),
    INVALID_NAME("Can't query a NULL name"),
    INVALID_TEAM_PERMISSION("Cannot remove a NULL Admin Team Permission Grant."),
    INVALID_CLUSTER("Cannot persist a NULL Cluster."),
    INVALID_REMOVE_CLUSTER("Cannot remove NULL Cluster."),
    /**
     * INVALID_REMOVE_CLUSTER_1 and INVALID_REMOVE_CLUSTER_2 tell apart a cluster still tied to
     * sites from one still tied to nodes; the numeric suffixes are only part of the constant
     * names.
     */
    INVALID_REMOVE_CLUSTER_1("Cannot remove cluster with assoicated sites."),
    INVALID_REMOVE_CLUSTER_2("Cannot remove cluster with assoicated nodes."),
    INVALID_MERGE_CLUSTER("Cannot merge a NULL Cluster into this Hibernate Session."),
    INVALID_CLUSTER_NAME("Cannot query a NULL cluster name."),
    INVALID_CLUSTER_ID("Cannot query a NULL cluster ID."),
    INVALID_COMMODITY("Cannot save or update null commodity"),
    INVALID_PARAM("Cannot persist a null Qualified Configuration Parameter"),
    INVALID_PARAM_DELETE("Cannot delete a null Qualified Configuration Parameter."),
    INVALID_PERSON("Cannot query on a NULL Person"),
    INVALID_CUSTOM_PANEL("Cannot work with a NULL Custom Messaging Panel."),
    INVALID_CUSTOM_PANEL_REMOVE("Cannot remove a NULL Messaging Panel."),
    INVALID_EXTERNAL_PROPERTY_SET("Cannot save or update a NULL External Property Set."),
    INVALID_CUSTOM_ID("Cannot work with a NULL Custom Messaging Panel ID."),
    INVALID_COMPANY("Cannot query a NULL company."),
    INVALID_COMPANY_ID("Cannot query a NULL company ID."),
    INVALID_ATTRIBUTE("Cannot query a NULL custom attribute ID."),
    INVALID_CUSTOM_MESSAGING_PANEL_ID("Cannot query a NULL custom messaging panel ID."),
    INVALID_CUSTOM_PAGE("Cannot attach a NULL Custom Page."),
    INVALID_CUSTOM_PAGE_PERSIST("Cannot persist a NULL Custom Page."),
    INVALID_DATE_RULE("Cannot persist NULL Date Rule."),
    INVALID_HOLIDAY("Cannot persist NULL Holiday."),
    INVALID_HOLIDAY_REMOVE("Cannot remove a NULL Holiday."),
    INVALID_CUST_HOLIDAY("Cannot query a NULL custom holiday ID."),
    INVALID_COUNT_HOLIDAY("Cannot query a NULL country ID."),
    INVALID_HOLIDAY_NAME("Cannot query a NULL custom holiday name."),
    INVALID_DEVICE_TYPE("Cannot query for NULL Device Type or Organization."),
    INVALID_DEVICE_OWNER("Cannot query on a null owner or test status."),
    INVALID_DEVICE("Cannot save or update null Device."),
    /**
     * This constant and INVALID_DEVICE_TYPE_STR both take the unresolved device type in {0}, one
     * as an id and one as a name. For example, an id of 7 reads "cannot find device type for id :
     * 7".
     */
    INVALID_DEVICE_TYPE_ID("cannot find device type for id : {0}"),
    INVALID_DEVICE_TYPE_STR("No such device type {0}"),
    INVALID_DEVICE_QUERY("Cannot query null Device."),
    INVALID_REMOVE_DEVICE("Cannot remove a NULL Device."),
    /**
     * INVALID_EMSG and INVALID_PERSIS_EMSG carry identical text, so the logged line alone does not
     * show which constant produced it, although they remain distinct enum values.
     */
    INVALID_EMSG("Cannot persist a NULL EnhancedMessage."),
    INVALID_ORG_DOM("Cannot query using a NULL Organization or Message Domain Name."),
    INVALID_EMSG_PER("Cannot query for Enhanced Messages against a NULL Person."),
    INVALID_PERSIS_EMSG("Cannot persist a NULL EnhancedMessage."),
    INVALID_EMSG_ATT("Cannot attach a NULL EnhancedMessageRecipient."),
    INVALID_EVENT("Cannot persist a null event."),
    INVALID_EVENT_DOMAIN_NAME("Cannot query a NULL event domain."),
    INVALID_GROUP("Cannot persist a null group."),
    INVALID_GROUP_VA("Cannot persist a null Group Vacation."),
    INVALID_GROUP_REMOVE("Cannot remove a NULL Group."),
    INVALID_COVERAGE_ID("Cannot query a NULL coverage ID."),
    INVALID_SCH_ID("Cannot query a NULL schedule ID."),
    INVALID_TARGET_NAME("Cannot query a NULL target Name."),
    INVALID_TARGET_SUPVISOR("Cannot query on a NULL Supervisor."),
    INVALID_NOTI_RECIP("Cannot query for Notifications for a NULL Recipient."),
    INVALID_COUNTRY_CODE("Cannot query on a NULL country code."),
    INVALID_COUNTRY_NAME("Cannot query on a NULL country name."),
    INVALID_LANGUAGE_NAME("Cannot query on a NULL language name."),
    INVALID_LANGUAGE("Cannot query on a NULL language."),
    INVALID_TIMEZONE_NAME("Cannot query on a NULL timezone name."),
    INVALID_TIMEZONE("Cannot query on a NULL timezone."),
    INVALID_MSG_DOMAIN("Cannot persist a NULL Message Domain."),
    INVALID_NODE("Cannot persist a NULL Node."),
    INVALID_NODE_ID("Cannot persist a NULL Node ID."),
    INVALID_NODE_REMOVE("Cannot remove NULL Node."),
    INVALID_ORG("Cannot query on a NULL Organization"),
    INVALID_ORG_LDAP("Cannot query on a NULL LDAP Server"),
    INVALID_ORG_ATT("Cannot attach a NULL Organization."),
    INVALID_ORG_PERSIST("Cannot persist a NULL Organization."),
    /**
     * {0} is the organization that could not be found; this reports a failed lookup rather than a
     * null argument.
     */
    INVALID_ORG_NOT_FOUND("Organization not found: {0}"),
    INVALID_ORG_REMOVE("Cannot remove a NULL Organization"),
    INVALID_ORG_MERGE("Cannot merge a NULL Organization into this Hibernate Session"),
    INVALID_ORG_ROLE("Cannot query using a NULL Organization or Role Name"),
    /**
     * Same wording as INVALID_ORG_DOM except for the trailing period, so either constant yields
     * nearly the same log line.
     */
    INVALID_ORG_DMOMAIN("Cannot query using a NULL Organization or Message Domain Name"),
    INVALID_HOLIDAY_MERGE("Cannot merge a NULL holiday into this Hibernate Session"),
    INVALID_TIMEZONE_MERGE("Cannot merge a NULL timezone into this Hibernate Session"),
    INVALID_LANGU_MERGE("Cannot merge a NULL language into this Hibernate Session"),
    INVALID_PERM_PERSIST("Cannot persist a null Permission"),
    /**
     * Reports a person missing from storage rather than a null argument, despite the INVALID_
     * prefix.
     */
    INVALID_PERS("Person does not exist."),
    INVALID_PERS_PERSIST("Cannot persist a NULL Person."),
    INVALID_PERS_ID("Cannot query a NULL person ID"),
    INVALID_PERS_REMOVE("Cannot remove a NULL person"),
    INVALID_VOCA_PERSIST("Cannot save or update null Global Vacation."),
    INVALID_SSO("Unsupported SSO Authentication."),
    INVALID_SSO_EMPTY("SSO Credentials cannot be empty"),
    INVALID_WEB_LOGIN("Cannot query a NULL webLogin"),
    INVALID_WEB_AUDIT("Cannot save or update a NULL web service audit"),
    INVALID_WEB_SERVICE_USER_ID("Cannot query a NULL Web Service User"),
    INVALID_WEB_SERVICE_USER_PERSIST("Cannot persist a NULL Web Service User."),
    INVALID_WEB_SERVICE_USER_REMOVE("Cannot remove a NULL person"),
    INVALID_PHONE_LOGIN("Cannot query a NULL phone login"),
    INVALID_SITE("Cannot query a NULL Site"),

    /**
     * NULL_CRED and EMPTY_CRED separate a null credential from an empty one; INVALID_SSO_EMPTY
     * gives the SSO-specific wording of the empty case.
     */
    NULL_CRED("Credentials cannot be null"),
    EMPTY_CRED("Credentials cannot be empty"),
    /**
     * NO_RECIPIENTS and MANY_RECIPIENTS cover the two ways a target name can fail to resolve to
     * exactly one recipient: no match, with the name in {0}, or more than one match, with no
     * placeholder.
     */
    NO_RECIPIENTS("Recipient {0} could not be found."),
    MANY_RECIPIENTS("Target name should only resolved to one recipient."),
    INVALID_RECIPIENT("Cannot query on a NULL Recipient."),
    INVALID_SUBSCRIPTION("Cannot query on a NULL collection of Subscriptions"),
    INVALID_SCE_PERSIST("Cannot persist a NULL Scenario."),
    INVALID_SCE_ORG("Cannot query for Scenarios on a NULL Organization"),
    INVALID_SCE_FAST("Cannot attach a NULL FastAccessScenario."),
    INVALID_SCE_REC("Cannot attach a NULL ScenarioRecipient."),
    INVALID_SCE_RES("Cannot attach a NULL ScenarioResponse."),
    INVALID_SCE_USE("Cannot find Fast Access Scenarios for NULL user."),
    INVALID_FSCE_PERSIST("Cannot persist a NULL FastAccessScenario."),
    INVALID_SCE_SCH_PERSIST("Cannot persist a NULL Scenario Schedule."),
    INVALID_SCE_SCH_USE("Cannot find Scenario Schedules for NULL user."),
    INVALID_SCEO_PERSIST("Cannot persist a NULL ScenarioObserver."),
    INVALID_SCE_REC_REMOVE("Cannot remove a NULL recipient from scenarios."),
    INVALID_SCH_PERSIST("Could not save or update null Schedule"),
    INVALID_SCH_GRP_ATT("Unable to attach a NULL Group."),
    /**
     * {0} is the interpreter id for which no script context was found.
     */
    INVALID_SCRIPT_CONT("Cannot find script context with interpreter Id {0}"),
    /**
     * Despite the INVALID_ prefix, this text is a notice that interpreter {0} is being deleted,
     * not a rejection.
     */
    INVALID_SCRIPT_DEL("Delete interpreter {0}"),
    INVALID_SCRIPT_PESIST("Cannot save or update null script context"),
    /**
     * Takes two markers, {0} for the interpreter and {1} for the running script, so arguments must
     * come in that order. For example, interpreter 12 with script main reads "Saving interpreter
     * 12 running script [main]".
     */
    SAVE_SCRIPT("Saving interpreter {0} running script [{1}]"),
    INVALID_SCRIPTO_PERSIST("Cannot save or update null script object"),
    INVALID_SCRIPTO_DEL("Cannot delete null script object"),
    INVALID_SCRIPTO("No ScriptObject was found for {0}"),
    INVALID_SCRIPTO_ID("Cannot query script object without processId"),
    /**
     * DEL_SCRIPTO through CAN_NOT_FIND_OBJ report script-object activity across a cache and the
     * database: deleting, adding, saving, fetching, refreshing and failing to find objects.
     */
    DEL_SCRIPTO("Delete {0}"),
    NO_SCRIPTO("Script object {0} does not exist"),
    ADD_OBJ_2_CACHE("Add script object with ID {0} to cache."),
    /**
     * Ends in a colon and a space with no marker, so the template itself does not fill in the
     * process identity.
     */
    DEL_SCRIPTO_PRO("Delete objects for process: "),
    /**
     * Takes two bracketed values side by side, while DEL_SCRIPTO_PRO_ADONE on the next line takes
     * only the process in {0}.
     */
    DEL_SCRIPTO_PRO_DONE("Delete object [{0}][{1}] is done"),
    DEL_SCRIPTO_PRO_ADONE("Delete objects for process [{0}] is done"),
    SAVE_NUM_SCRIPTO("Saving number of {0} script objects"),
    SAVE_SCRIPTO("Saving script object [{0}]"),
    GET_SCTIP_OBJ("Try to get script object {0} from database."),
    /**
     * {0} and {1} are joined by a colon with no space; for example, 3 and 9 read "3:9".
     */
    REFRESH_SCTIP_CACHED_OBJ("Refresh cached script object {0}:{1} from database."),
    CAN_NOT_FIND_OBJ("Cannot get script object {0}"),
    /**
     * The spaces before the closing quote are part of the logged text.
     */
    INVALID_SA_PERSIST("Cannot save or update null Security Audit   "),
    INVALID_USP_PERSIST("Cannot persist a null OrgUserServiceProvider"),
    INVALID_USP_REMOVE("Unable to remove NULL Protocol Provider."),
    INVALID_USP("Cannot query with a NULL Organization User Service Provider"),
    INVALID_ORG_USP("Cannot query for a NULL Organization or Protocol Provider."),
    INVALID_PSP_PERSIST("Cannot persist a null ProtocolServiceProvider"),
    INVALID_PSP_MERGE("Cannot merge a null ProtocolServiceProvider into this Hibernate Session"),
    INVALID_USP_MERGE("Cannot merge a null user service provider into this Hibernate Session"),
    INVALID_OSP_MERGE("Cannot merge a null orgnization service provider into this Hibernate Session"),
    INVALID_SP_NAME("Cannot query a NULL providerName"),
    INVALID_SP_ID("Cannot query a NULL providerid"),
    INVALID_SITE_DEL("Can not delete a NULL Site"),
    INVALID_SITE_PERSIST("Can not persist a NULL Site"),
    INVALID_SITE_MERGE("Cannot merge a NULL Site into this Hibernate Session."),
    INVALID_SITE_NAME("Cannot query a NULL siteName"),
    INVALID_SITE_ID("Cannot query a NULL siteId"),
    INVALID_SUB_REMOVE("Cannot remove a NULL Subscription Domain"),
    INVALID_SUB_ATTA("Cannot attach a NULL Subscription"),
    INVALID_PER_ATTA("Cannot attach a NULL Predicate"),
    INVALID_SUB_DEL("Cannot delete subscriptions for a NULL Recipient."),
    INVALID_SUB_RES_REMOVE("Cannot remove a NULL recipient from subscriptions."),
    INVALID_SUB_NAME("Cannot query a NULL Subscription Name"),
    INVALID_SUB_ID("Cannot query a NULL Subscription Id"),
    INVALID_TEAM_PERSIST("Cannot save or update null Team"),
    INVALID_TEAM_REMOVE("Cannot remove a NULL Team"),
    INVALID_TEAMT_PERSIST("Cannot persist a NULL Team Template."),
    INVALID_TEAMT_REMOVE("Cannot remove a NULL Team Template"),
    INVALID_REMOVE_DTEAM("Cannot delete a NULL dynamic team."),
    INVALID_CONTACT("Cannot save or update null session"),
    /**
     * {0} is the rejected search type, printed after the >> marker.
     */
    INVALID_SEARCH_TYPE("Unknown or unsupported search type. >> {0}"),
    INVALID_PERM_ROLE_PERSIST("Cannot persist the permission grants of a NULL Role"),
    /**
     * Same text as INVALID_INSTALL_DATE, and INVALID_LICEN_UPDATE matches INVALID_INSTALL_UPDATE,
     * so matching log lines can come from either constant of a pair.
     */
    INVALID_EMPTY_INSTALL_DATE("Cannot use an empty Install date!"),
    INVALID_LICEN_UPDATE("No licenses have been updated."),
    INVALID_LICEN_DEL("Cannot delete a NULL license."),
    INVALID_LICEN_EMPTY("Cannot use an empty License!"),
    INVALID_INSTALL_DATE("Cannot use an empty Install date!"),
    LICEN_EXIST_ALREADY("License exists already."),
    INVALID_INSTALL_UPDATE("No licenses have been updated."),
    INVALID_MSG_DOMAIN_IN("Could not find Message Domain: {0} in database."),
    INVALID_INTR_AGNT_ACSS_CTRL("Cannot save or update null IntegrationAgentAccessControl"),
    INVALID_VMSG_PERSIST("Cannot persist a NULL VoiceMessage."),
    /**
     * TOO_FEW_PROC_NOTI and TOO_MANY_PROC_NOTI cover zero and more than one main process for the
     * notification in {0}. The next two constants report the many case keyed by interpreter id and
     * by event instead.
     */
    TOO_FEW_PROC_NOTI("No main process was found for notification: {0}"),
    TOO_MANY_PROC_NOTI("More than one main process was found for notification: {0}"),
    TOO_MANY_NOTI_INT("More than one process was found for interpreterId: {0}"),
    TOO_MANY_NOTI_EVE("More than one main process was found for event: {0}"),
    /**
     * Has no placeholder, so the actual number of returned values is not included.
     */
    TOO_MANY_DATA("Too many returned values."),
    /**
     * Reports an interrupted sleep between license generations, not an invalid argument.
     */
    SLEEP_INTERRUPTED("Sleep between License generation was interrupted"),
    INVALID_GLOBAL_CONSTANT("Cannot persist a NULL Global Constant."),
    INVALID_REMOVE_GLOBAL_CONSTANT("Cannot remove NULL Global Constant."),
    INVALID_GLOBAL_CONSTANT_NAME("Cannot query a NULL Global Constant name."),
    INVALID_COMPONENT_REGISTRY("Cannot save or update null component registry"),
    INVALID_COMPONENT_NOT_FOUND("Component not found: {0}"),
    INVALID_COMPANY_CONSTANT("Cannot persist a NULL Company Constant"),
    INVALID_REMOVE_COMPANY_CONSTANT("Cannot remove a NULL Company Constant"),
    INVALID_COMPANY_CONSTANT_NAME("Cannot query a NULL Company Constant name"),
    INVALID_REMOVE_EVENT_DOMAIN_CONSTANT("Cannot remove a NULL Event Domain Constant"),
    INVALID_EVENT_DOMAIN_CONSTANT_NAME("Cannot query a NULL Event Domain Constant name"),
    INVALID_EVENT_DOMAIN_CONSTANT("Cannot persist a NULL Event Domain Constant"),
    /**
     * {0} is the performance report whose statistics could not be populated.
     */
    FAILED_POPULATE_STATS("Failed to pouplate statistics for performance report {0}"),
    /**
     * Covers both a null and an incomplete statistics object in one text.
     */
    INVALID_COMMUNICATION_STAT_DATA("Cannot save NULL or incomplete node communication statistics."),
    /** {0} name of the missing parameter. */
    MISSING_CONFIGURATION_PARAMETER("Missing configuration parameter {0}"),
    /** {0} key of the parameter without a value. */
    MISSING_CONFIGURATION_VALUE("No value is configured for {0}"),
    /** {0} field, {1} row. */
    MISSING_VALUE("Missing value for {0} in row {1}"),
    /** {0} field, {1} value. */
    NON_UNIQUE_FIELD("The {0} {1} is already in use"),
    /**
     * This is the last constant, so it ends with the semicolon that closes the constant list.
     * Adding a constant after it means turning this semicolon into a comma.
     */
    UNEXPECTED_IN_PROGRESS_EPIC_JOBS("More than one EPIC job is in progress");

    /**
     * Template text for this constant; it is assigned only in the constructor, through a setter
     * that is private and not called anywhere else in this enum.
     */
    private String logMessage;

    /**
     * Runs once per constant when the enum class is initialized, passing the literal through the
     * private setter.
     */
    private LogMessages(String logMessage) {
        this.setLogMessage(logMessage);
    }

    /**
     * Returns the raw template with markers such as {0} still unfilled; no formatting happens
     * here.
     */
    public String getLogMessage() {
        return logMessage;
    }

    /**
     * Private, so no code outside this enum can change a message text at runtime.
     */
    private void setLogMessage(String logMessage) {
        this.logMessage = logMessage;
    }
}
