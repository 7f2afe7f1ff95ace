/*
 * Holds an optional socket proxy for HTTP client engine settings, which setProxy loads from the
 * socket-proxy configuration entry, and exposes its address, port, login and password. While no
 * proxy has been loaded, each getter yields null, or -1 for the port.
 */
package com.mitebex.apex.model.engines.settings;

import com.mitebex.apex.model.config.Configuration;
import com.mitebex.apex.model.config.ConfigurationParameterKey;
import com.mitebex.apex.model.config.SocketProxy;
import com.mitebex.foundation.utility.StringUtility;

public abstract class HttpClientEngineSettingBase extends HttpClientEngineSetting
{
    private SocketProxy proxy;

    protected void setProxy(Configuration config)
    {
        proxy=getSocketProxy(ConfigurationParameterKey.HTTP_SOCKET_PROXY_XML_DESCRIPTION);
    }
    
    public String getProxyAddress()
    {
        if(proxy!=null)
        {
            return proxy.getAddress();
        }

        return null;
    }

    public int getProxyPort()
    {
        if(proxy!=null)
        {
            return proxy.getPort();
        }

        return -1;
    }

    public String getProxyLoginID()
    {
        if(proxy!=null)
        {
            return proxy.getLogin();
        }

        return null;
    }

    public String getProxyPassword()
    {
        if(proxy!=null)
        {
            return proxy.getPassword();
        }

        return null;
    }
    
    /**
     * A proxy counts as present only through a non-empty address, so a loaded proxy with a blank
     * address still reports false here.
     */
    public boolean hasProxy()
    {
        return !StringUtility.isEmptyString(getProxyAddress());
    }

    public boolean hasAuthentication()
    {
        return !StringUtility.isEmptyString(getProxyLoginID());
    }
}
