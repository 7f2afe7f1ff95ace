/*
 * Holds the settings for registering with a SIP server: server and proxy endpoints, local
 * endpoint, RTP port range, registration and session timing, and account credentials. Setters
 * store values without checks, and checkData must be called to enforce the rules; it throws
 * TelviRoInvalidDataException at the first rule broken. Every string getter except getDisplayName
 * turns null into an empty string, so checkData and toFormatString never see null for those
 * fields. toFormatString joins labels from STRINGS, filled once by the static block, with a subset
 * of the values.
 */
package com.mitebex.apex.model.engines.settings;

import com.mitebex.apex.TelviRoObject;
import com.mitebex.apex.exceptions.TelviRoInvalidDataException;
import com.mitebex.apex.model.LogMessages;
import com.mitebex.foundation.utility.StringUtility;

import java.io.Serializable;

public class SipRegistrationSetting extends TelviRoObject implements Serializable {

	private static final long serialVersionUID = 3968235963514946838L;

	/**
	 * Shared by serverPort and proxyPort, so both start at 5060 unless set.
	 */
	private static final int DEFAULT_SEVER_PORT = 5060;

	private static final int DEFAULT_LOCAL_PORT = 5060;

	private static final int DEFAULT_MAX_RTP_PORT = 65535;

	/**
	 * Equal to the max default, so an instance left at both defaults fails the min-below-max rule
	 * in checkData until the range is set, for example min 10000 and max 20000.
	 */
	private static final int DEFAULT_MIN_RTP_PORT = 65535;

	private static final int DEFAULT_SESSION_TIMEOUT = 3600;

	private static final int DEFAULT_REGISTER_TIMEOUT = 60;

	private static final int DEFAULT_REGISTER_ATTEMPTS = 1;

	private String serverAddress;

	private int serverPort = DEFAULT_SEVER_PORT;

	private String proxyAddress;

	private int proxyPort = DEFAULT_SEVER_PORT;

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
	 * Not initialised, so it starts at 0; checkData does not validate it.
	 */
	private int dtmfPayloadType;

	private String displayName;

	// Labels used by toFormatString, decoded once at class load
	private static final String[] STRINGS;

	static {
		// Fills the seven slots in order: step starts at -1, so the default branch stores into
		// index 0, then steps 0 through 5 store into indexes 1 through 6, and after the last store
		// the array is published as STRINGS.
		String[] result = new String[7];
		String[] target = result;
		int index = 0;
		String encoded = "";
		int step = -1;
		decode: while (true) {
			int currentStep = step;
			char[] chars = encoded.toCharArray();
			int length = chars.length;
			int position = 0;
			int remaining = length;
			char[] buffer = chars;
			int state;
			if (length <= 1) {
				state = 0;
			} else {
				state = 1;
			}
			while (true) {
				if (state == 0) {
					char[] work = buffer;
					int at = position;
					while (true) {
						char c = work[at];
						int key;
						// The key depends on the character position modulo 5, so five keys repeat
						// across the text; XOR with the same key restores the original character.
						switch (position % 5) {
							case 0:
								key = 48;
								break;
							case 1:
								key = 56;
								break;
							case 2:
								key = 75;
								break;
							case 3:
								key = 28;
								break;
							default:
								key = 89;
								break;
						}
						work[at] = (char) (c ^ key);
						position++;
						if (remaining != 0) {
							break;
						}
						work = buffer;
						at = remaining;
					}
					state = 1;
					continue;
				}
				if (remaining <= position) {
					// Interning makes equal labels share one String instance.
					String decoded = new String(buffer).intern();
					switch (currentStep) {
						case 0:
							target[index] = decoded;
							target = result;
							index = 2;
							encoded = "";
							step = 1;
							continue decode;
						case 1:
							target[index] = decoded;
							target = result;
							index = 3;
							encoded = "";
							step = 2;
							continue decode;
						case 2:
							target[index] = decoded;
							target = result;
							index = 4;
							encoded = "";
							step = 3;
							continue decode;
						case 3:
							target[index] = decoded;
							target = result;
							index = 5;
							encoded = "";
							step = 4;
							continue decode;
						case 4:
							target[index] = decoded;
							target = result;
							index = 6;
							encoded = "";
							step = 5;
							continue decode;
						case 5:
							target[index] = decoded;
							STRINGS = result;
							break decode;
						default:
							target[index] = decoded;
							target = result;
							index = 1;
							encoded = "";
							step = 0;
							continue decode;
					}
				}
				state = 0;
			}
		}
	}

	public SipRegistrationSetting() {
		super();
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

	/**
	 * Returning an empty string for null keeps callers such as toFormatString from printing the
	 * text null.
	 */
	public String getPassword() {
		if (password == null) {
			return "";
		}
		return password;
	}

	public void setPassword(String value) {
		password = value;
	}

	public int getRegisterAttempts() {
		return registerAttempts;
	}

	public void setRegisterAttempts(int value) {
		registerAttempts = value;
	}

	public int getRegisterTimeout() {
		return registerTimeout;
	}

	public void setRegisterTimeout(int value) {
		registerTimeout = value;
	}

	public String getServerAddress() {
		if (serverAddress == null) {
			return "";
		}
		return serverAddress;
	}

	public void setServerAddress(String value) {
		serverAddress = value;
	}

	public int getServerPort() {
		return serverPort;
	}

	public void setServerPort(int value) {
		serverPort = value;
	}

	public int getSessionTimeout() {
		return sessionTimeout;
	}

	public void setSessionTimeout(int value) {
		sessionTimeout = value;
	}

	public String getUserAccount() {
		if (userAccount == null) {
			return "";
		}
		return userAccount;
	}

	public void setUserAccount(String value) {
		userAccount = value;
	}

	public String getLocalAddress() {
		if (localAddress == null) {
			return "";
		}
		return localAddress;
	}

	public void setLocalAddress(String value) {
		localAddress = value;
	}

	public int getLocalPort() {
		return localPort;
	}

	public void setLocalPort(int value) {
		localPort = value;
	}

	/**
	 * Checks run in a fixed order and the first failure throws, so only one problem is reported
	 * per call; proxy, local endpoint, password, domain, display name and DTMF type are not
	 * checked.
	 */
	public void checkData() {

		// Because the getter maps null to an empty string, an unset server address reaches
		// isEmptyString as an empty string rather than null.
		if (StringUtility.isEmptyString(getServerAddress())) {
			throw new TelviRoInvalidDataException(logString(LogMessages.SIP_EMPTY_SERVER_ADDESS));
		}

		// Only negative values are rejected, so port 0 passes; the same holds for both RTP ports.
		if (getServerPort() < 0) {
			throw new TelviRoInvalidDataException(logString(LogMessages.SIP_INVALID_SERVER_PORT));
		}

		if (getMaxRtpPort() < 0) {
			throw new TelviRoInvalidDataException(
					logString(LogMessages.SIP_INVALID_MRTP_PORT, getMaxRtpPort()));
		}

		if (getMinRtpPort() < 0) {
			throw new TelviRoInvalidDataException(
					logString(LogMessages.SIP_INVALID_MIRTP_PORT, getMinRtpPort()));
		}

		// Equal bounds are rejected too: min 10000 with max 10000 throws, min 10000 with max 10001
		// passes.
		if (getMinRtpPort() >= getMaxRtpPort()) {
			throw new TelviRoInvalidDataException(
					logString(LogMessages.SIP_INVALID_MMIRTP_PORT, getMinRtpPort(), getMaxRtpPort()));
		}

		// Zero attempts is allowed, unlike the two timeouts below, which must be at least 1.
		if (getRegisterAttempts() < 0) {
			throw new TelviRoInvalidDataException(
					logString(LogMessages.SIP_INVALID_REG_ATT, getRegisterAttempts()));
		}

		if (getRegisterTimeout() <= 0) {
			throw new TelviRoInvalidDataException(
					logString(LogMessages.SIP_INVALID_REG_TIMEOUT, getRegisterTimeout()));
		}

		if (getSessionTimeout() <= 0) {
			throw new TelviRoInvalidDataException(
					logString(LogMessages.SIP_INVALID_SES_TIMEOUT, getSessionTimeout()));
		}

		if (StringUtility.isEmptyString(getUserAccount())) {
			throw new TelviRoInvalidDataException(logString(LogMessages.SIP_EMPTY_USER));
		}
	}

	public String getSipDomain() {
		if (sipDomain == null) {
			return "";
		}
		return sipDomain;
	}

	public void setSipDomain(String value) {
		sipDomain = value;
	}

	public int getDtmfPayloadType() {
		return dtmfPayloadType;
	}

	public void setDtmfPayloadType(int payloadType) {
		dtmfPayloadType = payloadType;
	}

	public String getProxyAddress() {
		if (proxyAddress == null) {
			return "";
		}
		return proxyAddress;
	}

	public void setProxyAddress(String value) {
		proxyAddress = value;
	}

	public int getProxyPort() {
		return proxyPort;
	}

	public void setProxyPort(int value) {
		proxyPort = value;
	}

	/**
	 * Unlike the other string getters, this returns null when no display name was set.
	 */
	public String getDisplayName() {
		return displayName;
	}

	public void setDisplayName(String displayName) {
		this.displayName = displayName;
	}
	
	/**
	 * The labels are taken in the order 0, 5, 2, 1, 3, 6, 4 and each precedes one value: server
	 * address, server port, user account, session timeout, register attempts, register timeout and
	 * SIP domain; password, proxy and local endpoint are left out.
	 */
	public String toFormatString() {

		// The outer buffer receives a single appended string, so its result equals the inner
		// builder's text.
		StringBuffer str = new StringBuffer();

		str.append(new StringBuilder(STRINGS[0]).append(getServerAddress())
				.append(STRINGS[5]).append(getServerPort()).append(STRINGS[2]).append(getUserAccount())
				.append(STRINGS[1]).append(getSessionTimeout()).append(STRINGS[3])
				.append(getRegisterAttempts()).append(STRINGS[6]).append(getRegisterTimeout())
				.append(STRINGS[4]).append(getSipDomain()).toString());

		return str.toString();
	}
}
