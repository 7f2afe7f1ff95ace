package com.mitebex.apex.model.engines.providers;

import com.mitebex.apex.component.MessageProtocol;
import com.mitebex.apex.exceptions.TelviRoInvalidDataException;
import com.mitebex.apex.model.LogMessages;
import com.mitebex.apex.model.devices.PhoneNumber;
import com.mitebex.apex.model.engines.SerialPortParametersChecker;
import com.mitebex.apex.model.location.Country;
import com.mitebex.foundation.utility.StringUtility;

/**
 * UCP Serial port service provider class. Represents a UCP provider which
 * delivers messages using a serial connection.
 */
public class UcpSerialPortServiceProvider extends UcpServiceProvider {
    /**
     * Phone number.
     */
    private PhoneNumber phoneNumber = new PhoneNumber();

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
     * Handshaking.
     */
    private int handshaking;

    /**
     * Serial port parameters checker.
     */
    private transient SerialPortParametersChecker checker;

    /**
     * Initial string
     */
    private String initialString;
    
    /**
     * Country.
     */
    private Country country;

    /**
     * Constructor.
     */
    public UcpSerialPortServiceProvider() {
        super();
        // The base constructor runs first, then the category is set to PUCP.
        this.setProtocolCategory(MessageProtocol.PUCP);
    }
    
    /**
     * Retrives the country where the alarm point is located.
     * @return country where the alarm point is located.
     */
    public Country getCountry() {
        return country;
    }

    /**
     * Sets the country where the alarm point is located.
     * @param newCountry country.
     */
    public void setCountry(final Country newCountry) {
        country = newCountry;
    }
    
    /**
     * [Interface] Retrieves the country code for the country.
     * @return the dial code of the country.
     */
    public String getCountryCode() {
        // Throws NullPointerException if no country has been set.
        return country.getDialCode();
    }

    /**
     * Retrives the area code.
     * @return area code.
     */
    public String getAreaCode() {
        return phoneNumber.getAreaCode();
    }

    /**
     * Sets the area code.
     * @param value area code.
     */
    public void setAreaCode(final String value) {
        // At most 10 characters, digits only. An empty value matches the pattern.
        checkLength("Area Code", value, null, 10);
        checkRegex("Area Code", value, "[0-9]*");
        phoneNumber.setAreaCode(value);
    }

    /**
     * Gets the phone number.
     * @return phone number.
     */
    public PhoneNumber getPhoneNumber() {
        // Fills the country code and dial code from the country only while the number has no
        // country code yet, so a code set explicitly is never overwritten. Calling this getter
        // changes the returned object.
        if (getCountry() != null && phoneNumber != null
            && StringUtility.isEmptyString(phoneNumber.getCountryCode())) {
            phoneNumber.setCountryCode(getCountry().getCountryCode());
            phoneNumber.setCountryDialCode(getCountry().getDialCode());
        }
        return phoneNumber;
    }

    /**
     * Retrieves the phone number.
     * @return phone number.
     */
    public String getNumber() {
        return phoneNumber.getNumber();
    }

    /**
     * Sets the phone number.
     * @param value phone number.
     */
    public void setNumber(final String value) {
        checkLength("Phone Number", value, null, 30);
        // The number must begin with a digit and have at least one more character, so a single
        // digit such as "5" is rejected.
        checkRegex("Phone Number", value, "[0-9]{1}[0-9-.,]+");

        if (value == null) {
            throw new NullPointerException();
        }

        phoneNumber.setNumber(value);
    }

    /**
     * Sets the phone number.
     * @param value phone number.
     */
    public void setPhoneNumber(final PhoneNumber value) {
        // Null is refused because getNumber, getAreaCode and checkProtocolData use the field
        // without a null test.
        if (value == null) {
            throw new NullPointerException();
        }

        phoneNumber = value;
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
     * Retrieves the handshaking.
     * @return handshaking.
     */
    public int getHandshaking() {
        return this.handshaking;
    }

    /**
     * Sets the handshaking.
     * @param handshaking handshaking.
     */
    public void setHandshaking(final int handshaking) {
        // Stored without any check, unlike the other serial parameters.
        this.handshaking = handshaking;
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
        // The check runs before assignment, so if it throws, the previous parity stays.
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
        // Base UCP checks run first, then the phone number, then the serial values.
        super.checkProtocolData();

        // This tests the string form of the whole PhoneNumber, not getNumber, so what counts as
        // empty depends on PhoneNumber.toString. getPhoneNumber fills the country codes first.
        if (StringUtility.isEmptyString(getPhoneNumber().toString())) {
            throw new TelviRoInvalidDataException(
                this.logString(
                    LogMessages.UCP_EMPTY_PHONE_NUMBER,
                    new Object[0]));
        }

        // Stored values are rechecked because the field defaults never pass through the setters.
        getChecker().checkDatabits(getDatabits());
        getChecker().checkStopbits(getStopbits());
        getChecker().checkParity(getParity());
        getChecker().checkBaudrate(getBaudrate());
    }

    /**
     * Gets a reference to the SerialPortParametersChecker in use.
     * @return SerialPortParametersChecker instance.
     */
    private SerialPortParametersChecker getChecker() {
        // Created lazily because the field is transient and is null after deserialization. Always
        // reach it through this method.
        if (checker == null) {
            checker = new SerialPortParametersChecker();
        }
        return checker;
    }

    /**
     * Gets the initial string.
     *
     * @return initial string
     */
	public String getInitialString() {
		return initialString;
	}

	/**
	 * Sets the initial string.
	 * 
	 * @param initialString
	 */
	public void setInitialString(String initialString) {
		this.initialString = initialString;
	}
}
