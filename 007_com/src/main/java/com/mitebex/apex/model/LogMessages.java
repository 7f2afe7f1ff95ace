package com.mitebex.apex.model;

public enum LogMessages implements com.mitebex.foundation.log.LogMessages{
	/**
	 * Unable to query database for
	 * prune procedure. {0}
	 */
	DB_HAS_PRUNE_READ_ERROR
		("Unable to query database for partition prune procedure. {0}"),

	/**
	 * Unable to query database for prune value. {0}:{1} {2}
	 */
	DB_PRUNE_GET_ERROR
		("Unable to query database for partition prune value. {0}:{1} {2}"),

	/**
	 * Generic Length message. {0} must be shorter than {1}
	 */

	MUST_SHORT
		("{0} must be shorter than {1}"),

	/**
	 * Generic Length message. {0} must be longer than {1}
	 */

	MUST_LONG
		("{0} must be longer than {1}"),

	/**
	 * Generic Length message. {0} must be longer than {1} and shorter than  {2}
	 */

	MUST_MIDDLE
		("{0} must be longer than {1} and shorter than {2}"),

	/**
	 * Generic Equality message. {0} must match {1}
	 */

	MUST_MATCH
		("{0} must match {1}"),
	/**
	 * Generic Number Length message. {0} must be less than or equal to {1}
	 */

	MUST_NUM_SHORT
		("{0} must be less than or equal to {1}"),
	/**
	 * Generic Number Length message. {0} must be greater than or equal to {1}
	 */

	MUST_NUM_LONG
		("{0} must be greater than or equal to {1}"),
	/**
	 * Generic Number Length message. {0} must be greater than or equal to {1} and less than or equal to {2}
	 */

	MUST_NUM_MIDDLE
		("{0} must be greater than or equal to {1} and less than or equal to {2}"),

	/**
	 * type must match and org device name
	 */
	DEVICET_NO_MATCH
		("The type of the device must match the device type in the org device name."),

	/**
	 * type must match protocol provider
	 */
	PROVIDET_NO_MATCH
		("The type of the device must match the device type in the protocol provider."),

	/**
	 * No intialize invalid object
	 */
	INVALID_INI_OBJ
		("Cannot initialize a NULL object"),

	/**
	 * Initialization fail
	 */

	INVALID_COMP_INI
		("Could not complete the initialization."),

	/**
	 * Null name
	 */

	INVALID_NAME
		("Name is null"),

	/**
	 * Recipient category is fixed
	 */

	INVALID_CAT_MOD
		("Recipient category cannot be modified."),

	/**
	 * NULL Team
	 */

	INVALID_ADD_REC
		("Can not add this recipient to NULL Team."),

	/**
	 * remove NULL teanm
	 */

	INVALID_REMOVE_TM
		("Cannot remove NULL Team Membership."),

	/**
	 * Invalid NonCover Vac
	 */

	INVALID_NCOV_VACR
		("Attempt to set noncoverage category on coverage vacation replacement"),

	/**
	 * Invalid NonGlobal Vac
	 */

	INVALID_NGLO_VACR
		("Attempt to set nonglobal category on global vacation replacement"),

	/**
	 * Invalid compare object
	 */

	INVALID_COMPARE
		("Cannot compare to a NULL object"),

	/**
	 * Invalid compare object
	 */

	INVALID_EMSG_COMPARE
		("Cannot compare Enhamced Message {0} to improper object."),

	/**
	 * Invalid compare object
	 */

	INVALID_SCE_COMPARE
		("Cannot compare Scenario to {0}"),

	/**
	 * Invalid Pred compare object
	 */

	INVALID_SCEP_COMPARE
		("Cannot compare Scenario Predicate to: {0}"),

	/**
	 * Null Scenario
	 */

	INVALID_SCE_NULL_COMPARE
		("Cannot compare to NULL Scenarios."),

	/**
	 * Null Person
	 */

	INVALID_PER_NULL_COMPARE
		("Cannot compare to NULL persons."),

	/**
	 * Null Custom Type
	 */
	INVALID_CUSTOM_TYPE_NULL_COMPARE
		("Cannot compare to NULL Custom type."),

	/**
	 * Null schedule
	 */
	INVALID_SCH_NULL_COMPARE
		("Cannot compare to NULL schedules."),
	/**
	 * Null vac replacement
	 */

	INVALID_VACR_NULL_COMPARE
		("Cannot compare to NULL vacation replacements."),
	/**
	 * Null group
	 */

	INVALID_GROUP_NULL_COMPARE
		("Cannot compare to NULL Group."),
	/**
	 * Null ResourceItemDetail
	 */

	INVALID_RESD_COMPARE
		("Cannot compare to NULL resource item detail."),
	/**
	 * Null Scenario Last update
	 */
	INVALID_SCE_PERSIST
		("Could not set Last Update Date to NULL on Scenario"),

	/**
	 * NULL Scenario on Scen Observer
	 */

	INVALID_SCE_SCEO
		("Could not set Scenario to NULL no Scenario Observer."),

	/**
	 * NULL ROle on Scen Observer
	 */

	INVALID_ROLE_SCEO
		("Could not set Role to NULL on Scenario Observer."),

	/**
	 * NULL Scenario on Fast access
	 */
	INVALID_SCE_FSCE
		("Could not set Scenario on Fast Access Scenario to NULL."),

	/**
	 * NULL Org on FastAccess Scnerio
	 */
	INVALID_ORG_FSCE
		("Could not set Owner to NULL on Fast Access Scenario."),

	/**
	 * Invali number on Fast access Scnerio
	 */
	INVALID_FACC_NUM
		("Could not set Fast Access Number outside the range 0 to 9."),

	/**
	 * Invali number on Phone menu scenario predicate
	 */
	INVALID_SCEP_NUM
		("Could not set Scenario Response Phone Menu Choice to number outside range 0 to 9."),

	/**
	 * Invlid name on Message domian
	 */
	INVALID_MSGD_NAME
		("Could not set a NULL or empty Name on Message Domain."),

	/**
	 * Invlid NULL event domain
	 */
	INVALID_ED_NAME
		("Could not set NULL Event Domain for Message Domain."),

	/**
	 * Invlid NULL ORG
	 */
	INVALID_ORG
		("Could not set NULL Organization on Message Domain."),

	/**
	 * Invalid compare object
	 */

	INVALID_COMP_SCE
		("Cannot compare Scenario to {0}"),

	/**
	 * Invalid Sync object
	 */
	INVALID_SYN_MSGD
		("Cannot synchronize Predicate {0} in Message Domain {1} to invlaid object."),

	/**
	 * Invalid Sync
	 */
	INVALID_SYN_SCE
		("Cannot synchronize scenario: {0} Observer: {1} to improper object."),

	/**
	 * Invalid Sync object
	 */

	INVALID_SYN_PSCE
		("Cannot synchronize Predicate {0} in Scenario {1} to invlaid object."),

	/**
	 * Invlid SYnc
	 */
	INVALID_SYN_SCEP
		("Cannot synchronize scenario: {0} Recipient: {1} to improper object."),
	/**
	 * Invlid SYnc sce response
	 */
	INVALID_SYN_SCEPES
		("Cannot synchronize scenario: {0} Response: {1} to improper object."),

	/**
	 * Invalid Null response name
	 */
	INVALID_SCE_RES
		("Could not set Scenario Response Name to NULL or empty string."),

	/**
	 * Invalid Predicate Value
	 */
	INVALID_ADD_PVALUE
		("Cannot add Predicate Value: {0} to Predicate {1} because it does not belong to it."),

	/**
	 * NULL Recipient
	 */
	INVALID_SCER_R
		("Could not set Scenarion Recipient to NULL Recipient."),

	/**
	 * Invalid Fill
	 */
	INVALID_SCER_N
		("Could not set Scenario Recipient Fill Count to negative number."),

	/**
	 * NULL Org
	 */
	INVALID_ORG_SCE
		("Could not set Organization to NULL on Scenario."),

	/**
	 * NULL Name
	 */
	INVALID_NAME_SCE
		("Could not set Name to NULL or empty string on Scenario."),

	/**
	 * Negative number
	 */
	INVALID_NEG_SCE
		("Could not set Additional Fill Count to negative number on Scenario."),

	/**
	 * Null Message domain
	 */
	INVALID_MSG_SCE
		("Could not set Message Domain to NULL on Scenario."),
	/**
	 * Invalid Scenario
	 */

	INVALID_FSCE_SCE
		("Could not add an incomplete Fast Access Scenario to Scenario."),

	/**
	 * Invalid Fast access
	 */
	INVALID_ADD_SCE
		("Could not add Fast Access to Scenario because Person '{0}' already has a Fast Access at number: {1}"),

	/**
	 * Invalid device with ID allready exits
	 */
	INVALID_DEV_ID
		("Device with ID {0} exists."),

	/**
	 * Invalid device can not remove null
	 */
	INVALID_DEV_REMOVE
		("Can not remove NULL Device."),

	/**
	 * Invalid device with name
	 */
	INVALID_DEV_NAME
		("Device with name {0} does not exist."),

	/**
	 * Invalid device search
	 */
	INVALID_DEV_SECH
		("Can not search on NULL Device"),

	/**
	 * Invalid device move
	 */
	INVALID_DEV_MOVE
		("Cannot move non-existent owned Device"),
	/**
	 * Used when removal is asked for on an owned device list that does not exist. It takes no
	 * placeholder values.
	 */
	INVALID_DEVL_REMOVE
		("Cannot remove from owned device list when there is no list"),

	/**
	 * LDAP domain requires an LDAP web credential
	 */
	INVALID_DEVL_LDAP
		("Cannot set LDAP domain if web credential is not of type LDAP or web credential is null."),

	/**
	 * Circular vacation replacement
	 */
	INVALID_VACR_CYCLE
		("When resolving vacation replacements a circular reference has been encountered."),

	/**
	 * IDs can't contain |
	 */	
	INVALID_USER_ID
		("| is not allowed in user ID"),

	/**
	 * IDs can't contain |
	 */	
	INVALID_TARGET_ID
		("| is not allowed in target ID"),
		
	/**
	 * Names can't contain |
	 */	
	INVALID_NAME_ST
		("| is not allowed in name"),
		
	/**
	 * Names can't contain |
	 */	
	DEVICE_INVALID_NAME
		("| is not allowed in device name"),
		
	/**
	 * Invalid Fast access
	 */
	INVALID_ADD_FSC
		("Could not add Fast Access to Scenario because Person '{0}' already has a Fast Access at number: {1}"),
	/**
	 * Invalid Scenario
	 */

	INVALID_ADD_FSC2SC
		("Could not add an incomplete Fast Access Scenario to Scenario."),
	/**
	 * Invalid Sync object
	 */

	INVALID_SYN_PRE
		("Cannot synchronize Predicate {0} to improper object."),

	/**
	 * Invalid ranking number
	 */
	ILLEGAL_RN
		("Illegal ranking number for {0} Ranking starts from 1."),

	/**
	 * Null observer list
	 */
	INVALID_SCH_OBJL
		("Cannot search a null observor list."),

	/**
	 * Recursive Team
	 */
	INVALID_ADD_R2T
		("Can not set recipients on a team that cause recursion."),

	/**
	 * Recursive Team
	 */
	CYCLE_TEAM
		("Can not add a recipient to a team that causes recursion."),

	/**
	 * Null member list
	 */
	INVALID_ITER
		("Cannot iterate a null Member list."),
	/**
	 * Invalid enhanced message
	 */

	EMSG_SYNC
		("Cannot synchronize EnhancedMessage {0} recipient {1} to invalid object."),

	/**
	 * Invalid enhanced message phone
	 */

	EMSG_PHONE_SYNC
		("Cannot synchronize Enhanced Message {0} response {1} to improper object."),

	/**
	 * Invalid baud rate
	 */
	PORT_INVALID_BAUD
		("Invalid serial port baudrate"),

	/**
	 * Invalid PARITY
	 */
	PORT_INVALID_PARITY
		("Invalid serial port parity"),

	/**
	 * Invalid Databits
	 */
	PORT_INVALID_DATABIT
		("Invalid serial port data bits"),

	/**
	 * Invalid Stopbit
	 */
	PORT_INVALID_STOPBIT
		("Invalid serial port stop bits"),

	/**
	 * Invalid flow control
	 */
	PORT_INVALID_FLOW
		("Invalid serial port flow control"),

	/**
	 * Empty port name
	 */
	PORT_EMPTY_NAME
		("Empty serial port name"),

	/**
	 * Empty initial strings
	 */
	PORT_EMPTY_INITIAL_STR
		("Empty initial strings"),

	/**
	 * Invalid response timeout
	 */
	PORT_INVALID_RES_TIMEOUT
		("{0} is a invalid response timeout. Expect >= {1}. Using default value {2} "),

	/**
	 * Invalid carrier timeout
	 */
	PORT_INVALID_CAR_TIMEOUT
		("{0} is a invalid carrier detect timeout. Expect >=  {1}. Using default value {2} "),

	/**
	 * invalid message length
	 */
	PAGER_INVALID_MSG_LEN_ERROR
		("Invalid maximum message length"),

	/**
	 * invalid pin length
	 */
	PAGER_INVALID_PIN_LEN_ERROR
		("Invalid maximum PIN length"),

	/**
	 * invalid split size
	 */
	PAGER_INVALID_SPLIT_LEN_ERROR
		("Invalid message split size"),

	/**
	 * word larger than partition size
	 */
	PAGER_INVALID_WORD_LEN_ERROR
		("Message contains a word that is larger than partition size"),

	/**
	 * Invalid poll interval
	 */
	GEN_INVALID_POLL_INTERVAL_ERROR
		("Poll interval {0} is too small. Expect >= {1} seconds. Using default value {2} seconds"),

	/**
	 * invalid poll period
	 */
	GEN_INVALID_POLL_PERIOD_ERROR
		("Poll period {0} is too small. Expect >= {1} seconds. Using default value {2} seconds"),

	/**
	 * outbound task num not found
	 */
	GEN_OUTBOUND_TASK_NOT_FOUND_ERROR
		("Number of outbound task processor is not found. Using Default {0}"),

	/**
	 * empty path
	 */
	GEN_EMPTY_EXE_PATH
		("Empty executable path"),
	/**
	 * empty profile
	 */

	MAPI_EMPTY_PROFILE_ERROR
		("Invalid MAPI configuration data. Empty profile"),
	/**
	 * empty password
	 */

	MAPI_EMPTY_PASSWORD_ERROR
		("Invalid MAPI configuration data. Empty password"),

	/**
	 * NULL element
	 */
	EMAIL_NULL_ELE_ERROR
		("Null email element"),
	/**
	 * No server
	 */

	EMAIL_EMPTY_SER_ERROR
		("Invalid email configuration data. Empty server address"),
	/**
	 * invalid port
	 */

	EMAIL_INVALID_PORT_ERROR
		("Invalid email configuration data. Invalid server port"),
	/**
	 * NO account
	 */

	EMAIL_EMPTY_ACC_ERROR
		("Invalid email configuration data. Empty email account"),
	/**
	 * NO password
	 */

	EMAIL_EMPTY_PASSWORD_ERROR
		("Invalid email configuration data. Empty email password"),

	/**
	 * Invalid sender
	 */
	EMAIL_INVALID_SENDER_FORMAT
		("Invalid sender format."),

	/**
	 * no server
	 */

	SMPP_EMPTY_SER_ERROR
		("Invalid SMPP configuration data. Empty server address"),
	/**
	 * empty source
	 */

	SMPP_EMPTY_SRC_ERROR
		("Invalid SMPP configuration data. Empty source address"),
	/**
	 * Invalid npi
	 */

	SMPP_INVALID_ADDR_RAN_NPI
		("Invalid SMPP configuration data. Invalid address range NPI"),
	/**
	 * Invalid ton
	 */

	SMPP_INVALID_ADDR_RAN_TON
		("Invalid SMPP configuration data. Invalid address range TON"),

	/**
	 * Invalid npi
	 */

	SMPP_INVALID_SRC_NPI
		("Invalid SMPP configuration data. Invalid source address NPI"),
	/**
	 * Invalid TON
	 */

	SMPP_INVALID_SRC_TON
		("Invalid SMPP configuration data. Invalid source address TON"),
	/**
	 * Invalid default npi
	 */

	SMPP_INVALID_DEFAULT_NPI
		("Invalid SMPP configuration data. Invalid default destination address NPI"),
	/**
	 * invalid default ton
	 */

	SMPP_INVALID_DEFAULT_TON
		("Invalid SMPP configuration data. Invalid default destination address TON"),
	/**
	 * no server
	 */

	SMTP_EMPTY_SER_ERROR
		("Invalid SMTP configuration data. Empty server address"),
	/**
	 * Port
	 */

	SMTP_INVALID_PORT_ERROR
		("Invalid SMTP configuration data. Invalid server port"),
	/**
	 * no server
	 */

	NOTES_EMPTY_SER_ERROR
		("Invalid Lotus Notes configuration data. Empty server address"),
	/**
	 * no mailbox
	 */

	NOTES_EMPTY_MAILBOX_ERROR
		("Invalid Lotus Notes configuration data. Empty mail box"),
	/**
	 * no account
	 */

	NOTES_EMPTY_ACC_ERROR
		("Invalid Lotus Notes configuration data. Empty account"),
	/**
	 * invalid sender
	 */

	NOTES_INVALID_SENDER_FORMAT
		("Invalid Lotus Notes configuration data. Invalid sender format."),
	/**
	 * no server
	 */

	SNPP_EMPTY_SER_ERROR
		("Invalid SNPP configuration data. Empty server address"),
	/**
	 * Port
	 */

	SNPP_INVALID_PORT_ERROR
		("Invalid SNPP configuration data. Invalid server port"),
	/**
	 * no Number
	 */

	TAP_EMPTY_PHONE_NUMBER
		("Invalid TAP configuration data. Empty phone number"),
	/**
	 * NULL setting
	 */

	TAP_NULL_ELE_ERROR
		("Invalid TCP configuration data. Null serial port settings"),
	/**
	 * empty phone
	 */

	UCP_EMPTY_PHONE_NUMBER
		("Invalid UCP configuration data. Empty phone number"),
	/**
	 * no server
	 */

	UCP_EMPTY_SER_ERROR
		("Invalid UCP configuration data. Empty server address"),
	/**
	 * invalid port
	 */

	UCP_INVALID_PORT_ERROR
		("Invalid UCP configuration data. Invalid server port"),
	/**
	 * NULL serial
	 */

	UCP_NULL_ELE_ERROR
		("Invalid UCP configuration data. Null serial port settings"),
	/**
	 * no URL
	 */

	WCTP_EMPTY_URL_ERROR
		("Invalid UCP configuration data. Empty URL"),
	/**
	 * NULL serial
	 */

	GSM_NULL_ELE_ERROR
		("Invalid GSM configuration data. Null serial port settings"),
	/**
	 * invalid mode
	 */

	GSM_UNKNOWN_MODE
		("Invalid GSM mode. Must be either ASCII or PDU mode"),
	/**
	 * no server
	 */

	JABBER_EMPTY_SER_ERROR
		("Invalid jabber configuration data. Empty server address"),
	/**
	 * Invalid Port
	 */

	JABBER_INVALID_PORT_ERROR
		("Invalid jabber configuration data. Invalid server port"),
	/**
	 * no account
	 */

	JABBER_EMPTY_ACC_ERROR
		("Invalid jabber configuration data. Empty jabber account"),
	/**
	 * Null smpp
	 */

	SMPP_NULL_ELE_ERROR
		("Null SMPP server settings"),
	/**
	 * Empty server
	 */

	SIP_EMPTY_SERVER_ADDESS
		("Empty server address"),

	/**
	 * Invalid port
	 */
	SIP_INVALID_SERVER_PORT
		("Server port {0} is invalid"),
	/**
	 * Invalid max port
	 */
	SIP_INVALID_MRTP_PORT
		("Max RTP port {0} is invalid"),

	/**
	 * invalid min port
	 */
	SIP_INVALID_MIRTP_PORT
		("Min RTP port {0} is invalid"),

	/**
	 * min max
	 */
	SIP_INVALID_MMIRTP_PORT
		("Min RTP port {0} should smaller than Max RTP port {1}"),

	/**
	 * invalid reg attempts
	 */
	SIP_INVALID_REG_ATT
		("Invalid registration attempts: {0}"),

	/**
	 * invalid reg timeout
	 */
	SIP_INVALID_REG_TIMEOUT
		("Invalid registration timeout: {0}"),

	/**
	 * invalid session timeout
	 */
	SIP_INVALID_SES_TIMEOUT
		("Invalid session timeout: {0}"),

	/**
	 * empty usr
	 */
	SIP_EMPTY_USER
		("Empty user account"),

	/**
	 * empty phone dir
	 */
	SIP_EMPTY_PHONE_DIRECTORY
		("Empty phone directory"),

	/**
	 * Empty TTS server for Linux
	 */
	SIP_EMPTY_TTS_SERVER
		("SIP: Empty TTS server address on Linux"),
	/**
	 * Invalid dir
	 */
	SIP_INVALID_PHONE_DIRECTORY
		("Phone directory {0} is invalid directory"),

	/**
	 * inactive team and members
	 */
	GROUP_INVALID_NOW
		("Team and all group members are inactive"),

	/**
	 * inactive device
	 */
	DEVICE_INVALID_NOW
		("Device is inactive"),

	/**
	 * device not in schedule
	 */
	DEVICE_NOT_INSCHEDULE
		("Device is not in schedule"),

	/**
	 * inactive recipient and devices
	 */
	PERSON_INVALID_NOW
		("Recipient and all devices for the recipient are inactive"),

	/**
	 * inactive dynamic team and members
	 */
	DYTEAM_INVALID_NOW
		("Dynamic team and all members are inactive"),

	/** LDAP login message. */
	LDAP_LOGIN
		("LDAP Login Attempt for {0}. User: {1}, Host: {2}"),

	/** LDAP invalid login message. */
	LDAP_EMPTY_USERNAME
		("Invalid LDAP Login. Empty User Name"),

	/** LDAP invalid login message. */
	LDAP_EMPTY_PASSWORD
		("Invalid LDAP Login. Empty Password"),

	/** LDAP invalid login message. */
	LDAP_EMPTY_HOST
		("Invalid LDAP Login. Empty Host"),

	/** LDAP invalid login message. */
	LDAP_INVALID_LOGIN_NO_MESSAGE
		("Invalid LDAP Login for {0} on Host:{1}"),

	/** LDAP invalid login message. */
	LDAP_INVALID_LOGIN_WITH_MESSAGE
		("Invalid LDAP Login for {0} on Host:{1}. Reason: {2}"),

	/** LDAP connection error message. */
	LDAP_CONNECTION_ERROR
		("Unable to reach LDAP server for {0} on Host:{1}:{2}. Reason: {3}"),

	/** LDAP found DN. */
	LDAP_FOUND_DN
		("Found Distinguished Name : {0}"),

	/** LDAP error. */
	LDAP_ERROR
		("LDAP Error: {0}"),
		
	/** Unexpected rotation interval units. */
	UNEXPECTED_ROTATION_INTERVAL_UNITS
		("Unexpected rotation interval units: {0}"),
		
	/** LDAP DN lookup failed */
	LDAP_DN_LOOKUP_FAILED
		("DN lookup failed. Use {0} to bind directly.");
		
	/**
	 * Each constant is a single shared instance, so this text is common to every caller in every
	 * thread. Only the private constructor writes it, through the private setter, and nothing
	 * outside this enum can reach either one. So the template stays as declared for as long as the
	 * class is loaded.
	 */
	private String logMessage;

	/**
	 * @param logMessage the message text
	 */
	private LogMessages(String logMessage) {
		// This runs once for each constant when the enum class is initialised, and never again. A
		// null template would be stored as given, and getLogMessage would then return null to
		// every caller of that constant.
		this.setLogMessage(logMessage);
	}


	/* (non-Javadoc)
	 * @see com.mitebex.foundation.log.LogMessages#getLogMessage()
	 */
	public String getLogMessage() {
		// This returns the raw template with its {n} placeholders still in place. Filling them is
		// left to the caller.
		return logMessage;
	}

	/**
	 * @param logMessage the logMessage to set
	 */
	private void setLogMessage(String logMessage) {
		// The only caller is the constructor. Keeping this private stops any other class from
		// replacing a template that all users of the constant share.
		this.logMessage = logMessage;
	}
}
