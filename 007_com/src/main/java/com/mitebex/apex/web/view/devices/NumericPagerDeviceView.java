/*
 * Form-side view of a numeric pager, split into country, area code, pager number and PIN along
 * with the shared DeviceView fields. Loading a new device with no country fills in the owner's
 * current site country. Writing back applies the three number parts as a group, decided by the
 * country: the EMPTY_COUNTRY_CODE sentinel clears all three, a non-empty country sets all three,
 * and an empty country leaves the device's parts as they were. Changing any of the four fields
 * resets validation.
 */
package com.mitebex.apex.web.view.devices;

import com.mitebex.apex.model.devices.NumericPagerDevice;
import com.mitebex.foundation.utility.StringUtility;

public class NumericPagerDeviceView extends DeviceView
{
    private NumericPagerDevice numericPagerDevice;

    private String pagerNumber;
    private String country;
    private String areaCode;
    private String pin;

    public NumericPagerDeviceView()
    {
        super();
    }

    /**
     * Loads the view immediately; the no-argument constructor requires setDevice before getDevice.
     */
    public NumericPagerDeviceView(NumericPagerDevice numericPagerDevice)
    {
        super();

        this.numericPagerDevice = numericPagerDevice;
        populateView();
    }

    private void populateView()
    {
        areaCode = numericPagerDevice.getAreaCode();
        country = numericPagerDevice.getCountry();
        pagerNumber = numericPagerDevice.getPagerNumber();
        pin = numericPagerDevice.getPin();
        // Defaulting applies only to new devices whose country is empty per StringUtility; it
        // follows owner, current site, address and country, so a new device needs an owner with a
        // site and an address.
        if(numericPagerDevice.isNew() && StringUtility.isEmptyString(country))
        {
            country = numericPagerDevice.getOwner().getCurrentSite()
                    .getAddress().getCountry().getCountryCode();
        }
        super.populateView(numericPagerDevice);
    }

    public void setDevice(NumericPagerDevice numericPagerDevice)
    {
        this.numericPagerDevice = numericPagerDevice;
        populateView();
    }

    public NumericPagerDevice getDevice()
    {
        // Sentinel case: the user chose no country, so country, area code and number are all set
        // to null together.
        if(EMPTY_COUNTRY_CODE.equals(country))
        {
            numericPagerDevice.setCountry(null);
            numericPagerDevice.setAreaCode(null);
            numericPagerDevice.setPagerNumber(null);
        }
        else if(!StringUtility.isEmptyString(country))
        {
            numericPagerDevice.setCountry(country);
            numericPagerDevice.setAreaCode(areaCode);
            numericPagerDevice.setPagerNumber(pagerNumber);
        }

        // The PIN is written in every case, independent of the country branch.
        numericPagerDevice.setPin(pin);
        super.populateDevice(numericPagerDevice);
        return numericPagerDevice;
    }

    /**
     * Each of the four number setters resets validation only on a real change, null counted as a
     * value.
     */
    public void setPagerNumber(String pagerNumber)
    {
        if(pagerNumber == null && this.pagerNumber != null)
        {
            resetValidationStatus();
        }
        else if(pagerNumber != null && !pagerNumber.equals(this.pagerNumber))
        {
            resetValidationStatus();
        }

        this.pagerNumber = pagerNumber;
    }

    public String getPagerNumber()
    {
        return pagerNumber;
    }

    /**
     * A change to the sentinel is a change too, so picking EMPTY_COUNTRY_CODE also resets
     * validation.
     */
    public void setCountry(String country)
    {
        if(country == null && this.country != null)
        {
            resetValidationStatus();
        }
        else if(country != null && !country.equals(this.country))
        {
            resetValidationStatus();
        }

        this.country = country;
    }

    public String getCountry()
    {
        return country;
    }

    public void setAreaCode(String areaCode)
    {
        if(areaCode == null && this.areaCode != null)
        {
            resetValidationStatus();
        }
        else if(areaCode != null && !areaCode.equals(this.areaCode))
        {
            resetValidationStatus();
        }

        this.areaCode = areaCode;
    }

    public String getAreaCode()
    {
        return areaCode;
    }

    public void setPin(String pin)
    {
        if(pin == null && this.pin != null)
        {
            resetValidationStatus();
        }
        else if(pin != null && !pin.equals(this.pin))
        {
            resetValidationStatus();
        }

        this.pin = pin;
    }

    public String getPin()
    {
        return pin;
    }
}
