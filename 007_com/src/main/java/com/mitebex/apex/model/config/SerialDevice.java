/*
 * Holds the settings of a serial device: a device name, an init string and a phone class name. The
 * name and the init string are limited to 100 characters. A longer value throws
 * TelviRoInvalidArgumentException with a message from MESSAGES. Null is accepted for all three
 * fields, and registerMyEquates passes them to the base class.
 */
package com.mitebex.apex.model.config;

import com.mitebex.apex.exceptions.TelviRoInvalidArgumentException;

import java.io.Serializable;
import java.util.List;

public class SerialDevice extends XStreamable implements Serializable {

    private static final long serialVersionUID = -4035790534125223888L;
    protected String serialDeviceName;
    protected String initString;
    protected String phoneClassName;

    /**
     * Index 0 is the error for an over-long device name and index 1 the error for an over-long
     * init string; both are built once, at class load.
     */
    private static final String[] MESSAGES = {
        decode(""),
        decode("")
    };

    public SerialDevice() {
    }

    public SerialDevice(String theClassSalt) {
        // Passes the salt to the XStreamable constructor; all three fields stay null until set.
        super(theClassSalt);
    }

    // Strings are stored XOR-encoded with a repeating five-value key
    private static String decode(String encoded) {
        char[] chars = encoded.toCharArray();
        for (int i = 0; i < chars.length; i++) {
            int mask;
            switch (i % 5) {
                case 0:
                    mask = 10;
                    break;
                case 1:
                    mask = 84;
                    break;
                case 2:
                    mask = 1;
                    break;
                case 3:
                    mask = 114;
                    break;
                default:
                    mask = 42;
                    break;
            }
            chars[i] = (char) (chars[i] ^ mask);
        }
        return new String(chars).intern();
    }

    public String getSerialDeviceName() {
        return serialDeviceName;
    }

    public void setSerialDeviceName(String theSerialDeviceName) {
        // A length of exactly 100 is accepted and 101 throws; when it throws, the field keeps its
        // previous value.
        if (theSerialDeviceName != null && theSerialDeviceName.length() > 100) {
            throw new TelviRoInvalidArgumentException(MESSAGES[0]);
        }
        this.serialDeviceName = theSerialDeviceName;
    }

    public String getInitString() {
        return initString;
    }

    public void setInitString(String theInitString) {
        // Same rule as the device name: null or up to 100 characters, with MESSAGES[1] as the
        // error.
        if (theInitString != null && theInitString.length() > 100) {
            throw new TelviRoInvalidArgumentException(MESSAGES[1]);
        }
        this.initString = theInitString;
    }

    public String getPhoneClassName() {
        return phoneClassName;
    }

    public void setPhoneClassName(String phoneClassName) {
        // No length limit applies here, unlike the other two setters.
        this.phoneClassName = phoneClassName;
    }

    @Override
    public List<Object> registerMyEquates() {
        return createEquatesList(new Object[]{getSerialDeviceName(), getInitString(), getPhoneClassName()});
    }
}
