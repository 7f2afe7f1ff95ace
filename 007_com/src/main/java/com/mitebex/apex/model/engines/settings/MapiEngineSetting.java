/*
 * Turns a flat MAPI configuration into one settings element per profile. Every other MAPI
 * parameter is read at the same index as the profile it belongs to. isElementChanged tells callers
 * whether a configuration delta touches any of these keys. checkData hands each rebuilt element to
 * its own checks, and clone builds a new instance from a cloned Configuration.
 */
package com.mitebex.apex.model.engines.settings;

import com.mitebex.apex.component.MessageProtocol;
import com.mitebex.apex.exceptions.TelviRoInvalidDataException;
import com.mitebex.apex.model.LogMessages;
import com.mitebex.apex.model.config.Configuration;
import com.mitebex.apex.model.config.ConfigurationParameter;
import com.mitebex.apex.model.config.ConfigurationParameterKey;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class MapiEngineSetting extends EngineSetting {
    private static final long serialVersionUID = 8802610L;
    
    public MapiEngineSetting(Configuration settings) {
        this.setProtocolCategory(MessageProtocol.MAPI);
        this.setSettings(settings);
    }

    /**
     * Returns true if any of the eight MAPI element keys is present in the given configuration,
     * whatever its value.
     */
    public boolean isElementChanged(Configuration setting) {
        if(setting.containsKey(ConfigurationParameterKey.MAPI_PROFILE) ||
                setting.containsKey(ConfigurationParameterKey.MAPI_PASSWORD) ||
                setting.containsKey(ConfigurationParameterKey.MAPI_CHOICE_MESSAGE) ||
                setting.containsKey(ConfigurationParameterKey.MAPI_DEFAULT_MESSAGE) ||
                setting.containsKey(ConfigurationParameterKey.MAPI_NOTIFICATION_KEY) ||
                setting.containsKey(ConfigurationParameterKey.MAPI_RESPONSE_KEY) ||
                setting.containsKey(ConfigurationParameterKey.MAPI_RESPONSE_MESSAGE) ||
                setting.containsKey(ConfigurationParameterKey.MAPI_POLL_INTERVAL)
                ) {
            return true;
        } else {
            return false;
        }
    }
    
    /**
     * Builds one element per profile value, using index i across the parallel parameter lists;
     * parameters that are absent leave the element defaults in place, such as a poll frequency of
     * 30 and an empty notification key.
     */
    public List<MapiEngineSettingElement> getElementSettings() {
        List<MapiEngineSettingElement> result = new ArrayList<MapiEngineSettingElement>();
        
        ConfigurationParameter accountParams = getSettings().get(ConfigurationParameterKey.MAPI_PROFILE);
        if(accountParams != null){
            for(int i = 0; i < accountParams.quantity(); i++){
                MapiEngineSettingElement elementSetting = new MapiEngineSettingElement();
                // setProfile rejects a null value with NullPointerException, so a null entry stops
                // the whole build.
                elementSetting.setProfile(accountParams.getValue(i));
                
                ConfigurationParameter param = getSettings().get(ConfigurationParameterKey.MAPI_PASSWORD);
                if(param != null){
                    // setPassword also rejects null.
                    elementSetting.setPassword(param.getValue(i));
                }
                
                param = getSettings().get(ConfigurationParameterKey.MAPI_POLL_INTERVAL);
                if(param != null){
                    // setPollFrequency throws for zero or negative values, so intervals [15, 0]
                    // make this method fail on the second profile. An interval of 5 passes here
                    // and is only reset to 30 later, by the element's checkData.
                    elementSetting.setPollFrequency(param.getIntValue(i));
                }
                
                param = getSettings().get(ConfigurationParameterKey.MAPI_NOTIFICATION_KEY);
                if(param != null){
                    elementSetting.setNotificationKey(param.getValue(i));
                }
                
                param = getSettings().get(ConfigurationParameterKey.MAPI_RESPONSE_KEY);
                if(param != null){
                    elementSetting.setResponseKey(param.getValue(i));
                }
                
                param = getSettings().get(ConfigurationParameterKey.MAPI_RESPONSE_MESSAGE);
                if(param != null){
                    elementSetting.setResponseMessage(param.getValue(i));
                }
                
                param = getSettings().get(ConfigurationParameterKey.MAPI_DEFAULT_MESSAGE);
                if(param != null){
                    elementSetting.setDefaultMessage(param.getValue(i));
                }
                
                param = getSettings().get(ConfigurationParameterKey.MAPI_CHOICE_MESSAGE);
                if(param != null){
                    elementSetting.setChoiceMessage(param.getValue(i));
                }
                result.add(elementSetting);
            }
        }
        
        return result;
    }

    /**
     * All validation for this engine is done per element.
     */
    public void checkData() throws TelviRoInvalidDataException {
        this.checkElements();
    }
    
    private void checkElements() throws TelviRoInvalidDataException {
        // The elements come from a fresh getElementSettings call, so the poll frequency that
        // element checkData resets lives only in these temporary objects and never reaches the
        // stored configuration.
        for (Iterator iter = this.getElementSettings().iterator(); iter.hasNext();) {
            MapiEngineSettingElement element = (MapiEngineSettingElement) iter.next();
            if (element != null) {
                element.checkData();
            } else {
                throw new TelviRoInvalidDataException(this.logString(LogMessages.EMAIL_NULL_ELE_ERROR));
            }
        }
    }

    /**
     * The copy is built through the constructor from the cloned Configuration, so both go through
     * the same initialisation path.
     */
    public EngineSetting clone(){
        return new MapiEngineSetting((Configuration)getSettings().clone());
    }
}
