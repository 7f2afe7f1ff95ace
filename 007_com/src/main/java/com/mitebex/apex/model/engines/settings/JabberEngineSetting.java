/*
 * Turns a flat Jabber configuration into one settings element per account and also exposes an
 * optional socket proxy. The constructor sets the protocol and then calls setSettings, which is
 * overridden here so the proxy is parsed again each time the configuration is replaced.
 * getElementSettings reads the account, password, server, port and SSL parameters as parallel
 * lists that share an index. checkData validates a freshly built list of elements, and clone
 * rebuilds the whole object from a cloned Configuration.
 */
package com.mitebex.apex.model.engines.settings;

import com.mitebex.apex.component.MessageProtocol;
import com.mitebex.apex.exceptions.TelviRoInvalidDataException;
import com.mitebex.apex.model.LogMessages;
import com.mitebex.apex.model.config.Configuration;
import com.mitebex.apex.model.config.ConfigurationParameter;
import com.mitebex.apex.model.config.ConfigurationParameterKey;
import com.mitebex.apex.model.config.SocketProxy;
import com.mitebex.foundation.utility.StringUtility;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class JabberEngineSetting extends EngineSetting {
    private static final long serialVersionUID = 3841496546782265789L;
    /**
     * Parsed from the configuration in setSettings and may be null, so every proxy getter below
     * checks it and falls back to a default.
     */
    private SocketProxy proxy;
    
    public JabberEngineSetting(Configuration settings) {
        this.setProtocolCategory(MessageProtocol.JABBER);
        this.setSettings(settings);
    }

    /**
     * Keeps the proxy in step with the configuration: the proxy is recomputed from the
     * JABBER_SOCKET_PROXY_XML_DESCRIPTION parameter after the superclass stores the new settings,
     * including the first call from the constructor.
     */
    protected void setSettings(Configuration newSettings) {
        super.setSettings(newSettings);
        proxy = getSocketProxy(ConfigurationParameterKey.JABBER_SOCKET_PROXY_XML_DESCRIPTION);
    }
    
    
    public String getProxyAddress() {
        if (proxy != null) {
            return proxy.getAddress();
        }
        return null;
    }

    /**
     * Returns -1 as the "no proxy" port, since an int cannot be null.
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
     * Defaults to true both when there is no proxy and when the proxy leaves the flag unset as a
     * null Boolean.
     */
    public boolean isResolveAddrLocally() {
        if (proxy != null && proxy.isResolveAddrLocally() != null) {
            return proxy.isResolveAddrLocally().booleanValue();
        } else {
            return true;
        }
    }

    /**
     * Decided only by the address, not by port or login; with no proxy the address passed in is
     * null.
     */
    public boolean hasProxy() {
        return !(StringUtility.isEmptyString(this.getProxyAddress()));
    }

    /**
     * Authentication is judged only by the login id; the password is not looked at.
     */
    public boolean hasProxyAuthentication() {
        return !(StringUtility.isEmptyString(this.getProxyLoginID()));
    }
    
    /**
     * Any of the five element keys merely being present in the given configuration counts as a
     * change, whatever its value; the proxy key is not checked, so a delta that only touches the
     * proxy returns false.
     */
    public boolean isElementChanged(Configuration setting) {
        if(setting.containsKey(ConfigurationParameterKey.JABBER_ACCOUT) ||
                setting.containsKey(ConfigurationParameterKey.JABBER_PASSWORD) ||
                setting.containsKey(ConfigurationParameterKey.JABBER_PORT) ||
                setting.containsKey(ConfigurationParameterKey.JABBER_SERVER) ||
                setting.containsKey(ConfigurationParameterKey.JABBER_SSL)) {
            return true;
        } else {
            return false;
        }
    }
    
    /**
     * Each account value yields one element, and index i is used for every other parameter. For
     * example, accounts [a, b] with passwords [p, q] give elements (a, p) and (b, q); a parameter
     * that is absent leaves that field at the element's default.
     */
    public List<JabberEngineSettingElement> getElementSettings() {
        List<JabberEngineSettingElement> result = new ArrayList<JabberEngineSettingElement>();
        
        ConfigurationParameter accountParams = getSettings().get(ConfigurationParameterKey.JABBER_ACCOUT);
        if(accountParams != null){
            for(int i = 0; i < accountParams.quantity(); i++){
                JabberEngineSettingElement elementSetting = new JabberEngineSettingElement();
                elementSetting.setAccount(accountParams.getValue(i));
                
                accountParams = getSettings().get(ConfigurationParameterKey.JABBER_ACCOUT);                
                
                ConfigurationParameter param = getSettings().get(ConfigurationParameterKey.JABBER_PASSWORD);
                if(param != null){
                    elementSetting.setPassword(param.getValue(i));
                }
                
                param = getSettings().get(ConfigurationParameterKey.JABBER_SERVER);
                if(param != null){
                    elementSetting.setServerAddress(param.getValue(i));
                }
                
                param = getSettings().get(ConfigurationParameterKey.JABBER_PORT);
                if(param != null){
                    // The port goes through getIntValue and the SSL flag through getBooleanValue,
                    // so conversion of the stored text happens in ConfigurationParameter.
                    elementSetting.setServerPort(param.getIntValue(i));
                }
                
                param = getSettings().get(ConfigurationParameterKey.JABBER_SSL);
                if(param != null){
                    elementSetting.setUsingSSL(param.getBooleanValue(i));
                }
                result.add(elementSetting);
            }
        }
        
        return result;
    }

    /**
     * Elements are rebuilt from the configuration on every call, and the first element whose
     * checkData throws ends the loop and propagates its exception.
     */
    public void checkData() throws TelviRoInvalidDataException {
        for (Iterator iter = this.getElementSettings().iterator(); iter.hasNext();) {
            JabberEngineSettingElement element = (JabberEngineSettingElement) iter.next();
            if (element != null) {
                element.checkData();
            } else {
                throw new TelviRoInvalidDataException(this.logString(LogMessages.EMAIL_NULL_ELE_ERROR));
            }
        }
    }

    /**
     * The copy gets its own proxy, parsed from the cloned Configuration through the constructor
     * instead of being taken from this instance.
     */
    public EngineSetting clone(){
        return new JabberEngineSetting((Configuration)getSettings().clone());
    }
}
