package com.mitebex.apex.model.devices;

import com.mitebex.apex.model.Device;

/**
 * A device whose number belongs to a country.
 */
public interface CountrySpecificDevice extends Device {

    /**
     * @return the country code of the device's number, null when none is set
     */
    String getCountry();
}
