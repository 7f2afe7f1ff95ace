/*
 * Configures the HTTP client (HTTPC) SMS engine. The constructor fixes the protocol, stores the
 * configuration and then loads the proxy. Typed getters read the HTTPC message keys from the
 * stored settings, and a missing text key reads as an empty string.
 */
package com.mitebex.apex.model.engines.settings;

import com.mitebex.apex.component.MessageProtocol;
import com.mitebex.apex.exceptions.TelviRoInvalidDataException;
import com.mitebex.apex.model.config.Configuration;
import com.mitebex.apex.model.config.ConfigurationParameter;
import com.mitebex.apex.model.config.ConfigurationParameterKey;

public class HttpClientSMSEngineSetting extends HttpClientEngineSettingBase
{
    public HttpClientSMSEngineSetting(Configuration config)
    {
        setProtocolCategory(MessageProtocol.HTTPC);
        setSettings(config);
        setProxy(config);
    }
    /**
     * Reports a change when the given configuration contains any of the five HTTPC message keys,
     * whatever their values; other keys, such as the proxy or the simple-response flag, do not
     * count.
     */
    public boolean isDataChanged(Configuration config)
    {
        if(config.containsKey(ConfigurationParameterKey.HTTPC_CHOICE_MESSAGE) 
            || config.containsKey(ConfigurationParameterKey.HTTPC_DEFAULT_MESSAGE)
            || config.containsKey(ConfigurationParameterKey.HTTPC_NOTIFICATION_KEY)
            || config.containsKey(ConfigurationParameterKey.HTTPC_RESPONSE_KEY)
            || config.containsKey(ConfigurationParameterKey.HTTPC_RESPONSE_MESSAGE)
        )
        {
            return true;
        }
        return false;
    }

    public String getResponseMessage()
    {
        return getStringValue(ConfigurationParameterKey.HTTPC_RESPONSE_MESSAGE);
    }
    public String getResponseKey()
    {
        return getStringValue(ConfigurationParameterKey.HTTPC_RESPONSE_KEY);
    }
    public String getNotificationKey()
    {
        return getStringValue(ConfigurationParameterKey.HTTPC_NOTIFICATION_KEY);
    }
    public String getChoiceMessge()
    {
        return getStringValue(ConfigurationParameterKey.HTTPC_CHOICE_MESSAGE);
    }
    public void checkData() throws TelviRoInvalidDataException
    {
    }
    /**
     * Clones the stored configuration and builds a new setting from it, so the copy sets its
     * protocol, settings and proxy again through the constructor.
     */
    public EngineSetting clone()
    {
        return new HttpClientSMSEngineSetting((Configuration)getSettings().clone());
    }

    /**
     * One-way unless ENABLE_SMS_SIMPLE_RESPONSE is present and true; an absent parameter also
     * means one-way.
     */
    public boolean isOneWay()
    {
        ConfigurationParameter param=getSettings().get(ConfigurationParameterKey.ENABLE_SMS_SIMPLE_RESPONSE);
        
        if(param!=null)
        {
            return !param.getBooleanValue();
        }
        
        return true;
    }
    public boolean isVoice()
    {
        return false;
    }
    
    private String getStringValue(ConfigurationParameterKey key)
    {
        if(getSettings().get(key)!=null)
        {
            return getSettings().get(key).getString();
        }
        
        return "";
    }
}
