/*
 * Holds string constants meant as setting keys for Resource objects; interface fields are
 * implicitly public, static and final, so they act as shared constants. Any class implementing the
 * interface can use them unqualified. The constants carry no behaviour of their own, and callers
 * depend on these exact string values when they store settings and read them back.
 */
package com.mitebex.apex.component.device.engine;

public interface ResourceEnvironmentKeys {

    String WORK_PAY_LOADID = "w payload";
    String SERIAL_PORT = "s port";
    String SERIAL_PORT_DRIVER = "";
    String PHONE_CLASS = "p class";
    String SERIAL_PORT_SETTING = "s port s";
    String QUERY_WORK = "q work";
    String EMAIL_QUERY_SETTING = "e q set";
    String EMAIL_QUERY_BASES_ON_INCOME = "e b incom";
    String NOTES_QUERY_SETTING = "n q set";
    String NOTES_QUERY_ACCOUNT = "";
    String MAPI_QUERY_SETTING = "m q set";
    String ENGINE_SETTINGS = "";
    String SERVICE_PROVIDEER = "";
    String NOTIFICATION_JOB = "";
    String CONTACT_JOB = "cont job";
    String INBOUND_WORK = "";
    String RESOURCE_CONNECTED = "";
    String RESOURCE_GSM_SETTINGS = "";
    String RESOURCE_GSM_DEVICE_INFO = "";
    String GSM_QUERY_SETTING = "";
    String SMPP_SERVER_SETTING = "";
    String SESSION_TIMEOUT = "s t out";
    String SESSION_EXPIRED_DATE = "s e date";
    String SMPP_RECEIVE_SESSION = "";
    String SMPP_SEND_SESSION = "smpp send sess";
    String SMPP_DUPLEX_SESSION = "";
    String SMPP_DUPLEX_QUEUE = "";

    String VDEV_SERVER_SETTING = "";
    String VDEV_INBOUND_FACTORY = "";
    String VDEV_INBOUND_FACILITATOR = "";
    String PHONE_LINE_CALL_OUT = "";

    String COMPANY_NAME = "company name";
    String COMPANY_ID = "company id";
}
