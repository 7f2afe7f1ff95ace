/*
 * Builds dialable phone-number strings for text-phone devices. Every calculatePhoneNumber variant
 * ends in either the prefix-string form or the plain form. Both look up the device's country,
 * check the device service's country-code setting, and append only the pin's digits. The country
 * comes from the device's own country code, falling back to the owner's current country id.
 */
package com.mitebex.apex.component.device.engine.misc;

import com.mitebex.apex.TelviRoObject;
import com.mitebex.apex.model.Device;
import com.mitebex.apex.model.devices.TextPhoneDevice;
import com.mitebex.apex.model.location.Country;
import com.mitebex.apex.services.view.DeviceService;
import com.mitebex.apex.services.view.LocaleService;
import com.mitebex.foundation.utility.StringUtility;

import org.apache.commons.lang.StringUtils;

public class DevicePhoneNumberProcessor extends TelviRoObject {
    private DeviceService deviceService;
    private LocaleService localeService;

    /**
     * Both services are rejected when null, so later methods use them without null checks.
     */
    public DevicePhoneNumberProcessor(final DeviceService deviceService, final LocaleService localeService) {
        if (deviceService == null) {
            throw new IllegalArgumentException("deviceService must not be null");
        }

        if (localeService == null) {
            throw new IllegalArgumentException("localeService must not be null");
        }

        this.deviceService = deviceService;
        this.localeService = localeService;
    }

    /**
     * With the flag set, "+" is passed as the prefix to the string-prefix variant; otherwise no
     * prefix is used.
     */
    public String calculatePhoneNumber(final boolean destPrependPlus,
                                       final TextPhoneDevice device, final String pin) {
        if (destPrependPlus) {
            return calculatePhoneNumber("+", device, pin);
        }
        return calculatePhoneNumber(device, pin);
    }

    /**
     * A set flag takes precedence, and the prefix digits are then ignored.
     */
    public String calculatePhoneNumber(final boolean destPrependPlus,
                                       final String destPrependDigits,
                                       final TextPhoneDevice device, final String pin) {
        if (destPrependPlus) {
            return calculatePhoneNumber(destPrependPlus, device, pin);
        }

        return calculatePhoneNumber(destPrependDigits, device, pin);
    }

    /**
     * Only under the country-code setting is the prefix used: a leading "+" is kept, its other
     * characters are reduced to digits, and the dial code follows, dropping any "+" on the pin.
     * Without the setting only a leading "+" on the pin survives. Example with dial code 44:
     * prefix "+1-" and pin "+7 700 123" give "+1447700123"; without the setting the result is
     * "+7700123". The pin must not be null.
     */
    public String calculatePhoneNumber(final String destPrependString,
                                       final TextPhoneDevice device, final String pin) {
        Country country = findCountryForDevice(device);

        StringBuilder builder = new StringBuilder();
        if (deviceService.isTextPhoneUsingCountryCode()) {
            if (!StringUtils.isBlank(destPrependString)) {
                if (destPrependString.startsWith("+")) {
                    builder.append("+");
                }
                removeNonNumericCharacters(builder, destPrependString);
            }

            builder.append(country.getDialCode());

        } else if (!pin.isEmpty() && pin.startsWith("+")) {
            builder.append("+");
        }

        removeNonNumericCharacters(builder, pin);

        return builder.toString();
    }

    /**
     * Like the prefix variant with no prefix, except a leading "+" on the pin is never kept.
     */
    public String calculatePhoneNumber(final TextPhoneDevice device, final String pin) {
        Country country = findCountryForDevice(device);

        StringBuilder builder = new StringBuilder();
        if (deviceService.isTextPhoneUsingCountryCode()) {
            builder.append(country.getDialCode());
        }

        removeNonNumericCharacters(builder, pin);

        return builder.toString();
    }

    /**
     * For a text-phone device its own country code is tried first; otherwise, or when that finds
     * nothing, the owner's current country id is looked up as a string.
     */
    public Country findCountryForDevice(long deviceId) {
        Device device = deviceService.getDevice(deviceId);
        Country country = null;

        if (device instanceof TextPhoneDevice) {
            TextPhoneDevice tdevice = (TextPhoneDevice) device;
            country = findCountryForDevice(tdevice);
        }

        if (country == null) {
            long countryId = device.getOwner().getCurrentCountryId();
            country = localeService.getCountryById(String.valueOf(countryId));
        }
        return country;
    }

    private Country findCountryForDevice(TextPhoneDevice device) {
        Country country = null;
        if (!StringUtility.isEmptyString(device.getCountry())) {
            country = localeService.getCountryByCode(device.getCountry());
        }
        if (country == null) {
            long countryId = device.getOwner().getCurrentCountryId();
            country = localeService.getCountryById(String.valueOf(countryId));
        }
        return country;
    }

    /**
     * Character.isDigit also accepts non-ASCII Unicode digits, which are appended as they are;
     * every other character, including "+", is skipped.
     */
    private void removeNonNumericCharacters(final StringBuilder builder, final String pin) {
        for (char c : pin.toCharArray()) {
            if (Character.isDigit(c)) {
                builder.append(c);
            }
        }
    }

}
