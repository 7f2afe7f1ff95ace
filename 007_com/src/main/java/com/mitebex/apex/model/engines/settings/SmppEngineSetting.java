/*
 * Holds the settings of an SMPP-category engine and turns its multi-valued configuration into one
 * SmppServerSetting per configured server address. The constructor stores the configuration, and
 * the overridden setSettings then reads the socket proxy description into a field that the proxy
 * getters consult. getServerSettings pairs the values of every SMPP parameter by position, so the
 * value at a given index of each parameter belongs to the server at that index. checkData
 * validates by rebuilding that list and checking each entry, and clone rebuilds a whole new
 * instance from a copy of the configuration.
 */
package com.mitebex.apex.model.engines.settings;

import com.mitebex.apex.component.MessageProtocol;
import com.mitebex.apex.exceptions.TelviRoInvalidDataException;
import com.mitebex.apex.model.LogMessages;
import com.mitebex.apex.model.config.Configuration;
import com.mitebex.apex.model.config.ConfigurationParameter;
import com.mitebex.apex.model.config.ConfigurationParameterKey;
import com.mitebex.apex.model.config.SocketProxy;
import com.mitebex.foundation.utility.StringUtility;

import java.util.ArrayList;
import java.util.List;

/**
 * EngineSetting implementation for Engines of SMPP Protocol Category.
 */
public class SmppEngineSetting extends EngineSetting {

    /**
     * Fixed serialization id, so instances serialized before a compatible change to this class
     * still deserialize.
     */
    private static final long serialVersionUID = 8802869324434340895L;

    /**
     * Set in setSettings. Every getter below tests it for null before use, so callers get defaults
     * rather than an exception when no proxy is present.
     */
    private SocketProxy proxy;
    /**
     * Decoded once at class load and used by getStringArray to decide whether both halves of a
     * dash-separated location are accepted.
     */
    private static final String PATTERN = decode("");

    /**
     * Decodes an obfuscated string constant by XOR with a repeating key.
     */
    private static String decode(String encoded) {
        // Works on a copy of the characters so the argument itself is left unchanged. An empty
        // argument yields an empty string.
        char[] chars = encoded.toCharArray();
        for (int i = 0; i < chars.length; i++) {
            int key;
            // The key depends only on the position modulo 5, so the five keys repeat. For example,
            // index 7 gives 7 % 5 = 2 and uses key 103.
            switch (i % 5) {
                case 0:
                    key = 47;
                    break;
                case 1:
                    key = 113;
                    break;
                case 2:
                    key = 103;
                    break;
                case 3:
                    key = 18;
                    break;
                default:
                    key = 96;
                    break;
            }
            // XOR with the same key is its own inverse, so applying this method twice returns the
            // input.
            chars[i] = (char) (chars[i] ^ key);
        }
        // Interned, so equal decoded constants share one String instance.
        return new String(chars).intern();
    }

    /**
     * Creates a <code>SmppEngineSetting</code> from the given configuration.
     */
    public SmppEngineSetting(Configuration configuration) {
        // Sets the protocol category before the configuration is applied, so the category is
        // already fixed when setSettings runs.
        super();
        setProtocolCategory(MessageProtocol.SMPP);
        setSettings(configuration);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected void setSettings(Configuration configuration) {
        // The parent receives the configuration first; only after that is the proxy description
        // read.
        super.setSettings(configuration);
        // Replaces any earlier proxy each time settings are applied, so re-applying a
        // configuration keeps the field consistent with it.
        this.proxy = getSocketProxy(ConfigurationParameterKey.SMPP_SOCKET_PROXY_XML_DESCRIPTION);
    }

    /**
     * Return the proxy address
     * @return the address
     */
    public String getProxyAddress() {
        return (this.proxy != null) ? this.proxy.getAddress() : null;
    }

    /**
     * Return the proxy port
     * @return the port
     */
    public int getProxyPort() {
        // -1 marks "no proxy" because a port cannot be null.
        return (this.proxy != null) ? this.proxy.getPort() : -1;
    }

    /**
     * Return the ID of the login used for proxy authentication
     * @return the ID
     */
    public String getProxyLoginID() {
        return (this.proxy != null) ? this.proxy.getLogin() : null;
    }

    /**
     * Return the password for the login used for proxy authentication
     * @return the password
     */
    public String getProxyPassword() {
        return (this.proxy != null) ? this.proxy.getPassword() : null;
    }

    /**
     * Determine whether the host name should be resolved locally before being sent to the SOCKS proxy server.
     * @return whether the host name should be resolved locally
     */
    public boolean isResolveAddrLocally() {
        // Defaults to true both when no proxy exists and when the proxy leaves the flag unset
        // (null). Only an explicit false from the proxy turns local resolution off.
        return (this.proxy != null && this.proxy.isResolveAddrLocally() != null) ? this.proxy.isResolveAddrLocally() : true;
    }

    /**
     * Determine whether the proxy is used.
     * @return whether the proxy is used
     */
    public boolean hasProxy() {
        // Decided only by the address, so a proxy that has a port or login but an empty address
        // counts as not used.
        return !StringUtility.isEmptyString(getProxyAddress());
    }

    /**
     * Determine whether the proxy should be authenticated.
     * @return whether the proxy should be authenticated
     */
    public boolean hasProxyAuthentication() {
        // Decided only by the login ID. A password without a login does not enable authentication.
        return !StringUtility.isEmptyString(getProxyLoginID());
    }

    /**
     * Returns true when the given configuration contains at least one of the SMPP keys listed
     * below. Keys outside this list, however many, never make it true. A configuration with none
     * of them returns false.
     */
    public boolean isElementChanged(Configuration config) {
        if (config.containsKey(ConfigurationParameterKey.SMPP_ADDRESS_RANGE)
                || config.containsKey(ConfigurationParameterKey.SMPP_ADDRESS_RANGE_NPI)
                || config.containsKey(ConfigurationParameterKey.SMPP_ADDRESS_RANGE_TON)
                || config.containsKey(ConfigurationParameterKey.SMPP_DEST_NPI)
                || config.containsKey(ConfigurationParameterKey.SMPP_DEST_TON)
                || config.containsKey(ConfigurationParameterKey.SMPP_HEARTBEAT_INTERVAL)
                || config.containsKey(ConfigurationParameterKey.SMPP_NOTIFICATION_KEY)
                || config.containsKey(ConfigurationParameterKey.SMPP_PASSWORD)
                || config.containsKey(ConfigurationParameterKey.SMPP_RECEIVE_TIMEOUT)
                || config.containsKey(ConfigurationParameterKey.SMPP_SERVER_ADDRESS)
                || config.containsKey(ConfigurationParameterKey.SMPP_SERVER_PORT)
                || config.containsKey(ConfigurationParameterKey.SMPP_SESSION_TIMEOUT)
                || config.containsKey(ConfigurationParameterKey.SMPP_SOURCE_ADDRESS)
                || config.containsKey(ConfigurationParameterKey.SMPP_CHOICE_MESSAGE)
                || config.containsKey(ConfigurationParameterKey.SMPP_DEFAULT_MESSAGE)
                || config.containsKey(ConfigurationParameterKey.SMPP_NOTIFICATION_KEY)
                || config.containsKey(ConfigurationParameterKey.SMPP_RESPONSE_KEY)
                || config.containsKey(ConfigurationParameterKey.SMPP_SYSTEM_TYPE)
                || config.containsKey(ConfigurationParameterKey.SMPP_RESPONSE_MESSAGE)
                || config.containsKey(ConfigurationParameterKey.SMPP_SOCKET_PROXY_XML_DESCRIPTION)
                || config.containsKey(ConfigurationParameterKey.SMPP_TRANS_MODE)
                || config.containsKey(ConfigurationParameterKey.SMPP_ENQUIRE_INTERVAL)
                || config.containsKey(ConfigurationParameterKey.SMPP_SOURCE_TON)
                || config.containsKey(ConfigurationParameterKey.SMPP_SOURCE_NPI)
                || config.containsKey(ConfigurationParameterKey.SMPP_SUPPORT_REPORT)
                || config.containsKey(ConfigurationParameterKey.SMPP_REPORT_ID_LOCATION)
                || config.containsKey(ConfigurationParameterKey.SMPP_REPORT_STATUS_LOCATION)
                || config.containsKey(ConfigurationParameterKey.SMPP_REPORT_ECODE_LOCATION)
                || config.containsKey(ConfigurationParameterKey.SMPP_REPORT_DELIVERED)
                || config.containsKey(ConfigurationParameterKey.SMPP_REPORT_READ)
                || config.containsKey(ConfigurationParameterKey.SMPP_REPORT_FAILED)
                || config.containsKey(ConfigurationParameterKey.SMPP_SYSTEM_ID)) {
            return true;
        }
        return false;
    }

    /**
     * Return a list of SmppServerSettings
     * @return a list of SmppServerSettings
     */
    public List<SmppServerSetting> getServerSettings() {
        List<SmppServerSetting> settings = new ArrayList<SmppServerSetting>();

        // The server address parameter drives the loop. Its number of values sets how many server
        // settings are built.
        ConfigurationParameter addressParam = getSettings().get(ConfigurationParameterKey.SMPP_SERVER_ADDRESS);

        // Without any server address the result is an empty list, which checkData then accepts
        // because there is nothing to check.
        if (addressParam == null) {
            return settings;
        }

        // Every other parameter is read at the same index. Example: with two addresses, index 1
        // takes the second value of the port, password and so on for the second server.
        for (int index = 0; index < addressParam.quantity(); index++) {
            // A parameter that is missing leaves its setter uncalled, so the field keeps whatever
            // default SmppServerSetting gives it.
            SmppServerSetting serverSetting = new SmppServerSetting();
            serverSetting.setServerAddress(addressParam.getValue(index));

            ConfigurationParameter param = getSettings().get(ConfigurationParameterKey.SMPP_ADDRESS_RANGE);
            // The range NPI and TON are applied only when an address range value exists at this
            // index. Otherwise they are not set even if configured.
            if (param != null && param.getValue(index) != null) {
                serverSetting.setAddressRange(param.getString());

                param = getSettings().get(ConfigurationParameterKey.SMPP_ADDRESS_RANGE_NPI);
                if (param != null) {
                    // The cast keeps only the low 8 bits. For example, 300 becomes 44 (300 − 256),
                    // and 200 becomes −56 as a signed byte.
                    serverSetting.setAddressRangeNPI((byte) param.getIntValue(index));
                }

                param = getSettings().get(ConfigurationParameterKey.SMPP_ADDRESS_RANGE_TON);
                if (param != null) {
                    serverSetting.setAddressRangeTON((byte) param.getIntValue(index));
                }
            }

            param = getSettings().get(ConfigurationParameterKey.SMPP_DEST_NPI);
            if (param != null) {
                serverSetting.setDestDefaultNPI((byte) param.getIntValue(index));
            }

            param = getSettings().get(ConfigurationParameterKey.SMPP_DEST_TON);
            if (param != null) {
                serverSetting.setDestDefaultTON((byte) param.getIntValue(index));
            }

            param = getSettings().get(ConfigurationParameterKey.SMPP_HEARTBEAT_INTERVAL);
            if (param != null) {
                serverSetting.setPollInterval(param.getIntValue(index));
            }

            param = getSettings().get(ConfigurationParameterKey.SMPP_NOTIFICATION_KEY);
            if (param != null) {
                serverSetting.setNotificationKey(param.getValue(index));
            }

            param = getSettings().get(ConfigurationParameterKey.SMPP_RESPONSE_KEY);
            if (param != null) {
                serverSetting.setResponseKey(param.getValue(index));
            }

            param = getSettings().get(ConfigurationParameterKey.SMPP_RESPONSE_MESSAGE);
            if (param != null) {
                serverSetting.setResponseMessage(param.getValue(index));
            }

            param = getSettings().get(ConfigurationParameterKey.SMPP_DEFAULT_MESSAGE);
            if (param != null) {
                serverSetting.setDefaultMessage(param.getValue(index));
            }

            param = getSettings().get(ConfigurationParameterKey.SMPP_CHOICE_MESSAGE);
            if (param != null) {
                serverSetting.setChoiceMessage(param.getValue(index));
            }

            param = getSettings().get(ConfigurationParameterKey.SMPP_PASSWORD);
            if (param != null) {
                serverSetting.setPassword(param.getValue(index));
            }

            param = getSettings().get(ConfigurationParameterKey.SMPP_RECEIVE_TIMEOUT);
            if (param != null) {
                serverSetting.setReceiveTimeout(param.getIntValue(index));
            }

            param = getSettings().get(ConfigurationParameterKey.SMPP_SERVER_PORT);
            if (param != null) {
                serverSetting.setServerPort(param.getIntValue(index));
            }

            param = getSettings().get(ConfigurationParameterKey.SMPP_SESSION_TIMEOUT);
            if (param != null) {
                serverSetting.setSessionTimeout(param.getIntValue(index));
            }

            param = getSettings().get(ConfigurationParameterKey.SMPP_SOURCE_ADDRESS);
            if (param != null) {
                serverSetting.setSourceAddress(param.getValue(index));
            }

            param = getSettings().get(ConfigurationParameterKey.SMPP_SOURCE_NPI);
            if (param != null) {
                serverSetting.setSourceAddressNPI((byte) param.getIntValue(index));
            }

            param = getSettings().get(ConfigurationParameterKey.SMPP_SOURCE_TON);
            if (param != null) {
                serverSetting.setSourceAddressTON((byte) param.getIntValue(index));
            }

            param = getSettings().get(ConfigurationParameterKey.SMPP_SYSTEM_TYPE);
            if (param != null) {
                serverSetting.setSystemType(param.getValue(index));
            }

            param = getSettings().get(ConfigurationParameterKey.SMPP_ENQUIRE_INTERVAL);
            if (param != null) {
                serverSetting.setEnquireInterval(param.getIntValue(index));
            }

            param = getSettings().get(ConfigurationParameterKey.SMPP_SYSTEM_ID);
            if (param != null) {
                serverSetting.setSystemId(param.getValue(index));
            }

            param = getSettings().get(ConfigurationParameterKey.SMPP_TRANS_MODE);
            if (param != null) {
                serverSetting.setMode(param.getIntValue(index));
            }

            param = getSettings().get(ConfigurationParameterKey.SMPP_SUPPORT_REPORT);
            if (param != null) {
                serverSetting.setSupportDeliverReceipt(param.getBooleanValue(index));
            }

            param = getSettings().get(ConfigurationParameterKey.SMPP_REPORT_ID_LOCATION);
            if (param != null) {
                // Location texts are split by getStringArray into a string array before being
                // stored. The same applies to the status and error-code locations below.
                serverSetting.setStatusReportMsgId(getStringArray(param.getString(index)));
            }

            param = getSettings().get(ConfigurationParameterKey.SMPP_REPORT_STATUS_LOCATION);
            if (param != null) {
                serverSetting.setStatusReportStatus(getStringArray(param.getString(index)));
            }

            param = getSettings().get(ConfigurationParameterKey.SMPP_REPORT_ECODE_LOCATION);
            if (param != null) {
                serverSetting.setStatusReportErrorCode(getStringArray(param.getString(index)));
            }

            param = getSettings().get(ConfigurationParameterKey.SMPP_REPORT_DELIVERED);
            if (param != null) {
                serverSetting.setStatusReportDeliver(param.getString(index));
            }

            param = getSettings().get(ConfigurationParameterKey.SMPP_REPORT_READ);
            if (param != null) {
                serverSetting.setStatusReportRead(param.getString(index));
            }

            param = getSettings().get(ConfigurationParameterKey.SMPP_REPORT_FAILED);
            if (param != null) {
                serverSetting.setStatusReportFailed(param.getString(index));
            }

            // A new list is built on every call, so changes to the returned list or its elements
            // do not alter this engine's stored configuration.
            settings.add(serverSetting);
        }

        return settings;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void checkData() throws TelviRoInvalidDataException {
        checkElements();
    }

    private void checkElements() throws TelviRoInvalidDataException {
        // Validation works on a freshly built list, so it reflects the configuration as it is at
        // call time.
        for (SmppServerSetting serverSetting : getServerSettings()) {
            if (serverSetting == null) {
                // Raised with an empty argument array, so the logged message has no substituted
                // values.
                throw new TelviRoInvalidDataException(logString(LogMessages.SMPP_NULL_ELE_ERROR, new Object[0]));
            } else {
                // Each server's own checkData may throw. The first failing server stops the loop,
                // and later servers are not checked.
                serverSetting.checkData();
            }
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public EngineSetting clone() {
        // The copy goes through the constructor, so the category and proxy are derived again from
        // the copied configuration instead of being shared with this instance.
        return new SmppEngineSetting((Configuration) getSettings().clone());
    }

    private String[] getStringArray(String value) {
        // Split on "-". String.split drops trailing empty pieces, so "a-" gives one piece and
        // "a-b-c" gives three, and neither reaches the two-part branch.
        String[] params = value.split("-");

        if (params.length == 2) {
            params[0] = params[0].trim();
            params[1] = params[1].trim();

            // Both trimmed halves must fully match PATTERN. If either fails, the input falls
            // through to the parenthesis check.
            if (params[0].matches(PATTERN) && params[1].matches(PATTERN)) {
                // The returned array has three slots. Slot 0 is always an empty string, and slots
                // 1 and 2 hold the two halves. Example: "x - y", if both halves match, gives {"",
                // "x", "y"}.
                String[] result = new String[3];
                result[0] = "";
                result[1] = params[0].trim();
                result[2] = params[1].trim();
                return result;
            }
        }

        // Uses the last parenthesis pair. Example: "status(3)" gives open 6 and close 8, yielding
        // {"", "status", "3"}.
        int open = value.lastIndexOf('(');
        int close = value.lastIndexOf(')');
        // open must be above 0, so text that starts with "(" such as "(3)" is not split here and
        // falls through to the two-slot result.
        if (open > 0 && close > 0 && close > open) {
            String[] parts = new String[2];
            parts[0] = value.substring(0, open);
            parts[1] = value.substring(open + 1, close);

            String[] result = new String[3];
            result[0] = "";
            result[1] = parts[0].trim();
            result[2] = parts[1].trim();
            return result;
        }

        // Fallback: a two-slot array, with an empty first slot and the trimmed whole value second.
        // Callers can tell this case from the others by the array length of 2 instead of 3.
        String[] result = new String[2];
        result[0] = "";
        result[1] = value.trim();
        return result;
    }
}
