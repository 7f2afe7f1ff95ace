package com.mitebex.apex.component.device.engine.httpClient;

import com.mitebex.apex.TelviRoObject;
import com.mitebex.apex.component.device.LogMessages;
import com.mitebex.apex.model.Device;
import com.mitebex.apex.model.devices.CountrySpecificDevice;
import com.mitebex.apex.model.devices.PhoneNumber;
import com.mitebex.apex.model.location.Country;
import com.mitebex.apex.model.notifications.live.LiveNotification;
import com.mitebex.apex.services.view.DeviceService;
import com.mitebex.apex.services.view.LocaleService;
import com.mitebex.foundation.utility.StringUtility;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.httpclient.NameValuePair;

/**
 * Takes the parameters of a request and replaces any dynamic values in them
 * with the real values taken from the request context and its notification.
 */
public class ParameterMarshaller extends TelviRoObject {

    private static final String PIN_STR;
    
    private static final String PHONE_STR;
    
    private static final String MAX_RETRIES;

    /**
     * The deviceService.
     */
    private DeviceService deviceService;

    /**
     * A service to wrap querying of countries.
     */
    private LocaleService localeService;

    private static final String[] encodedStrings;
    
    private static final Pattern pattern;
    
    private static final String patternStr;

    static {
        PHONE_STR = decode("");
        patternStr = decode("");
        PIN_STR = decode("");
        MAX_RETRIES = decode("");
        encodedStrings = new String[] {decode(""), decode(""), decode("")};
        pattern = Pattern.compile(patternStr);
    }

    /**
     * Reverses the XOR masking applied to a string constant.
     * 
     * @param encoded the masked string
     * @return the unmasked, interned string
     */
    private static String decode(final String encoded) {
        final char[] strChars = encoded.toCharArray();
        for (int index = 0; index < strChars.length; index++) {
            final int mask;
            switch (index % 5) {
                case 0:
                    mask = 69;
                    break;
                    
                case 1:
                    mask = 116;
                    break;
                    
                case 2:
                    mask = 31;
                    break;
                    
                case 3:
                    mask = 36;
                    break;
                    
                default:
                    mask = 30;
                    break;
            }
            strChars[index] = (char) (strChars[index] ^ mask);
        }
        return (new String(strChars)).intern();
    }

    public ParameterMarshaller() {
        super();
    }

    /**
     * Instantiate this transformer component with the given dependencies.
     * 
     * @param deviceService The {@link DeviceService} to read device data.
     * @param localeService The {@link LocaleService} to read country data.
     */
    public ParameterMarshaller(final DeviceService deviceService,
            final LocaleService localeService) {
        super();
        this.deviceService = deviceService;
        this.localeService = localeService;
    }
    
    /**
     * Converts the list of name/value parameters of the request to a list with
     * the dynamic values replaced by their real values.
     * 
     * @param context
     *            the request context holding the parameters and the
     *            notification
     * @param accountName
     *            the value used for the account variable
     * @return the converted list of parameters with dynamic values replaced
     */
    public List<NameValuePair> createParamList(final HttpRequestContext context, final String accountName) {
        String value = null;

        // The instantiated list of parameters to return
        final List<NameValuePair> newList = new ArrayList<NameValuePair>();
        final List<NameValuePair> list = context.getParameters();

        // create the parameters going through the list,
        // replacing dynamic values if necessary
        final String notifContent = accountName;
        if ((list != null) && (list.size() > 0)) {
            for (final NameValuePair param : list) {
                value = param.getValue();
                value = replaceDynamicValues(value, context, notifContent);
                NameValuePair parameter = new NameValuePair(param.getName(), value);
                newList.add(parameter);
            }
        }
        return newList;
    }

    /**
     * Replaces the dynamic values found in the given parameter with their
     * real values.
     * 
     * @param param
     *            the parameter string to ensure has all it's dynamic values
     *            replaced
     * @param context
     *            the request context for contextual info
     * @param accountName
     *            the value used for the account variable
     * @return the parameter string with dynamic values replaced
     */
    private String replaceDynamicValues(final String param,
            final HttpRequestContext context, final String accountName) {

        String value = param;

        // Find each dynamic value in the parameter.
        Matcher matcher = pattern.matcher(param);

        while (matcher.find()) {

            String newCode = matcher.group();

            // Strip the two leading and the one trailing marker characters
            // to get the name of the variable.
            String newValue = getRealValue(newCode.substring(2,
                    newCode.length() - 1), context, accountName);

            // Replace every occurrence of the dynamic code in the source
            // string.
            value = value.replace(newCode, newValue);
        }

        return value;
    }

    /**
     * Resolves the real value of the given variable.
     * 
     * @param nodeName
     *            the name of the variable
     * @param context
     *            the request context for contextual info
     * @param accountName
     *            the value used for the account variable
     * @return String representation of the real value of the variable
     */
    private String getRealValue(final String nodeName,
            final HttpRequestContext context, final String accountName) {

        String realValue = nodeName;

        if (nodeName.equalsIgnoreCase(encodedStrings[0])) {
            if (StringUtility.isEmptyString(accountName)) {
                // No value was given, so the variable name is kept.
                logWarn(LogMessages.HTTPC_VARIABLE_NOT_FOUND, new Object[] {encodedStrings[0]});
                return realValue;
            }

            realValue = StringUtility.replaceNewLineWithSpace(accountName);
            return realValue;
        }

        if (nodeName.equalsIgnoreCase(PIN_STR)) {
            realValue = context.getNotification().getDevicePIN().toString();
            return realValue;
        }
        if (nodeName.equalsIgnoreCase(PHONE_STR)) {
            PhoneNumber phoneNumber = context.getNotification().getDevicePIN().getPhoneNumber();
            if (phoneNumber != null) {
                realValue = getDialNumber(phoneNumber, context.getNotification().getDeviceId());
            }
            return realValue;
        }
        if (nodeName.equalsIgnoreCase(encodedStrings[1])) {
            realValue = Long.toString(context.getNotification().getId());
            return realValue;
        }
        if (nodeName.equalsIgnoreCase(encodedStrings[2])) {
            realValue = String.valueOf(context.getNodeId());
            return realValue;
        }
        if (nodeName.equalsIgnoreCase(MAX_RETRIES)) {
            realValue = String.valueOf(context.getRetryTimes());
            return realValue;
        }

        // Otherwise the variable is referring to some contents inside the
        // notification.
        realValue = lookupVariableValue(nodeName, context.getNotification());

        return realValue;
    }

    /**
     * This method gets the number from the PhoneNumber object and sets the
     * country code, if not already set. Then it constructs the full number
     * without any extra characters to be sent to the HttpClient gateways to
     * dial.
     * 
     * @param phone The <code>PhoneNumber</code> object containing details of the
     *            phone number including the callout number and country details.
     * @param deviceId The device id to identify the owner site for figuring out
     *            the dialing code.
     * @return A string version of the callout number with prepended country dial
     *         code.
     */
    private String getDialNumber(final PhoneNumber phone, final long deviceId) {

        final String dialNumberString;

        if ((phone.getCountryDialCode() == null) || phone.getCountryDialCode().isEmpty()) {
            // The dial code is not in PIN. Figure it out.
            Country country = findCountryForDevice(deviceId, phone.getCountryCode());
            phone.setCountryDialCode(country.getDialCode());
        }

        dialNumberString = phone.getDialNumberAsString();
        logDebug(LogMessages.HTTPC_WARN_CALLOUT_NUMBER, new Object[] {dialNumberString});
        return dialNumberString;
    }

    /**
     * Find the country object for this device. Look for the country in device,
     * if present, else find the site country and return it as the device
     * country.
     * 
     * @param deviceId The id of the device.
     * @param countryCode The iso country code of the device country. If this is
     *            valid, it will be converted to a country object and returned.
     * @return a valid {@link Country} object for this device.
     */
    private Country findCountryForDevice(final long deviceId, final String countryCode) {

        final Country country;

        if ((countryCode == null) || countryCode.isEmpty()) {
            // Look up the device.
            Device device = deviceService.getDevice(deviceId);

            // Look for the country code in the following order:
            // 1. Country field of device. If it exists, we'll accept it.
            // 2. If 1 is empty, go to the current site for this device's
            // owner and find the country of that site.
            String deviceCountryCode = ((CountrySpecificDevice) device)
                    .getCountry();

            if (deviceCountryCode != null) {
                country = localeService.getCountryByCode(deviceCountryCode);
            } else {
                long countryId = device.getOwner().getCurrentSite().getCountryId();
                country = localeService.getCountryById(String.valueOf(countryId));
            }

        } else {
            // The country code was valid, so lookup this country object via
            // service.
            country = localeService.getCountryByCode(countryCode);
        }

        return country;
    }

    /**
     * Gets the field from the notification with new lines replaced by spaces.
     * If the value is empty a warning is logged.
     * 
     * @param fieldName a valid field for the current notification type.
     * @param notification the notification for this particular request.
     * @return the value of the field
     */
    private String lookupVariableValue(final String fieldName, final LiveNotification notification) {
        String realValue = StringUtility.replaceNewLineWithSpace(notification.getContentStringField(fieldName));

        if (StringUtility.isEmptyString(realValue)) {
            // Indicate to the user that a variable was detected but no value
            // was found
            logWarn(LogMessages.HTTPC_VARIABLE_NOT_FOUND, new Object[] {fieldName});
        }

        return realValue;
    }

    /**
     * @return the deviceService
     */
    public DeviceService getDeviceService() {
        return deviceService;
    }

    /**
     * @param deviceService the deviceService to set
     */
    public void setDeviceService(DeviceService deviceService) {
        this.deviceService = deviceService;
    }

    /**
     * @return the localeService
     */
    public LocaleService getLocaleService() {
        return localeService;
    }

    /**
     * @param localeService the localeService to set
     */
    public void setLocaleService(LocaleService localeService) {
        this.localeService = localeService;
    }
}
