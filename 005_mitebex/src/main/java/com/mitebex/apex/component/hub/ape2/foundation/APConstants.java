package com.mitebex.apex.component.hub.ape2.foundation;

/**
 * APConstants class contains all the constants APE2 requires to operate,
 * as a static collection of constants.
 */
public class APConstants 
{

    // Technology types for customer and server variables
    public static String enterprise = "enterprise";
    public static String server = "server";
    public static final String CONTACT_TYPE_PHONE = "Phone";
    public static final String CONTACT_TYPE_PAGER = "Pager";
    public static final String CONTACT_TYPE_EMAIL = "Email";
    public static final String CONTACT_TYPE_FAX = "Fax";
    public static final String CONTACT_TYPE_WEB = "Web";
    public static final String CONTACT_TYPE_MESSAGING = "Messaging";
    public static final String CONTACT_TYPE_UNKNOWN = "Unknown";
    
    // Subtypes for the above technology types
    public static final String CONTACT_TYPE_PHONE_SUBTYPE_LINE = "Line";
    public static final String CONTACT_TYPE_PAGER_SUBTYPE_COMM = "Comm";
    public static final String CONTACT_TYPE_PAGER_SUBTYPE_GSM_COMM = "GSMComm";
    public static final String CONTACT_TYPE_PAGER_SUBTYPE_NETWORK = "Network";
    public static final String CONTACT_TYPE_PAGER_SUBTYPE_VIRTUAL = "Virtual";
    public static final String CONTACT_TYPE_EMAIL_SUBTYPE_SMTP = "SMTP";
    public static final String CONTACT_TYPE_EMAIL_SUBTYPE_MAPI = "MAPI";
    /**
     * "Virtual" is shared by pager, email and fax, so only the type index tells them apart.
     */
    public static final String CONTACT_TYPE_EMAIL_SUBTYPE_VIRTUAL = "Virtual";
    public static final String CONTACT_TYPE_FAX_SUBTYPE_MSSERVICE = "MSService";
    public static final String CONTACT_TYPE_FAX_SUBTYPE_WINFAXPRO = "WinFaxPro";
    public static final String CONTACT_TYPE_FAX_SUBTYPE_VIRTUAL = "Virtual";
    public static final String CONTACT_TYPE_MESSAGING_SUBTYPE_JABBER = "Jabber";
    public static final String CONTACT_TYPE_SUBTYPE_UNKNOWN = "Unknown";
    
    /**
     * Technology indices are contiguous from 0 to 4. getTechTypeMax, getTechType, getQuery and
     * getTechSubtypeMax all assume this range.
     */
    public static final int CT_PHONE = 0;
    public static final int CT_PAGER = 1; 
    public static final int CT_EMAIL = 2;
    public static final int CT_FAX = 3;
    public static final int CT_MESSAGING = 4;
    
    /**
     * Subtype indices restart at 0 for each technology, so a subtype value means something only
     * with its type. E.g. 1 is GSMComm for a pager but MAPI for email.
     */
    public static final int CT_PHONE_LINE = 0;
    public static final int CT_PAGER_COMM = 0;
    public static final int CT_PAGER_GSM_COMM = 1;
    public static final int CT_PAGER_NETWORK = 2;
    public static final int CT_PAGER_VIRTUAL = 3;
    public static final int CT_EMAIL_SMTP = 0;
    public static final int CT_EMAIL_MAPI = 1;
    public static final int CT_EMAIL_VIRTUAL = 2;
    public static final int CT_FAX_MSSERVICE = 0;
    public static final int CT_FAX_WINFAXPRO = 1;
    public static final int CT_FAX_VIRTUAL = 2;
    public static final int CT_MESSAGING_JABBER = 0;

    // APXMLData element names for using variable data
    public static final String APADT_CLIENT_ID = "agent_client_id";
    public static final String APE_ELEMENT_APPLICATION_ID = "agent_application_id";
    public static final String APE_ELEMENT_APPLICATION_ADDRESS = "agent_application_address";

    // Default or Expected port info
    public static final int AP_CONTROL_PORT = 2000;
    public static final int AP_LOG_PORT = 2001;
    public static final int AP_CONTROL_PORT_2 = 2002;
    public static final int AP_UNIFIED_PORT = 2003;
    public static final int AP_XML_PORT = 2004;
    
    // Autonomous Mode Setup
    // These are for discerning submodule's responses
    public static final String CLASSIC_SUFFIX_SERVER = ".TelviRo>";
    public static final String CLASSIC_SUFFIX_PHONE = ".Phone Server>";
    public static final String CLASSIC_SUFFIX_PAGER = ".Paging Server>";
    public static final String CLASSIC_SUFFIX_EMAIL = ".Email Server>";
    public static final String CLASSIC_SUFFIX_FAX = ".Fax Server>";
    public static final String CLASSIC_SUFFIX_Messaging = ".Messaging Server>";
    public static final String CLASSIC_SUFFIX_SCHEDULER = ".Scheduler>";

    // Define heart beat.
    public static final int CLASSIC_ALIVE_ID = 2147483647;
    // set the alive method, sub method
    public static final String CLASSIC_ALIVE_METHOD = "Alive";
    public static final String CLASSIC_ALIVE_DATA = "{[Client Heartbeat Monitor]=\"beat\"}";
    /**
     * Evaluates to "2147483647: Alive", since the int is concatenated as its decimal text.
     */
    public static final String CLASSIC_ALIVE = CLASSIC_ALIVE_ID + ": " + CLASSIC_ALIVE_METHOD;
    // Define queries
    public static final String CLASSIC_QUERY_SERVICES = "Query Services " + "{[Destination]=\"System Server\"}";
    public static final String CLASSIC_QUERY_PHONE = "Query Resources " + "{[Destination]=\"Phone Server\"}";
    public static final String CLASSIC_QUERY_PAGER = "Query Resources " + "{[Destination]=\"Paging Server\"}";
    public static final String CLASSIC_QUERY_EMAIL = "Query Resources " + "{[Destination]=\"Email Server\"}";
    public static final String CLASSIC_QUERY_FAX = "Query Resources " + "{[Destination]=\"Fax Server\"}";
    public static final String CLASSIC_QUERY_MESSAGING = "Query Resources " + "{[Destination]=\"Messaging Server\"}";
    
    // APXML Info for transactions
    public static final String APXML_HEAD = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>"
	    + "<transaction id=\"";
    /**
     * APXML_HEAD + id + APXML_MID + method + APXML_TAIL builds a header-only transaction. E.g. id
     * 42 and method Reset give <transaction
     * id="42"><header><method>Reset</method></header><data/></transaction> after the XML
     * declaration. APXML_HEAD_B starts the same shape without an id.
     */
    public static final String APXML_HEAD_B = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>"
	    + "<transaction><header><method>";
    public static final String APXML_MID = "\">"
	    + "<header><method>";
    public static final String APXML_TAIL = "</method>"
	    + "</header><data/></transaction>";
    /**
     * With a subclass, APXML_MID_B + subclass + APXML_MID_C takes the place of APXML_TAIL and
     * opens <data>, which APXML_TAIL_D closes. APXML_MID_B2 opens <data> without a subclass.
     */
    public static final String APXML_MID_B = "</method><subclass>";
    
    // These are for re-useability
    public static final String APXML_MID_B2 = "</method>"
	    + "</header><data>";
    public static final String APXML_MID_C = "</subclass></header><data>";
    public static final String APXML_TAIL_D = "</data></transaction>";
    public static final String APXML_NULL = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>"
	    + "<transaction><header><method>UNKNOWN</method></header><data/></transaction>";
    /**
     * Fixed transactions take IDs counting down from Integer.MAX_VALUE (2147483647). Alive and
     * Query Services both use that value, then the IDs run from phone at 2147483646 down to reset
     * at 2147483641.
     */
    public static final int APXML_ALIVE_ID = 2147483647;
    /**
     * "<data>" + APXML_TAIL_D yields an empty <data></data> element rather than <data/>.
     */
    public static final String APXML_ALIVE = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>"
	    + "<transaction id=\"" + APXML_ALIVE_ID + "\"><header><method>Alive</method></header>" + "<data>" + APXML_TAIL_D;
    public static final int APXML_QUERY_SERVICES_ID = 2147483647;
    public static final String APXML_QUERY_SERVICES = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>"
	    + "<transaction id=\"" + APXML_QUERY_SERVICES_ID + "\">" + "<header><method>Query</method>"
	    + "<subclass>Services</subclass></header><data>" + "<destination>System Server</destination>"
	    + APXML_TAIL_D;
    
    public static final int APXML_QUERY_PHONE_ID = 2147483646;
    public static final String APXML_QUERY_PHONE = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>" + "<transaction id=\""
	    + APXML_QUERY_PHONE_ID + "\">" + "<header><method>Query</method><subclass>"
	    + "Resources</subclass></header><data><destination>" + "Phone Server</destination>" + APXML_TAIL_D;
    public static final int APXML_QUERY_PAGER_ID = 2147483645;
    public static final String APXML_QUERY_PAGER = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>" + "<transaction id=\""
	    + APXML_QUERY_PAGER_ID + "\">" + "<header><method>Query</method><subclass>"
	    + "Resources</subclass></header><data><destination>" + "Paging Server</destination>" + APXML_TAIL_D;
    public static final int APXML_QUERY_EMAIL_ID = 2147483644;
    public static final String APXML_QUERY_EMAIL = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>" + "<transaction id=\""
	    + APXML_QUERY_EMAIL_ID + "\">" + "<header><method>Query</method><subclass>"
	    + "Resources</subclass></header><data><destination>" + "Email Server</destination>" + APXML_TAIL_D;
    public static final int APXML_QUERY_FAX_ID = 2147483643;
    public static final String APXML_QUERY_FAX = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>" + "<transaction id=\""
	    + APXML_QUERY_FAX_ID + "\">" + "<header><method>Query</method><subclass>"
	    + "Resources</subclass></header><data><destination>" + "Fax Server</destination>" + APXML_TAIL_D;
    public static final int APXML_QUERY_MESSAGING_ID = 2147483642;
    public static final String APXML_QUERY_MESSAGING = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>" + "<transaction id=\""
    + APXML_QUERY_MESSAGING_ID + "\">" + "<header><method>Query</method><subclass>"
    + "Resources</subclass></header><data><destination>" + "Messaging Server</destination>" + APXML_TAIL_D;
    public static final int APXML_RESET_SERVER_ID = 2147483641;
    public static final String APXML_RESET_SERVER = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>"
            + "<transaction id=\"" + APXML_RESET_SERVER_ID + "\"><header><method>Reset</method></header>" + "<data/>" + "</transaction>";    
    
    
    // define line seperators
    public static final char NEWLINE = '\n';
    public static final char CARRIAGE_RETURN = '\r';
    public static final String EOL_DOS = "\r\n";
    public static final String EOL_UNIX = "\n";
    public static final String EOL_MAC = "\r";

    // define network termination
    public static final String NS_LINE_TERMINATOR = EOL_DOS;

    /**
     * This is the same text as CLASSIC_SUFFIX_SERVER.
     */
    public static final String NS_CONNECT_PROMPT = ".TelviRo>";

    // define system states
    public static final int STATE_DISABLED = -1;
    /**
     * State values run from -1 (disabled) to 7, and each has a STATE_STR_* name with the same
     * suffix.
     */
    public static final int STATE_INIT = 0;
    public static final int STATE_STANDBY = 1;
    public static final int STATE_ACTIVE = 2;
    public static final int STATE_RECOVER = 3;
    public static final int STATE_DEAD = 4;
    public static final int STATE_BEAT = 5;
    public static final int STATE_PROFILING = 6;
    public static final int STATE_SHUTDOWN = 7;

    public static final String STATE_STR_DISABLED = "Disabled";
    public static final String STATE_STR_INIT = "Init";
    public static final String STATE_STR_STANDBY = "Standby";
    public static final String STATE_STR_ACTIVE = "Active";
    public static final String STATE_STR_RECOVER = "Recover";
    public static final String STATE_STR_DEAD = "Dead";
    public static final String STATE_STR_BEAT = "Beat";
    public static final String STATE_STR_PROFILING = "Profiling";
    public static final String STATE_STR_SHUTDOWN = "Shutdown";

    // XML Indicator
    public static final String XML_START = "<?xml";
    /**
     * APXML_ROOT has no attributes, so it matches only transactions without an id, e.g. not
     * APXML_ALIVE.
     */
    public static final String APXML_ROOT = "<transaction>";
    public static final String NSPXML_ROOT = "<SERVER>";
    
    public static final String APXML_TERMINATION = "</transaction>";
    public static final String NSPXML_TERMINATION = "</SERVER>";

    // define maximum delay between messages
    public static final int NS_QUEUE_DELAY = 2500;

    // limit how incoming connections are accepted on the underlying port
    public static final int NS_PORT_INIT_BLOCK_LIMIT = 20;
    public static final int NS_PORT_INIT_BLOCK_SHORT = 1000;
    public static final int NS_PORT_INIT_BLOCK_LONG = 10000;

    // define how many times a NPException can happen before fatal error
    public static final int NS_PORT_IO_FAILS = 3;

    // define how often to "beat"
    public static final int NS_HEARTBEAT_RAPID = 10;
    public static final int NS_HEARTBEAT_DELAY = 60000;
    
    // define how many heartbeats can fail before fatal error
    public static final int NS_HEARTBEAT_FAILS = 3;

    public static final String DEFAULT_ENCODING = "ISO8859-1";

    /**
       * Returns the Inclusive Max index for Technologies: Phone, Pager, Email,
       * Fax, Messaging.
       * 
       * NOTE: This will fail if more technologies beyond Messaging are
       * supported
       * 
       * @return an integer for the Max number of contact technologies supported.
       */
    public static int getTechTypeMax() {
	// The maximum is inclusive: technology indices run 0..4, so a loop uses <= and visits 5 types.
	return CT_MESSAGING;
    }

    /**
     * Returns the Inclusive Max index for Technology Subtypes: MSService,
     * WinFaxPro, Network, Jabber, etc.
     * 
     * @param techType
     *            Technology index for which the max is sought
     * @return A integer indicating the max index of subtype for the given
     *         technology index
     */
    public static int getTechSubtypeMax(int techType) {
	// -1 for an unknown type makes an inclusive 0..max loop run no times. E.g. pager gives 3, so 4
	// subtypes, and phone gives 0, so 1 subtype.
	int result = -1;
	switch (techType) {
	case CT_PHONE: {
	    result = CT_PHONE_LINE;
	}
	    break;
	case CT_PAGER: {
	    result = CT_PAGER_VIRTUAL;
	}
	    break;
	case CT_EMAIL: {
	    result = CT_EMAIL_VIRTUAL;
	}
	    break;
	case CT_FAX: {
	    result = CT_FAX_VIRTUAL;
	}
	    break;
	case CT_MESSAGING: {
	    result = CT_MESSAGING_JABBER;
	}
	    break;
	default:
	    break;
	}
	return result;
    }

    /**
     * Returns the descriptor of technology index for the given value.
     * 
     * @param techType
     *            Technology index value
     * @return The descriptor for the index
     */
    public static String getTechType(int techType) {
	// Unknown indices yield "Unknown" rather than null.
	String result = CONTACT_TYPE_UNKNOWN;
	switch (techType) {
	case CT_PHONE: {
	    result = CONTACT_TYPE_PHONE;
	}
	    break;
	case CT_PAGER: {
	    result = CONTACT_TYPE_PAGER;
	}
	    break;
	case CT_EMAIL: {
	    result = CONTACT_TYPE_EMAIL;
	}
	    break;
	case CT_FAX: {
	    result = CONTACT_TYPE_FAX;
	}
	    break;
	case CT_MESSAGING: {
	    result = CONTACT_TYPE_MESSAGING;
	}
	    break;
	default:
	    break;
	}
	return result;
    }

    /**
     * Returns the descriptor of technology subtype for the given index values.
     * 
     * @see getTechType
     * @param type
     *            Technology index value
     * @param subType
     *            Technology subtype index value
     * @return The descriptor listed for the index values
     */
    public static String getTechSubType(int type, int subType) {
	// An out-of-range type or subtype yields "Unknown". The subtype is read only inside its own
	// type's switch.
	String result = CONTACT_TYPE_SUBTYPE_UNKNOWN;

	switch (type) {
	case CT_PHONE: {
	    switch (subType) {
	    case CT_PHONE_LINE: {
		result = CONTACT_TYPE_PHONE_SUBTYPE_LINE;
	    }
		break;
	    default:
		break;
	    }
	}
	    break;
	case CT_PAGER: {
	    switch (subType) {
	    case CT_PAGER_COMM: {
		result = CONTACT_TYPE_PAGER_SUBTYPE_COMM;
	    }
		break;
	    case CT_PAGER_GSM_COMM: {
		result = CONTACT_TYPE_PAGER_SUBTYPE_GSM_COMM;
	    }
		break;
	    case CT_PAGER_NETWORK: {
		result = CONTACT_TYPE_PAGER_SUBTYPE_NETWORK;
	    }
		break;
	    case CT_PAGER_VIRTUAL: {
		result = CONTACT_TYPE_PAGER_SUBTYPE_VIRTUAL;
	    }
		break;
	    default:
		break;
	    }
	}
	    break;
	case CT_EMAIL: {
	    switch (subType) {
	    case CT_EMAIL_SMTP: {
		result = CONTACT_TYPE_EMAIL_SUBTYPE_SMTP;
	    }
		break;
	    case CT_EMAIL_MAPI: {
		result = CONTACT_TYPE_EMAIL_SUBTYPE_MAPI;
	    }
		break;
	    case CT_EMAIL_VIRTUAL: {
		result = CONTACT_TYPE_EMAIL_SUBTYPE_VIRTUAL;
	    }
		break;
	    default:
		break;
	    }
	}
	    break;
	case CT_FAX: {
	    switch (subType) {
	    case CT_FAX_MSSERVICE: {
		result = CONTACT_TYPE_FAX_SUBTYPE_MSSERVICE;
	    }
		break;
	    case CT_FAX_WINFAXPRO: {
		result = CONTACT_TYPE_FAX_SUBTYPE_WINFAXPRO;
	    }
		break;
	    case CT_FAX_VIRTUAL: {
		result = CONTACT_TYPE_FAX_SUBTYPE_VIRTUAL;
	    }
		break;
	    default:
		break;
	    }
	}
	    break;
	case CT_MESSAGING: {
	    switch (subType) {
	    case CT_MESSAGING_JABBER: {
		result = CONTACT_TYPE_MESSAGING_SUBTYPE_JABBER;
	    }
		break;
	    default:
		break;
	    }
	}
	    break;
	default:
	    break;
	}
	return result;
    }

    /**
     * Returns the XML contents for a resources query based on technology index given.
     * 
     * @see getTechType
     * @param techType
     *            Technology Index integer
     * @return XML String contents based on technology index given
     */
    public static String getQuery(int techType) {
	// Stays null for an index outside 0..4, so callers must check before sending.
	String result = null;

	switch (techType) {
	case CT_PHONE: {
	    result = APXML_QUERY_PHONE;
	}
	    break;
	case CT_PAGER: {
	    result = APXML_QUERY_PAGER;
	}
	    break;
	case CT_EMAIL: {
	    result = APXML_QUERY_EMAIL;
	}
	    break;
	case CT_FAX: {
	    result = APXML_QUERY_FAX;
	}
	    break;
	case CT_MESSAGING: {
	    result = APXML_QUERY_MESSAGING;
	}
	    break;
	default:
	    break;
	}
	return result;
    }

    /**
     * Returns a string containing descriptor/subtype pairing separated by '.'
     * for the appropriate service
     * 
     * @see getTechType
     * @see getTechSubType
     * @param type
     *            Technology Index integer
     * @param subtype
     *            Technology Subtype Index integer
     * @return String with descriptor of technology and subtype along with '.'
     *         separator ex. Phone.Line
     */
    public static String getID(int type, int subtype) {
	// 50 is only the initial capacity. E.g. getID(CT_PAGER, CT_PAGER_GSM_COMM) gives
	// "Pager.GSMComm", and an unknown subtype with CT_FAX gives "Fax.Unknown".
	StringBuffer result = new StringBuffer(50);
	result.append(getTechType(type));
	result.append('.');
	result.append(getTechSubType(type, subtype));
	return result.toString();
    }
}
