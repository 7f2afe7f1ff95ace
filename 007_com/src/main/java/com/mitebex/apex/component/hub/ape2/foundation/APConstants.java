/*
 * Holds the shared constants for contact types, server ports, message text, component states and
 * timing, plus small static lookups that turn integer contact-type and subtype indices into names,
 * XML query messages and "Type.Subtype" identifiers. The integer CT_ indices and the CONTACT_TYPE_
 * strings are tied together only by the switch statements in getTechType, getTechSubType and
 * getTechSubtypeMax. Adding or renumbering a type or subtype therefore means updating each of
 * those switches, and also getTechTypeMax and getQuery. The class keeps no state apart from the
 * two non-final static strings at its top.
 */
package com.mitebex.apex.component.hub.ape2.foundation;

/**
 * Constants for contact types, server ports, message formats, component states and timing
 * used by the Alarm Point APE and Electronic Notification server components.
 */
public class APConstants
{
	/**
	 * These two fields are not final, so any code can reassign them, and every other user of the
	 * class then sees the new value.
	 */
	public static String enterprise = "enterprise";
	public static String server = "server";

    // contact types
    public static final String CONTACT_TYPE_PHONE = "Phone";
    public static final String CONTACT_TYPE_PAGER = "Pager";
    public static final String CONTACT_TYPE_EMAIL = "Email";
    public static final String CONTACT_TYPE_FAX = "Fax";
    public static final String CONTACT_TYPE_WEB = "Web";
    public static final String CONTACT_TYPE_MESSAGING = "Messaging";
    /**
     * getTechType returns this name for any index outside CT_PHONE..CT_MESSAGING.
     */
    public static final String CONTACT_TYPE_UNKNOWN = "Unknown";

    // phone subtypes
    public static final String CONTACT_TYPE_PHONE_SUBTYPE_LINE = "Line";

    // pager subtypes
    public static final String CONTACT_TYPE_PAGER_SUBTYPE_COMM = "Comm";
    public static final String CONTACT_TYPE_PAGER_SUBTYPE_GSM_COMM = "GSMComm";
    public static final String CONTACT_TYPE_PAGER_SUBTYPE_NETWORK = "Network";
    public static final String CONTACT_TYPE_PAGER_SUBTYPE_VIRTUAL = "Virtual";

    // email subtypes
    public static final String CONTACT_TYPE_EMAIL_SUBTYPE_SMTP = "SMTP";
    public static final String CONTACT_TYPE_EMAIL_SUBTYPE_MAPI = "MAPI";
    /**
     * "Virtual" is the subtype name for pager, email and fax alike, so a subtype name alone does
     * not identify its type; getID prefixes the type name for that reason.
     */
    public static final String CONTACT_TYPE_EMAIL_SUBTYPE_VIRTUAL = "Virtual";

    // fax subtypes
    public static final String CONTACT_TYPE_FAX_SUBTYPE_MSSERVICE = "MSService";
    public static final String CONTACT_TYPE_FAX_SUBTYPE_WINFAXPRO = "WinFaxPro";
    public static final String CONTACT_TYPE_FAX_SUBTYPE_VIRTUAL = "Virtual";

    // messaging subtypes
    public static final String CONTACT_TYPE_MESSAGING_SUBTYPE_JABBER = "Jabber";

    // generic subtypes
    public static final String CONTACT_TYPE_SUBTYPE_UNKNOWN = "Unknown";

    // enterprise contact types
    public static final int CT_PHONE = 0;
    public static final int CT_PAGER = 1;
    public static final int CT_EMAIL = 2;
    public static final int CT_FAX = 3;
    /**
     * CT_MESSAGING is the highest type index and getTechTypeMax returns it, so a type added after
     * it must also become that method's return value.
     */
    public static final int CT_MESSAGING = 4;

    // available subtypes: phone
    public static final int CT_PHONE_LINE = 0;

    // available subtypes: pager
    public static final int CT_PAGER_COMM = 0;
    /**
     * Subtype numbering restarts at 0 for each type, so a subtype index only has meaning together
     * with its type index: 0 is Line for phone, Comm for pager and SMTP for email.
     */
    public static final int CT_PAGER_GSM_COMM = 1;
    public static final int CT_PAGER_NETWORK = 2;
    public static final int CT_PAGER_VIRTUAL = 3;

    // available subtypes: email
    public static final int CT_EMAIL_SMTP = 0;
    public static final int CT_EMAIL_MAPI = 1;
    public static final int CT_EMAIL_VIRTUAL = 2;

    // available subtypes: fax
    public static final int CT_FAX_MSSERVICE = 0;
    public static final int CT_FAX_WINFAXPRO = 1;
    public static final int CT_FAX_VIRTUAL = 2;

    // available subtypes: messaging
    public static final int CT_MESSAGING_JABBER = 0;

    // identifiers for looking up values
    public static final String APADT_CLIENT_ID = "agent_client_id";
    public static final String APE_ELEMENT_APPLICATION_ID = "agent_application_id";
    public static final String APE_ELEMENT_APPLICATION_ADDRESS = "agent_application_address";

    // Electronic Notification Server
    // server ports
    public static final int AP_CONTROL_PORT = 2000;
    public static final int AP_LOG_PORT = 2001;
    public static final int AP_CONTROL_PORT_2 = 2002;
    public static final int AP_UNIFIED_PORT = 2003;
    public static final int AP_XML_PORT = 2004;

    // classic suffixes
    public static final String CLASSIC_SUFFIX_SERVER = ".TelviRo>";
    /**
     * CLASSIC_SUFFIX_SERVER has the same text as NS_CONNECT_PROMPT, but they are separate
     * literals, so changing one leaves the other as it was.
     */
    public static final String CLASSIC_SUFFIX_PHONE = ".Phone Server>";
    public static final String CLASSIC_SUFFIX_PAGER = ".Paging Server>";
    public static final String CLASSIC_SUFFIX_EMAIL = ".Email Server>";
    public static final String CLASSIC_SUFFIX_FAX = ".Fax Server>";
    public static final String CLASSIC_SUFFIX_Messaging = ".Messaging Server>";
    public static final String CLASSIC_SUFFIX_SCHEDULER = ".Scheduler>";

    // classic components
    public static final int CLASSIC_ALIVE_ID = Integer.MAX_VALUE;
    public static final String CLASSIC_ALIVE_METHOD = "Alive";
    public static final String CLASSIC_ALIVE_DATA = "{[Client Heartbeat Monitor]=\"beat\"}";
    /**
     * Concatenation at class initialisation gives "2147483647: Alive"; CLASSIC_ALIVE_DATA is not
     * part of this string.
     */
    public static final String CLASSIC_ALIVE = CLASSIC_ALIVE_ID + ": " + CLASSIC_ALIVE_METHOD;
    /**
     * The classic queries use the "{[Key]=\"value\"}" argument form rather than XML, and mirror
     * the APXML_QUERY_ messages that share their destinations.
     */
    public static final String CLASSIC_QUERY_SERVICES = "Query Services {[Destination]=\"System Server\"}";
    public static final String CLASSIC_QUERY_PHONE = "Query Resources {[Destination]=\"Phone Server\"}";
    public static final String CLASSIC_QUERY_PAGER = "Query Resources {[Destination]=\"Paging Server\"}";
    public static final String CLASSIC_QUERY_EMAIL = "Query Resources {[Destination]=\"Email Server\"}";
    public static final String CLASSIC_QUERY_FAX = "Query Resources {[Destination]=\"Fax Server\"}";
    public static final String CLASSIC_QUERY_MESSAGING = "Query Resources {[Destination]=\"Messaging Server\"}";


    // APE component templates
    public static final String APXML_HEAD = "<?xml version=\"1.0\" encoding=\"UTF-8\"?><transaction id=\"";
    /**
     * The pieces fit together two ways: APXML_HEAD + id + APXML_MID + method + APXML_TAIL, for
     * example id 7 and method "Alive" giving `<transaction
     * id="7"><header><method>Alive</method></header><data/></transaction>`, or APXML_HEAD_B +
     * method, followed by either APXML_MID_B2 + data + APXML_TAIL_D or APXML_MID_B + subclass +
     * APXML_MID_C + data + APXML_TAIL_D.
     */
    public static final String APXML_HEAD_B = "<?xml version=\"1.0\" encoding=\"UTF-8\"?><transaction><header><method>";

    public static final String APXML_MID = "\"><header><method>";
    public static final String APXML_TAIL = "</method></header><data/></transaction>";

    public static final String APXML_MID_B = "</method><subclass>";
    public static final String APXML_MID_B2 = "</method></header><data>";

    public static final String APXML_MID_C = "</subclass></header><data>";
    public static final String APXML_TAIL_D = "</data></transaction>";

    /**
     * A complete transaction with method UNKNOWN, no id attribute and empty data.
     */
    public static final String APXML_NULL = "<?xml version=\"1.0\" encoding=\"UTF-8\"?><transaction><header><method>UNKNOWN</method></header><data/></transaction>";
    /**
     * This has the same value as CLASSIC_ALIVE_ID and APXML_QUERY_SERVICES_ID; the query and reset
     * ids below step down by one each, from Integer.MAX_VALUE - 1 to Integer.MAX_VALUE - 6.
     */
    public static final int APXML_ALIVE_ID = Integer.MAX_VALUE;

    /**
     * Unlike the other fixed messages, this one writes its empty data element as an open and close
     * tag pair rather than `<data/>`.
     */
    public static final String APXML_ALIVE = "<?xml version=\"1.0\" encoding=\"UTF-8\"?><transaction id=\"" + APXML_ALIVE_ID + "\"><header><method>Alive</method></header><data></data></transaction>";

    public static final int APXML_QUERY_SERVICES_ID = Integer.MAX_VALUE;

    public static final String APXML_QUERY_SERVICES = "<?xml version=\"1.0\" encoding=\"UTF-8\"?><transaction id=\"" + APXML_QUERY_SERVICES_ID + "\"><header><method>Query</method><subclass>Services</subclass></header><data><destination>System Server</destination></data></transaction>";

    /**
     * getQuery maps each CT_ type to one of the five resource queries from here down; the services
     * query is not among them.
     */
    public static final int APXML_QUERY_PHONE_ID = Integer.MAX_VALUE - 1;

    public static final String APXML_QUERY_PHONE = "<?xml version=\"1.0\" encoding=\"UTF-8\"?><transaction id=\"" + APXML_QUERY_PHONE_ID + "\"><header><method>Query</method><subclass>Resources</subclass></header><data><destination>Phone Server</destination></data></transaction>";

    public static final int APXML_QUERY_PAGER_ID = Integer.MAX_VALUE - 2;

    public static final String APXML_QUERY_PAGER = "<?xml version=\"1.0\" encoding=\"UTF-8\"?><transaction id=\"" + APXML_QUERY_PAGER_ID + "\"><header><method>Query</method><subclass>Resources</subclass></header><data><destination>Paging Server</destination></data></transaction>";

    public static final int APXML_QUERY_EMAIL_ID = Integer.MAX_VALUE - 3;

    public static final String APXML_QUERY_EMAIL = "<?xml version=\"1.0\" encoding=\"UTF-8\"?><transaction id=\"" + APXML_QUERY_EMAIL_ID + "\"><header><method>Query</method><subclass>Resources</subclass></header><data><destination>Email Server</destination></data></transaction>";

    public static final int APXML_QUERY_FAX_ID = Integer.MAX_VALUE - 4;

    public static final String APXML_QUERY_FAX = "<?xml version=\"1.0\" encoding=\"UTF-8\"?><transaction id=\"" + APXML_QUERY_FAX_ID + "\"><header><method>Query</method><subclass>Resources</subclass></header><data><destination>Fax Server</destination></data></transaction>";

    public static final int APXML_QUERY_MESSAGING_ID = Integer.MAX_VALUE - 5;

    public static final String APXML_QUERY_MESSAGING = "<?xml version=\"1.0\" encoding=\"UTF-8\"?><transaction id=\"" + APXML_QUERY_MESSAGING_ID + "\"><header><method>Query</method><subclass>Resources</subclass></header><data><destination>Messaging Server</destination></data></transaction>";

    public static final int APXML_RESET_SERVER_ID = Integer.MAX_VALUE - 6;

    /**
     * The reset message carries no subclass and empty data.
     */
    public static final String APXML_RESET_SERVER = "<?xml version=\"1.0\" encoding=\"UTF-8\"?><transaction id=\"" + APXML_RESET_SERVER_ID + "\"><header><method>Reset</method></header><data/></transaction>";


    // line ending sequences
    public static final char NEWLINE = '\n';
    public static final char CARRIAGE_RETURN = '\r';
    public static final String EOL_DOS = "\r\n";
    public static final String EOL_UNIX = "\n";
    public static final String EOL_MAC = "\r";

    // electronic notification server constants
    public static final String NS_LINE_TERMINATOR = EOL_DOS;
    /**
     * The NS_ values apply to the line-oriented connection: lines end with CR LF, and this is the
     * text expected as its prompt.
     */
    public static final String NS_CONNECT_PROMPT = ".TelviRo>";

    // component states:  Used for checking the state  of a server component
    public static final int STATE_DISABLED = -1;
    /**
     * States run from -1 for disabled through 0..7. The matching STATE_STR_ names below are
     * separate literals, and no method in this class converts between the two forms.
     */
    public static final int STATE_INIT = 0;
    public static final int STATE_STANDBY = 1;
    public static final int STATE_ACTIVE = 2;
    public static final int STATE_RECOVER = 3;
    public static final int STATE_DEAD = 4;
    public static final int STATE_BEAT = 5;
    public static final int STATE_PROFILING = 6;
    public static final int STATE_SHUTDOWN = 7;
    // states
    public static final String STATE_STR_DISABLED = "Disabled";
    public static final String STATE_STR_INIT = "Init";
    public static final String STATE_STR_STANDBY = "Standby";
    public static final String STATE_STR_ACTIVE = "Active";
    public static final String STATE_STR_RECOVER = "Recover";
    public static final String STATE_STR_DEAD = "Dead";
    public static final String STATE_STR_BEAT = "Beat";
    public static final String STATE_STR_PROFILING = "Profiling";
    public static final String STATE_STR_SHUTDOWN = "Shutdown";

    // APEx XML constants & XML Tags
    public static final String XML_START = "<?xml";
    /**
     * Messages built from APXML_HEAD and the fixed messages with an id carry an id attribute, so
     * their opening tag is not this exact text; APXML_HEAD_B and APXML_NULL do contain it.
     */
    public static final String APXML_ROOT = "<transaction>";
    public static final String NSPXML_ROOT = "<SERVER>";
    public static final String APXML_TERMINATION = "</transaction>";
    public static final String NSPXML_TERMINATION = "</SERVER>";

    // timing constants
    public static final int NS_QUEUE_DELAY = 2500;
    public static final int NS_PORT_INIT_BLOCK_LIMIT = 20;
    public static final int NS_PORT_INIT_BLOCK_SHORT = 1000; // 1 second
    public static final int NS_PORT_INIT_BLOCK_LONG = 10000; // 10 seconds
    public static final int NS_PORT_IO_FAILS = 3;
    public static final int NS_HEARTBEAT_RAPID = 10;
    public static final int NS_HEARTBEAT_DELAY = 60000;   // 60 seconds
    public static final int NS_HEARTBEAT_FAILS = 3;

    // miscellaneous values
    public static final String DEFAULT_ENCODING = "ISO8859-1";

    // highest contact type index
    public static int getTechTypeMax()
    {
        // This is an inclusive bound: a loop from 0 to getTechTypeMax() covers all five types,
        // phone (0) through messaging (4).
        return CT_MESSAGING;
    }

    /**
     * Returns the highest subtype index for a type, inclusive, as literals that must be kept in
     * step with the CT_ subtype constants by hand. For example, CT_PAGER (1) gives 3, so subtypes
     * 0..3 are Comm, GSMComm, Network and Virtual. An unknown type gives -1, so a loop from 0 to
     * the result runs zero times.
     */
    public static int getTechSubtypeMax(int i)
    {
        switch (i)
        {
            case CT_MESSAGING:
                return 0;

            case CT_FAX:
                return 2;

            case CT_EMAIL:
                return 2;

            case CT_PAGER:
                return 3;

            case CT_PHONE:
                return 0;

            default:
                return -1;
        }
    }

    /**
     * Maps a type index to its CONTACT_TYPE_ name; for example, 2 gives "Email" and 9 gives
     * "Unknown".
     */
    public static String getTechType(int i)
    {
        switch (i)
        {
        case CT_MESSAGING:
        	return CONTACT_TYPE_MESSAGING;

        case CT_FAX:
        	return CONTACT_TYPE_FAX;

        case CT_EMAIL:
        	return CONTACT_TYPE_EMAIL;

        case CT_PAGER:
        	return CONTACT_TYPE_PAGER;

        case CT_PHONE:
			return CONTACT_TYPE_PHONE;

		default:
			return CONTACT_TYPE_UNKNOWN;
		}
    }

    /**
     * First selects on the type, then on the subtype within it. For example, (2, 1) gives "MAPI",
     * while (2, 5) falls out of the inner switch and (9, 0) falls out of the outer one; both of
     * those return "Unknown".
     */
    public static String getTechSubType(int i, int j)
    {
        switch (i)
        {
            case CT_MESSAGING:
                switch (j)
                {
                    case CT_MESSAGING_JABBER:
                        return CONTACT_TYPE_MESSAGING_SUBTYPE_JABBER;
                }
                return CONTACT_TYPE_SUBTYPE_UNKNOWN;

            case CT_FAX:
                switch (j)
                {
                    case CT_FAX_MSSERVICE:
                        return CONTACT_TYPE_FAX_SUBTYPE_MSSERVICE;

                    case CT_FAX_WINFAXPRO:
                        return CONTACT_TYPE_FAX_SUBTYPE_WINFAXPRO;

                    case CT_FAX_VIRTUAL:
                        return CONTACT_TYPE_FAX_SUBTYPE_VIRTUAL;
                }
                return CONTACT_TYPE_SUBTYPE_UNKNOWN;

            case CT_EMAIL:
                switch (j)
                {
                    case CT_EMAIL_SMTP:
                        return CONTACT_TYPE_EMAIL_SUBTYPE_SMTP;

                    case CT_EMAIL_MAPI:
                        return CONTACT_TYPE_EMAIL_SUBTYPE_MAPI;

                    case CT_EMAIL_VIRTUAL:
                        return CONTACT_TYPE_EMAIL_SUBTYPE_VIRTUAL;
                }
                return CONTACT_TYPE_SUBTYPE_UNKNOWN;

            case CT_PAGER:
                switch (j)
                {
                    case CT_PAGER_COMM:
                        return CONTACT_TYPE_PAGER_SUBTYPE_COMM;

                    case CT_PAGER_GSM_COMM:
                        return CONTACT_TYPE_PAGER_SUBTYPE_GSM_COMM;

                    case CT_PAGER_NETWORK:
                        return CONTACT_TYPE_PAGER_SUBTYPE_NETWORK;

                    case CT_PAGER_VIRTUAL:
                        return CONTACT_TYPE_PAGER_SUBTYPE_VIRTUAL;
                }
                return CONTACT_TYPE_SUBTYPE_UNKNOWN;

            case CT_PHONE:
                switch (j)
                {
                    case CT_PHONE_LINE:
                        return CONTACT_TYPE_PHONE_SUBTYPE_LINE;
                }
                return CONTACT_TYPE_SUBTYPE_UNKNOWN;

        }
        // Reached only for a type index outside 0..4, because every case above returns.
        return CONTACT_TYPE_SUBTYPE_UNKNOWN;
    }

    /**
     * There is no default branch, so a type index outside 0..4 leaves query null and callers
     * receive null rather than a message.
     */
    public static String getQuery(int techType)
    {
        String query = null;
        switch (techType)
        {
            case APConstants.CT_PHONE:
            {
                query = APXML_QUERY_PHONE;
                break;
            }
            case APConstants.CT_PAGER:
            {
                query = APXML_QUERY_PAGER;
                break;
            }
            case APConstants.CT_FAX:
            {
                query = APXML_QUERY_FAX;
                break;
            }
            case APConstants.CT_EMAIL:
            {
                query = APXML_QUERY_EMAIL;
                break;
            }
            case APConstants.CT_MESSAGING:
            {
                query = APXML_QUERY_MESSAGING;
                break;
            }
        }
        return query;
    }

    /**
     * Builds "Type.Subtype" from the two lookups, for example (1, 1) gives "Pager.GSMComm" and (7,
     * 0) gives "Unknown.Unknown". Both lookups fall back to "Unknown", so the result is never
     * null.
     */
    public static String getID(int techType, int techSubType)
    {
        // 50 is only the starting capacity; StringBuffer grows if a longer name is ever appended.
        StringBuffer buf = new StringBuffer(50);
        buf.append(APConstants.getTechType(techType));
        buf.append('.');
        // The type index is passed again because a subtype index is resolved only within its own
        // type.
        buf.append(APConstants.getTechSubType(techType, techSubType));

        return buf.toString();
    }
}
