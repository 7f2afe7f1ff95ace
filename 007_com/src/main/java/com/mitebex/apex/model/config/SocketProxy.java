/*
 * Holds one socket proxy setting (protocol, address, port, login, password and a resolve-locally
 * flag) that is loaded from XML through the XStream instance of its XStreamable base. A static map
 * ties protocol name constants to the ConfigurationParameterKey that stores each protocol's proxy
 * XML, and getKey looks up this object's protocol in it. The setters for port, login and password
 * reject out-of-range values with TelviRoInvalidArgumentException, and null passes each of these
 * checks. resolveAddrLocally starts as true in the no-argument constructor and again before each
 * XML load.
 */
package com.mitebex.apex.model.config;

import com.mitebex.apex.ModelLogMessages;
import com.mitebex.apex.exceptions.TelviRoInvalidArgumentException;

import java.io.Serializable;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;

public class SocketProxy extends XStreamable implements Serializable {
    private static final long serialVersionUID = 6528650193485916857L;

    public static final transient String MAIL_PROTOCOL = "MAIL";
    public static final transient String SNPP_PROTOCOL = "";
    public static final transient String SMPP_PROTOCOL = "";
    public static final transient String UCP_PROTOCOL = "";
    public static final transient String WCTP_PROTOCOL = "";
    public static final transient String JABBER_PROTOCOL = "JABBER";
    
    /**
     * Filled once in the static block below and only read afterwards; being static, it is shared
     * by every SocketProxy.
     */
    private static transient HashMap<String, ConfigurationParameterKey> protocolKeys = new HashMap<String, ConfigurationParameterKey>();

    static {
        protocolKeys.put(MAIL_PROTOCOL, ConfigurationParameterKey.MAIL_SOCKET_PROXY_XML_DESCRIPTION);
        protocolKeys.put(SNPP_PROTOCOL, ConfigurationParameterKey.SNPP_SOCKET_PROXY_XML_DESCRIPTION);
        protocolKeys.put(SMPP_PROTOCOL, ConfigurationParameterKey.SMPP_SOCKET_PROXY_XML_DESCRIPTION);
        protocolKeys.put(UCP_PROTOCOL, ConfigurationParameterKey.UCP_SOCKET_PROXY_XML_DESCRIPTION);
        protocolKeys.put(WCTP_PROTOCOL, ConfigurationParameterKey.WCTP_SOCKET_PROXY_XML_DESCRIPTION);
        protocolKeys.put(JABBER_PROTOCOL, ConfigurationParameterKey.JABBER_SOCKET_PROXY_XML_DESCRIPTION);
    }
    
    /**
     * Returns the map's live values view, so the keys come back in HashMap iteration order, not
     * the order they were put.
     */
    public static Collection<ConfigurationParameterKey> getKeys() {
        return protocolKeys.values();
    }

    /**
     * Returns null when protocol is null or is not one of the names put into the map.
     */
    public ConfigurationParameterKey getKey() {
        return protocolKeys.get(protocol);
    }
    
    private String protocol;
    private String address;
    private Integer port;
    private String login;
    private String password;
    private Boolean resolveAddrLocally;

    /**
     * Only the flag gets a value here; address, port, login and password stay null until set.
     */
    public SocketProxy() {
        resolveAddrLocally = true;
    }

    public SocketProxy(String xml) {
        super(xml);
    }

    @Override
    public void setValueXML(String valueXML) {
        // Reset first so that, when the XML gives no value for the flag, it ends up true as with
        // the no-argument constructor; fromXML then fills this instance in place rather than
        // building a new one.
        resolveAddrLocally = true;
        getXStream().fromXML(valueXML, this);
    }

    public String getProtocol() {
        return protocol;
    }

    public void setProtocol(String protocol) {
        this.protocol = protocol;
    }

    public String getAddress() {
        return address;
    }

    public void setAddress(String address) {
        this.address = address;
    }

    public Integer getPort() {
        return port;
    }

    public void setPort(Integer port) {
        // Null clears the port; otherwise only 1025 to 65535 inclusive is accepted, so 80 or 1024
        // throws and 1025 passes.
        if (port != null && (port < 1025 || port > 65535)) {
            throw new TelviRoInvalidArgumentException(logString(ModelLogMessages.INVALID_PPORT));
        }
        this.port = port;
    }

    public String getLogin() {
        return login;
    }

    public void setLogin(String login) {
        // Up to 25 characters is accepted, so a 26-character login throws; null is allowed.
        if (login != null && login.length() > 25) {
            throw new TelviRoInvalidArgumentException(logString(ModelLogMessages.INVALID_PLOGIN));
        }
        this.login = login;
    }

    public String getPassword() {
        return password;
    }

    public void setPassword(String password) {
        // Same 25-character limit as the login; null is allowed.
        if (password != null && password.length() > 25) {
            throw new TelviRoInvalidArgumentException(logString(ModelLogMessages.INVALID_PPASS));
        }
        this.password = password;
    }

    @Override
    public List<Object> registerMyEquates() {
        // The resolve-locally flag is not passed, so two proxies that differ only in it give the
        // same list.
        return createEquatesList(new Object[] { getProtocol(), getAddress(), getPort(), getLogin(), getPassword() });
    }

    public Boolean isResolveAddrLocally() {
        return resolveAddrLocally;
    }

    public void setResolveAddrLocally(Boolean resolveAddrLocally) {
        this.resolveAddrLocally = resolveAddrLocally;
    }
    
    /**
     * Returns the same field as isResolveAddrLocally, under the get prefix.
     */
    public Boolean getResolveAddrLocally() {
        return resolveAddrLocally;
    }
    
}
