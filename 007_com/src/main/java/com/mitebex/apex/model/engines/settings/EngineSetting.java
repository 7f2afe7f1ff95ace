package com.mitebex.apex.model.engines.settings;

import com.mitebex.apex.TelviRoObject;
import com.mitebex.apex.component.MessageProtocol;
import com.mitebex.apex.exceptions.TelviRoInvalidDataException;
import com.mitebex.apex.model.LogMessages;
import com.mitebex.apex.model.config.Configuration;
import com.mitebex.apex.model.config.ConfigurationParameter;
import com.mitebex.apex.model.config.ConfigurationParameterKey;
import com.mitebex.apex.model.config.PhoneClass;
import com.mitebex.apex.model.config.SerialDevice;
import com.mitebex.apex.model.config.SocketProxy;

import java.util.ArrayList;
import java.util.List;

/**
 * Basic representation of engine settings that all Engine configuration objects
 * share.
 * 
 * @see super
 */
public abstract class EngineSetting extends TelviRoObject {

    /**
     * Default Work Request Frquency: 10.
     */
    private static int DEFAULT_WORK_REQUEST_FRQUENCY = 10;

    /**
     * Static representation of "minimum" number of engine outbound jobs.
     */
    protected static int MIN_NUM_OUTBOUND_JOB = 1;

    /**
     * Default generated protocol category
     */
    private MessageProtocol protocolCategory;

    /**
     * Consolidated Node (Driver) level settings for the server engines.
     */
    protected Configuration settings;

    /**
     * @see super
     */
    protected EngineSetting() {
        super();
    }

    /**
     * @return Returns the protocol category.
     */
    public MessageProtocol getProtocolCategory() {
        return protocolCategory;
    }

    /**
     * @param protocolCategory
     */
    protected void setProtocolCategory(MessageProtocol protocolCategory) {
        this.protocolCategory = protocolCategory;
    }

    /**
     * @return Returns the work request fequency.
     */
    public int getWorkRequestFrequency() {
        int workRequest = DEFAULT_WORK_REQUEST_FRQUENCY;
        ConfigurationParameter parameter = this.getSettings().get(
                ConfigurationParameterKey.DE_WORK_REQUEST_FEQUENCY);
        if (parameter != null) {
            workRequest = parameter.getIntValue();
        }
        return workRequest;
    }

    /**
     * Method that checks to see if the work request frequency value has changed
     * in the set of configurations provided.
     * 
     * @param cfg
     * @return boolean
     */
    public boolean isWorkRequestFrequency(Configuration cfg) {
        return cfg
                .containsKey(ConfigurationParameterKey.DE_WORK_REQUEST_FEQUENCY);
    }

    /**
     * Method that checks to see if the maximum outbound jobs value has changed
     * in the set of configurations provided.
     * 
     * @param cfg
     * @return boolean
     */
    public boolean isMaxNumOutboundJobChanged(Configuration cfg) {
        return cfg
                .containsKey(ConfigurationParameterKey.DE_MAXIMUM_OUTBOUND_JOBS);
    }

    /**
     * @return Returns the maximum number of outbound jobs allowed for the
     *         driver in the service being configured.
     */
    public int getMaxNumOutboundJob() {
        int maxJobs = -1;
        ConfigurationParameter parameter = this
                .getSettings()
                .get(ConfigurationParameterKey.DE_MAXIMUM_OUTBOUND_JOBS);
        if (parameter == null) {
            this.logWarn(LogMessages.GEN_OUTBOUND_TASK_NOT_FOUND_ERROR, new Object[] { new Integer(DEFAULT_SOCKET_OUTBOUND_JOB) });
            return DEFAULT_SOCKET_OUTBOUND_JOB;
        } else {
            maxJobs = parameter.getIntValue();
        }
        return maxJobs;
    }

    /**
     * Default socket outbound jobs allowed: 5.
     */
    protected static int DEFAULT_SOCKET_OUTBOUND_JOB = 5;

    /**
     * @return Returns the callback number for the Node in the service being
     *         configured.
     */
    public String getNodeCallbackNumber() {
        String callback = defaultCallbackNumber;
        ConfigurationParameter num = this.getSettings().get(
                ConfigurationParameterKey.NODE_CALLBACK_NUMBER);
        if (num != null) {
            callback = num.getString();
        }
        return callback;
    }

    /**
     * Method that will provide a clone of an EngineSetting object.
     * 
     * @return EngineSetting
     */
    public abstract EngineSetting clone();

    /**
     * Validation method for Engine settings.
     * 
     * @throws TelviRoInvalidDataException
     */
    public abstract void checkData() throws TelviRoInvalidDataException;

    /**
     * @return Returns the clob values.
     */
    public Configuration getSettings() {
        return settings;
    }

    /**
     * @param settings
     */
    protected void setSettings(Configuration settings) {
        this.settings = settings;
    }

    /**
     * Will build and return a List of SerialPortSetting instances designed to
     * house all the serial ports/devices available to the engine.
     * 
     * @return List
     */
    protected List<SerialPortSetting> getSharedPortSettings() {
        List<SerialPortSetting> portDevices = new ArrayList<SerialPortSetting>();
        ConfigurationParameter portParam = this
                .getSettings()
                .get(ConfigurationParameterKey.SHARED_SERIAL_DEVICE_XML_DESCRIPTION);
        if (portParam != null) {
            for (int i = 0; i < portParam.quantity(); i++) {
                SerialDevice device = portParam.getSerialDevice(i);

                SerialPortSetting psetting = new SerialPortSetting();
                psetting.setPortPath(device.getSerialDeviceName());

                if (device.getInitString() != null) {
                    psetting.setInitialStrings(device.getInitString().split(""));
                }
                if (device.getPhoneClassName() != null) {
                    psetting.setPhoneClassName(device.getPhoneClassName());
                }

                ConfigurationParameter shared = this
                        .getSettings()
                        .get(ConfigurationParameterKey.SHARED_CARRIER_DETECT_TIMEOUT);
                if (shared != null) {
                    psetting.setCarrierDetectTimeout(shared.getIntValue(0));
                }

                shared = this.getSettings().get(
                        ConfigurationParameterKey.SHARED_RESPONSE_TIMEOUT);
                if (shared != null) {
                    psetting.setResponseTimeout(shared.getIntValue(0));
                }
                
                portDevices.add(psetting);
            }
        }
        return portDevices;
    }

    protected boolean isSharedElementChanged(Configuration cfg) {
        return cfg
                .containsKey(ConfigurationParameterKey.SHARED_SERIAL_DEVICE_XML_DESCRIPTION)
                || cfg
                        .containsKey(ConfigurationParameterKey.SHARED_CARRIER_DETECT_TIMEOUT)
                || cfg
                        .containsKey(ConfigurationParameterKey.SHARED_RESPONSE_TIMEOUT)
                || cfg
                        .containsKey(ConfigurationParameterKey.PHONE_CLASS_XML_DESCRIPTION);

    }

    /**
     * Obtain the Phone Class Descriptors passed through to the Node config
     * object.
     * 
     * @return List
     */
    public List<PhoneClass> getPhoneClasses() {
        List<PhoneClass> classes = new ArrayList<PhoneClass>();
        ConfigurationParameter phoneClasses = this.getSettings().get(
                ConfigurationParameterKey.PHONE_CLASS_XML_DESCRIPTION);
        if (phoneClasses != null) {
            for (int i = 0; i < phoneClasses.quantity(); i++) {
                classes.add(phoneClasses.getPhoneClass(i));
            }
        }
        return classes;
    }

    /**
     * Returns the string form of this setting.
     * 
     * @return String
     */
    public String toFormatString() {
        return this.toString();
    }

    /**
     * Builds and returns a SocketProxy object if a proxy has been defined for
     * the protocol being defined in the configuration.
     * 
     * @param key
     *            proxy key
     * @return SocketProxy
     */
    protected SocketProxy getSocketProxy(ConfigurationParameterKey key) {
        ConfigurationParameter proxy = this.getSettings().get(key);
        if (proxy != null) {
            return proxy.getSocketProxy();
        }
        return null;
    }

    /** Default Callback number: Empty */
    private static final String defaultCallbackNumber = "";
}
