/*
 * Wraps a Configuration as HTTP client engine settings, giving typed reads of its message keys,
 * its socket proxy description and its simple SMS response flag. The public constructor sets the
 * HTTPC protocol category and then stores the configuration; the protected one leaves both to
 * subclasses. The message getters share getStringValue, which returns an empty string when a
 * parameter is missing. Each proxy getter reads the proxy again from one XML description key and
 * returns null, or -1 for the port, when there is none.
 */
package com.mitebex.apex.model.engines.settings;

import com.mitebex.apex.component.MessageProtocol;
import com.mitebex.apex.exceptions.TelviRoInvalidDataException;
import com.mitebex.apex.model.config.Configuration;
import com.mitebex.apex.model.config.ConfigurationParameter;
import com.mitebex.apex.model.config.ConfigurationParameterKey;
import com.mitebex.apex.model.config.SocketProxy;
import com.mitebex.foundation.utility.StringUtility;

/**
 * HTTP_Client设备可配置的参数
 *
 */
public class HttpClientEngineSetting extends EngineSetting
{
    /**
     * For the HTTP client settings of other protocols, which set protocol and settings
     * themselves.
     */
    protected HttpClientEngineSetting()
    {
    }

    public HttpClientEngineSetting(Configuration settings)
    {
        setProtocolCategory(MessageProtocol.HTTPC);
        setSettings(settings);
    }

    /**
     * True when the changed configuration holds any of the five HTTPC message or key parameters;
     * changes to the proxy or to the SMS flag alone return false.
     */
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
        // Always builds an HttpClientEngineSetting with the HTTPC category, so a subclass that
        // uses the protected constructor gets back this class, not its own type.
        return new HttpClientEngineSetting((Configuration) getSettings().clone());
    }

    private String getStringValue(ConfigurationParameterKey key)
    {
    	// Because the default is empty, callers can't tell a missing parameter from one set to an
    	// empty string.
    	String rc = "";
		if (getSettings().get(key) != null)
		{
			rc = getSettings().get(key).getString();
		}
		return rc;
    }

    /**
     * One-way unless simple SMS responses are enabled.
     */
    public boolean isOneWay()
    {
        // With ENABLE_SMS_SIMPLE_RESPONSE absent or false this returns true; only an enabled flag
        // makes it false.
        return !isSimpleSMSEnabled();
    }

    public boolean isVoice()
    {
        return false;
    }

    //-- Socket proxy, read from its own XML description key --

    public String getProxyAddress()
    {
        // The proxy is looked up on every call, so reading address, port and login means three
        // separate lookups.
        SocketProxy proxy = getSocketProxy(ConfigurationParameterKey.HTTP_SOCKET_PROXY_XML_DESCRIPTION);
        return proxy == null ? null : proxy.getAddress();
    }

    public int getProxyPort()
    {
        SocketProxy proxy = getSocketProxy(ConfigurationParameterKey.HTTP_SOCKET_PROXY_XML_DESCRIPTION);
        // -1 marks that no proxy is configured.
        return proxy == null ? -1 : proxy.getPort();
    }

    public String getProxyLoginID()
    {
        SocketProxy proxy = getSocketProxy(ConfigurationParameterKey.HTTP_SOCKET_PROXY_XML_DESCRIPTION);
        return proxy == null ? null : proxy.getLogin();
    }

    public String getProxyPassword()
    {
        SocketProxy proxy = getSocketProxy(ConfigurationParameterKey.HTTP_SOCKET_PROXY_XML_DESCRIPTION);
        return proxy == null ? null : proxy.getPassword();
    }

    public boolean hasProxy()
    {
        // Only the address decides, so a proxy with a login but an empty address counts as no
        // proxy.
        return !StringUtility.isEmptyString(getProxyAddress());
    }

    public boolean hasAuthentication()
    {
        // Checks the login ID alone; neither the password nor hasProxy is consulted.
        return !StringUtility.isEmptyString(getProxyLoginID());
    }

	public boolean isSimpleSMSEnabled() {
		boolean enabled = false;
		ConfigurationParameter p = getSettings().get(ConfigurationParameterKey.ENABLE_SMS_SIMPLE_RESPONSE);
		// A missing parameter leaves the default false.
		if(p != null) enabled = p.getBooleanValue();
		return enabled;
	}
}
