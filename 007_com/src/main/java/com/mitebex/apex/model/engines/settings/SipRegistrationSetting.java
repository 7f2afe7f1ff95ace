/*
 * Holds one SIP registration's server, proxy, account, local endpoint, RTP port range and timing
 * values, filled through setters and read through getters. Every string getter except
 * getDisplayName turns null into an empty string. As a result, checkData and toFormatString never
 * see null for those fields. checkData enforces rules on the address, ports, range, timeouts and
 * account, throwing on the first violation. toFormatString renders a one-line summary from the
 * same getters.
 */
package com.mitebex.apex.model.engines.settings;

import com.mitebex.apex.TelviRoObject;
import com.mitebex.apex.exceptions.TelviRoInvalidDataException;
import com.mitebex.apex.model.LogMessages;
import com.mitebex.foundation.utility.StringUtility;

import java.io.Serializable;

public class SipRegistrationSetting extends TelviRoObject implements
		Serializable {
	private static final long serialVersionUID = 3968235963514946838L;
	private static final int DEFAULT_SEVER_PORT = 5060;
	private static final int DEFAULT_LOCAL_PORT = 5060;
    /**
     * Both RTP defaults are 0xffff (65535). An entry whose minimum and maximum are never set
     * therefore fails checkData's min-below-max test.
     */
    private static final int DEFAULT_MAX_RTP_PORT = 0xffff;
    private static final int DEFAULT_MIN_RTP_PORT = 0xffff;
    /**
     * 0xe10 is 3600.
     */
    private static final int DEFAULT_SESSION_TIMEOUT = 0xe10;
    /**
     * The register timeout defaults to 60 and the attempts to 1, and both pass checkData as they
     * stand.
     */
    private static final int DEFAULT_REGISTER_TIMEOUT = 60;
    private static final int DEFAULT_REGISTER_ATTEMPTS = 1;
	private String serverAddress;
	private int serverPort = DEFAULT_SEVER_PORT;
	private String proxyAddress;
	/**
	 * The proxy port starts at 5060 through DEFAULT_LOCAL_PORT, and getRegistationSettings keeps
	 * this value when no proxy port is given.
	 */
	private int proxyPort = DEFAULT_LOCAL_PORT;
	private int maxRtpPort = DEFAULT_MAX_RTP_PORT;
	private int minRtpPort = DEFAULT_MIN_RTP_PORT;
	private int registerAttempts = DEFAULT_REGISTER_ATTEMPTS;
	private int registerTimeout = DEFAULT_REGISTER_TIMEOUT;
	private int sessionTimeout = DEFAULT_SESSION_TIMEOUT;
	private String userAccount;
	private String password;
	private String localAddress;
	private int localPort = DEFAULT_LOCAL_PORT;
	private String sipDomain;
	/**
	 * Has no initializer, so the payload type is 0 until it is set.
	 */
	private int dtmfPayloadType;
	private String displayName;

	/**
	 * Labels for toFormatString, which reads them by index in a different order from their
	 * declaration.
	 */
	private static final String[] STRINGS = { decode(""), decode(""), decode(""),
			decode(""), decode(""), decode(""), decode("") };

	// Strings are stored in scrambled form and restored on class load
	private static String decode(String encoded) {
		char[] chars = encoded.toCharArray();
		// Each char is XORed with one of five masks chosen by its index modulo 5, in the same
		// scheme as the engine setting but with different mask values.
		for (int index = 0; index < chars.length; index++) {
			int mask;
			switch (index % 5) {
			case 0:
				mask = 43;
				break;
			case 1:
				mask = 120;
				break;
			case 2:
				mask = 7;
				break;
			case 3:
				mask = 126;
				break;
			default:
				mask = 47;
				break;
			}
			chars[index] = (char) (chars[index] ^ mask);
		}
		return new String(chars).intern();
	}
	
	public int getMaxRtpPort() {
		return maxRtpPort;
	}

	public void setMaxRtpPort(int maxRtpPort) {
		this.maxRtpPort = maxRtpPort;
	}

	public int getMinRtpPort() {
		return minRtpPort;
	}

	public void setMinRtpPort(int minRtpPort) {
		this.minRtpPort = minRtpPort;
	}

	public String getPassword() {
		if(password == null) {
			return "";
		}
		return password;
	}

	public void setPassword(String password) {
		this.password = password;
	}

	public int getRegisterAttempts() {
		return registerAttempts;
	}

	public void setRegisterAttempts(int registerAttempts) {
		this.registerAttempts = registerAttempts;
	}

	public int getRegisterTimeout() {
		return registerTimeout;
	}

	public void setRegisterTimeout(int registerTimeout) {
		this.registerTimeout = registerTimeout;
	}

	public String getServerAddress() {
		if(serverAddress == null) {
			return "";
		}
		return serverAddress;
	}

	public void setServerAddress(String serverAddress) {
		this.serverAddress = serverAddress;
	}

	public int getServerPort() {
		return serverPort;
	}

	public void setServerPort(int serverPort) {
		this.serverPort = serverPort;
	}

	public int getSessionTimeout() {
		return sessionTimeout;
	}

	public void setSessionTimeout(int sessionTimeout) {
		this.sessionTimeout = sessionTimeout;
	}

	public String getUserAccount() {
		if(userAccount == null) {
			return "";
		}
		return userAccount;
	}

	public void setUserAccount(String userAccount) {
		this.userAccount = userAccount;
	}

	public String getLocalAddress() {
		if(localAddress == null) {
			return "";
		}
		return localAddress;
	}

	public void setLocalAddress(String localAddress) {
		this.localAddress = localAddress;
	}

	public int getLocalPort() {
		return localPort;
	}

	public void setLocalPort(int localPort) {
		this.localPort = localPort;
	}
    
    public void checkData() {
    	// Port and attempt checks reject only negatives, so 0 passes, while both timeouts must be
    	// strictly positive. The RTP range needs min strictly below max; for example, min 10000
    	// with max 10000 fails. The server address and user account are tested through their
    	// getters, so null counts as empty.
    	if (StringUtility.isEmptyString(getServerAddress())) {
			throw new TelviRoInvalidDataException(
					logString(LogMessages.SIP_EMPTY_SERVER_ADDESS, new Object[0]));
		} else if (getServerPort() < 0) {
			throw new TelviRoInvalidDataException(
					logString(LogMessages.SIP_INVALID_SERVER_PORT, new Object[0]));
		} else if (getMaxRtpPort() < 0) {
			throw new TelviRoInvalidDataException(
					logString(LogMessages.SIP_INVALID_MRTP_PORT, new Object[] { getMaxRtpPort() }));
		} else if (getMinRtpPort() < 0) {
			throw new TelviRoInvalidDataException(
					logString(LogMessages.SIP_INVALID_MIRTP_PORT, new Object[] { getMinRtpPort() }));
		} else if (getMinRtpPort() >= getMaxRtpPort()) {
			throw new TelviRoInvalidDataException(
					logString(LogMessages.SIP_INVALID_MMIRTP_PORT, new Object[] { getMinRtpPort(),
							getMaxRtpPort() }));
		} else if (getRegisterAttempts() < 0) {
			throw new TelviRoInvalidDataException(
					logString(LogMessages.SIP_INVALID_REG_ATT, new Object[] { getRegisterAttempts() }));
		} else if (getRegisterTimeout() <= 0) {
			throw new TelviRoInvalidDataException(
					logString(LogMessages.SIP_INVALID_REG_TIMEOUT, new Object[] { getRegisterTimeout() }));
		} else if (getSessionTimeout() <= 0) {
			throw new TelviRoInvalidDataException(
					logString(LogMessages.SIP_INVALID_SES_TIMEOUT, new Object[] { getSessionTimeout() }));
		} else if (StringUtility.isEmptyString(getUserAccount())) {
			throw new TelviRoInvalidDataException(
					logString(LogMessages.SIP_EMPTY_USER, new Object[0]));
		}
	}

	public String getSipDomain() {
		if(sipDomain == null){
			return "";
		}
		return sipDomain;
	}

	public void setSipDomain(String sipDomain) {
		this.sipDomain = sipDomain;
	}

	public int getDtmfPayloadType() {
		return dtmfPayloadType;
	}

	public void setDtmfPayloadType(int dtmfPayloadType) {
		this.dtmfPayloadType = dtmfPayloadType;
	}

	public String getProxyAddress() {
		if(proxyAddress == null) {
			return "";
		}
		return proxyAddress;
	}

	public void setProxyAddress(String proxyAddress) {
		this.proxyAddress = proxyAddress;
	}

	public int getProxyPort() {
		return proxyPort;
	}

	public void setProxyPort(int proxyPort) {
		this.proxyPort = proxyPort;
	}

	public String getDisplayName() {
		// Returns the raw field, so the result is null when the name was never set.
		return displayName;
	}

	public void setDisplayName(String displayName) {
		this.displayName = displayName;
	}

	public String toFormatString() {
		// Appends the labels STRINGS[5], [2], [1], [6], [4], [3] and [0], each before its value:
		// server address, server port, user account, session timeout, register attempts, register
		// timeout and SIP domain. The password, proxy, local endpoint and RTP fields are left out.
		StringBuffer buffer = new StringBuffer();
		buffer.append(STRINGS[5]).append(getServerAddress())
								.append(STRINGS[2]).append(getServerPort())
								.append(STRINGS[1]).append(getUserAccount())
								.append(STRINGS[6])
								.append(getSessionTimeout())
								.append(STRINGS[4])
								.append(getRegisterAttempts())
								.append(STRINGS[3])
								.append(getRegisterTimeout())
								.append(STRINGS[0])
								.append(getSipDomain());
		return buffer.toString();
	}

}
