package com.mitebex.apex.component;

/**
 * Simple interface to help unify the variable names used for the different device engines.
 *
 */
public interface DeviceEngineVariableName {
	/**
	 * Several groups share values. MAPI, email and Notes all use "recipients", and WCTP, VD and
	 * others use "sender". Keys from different groups therefore collide when stored in one map.
	 */
	String REPLY				= "reply";
	// Claims query ownership by the calling engine.
	String QUERY_CLAIM_CHECK	= "queryclaim";
	// Reply choices for a query.
	String REPLY_CHOICES		= "choices";

	String SUBJECT					= "subject";
	String MESSAGE					= "message";
	// HTML version of the message.
	String HTML_MESSAGE				= "htmlmessage";
	String TIME_STAMP				= "timestamp";
	String DELIVERY_NODE			= "deliveryNode";
	String REPLIER_ADDRESS			= "replier_address";

	// MAPI variables
	String MAPI_SENDER				= "sender";
	String MAPI_RECIPIENTS			= "recipients";
	String MAPI_CCS					= "ccs";
	String MAPI_BCCS				= "bccs";
	String MAPI_PRIORITY			= "priority";
	String MAPI_ATTACHMENTS			= "attachments";

	// Email variables
	String EMAIL_SENDER				= "sender";
	String EMAIL_REPLY_TO			= "replyto";
	String EMAIL_RECIPIENTS			= "recipients";
	String EMAIL_CCS				= "ccs";
	String EMAIL_BCCS				= "bccs";
	String EMAIL_PRIORITY			= "priority";
	String EMAIL_ATTACHMENTS		= "attachments";

	// Notes variables
	String NOTES_SENDER				= "sender";
	String NOTES_REPLY_TO			= "replyto";
	String NOTES_RECIPIENTS			= "recipients";
	String NOTES_CCS				= "ccs";
	String NOTES_BCCS				= "bccs";
	String NOTES_PRIORITY			= "priority";
	String NOTES_ATTACHMENTS		= "attachments";

	// SNPP variables
	String SNPP_RECIPIENTS			= "recipients";
	String SNPP_QUERY_TIMEOUT		= "querytimeout";

	// WCTP variables
	String WCTP_SENDER				= "sender";
	String WCTP_QUERY_TIMEOUT		= "querytimeout";

	// Contact script variables
	String CONTACT_SCRIPT_VERSION_ID = "csverionid";
	String CONTACT_ID				= "contactid";
	String CONTACT_SCRIPT			= "contactscript";
	String CONTACT_PERSON_ID		= "cspersonid";
	String CONTACT_DEVICE_ID		= "csdeviceid";

	// SMPP variables
	String SMPP_DATA_ENCODING		= "sm en";

	String SMPP_SENDER_TON			= "sm s ton";
	String SMPP_SENDER_NPI			= "sm s npi";

	String SMPP_RECIPIENT_TON		= "sm r ton";
	String SMPP_RECIPIENT_NPI		= "sm r npi";
	
	// VD variables
	String VD_SENDER				= "sender";
	String VD_DEVICE_TYPE			= "vdtype";
	String VD_RECIPIENT				= "vdrecipient";

	// Browser variables
	String BROWSER_REPLY_CHOICES	= "choices";
	
	// Data variables to set for a BES / BlackBerry Push message
	String BES_PUSH_URL				= "pushurl";
	String BES_PUSH_TITLE			= "pushtitle";
}
