/*
 * Settings for a DTMF pager provider: serial port parameters, timeouts, a dial-out phone number
 * with its country, an initial string and a maximum PIN length. Each serial setter validates
 * through a lazily created SerialPortParametersChecker, and checkProtocolData checks the stored
 * serial values again. getPhoneNumber fills the number's country fields from the provider's
 * Country when its country code is empty. Maximum PIN length uses -1 for "not set", which the web
 * accessors show as null.
 */
package com.mitebex.apex.model.engines.providers;

import com.mitebex.apex.component.MessageProtocol;
import com.mitebex.apex.model.devices.PhoneNumber;
import com.mitebex.apex.model.engines.SerialPortParametersChecker;
import com.mitebex.apex.model.location.Country;
import com.mitebex.foundation.utility.StringUtility;

/**
 * DTMF service provider
 */
public class DtmfServiceProvider extends PagerServiceProvider {

    private static final long serialVersionUID = -619879132265311961L;
    
    /**
     * Transient, so it is not serialized; getChecker rebuilds it on first use after
     * deserialization.
     */
    private transient SerialPortParametersChecker checker;
    
    /**
     * Starting values for waitNextTimeout and waitTimeout; both setters require at least 2.
     */
    private final int DEFAULT_NEXT_TIMEOUT = 10;
    private final int DEFAULT_WAIT_TIMEOUT = 30;
    /**
     * Kept non-null, because setPhoneNumber substitutes a new PhoneNumber for null.
     */
    private PhoneNumber phoneNumber = new PhoneNumber();

    /**
     * These starting values are not passed through the checker; only values given to the setters
     * are.
     */
    private int baudrate = 2400;
    private int databits = 8;
    private int stopbits = 1;
    private int parity = 0;
    private int flowControl = 1;

    private int waitTimeout = DEFAULT_WAIT_TIMEOUT;

    private int waitNextTimeout = DEFAULT_NEXT_TIMEOUT;
    private String initialString;

    /** Maximum PIN length; -1 when not set. */
    private int maxPINLength = 11;

    private Country country;

    public DtmfServiceProvider() {
        super();
        setProtocolCategory(MessageProtocol.DTMF);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public int getMaxPINLength() {
        return maxPINLength;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean isMaxPINLengthSet() {
        return maxPINLength != -1;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void setMaxPINLength(int maxPINLength) {
        // 0 maps to -1 (not set). Other values, negatives included, are stored without a check.
        // Example: setMaxPINLength(0) makes isMaxPINLengthSet return false.
        if (maxPINLength == 0) {
            this.maxPINLength = -1;
        } else {
            this.maxPINLength = maxPINLength;
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public Integer getWebMaxPINLength() {
        if (maxPINLength == -1) {
            return null;
        } else {
            return maxPINLength;
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void setWebMaxPINLength(Integer webMaxPINLength) {
        // Null and -1 both mean "not set". Any other value must be at least 1, so 0 is rejected
        // here although setMaxPINLength accepts it.
        if (webMaxPINLength == null) {
            maxPINLength = -1;
        } else {
            if (webMaxPINLength != -1) {
                checkRange("Maximum PIN Length", webMaxPINLength, 1, null);
            }

            maxPINLength = webMaxPINLength;
        }
    }

    public Country getCountry() {
        return country;
    }

    public void setCountry(Country country) {
        this.country = country;
    }

    public String getCountryCode() {
        // Returns the country's dial code; the country must be set, or this throws
        // NullPointerException.
        return country.getDialCode();
    }

    public String getAreaCode() {
        return phoneNumber.getAreaCode();
    }

    public void setAreaCode(String areaCode) {
        // The area code may be empty but has at most 10 characters, digits only.
        checkLength("Area Code", areaCode, null, 10);
        checkRegex("Area Code", areaCode, "[0-9]*");
        phoneNumber.setAreaCode(areaCode);
    }

    public String getSecondNumber() {
        return phoneNumber.getExtension();
    }

    public void setSecondNumber(String secondNumber) {
        // Stored as the PhoneNumber's extension without any validation.
        phoneNumber.setExtension(secondNumber);
    }

    public String getNumber() {
        return phoneNumber.getNumber();
    }

    public void setNumber(String phoneNumber) {
        // At most 30 characters: one digit, then at least one of digits, hyphen, period or comma,
        // so at least two characters. Example: "5-1234" passes and "7" fails.
        checkLength("Phone Number", phoneNumber, null, 30);
        checkRegex("Phone Number", phoneNumber, "[0-9]{1}[0-9-.,]+");
        this.phoneNumber.setNumber(phoneNumber);
    }

    public PhoneNumber getPhoneNumber() {
        // Country code and dial code are filled only while the code is empty, so a code set
        // explicitly is kept. This getter changes the stored number as a side effect.
        if (getCountry() != null && phoneNumber != null &&
                StringUtility.isEmptyString(phoneNumber.getCountryCode())) {
            phoneNumber.setCountryCode(getCountry().getCountryCode());
            phoneNumber.setCountryDialCode(getCountry().getDialCode());
        }
        return phoneNumber;
    }

    public void setPhoneNumber(PhoneNumber phoneNumber) {
        if (phoneNumber == null) {
            phoneNumber = new PhoneNumber();
        }
        this.phoneNumber = phoneNumber;
    }

    public int getBaudrate() {
        return baudrate;
    }

    public void setBaudrate(int baudrate) {
        // Each serial setter validates before storing, so a rejected value leaves the old one in
        // place.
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

    public int getStopbits() {
        return stopbits;
    }

    public void setStopbits(int stopbits) {
        getChecker().checkStopbits(stopbits);
        this.stopbits = stopbits;
    }

    public int getDatabits() {
        return databits;
    }

    public void setDatabits(int databits) {
        getChecker().checkDatabits(databits);
        this.databits = databits;
    }

    public int getWaitTimeout() {
        return waitTimeout;
    }

    public void setWaitTimeout(int waitTimeout) {
        // The timeout must be at least 2, with no upper bound.
        checkRange("Wait Timeout", waitTimeout, 2, null);
        this.waitTimeout = waitTimeout;
    }

    public int getWaitNextTimeout() {
        return waitNextTimeout;
    }

    public void setWaitNextTimeout(int waitFinishTimeout) {
        checkRange("Wait Between", waitFinishTimeout, 2, null);
        this.waitNextTimeout = waitFinishTimeout;
    }

    @Override
    public void checkProtocolData() {
        // The parent's checks run first, then the stored databits, stopbits, parity and baud rate
        // are checked again.
        super.checkProtocolData();
        getChecker().checkDatabits(getDatabits());
        getChecker().checkStopbits(getStopbits());
        getChecker().checkParity(getParity());
        getChecker().checkBaudrate(getBaudrate());
    }

    private SerialPortParametersChecker getChecker() {
        // Created on first use, including after deserialization, when the transient field is null.
        if (checker == null) {
            checker = new SerialPortParametersChecker();
        }
        return checker;
    }

    public String getInitialString() {
        return initialString;
    }

    public void setInitialString(String initialString) {
        this.initialString = initialString;
    }
}
