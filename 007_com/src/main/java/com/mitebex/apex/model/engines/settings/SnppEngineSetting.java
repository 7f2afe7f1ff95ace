/*
 * Holds the settings of the SNPP engine and the socket proxy it may use. The constructor marks the
 * protocol as SNPP and then calls setSettings, which lets the base class store the configuration
 * before it looks up a socket proxy under the SNPP proxy key. Every proxy getter reads that one
 * field and falls back to null, -1 or true when it is null. hasProxy and hasAuthentication build
 * on the address and login getters. clone makes a new instance from a cloned configuration, so the
 * same lookup runs again for the copy.
 */
package com.mitebex.apex.model.engines.settings;

import com.mitebex.apex.component.MessageProtocol;
import com.mitebex.apex.exceptions.TelviRoInvalidDataException;
import com.mitebex.apex.model.config.Configuration;
import com.mitebex.apex.model.config.ConfigurationParameterKey;
import com.mitebex.apex.model.config.SocketProxy;
import com.mitebex.foundation.utility.StringUtility;

/**
 * Engine settings for SNPP. Like the WCTP settings it carries an optional socket proxy, read from
 * its own XML description key.
 */
public class SnppEngineSetting extends EngineSetting {

    //-- Constructor -----------------------------------------------------------------------------

    public SnppEngineSetting(Configuration settings) {
        //-- Set the engine property    --
        setProtocolCategory(MessageProtocol.SNPP);

        //-- Set the engine settings    --
        setSettings(settings);
    }

    //-- Set the engine settings    --
    protected void setSettings(Configuration settings) {
        // Runs first so that the base class holds the configuration before getSocketProxy is
        // called below.
        super.setSettings(settings);

        //-- Get the SocketProxy settings --
        proxy = getSocketProxy(ConfigurationParameterKey.SNPP_SOCKET_PROXY_XML_DESCRIPTION);
    }

    //-- Getter SocketProxy functions --------------------------------------------------------------

    public String getProxyAddress() {
        // Null when no proxy was read; hasProxy tests this value, so a missing proxy and an empty
        // address give the same answer.
        if (proxy != null) {
            return proxy.getAddress();
        }
        return null;
    }

    /**
     * The port is passed on as the proxy holds it; no range check is made here.
     */
    public int getProxyPort() {
        if (proxy != null) {
            return proxy.getPort();
        }
        // -1 means no proxy is configured.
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
     * A proxy counts as present by its address alone, so a proxy object whose address
     * StringUtility.isEmptyString reports as empty is treated as no proxy, whatever its port.
     */
    public boolean hasProxy() {
        return (!StringUtility.isEmptyString(getProxyAddress()));
    }

    /**
     * Authentication is judged by the login only; the password is never looked at, so a login with
     * no password still counts.
     */
    public boolean hasAuthentication() {
        return (!StringUtility.isEmptyString(getProxyLoginID()));
    }

    /**
     * Whether the SNPP server address is resolved on this node rather than by the proxy; true when
     * the proxy does not say.
     */
    public boolean isResolveAddrLocally() {
        // The proxy reports this as a Boolean that may be null, so it is tested for null before it
        // is unboxed; both calls go to the same getter.
        if (proxy != null && proxy.isResolveAddrLocally() != null) {
            return proxy.isResolveAddrLocally().booleanValue();
        }
        return true;
    }

    //-- Check data functions -----------------------------------------------------------------------

    public void checkData() throws TelviRoInvalidDataException {
        //-- We have nothing to check --
    }

    //-- Clone functions -----------------------------------------------------------------------------

    public EngineSetting clone() {
        // The copy is built through the constructor, so it runs its own proxy lookup on the cloned
        // configuration instead of copying this object's proxy field.
        return new SnppEngineSetting((Configuration) getSettings().clone());
    }

    //-- So we can serialize -------------------------------------------------------------------------

    private static final long serialVersionUID = 7767734L;

    /**
     * Assigned only in setSettings and null when getSocketProxy gives null, which is why every
     * getter above checks it first.
     */
    private SocketProxy proxy;
}
