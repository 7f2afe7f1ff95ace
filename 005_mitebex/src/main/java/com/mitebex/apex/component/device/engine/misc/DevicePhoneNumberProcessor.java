/*
 * Builds digit-only phone numbers for text phone devices and finds the country for a device. Both
 * calculatePhoneNumber overloads first resolve the country through the private lookup. They
 * prepend its dial code only when the device service says text phones use country codes, then
 * append the digits of the given value. Country lookup tries the device's own country code first
 * and falls back to the owner's current country id.
 */
package com.mitebex.apex.component.device.engine.misc;

import com.mitebex.apex.TelviRoObject;
import com.mitebex.apex.model.Device;
import com.mitebex.apex.model.devices.TextPhoneDevice;
import com.mitebex.apex.model.location.Country;
import com.mitebex.apex.services.view.DeviceService;
import com.mitebex.apex.services.view.LocaleService;
import com.mitebex.foundation.utility.StringUtility;

/**
 * Looks up the country of text phone devices and calculates their phone numbers
 * 
 */
public class DevicePhoneNumberProcessor extends TelviRoObject {
	private DeviceService deviceService;
	private LocaleService localeService;

	public DevicePhoneNumberProcessor(DeviceService deviceService, LocaleService localeService) {
		this.deviceService = deviceService;
		this.localeService = localeService;
	}

	/**
	 * With country codes on and addPlus true, a dial code of 44 and value "(020) 7946" give
	 * "+440207946". With them off, only a leading '+' in the value is kept, so "+1 555" gives
	 * "+1555".
	 */
	public String calculatePhoneNumber(boolean addPlus, TextPhoneDevice textPhoneDevice, String value) {
		Country country = findCountryForDevice(textPhoneDevice);

		StringBuilder sb = new StringBuilder();
		if (deviceService.isTextPhoneUsingCountryCode()) {
			if (addPlus) {
				sb.append('+');
			}
			sb.append(country.getDialCode());
		} else {
			if (!value.isEmpty() && value.startsWith("+")) {
				sb.append('+');
			}
		}
		removeNoneDigitalCharacters(sb, value);
		return sb.toString();
	}

	/**
	 * Never adds a '+', even when the value starts with one.
	 */
	public String calculatePhoneNumber(TextPhoneDevice textPhoneDevice, String value) {
		Country country = findCountryForDevice(textPhoneDevice);

		StringBuilder sb = new StringBuilder();
		if (deviceService.isTextPhoneUsingCountryCode()) {
			// add dial code
			sb.append(country.getDialCode());
		}
		removeNoneDigitalCharacters(sb, value);
		return sb.toString();
	}

	/**
	 * Devices that are not text phones go straight to the owner's current country.
	 */
	public Country findCountryForDevice(long deviceId) {
		Device device = deviceService.getDevice(deviceId);
		Country country = null;
		if (device instanceof TextPhoneDevice) {
			TextPhoneDevice textPhoneDevice = (TextPhoneDevice) device;
			country = findCountryForDevice(textPhoneDevice);
		}

		if (country == null) {
			// Use user's current country
			long currentCountryId = device.getOwner().getCurrentCountryId();
			country = localeService.getCountryById(String.valueOf(currentCountryId));
		}

		return country;
	}

	/**
	 * An empty or unknown country code on the device falls back to the owner's current country.
	 */
	private Country findCountryForDevice(TextPhoneDevice textPhoneDevice) {
		Country country = null;
		if (!StringUtility.isEmptyString(textPhoneDevice.getCountry())) {
			country = localeService.getCountryByCode(textPhoneDevice.getCountry());
		}
		if (country == null) {
			// Use user's current country for device
			long currentCountryId = textPhoneDevice.getOwner().getCurrentCountryId();
			country = localeService.getCountryById(String.valueOf(currentCountryId));
		}
		return country;
	}

	/**
	 * Appends only characters that Character.isDigit accepts, so spaces, dashes, brackets and '+'
	 * are dropped.
	 */
	private void removeNoneDigitalCharacters(StringBuilder phoneNumber, String textPhone) {
		for (char c : textPhone.toCharArray()) {
			if (Character.isDigit(c)) {
				phoneNumber.append(c);
			}
		}
	}

}
