package com.mitebex.apex.model.config;

import com.mitebex.apex.ModelLogMessages;
import com.mitebex.apex.exceptions.TelviRoInvalidStateException;
import com.mitebex.foundation.log.LogProxy;

/**
 * An enumeration that specifies the possible keys for
 * ConfigurationParameters in the database.
 * 
 */
public enum ConfigurationParameterKey {
    /**
     * Key strings are turned into constants with valueOf, so renaming or removing a constant makes
     * existing strings with that name fail to resolve. Only constants with a body answer
     * defaultLongValue; any other constant throws.
     */
    NODE_ID, 
    JDBC_DRIVER_CLASS_NAME, 
    JDBC_URL, 
    JDBC_USERNAME, 
    JDBC_PASSWORD, 
    CONFIG_INDEX, 
    DB_CONNECTION_FAILOVER_ATTEMPTS, 
    DB_CONNECTION_FAILOVER_ATTEMPTS_MAX {
        @Override
        public long defaultLongValue() {
            return 10L;
        }
    }, 
    /**
     * The milliseconds between DB connection failover attempts.
     */
    DB_CONNECTION_FAILOVER_PERIOD {
        @Override
        public long defaultLongValue() {
            // 120000 = 2 × 60 × 1000.
            return 120000L; //(2 minutes in milliseconds)
        }
    }, 
    PEER_LIST, 
    PEER_REGISTRY, 
    VERSION, 
    NODE_CALLBACK_NUMBER,
    ACTIVITY_STATUS,
    
    LM_LOG_TO_FILE,
    LM_LOG_DIRECTORY,
    LM_MAX_FILE_SIZE, 
    LM_NUM_BACKUPS, 
    LM_LOG_LEVEL, 
    LM_LOG_COMPRESSION_METHOD,
    
    GLOBAL_MAIL_SENDER,
    GLOBAL_MAIL_PORT,
    GLOBAL_MAIL_HOST,
    
    // NS related Configuration Parameters
    NODE_ROLE,
    KEYSTORE_FILE,
    KEYSTORE_PASSWORD,
    ALLOWED_IP_ADDRESSES,
    DISALLOWED_IP_ADDRESSES,
    SERVICE_NAME,
    SERVICE_PORT,
    /**
     * The milliseconds between polling for incoming notifications.
     */
    NC_POLLING_INTERVAL {
        @Override
        public long defaultLongValue() {
            return 30000L; //(30 seconds in milliseconds)
        }
    }, 
    /**
     * The milliseconds between api threads checks for 
     * keep alive between themselves (peer) and DAO NS.
     */
    KEEP_ALIVE_INTERVAL {
        @Override
        public long defaultLongValue() {
            return 10000L; //(10 seconds in milliseconds)
        }
    }, 
    /**
     * The milliseconds between api threads checks for
     * if any DAO failedover and thus DE configuration for that 
     * DAO needs to move to the other DAO Chassis.
     * The last DAO that serviced the failedover NS needs to
     * initiate the move.  For AM/FM the interval needs to be
     * greater than keep alive.
     */
    FAILOVER_CHECK_INTERVAL {
        // The default 30000 stays above KEEP_ALIVE_INTERVAL's 10000, as the rule above requires;
        // keep that order when changing either default.
        @Override
        public long defaultLongValue() {
            return 30000L; //(30 seconds in milliseconds)
        }
    }, 
    /**
     * The milliseconds between DE threads polling for
     * messages to process.
     */
    CHECK_MESSAGES_INTERVAL {
        @Override
        public long defaultLongValue() {
            return 5000L; //(5 seconds in milliseconds)
        }
    }, 
    /**
     * The milliseconds between DE threads polling for
     * sessions assigned to that thread.  When sessions
     * exist, the DE will process them.  When no sessions exists,
     * the DE will log that a check happened.
     */
    CHECK_SESSIONS_INTERVAL {
        @Override
        public long defaultLongValue() {
            return 30000L; //(30 seconds in milliseconds)
        }
    }, 
    /**
     * The milliseconds between DE threads logging the instance components statistics
     */
    LOG_COMPONENT_STATISTICS_INTERVAL {
        @Override
        public long defaultLongValue() {
            return 60000L; //(1 minute in milliseconds)
        }
    }, 
    /**
     * The boolean that will indicate whether DE Components are writing
     * statistics counts to the log or not. 
     */
    COMPONENT_STATISTICS_LOGGING_ENABLED,
    /**
     * The milliseconds between polling for instnaces ready to recover messages.
     */
    RECOVER_MSGS_INTERVAL {
        @Override
        public long defaultLongValue() {
            return 15000L; //(15 seconds in milliseconds)
        }
    },
    
    // Script related Configuration Parameters
    SCRIPT_LOG_DIRECTORY,
    
    /**
     * The boolean that will indicate whether DE Components are writing hibernate generated
     * usage statistics to the log or not. 
     */
    HIBERNATE_STATISTICS_LOGGING_ENABLED,
    /**
     * The milliseconds between DE threads logging the instance components statistics
     */
    HIBERNATE_STATISTICS_LOG_INTERVAL {
        @Override
        public long defaultLongValue() {
            return 60000L; //(1 minute in milliseconds)
        }
    }, 
    /**
     * The milliseconds between each system health monitor execution 
     */
    HM_DATABASE_POLLING_INTERVAL {
        @Override
        public long defaultLongValue() {
            return 30000L; //(30 seconds in milliseconds)
        }
    }, 
    /**
     * The milliseconds between each system health monitor execution of the 
     * Java Messages Server status polling method
     */
    HM_MESSAGE_BUS_POLLING_INTERVAL {
        @Override
        public long defaultLongValue() {
            return 30000L; //(30 seconds in milliseconds)
        }
    }, 
    /**
     * The milliseconds between notifications about a system component failure
     */
    HM_NOTIFICATION_INTERVAL {
        // Evaluated in long because of the 1000L factor: 5 × 60 × 1000 = 300000.
        @Override
        public long defaultLongValue() {
            return 5 * 60 * 1000L; //(default of 5 minutes in milliseconds)
        }
    }, 
    /**
     * The automatically generated email sender for all HM email notifications
     */
    HM_MAIL_SENDER, 
    /**
     * The mail server port for sending HM emails
     */
    HM_MAIL_PORT,
    /**
     * The mail server host for sending HM emails
     */
    HM_MAIL_HOST,
    /**
     * The mail recipient address for where HM notifications go
     */
    HM_MAIL_RECIPIENT,
    /**
     * The file path to the script to execute for an automated notification of a system 
     * failure
     */
    HM_EXECUTABLE,
    /**
     * The system component actively responsible for HM notifications
     * (NOTE: All HM notifications will be sent through this single Instance.
     * If the AS Node responsible for this notification fails, A HM notification 
     * cannot occur.)
     */
    HM_NOTIFICATION_TARGET,
    /**
     * Flag showing if service providers allow failed notification thresholds
     * for system health monitoring.
     */
    HM_ENABLE_SERVICE_PROVIDER_NOTIFICATIONS,
    /**
     * The number of failures that must occur before a service provider notification
     * is sent out.
     */
    HM_SERVICE_PROVIDER_FAILURE_THRESHOLD {
        // A count, not a duration: with a threshold of 1 a single failure within the check period
        // is enough.
        @Override
        public long defaultLongValue() {
            return 1L; //(default of 1)
        }
    }, 
    /**
     * The period over which service provider failures will be considered in the threshold
     * 
     */
    HM_SERVICE_PROVIDER_FAILURE_CHECK_PERIOD {
        // Minutes, not milliseconds like most defaults here: 1 is one minute.
        @Override
        public long defaultLongValue() {
            return 1L; //(default of 1 minute)
        }
    }, 
    /**
     * The length of time after the most recent time that a NC or DE Component had
     * failed a message that another notification may be sent.
     */
    HM_SERVICE_PROVIDER_FAILURE_SUPPRESSION_PERIOD {
        // Also minutes: 60 gives the hour stated.
        @Override
        public long defaultLongValue() {
            return 60L; //(default of an hour)
        }
    } ,
    /**
     * The number of Java Messaging Srever heartbeat messages that can be missed 
     * before a Java Messaging Server failure notification is sent out.  (Note that
     * the polling interval is controlled by the Configuration Parameter HM_MESSAGE_BUS_POLLING_INTERVAL.)
     */
    HM_IA_HEARTBEAT_FAILURE_THRESHOLD {
        // With the default 30000 ms polling of HM_MESSAGE_BUS_POLLING_INTERVAL, 5 missed
        // heartbeats span about 5 × 30 s = 150 s before a notification.
        @Override
        public long defaultLongValue() {
            return 5L; //(default of 5)
        }
    }, 
    
    /**
     * The HUB will use this as the sampling frequency of the DE Node Statistics in seconds.
     */
    NM_SAMPLE_FREQUENCY {
        // Seconds, per the doc above, not milliseconds.
        @Override
        public long defaultLongValue() {
            return 30L; //(30 seconds default)
        }
    }, 
    /**
     * The HUB will use this as the aggregation period for the DE Node Statistics in minutes.
     */
    NM_AGGREGATION_PERIOD {
        // Minutes: 5 minutes of 30-second samples is 5 × 60 / 30 = 10 samples per aggregation
        // period.
        @Override
        public long defaultLongValue() {
            return 5L; //(5 minutes default)
        }
    }, 
    /**
     * Anything in milliseconds over this value of aggregate latency will trigger a remove event alarm.
     */
    NM_LATENCY_THRESHOLD {
        @Override
        public long defaultLongValue() {
            // Milliseconds of aggregate latency; only values above 300 trigger.
            return 300L; //(300 milliseconds default)
        }
    }, 
    /**
     * Anything over this value of aggregate dropped events will trigger a remove event alarm.
     */
    NM_DROP_THRESHOLD {
        @Override
        public long defaultLongValue() {
            // "Over" 1 means two or more dropped events trigger.
            return 1L;
        }
    },
    HUB_PORT,
    MAIN_NOTIFY_ACTION_ENABLED,
    MAIN_DELETE_ACTION_ENABLED,
    MAIN_DELINK_ACTION_ENABLED,
    MAIN_DELIVERED_ACTION_ENABLED,
    HANDLER_NOTIFY_ACTION_ENABLED,
    HANDLER_DELETE_ACTION_ENABLED,
    HANDLER_DELINK_ACTION_ENABLED,
    HANDLER_DELIVERED_ACTION_ENABLED,
    PRESENTATION_NOTIFY_ACTION_ENABLED,
    PRESENTATION_DELETE_ACTION_ENABLED,
    PRESENTATION_DELINK_ACTION_ENABLED,
    PRESENTATION_DELIVERED_ACTION_ENABLED,
    
    NRE_COMMAND_THREAD_POOL_SIZE,
    NRE_EVENT_THREAD_POOL_SIZE,
    NRE_RECOVER_EVENT_PERIOD {
        @Override
        public long defaultLongValue() {
            return 5000L;   // default of 5 seconds
        }
    } ,
    
    ND_DISPATCHER_SERVICEABLE_PERIOD {
        @Override
        public long defaultLongValue() {
            // The product is computed in int and then widened to long: 30 × 60 × 1000 = 1800000,
            // within int range.
            return 30 * 60 * 1000;   // default of 30 minutes
        }
    } ,
    
    DE_WORK_REQUEST_FEQUENCY,
    DE_MAXIMUM_OUTBOUND_JOBS,
    
    AS_NODE_MAX_API_CONNECTIONS,
    AS_NODE_MAX_CONCURR_DE_CONNECTIONS,
    NS_NODE_MAX_CONCURR_DE_CONNECTIONS,
    NS_NODE_PRIMARY_AS_NODE_LOCATION,
    NS_NODE_SECONDARY_AS_NODE_LOCATION,
    
    /**
     * The RB Activity to be logged for instance administration
     */
    RB_DATABASE_ACTIVITY_POLLING_INTERVAL {
        @Override
        public long defaultLongValue() {
            return 60000L; //(1 minute in milliseconds)
        }
    }, 
    
    /**
     * The RB Resource expiration activity to be logged for instance administration
     */
    RB_RESOURCE_EXPIRED_VOICE_MSG_INTERVAL {
        @Override
        public long defaultLongValue() {
            return 60000L; //(1 minute in milliseconds)
        }
    }, 

    
    /**
     * The RB database cleanup activitty to be logged for instance administration
     */
    RB_DATABASE_EXPIRED_POLLING_INTERVAL {
        @Override
        public long defaultLongValue() {
            // 3600000 = 60 × 60 × 1000.
            return 3600000L; //(1 hour in milliseconds)
        }
    }, 

    
    /**
     * The RB minutes that a resource will be kept in the database after it has
     * expired before it is deleted from the database.(or any database actions would occur)
     */
    RB_RESOURCE_EXPIRATION_TIME_MIN {
        // Minutes, not milliseconds: 1440 = 24 × 60.
        @Override
        public long defaultLongValue() {
            // The default minutes that a resource will be kept in the database after it has
            // expired before it is deleted from the database.(or any database actions would occur)
            return 1440; //(24 hours in minutes (24h * 60m/h))
        }
    },

    /**
     * The location of the directory in which RB stages generated resources 
     */
    RB_RESOURCE_DIRECTORY,
    SAN_LOCATION,

    /**
     * The all in 1, it will be AS Node and NS Node in 1. So, the initial
     * Configuration for the all in 1 During installation will be 
     * injected in two subsections, one for AS Node and one for as NS Node
     */
    ALL_IN_ONE_NODE_AS_NODE_LOCATION,
    ALL_IN_ONE_NODE_MAX_API_CONNECTIONS,
    ALL_IN_ONE_MAX_CONCURR_DE_CONNECTIONS,
    
    //sms channel properties
    /**
     * determines if SMS simple replies are enabled or not
     */
    ENABLE_SMS_SIMPLE_RESPONSE,
    /**
     * determines if SMS reply validation is enabled or not
     */
    ENABLE_SMS_VALIDATION,
    /**
     * the template string used for SMS reply validation
     */
    SMS_VALIDATION_TEMPLATE,
    /**
     * the pattern string used for SMS reply validation
     */
    SMS_VALIDATION_PATTERN,
    
    /**
     * These deprecated constants remain, so key strings with these names still resolve through
     * valueOf; direct use in code draws a deprecation warning.
     */
    @Deprecated
    ENABLE_SMPP_SIMPLE_RESPONSE,
    @Deprecated
    ENABLE_SMPP_VALIDATION,
    @Deprecated
    SMPP_VALIDATION_TEMPLATE,
    @Deprecated
    SMPP_VALIDATION_PATTERN,

    // Device and Driver properties
    SHARED_RESPONSE_TIMEOUT,
    SHARED_CARRIER_DETECT_TIMEOUT,
    SHARED_SERIAL_DEVICE_XML_DESCRIPTION,
    MAIL_SOCKET_PROXY_XML_DESCRIPTION,
    SNPP_SOCKET_PROXY_XML_DESCRIPTION,
    SMPP_SOCKET_PROXY_XML_DESCRIPTION,
    UCP_SOCKET_PROXY_XML_DESCRIPTION,
    WCTP_SOCKET_PROXY_XML_DESCRIPTION,
    JABBER_SOCKET_PROXY_XML_DESCRIPTION,
    HTTP_SOCKET_PROXY_XML_DESCRIPTION,
    PHONE_CLASS_XML_DESCRIPTION,
    GSM_SERIAL_DEVICE_XML_DESCRIPTION,
    PHONE_LINE_XML_DESCRIPTION,
    PHONE_ENGINE_DIRECTORY,
    
    // Mail properties
    MAIL_POLL_INTERVAL,
    MAIL_PROTOCOL,
    MAIL_NOTIFICATION_KEY,
    MAIL_RESPONSE_KEY,
    MAIL_DEFAULT_MESSAGE,
    MAIL_RESPONSE_MESSAGE,
    MAIL_CHOICE_MESSAGE,
    MAIL_SERVER_ADDRESS,
    MAIL_SERVER_PORT,
    MAIL_DOMAIN_NAME,
    MAIL_ACCOUNT,
    MAIL_PASSWORD,
    MAIL_SSL_FLAG,
    MAIL_SENDER_FORMAT,
    
    // Notes properties
    NOTES_POLL_INTERVAL,
    NOTES_NOTIFICATION_KEY,
    NOTES_RESPONSE_KEY,
    NOTES_DEFAULT_MESSAGE,
    NOTES_RESPONSE_MESSAGE,
    NOTES_CHOICE_MESSAGE,
    NOTES_SERVER_ADDRESS,
    NOTES_MAIL_BOX,
    NOTES_ACCOUNT,
    NOTES_PASSWORD,
    NOTES_SSL_FLAG,
    NOTES_TWO_WAY_FLAG,
    NOTES_SENDER,
    
    // MAPI properties
    MAPI_POLL_INTERVAL,
    MAPI_NOTIFICATION_KEY,
    MAPI_RESPONSE_KEY,
    MAPI_DEFAULT_MESSAGE,
    MAPI_RESPONSE_MESSAGE,
    MAPI_CHOICE_MESSAGE,
    MAPI_PROFILE,
    MAPI_PASSWORD,
    
    // TCP properties
    TAPL_PORT_PATH,
    // GSM properties
    GSM_RESPONSE_TIMEOUT,
    GSM_CARRIER_DETECT_TIMEOUT,
    GSM_NOTIFICATION_KEY,
    GSM_RESPONSE_KEY,
    GSM_DEFAULT_MESSAGE,
    GSM_RESPONSE_MESSAGE,
    GSM_CHOICE_MESSAGE,
    GSM_SESSION_TIMEOUT,
    GSM_MAXIMUM_THREADS,
    /**
     * SMPP Configuration Parameters
     */
    SMPP_NOTIFICATION_KEY,
    SMPP_RESPONSE_KEY,
    SMPP_DEFAULT_MESSAGE,
    SMPP_RESPONSE_MESSAGE,
    SMPP_CHOICE_MESSAGE,
    
    SMPP_SERVER_ADDRESS,
    SMPP_SERVER_PORT,
    SMPP_SYSTEM_ID,
    SMPP_SYSTEM_TYPE,
    SMPP_PASSWORD,
    SMPP_ADDRESS_RANGE,
    SMPP_ADDRESS_RANGE_TON,
    SMPP_ADDRESS_RANGE_NPI,
    SMPP_SOURCE_ADDRESS,
    SMPP_SOURCE_TON,
    SMPP_SOURCE_NPI,
    SMPP_DEST_TON,
    SMPP_DEST_NPI,
    SMPP_RECEIVE_TIMEOUT,
    SMPP_HEARTBEAT_INTERVAL,
    SMPP_SESSION_TIMEOUT,
    SMPP_TRANS_MODE,
    SMPP_ENQUIRE_INTERVAL,
    
    SMPP_SUPPORT_REPORT,
    SMPP_REPORT_ID_LOCATION,
    SMPP_REPORT_STATUS_LOCATION,
    SMPP_REPORT_ECODE_LOCATION,
    SMPP_REPORT_DELIVERED,
    SMPP_REPORT_READ,
    SMPP_REPORT_FAILED,
    /**
     * Jabber properties
     */
    JABBER_SERVER,
    JABBER_PORT,
    JABBER_ACCOUT,
    JABBER_PASSWORD,
    JABBER_SSL,
    
    // VDE
    VDE_RECEIVE_PORT,
    VDE_MAIL_NOTIFICATION_KEY,
    VDE_MAIL_RESPONSE_KEY,
    VDE_MAIL_DEFAULT_MESSAGE,
    VDE_MAIL_RESPONSE_MESSAGE,
    VDE_MAIL_CHOICE_MESSAGE,
    
    VDE_GSM_NOTIFICATION_KEY,
    VDE_GSM_RESPONSE_KEY,
    VDE_GSM_DEFAULT_MESSAGE,
    VDE_GSM_RESPONSE_MESSAGE,
    VDE_GSM_CHOICE_MESSAGE,
    
    // SIP properties
    SIP_CALLBACK_NUMBER,
    SIP_DEFAULT_PLAY_DATE_FORMAT,
    SIP_TTS_ENGINE_TYPE,
    SIP_TTS_ENGINE_PERSONALITY,
    SIP_TTS_ENGINE_SERVER,
    SIP_TTS_ENGINE_PORT,
    SIP_ASR_ENGINE_NAME,
    SIP_DEFAULT_INITIAL_LANGUAGE,
    SIP_DEFAULT_CALLIN_CONTACT_SCRIPT,
    SIP_DEFAULT_CALLIN_CONTACT_SCRIPT_ORG,
    SIP_DEFAULT_CALLIN_CONTACT_SCRIPT_PACKAGE,
    SIP_GREETING_LENGTH,
    SIP_MACHINE_SILENCE,
    SIP_HUMAN_SILENCE,
    SIP_CODEC,
    SIP_REGISTRATION_XML_DESCRIPTION,
    
    SIP_SILENCE_THRESHOLD,
    SIP_NOISE_LEVEL,
    
    SIP_MAX_INBOUND_CALL,
    
    // Phone configuration properties
    PHONE_USE_VIRTUAL_PHONE,
    PHONE_NUMBER_OF_LINES,
    PHONE_RESERVED_INBOUND_LINES,
    PHONE_MACHINE_DETECT_THRESHOLD,
    PHONE_CALLBACK_NUMBER,
    PHONE_DEFAULT_PLAY_DATE_FORMAT,
    PHONE_GLOBAL_CALL_PROTOCOL,
    PHONE_TTS_ENGINE_PERSONALITY,
    PHONE_ASR_ENGINE_NAME,
    PHONE_DEFAULT_CALLIN_CONTACT_SCRIPT,
    PHONE_DEFAULT_CALLIN_CONTACT_SCRIPT_ORG,
    PHONE_DEFAULT_CALLIN_SCRIPT_PACKAGE,
    PHONE_DEFAULT_INITIAL_COUNTRY,
    PHONE_DEFAULT_INITIAL_LANGUAGE,
    PHONE_DEFAULT_PHONE_LINE_CLASS,
    PHONE_INTERCEPT_MODE_FLAG,
    PHONE_LOW_2_RING_MINIMUM,
    PHONE_MAXIMUM_ANSWER,
    PHONE_ANSWER_DEGLITCHER,
    ENABLE_PHONE_EXTENSIONS,
    
    
    // HTTPC properties
    HTTPC_NOTIFICATION_KEY,
    HTTPC_RESPONSE_KEY,
    HTTPC_DEFAULT_MESSAGE,
    HTTPC_RESPONSE_MESSAGE,
    HTTPC_CHOICE_MESSAGE;
    	
   
    /**
     * Base behaviour for every constant without a body of its own: it throws
     * TelviRoInvalidStateException naming this constant, so callers may only ask for the
     * defaults of keys that override it, such as DB_CONNECTION_FAILOVER_PERIOD. Giving a key a
     * default means adding its own override.
     */
    public long defaultLongValue() {
        throw new TelviRoInvalidStateException(new LogProxy(ConfigurationParameterKey.class).logString(ModelLogMessages.INVALID_DEF_VALUE, this));
    }
    
}
