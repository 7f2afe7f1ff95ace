/*
 * Holds serial-line and password settings for a TAPL pager connection, defaulting to 2400 baud, 7
 * data bits, 1 stop bit, parity 2 and flow control 1. Each serial setter validates through a
 * lazily created SerialPortParametersChecker before storing, and the data and stop bit setters
 * first apply a fixed range check. checkProtocolData repeats the checker calls on the current
 * values after the parent checks, so default values are checked as well. TapServiceProvider builds
 * its dial-up settings on top of this class.
 */
package com.mitebex.apex.model.engines.providers;

import com.mitebex.apex.component.MessageProtocol;
import com.mitebex.apex.model.engines.SerialPortParametersChecker;

public class TaplServiceProvider extends PagerServiceProvider {
    private static final String[] STRINGS;

    static {
        String[] masked = {"", "", ""};
        STRINGS = new String[masked.length];
        for (int i = 0; i < masked.length; i++) {
            STRINGS[i] = unmask(masked[i]);
        }
    }

    /**
     * Transient, so it stays out of serialized state; it is read only through getChecker, which
     * recreates it when it is null.
     */
    private transient SerialPortParametersChecker checker;
    /**
     * Defaults to an empty string rather than null.
     */
    private String password = "";

    private int baudrate = 2400;
    private int databits = 7;
    private int stopbits = 1;
    private int parity = 2;
    private int flowControl = 1;

    private boolean supportCtl = true;


    public TaplServiceProvider() {
        super();
        setProtocolCategory(MessageProtocol.TAPL);
    }

    // Reverses the XOR masking applied to the entries of STRINGS.
    private static String unmask(String masked) {
        char[] chars = masked.toCharArray();
        for (int i = 0; i < chars.length; i++) {
            int key;
            switch (i % 5) {
                case 0:
                    key = 22;
                    break;
                case 1:
                    key = 119;
                    break;
                case 2:
                    key = 23;
                    break;
                case 3:
                    key = 18;
                    break;
                default:
                    key = 45;
                    break;
            }
            chars[i] = (char) (chars[i] ^ key);
        }
        return new String(chars).intern();
    }

    public int getBaudrate() {
        return baudrate;
    }

    public void setBaudrate(int baudrate) {
        getChecker().checkBaudrate(baudrate);
        this.baudrate = baudrate;
    }

    public int getParity() {
        return parity;
    }

    public void setParity(int parity) {
        getChecker().checkParity(parity);
        this.parity = parity;
    }

    public int getFlowControl() {
        return flowControl;
    }

    public void setFlowControl(int flowControl) {
        getChecker().checkFlowControl(flowControl);
        this.flowControl = flowControl;
    }

    public String getPassword() {
        return password;
    }

    public void setPassword(String password) {
        int index = 2;
        int maxValue = 30;
        // Password limit is 30, checked under STRINGS[2].
        checkLength(STRINGS[index], password, null, maxValue);
        this.password = password;
    }

    public int getStopbits() {
        return stopbits;
    }

    public void setStopbits(int stopbits) {
        int minValue = 1;
        int maxValue = 2;
        Integer min = minValue;
        Integer max = maxValue;
        Integer value = stopbits;
        int index = 1;
        // Range 1 to 2 under STRINGS[1] is checked before the checker's own stop-bit rule.
        checkRange(STRINGS[index], value, min, max);
        getChecker().checkStopbits(stopbits);
        this.stopbits = stopbits;
    }

    public boolean isSupportCtl() {
        return supportCtl;
    }

    public void setSupportCtl(boolean supportCtl) {
        this.supportCtl = supportCtl;
    }

    public int getDatabits() {
        return databits;
    }

    public void setDatabits(int databits) {
        int minValue = 5;
        int maxValue = 8;
        Integer min = minValue;
        Integer max = maxValue;
        Integer value = databits;
        int index = 0;
        // Range 5 to 8 under STRINGS[0] comes first, then the checker's data-bit rule.
        checkRange(STRINGS[index], value, min, max);
        getChecker().checkDatabits(databits);
        this.databits = databits;
    }

    @Override
    public void checkProtocolData() {
        super.checkProtocolData();
        // Flow control is validated only in setFlowControl; this pass covers data bits, stop bits,
        // parity and baud rate.
        getChecker().checkDatabits(getDatabits());
        getChecker().checkStopbits(getStopbits());
        getChecker().checkParity(getParity());
        getChecker().checkBaudrate(getBaudrate());

    }

    private SerialPortParametersChecker getChecker() {
        // Lazy creation also covers a deserialized object, whose transient checker field is null.
        if (checker == null) {
            checker = new SerialPortParametersChecker();
        }
        return checker;
    }

}
