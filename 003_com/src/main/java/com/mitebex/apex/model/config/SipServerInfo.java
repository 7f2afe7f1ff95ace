package com.mitebex.apex.model.config;

import com.mitebex.apex.exceptions.TelviRoInvalidArgumentException;

import java.io.Serializable;

/**
 * Class to hold server information for SIP credentials
 */
public class SipServerInfo
		extends XStreamable
		implements Serializable {

	private static final long serialVersionUID = 2036586058239543964L;

	private String serverAddress;
	
	private int serverPort;

	private int rtpMinPort;
	
	private int rtpMaxPort;
	
	private int registrationAttempts;
	
	private int registrationTimeout;
	
	private int sessionTimeout;
	
	private String userAccount;
	
	private String password;
	
	private int maxInboundCall;
	
	private String localAddress;
	
	private int localPort;
	
	private String proxyAddress;
	
	private Integer proxyPort;
	
	private String sipDomain;
	
	private int dtmfPayloadType;
	
	private String displayName;

	/** XOR key for the encoded texts; must be initialized before STRINGS. */
	private static final int[] STRING_KEY = {100, 109, 60, 11, 106};

	/** Encoded texts, decoded when the class loads. */
	private static final String[] STRINGS = {
		decode("", STRING_KEY),
		decode("", STRING_KEY),
		decode("", STRING_KEY),
		decode("", STRING_KEY),
		decode("", STRING_KEY),
		decode("", STRING_KEY),
		decode("", STRING_KEY)
	};

	private static String decode(String text, int[] key) {
		char[] chars = text.toCharArray();
		for (int i = 0; i < chars.length; i++) {
			chars[i] = (char) (chars[i] ^ key[i % key.length]);
		}
		return new String(chars).intern();
	}

	/**
	 * Constructor
	 * 
	 */
	public SipServerInfo() {
		/* NO-OP */
	}
	
	
	/**
	 * Constructor
	 * 
	 * @param decoderRing
	 */
	public SipServerInfo(String decoderRing) {
		super(decoderRing);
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
	public void setPassword(String password) {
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
	public void setRegistrationAttempts(int registrationAttempts) {
		if(registrationAttempts < 0) {
			throw new TelviRoInvalidArgumentException(STRINGS[6]);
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
	public void setRegistrationTimeout(int registrationTimeout) {
		if(registrationTimeout <= 0) {
			throw new TelviRoInvalidArgumentException(STRINGS[3]);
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
	public void setRtpMaxPort(int rtpMaxPort) {
		if(rtpMaxPort <= 1024 || rtpMaxPort > 65535) {
			throw new TelviRoInvalidArgumentException(STRINGS[4]);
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
	public void setRtpMinPort(int rtpMinPort) {
		if(rtpMinPort <= 1024 || rtpMinPort > 65535) {
			throw new TelviRoInvalidArgumentException(STRINGS[0]);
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
	public void setSessionTimeout(int sessionTimeout) {
		if(sessionTimeout < 1800) {
			throw new TelviRoInvalidArgumentException(STRINGS[2]);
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
	 * @param serverAddress the serverAddress to set
	 */
	public void setServerAddress(String serverAddress) {
		this.serverAddress = serverAddress;
	}

	/**
	 * @return the serverPort
	 */
	public int getServerPort() {
		return serverPort;
	}

	/**
	 * @param serverPort the serverPort to set
	 */
	public void setServerPort(int serverPort) {
		this.serverPort = serverPort;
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
	public void setUserAccount(String userAccount) {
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
	public void setMaxInboundCall(int maxInboundCall) {
		if(maxInboundCall <= 0) {
			throw new TelviRoInvalidArgumentException(STRINGS[5]);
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
	public void setLocalAddress(String localAddress) {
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
	public void setLocalPort(int localPort) {
		if(localPort <= 0) {
			throw new TelviRoInvalidArgumentException(STRINGS[1]);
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
	public void setDtmfPayloadType(int dtmfPayloadType) {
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
	public void setProxyAddress(String proxyAddress) {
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
	public void setProxyPort(Integer proxyPort) {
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
	public void setSipDomain(String sipDomain) {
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
	public void setDisplayName(String displayName) {
		this.displayName = displayName;
	}
}
