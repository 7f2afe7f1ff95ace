/*
 * Holds the constant values shared by the APE runtime: subsystem display names, default ports,
 * database settings, pool sizes, serialized message element keys and text values, and object IDs.
 * Most are plain literals, but a static block fills in the file separator, a root directory and
 * the runtime file paths at class load. It builds each string by passing a literal through
 * prepareKey and then decodeString, two XOR passes over a fresh character array. The block's order
 * matters because later paths are built by extending ones assigned earlier.
 */
package com.mitebex.apex.component.hub.ape2.foundation;

/**
 * This class contains all APE specific constants shared by the entire runtime.
 */
public class APEConstants extends APConstants {

	/**
	 * Read once from a system property in the static block and placed between every path segment
	 * built there, so it must be assigned before any of those paths.
	 */
	private static final String SEPARATOR;

	/**
	 * Assigned last in the static block, from rootDir, a separator and one more segment, so it
	 * does not depend on the lock-file or cache paths.
	 */
	public static final String ZONEINFO_DEFAULT_PATH;

	// subsystem names
	public static final String SUBSYSTEM_AC = "Application Control";
	public static final String SUBSYSTEM_EA = "Enterprise Admin";
	public static final String SUBSYSTEM_DB = "Database Server";
	public static final String SUBSYSTEM_NS = "Notification Server";
	public static final String SUBSYSTEM_LE = "Logic Engine";
	public static final String SUBSYSTEM_EC = "Enterprise Client";
	public static final String SUBSYSTEM_TZ = "Time Zone";
	public static final String SUBSYSTEM_ESB = "Event Stream Broker";
	public static final String SUBSYSTEM_EM = "Emergency Monitor";
	public static final String SUBSYSTEM_HMS = "Health Monitor";
	public static final String SUBSYSTEM_REPLICATION = "Database Replication";
	
    // default RMI registry port
    public static final int RMI_REGISTRY_PORT = 2014;
    public static final String RMI_APCOMMUNICATE_REGISTER = "apecom-admin";

	// default ports used for system TCP sockets and HTTP
	public static final int CLIENT_SERVER_PORT = 2004;
	public static final int HTTP_PORT = 2012;
	
	// constant used to break/seperate incoming streams of bytes
	// on TCP socket connections when consuming a single message
	public static final String EOM = "";
    
    public static final String JDBC_TRANSPORT = "";
    
    public static final String APE_ORACLE_SID = "DEV";
    public static final String APE_ORACLE_APP_USER = "";
    public static final String APE_ORACLE_APP_USER_PASSWORD = "";
    public static final String APE_ORACLE_WEB_USER = "";
	public static final String APE_ORACLE_WEB_USER_PASSWORD = "";
    public static final int ORACLE_LISTENER = 1521;
    public static final String ORACLE_JDBC_DRIVER = "oracle";
    public static final int ORACLE_MAX_CONNECTIONS = 10;
    public static final String ORACLE_DRIVER_THIN = "thin";
    public static final String ORACLE_DRIVER_OCI8 = "";		
    /**
     * The default driver is the thin driver, so changing ORACLE_DRIVER_THIN also changes the
     * default.
     */
    public static final String ORACLE_DRIVER_DEFAULT = ORACLE_DRIVER_THIN;
    /**
     * Heartbeat settings for the database connection: the failure count allowed, the delay between
     * beats and a minimum validity value.
     */
    public static final int ORACLE_MAX_HB_FAILURES = 1;
    public static final int ORACLE_HB_DELAY = 30000;
	public static final int ORACLE_MIN_VALID_HB = 20;

    /**
     * Pool sizes for reusable XML and message objects, kept separately for AP and NSP traffic.
     */
    public static final int APXML_POOL_SIZE = 100;
    public static final int APMESSAGE_POOL_SIZE = 100;
    public static final int NSPXML_POOL_SIZE = 20;
    public static final int NSPMESSAGE_POOL_SIZE = 30;
    
    // message element declarations for object serialization
    public static final String APE_ELEMENT_MESSAGE_ID = "ent_message_id";
	public static final String APE_ELEMENT_MESSAGE_CLUSTER_ROLLOVER = "ent_cluster_rollover";
    public static final String APE_ELEMENT_MESSAGE_DYNAMIC_CLUSTER = "ent_dynamic_cluster";
    public static final String APE_ELEMENT_RESPONSE_TIME = "ent_response_time";
	public static final String APE_ELEMENT_EXPIRATION_TIME = "ent_expiration_time";
	public static final String APE_ELEMENT_USERNAME = "ent_username";
    public static final String APE_ELEMENT_SYSTEM_PASSWORD = "ent_system_password";
    public static final String APE_ELEMENT_REQUEUE_TIME = "ent_requeue_time";
	public static final String APE_ELEMENT_ATTEMPT_LIMIT = "ent_attempt_limit";
    public static final String APE_ELEMENT_ROUTE_ID = "ent_route_id";    
    public static final String APE_ELEMENT_ALERT_ID = "alert_id";
	public static final String APE_ELEMENT_ALIVE_STATUS = "ent_system_status";
	public static final String APE_ELEMENT_NOTIFY_ONLY = "ent_notify_only";
    public static final String APE_ELEMENT_EVENT_ID = "ent_event_id";
    public static final String APE_ELEMENT_PARENT_EVENT_ID = "ent_parent_event_id";
    public static final String APE_ELEMENT_PERSISTANT = "ent_persistent";
    public static final String APE_ELEMENT_DETAIL1 = "ent_event_detail1";
    public static final String APE_ELEMENT_DETAIL2 = "ent_event_detail2";
    public static final String APE_ELEMENT_DETAIL3 = "ent_event_detail3";
    public static final String APE_ELEMENT_PERSON_PK = "";
    public static final String APE_ELEMENT_TARGET_DEVICE = "ent_target_device";
	public static final String APE_ELEMENT_DEVICE_ALIAS = "ent_device_alias";
    public static final String APE_ELEMENT_DELAY_OVERRIDE = "ent_delay_override";
	public static final String APE_ELEMENT_BULK = "";
    public static final String APE_ELEMENT_BULK_RESULT = "ent_bulk_result";
	/**
	 * These two values act as prefixes rather than full keys, so that one bulk message can hold
	 * many target and delay entries.
	 */
	public static final String APE_ELEMENT_BULK_TARGET_PREFIX = "ent_bulk_target_";
    public static final String APE_ELEMENT_BULK_DELAY_PREFIX = "ent_bulk_delay_";
    public static final String APE_ELEMENT_MESSAGE = "ent_message";
    
    // message text values for object serialization	
	public static final String APE_ELEMENT_MESSAGE_TEXT_VALUE_DELETE_ACTION = "ENT_DELETE_ACTION";
	public static final String APE_ELEMENT_MESSAGE_TEXT_VALUE_DELETE_INCIDENT = "ENT_DELETE_INCIDENT";
	public static final String APE_ELEMENT_MESSAGE_TEXT_VALUE_DELETE_EVENT = "ENT_DELETE_EVENT";
	public static final String APE_ELEMENT_MESSAGE_TEXT_VALUE_DELINK_PERSON = "ENT_DELINK_PERSON";
	public static final String APE_ELEMENT_MESSAGE_TEXT_VALUE_DELINK_GROUP = "ENT_DELINK_GROUP";
	public static final String APE_ELEMENT_MESSAGE_TEXT_VALUE_DELIVERED_PERSON = "ENT_DELIVERED_PERSON";
	public static final String APE_ELEMENT_MESSAGE_TEXT_VALUE_DELIVERED_DEVICE = "ENT_DELIVERED_DEVICE";
	public static final String APE_ELEMENT_MESSAGE_TEXT_VALUE_SCRIPT_ENDED = "ScriptImpl Ended";
	public static final String APE_ELEMENT_MESSAGE_TEXT_VALUE_WAIT_FOR_NS = "";
    public static final String APE_ELEMENT_MESSAGE_TEXT_VALUE_REQUEUE  = "ENT_REQUEUE";
	public static final String APE_ELEMENT_REQUEST_TEXT_VALUE_NEXTACTION = "ENT_NEXTACTION";
	public static final String APE_ELEMENT_REQUEST_TEXT_VALUE_LOGIN = "ENT_LOGIN";
	
	// lockFile used in local run-time directory
	public static final String APE_RUNTIME_LOCK_FILE_PATH = "tmp";
	public static final String APE_RUNTIME_LOCK_FILE = "ent-runtime.lock";
	
    /**
     * These paths are final yet assigned in the static block. The ESB and ECS paths end without a
     * trailing separator, while the rest end with one. The callback registrar path is nested under
     * the ECS path.
     */
    public static final String PERSISTANCE_ESB_DB;
    public static final String PERSISTANCE_ECS_DB;
    public static final String PERSISTANCE_ECS_ECSCALLBACKREGISTRAR_DB;
    public static final String PERSISTANCE_NSS_NSDIRECTOR_DB;
    public static final String PERSISTANCE_NSS_NSCLUSTER_DB;
    public static final String PERSISTANCE_LES_DB;
    
	/**
	 * Lock-file directory, separator, one segment and a trailing separator; the shared base that
	 * most persistence paths copy and extend.
	 */
	private static final String TMP_CACHE;

    private static final String  rootDir;
    
    
	/**
	 * Identifiers under which processing interfaces are registered and looked up; a caller and its
	 * provider must use the same string.
	 */
	public static final String OBJECT_ID_ORACLE_DB_SERVICE_INTERFACE = "OracleDBServiceInterface";
    public static final String OBJECT_ID_LES_NSS_PROCESSING_INTERFACE = "LESNSSProcessingInterface";                                             
	public static final String OBJECT_ID_LENS_PROCESSING_INTERFACE = "LENSProcessingInterface";											
	public static final String OBJECT_ID_LEEC_PROCESSING_INTERFACE = "LEECProcessingInterface";												
	public static final String OBJECT_ID_LES_EVENT_PROCESSING_INTERFACE = "LESEventProcessingInterface";
	public static final String OBJECT_ID_NSS_PROCESSING_INTERFACE = "NSSProcessingInterface";
	public static final String OBJECT_ID_ECS_ROUTER_INTERFACE = "ECSRouterInterface";
	public static final String OBJECT_ID_ECS_COMMUNICATOR_INTERFACE = "Communicator";
	public static final String OBJECT_ID_ECS_LES_PROCESSING_INTERFACE = "ECSLESProcessingInterface";
    public static final String OBJECT_ID_ECS_ESB_PROCESSING_INTERFACE = "ECSESBProcessingInterface";
	public static final String OBJECT_ID_ESB_EVENT_PROCESSING_INTERFACE = "ESBEventProcessingInterface";	
	public static final String OBJECT_ID_ESB_ENHANCED_MESSAGING_SCENARIO_RESPONSE_INTERFACE = "ESBEnhancedMessagingScenarioResponseInterface";
	public static final String OBJECT_ID_TZS_LOGIC_INTERFACE = "TZSLogicInterface";
	
	// decodes the obfuscated string literals and builds the runtime paths from them
	static {
		
		// Assigned first because every later path appends it. System.getProperty returns null for
		// an absent property, and StringBuilder.append would then write the text "null" into each
		// path.
		SEPARATOR = System.getProperty(decodeString(prepareKey("")));
		rootDir = decodeString(prepareKey(""));
		
		// The capacity of 3000 only sizes the buffer in advance; the builder grows if a path is
		// longer.
		StringBuilder accString = new StringBuilder(3000);
		accString.append(APE_RUNTIME_LOCK_FILE_PATH).append(SEPARATOR);
        accString.append(decodeString(prepareKey("")));
        accString.append(SEPARATOR);
        TMP_CACHE = accString.toString();
        
		// Each path starts from a new builder seeded with TMP_CACHE, so segments appended for one
		// path never leak into the next.
		accString = new StringBuilder(TMP_CACHE);
        accString.append(decodeString(prepareKey("")));
        PERSISTANCE_ESB_DB = accString.toString();
              
      	accString = new StringBuilder(TMP_CACHE);				
        accString.append(decodeString(prepareKey("")));
        PERSISTANCE_ECS_DB = accString.toString();
              
        // Builds on PERSISTANCE_ECS_DB, so it must stay after that assignment or it would read an
        // unassigned value.
        accString = new StringBuilder(PERSISTANCE_ECS_DB);
        accString.append(SEPARATOR);
        accString.append(decodeString(prepareKey("")));
        accString.append(SEPARATOR);
        PERSISTANCE_ECS_ECSCALLBACKREGISTRAR_DB = accString.toString();
       
		accString = new StringBuilder(TMP_CACHE);								
        accString.append(decodeString(prepareKey("")));
        accString.append(SEPARATOR);
        PERSISTANCE_NSS_NSDIRECTOR_DB = accString.toString();	
                   	    
        accString = new StringBuilder(TMP_CACHE);
        accString.append(decodeString(prepareKey("")));
        accString.append(SEPARATOR);
        PERSISTANCE_NSS_NSCLUSTER_DB = accString.toString();	
         
		accString = new StringBuilder(TMP_CACHE);
        accString.append(decodeString(prepareKey("")));
        accString.append(SEPARATOR);
        PERSISTANCE_LES_DB = accString.toString();
        
        		// Starts from rootDir rather than TMP_CACHE, so this path sits outside the
        		// lock-file directory.
        		accString = new StringBuilder(rootDir);
        								accString.append(SEPARATOR);
        
        										accString.append(decodeString(prepareKey("")));
        
        																ZONEINFO_DEFAULT_PATH = accString.toString();
    }


	/**
	 * needs to remain private so other classes do not attmpt
	 * to unXOr the string values on a second call
	 * @param key value for XOR operation
	 * @return char[] of string passed with XOR operation
	 */
	private static char[] prepareKey( String key ) {
		
		// toCharArray returns a new array, so the XOR below never changes the argument string, and
		// decodeString can then change this array in place.
		char[] out = key.toCharArray();
		int strLen = 0;
		
		// only single-character values get the extra XOR
		while ( out.length < 2 ) {
			strLen = out.length;	
			
			// nothing to process, just return
			if ( strLen == 0 )
				break;
		
		  	out[ 0 ] = ( char )( out[ 0 ] ^ 'f' );
		  	break;		  		
		}

		return out;
			
	}// end prepareKey()
	
	/**
	 * this method will rebuild a character array back into
	 * a string object by XOR'ing each character with one of 5 rotating keys
	 * @param in value to be decoded
	 * @return properly decoded string value
	 */
	private static String decodeString( char[] in ) {
	
		// out refers to the same array as in, so the caller's array is overwritten; each caller
		// here passes a fresh array from prepareKey.
		char[] out = in;
		int i = 0;
		int strLen = in.length;
		
		// run-time modifies the string one character at time
		for ( i = 0; i < strLen; i++ ) {
									
			// in-line the modification and replacement of each char in array
			out[ i ] = ( char )( out[ i ] ^ ( ( i % 5 ) == 0 ? ',' : ( ( i % 5 ) == 1 ? 'Y' : ( ( ( i % 5 ) == 2 ? 'k' : ( ( i % 5 ) == 3 ? 23 : 'f') ) ) ) ) );

		} // end for - strLen
	
		// finished, create string and return
		return( new String( out ).intern() );
		
	}// end decodeString()
	
}
