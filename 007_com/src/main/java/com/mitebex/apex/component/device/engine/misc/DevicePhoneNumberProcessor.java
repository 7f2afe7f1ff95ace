/*
 * Builds phone number strings for text-phone devices and finds the country each device belongs to.
 * Each builder keeps only the digits of the entered text, and may put the dial code of the
 * device's country in front of them, plus a leading plus sign in one overload. A flag read from
 * the device service on every call decides whether the dial code is added. The country comes from
 * the device's own country code through the locale service, or else from the owner's current
 * country id.
 */
package com.mitebex.apex.component.device.engine.misc;

import com.mitebex.apex.TelviRoObject;
import com.mitebex.apex.model.Device;
import com.mitebex.apex.model.devices.TextPhoneDevice;
import com.mitebex.apex.model.location.Country;
import com.mitebex.apex.services.view.DeviceService;
import com.mitebex.apex.services.view.LocaleService;
import com.mitebex.foundation.utility.StringUtility;

public class DevicePhoneNumberProcessor extends TelviRoObject {

    private DeviceService deviceService;
    private LocaleService localeService;

    public DevicePhoneNumberProcessor(DeviceService deviceService, LocaleService localeService) {
        this.deviceService = deviceService;
        this.localeService = localeService;
    }

    /**
     * Returns an properly formatted phone number for the device.
     */
    public String calculatePhoneNumber(final boolean addPlus, final TextPhoneDevice device, final String phoneNumberText) {
        final Country deviceCountry = findCountryForDevice(device);

        final StringBuilder builder = new StringBuilder();

        // With country codes on, only addPlus decides the plus sign; otherwise a plus is kept only
        // when the entered text starts with one, e.g. "+1 (555) 010" gives "+1555010".
        if (deviceService.isTextPhoneUsingCountryCode()) {
            if (addPlus) {
                builder.append('+');
            }

            builder.append(deviceCountry.getDialCode());
        } else if (!phoneNumberText.isEmpty() && phoneNumberText.startsWith("+")) {
            builder.append('+');
        }

        // Digits are appended after any prefix, so the order is plus, dial code, then the input's
        // digits.
        removeNoneDigitalCharacters(builder, phoneNumberText);

        return builder.toString();
    }

    /**
     * Returns an properly formatted phone number for the device.
     */
    public String calculatePhoneNumber(final TextPhoneDevice device, final String phoneNumberText) {
        final Country deviceCountry = findCountryForDevice(device);

        final StringBuilder builder = new StringBuilder();

        // Unlike the other overload, this one never adds a plus sign.
        if (deviceService.isTextPhoneUsingCountryCode()) {
            builder.append(deviceCountry.getDialCode());
        }

        removeNoneDigitalCharacters(builder, phoneNumberText);

        return builder.toString();
    }

    /**
     * Devices that are not text phones, or whose code matches no country, fall back to the owner's
     * current country id.
     */
    public Country findCountryForDevice(final long deviceId) {
        Device deviceObj = deviceService.getDevice(deviceId);
        Country deviceCountry = null;
        if (deviceObj instanceof TextPhoneDevice) {
            deviceCountry = findCountryForDevice((TextPhoneDevice) deviceObj);
        }

        if (deviceCountry == null) {
            long countryId = deviceObj.getOwner().getCurrentCountryId();
            deviceCountry = localeService.getCountryById(String.valueOf(countryId));
        }
        return deviceCountry;
    }

    private Country findCountryForDevice(final TextPhoneDevice device) {
        Country deviceCountry = null;
        if (!StringUtility.isEmptyString(device.getCountry())) {
            deviceCountry = localeService.getCountryByCode(device.getCountry());
        }

        if (deviceCountry == null) {
            long countryId = device.getOwner().getCurrentCountryId();
            deviceCountry = localeService.getCountryById(String.valueOf(countryId));
        }
        return deviceCountry;
    }

    private void removeNoneDigitalCharacters(final StringBuilder builder, final String phoneNumberText) {
        for (final char ch : phoneNumberText.toCharArray()) {
            // Character.isDigit also accepts non-ASCII Unicode digits, which are kept unchanged.
            if (Character.isDigit(ch)) {
                builder.append(ch);
            }
        }
    }
}
