/*
 * Named string constants used as keys under which device-engine work items, settings and session
 * data are stored and looked up. As compile-time constants in an interface, their values are
 * copied into every class that references them, so changing a value means recompiling those
 * callers too.
 */
package com.mitebex.apex.component.device.engine;

/**
 * Interface fields are implicitly public, static and final, so the modifiers here repeat what the
 * language already gives; a class implementing this interface can use the keys without qualifying
 * them.
 */
public interface ResourceEnvironmentKeys {

    public static final String WORK_PAY_LOADID = "w payload";

    public static final String SERIAL_PORT = "s port";
    public static final String SERIAL_PORT_DRIVER = "";
    public static final String PHONE_CLASS = "p class";
    public static final String SERIAL_PORT_SETTING = "s port s";

    public static final String QUERY_WORK = "q work";
    public static final String EMAIL_QUERY_SETTING = "e q set";
    public static final String EMAIL_QUERY_BASES_ON_INCOME = "e b incom";
    public static final String NOTES_QUERY_SETTING = "n q set";
    public static final String NOTES_QUERY_ACCOUNT = "";
    public static final String MAPI_QUERY_SETTING = "m q set";
    public static final String ENGINE_SETTINGS = "";

    public static final String SERVICE_PROVIDEER = "";
    public static final String NOTIFICATION_JOB = "";
    public static final String CONTACT_JOB = "cont job";

    public static final String INBOUND_WORK = "";
    public static final String RESOURCE_CONNECTED = "";

    public static final String RESOURCE_GSM_SETTINGS = "";
    public static final String RESOURCE_GSM_DEVICE_INFO = "";
    public static final String GSM_QUERY_SETTING = "";
    public static final String SMPP_SERVER_SETTING = "";

    public static final String SESSION_TIMEOUT = "s t out";
    public static final String SESSION_EXPIRED_DATE = "s e date";

    public static final String SMPP_RECEIVE_SESSION = "";
    public static final String SMPP_SEND_SESSION = "smpp send sess";
    public static final String SMPP_DUPLEX_SESSION = "";
    public static final String SMPP_DUPLEX_QUEUE = "";

    public static final String VDEV_SERVER_SETTING = "";
    public static final String VDEV_INBOUND_FACTORY = "";
    public static final String VDEV_INBOUND_FACILITATOR = "";

    public static final String PHONE_LINE_CALL_OUT = "";

    public static final String COMPANY_NAME = "company name";
    public static final String COMPANY_ID = "company id";
    public static final String PERSON_NOTIFICATION_ID = "person notif id";

}
