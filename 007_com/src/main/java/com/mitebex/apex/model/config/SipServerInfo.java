/*
 * Holds the settings for a SIP server connection: server, proxy and local addresses and ports, the
 * RTP port range, registration and session timing, the account and password, an inbound call
 * limit, the DTMF payload type and a display name. Several setters check their argument and throw
 * TelviRoInvalidArgumentException with a message from MESSAGES, leaving the field unchanged. The
 * other setters store whatever they are given. The int fields start at 0, which several of the
 * checking setters reject, so a newly built object can hold values its own setters would not
 * accept.
 */
package com.mitebex.apex.model.config;

import com.mitebex.apex.exceptions.TelviRoInvalidArgumentException;

import java.io.Serializable;

public class SipServerInfo extends XStreamable implements Serializable {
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

	/**
	 * Each index belongs to one setter: 0 is the RTP minimum port, 1 the RTP maximum port, 2 the
	 * maximum inbound calls, 3 the session timeout, 4 the local port, 5 the registration timeout
	 * and 6 the registration attempts.
	 */
	private static final String[] MESSAGES = {
		decode(""),
		decode(""),
		decode(""),
		decode(""),
		decode(""),
		decode(""),
		decode("")
	};

	public SipServerInfo() {
	}

	public SipServerInfo(String theClassSalt) {
		super(theClassSalt);
	}

	// Strings are stored XOR-encoded with a repeating five-value key
	private static String decode(String encoded) {
		char[] chars = encoded.toCharArray();
		for (int i = 0; i < chars.length; i++) {
			int mask;
			switch (i % 5) {
				case 0:
					mask = 5;
					break;
				case 1:
					mask = 89;
					break;
				case 2:
					mask = 109;
					break;
				case 3:
					mask = 116;
					break;
				default:
					mask = 72;
					break;
			}
			chars[i] = (char) (chars[i] ^ mask);
		}
		return new String(chars).intern();
	}

	public String getPassword() {
		return password;
	}

	public void setPassword(String password) {
		this.password = password;
	}

	public int getRegistrationAttempts() {
		return registrationAttempts;
	}

	public void setRegistrationAttempts(int registrationAttempts) {
		// Zero attempts is accepted here, unlike the registration timeout, which must be at least
		// 1.
		if (registrationAttempts < 0) {
			throw new TelviRoInvalidArgumentException(MESSAGES[6]);
		} else {
			this.registrationAttempts = registrationAttempts;
		}
	}

	public int getRegistrationTimeout() {
		return registrationTimeout;
	}

	public void setRegistrationTimeout(int registrationTimeout) {
		if (registrationTimeout <= 0) {
			throw new TelviRoInvalidArgumentException(MESSAGES[5]);
		} else {
			this.registrationTimeout = registrationTimeout;
		}
	}

	public int getRtpMaxPort() {
		return rtpMaxPort;
	}

	public void setRtpMaxPort(int rtpMaxPort) {
		// Accepts 1025 through 65535, so 1024 throws and 1025 is stored; this bound is checked on
		// its own, without comparing it to rtpMinPort.
		if ((rtpMaxPort > 1024) && (rtpMaxPort <= 65535)) {
			this.rtpMaxPort = rtpMaxPort;
		} else {
			throw new TelviRoInvalidArgumentException(MESSAGES[1]);
		}
	}

	public int getRtpMinPort() {
		return rtpMinPort;
	}

	public void setRtpMinPort(int rtpMinPort) {
		// Uses the same 1025 to 65535 range as setRtpMaxPort, but reports its error with
		// MESSAGES[0].
		if ((rtpMinPort > 1024) && (rtpMinPort <= 65535)) {
			this.rtpMinPort = rtpMinPort;
		} else {
			throw new TelviRoInvalidArgumentException(MESSAGES[0]);
		}
	}

	public int getSessionTimeout() {
		return sessionTimeout;
	}

	public void setSessionTimeout(int sessionTimeout) {
		// 1799 throws and 1800 is accepted; no upper bound is checked.
		if (sessionTimeout < 1800) {
			throw new TelviRoInvalidArgumentException(MESSAGES[3]);
		} else {
			this.sessionTimeout = sessionTimeout;
		}
	}

	public String getServerAddress() {
		return serverAddress;
	}

	public void setServerAddress(String serverAddress) {
		this.serverAddress = serverAddress;
	}

	public int getServerPort() {
		return serverPort;
	}

	public void setServerPort(int serverPort) {
		// Stored without any range check, unlike the RTP ports and the local port.
		this.serverPort = serverPort;
	}

	public String getUserAccount() {
		return userAccount;
	}

	public void setUserAccount(String userAccount) {
		this.userAccount = userAccount;
	}

	public int getMaxInboundCall() {
		return maxInboundCall;
	}

	public void setMaxInboundCall(int maxInboundCall) {
		// The value must be at least 1; zero or a negative value throws MESSAGES[2].
		if (maxInboundCall <= 0) {
			throw new TelviRoInvalidArgumentException(MESSAGES[2]);
		} else {
			this.maxInboundCall = maxInboundCall;
		}
	}

	public String getLocalAddress() {
		return localAddress;
	}

	public void setLocalAddress(String localAddress) {
		this.localAddress = localAddress;
	}

	public int getLocalPort() {
		return localPort;
	}

	public void setLocalPort(int localPort) {
		// Only a lower bound is checked, so any positive value is accepted, including values above
		// 65535.
		if (localPort <= 0) {
			throw new TelviRoInvalidArgumentException(MESSAGES[4]);
		} else {
			this.localPort = localPort;
		}
	}

	public int getDtmfPayloadType() {
		return this.dtmfPayloadType;
	}

	public void setDtmfPayloadType(int dtmfPayloadType) {
		this.dtmfPayloadType = dtmfPayloadType;
	}

	public String getProxyAddress() {
		return proxyAddress;
	}

	public void setProxyAddress(String proxyAddress) {
		this.proxyAddress = proxyAddress;
	}

	/**
	 * Declared Integer rather than int, so this value can be null, unlike serverPort and
	 * localPort.
	 */
	public Integer getProxyPort() {
		return proxyPort;
	}

	public void setProxyPort(Integer proxyPort) {
		this.proxyPort = proxyPort;
	}

	public String getSipDomain() {
		return sipDomain;
	}

	public void setSipDomain(String sipDomain) {
		this.sipDomain = sipDomain;
	}

	public String getDisplayName() {
		return displayName;
	}

	public void setDisplayName(String displayName) {
		this.displayName = displayName;
	}

}
