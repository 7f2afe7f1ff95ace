package com.mitebex.apex.model.config;

import com.mitebex.apex.exceptions.TelviRoInvalidArgumentException;

import java.io.Serializable;
import java.util.List;

/**
 * Configuration for a serial device: its name, its init string and the name of the phone class it
 * uses.
 */
public class SerialDevice extends XStreamable implements Serializable {

    private static final long serialVersionUID = -4035790534125223888L;

    protected String serialDeviceName;
    protected String initString;
    protected String phoneClassName;

    /**
     * Empty constructor.
     */
    public SerialDevice() {
        super();
    }

    /**
     * Constructor to create a SerialDevice from an xml string for
     * XML serialization.
     */
    public SerialDevice(final String xml) {
        super(xml);
    }

    /**
     * @return the serialDeviceName
     */
    public String getSerialDeviceName() {
        return serialDeviceName;
    }

    /**
     * @param serialDeviceName the serialDeviceName to set
     */
    public void setSerialDeviceName(final String serialDeviceName) {
        // null is accepted. Up to 100 characters are allowed, so 100 characters pass and 101
        // throw. The length checks live only in these setters.
        if (serialDeviceName != null && serialDeviceName.length() > 100) {
            throw new TelviRoInvalidArgumentException("Serial Device Name cannot be longer then 100");
        }
        this.serialDeviceName = serialDeviceName;
    }

    /**
     * @return the initString
     */
    public String getInitString() {
        return initString;
    }

    /**
     * @param initString the initString to set
     */
    public void setInitString(final String initString) {
        // Same rule as the device name: null is allowed, and at most 100 characters.
        if (initString != null && initString.length() > 100) {
            throw new TelviRoInvalidArgumentException("Initstring cannot be longer then 100");
        }
        this.initString = initString;
    }

    /**
     * @return the phoneClassName
     */
    public String getPhoneClassName() {
        return phoneClassName;
    }

    /**
     * @param phoneClassName the phoneClassName to set
     */
    public void setPhoneClassName(final String phoneClassName) {
        // Stored without any length or null check.
        this.phoneClassName = phoneClassName;
    }

    @Override
    public List<Object> registerMyEquates() {
        return createEquatesList(getSerialDeviceName(), getInitString(), getPhoneClassName());
    }

}
