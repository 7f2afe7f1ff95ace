/*
 * Holds the SUCP engine's settings along with an optional socket proxy, which is read from the UCP
 * socket proxy description parameter. setSettings is overridden so the proxy is read again each
 * time the configuration is set, including in the constructor and in clone. The getters return
 * null, -1 or true when there is no proxy, and hasProxy and hasAuthentication are worked out from
 * the address and login getters. checkData checks nothing.
 */
package com.mitebex.apex.model.engines.settings;

import com.mitebex.apex.component.MessageProtocol;
import com.mitebex.apex.exceptions.TelviRoInvalidDataException;
import com.mitebex.apex.model.config.Configuration;
import com.mitebex.apex.model.config.ConfigurationParameterKey;
import com.mitebex.apex.model.config.SocketProxy;
import com.mitebex.foundation.utility.StringUtility;

public class UcpSocketEngineSetting extends EngineSetting {
    //-- Constructor -----------------------------------------------------------------------------

    public UcpSocketEngineSetting(Configuration settings) {
        //-- Set the engine property    --
        setProtocolCategory(MessageProtocol.SUCP);

        //-- Set the engine settings    --
        setSettings(settings);
    }

    //-- Set the engine settings    --

    protected void setSettings(Configuration settings) {
        // The base call must come first so that getSocketProxy reads the new configuration; with
        // the order reversed, the proxy would come from the previous configuration, or from none.
        super.setSettings(settings);
        //-- Get the SocketProxy settings --
        proxy = getSocketProxy(ConfigurationParameterKey.UCP_SOCKET_PROXY_XML_DESCRIPTION);
    }

    //-- Getter SocketProxy functions --------------------------------------------------------------

    public String getProxyAddress() {
        if (proxy != null) {
            return proxy.getAddress();
        }
        return null;
    }

    /**
     * A port is a primitive int and cannot be null, so -1 stands for no proxy.
     */
    public int getProxyPort() {
        if (proxy != null) {
            return proxy.getPort();
        }
        return -1;
    }

    public String getProxyLoginID() {
        if (proxy != null) {
            return proxy.getLogin();
        }
        return null;
    }

    public String getProxyPassword() {
        if (proxy != null) {
            return proxy.getPassword();
        }
        return null;
    }

    /**
     * isResolveAddrLocally on the proxy can return null, and unboxing a null Boolean would throw,
     * so both a missing proxy and an unset flag give true.
     */
    public boolean isResolveAddrLocally() {
        //-- The default is true BTW  --
        if ((proxy != null) && (proxy.isResolveAddrLocally() != null)) {
            return proxy.isResolveAddrLocally();
        }
        return true;
    }

    /**
     * Only the address decides this: a proxy with a port set but a null or empty address counts as
     * having no proxy.
     */
    public boolean hasProxy() {
        //-- Check the proxy ipaddress / nullity --
        return (!StringUtility.isEmptyString(getProxyAddress()));
    }

    /**
     * Only the login ID is checked; a password with no login still means no authentication.
     */
    public boolean hasAuthentication() {
        //-- Check the loginid / nullity, if null then no login --
        return (!StringUtility.isEmptyString(getProxyLoginID()));
    }

    //-- Check data functions -----------------------------------------------------------------------

    public void checkData() throws TelviRoInvalidDataException {
        //-- We have nothing to check --
    }

    //-- Clone functions -----------------------------------------------------------------------------

    public EngineSetting clone() {
        return new UcpSocketEngineSetting((Configuration) getSettings().clone());
    }

    //-- So we can serialize -------------------------------------------------------------------------

    private static final long serialVersionUID = 7302637983401254125L;

    /**
     * This proxy is replaced on every setSettings call and read by all the proxy getters; while it
     * is null they return their fallback values.
     */
    private SocketProxy proxy;
}
