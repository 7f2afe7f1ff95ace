package com.mitebex.apex.model.config;

import com.mitebex.apex.exceptions.TelviRoInvalidArgumentException;

import java.io.Serializable;

/**
 * SIP server settings. The empty constructor sets nothing, so every int starts at 0. Several
 * setters reject 0: registrationTimeout, rtpMinPort, rtpMaxPort, sessionTimeout, maxInboundCall
 * and localPort. This class does not override registerMyEquates.
 */
public class SipServerInfo extends XStreamable implements Serializable {

    private static final long serialVersionUID = 2036586058239543964L;

    /**
     * The SIP server address
     */
    private String serverAddress;

    /**
     * The SIP server port
     */
    private int serverPort;

    /**
     * RTP minimum port number
     */
    private int rtpMinPort;

    /**
     * RTP maximum port number
     */
    private int rtpMaxPort;

    private int registrationAttempts;

    /**
     * Registration timeout
     */
    private int registrationTimeout;

    /**
     * Session timeout
     */
    private int sessionTimeout;

    /**
     * The user account for SIP calling
     */
    private String userAccount;

    private String password;

    /**
     * Maximum number of inbound call
     */
    private int maxInboundCall;

    private String localAddress;

    private int localPort;

    /**
     * The address of the proxy used to send register requests
     */
    private String proxyAddress;

    /**
     * the port number used to send register requests to the proxy server.
     */
    private Integer proxyPort;

    /**
     * The SIP domain
     */
    private String sipDomain;

    private int dtmfPayloadType;

    /**
     * The Display Name for SIP Registration
     */
    private String displayName;

    /**
     * Empty constructor.
     */
    public SipServerInfo() {
        super();
    }

    /**
     * Builds the object from an XML string.
     */
    public SipServerInfo(final String xml) {
        super(xml);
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
        this.password = password;
    }

    /**
     * @return the registrationAttempts
     */
    public int getRegistrationAttempts() {
        return registrationAttempts;
    }

    /**
     * @param registrationAttempts the registrationAttempts to set
     */
    public void setRegistrationAttempts(final int registrationAttempts) {
        // Zero is accepted; only negative counts throw.
        if (registrationAttempts < 0) {
            throw new TelviRoInvalidArgumentException("Registration attempts must >= 0");
        }
        this.registrationAttempts = registrationAttempts;
    }

    /**
     * @return the registrationTimeout
     */
    public int getRegistrationTimeout() {
        return registrationTimeout;
    }

    /**
     * @param registrationTimeout the registrationTimeout to set
     */
    public void setRegistrationTimeout(final int registrationTimeout) {
        // Must be at least 1. Zero and negative values throw.
        if (registrationTimeout <= 0) {
            throw new TelviRoInvalidArgumentException("Registration attempts must > 0");
        }
        this.registrationTimeout = registrationTimeout;
    }

    /**
     * @return the rtpMaxPort
     */
    public int getRtpMaxPort() {
        return rtpMaxPort;
    }

    /**
     * @param rtpMaxPort the rtpMaxPort to set
     */
    public void setRtpMaxPort(final int rtpMaxPort) {
        // Accepts 1025 to 65535 inclusive, so 1024 throws and 65535 passes. Each RTP bound is
        // checked on its own, not against the other bound.
        if (rtpMaxPort <= 1024 || rtpMaxPort > 65535) {
            throw new TelviRoInvalidArgumentException("Maximum of RTP port must > 1024 and < 65535");
        }
        this.rtpMaxPort = rtpMaxPort;
    }

    /**
     * @return the rtpMinPort
     */
    public int getRtpMinPort() {
        return rtpMinPort;
    }

    /**
     * @param rtpMinPort the rtpMinPort to set
     */
    public void setRtpMinPort(final int rtpMinPort) {
        // Same range as rtpMaxPort: 1025 to 65535 inclusive.
        if (rtpMinPort <= 1024 || rtpMinPort > 65535) {
            throw new TelviRoInvalidArgumentException("Minimum of RTP port must > 1024 and < 65535");
        }
        this.rtpMinPort = rtpMinPort;
    }

    /**
     * @return the sessionTimeout
     */
    public int getSessionTimeout() {
        return sessionTimeout;
    }

    /**
     * @param sessionTimeout the sessionTimeout to set
     */
    public void setSessionTimeout(final int sessionTimeout) {
        // The minimum is 1800, so 1799 throws and 1800 passes. The default of 0 would fail this
        // check.
        if (sessionTimeout < 1800) {
            throw new TelviRoInvalidArgumentException("Session timeout must >= 1800");
        }
        this.sessionTimeout = sessionTimeout;
    }

    /**
     * @return the serverAddress
     */
    public String getServerAddress() {
        return serverAddress;
    }

    /**
     * @param sipServerAddress the serverAddress to set
     */
    public void setServerAddress(final String sipServerAddress) {
        this.serverAddress = sipServerAddress;
    }

    /**
     * @return the serverPort
     */
    public int getServerPort() {
        return serverPort;
    }

    /**
     * @param sipServerPort the serverPort to set
     */
    public void setServerPort(final int sipServerPort) {
        // Stored without a range check, unlike the RTP ports.
        this.serverPort = sipServerPort;
    }

    /**
     * @return the userAccount
     */
    public String getUserAccount() {
        return userAccount;
    }

    /**
     * @param userAccount the userAccount to set
     */
    public void setUserAccount(final String userAccount) {
        this.userAccount = userAccount;
    }

    /**
     * @return the maxInboundCall
     */
    public int getMaxInboundCall() {
        return maxInboundCall;
    }

    /**
     * @param maxInboundCall the maxInboundCall to set
     */
    public void setMaxInboundCall(final int maxInboundCall) {
        // Must be at least 1.
        if (maxInboundCall <= 0) {
            throw new TelviRoInvalidArgumentException("Maximum inbound call can be handeled must > 0");
        }
        this.maxInboundCall = maxInboundCall;
    }

    /**
     * @return the localAddress
     */
    public String getLocalAddress() {
        return localAddress;
    }

    /**
     * @param localAddress the localAddress to set
     */
    public void setLocalAddress(final String localAddress) {
        this.localAddress = localAddress;
    }

    /**
     * @return the localPort
     */
    public int getLocalPort() {
        return localPort;
    }

    /**
     * @param localPort the localPort to set
     */
    public void setLocalPort(final int localPort) {
        // Any positive int is accepted. No upper bound is checked here.
        if (localPort <= 0) {
            throw new TelviRoInvalidArgumentException("Local Port must have a value > 0");
        }
        this.localPort = localPort;
    }

    /**
     * @return the dtmfPayloadType
     */
    public int getDtmfPayloadType() {
        return dtmfPayloadType;
    }

    /**
     * @param dtmfPayloadType the dtmfPayloadType to set
     */
    public void setDtmfPayloadType(final int dtmfPayloadType) {
        this.dtmfPayloadType = dtmfPayloadType;
    }

    /**
     * @return the proxyAddress
     */
    public String getProxyAddress() {
        return proxyAddress;
    }

    /**
     * @param proxyAddress the proxyAddress to set
     */
    public void setProxyAddress(final String proxyAddress) {
        this.proxyAddress = proxyAddress;
    }

    /**
     * @return the proxyPort
     */
    public Integer getProxyPort() {
        return proxyPort;
    }

    /**
     * @param proxyPort the proxyPort to set
     */
    public void setProxyPort(final Integer proxyPort) {
        // An Integer, so null is allowed. Stored unchecked.
        this.proxyPort = proxyPort;
    }

    /**
     * @return the sipDomain
     */
    public String getSipDomain() {
        return sipDomain;
    }

    /**
     * @param sipDomain the sipDomain to set
     */
    public void setSipDomain(final String sipDomain) {
        this.sipDomain = sipDomain;
    }

    /**
     * @return the displayName
     */
    public String getDisplayName() {
        return displayName;
    }

    /**
     * @param displayName the displayName to set
     */
    public void setDisplayName(final String displayName) {
        this.displayName = displayName;
    }
}
