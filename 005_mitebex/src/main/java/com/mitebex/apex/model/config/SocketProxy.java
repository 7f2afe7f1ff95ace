/*
 * Describes a proxy for one of six named protocols, holding an address, port, login, password and
 * a flag for resolving the address locally. A static map is filled once when the class loads and
 * ties each protocol name to a ConfigurationParameterKey. getKey looks up this instance's protocol
 * in that map, and getKeys exposes all six entries. Setters check the port range and the login and
 * password lengths, throwing TelviRoInvalidArgumentException. resolveAddrLocally starts as true in
 * the no-argument constructor and is reset to true before XML is read in setValueXML.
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

    public final static transient String MAIL_PROTOCOL = "MAIL";
    public final static transient String SNPP_PROTOCOL = "SNPP";
    public final static transient String SMPP_PROTOCOL = "SMPP";
    public final static transient String UCP_PROTOCOL = "UCP";
    public final static transient String WCTP_PROTOCOL = "WCTP";
    public final static transient String JABBER_PROTOCOL = "JABBER";

    /**
     * The map is static, so every instance shares it, and transient, so it is never serialized;
     * its entries are written only by the static block below.
     */
    private static transient HashMap<String, ConfigurationParameterKey> protocolKeys =
            new HashMap<String, ConfigurationParameterKey>();

    private String protocol;

    private String address;

    private Integer port;

    private String login;

    private String password;

    private Boolean resolveAddrLocally;

    static {
        protocolKeys.put(MAIL_PROTOCOL, ConfigurationParameterKey.MAIL_SOCKET_PROXY_XML_DESCRIPTION);
        protocolKeys.put(SNPP_PROTOCOL, ConfigurationParameterKey.SNPP_SOCKET_PROXY_XML_DESCRIPTION);
        protocolKeys.put(SMPP_PROTOCOL, ConfigurationParameterKey.SMPP_SOCKET_PROXY_XML_DESCRIPTION);
        protocolKeys.put(UCP_PROTOCOL, ConfigurationParameterKey.UCP_SOCKET_PROXY_XML_DESCRIPTION);
        protocolKeys.put(WCTP_PROTOCOL, ConfigurationParameterKey.WCTP_SOCKET_PROXY_XML_DESCRIPTION);
        protocolKeys.put(JABBER_PROTOCOL, ConfigurationParameterKey.JABBER_SOCKET_PROXY_XML_DESCRIPTION);
    }

    /**
     * The Collection method will return all available keys in the key set.
     */
    public static Collection<ConfigurationParameterKey> getKeys() {
        // The collection is a view backed by the shared map, not a copy, so removing from it
        // changes the lookup for every instance.
        return protocolKeys.values();
    }

    public ConfigurationParameterKey getKey() {
        // Returns null when the protocol is null or not one of the six names; the match is exact
        // and case-sensitive, so "mail" gives null while "MAIL" gives the mail key.
        return protocolKeys.get(this.protocol);
    }

    /**
     * Empty constructor.
     */
    public SocketProxy() {
        super();
        resolveAddrLocally = true;
    }

    /**
     * Constructor to create a SocketProxy from an xml string for
     * XML serialization.
     */
    public SocketProxy(final String xml) {
        super(xml);
    }

    @Override
    public void setValueXML(final String xmlString) {
        // The flag is reset before parsing so that XML without this element leaves it true, rather
        // than keeping whatever value the object held before.
        resolveAddrLocally = true;
        getXStream().fromXML(xmlString, this);
    }

    /**
     * @return the protocol
     */
    public String getProtocol() {
        return protocol;
    }

    /**
     * @param protocolName the protocol to set
     */
    public void setProtocol(final String protocolName) {
        protocol = protocolName;
    }

    /**
     * @return the address
     */
    public String getAddress() {
        return address;
    }

    /**
     * @param proxyAddress the address to set
     */
    public void setAddress(final String proxyAddress) {
        this.address = proxyAddress;
    }

    /**
     * @return the port
     */
    public Integer getPort() {
        return port;
    }

    /**
     * @param proxyPort the port to set
     */
    public void setPort(final Integer proxyPort) {
        // A null port is accepted. Otherwise the range is 1025 to 65535 inclusive: 1024 and 65536
        // throw, while 1025 and 65535 are stored.
        if (proxyPort != null && (proxyPort.intValue() < 1025 || proxyPort.intValue() > 65535)) {
            throw new TelviRoInvalidArgumentException(logString(ModelLogMessages.INVALID_PPORT));
        }
        this.port = proxyPort;
    }

    /**
     * @return the login
     */
    public String getLogin() {
        return login;
    }

    /**
     * @param loginId the login to set
     */
    public void setLogin(final String loginId) {
        // A null login is accepted. Otherwise at most 25 characters are allowed, so a 26-character
        // login throws and the old value is kept.
        if (loginId != null && loginId.length() > 25) {
            throw new TelviRoInvalidArgumentException(logString(ModelLogMessages.INVALID_PLOGIN));
        }
        this.login = loginId;
    }

    /**
     * @return the password
     */
    public String getPassword() {
        return password;
    }

    /**
     * @param password the password to set
     */
    public void setPassword(final String password) {
        // This uses the same rule as the login: null passes, and a 26-character password throws.
        if (password != null && password.length() > 25) {
            throw new TelviRoInvalidArgumentException(logString(ModelLogMessages.INVALID_PPASS));
        }
        this.password = password;
    }

    @Override
    public List<Object> registerMyEquates() {
        // resolveAddrLocally is not part of the list passed to createEquatesList.
        return createEquatesList(getProtocol(), getAddress(), getPort(), getLogin(), getPassword());
    }

    /**
     * This returns the same field as getResolveAddrLocally below, so it can be null if a caller
     * sets it to null.
     */
    public Boolean isResolveAddrLocally() {
        return resolveAddrLocally;
    }

    public void setResolveAddrLocally(final Boolean resolveAddrLocally) {
        this.resolveAddrLocally = resolveAddrLocally;
    }

    /**
     * @return the resolveAddrLocally
     */
    public Boolean getResolveAddrLocally() {
        return resolveAddrLocally;
    }
}
