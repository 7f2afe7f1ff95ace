/*
 * Holds the GSM engine's configuration and turns it into one GsmModemSetting for each serial
 * device listed under GSM_SERIAL_DEVICE_XML_DESCRIPTION. The constructor marks the protocol as GSM
 * and stores the Configuration. Every other method rebuilds the modem list from that stored
 * configuration through getElementSettings, so the elements are never cached and each call returns
 * fresh objects. checkData, getSettingsArray and toFormatString all go through that rebuild, and
 * clone wraps a clone of the configuration in a new instance.
 */
package com.mitebex.apex.model.engines.settings;

import com.mitebex.apex.component.MessageProtocol;
import com.mitebex.apex.exceptions.TelviRoInvalidDataException;
import com.mitebex.apex.model.LogMessages;
import com.mitebex.apex.model.config.Configuration;
import com.mitebex.apex.model.config.ConfigurationParameter;
import com.mitebex.apex.model.config.ConfigurationParameterKey;
import com.mitebex.apex.model.config.GSMSerialDevice;

import java.util.ArrayList;
import java.util.List;

public class GsmEngineSetting extends EngineSetting {

    
    private static final long serialVersionUID = 6182261031344435330L;

    
    /**
     * The configuration is kept as given, and all GSM values are read from it later, on each call
     * to getElementSettings.
     */
    public GsmEngineSetting(final Configuration settings) {
        setProtocolCategory(MessageProtocol.GSM);
        setSettings(settings);
    }
    

    
    /**
     * Rebuilds the element list and copies it into an array sized to match, so a configuration
     * without a serial description gives a zero-length array.
     */
    public GsmModemSetting[] getSettingsArray() {
    	final List<GsmModemSetting> settings = getElementSettings();
    	return settings.toArray(new GsmModemSetting[settings.size()]);
    }
    
    /**
     * Returns true when the update contains any of the nine GSM keys that getElementSettings
     * reads, whatever their values, and false when it touches only other keys. Only the presence
     * of a key counts, so an update that repeats the current values still reports a change.
     */
    public boolean isElementChanged(final Configuration updatedSettings) {
        if (updatedSettings.containsKey(ConfigurationParameterKey.GSM_SERIAL_DEVICE_XML_DESCRIPTION)
            || updatedSettings.containsKey(ConfigurationParameterKey.GSM_CARRIER_DETECT_TIMEOUT)
            || updatedSettings.containsKey(ConfigurationParameterKey.GSM_SESSION_TIMEOUT)
            || updatedSettings.containsKey(ConfigurationParameterKey.GSM_CHOICE_MESSAGE)
            || updatedSettings.containsKey(ConfigurationParameterKey.GSM_DEFAULT_MESSAGE)
            || updatedSettings.containsKey(ConfigurationParameterKey.GSM_NOTIFICATION_KEY)
            || updatedSettings.containsKey(ConfigurationParameterKey.GSM_RESPONSE_KEY)
            || updatedSettings.containsKey(ConfigurationParameterKey.GSM_RESPONSE_MESSAGE)
            || updatedSettings.containsKey(ConfigurationParameterKey.GSM_RESPONSE_TIMEOUT))
            return true;
        
        return false;
    }
    
    /**
     * Builds one GsmModemSetting for each device index from 0 up to quantity() minus one, and
     * returns an empty list when the serial description parameter is absent. Port, serial and mode
     * fields come from each device, while the timeout, key and message parameters are applied to
     * every device alike.
     */
    public List<GsmModemSetting> getElementSettings() {
        final List<GsmModemSetting> list = new ArrayList<GsmModemSetting>();
        final ConfigurationParameter serialXmlDescription =
            getSettings().get(ConfigurationParameterKey.GSM_SERIAL_DEVICE_XML_DESCRIPTION);
        if (serialXmlDescription != null) {
            for (int i = 0; i < serialXmlDescription.quantity(); i++) {
                final GSMSerialDevice gsmSerialDevice = serialXmlDescription.getGSMSerialDevice(i);
                final GsmModemSetting element = new GsmModemSetting();
                element.setPortPath(gsmSerialDevice.getSerialDeviceName());
                if (gsmSerialDevice.getInitString() != null) {
                    element.setInitialStrings(gsmSerialDevice.getInitString().split(""));
                }
                // From here each optional device field is copied only when it is non-null, so an
                // absent value keeps the GsmModemSetting default, such as mode 2 or poll interval
                // 30. The serial setters run the parameter checker before they store a value.
                if (gsmSerialDevice.getBaudRate() != null) {
                    element.setBaudrate(gsmSerialDevice.getBaudRate());
                }

                if (gsmSerialDevice.getDataBits() != null) {
                    element.setDatabits(gsmSerialDevice.getDataBits());
                }

                if (gsmSerialDevice.getFlowControl() != null) {
                    element.setFlowControl(gsmSerialDevice.getFlowControl());
                }
                
                if (gsmSerialDevice.getStopBits() != null) {
                    element.setStopbits(gsmSerialDevice.getStopBits());
                }

                if (gsmSerialDevice.getParity() != null) {
                    element.setParity(gsmSerialDevice.getParity());
                }
                
                if (gsmSerialDevice.getPollingInterval() != null) {
                    element.setPollInterval(gsmSerialDevice.getPollingInterval());
                }
                
                if (gsmSerialDevice.getSimPin() != null) {
                    element.setSimPIN(gsmSerialDevice.getSimPin());
                }                

                // setMode throws TelviRoInvalidArgumentException when neither of the two low bits
                // is set, so a device mode of 4 aborts the whole list build.
                if (gsmSerialDevice.getMode() != null) {
                    element.setMode(gsmSerialDevice.getMode());
                }

                // These engine-wide parameters are looked up again for each device, and only their
                // first value (index 0) is used. With two devices and GSM_RESPONSE_TIMEOUT
                // present, both elements get the same timeout.
                final ConfigurationParameter carrierDetectTimeout =
                    getSettings().get(ConfigurationParameterKey.GSM_CARRIER_DETECT_TIMEOUT);
                if (carrierDetectTimeout != null) {
                    element.setCarrierDetectTimeout(carrierDetectTimeout.getIntValue(0));
                }

                final ConfigurationParameter responseTimeout =
                    getSettings().get(ConfigurationParameterKey.GSM_RESPONSE_TIMEOUT);
                if (responseTimeout != null) {
                    element.setResponseTimeout(responseTimeout.getIntValue(0));
                }

                final ConfigurationParameter sessionTimeout =
                    getSettings().get(ConfigurationParameterKey.GSM_SESSION_TIMEOUT);
                if (sessionTimeout != null) {
                    element.setSessionTimeout(sessionTimeout.getIntValue(0));
                }

                // String parameters are read with getValue(0) rather than getIntValue(0), and a
                // parameter that is missing leaves the element's own default in place.
                final ConfigurationParameter notificationKey =
                    getSettings().get(ConfigurationParameterKey.GSM_NOTIFICATION_KEY);
                if (notificationKey != null) {
                    element.setNotificationKey(notificationKey.getValue(0));
                }
                
                final ConfigurationParameter responseKey =
                    getSettings().get(ConfigurationParameterKey.GSM_RESPONSE_KEY);
                if (responseKey != null) {
                    element.setResponseKey(responseKey.getValue(0));
                }
                
                final ConfigurationParameter responseMessage =
                    getSettings().get(ConfigurationParameterKey.GSM_RESPONSE_MESSAGE);
                if (responseMessage != null) {
                    element.setResponseMessage(responseMessage.getValue(0));
                }
                
                final ConfigurationParameter defaultMessage =
                    getSettings().get(ConfigurationParameterKey.GSM_DEFAULT_MESSAGE);
                if (defaultMessage != null) {
                    element.setDefaultMessage(defaultMessage.getValue(0));
                }
                
                final ConfigurationParameter choiceMessage =
                    getSettings().get(ConfigurationParameterKey.GSM_CHOICE_MESSAGE);
                if (choiceMessage != null) {
                    element.setChoiceMessage(choiceMessage.getValue(0));
                }
                
                list.add(element);
            }
        }
        
        return list;
    }  

    
    /**
     * Validation runs on a freshly rebuilt list, so it checks what the current configuration
     * produces. An exception from one element's checkData propagates at once, and the elements
     * after it are not checked.
     */
    @Override
    public void checkData() throws TelviRoInvalidDataException {
        checkElements();
    }
    
    private void checkElements() throws TelviRoInvalidDataException {
        for (GsmModemSetting element : getElementSettings()) {
            if (element == null) {
                throw new TelviRoInvalidDataException(logString(LogMessages.GSM_NULL_ELE_ERROR));
            }
            
            element.checkData();
        }
    }

    
    /**
     * Builds a new GsmEngineSetting over the result of cloning the stored Configuration, cast back
     * to Configuration, so the copy also gets the GSM protocol from the constructor.
     */
    @Override
    public EngineSetting clone() {
        return new GsmEngineSetting((Configuration) getSettings().clone());
    }

    
    /**
     * Joins each element's own formatted text, each preceded by labels[0], its zero-based index
     * and labels[1]; with no devices the result is an empty string.
     */
    @Override
    public String toFormatString() {
        final List<GsmModemSetting> elementSettings = getElementSettings();
        final StringBuffer buffer = new StringBuffer();
        for (int i = 0; i < elementSettings.size(); i++) {
            final GsmModemSetting elementSetting = elementSettings.get(i);
            buffer.append(labels[0] + i + labels[1]);
            buffer.append(elementSetting.toFormatString());
        }
        
        return buffer.toString();
    }

    
    /**
     * Decoded once at class initialisation; toFormatString places index 0 before each element
     * number and index 1 after it.
     */
    private static final String[] labels = 
    {
        decode(""),
        decode(""),
    };

    // Each character is XORed with a repeating five-value key.
    private static String decode(final String encoded) {
        final char[] chars = encoded.toCharArray();
        for (int i = 0; i < chars.length; i++) {
            final int key;
            switch (i % 5) {
                case 0:
                    key = 17;
                    break;
                case 1:
                    key = 100;
                    break;
                case 2:
                    key = 73;
                    break;
                case 3:
                    key = 87;
                    break;
                default:
                    key = 11;
                    break;
            }
            chars[i] = (char) (chars[i] ^ key);
        }
        // Interning makes identical decoded labels share one String instance.
        return new String(chars).intern();
    }
}
