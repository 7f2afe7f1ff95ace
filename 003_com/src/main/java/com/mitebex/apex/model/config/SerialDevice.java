package com.mitebex.apex.model.config;

import com.mitebex.apex.exceptions.TelviRoInvalidArgumentException;

import java.io.Serializable;
import java.util.List;

/**
 * 
 * Represents a serial device on TelviRo
 */
public class SerialDevice extends XStreamable implements Serializable {

    private static final long serialVersionUID = -4035790534125223888L;

    private static final String[] STRINGS = {decode(""), decode("")};

    protected String initString;
    protected String phoneClassName; // phone class used by driver to intialize
                                     // the serial device.
    protected String serialDeviceName;

    // Strings are stored XOR-encoded with a five-value repeating key.
    private static String decode(String s) {
        char[] chars = s.toCharArray();
        for (int i = 0; i < chars.length; i++) {
            int key;
            switch (i % 5) {
                case 0:
                    key = 23;
                    break;
                case 1:
                    key = 50;
                    break;
                case 2:
                    key = 42;
                    break;
                case 3:
                    key = 115;
                    break;
                default:
                    key = 61;
                    break;
            }
            chars[i] = (char) (chars[i] ^ key);
        }
        return new String(chars).intern();
    }

    /**
     * Constructs a {@link SerialDevice}.
     */
    public SerialDevice() {
    }

    /**
     * Constructs a {@link SerialDevice} with the specified tag name {@code s}.
     * 
     * @param s
     *            the tag name.
     */
    public SerialDevice(String s) {
        super(s);
    }

    /**
     * 
     * @return the name of the serial device
     */
    public String getSerialDeviceName() {
        return serialDeviceName;
    }

    /**
     * 
     * @param serialDeviceName
     *            the name of the serial device
     */
    public void setSerialDeviceName(String serialDeviceName) {
        if (serialDeviceName != null && serialDeviceName.length() > 100)
            throw new TelviRoInvalidArgumentException(STRINGS[1]);
        this.serialDeviceName = serialDeviceName;
    }

    /**
     * 
     * @return the intialization string for the device
     */
    public String getInitString() {
        return this.initString;
    }

    /**
     * Sets the intialization string for the device
     * 
     * @param s
     *            the initialization string
     */
    public void setInitString(String s) {
        if (s != null && s.length() > 100)
            throw new TelviRoInvalidArgumentException(STRINGS[0]);
        this.initString = s;
    }

    /**
     * 
     * @return the name of the phone class used to initialize the serial device
     */
    public String getPhoneClassName() {
        return this.phoneClassName;
    }

    /**
     * Sets the name of the phone class used to initialize the serial device
     * 
     * @param s
     *            the phone class's name
     */
    public void setPhoneClassName(String s) {
        this.phoneClassName = s;
    }

    public List<Object> registerMyEquates() {
        return createEquatesList(getSerialDeviceName(), getInitString(),
                getPhoneClassName());
    }
}
