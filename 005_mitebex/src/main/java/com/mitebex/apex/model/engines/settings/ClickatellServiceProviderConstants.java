/*
 * Holds constant parameter key names, default values for some of those keys, a timestamp pattern
 * and a message-ID delimiter.
 */
package com.mitebex.apex.model.engines.settings;

public interface ClickatellServiceProviderConstants {

    String USER = "user";
    String PASSWORD = "password";

    String TO = "to";
    /**
     * The defaults for TO and TEXT are tokens in $(name) form, not literal values.
     */
    String TO_DEFAULT_VALUE = "$(pin)";
    String TEXT = "text";
    String TEXT_DEFAULT_VALUE = "$(message)";
    String MO = "mo";
    String MO_DEFAULT_VALUE = "1";
    String CALLBACK = "callback";
    String CALLBACK_DEFAULT_VALUE = "3";

    String FROM = "from";
    String TIME_STAMP = "timestamp";
    String API_MSG_ID = "apiMsgId";
    String CLI_MSG_ID = "cliMsgId";
    String STATUS = "status";
    String CHARGE = "charge";
    String API_ID = "api_id";
    String MO_MESSAGE_ID = "moMsgId";
    String CHARSET = "charset";
    String UDH = "udh";
    /**
     * The pattern has a four-digit year, two-digit month and day, then 24-hour time to the second.
     */
    String CLICKATELL_TWO_WAY_DATE_FORMAT = "yyyy-MM-dd HH:mm:ss";
    String CLI_MSG_ID_DELIM = ":";
}
