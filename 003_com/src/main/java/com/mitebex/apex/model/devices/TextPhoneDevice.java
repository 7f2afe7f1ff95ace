/*
 * A text phone device identified by a phone number string and an optional country. New instances
 * start in the DEVICE category with ACTIVE status. The global PIN and the detail text both come
 * straight from the phone number.
 */
package com.mitebex.apex.model.devices;

import com.mitebex.apex.component.GlobalPIN;
import com.mitebex.apex.model.DeviceImpl;
import com.mitebex.apex.model.DeviceStatus;
import com.mitebex.apex.model.LogMessages;
import com.mitebex.apex.model.RecipientCategory;
import com.mitebex.foundation.utility.StringUtility;

/**
 * A generic text phone device.
 */
public class TextPhoneDevice 
        extends DeviceImpl
        implements CountrySpecificDevice {
    
    /**
     * One to twenty digits, with no spaces, signs or punctuation.
     */
    private static final String PHONE_NUMBER_REGEX = "[0-9]{1,20}";

    private static final long serialVersionUID = 3973111992206301162L;
    
    /**
     * Starts as an empty string rather than null, so getDetails and getGlobalPIN see "" before a
     * number is set.
     */
    private String phoneNumber = "";
    
    private String country;
    
    public TextPhoneDevice() {
        super();
        setCategory(RecipientCategory.DEVICE);
        setStatus(DeviceStatus.ACTIVE);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public GlobalPIN getGlobalPIN() {
        // Builds a new GlobalPIN on each call and carries the number as its pin.
        GlobalPIN gpin = new GlobalPIN();
        gpin.setPin(getPhoneNumber());
        return gpin;
    }
    
    /**
     * @return  Phone number
     */
    public String getPhoneNumber() {
        return phoneNumber;
    }
    
    /**
     * @param phoneNumber    Phone number to set
     */
    public void setPhoneNumber(String phoneNumber) {
        // The format is checked only when a country is set, so setCountry must come before
        // setPhoneNumber for the check to apply. With no country, any string is stored, null
        // included.
        if (!StringUtility.isEmptyString(getCountry())) {
            checkRegex("Number", phoneNumber, PHONE_NUMBER_REGEX,
                    logString(LogMessages.TEXT_PHONE_INVALID_NUMBER));
        }

        this.phoneNumber = phoneNumber;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String getCountry() {
        return country;
    }    

    public void setCountry(String country) {
        this.country = country;
    }    
    
    @Override
    public String getDetails() {
        return getPhoneNumber();
    }    
}
