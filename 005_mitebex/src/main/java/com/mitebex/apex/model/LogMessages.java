/*
 * Gives each constant a fixed message template that the enum's callers use for validation errors,
 * comparison and synchronization failures, transport configuration checks and LDAP login tracing.
 * Each constructor call stores its text once through the private setter, and getLogMessage hands
 * it back unchanged. The numbered placeholders {0}, {1} and {2} stay in the returned text for the
 * caller to fill. Constants are grouped by area, with the transport and LDAP sections marked by
 * their own comments.
 */
package com.mitebex.apex.model;

/**
 * The enum has the same simple name as the interface it implements, so the interface must be
 * written with its full package name here; a bare LogMessages would refer to this enum itself.
 */
public enum LogMessages implements com.mitebex.foundation.log.LogMessages
{
	/**
	 * Partition-prune database failures; the second template takes three arguments, the first two
	 * joined by a colon and the third after a space.
	 */
	DB_HAS_PRUNE_READ_ERROR("Unable to query database for partition prune procedure. {0}"),
	DB_PRUNE_GET_ERROR("Unable to query database for partition prune value. {0}:{1} {2}"),
	
	/**
	 * String length templates put the field label in {0} and the bounds after it; with {0}="Name"
	 * and {1}=50, MUST_SHORT reads "Name must be shorter than 50".
	 */
	MUST_SHORT("{0} must be shorter than {1}"),
	MUST_LONG("{0} must be longer than {1}"),
	MUST_MIDDLE("{0} must be longer than {1} and shorter than {2}"),
	MUST_MATCH("{0} must match {1}"),
	
	/**
	 * Numeric counterparts of the length templates; their wording states inclusive bounds ("less
	 * than or equal"), unlike the shorter/longer wording above.
	 */
	MUST_NUM_SHORT("{0} must be less than or equal to {1}"),
	MUST_NUM_LONG("{0} must be greater than or equal to {1}"),
	MUST_NUM_MIDDLE("{0} must be greater than or equal to {1} and less than or equal to {2}"),
	
	/**
	 * Fixed text with no placeholders, so callers pass no arguments.
	 */
	DEVICET_NO_MATCH("The type of the device must match the device type in the org device name."),
	PROVIDET_NO_MATCH("The type of the device must match the device type in the protocol provider."),
	
	/**
	 * Initialization and null-argument messages; none of these take arguments.
	 */
	INVALID_INI_OBJ("Cannot initialize a NULL object"),
	INVALID_COMP_INI("Could not complete the initialization."),
	INVALID_NAME("Name is null"),
	INVALID_CAT_MOD("Recipient category cannot be modified."),
	INVALID_ADD_REC("Can not add this recipient to NULL Team."),
	INVALID_REMOVE_TM("Cannot remove NULL Team Membership."),
	INVALID_NCOV_VACR("Attempt to set noncoverage category on coverage vacation replacement"),
	INVALID_NGLO_VACR("Attempt to set nonglobal category on global vacation replacement"),
	
	/**
	 * Comparison failures; only the Enhanced Message, Scenario and Scenario Predicate forms name
	 * the other object through {0}.
	 */
	INVALID_COMPARE("Cannot compare to a NULL object"),
	INVALID_EMSG_COMPARE("Cannot compare Enhamced Message {0} to improper object."),
	INVALID_SCE_COMPARE("Cannot compare Scenario to {0}"),
	INVALID_SCEP_COMPARE("Cannot compare Scenario Predicate to: {0}"),

	INVALID_SCE_NULL_COMPARE("Cannot compare to NULL Scenarios."),
	INVALID_PER_NULL_COMPARE("Cannot compare to NULL persons."),
	INVALID_CUSTOM_TYPE_NULL_COMPARE("Cannot compare to NULL Custom type."),
	INVALID_SCH_NULL_COMPARE("Cannot compare to NULL schedules."),
	INVALID_VACR_NULL_COMPARE("Cannot compare to NULL vacation replacements."),
	INVALID_GROUP_NULL_COMPARE("Cannot compare to NULL Group."),
	INVALID_RESD_COMPARE("Cannot compare to NULL resource item detail."),
	
	INVALID_SCE_PERSIST("Could not set Last Update Date to NULL on Scenario"),
	INVALID_SCE_SCEO("Could not set Scenario to NULL no Scenario Observer."),
	INVALID_ROLE_SCEO("Could not set Role to NULL on Scenario Observer."),
	
	INVALID_SCE_FSCE("Could not set Scenario on Fast Access Scenario to NULL."),
	INVALID_ORG_FSCE("Could not set Owner to NULL on Fast Access Scenario."),
	/**
	 * The permitted range 0 to 9 is written into the text itself, so changing that limit in code
	 * means editing this string too.
	 */
	INVALID_FACC_NUM("Could not set Fast Access Number outside the range 0 to 9."),
	
	INVALID_SCEP_NUM("Could not set Scenario Response Phone Menu Choice to number outside range 0 to 9."),
	
	INVALID_MSGD_NAME("Could not set a NULL or empty Name on Message Domain."),
	INVALID_ED_NAME("Could not set NULL Event Domain for Message Domain."),
	INVALID_ORG ("Could not set NULL Organization on Message Domain."),
	INVALID_ED("Cannot compare to NULL event domain."),
	
	/**
	 * Same text as INVALID_SCE_COMPARE; they are separate constants, so editing one leaves the
	 * other unchanged.
	 */
	INVALID_COMP_SCE("Cannot compare Scenario to {0}"),
	
	/**
	 * Synchronization templates take two arguments: the predicate or scenario first, then its
	 * domain, observer, recipient or response.
	 */
	INVALID_SYN_MSGD("Cannot synchronize Predicate {0} in Message Domain {1} to invlaid object."),
	INVALID_SYN_SCE("Cannot synchronize scenario: {0} Observer: {1} to improper object."),
	INVALID_SYN_PSCE("Cannot synchronize Predicate {0} in Scenario {1} to invlaid object."),
	INVALID_SYN_SCEP("Cannot synchronize scenario: {0} Recipient: {1} to improper object."),
	INVALID_SYN_SCEPES("Cannot synchronize scenario: {0} Response: {1} to improper object."),
	
	INVALID_SCE_RES("Could not set Scenario Response Name to NULL or empty string."),
	INVALID_ADD_PVALUE("Cannot add Predicate Value: {0} to Predicate {1} because it does not belong to it."),
	INVALID_SCER_R("Could not set Scenarion Recipient to NULL Recipient."),
	INVALID_SCER_N("Could not set Scenario Recipient Fill Count to negative number."),
	INVALID_ORG_SCE("Could not set Organization to NULL on Scenario."),
	INVALID_NAME_SCE("Could not set Name to NULL or empty string on Scenario."),
	INVALID_NEG_SCE("Could not set Additional Fill Count to negative number on Scenario."),
	INVALID_MSG_SCE("Could not set Message Domain to NULL on Scenario."),
	INVALID_FSCE_SCE("Could not add an incomplete Fast Access Scenario to Scenario."),
	/**
	 * Person name in {0}, fast access number in {1}; INVALID_ADD_FSC further down carries
	 * identical text.
	 */
	INVALID_ADD_SCE("Could not add Fast Access to Scenario because Person '{0}' already has a Fast Access at number: {1}"),
	
	INVALID_DEV_ID("Device with ID {0} exists."),
	INVALID_DEV_REMOVE("Can not remove NULL Device."),
	INVALID_DEV_NAME("Device with name {0} does not exist."),
	INVALID_DEV_SECH("Can not search on NULL Device"),
	INVALID_DEV_MOVE("Cannot move non-existent owned Device"),
	INVALID_DEVL_REMOVE("Cannot remove from owned device list when there is no list"),
	INVALID_DEVL_LDAP("Cannot set LDAP domain if web credential is not of type LDAP or web credential is null."),
	
	INVALID_VACR_CYCLE("When resolving vacation replacements a circular reference has been encountered."),
	
	/**
	 * These four start with the literal '|' character and take no arguments.
	 */
	INVALID_USER_ID("| is not allowed in user ID"),
	INVALID_TARGET_ID("| is not allowed in target ID"),
	INVALID_NAME_ST("| is not allowed in name"),
	DEVICE_INVALID_NAME("| is not allowed in device name"),
	
	
	INVALID_ADD_FSC("Could not add Fast Access to Scenario because Person '{0}' already has a Fast Access at number: {1}"),
	INVALID_ADD_FSC2SC("Could not add an incomplete Fast Access Scenario to Scenario."),
	
	INVALID_SYN_PRE("Cannot synchronize Predicate {0} to improper object."),
	
	/**
	 * Ranking numbers are stated to start from 1; {0} names what is being ranked.
	 */
	ILLEGAL_RN("Illegal ranking number for {0} Ranking starts from 1."),
	
	INVALID_SCH_OBJL("Cannot search a null observor list."),
	/**
	 * Both of these recursion messages concern team membership that would form a cycle.
	 */
	INVALID_ADD_R2T("Can not set recipients on a team that cause recursion."),
	CYCLE_TEAM("Can not add a recipient to a team that causes recursion."),
	INVALID_ITER("Cannot iterate a null Member list."),
	
	
	/**
	 * Enhanced Message synchronization templates take the message first and the recipient or
	 * response second.
	 */
	EMSG_SYNC("Cannot synchronize EnhancedMessage {0} recipient {1} to invalid object."),
	EMSG_PHONE_SYNC("Cannot synchronize Enhanced Message {0} response {1} to improper object."),
	
	//Application Engine
	PORT_INVALID_BAUD("Invalid serial port baudrate"),
	/**
	 * Serial port settings checks; none of them take arguments.
	 */
	PORT_INVALID_PARITY("Invalid serial port parity"),
	PORT_INVALID_DATABIT("Invalid serial port data bits"),
	PORT_INVALID_STOPBIT("Invalid serial port stop bits"),
	PORT_INVALID_FLOW("Invalid serial port flow control"),
	PORT_EMPTY_NAME("Empty serial port name"),
	PORT_EMPTY_INITIAL_STR("Empty initial strings"),
	/**
	 * Three arguments in order: the rejected value, the minimum accepted, and the default used
	 * instead.
	 */
	PORT_INVALID_RES_TIMEOUT( "{0} is a invalid response timeout. Expect >= {1}. Using default value {2} "),
	PORT_INVALID_CAR_TIMEOUT( "{0} is a invalid carrier detect timeout. Expect >=  {1}. Using default value {2} "),
	PAGER_INVALID_MSG_LEN_ERROR("Invalid maximum message length"),
	PAGER_INVALID_PIN_LEN_ERROR("Invalid maximum PIN length"),
	PAGER_INVALID_SPLIT_LEN_ERROR("Invalid message split size"),
	PAGER_INVALID_WORD_LEN_ERROR("Message contains a word that is larger than partition size"),
	/**
	 * Poll interval and period share the argument order of the timeout templates, with values read
	 * as seconds.
	 */
	GEN_INVALID_POLL_INTERVAL_ERROR("Poll interval {0} is too small. Expect >= {1} seconds. Using default value {2} seconds"),
	GEN_INVALID_POLL_PERIOD_ERROR("Poll period {0} is too small. Expect >= {1} seconds. Using default value {2} seconds"),
	/**
	 * {0} is the default count of outbound task processors used in place of the missing value.
	 */
	GEN_OUTBOUND_TASK_NOT_FOUND_ERROR("Number of outbound task processor is not found. Using Default {0}"),
	GEN_EMPTY_EXE_PATH("Empty executable path"),
	MAPI_EMPTY_PROFILE_ERROR("Invalid MAPI configuration data. Empty profile"),
	MAPI_EMPTY_PASSWORD_ERROR("Invalid MAPI configuration data. Empty password"),
	/**
	 * Configuration checks grouped by transport prefix (MAPI, email, SMPP, SMTP, Notes, SNPP, TAP,
	 * UCP, WCTP, GSM, Jabber); all are fixed text.
	 */
	EMAIL_NULL_ELE_ERROR("Null email element"),
	EMAIL_EMPTY_SER_ERROR("Invalid email configuration data. Empty server address"),
	EMAIL_INVALID_PORT_ERROR("Invalid email configuration data. Invalid server port"),
	EMAIL_EMPTY_ACC_ERROR("Invalid email configuration data. Empty email account"),
	EMAIL_EMPTY_PASSWORD_ERROR("Invalid email configuration data. Empty email password"),
	EMAIL_INVALID_SENDER_FORMAT("Invalid sender format."),
	SMPP_EMPTY_SER_ERROR("Invalid SMPP configuration data. Empty server address"),
	SMPP_EMPTY_SRC_ERROR("Invalid SMPP configuration data. Empty source address"),
	SMPP_INVALID_ADDR_RAN_NPI("Invalid SMPP configuration data. Invalid address range NPI"),
	SMPP_INVALID_ADDR_RAN_TON("Invalid SMPP configuration data. Invalid address range TON"),
	SMPP_INVALID_SRC_NPI("Invalid SMPP configuration data. Invalid source address NPI"),
	SMPP_INVALID_SRC_TON("Invalid SMPP configuration data. Invalid source address TON"),
	SMPP_INVALID_DEFAULT_NPI("Invalid SMPP configuration data. Invalid default destination address NPI"),
	SMPP_INVALID_DEFAULT_TON("Invalid SMPP configuration data. Invalid default destination address TON"),
	SMTP_EMPTY_SER_ERROR("Invalid SMTP configuration data. Empty server address"),
	SMTP_INVALID_PORT_ERROR("Invalid SMTP configuration data. Invalid server port"),
	NOTES_EMPTY_SER_ERROR("Invalid Lotus Notes configuration data. Empty server address"),
	NOTES_EMPTY_MAILBOX_ERROR("Invalid Lotus Notes configuration data. Empty mail box"),
	NOTES_EMPTY_ACC_ERROR("Invalid Lotus Notes configuration data. Empty account"),
	NOTES_INVALID_SENDER_FORMAT("Invalid Lotus Notes configuration data. Invalid sender format."),
	SNPP_EMPTY_SER_ERROR("Invalid SNPP configuration data. Empty server address"),
	SNPP_INVALID_PORT_ERROR("Invalid SNPP configuration data. Invalid server port"),
	TAP_EMPTY_PHONE_NUMBER("Invalid TAP configuration data. Empty phone number"),
	TAP_NULL_ELE_ERROR("Invalid TCP configuration data. Null serial port settings"),
	UCP_EMPTY_PHONE_NUMBER("Invalid UCP configuration data. Empty phone number"),
	UCP_EMPTY_SER_ERROR("Invalid UCP configuration data. Empty server address"),
	UCP_INVALID_PORT_ERROR("Invalid UCP configuration data. Invalid server port"),
	UCP_NULL_ELE_ERROR("Invalid UCP configuration data. Null serial port settings"),
	WCTP_EMPTY_URL_ERROR("Invalid UCP configuration data. Empty URL"),
	GSM_NULL_ELE_ERROR("Invalid GSM configuration data. Null serial port settings"),
	/**
	 * The two accepted GSM modes, ASCII and PDU, are named in the text.
	 */
	GSM_UNKNOWN_MODE("Invalid GSM mode. Must be either ASCII or PDU mode"),
	JABBER_EMPTY_SER_ERROR("Invalid jabber configuration data. Empty server address"),
	JABBER_INVALID_PORT_ERROR("Invalid jabber configuration data. Invalid server port"),
	JABBER_EMPTY_ACC_ERROR("Invalid jabber configuration data. Empty jabber account"),
	SMPP_NULL_ELE_ERROR("Null SMPP server settings"),
	
	/**
	 * SIP engine settings; the port and registration templates carry the offending value in {0}.
	 */
	SIP_EMPTY_SERVER_ADDESS("Empty server address"),
	SIP_INVALID_SERVER_PORT("Server port {0} is invalid"),
	SIP_INVALID_MRTP_PORT("Max RTP port {0} is invalid"),
	SIP_INVALID_MIRTP_PORT("Min RTP port {0} is invalid"),
	/**
	 * Takes the minimum RTP port first and the maximum second.
	 */
	SIP_INVALID_MMIRTP_PORT("Min RTP port {0} should smaller than Max RTP port {1}"),
	SIP_INVALID_REG_ATT("Invalid registration attempts: {0}"),
	SIP_INVALID_REG_TIMEOUT("Invalid registration timeout: {0}"),
	SIP_INVALID_SES_TIMEOUT("Invalid session timeout: {0}"),
	SIP_EMPTY_USER("Empty user account"),
	SIP_EMPTY_PHONE_DIRECTORY("Empty phone directory"),
	SIP_EMPTY_TTS_SERVER( "SIP: Empty TTS server address on Linux"),
	/**
	 * {0} is the phone directory path that was checked.
	 */
	SIP_INVALID_PHONE_DIRECTORY( "Phone directory {0} is invalid directory. Unable to start SIP engine, voice utilities may not be installed. Please reinstall node."),
	
	//BES
	GROUP_INVALID_NOW("Team and all group members are inactive"),
	DEVICE_INVALID_NOW("Device is inactive"),
	DEVICE_NOT_INSCHEDULE("Device is not in schedule"),
	PERSON_INVALID_NOW("Recipient and all devices for the recipient are inactive"),
	DYTEAM_INVALID_NOW("Dynamic team and all members are inactive"),
	
	/**
	 * LDAP login tracing puts company in {0}, user in {1} and host in {2}.
	 */
	LDAP_PRIMARY_FAILED( "FAILED LDAP Login attempt for company: {0}. User: {1} on Primary Host: {2}" ),
	LDAP_PRIMARY_ATTEMPT( "Attempting LDAP Login for company: {0}. User: {1} on Primary Host: {2}" ),
	LDAP_SECONDARY_ATTEMPT( "Attempting LDAP Login for company: {0}. User: {1} on Secondary Host: {2}" ),
	LDAP_SEARCH_FILTER_EMPTY( "LDAP properties has no filter specified, using domain template" ),
	LDAP_SEARCH_ADDING_FILTER_PREFIX( "LDAP search using specified filter prefix {0}" ),
	LDAP_SEARCH_ADDING_USER_FILTER( "LDAP search using specified user search filter {0}" ),
	/**
	 * %TMPL% is a literal token in this text, not a numbered placeholder, so formatting leaves it
	 * as is.
	 */
	LDAP_SEARCH_INVALID_USER_FILTER( "LDAP search has invalid user search filter {0}.  User Search Filter requires %TMPL% token" ),
	LDAP_SEARCH_PARMS( "LDAP DN Search using baseDN {0} with user search filter {1}" ),
	LDAP_BIND_FAILED( "LDAP Query Bind DN failed for {0}" ),
	LDAP_QUERY_DN( "Found LDAP properties. These should be specified for each configuration. See Administration guide on LDAP configurations." ),
	LDAP_QUERY_MISSING_BASE( "LDAP searching is missing the required base DN" ),
	LDAP_LOGIN( "LDAP Login Attempt for {0}. User: {1}, Host: {2}" ),
	LDAP_EMPTY_USERNAME( "Invalid LDAP Login. Empty User Name" ),
	LDAP_EMPTY_PASSWORD( "Invalid LDAP Login. Empty Password" ),
	LDAP_EMPTY_HOST( "Invalid LDAP Login. Empty Host" ),
	/**
	 * Login failure forms: the first takes user and host, the second adds a reason in {2}.
	 */
	LDAP_INVALID_LOGIN_NO_MESSAGE( "Invalid LDAP Login for {0} on Host:{1}" ),
	LDAP_INVALID_LOGIN_WITH_MESSAGE( "Invalid LDAP Login for {0} on Host:{1}. Reason: {2}" ),
	/**
	 * Four arguments: company, host, port, then the failure reason.
	 */
	LDAP_CONNECTION_ERROR( "Unable to reach LDAP server for {0} on Host:{1}:{2}. Reason: {3}" ),
	LDAP_FOUND_DN( "LDAP search found Distinguished Name : {0}" ),
	LDAP_USER_BIND( "LDAP bind using Distinguished Name : {0}" ),
	LDAP_ERROR( "LDAP Error: {0}" ),
	LDAP_SIMPLE_DN( "Using SIMPLE LDAP authentication." ),
	LDAP_SEARCH_DN( "LDAP authentication will search for the LDAP Distinguished Name for {0}." ),
	/**
	 * Sits among the LDAP entries but is not LDAP-specific; {0} is the unit value that was not
	 * expected.
	 */
	UNEXPECTED_ROTATION_INTERVAL_UNITS("Unexpected rotation interval units: {0}"),
	LDAP_USER_SEARCH_FAILED( "LDAP user search for {0} failed." ),
	/**
	 * Last constant; the separate semicolon ends the constant list before the fields and methods.
	 */
	LDAP_DN_LOOKUP_FAILED( "LDAP properties lookup for distinguished name failed. Trying {0} DN to bind directly." )
	;
	



	/**
	 * Holds the raw template; it is assigned only through the constructor, so each constant's text
	 * is fixed once the enum is loaded.
	 */
	private String logMessage;
	/**
	 * Enum constructors are implicitly private; this runs once per constant with the text given in
	 * parentheses above.
	 */
	LogMessages(String logMessage)
	{
		setLogMessage(logMessage);
	}
	/**
	 * Returns the template with its placeholders still in it; filling them is left to the caller.
	 */
	public String getLogMessage() {
		return logMessage;
	}
	/**
	 * Kept private so no code outside the enum can change a constant's text.
	 */
	private void setLogMessage(String logMessage) {
		this.logMessage = logMessage;
	}



	
	
    
}
