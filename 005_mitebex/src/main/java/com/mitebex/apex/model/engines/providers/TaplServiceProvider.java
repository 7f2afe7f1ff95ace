package com.mitebex.apex.model.engines.providers;

import com.mitebex.apex.component.MessageProtocol;
import com.mitebex.apex.model.engines.SerialPortParametersChecker;

/**
 * TAPL provider class. This class represents a TAP Message Profile.
 */
public class TaplServiceProvider extends PagerServiceProvider {
    /**
     * Password.
     */
    private String password = "";

    /**
     * Baudrate to use.
     */
    private int baudrate = 2400;

    /**
     * Databits to use.
     */
    private int databits = 7;

    /**
     * Stopbits to use.
     */
    private int stopbits = 1;

    /**
     * Parity to use.
     */
    private int parity = 2;

    /**
     * Flow control.
     */
    private int flowControl = 1;

    /**
     * TAPL will support ALT,AST,AXT,LST and other CTL commands If True. If
     * False it will only support ALT,AST,AXT.
     */
    private boolean supportCtl = true;

    /**
     * Serial port parameters checker.
     */
    private transient SerialPortParametersChecker checker;

    /**
     * Creates a new TAPL provider instance.
     */
    public TaplServiceProvider() {
        super();
        // Subclasses such as TapServiceProvider replace this category in their own constructors
        // after this one runs.
        setProtocolCategory(MessageProtocol.TAPL);
    }

    /**
     * Gets the baudrate to use.
     * @return baudrate.
     */
    public int getBaudrate() {
        return baudrate;
    }

    /**
     * Sets the baudrate.
     * @param baudrate baudrate to use.
     */
    public void setBaudrate(final int baudrate) {
        // The check runs before assignment, so if it throws, the previous baudrate stays.
        getChecker().checkBaudrate(baudrate);
        this.baudrate = baudrate;
    }

    /**
     * Gets the parity to use.
     * @return parity to use.
     */
    public int getParity() {
        return parity;
    }

    /**
     * Sets the parity to use.
     * @param value parity.
     */
    public void setParity(final int value) {
        getChecker().checkParity(value);
        this.parity = value;
    }

    /**
     * Retrieves the flow control.
     * @return flow control.
     */
    public int getFlowControl() {
        return flowControl;
    }

    /**
     * Sets the flow control.
     * @param flowControl flow control.
     */
    public void setFlowControl(final int flowControl) {
        getChecker().checkFlowControl(flowControl);
        this.flowControl = flowControl;
    }

    /**
     * Gets the password.
     * @return password.
     */
    public String getPassword() {
        return password;
    }

    /**
     * Sets the password.
     * @param value password.
     */
    public void setPassword(final String value) {
        // At most 30 characters. The field starts as an empty string, not null.
        checkLength("Password", value, null, 30);
        this.password = value;
    }

    /**
     * Gets the number of stopbits to use.
     * @return stopbits.
     */
    public int getStopbits() {
        return stopbits;
    }

    /**
     * Sets the number of stopbits.
     * @param value stopbits.
     */
    public void setStopbits(final int value) {
        // The range 1 to 2 is enforced here before the checker applies its own rule.
        checkRange("Stopbits", value, 1, 2);
        getChecker().checkStopbits(value);
        this.stopbits = value;
    }

    /**
     * @return the supportCtl
     */
    public boolean isSupportCtl() {
        return supportCtl;
    }

    /**
     * @param supportCtl the supportCtl to set
     */
    public void setSupportCtl(boolean supportCtl) {
        this.supportCtl = supportCtl;
    }

    /**
     * Gets the number of databits to use.
     * @return databits.
     */
    public int getDatabits() {
        return databits;
    }

    /**
     * Sets the number of databits.
     * @param value databits.
     */
    public void setDatabits(final int value) {
        // The range 5 to 8 is enforced here before the checker applies its own rule.
        checkRange("Databits", value, 5, 8);
        getChecker().checkDatabits(value);
        this.databits = value;
    }

    /**
     * Validates the protocol configuration.
     */
    @Override
    public void checkProtocolData() {
        super.checkProtocolData();
        // Stored values are rechecked because the field defaults never pass through the setters.
        getChecker().checkDatabits(getDatabits());
        getChecker().checkStopbits(getStopbits());
        getChecker().checkParity(getParity());
        getChecker().checkBaudrate(getBaudrate());
    }

    /**
     * Gets the serial port parameters checker, creating it on first use.
     * @return SerialPortParametersChecker instance.
     */
    private SerialPortParametersChecker getChecker() {
        // Created lazily because the field is transient and is null after deserialization. Always
        // reach it through this method, not the field.
        if (checker == null) {
            checker = new SerialPortParametersChecker();
        }
        return checker;
    }
}
