/*
 * Holds the WCTP engine's settings along with an optional socket proxy, which is read from the
 * WCTP socket proxy description parameter. setSettings is overridden so the proxy is read again
 * each time the configuration is set, including in the constructor and in clone. Without a proxy,
 * the getters return null for text values and -1 for the port, and hasProxy and hasAuthentication
 * are worked out from the address and login getters. checkData checks nothing.
 */
package com.mitebex.apex.model.engines.settings;

import com.mitebex.apex.component.MessageProtocol;
import com.mitebex.apex.exceptions.TelviRoInvalidDataException;
import com.mitebex.apex.model.config.Configuration;
import com.mitebex.apex.model.config.ConfigurationParameterKey;
import com.mitebex.apex.model.config.SocketProxy;
import com.mitebex.foundation.utility.StringUtility;

public class WctpEngineSetting extends EngineSetting {

    //-- Constructor -----------------------------------------------------------------------------

    public WctpEngineSetting(Configuration settings) {
        //-- Set the engine property    --
        setProtocolCategory(MessageProtocol.WCTP);

        //-- Set the engine settings    --
        setSettings(settings);
    }

    //-- Set the engine settings    --
    protected void setSettings(Configuration settings) {

        // The base call must come first so that getSocketProxy reads the configuration just stored
        // instead of the previous one.
        super.setSettings(settings);

        //-- Get the SocketProxy settings --
        proxy = getSocketProxy(ConfigurationParameterKey.WCTP_SOCKET_PROXY_XML_DESCRIPTION);
    }

    //-- Getter SocketProxy functions --------------------------------------------------------------

    public String getProxyAddress() {
        if (proxy != null) {
            return proxy.getAddress();
        }
        return null;
    }

    public int getProxyPort() {
        if (proxy != null) {
            return proxy.getPort();
        }
        // The port is a primitive int and cannot be null, so -1 is returned to mean no proxy.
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
     * Only the address decides this: a null or empty address means no proxy, even if a port or
     * login is set.
     */
    public boolean hasProxy() {
        //-- Check the proxy ipaddress / nullity --
        return (!StringUtility.isEmptyString(getProxyAddress()));
    }

    /**
     * The password is not looked at; a login ID that is present but empty counts the same as a
     * missing one.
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
        // Because the constructor calls the overridden setSettings, the copy reads its own proxy
        // from the cloned configuration.
        return new WctpEngineSetting((Configuration) getSettings().clone());
    }

    //-- So we can serialize -------------------------------------------------------------------------

    private static final long serialVersionUID = 8802667L;

    /**
     * Replaced on every setSettings call; while it is null, the proxy getters return their
     * fallback values.
     */
    private SocketProxy proxy;
}
