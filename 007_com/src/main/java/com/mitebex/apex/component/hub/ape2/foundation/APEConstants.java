/*
 * Holds fixed subsystem names, ports, pool sizes, message element keys and service object ids,
 * adding them to what APConstants provides. Path constants are built once by the static
 * initializer at class load: it unmasks each path segment, reads the separator from a system
 * property, and joins the pieces with StringBuilder. The zone-info path and every persistence path
 * depend on SEPARATOR and ZONEINFO_BASE, and the persistence paths also depend on TMP_CACHE, so
 * those must be assigned first.
 */
package com.mitebex.apex.component.hub.ape2.foundation;

public class APEConstants extends APConstants
{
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


	// Communication contstants
	public static final String RMI_APCOMMUNICATE_REGISTER = "apecom-admin";
	public static final int RMI_REGISTRY_PORT = 2014;
	public static final int CLIENT_SERVER_PORT = 2004;
	public static final int HTTP_PORT = 2012;	// apecom http port

	// Enterprise constants
	public static final String EOM = "";

	// Database Constants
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

	public static final String ORACLE_DRIVER_DEFAULT = "thin";

	public static final int ORACLE_MAX_HB_FAILURES = 1;
	/**
	 * The product 30 * 1000 is 30000, so the value is read in milliseconds to match the
	 * thirty-second note.
	 */
	public static final int ORACLE_HB_DELAY = (30 * 1000); // 30 second hb
	public static final int ORACLE_MIN_VALID_HB = 20;

	// System Constants
	public static final int APXML_POOL_SIZE = 100;
	public static final int APMESSAGE_POOL_SIZE = 100;

	public static final int NSPXML_POOL_SIZE = 20;
	public static final int NSPMESSAGE_POOL_SIZE = 30;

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
	public static final String APE_ELEMENT_BULK_TARGET_PREFIX = "ent_bulk_target_";
	public static final String APE_ELEMENT_BULK_DELAY_PREFIX = "ent_bulk_delay_";
	public static final String APE_ELEMENT_MESSAGE = "ent_message";

	public static final String APE_ELEMENT_MESSAGE_TEXT_VALUE_DELETE_ACTION = "ENT_DELETE_ACTION";
	public static final String APE_ELEMENT_MESSAGE_TEXT_VALUE_DELETE_INCIDENT = "ENT_DELETE_INCIDENT";
	public static final String APE_ELEMENT_MESSAGE_TEXT_VALUE_DELETE_EVENT = "ENT_DELETE_EVENT";
	public static final String APE_ELEMENT_MESSAGE_TEXT_VALUE_DELINK_PERSON = "ENT_DELINK_PERSON";
	public static final String APE_ELEMENT_MESSAGE_TEXT_VALUE_DELINK_GROUP = "ENT_DELINK_GROUP";
	public static final String APE_ELEMENT_MESSAGE_TEXT_VALUE_DELIVERED_PERSON = "ENT_DELIVERED_PERSON";
	public static final String APE_ELEMENT_MESSAGE_TEXT_VALUE_DELIVERED_DEVICE = "ENT_DELIVERED_DEVICE";
	public static final String APE_ELEMENT_MESSAGE_TEXT_VALUE_SCRIPT_ENDED = "ScriptImpl Ended";
	public static final String APE_ELEMENT_MESSAGE_TEXT_VALUE_WAIT_FOR_NS = "";
	public static final String APE_ELEMENT_MESSAGE_TEXT_VALUE_REQUEUE = "ENT_REQUEUE";

	public static final String APE_ELEMENT_REQUEST_TEXT_VALUE_NEXTACTION = "ENT_NEXTACTION";
	public static final String APE_ELEMENT_REQUEST_TEXT_VALUE_LOGIN = "ENT_LOGIN";

	// Service penetration paths
	public static final String APE_RUNTIME_LOCK_FILE_PATH = "tmp";
	public static final String APE_RUNTIME_LOCK_FILE = "ent-runtime.lock";

	// Secured String paths
	private static final String ZONEINFO_BASE;
	private static final String SEPARATOR;
	public static final String ZONEINFO_DEFAULT_PATH;
	private static final String TMP_CACHE;
	public static final String PERSISTANCE_ESB_DB;
	public static final String PERSISTANCE_ECS_DB;
	public static final String PERSISTANCE_ECS_ECSCALLBACKREGISTRAR_DB;
	public static final String PERSISTANCE_NSS_NSDIRECTOR_DB;
	public static final String PERSISTANCE_NSS_NSCLUSTER_DB;
	public static final String PERSISTANCE_LES_DB;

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

	/**
	 * Runs once when the class is initialized. The compiler rejects reading a blank final by
	 * simple name before it is assigned, so the statement order below is fixed: separator and
	 * bases first, then the paths derived from them.
	 */
	static
	{
		// Each literal goes through toMaskedChars and then fromMaskedChars, and only the result of
		// that round trip is stored.
		ZONEINFO_BASE = fromMaskedChars(toMaskedChars(""));
		// SEPARATOR is looked up as a system property whose name is unmasked the same way. If that
		// property is unset, getProperty returns null, and StringBuilder.append writes the four
		// characters null into every path built from it.
		SEPARATOR = System.getProperty(fromMaskedChars(toMaskedChars("")));

		// The zone-info path is the base, one separator, then a masked segment, with no trailing
		// separator.
		ZONEINFO_DEFAULT_PATH = new StringBuilder(ZONEINFO_BASE).append(SEPARATOR).append(fromMaskedChars(toMaskedChars(""))).toString();
		// TMP_CACHE is relative to the working directory ("tmp") and ends with a separator, so the
		// persistence paths below append their segment directly without adding one.
		TMP_CACHE = new StringBuilder("tmp").append(SEPARATOR).append(fromMaskedChars(toMaskedChars(""))).append(SEPARATOR).toString();

		// The ESB and ECS entries end at their segment with no trailing separator, unlike the
		// three entries after 141.
		PERSISTANCE_ESB_DB = new StringBuilder(TMP_CACHE).append(fromMaskedChars(toMaskedChars(""))).toString();
		PERSISTANCE_ECS_DB = new StringBuilder(TMP_CACHE).append(fromMaskedChars(toMaskedChars(""))).toString();
		// Nests the callback registrar directory inside PERSISTANCE_ECS_DB, so PERSISTANCE_ECS_DB
		// must be assigned before this line.
		PERSISTANCE_ECS_ECSCALLBACKREGISTRAR_DB = new StringBuilder(PERSISTANCE_ECS_DB).append(SEPARATOR).append(fromMaskedChars(toMaskedChars(""))).append(SEPARATOR).toString();
		PERSISTANCE_NSS_NSDIRECTOR_DB = new StringBuilder(TMP_CACHE).append(fromMaskedChars(toMaskedChars(""))).append(SEPARATOR).toString();
		PERSISTANCE_NSS_NSCLUSTER_DB = new StringBuilder(TMP_CACHE).append(fromMaskedChars(toMaskedChars(""))).append(SEPARATOR).toString();
		PERSISTANCE_LES_DB = new StringBuilder(TMP_CACHE).append(fromMaskedChars(toMaskedChars(""))).append(SEPARATOR).toString();
	}

	// Single-character strings get their only character pre-masked; longer ones are returned as-is
	private static char[] toMaskedChars(String data)
	{
		// toCharArray gives a fresh array, so the in-place XOR here and in fromMaskedChars leaves
		// the input String unchanged.
		char[] workingData = data.toCharArray();
		if(workingData.length == 1)
		{
			// Compound XOR on a char needs no explicit narrowing cast. Index 0 is XORed again with
			// 9 in fromMaskedChars, so a one-character input ends up XORed with 52 ^ 9 = 61. For
			// example, 'A' (65) becomes 65 ^ 52 = 117 here and 117 ^ 9 = 124 after unmasking.
			workingData[0] ^= (char) 52;
		}

		// The returned array is the same one fromMaskedChars later changes in place.
		return workingData;
	}

	// Every character is masked with a key chosen by its position modulo 5
	private static String fromMaskedChars(char[] data)
	{
		// Walks the array in place. An empty array skips the loop and yields an empty string.
		for(int i = 0; i < data.length; i++)
		{
			int mask = 52;
			// Keys repeat every five positions. For example, index 7 gives 7 % 5 = 2 and is XORed
			// with 50, and index 5 wraps back to 9. Since i never goes negative, one of the five
			// cases always replaces the starting value.
			switch(i % 5)
			{
				case 0:
					mask = 9;
					break;
				case 1:
					mask = 63;
					break;
				case 2:
					mask = 50;
					break;
				case 3:
					mask = 72;
					break;
				case 4:
					mask = 52;
					break;
			}

			// XOR with the same key undoes itself, so running this loop twice over an array
			// restores the original characters.
			data[i] ^= (char) mask;
		}

		// intern returns the pooled instance, so every unmasked constant with equal text shares
		// one String object.
		return new String(data).intern();
	}
}
