package com.mitebex.apex.model.engines.providers;

import com.mitebex.apex.component.MessageProtocol;
import com.mitebex.apex.exceptions.TelviRoInvalidDataException;
import com.mitebex.apex.model.LogMessages;
import com.mitebex.apex.model.devices.PhoneNumber;
import com.mitebex.apex.model.location.Country;
import com.mitebex.foundation.utility.StringUtility;

/**
 * TAP service provider class.
 */
public class TapServiceProvider extends TaplServiceProvider {
    /**
     * Phone number.
     */
    private PhoneNumber phoneNumber = new PhoneNumber();

    /**
     * Alarm point's country.
     */
    private Country country;

    /**
     * Initial string.
     */
    private String initialString;

    /**
     * Maximum message length. Defaults to <code>160</code>.
     */
    private int maxMessageLength = 160;

    /**
     * Constructor.
     */
    public TapServiceProvider() {
        // The TAPL constructor sets the category to TAPL first, so TAP must be set after super()
        // to replace it.
        super();
        setProtocolCategory(MessageProtocol.TAP);
    }

    /**
     * [Interface] Retrieves the allowed maximum message length.
     * @return the maximum message length (or -1 for infinite).
     */
    @Override
    public int getMaxMessageLength() {
        return maxMessageLength;
    }

    /**
     * [Interface] Sets the allowed maximum message length.
     * @param maxMessageLength maximum message length to set. To specify infinite
     *            length, both <code>-1</code> and <code>0</code> values are
     *            allowed. However, <code>0</code> will be stored
     *            as <code>-1</code>.
     */
    @Override
    public void setMaxMessageLength(int maxMessageLength) {
        // Both 0 and -1 mean no limit. 0 is stored as -1 so that getWebMaxMessageLength only has
        // to test for -1.
        if (maxMessageLength == 0) {
            this.maxMessageLength = -1;
        } else {
            this.maxMessageLength = maxMessageLength;
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void setWebMaxMessageLength(Integer webMaxMessageLength) {
        // A null from the web form means no limit and is stored as -1.
        if (webMaxMessageLength == null) {
            maxMessageLength = -1;
        } else {
            // -1 skips the range check. Any other value, including 0, is checked with a minimum of
            // 10 and null as the maximum.
            if (webMaxMessageLength.intValue() != -1) {
                checkRange("Maximum Message Length", webMaxMessageLength, 10, null);
            }

            maxMessageLength = webMaxMessageLength.intValue();
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public Integer getWebMaxMessageLength() {
        // The -1 sentinel goes back out as null, so "no limit" survives a round trip through
        // setWebMaxMessageLength.
        if (maxMessageLength == -1) {
            return null;
        }

        return maxMessageLength;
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
        // country code yet, so a code set explicitly is never overwritten. This getter therefore
        // changes the object it returns.
        if (getCountry() != null && phoneNumber != null
            && StringUtility.isEmptyString(phoneNumber.getCountryCode())) {
            phoneNumber.setCountryCode(getCountry().getCountryCode());
            phoneNumber.setCountryDialCode(getCountry().getDialCode());
        }
        return phoneNumber;
    }

    /**
     * [Interface] Retrieves the phone number.
     * @return phone number.
     */
    public String getNumber() {
        return phoneNumber.getNumber();
    }

    /**
     * [Interface] Sets the phone number.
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
     * Validates the TAP protocol configuration.
     */
    @Override
    public void checkProtocolData() {
        // The TAPL serial-port checks run first, then a phone number is required.
        super.checkProtocolData();

        // Going through getPhoneNumber means validation also fills in the country codes before the
        // number is tested.
        if (StringUtility.isEmptyString(getPhoneNumber().getNumber())) {
            throw new TelviRoInvalidDataException(
                this.logString(
                    LogMessages.TAP_EMPTY_PHONE_NUMBER,
                    new Object[0]));
        }

    }
    

    /**
     * Get the Initial string for the TAP provider
     *
     * @return Initial Output string to contact the provider
     */
	public String getInitialString() {
		return initialString;
	}

	/**
	 * Sets the Initial String for the TAP provider
	 * @param initialString
	 */
	public void setInitialString(String initialString) {
		this.initialString = initialString;
	}

    
}
