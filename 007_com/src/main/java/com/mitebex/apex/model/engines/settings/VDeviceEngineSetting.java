/*
 * Provides the virtual device engine's values from its configuration: the receive port, the
 * notification, response, choice and default texts for each message type, and the log directory.
 * Each getter reads the configuration again on every call, with no caching. For the message texts,
 * msgType picks between a mail key and a GSM key, and a missing parameter gives an empty string.
 * The receive port falls back to a fixed default, and checkData checks nothing.
 */
package com.mitebex.apex.model.engines.settings;

import com.mitebex.apex.component.MessageProtocol;
import com.mitebex.apex.exceptions.TelviRoInvalidDataException;
import com.mitebex.apex.model.config.Configuration;
import com.mitebex.apex.model.config.ConfigurationParameter;
import com.mitebex.apex.model.config.ConfigurationParameterKey;

public class VDeviceEngineSetting extends EngineSetting {

    //-- Constructor -----------------------------------------------------------------------------

    public VDeviceEngineSetting(Configuration settings) {
        //-- Set the engine property    --
        setProtocolCategory(MessageProtocol.VDEVICE);
        //-- Set the engine settings    --
        setSettings(settings);
    }

    //-- Getter functions ------------------------------------------------------------------------

    public boolean isPortChanged(Configuration configuration) {
        // Only the presence of the receive port key is tested; an unchanged value that is sent
        // again still counts as a change.
        return configuration.containsKey(ConfigurationParameterKey.VDE_RECEIVE_PORT);
    }

    public int getReceivePort() {
        final ConfigurationParameter configParam = getSettings().get(ConfigurationParameterKey.VDE_RECEIVE_PORT);
        // The default is used only when the parameter is missing, so a configuration without
        // VDE_RECEIVE_PORT gives 8807.
        int port = DEFAULT_RECEIVE_PORT;

        if (configParam != null) {
            // A parameter that is present always wins, even if its int value is zero or negative,
            // since the value is not range-checked here.
            port = configParam.getIntValue();
        }
        return port;
    }

    // msgType 1 selects the mail setting, any other value the GSM setting
    public String getNotificationKey(int msgType) {
        // This empty string is only returned when the chosen key is missing; for example, msgType
        // 0 or 2 both read the GSM key and get an empty string if it is unset.
        final String code = "";
        ConfigurationParameter configParam = null;

        if (msgType == 1) {
            configParam = getSettings().get(ConfigurationParameterKey.VDE_MAIL_NOTIFICATION_KEY);
        } else {
            configParam = getSettings().get(ConfigurationParameterKey.VDE_GSM_NOTIFICATION_KEY);
        }
        // A parameter that is present returns its stored value as it is, even if that value is
        // empty.
        if (configParam != null) {
            return configParam.getValue();
        }
        return code;
    }

    public String getResponseKey(int msgType) {
        final String code = "";
        ConfigurationParameter configParam = null;

        // Same mail-or-GSM choice as getNotificationKey: only the value 1 selects the mail
        // response key.
        if (msgType == 1) {
            configParam = getSettings().get(ConfigurationParameterKey.VDE_MAIL_RESPONSE_KEY);
        } else {
            configParam = getSettings().get(ConfigurationParameterKey.VDE_GSM_RESPONSE_KEY);
        }
        if (configParam != null) {
            return configParam.getValue();
        }
        return code;
    }

    public String getChoiceMessage(int msgType) {
        final String code = "";
        ConfigurationParameter configParam = null;

        // Only the value 1 selects the mail choice message; every other value reads the GSM one.
        if (msgType == 1) {
            configParam = getSettings().get(ConfigurationParameterKey.VDE_MAIL_CHOICE_MESSAGE);
        } else {
            configParam = getSettings().get(ConfigurationParameterKey.VDE_GSM_CHOICE_MESSAGE);
        }
        if (configParam != null) {
            return configParam.getValue();
        }
        return code;
    }

    public String getDefaultMessage(int msgType) {
        final String code = "";
        ConfigurationParameter configParam = null;

        // Only the value 1 selects the mail default message; every other value reads the GSM one.
        if (msgType == 1) {
            configParam = getSettings().get(ConfigurationParameterKey.VDE_MAIL_DEFAULT_MESSAGE);
        } else {
            configParam = getSettings().get(ConfigurationParameterKey.VDE_GSM_DEFAULT_MESSAGE);
        }
        if (configParam != null) {
            return configParam.getValue();
        }
        return code;
    }

    public String getResponseMessage(int msgType) {
        final String code = "";
        ConfigurationParameter configParam = null;

        // Only the value 1 selects the mail response message; every other value reads the GSM one.
        if (msgType == 1) {
            configParam = getSettings().get(ConfigurationParameterKey.VDE_MAIL_RESPONSE_MESSAGE);
        } else {
            configParam = getSettings().get(ConfigurationParameterKey.VDE_GSM_RESPONSE_MESSAGE);
        }
        if (configParam != null) {
            return configParam.getValue();
        }
        return code;
    }

    public String getLocalLogPath() {
        // Starts as an empty string, so a missing log directory parameter gives an empty path
        // rather than null.
        String path = "";
        //-- Get log directory --
        final ConfigurationParameter configParam =
                getSettings().get(ConfigurationParameterKey.LM_LOG_DIRECTORY);

        if (configParam != null) {
            path = configParam.getValue();
        }
        return path;
    }

    //-- Check data functions -----------------------------------------------------------------------

    public void checkData() throws TelviRoInvalidDataException {
        //-- We have nothing to check --
    }

    //-- Clone functions -----------------------------------------------------------------------------

    public EngineSetting clone() {
        // The constructor runs again on the copied configuration, which sets the VDEVICE category
        // for the new instance.
        return new VDeviceEngineSetting((Configuration) getSettings().clone());
    }

    //-- So we can serialize -------------------------------------------------------------------------

    private static final long serialVersionUID = 3140296567749165902L;
    /**
     * This port is returned by getReceivePort whenever the configuration has no receive port
     * parameter.
     */
    private static final int DEFAULT_RECEIVE_PORT = 8807;
}
