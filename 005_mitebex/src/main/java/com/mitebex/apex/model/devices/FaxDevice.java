package com.mitebex.apex.model.devices;

import com.mitebex.apex.component.GlobalPIN;
import com.mitebex.apex.model.DeviceImpl;

/**
 * Class represent Fax device.
 *
 */
public class FaxDevice extends DeviceImpl implements CountrySpecificDevice {

    /**
     * FAX number
     */
    private PhoneNumber faxNumber;

    /**
     * Get Global PIN
     *
     * @return Global PIN
     */
    public GlobalPIN getGlobalPIN() {
        GlobalPIN gpin = new GlobalPIN();
        // The GlobalPIN carries the PhoneNumber object itself, which is null until setFaxNumber is
        // called.
        gpin.setPhoneNumber(getFaxNumber());
        return gpin;
    }

    public PhoneNumber getFaxNumber() {
        return faxNumber;
    }

    /**
     * The number is stored without any length or format check.
     */
    public void setFaxNumber(PhoneNumber faxNumber) {
        this.faxNumber = faxNumber;
    }

    /**
     * The country is kept as the fax number's country code, as for voice devices.
     */
    public String getCountry() {
        return faxNumber == null ? null : faxNumber.getCountryCode();
    }

    public void setCountry(String country) {
        if (faxNumber == null) {
            faxNumber = new PhoneNumber();
        }
        faxNumber.setCountryCode(country);
    }
}
