/*
 * A numeric pager reached either by a pager number with country and area code, or by a numeric
 * PIN. Setters pass values through checkRegex and checkLength before storing them. getGlobalPIN
 * turns the stored fields into a GlobalPIN, and getDetails shows that GlobalPIN as text.
 */
package com.mitebex.apex.model.devices;

import com.mitebex.apex.component.GlobalPIN;
import com.mitebex.apex.model.DeviceImpl;
import com.mitebex.apex.model.DeviceStatus;
import com.mitebex.apex.model.RecipientCategory;
import com.mitebex.foundation.utility.StringUtility;

/**
 * Class represent Numeric Pager device.
 *
 */
public class NumericPagerDevice extends DeviceImpl {
    /**
     * These fields start as empty strings rather than null, so getGlobalPIN treats a new device as
     * having no pager number and no PIN.
     */
    private String pagerNumber = "";
    private String country;
    private String areaCode = "";
    private String pin = "";

    /**
     * Constructor.
     */
    public NumericPagerDevice() {
        setCategory(RecipientCategory.DEVICE);
        setStatus(DeviceStatus.ACTIVE);
    }

    /**
     * Get country code.
     *
     * @return country code
     */
    public String getCountry() {
        // A missing country reads as an empty string, so the phone number built in getGlobalPIN
        // gets an empty string rather than null.
        if (country == null)
            return "";
        return country;
    }

    /**
     * Set country code.
     *
     * @param country
     */
    public void setCountry(String country) {
        // Any value that StringUtility.isEmptyString accepts is stored as null, which getCountry
        // then reports as an empty string.
        if (StringUtility.isEmptyString(country))
            this.country = null;
        else
            this.country = country;
    }

    public String getAreaCode() {
        return areaCode;
    }

    public void setAreaCode(String areaCode) {
        checkRegex("Area Code", areaCode, "[0-9]+");
        this.areaCode = areaCode;
    }

    public String getPin() {
        return pin;
    }

    public void setPin(String pin) {
        checkLength("PIN", pin, null, 100);
        checkRegex("PIN", pin, "[0-9]+");
        this.pin = pin;
    }

    /**
     * Get Global PIN. For {@link GlobalPIN}, should use only one of the properties.
     *
     * @return Global PIN
     */
    public GlobalPIN getGlobalPIN() {
        GlobalPIN gpin = new GlobalPIN();
        // The pager number takes priority. If number 5551234 and PIN 42 are both set, the
        // GlobalPIN carries only the phone number. The PIN is used only when the pager number is
        // empty, and with neither set the GlobalPIN is left with nothing set.
        if (!StringUtility.isEmptyString(getPagerNumber())) {
            PhoneNumber pnum = new PhoneNumber();
            pnum.setAreaCode(getAreaCode());
            pnum.setCountryCode(getCountry());
            pnum.setNumber(getPagerNumber());
            gpin.setPhoneNumber(pnum);
        } else if (!StringUtility.isEmptyString(getPin())) {
            gpin.setPin(getPin());
        }
        return gpin;
    }

    /**
     * Get pager number.
     *
     * @return pager number
     */
    public String getPagerNumber() {
        return pagerNumber;
    }

    /**
     * Set pager number.
     *
     * @param pagerNumber
     */
    public void setPagerNumber(String pagerNumber) {
        checkRegex("Number", pagerNumber, "[0-9]{1}[0-9-\\(\\)., -]+");
        this.pagerNumber = pagerNumber;
    }

    /**
     * Get short details about this device
     */
    public String getDetails() {
        // The details are the text form of a GlobalPIN built the same way as above, so the phone
        // number is preferred over the PIN.
        if (getGlobalPIN() != null) {
            return getGlobalPIN().toString();
        }

        if (StringUtility.isEmptyString(getAreaCode())) {
            return "(" + getAreaCode() + ") " + getPagerNumber();
        }

        return getPagerNumber();
    }

}
