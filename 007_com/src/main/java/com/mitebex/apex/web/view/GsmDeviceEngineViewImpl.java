/*
 * Exposes the settings of a GSM device engine as getters and setters over the inherited
 * configuration-parameter store. Scalar settings map one-to-one to ConfigurationParameterKey
 * entries, and some setters run length or digit-pattern checks; string setters pass null on
 * unchanged. Serial devices are kept as a multi-valued parameter holding one XML description per
 * device. These descriptions are rebuilt into GSMSerialDevice objects on read and rewritten as a
 * whole on write.
 */
package com.mitebex.apex.web.view;

import com.mitebex.apex.component.ComponentType;
import com.mitebex.apex.model.config.ConfigurationParameterKey;
import com.mitebex.apex.model.config.GSMSerialDevice;

import java.util.ArrayList;
import java.util.List;

/**
 * The view class to configure GSM device engine.
 * 
 */

public class GsmDeviceEngineViewImpl extends NodeComponentViewImpl {

    public GsmDeviceEngineViewImpl() {
        // Every instance is typed as GSM_DEVICE_ENGINE.
        setType(ComponentType.GSM_DEVICE_ENGINE);
    }

    /**
     * Returns the configured maximum thread count for the device engine.
     * 
     */
    @Override
    public Integer getMaximumThreadCount() {
        // Reads GSM_MAXIMUM_THREADS, the same key setQueueSize writes, so the two act as one
        // setting.
        return getIntValue(ConfigurationParameterKey.GSM_MAXIMUM_THREADS);
    }

    /**
     * Sets the maximum thread count.
     * 
     */
    public void setQueueSize(Integer queueSize) {
        setOrPurgeConfigurationParameterValue(ConfigurationParameterKey.GSM_MAXIMUM_THREADS,
                queueSize != null ? queueSize.toString() : "");
    }

    /**
     * Gets session timeout
     * 
     */
    public Integer getSessionTimeout() {
        // Returned as stored, with no default written when unset.
        return getIntValue(ConfigurationParameterKey.GSM_SESSION_TIMEOUT);
    }

    /**
     * Sets session timeout
     * 
     * @param sessionTimeout
     * 
     */
    public void setSessionTimeout(Integer sessionTimeout) {
        // A null sessionTimeout purges the parameter.
        setOrPurgeConfigurationParameterValue(ConfigurationParameterKey.GSM_SESSION_TIMEOUT,
                sessionTimeout != null ? sessionTimeout.toString() : "");
    }

    public String getResponseTimeOut() {
        return getConfigurationParameterValue(ConfigurationParameterKey.GSM_RESPONSE_TIMEOUT);
    }

    public void setResponseTimeOut(String responseTime) {
        // The timeout is kept as text; it is checked with length bounds null and 20 and against
        // the digits-only pattern [0-9]*, which also matches an empty string.
        checkLength("Response Time", responseTime, null, 20);
        checkRegex("Response Time", responseTime, "[0-9]*");

        setOrPurgeConfigurationParameterValue(ConfigurationParameterKey.GSM_RESPONSE_TIMEOUT, responseTime);
    }

    public String getCarrierTimeOut() {
        return getConfigurationParameterValue(ConfigurationParameterKey.GSM_CARRIER_DETECT_TIMEOUT);
    }

    public void setCarrierTimeOut(String carrierTimeOut) {
        // Same checks as the response timeout: bounds null and 20, then the pattern [0-9]*.
        checkLength("Carrier Time Out", carrierTimeOut, null, 20);
        checkRegex("Carrier Time Out", carrierTimeOut, "[0-9]*");

        setOrPurgeConfigurationParameterValue(ConfigurationParameterKey.GSM_CARRIER_DETECT_TIMEOUT, carrierTimeOut);
    }

    public String getNotificationKey() {
        return getConfigurationParameterValue(ConfigurationParameterKey.GSM_NOTIFICATION_KEY);
    }

    public void setNotificationKey(String notificationKey) {
        checkLength("Notification Key", notificationKey, null, 200);
        // Null is passed to the store unchanged here, unlike the email engine view, which turns
        // null into "".
        setOrPurgeConfigurationParameterValue(ConfigurationParameterKey.GSM_NOTIFICATION_KEY, notificationKey);
    }

    public String getResponseKey() {
        return getConfigurationParameterValue(ConfigurationParameterKey.GSM_RESPONSE_KEY);
    }

    public void setResponseKey(String responseKey) {
        checkLength("Response Key", responseKey, null, 200);
        setOrPurgeConfigurationParameterValue(ConfigurationParameterKey.GSM_RESPONSE_KEY, responseKey);
    }

    public String getDefaultMessage() {
        return getConfigurationParameterValue(ConfigurationParameterKey.GSM_DEFAULT_MESSAGE);
    }

    public void setDefaultMessage(String defaultMessage) {
        setOrPurgeConfigurationParameterValue(ConfigurationParameterKey.GSM_DEFAULT_MESSAGE, defaultMessage);
    }

    public String getChoiceMessage() {
        return getConfigurationParameterValue(ConfigurationParameterKey.GSM_CHOICE_MESSAGE);
    }

    public void setChoiceMessage(String choiceMessage) {
        checkLength("Choice Message", choiceMessage, null, 200);
        setOrPurgeConfigurationParameterValue(ConfigurationParameterKey.GSM_CHOICE_MESSAGE, choiceMessage);
    }

    public String getResponseMessage() {
        return getConfigurationParameterValue(ConfigurationParameterKey.GSM_RESPONSE_MESSAGE);
    }

    public void setResponseMessage(String responseMessage) {
        checkLength("Response Message", responseMessage, null, 200);
        setOrPurgeConfigurationParameterValue(ConfigurationParameterKey.GSM_RESPONSE_MESSAGE, responseMessage);
    }

    public void purgeSerialDevices() {
        // Clears the stored XML descriptions under the serial-device key through the plural purge
        // method.
        purgeConfigurationParameterValues(ConfigurationParameterKey.GSM_SERIAL_DEVICE_XML_DESCRIPTION);
    }

    public List<GSMSerialDevice> getSerialDevices() {
        // One GSMSerialDevice is built per stored XML string, in the order the store returns them;
        // with nothing stored the result is an empty list.
        List<GSMSerialDevice> serialDevices = new ArrayList<GSMSerialDevice>();

        List<String> xmlStrings = getConfigValues(ConfigurationParameterKey.GSM_SERIAL_DEVICE_XML_DESCRIPTION);

        for (int i = 0; i < xmlStrings.size(); i++) {
            serialDevices.add(new GSMSerialDevice(xmlStrings.get(i)));
        }

        return serialDevices;
    }

    public void setSerialDevices(List<GSMSerialDevice> serialDevices) {
        // purge existing devices to account for remove case.
        purgeSerialDevices();

        // An empty list therefore leaves no serial devices stored.
        if (serialDevices.isEmpty())
            return;

        for (int i = 0; i < serialDevices.size(); i++) {
            GSMSerialDevice device = serialDevices.get(i);
            // Each device becomes its own value under the shared key via getValueXML, so a later
            // getSerialDevices reads back one device per entry.
            addConfigValue(ConfigurationParameterKey.GSM_SERIAL_DEVICE_XML_DESCRIPTION, device.getValueXML());
        }

    }

    /**
     * Public pass-through to getConfigurationParameterValues, used by getSerialDevices to read the
     * multi-valued key.
     */
    public List<String> getConfigValues(ConfigurationParameterKey key) {
        return getConfigurationParameterValues(key);
    }

    /**
     * Private pass-through to addValue, used by setSerialDevices to append one value at a time.
     */
    private void addConfigValue(ConfigurationParameterKey key, String value) {
        addValue(key, value);
    }
}
