package com.mitebex.apex.model.engines.settings;

import com.mitebex.apex.component.MessageProtocol;
import com.mitebex.apex.exceptions.TelviRoInvalidDataException;
import com.mitebex.apex.model.config.Configuration;
import com.mitebex.apex.model.config.ConfigurationParameter;
import com.mitebex.apex.model.config.ConfigurationParameterKey;

/**
 * HTTP_Client设备可配置的参数
 *
 */
public class HttpClientEngineSetting extends EngineSetting
{
    public HttpClientEngineSetting(Configuration settings)
    {
        setProtocolCategory(MessageProtocol.HTTPC);
        setSettings(settings);
    }

    public boolean isDataChanged(Configuration changed)
    {
        return changed.containsKey(ConfigurationParameterKey.HTTPC_CHOICE_MESSAGE) ||
               changed.containsKey(ConfigurationParameterKey.HTTPC_DEFAULT_MESSAGE) ||
               changed.containsKey(ConfigurationParameterKey.HTTPC_NOTIFICATION_KEY) ||
               changed.containsKey(ConfigurationParameterKey.HTTPC_RESPONSE_KEY) ||
               changed.containsKey(ConfigurationParameterKey.HTTPC_RESPONSE_MESSAGE);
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

    @Override
    public void checkData()
            throws TelviRoInvalidDataException
    {

    }

    @Override
    public EngineSetting clone()
    {
        return new HttpClientEngineSetting((Configuration) getSettings().clone());
    }

    private String getStringValue(ConfigurationParameterKey key)
    {
    	String rc = "";
		if (getSettings().get(key) != null)
		{
			rc = ((ConfigurationParameter)getSettings().get(key)).getString();
		}
		return rc;
    }

	public boolean isSimpleSMSEnabled() {
		boolean enabled = false;
		ConfigurationParameter p = (ConfigurationParameter)getSettings().get(ConfigurationParameterKey.ENABLE_SMS_SIMPLE_RESPONSE);
		if(p != null) enabled = p.getBooleanValue();
		return enabled;
	}
}
