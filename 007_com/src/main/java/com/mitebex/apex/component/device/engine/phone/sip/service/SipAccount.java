package com.mitebex.apex.component.device.engine.phone.sip.service;

import com.mitebex.apex.TelviRoObject;
import com.mitebex.apex.component.device.engine.phone.sip.LogMessages;
import com.mitebex.foundation.utility.StringUtility;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Class to represent an account on a SIP server.
 */
public class SipAccount extends TelviRoObject {

	/**
	 * Decoded string table used for property names and values.
	 */
	private static final String[] STRINGS;

	static {
		String[] encoded = {
			"", "", "", "", "", "", "", "", "", "",
			"", "", "", "", "", "", "", "", "", "",
			"", "", "", "", "", "", "", "", "", "",
			"", "", "", "", "", "", "", "", "", "",
			""
		};
		STRINGS = new String[encoded.length];
		for (int i = 0; i < encoded.length; i++) {
			STRINGS[i] = decode(prepare(encoded[i]));
		}
	}

	private static final String TTS_SERVER_PORT = STRINGS[0];

	private static final String SIP_TRANSPORT_UDP = STRINGS[1];

	private static final String SIP_ACCOUNT_TRANSPORT = STRINGS[2];

	private static final String SIP_TRANSPORT_TCP = STRINGS[3];

	private static final String SIP_TRANSPORT_TLS = STRINGS[4];

	private static final String AUDIO_WIDEBAND_CODEC_NAME_GSM = STRINGS[5];

	private static final String HIGHBITRATE = STRINGS[6];

	private static final String SIP_DEFAULT_ENCODING = STRINGS[7];

	private static final String LOWBITRATE = STRINGS[8];

	private static final String AUDIO_WIDEBAND_CODEC_NAME_G722P1 = STRINGS[9];

	private static final String ORIGINATION_MODE = STRINGS[10];

	private static final String AUDIO_USER_CODEC_SELECTED = STRINGS[11];

	private static final String VOICE_DETECT_DURATION = STRINGS[12];

	private static final String SIP_DTMF_WAITING_BUGFIX = STRINGS[13];

	private static final String SIP_DTMF_PAYLOAD_TYPE = STRINGS[14];

	private static final String SIP_ACCOUNT_DISPLAY_NAME = STRINGS[15];

	private static final String SIP_ACCOUNT_DOMAIN = STRINGS[16];

	private static final String EXTENSION_WAIT_TIMEOUT = STRINGS[17];

	private static final String SIP_ACCOUNT_MINPORT = STRINGS[18];

	private static final String ASR_SERVER_GRAMMAR_ID = STRINGS[19];

	private static final String SIP_URI_SCHEME = STRINGS[20];

	private static final String TTS_SERVER_PERSONALITY = STRINGS[21];

	private static final String VOICE_MAX_AMPLITUDE = STRINGS[22];

	private static final String SIP_ACCOUNT_PORT = STRINGS[23];

	private static final String TTS_SERVER_ADDRESS = STRINGS[24];

	private static final String SIP_ACCOUNT_REGISTRATION_TIMEOUT = STRINGS[25];

	private static final String SIP_ACCOUNT_MAXPORT = STRINGS[26];

	private static final String ASR_RECOGNIZE_TIMEOUT = STRINGS[27];

	private static final String PROXY_ADDRESS_PROPERTY = STRINGS[28];

	private static final String SIP_ACCOUNT_PROXY_ADDRESS = STRINGS[29];

	private static final String SIP_SEND_CANCELLATION_REG = STRINGS[30];

	private static final String PROXY_TRANSPORT_PROPERTY = STRINGS[31];

	private static final String SIP_ACCOUNT_PORT_LOCAL = STRINGS[32];

	private static final String VOICE_MIN_AMPLITUDE = STRINGS[33];

	private static final String ASR_FINAL_SILENCE = STRINGS[34];

	private static final String PROXY_PORT_PROPERTY = STRINGS[35];

	private static final String SIP_KEEP_SESSION_TIMEOUT_FROM_UI = STRINGS[36];

	private static final String RECORD_PROTOCOL_VERSION = STRINGS[37];

	private static final String SIP_DTMF_PROPERTY = STRINGS[38];

	private static final String ASR_SERVER_TYPE = STRINGS[39];

	private static final String SIP_ACCOUNT_LOCAL_ADDRESS = STRINGS[40];
	
	/**
	 * The property map for this account.
	 */
	private Map<String, String> accountProperties;
	
	/**
	 * The userId for this account.
	 */
	private String userId;
	
	/**
	 * The password for this account.
	 */
	private String password;

	/**
	 * Constructor for SipAccount.
	 * @param userId - userId for the account
	 * @param password - password for the account
	 * @param accountProperties - Extra properties for the account
	 */
	public SipAccount(String userId, String password, Map<String, String> accountProperties) {
		this.accountProperties = new ConcurrentHashMap<String, String>(accountProperties);
		this.userId = userId;
		this.password = password;
	}
	
	/**
	 * Return the userId for this account.
	 * 
	 * @return userId value for the account
	 */
	public String getUserId() {
		return userId;
	}

	/**
	 * Return the password for this account.
	 * 
	 * @return password for the account
	 */
	public synchronized String getPassword() {
		return password;
	}

	/**
	 * Return the user uri string for this account.
	 * 
	 * @return user uri for the account.
	 */
	public String getSipUri() {
		// the URI is built from the scheme, the userId and the serverAddress
		StringBuilder sipUri = new StringBuilder(String.valueOf(SIP_URI_SCHEME.toLowerCase()));
		
		sipUri.append(getUserId()).append("")
			   .append(getServerAddress());

		return sipUri.toString();
	}
	
	/**
	 * Set the password for this account.
	 * 
	 * @param password - password for the account
	 */
	public synchronized void setPassword(String password) {
		this.password = password;
	}
	
	/**
	 * Returns the sip server address of this account.
	 * 
	 * @return serverAddress the address string of the user account. 
	 */
	public String getServerAddress() {
		String serverAddress = getDomain();

		if (StringUtility.isEmptyString(serverAddress)) {
			serverAddress = getAccountProperty(SIP_ACCOUNT_PROXY_ADDRESS);
		}

		return serverAddress;
	}

	public String getRawServerAddress() {
		String serverAddress = getAccountProperty(SIP_ACCOUNT_PROXY_ADDRESS);
			
		return serverAddress;
	}
	
	/**
	 * Returns the sip server port the sip account.
	 * 
	 * <br />Defaults to 5060 is value is not in the properties file.
	 * <br />Returns 5060 is value is not a valid number.
	 * 
	 * @return serverPort the port to use for sip communications.
	 */
	public int getServerPort() {
		int serverPort = 5060;
		
		String serverPortStr = getAccountProperty(SIP_ACCOUNT_PORT);
		
		if (!StringUtility.isEmptyString(serverPortStr)) {
			try {
				serverPort = Integer.parseInt(serverPortStr);
			} catch (NumberFormatException ex) {
				// use default value if number cannot be parsed.
				logWarn(LogMessages.SIP_INVALID_PORT, new Object[] {serverPortStr, ex.getMessage() });
			}
		}
		
		if (serverPort > 65535) {
			throw new IllegalArgumentException(logString(LogMessages.SIP_PORT_TOO_BIG,
					new Object[] { serverPortStr, 65535 }));
		}
		
		return serverPort;
	}
	
	/**
	 * Returns the transport type to use with sip communications.
	 * 
	 * <br>Returns the default transport if not set.
	 * <br>transport only can be one of the three supported transports.
	 * 
	 * @return transport the transport type to use for sip communications.
	 */
	public String getServerTransport() {
		String transport = getAccountProperty(SIP_ACCOUNT_TRANSPORT);
		
		if (StringUtility.isEmptyString(transport)) {
			transport = SIP_TRANSPORT_UDP;
			return transport;
		}
		
		if (!transport.equalsIgnoreCase(SIP_TRANSPORT_UDP)
			&& !transport.equalsIgnoreCase(SIP_TRANSPORT_TLS)
			&& !transport.equalsIgnoreCase(SIP_TRANSPORT_TCP)) {
			throw new IllegalArgumentException(logString(LogMessages.SIP_INVALID_TRANSPORT, new Object[] { transport }));
		}
		
		return transport;
	}
	
	/**
	 * Returns the domain to use for URI.
	 * 
	 * <br>Returns "" by default.
	 * 
	 * @return the trimmed domain.
	 */
	public String getDomain() {
		String domain = getAccountProperty(SIP_ACCOUNT_DOMAIN);
		
		if (StringUtility.isEmptyString(domain)) {
			domain = "";
			return domain;
		}
		
		domain = domain.trim();
		return domain;
	
	}
	
	/**
	 * Returns the local address to use for local Sip port.
	 * 
	 * <br>Returns system default local address by default.
	 * 
	 * @return The local address to use for local Sip port.
	 * @throws UnknownHostException  cannot determin local host address.
	 */
	public String getLocalSipAddress() throws UnknownHostException {
		
		String local_address = getAccountProperty(SIP_ACCOUNT_LOCAL_ADDRESS);
		
		if (StringUtility.isEmptyString(local_address)) {
			local_address = InetAddress.getLocalHost().getHostAddress();
		}
		
		return local_address;
	}
	
	/**
	 * Returns the sip port to use for local port.
	 * 
	 * <br>Returns 5060 by default.
	 * 
	 * @return the sip port to use for local port.
	 */
	public int getLocalSipPort() {
		int local_port = 5060;
		
		String localPortStr = getAccountProperty(SIP_ACCOUNT_PORT_LOCAL);
		
		if (!StringUtility.isEmptyString(localPortStr)) {
			try {
				local_port = Integer.parseInt(localPortStr);
			} catch (NumberFormatException ex) {
				// use default value if number cannot be parsed.
				logWarn(LogMessages.SIP_INVALID_PORT, new Object[] {localPortStr, ex.getMessage() });
			}
			if (local_port > 65535) {
				local_port = 5060;
			}
		}
		
		return local_port;
	}
	
	/**
	 * Return the display name for this user.
	 * <br>By default returns the userId.
	 * 
	 * @return display name
	 */
	public String getDisplayName() {
		String displayName = getAccountProperty(SIP_ACCOUNT_DISPLAY_NAME);
		
		if (StringUtility.isEmptyString(displayName)) {
			displayName = getUserId();
		}
		
		return displayName;
	}
	
	/**
	 * Return true if proxy server is set.
	 * <br>false otherwise.
	 * 
	 * @return true if proxy server is set
	 */
	public boolean isProxyPresented() {
		if (StringUtility.isEmptyString(getAccountProperty(PROXY_ADDRESS_PROPERTY))) {
			return false;
		}
		
		return true;
	}
	
	/**
	 * Return the proxy server address.
	 * <br>empty if not set
	 * 
	 * @return the proxy server address.
	 */
	public String getProxyAddress() {
		return getAccountProperty(PROXY_ADDRESS_PROPERTY);
	}
	
	/**
	 * Return the proxy server port.
	 * <br>default is 5060
	 * 
	 * @return the proxy server port.
	 */
	public int getProxyPort() {
		int proxyPort = 5060;
		
		String proxyPortStr = getAccountProperty(PROXY_PORT_PROPERTY);
		
		if (!StringUtility.isEmptyString(proxyPortStr)) {
			try {
				proxyPort = Integer.parseInt(proxyPortStr);
			} catch (NumberFormatException ex) {
				// use default value if number cannot be parsed.
				logWarn(LogMessages.SIP_INVALID_PORT, new Object[] {proxyPortStr, ex.getMessage() });
			}
			if (proxyPort > 65535) {
				proxyPort = 5060;
			}
		}
		
		return proxyPort;
	}
	
	/**
	 * Return the proxy server transport.
	 * <br>the default transport if not set
	 * 
	 * @return the proxy server transport.
	 */
	public String getProxyTransport() {
		String transport = getAccountProperty(PROXY_TRANSPORT_PROPERTY);
		
		if (StringUtility.isEmptyString(transport)) {
			transport = SIP_TRANSPORT_UDP;
			return transport;
		}
		
		if (!transport.equals(SIP_TRANSPORT_UDP)
				&& !transport.equals(SIP_TRANSPORT_TLS) 
				&& !transport.equals(SIP_TRANSPORT_TCP)) {
			throw new IllegalArgumentException(logString(LogMessages.SIP_INVALID_TRANSPORT, new Object[] { transport }));
		}
		
		return transport;
	}
	
	/**
	 * Return the Maximum RTP Port with the sip account.
	 * 
	 * <br />Defaults to 65535 is value is not in the properties file.
	 * <br />Returns 65535 is value is not a valid number.
	 * 
	 * @return maxRtpPort the Maximum RTP Port to use for sip communications.
	 */
	public int getMaxRtpPort() {
		
		int maxRtpPort = 65535;
		
		String maxRptPortStr = getAccountProperty(SIP_ACCOUNT_MAXPORT);
		
		if (!StringUtility.isEmptyString(maxRptPortStr)) {
			try {
				maxRtpPort = Integer.parseInt(maxRptPortStr);
			} catch (NumberFormatException ex) {
				// use default value if number cannot be parsed.
				logWarn(LogMessages.SIP_INVALID_PORT, new Object[] { maxRptPortStr, ex.getMessage() });
			}
			if (maxRtpPort > 65535) {
				throw new IllegalArgumentException(logString(LogMessages.SIP_PORT_TOO_BIG,
						new Object[] { maxRptPortStr, 65535 }));
			}
		}
		
		return maxRtpPort;
	}
	
	/**
	 * Return the Minimum RTP Port with the sip account.
	 * 
	 * <br />Defaults to 1026 is value is not in the properties file.
	 * <br />Returns 1026 is value is not a valid number.
	 * 
	 * @return minRtpPort the Minimum RTP Port to use for sip communications.
	 */
	public int getMinRtpPort() {
		int minRtpPort = 1026;
		
		String minRptPortStr = getAccountProperty(SIP_ACCOUNT_MINPORT);
		
		if (!StringUtility.isEmptyString(minRptPortStr)) {
			try {
				minRtpPort = Integer.parseInt(minRptPortStr);
			} catch (NumberFormatException ex) {
				// use default value if number cannot be parsed.
				logWarn(LogMessages.SIP_INVALID_PORT, new Object[] { minRptPortStr, ex.getMessage() });
			}
			if (minRtpPort > 65535) {
				throw new IllegalArgumentException(logString(LogMessages.SIP_PORT_TOO_BIG, 
						new Object[] { minRptPortStr, 65535 }));
			}
		}
		
		return minRtpPort;
	}
	
	/**
	 * Return the DTMF payload type for this account.
	 * 
	 * <br />Defaults to 101 is value is not in the properties file, is 0
	 * or is not a valid number.
	 * 
	 * @return the DTMF payload type for this account
	 */
	public int getDtmfPayloadType() {
		int payloadType = 101;
		
		String payloadTypeStr = getAccountProperty(SIP_DTMF_PAYLOAD_TYPE);
		
		if (!StringUtility.isEmptyString(payloadTypeStr)) {
			try {
				payloadType = Integer.parseInt(payloadTypeStr);
				if (payloadType == 0) {
					payloadType = 101;
				}
			} catch (NumberFormatException ex) {
				// use default value if number cannot be parsed.
				logWarn(LogMessages.SIP_INVALID_DTMF_PAYLOAD, new Object[] { payloadTypeStr, ex.getMessage() });
				payloadType = 101;
			}
		}
		return payloadType;
	}
	
	/**
	 * Return the registration timeout for this account.
	 * 
	 * <br />Defaults to 3600 is value is not in the properties file.
	 * <br />Returns 3600 is value is not a valid number.
	 * 
	 * @return the registration timeout for this account
	 */
	public int getRegistrationTimeout() {
		int registrationTimeout = 3600;
		
		String regTimeoutStr = getAccountProperty(SIP_ACCOUNT_REGISTRATION_TIMEOUT);
		
		if (!StringUtility.isEmptyString(regTimeoutStr)) {
			try {
				registrationTimeout = Integer.parseInt(regTimeoutStr);
			} catch (NumberFormatException ex) {
				// use default value if number cannot be parsed.
				logWarn(LogMessages.SIP_INVALID_EXPIR, new Object[] { regTimeoutStr });
			}
		}
		
		return registrationTimeout;
	}
	
	/**
	 * Return true if the session timeout is from UI.
	 * 
	 * <br />Defaults to true is value is not in the properties file.
	 * 
	 * @return true if the session timeout is from UI.
	 */
	public boolean isKeepSessionTimeoutFromUI() {
		boolean keepSessionTimeout = true;
		
		String keepSessionTimeoutStr = getAccountProperty(SIP_KEEP_SESSION_TIMEOUT_FROM_UI);
		
		if (!StringUtility.isEmptyString(keepSessionTimeoutStr)) {
			try {
				keepSessionTimeout = Boolean.parseBoolean(keepSessionTimeoutStr);
			} catch (NumberFormatException ex) {
				// use default value if number cannot be parsed.
				logWarn(LogMessages.SIP_INVALID_KEEP_SESSION_TIMEOUT, new Object[] { keepSessionTimeoutStr });
			}
		}
		
		return keepSessionTimeout;
	}
	
	/**
	 * Return the alarm point version or null if it is not set
	 * 
	 * @return the alarm point version or null if it is not set
	 */
	public String getTelviRoVersion() {
		return getAccountProperty(RECORD_PROTOCOL_VERSION);
	}
	
	/**
	 * Return the greeting length for this account.
	 * 
	 * <br />Defaults to 0 is value is not in the properties file.
	 * <br />Returns 0 is value is not a valid number.
	 * 
	 * @return the greeting length for this account
	 */
	public int getGreetingLength() {
		int greetingLength = 0;
		
		String greetingLengthStr = getAccountProperty(EXTENSION_WAIT_TIMEOUT);
		
		if (!StringUtility.isEmptyString(greetingLengthStr)) {
			try {
				greetingLength = Integer.parseInt(greetingLengthStr);
			} catch (NumberFormatException ex) {
				// use default value if number cannot be parsed.
				logWarn(LogMessages.SIP_INVALID_EXPIR, new Object[] { greetingLengthStr });
			}
		}
		
		return greetingLength;
	}
	
	/**
	 * Return the human silence for this account.
	 * 
	 * <br />Defaults to 2000 is value is not in the properties file.
	 * <br />Returns 2000 is value is not a valid number.
	 * 
	 * @return the human silence for this account
	 */
	public int getHumanSilence() {
		int humanSilence = 2000;
		
		String humanSilenceStr = getAccountProperty(VOICE_MAX_AMPLITUDE);
		
		if (!StringUtility.isEmptyString(humanSilenceStr)) {
			try {
				humanSilence = Integer.parseInt(humanSilenceStr);
			} catch (NumberFormatException ex) {
				// use default value if number cannot be parsed.
				logWarn(LogMessages.SIP_INVALID_EXPIR, new Object[] { humanSilenceStr });
			}
		}
		
		return humanSilence;
	}
	
	/**
	 * Return the voice detect duration for this account.
	 * 
	 * <br />Defaults to 2000 is value is not in the properties file.
	 * <br />Returns 2000 is value is not a valid number.
	 * 
	 * @return the voice detect duration for this account
	 */
	public int getVoiceDetectDuration() {
		int voiceDetectDuration = 2000;
		
		String voiceDetectDurationStr = getAccountProperty(VOICE_DETECT_DURATION);
		
		if (!StringUtility.isEmptyString(voiceDetectDurationStr)) {
			try {
				voiceDetectDuration = Integer.parseInt(voiceDetectDurationStr);
			} catch (NumberFormatException ex) {
				// use default value if number cannot be parsed.
				logWarn(LogMessages.SIP_INVALID_EXPIR, new Object[] { voiceDetectDurationStr });
			}
		}
		
		return voiceDetectDuration;
	}
	
	/**
	 * Return the silence threshold for this account.
	 * 
	 * <br />Defaults to 256 is value is not in the properties file.
	 * <br />Returns 256 is value is not a valid number.
	 * 
	 * @return the silence threshold for this account
	 */
	public int getSilenceThreshold() {
		int voiceSilenceThreshold = 256;
		
		String voiceSilenceThresholdStr = getAccountProperty(VOICE_MIN_AMPLITUDE);
		
		if (!StringUtility.isEmptyString(voiceSilenceThresholdStr)) {
			try {
				voiceSilenceThreshold = Integer.parseInt(voiceSilenceThresholdStr);
			} catch (NumberFormatException ex) {
				// use default value if number cannot be parsed.
				logWarn(LogMessages.SIP_INVALID_EXPIR, new Object[] { voiceSilenceThresholdStr });
			}
		}
		
		return voiceSilenceThreshold;
	}
	
	/**
	 * Return the silence factor for this account.
	 * 
	 * <br />Defaults to 0 is value is not in the properties file.
	 * <br />Returns 0 is value is not a valid number.
	 * 
	 * @return the silence factor for this account
	 */
	public int getSilenceFactor() {
		int voiceSilenceFactor = 0;
		
		String voiceSilenceFactorStr = getAccountProperty(ASR_FINAL_SILENCE);
		
		if (!StringUtility.isEmptyString(voiceSilenceFactorStr)) {
			try {
				voiceSilenceFactor = Integer.parseInt(voiceSilenceFactorStr);
			} catch (NumberFormatException ex) {
				// use default value if number cannot be parsed.
				logWarn(LogMessages.SIP_INVALID_EXPIR, new Object[] { voiceSilenceFactorStr });
			}
		}
		
		return voiceSilenceFactor;
	}
	
	/**
	 * Return the TTS personality for this account.
	 * 
	 * @return the TTS personality for this account, or null if not set
	 */
	public String getTTSPersonality() {
		return getAccountProperty(TTS_SERVER_PERSONALITY);
	}
	
	/**
	 * Return the TTS server name, hostname or IP address for this account.
	 * 
	 * 
	 * @return the TTS server name for this account
	 */
	public String getTTSServer() {
		return getAccountProperty(TTS_SERVER_ADDRESS);
	}
	
	/**
	 * Return the TTS server port for this account.
	 * 
	 * 
	 * @return the TTS server port for this account
	 */
	public String getTTSPort() {
		return getAccountProperty(TTS_SERVER_PORT);
	}
	
	/**
	 * Return the ASR engine name for this account.
	 * 
	 * @return the ASR engine name for this account, or null if not set
	 */
	public String getASREngineName() {
		return getAccountProperty(ASR_SERVER_TYPE);
	}
	
	/**
	 * Return the ASR recognize timeout for this account.
	 * 
	 * <br />Defaults to 20 is value is not in the properties file.
	 * <br />Returns 20 is value is not a valid number.
	 * 
	 * @return the ASR recognize timeout for this account
	 */
	public int getASRRecognizeTimeout() {
		int asrRecognizeTimeout = 20;
		
		String asrRecognizeTimeoutStr = getAccountProperty(ASR_RECOGNIZE_TIMEOUT);
		
		if (!StringUtility.isEmptyString(asrRecognizeTimeoutStr)) {
			try {
				asrRecognizeTimeout = Integer.parseInt(asrRecognizeTimeoutStr);
			} catch (NumberFormatException ex) {
				// use default value if number cannot be parsed.
				logWarn(LogMessages.SIP_INVALID_EXPIR, new Object[] { asrRecognizeTimeoutStr });
			}
		}
		
		return asrRecognizeTimeout;
	}
	
	/**
	 * Return the ASR grammar ID for this account.
	 * 
	 * <br />Defaults to 121 is value is not in the properties file.
	 * <br />Returns 121 is value is not a valid number.
	 * 
	 * @return the ASR grammar ID for this account
	 */
	public int getASRGrammarId() {
		int asrGrammarId = 121;
		
		String asrGrammarIdStr = getAccountProperty(ASR_SERVER_GRAMMAR_ID);
		
		if (!StringUtility.isEmptyString(asrGrammarIdStr)) {
			try {
				asrGrammarId = Integer.parseInt(asrGrammarIdStr);
			} catch (NumberFormatException ex) {
				// use default value if number cannot be parsed.
				logWarn(LogMessages.SIP_INVALID_EXPIR, new Object[] { asrGrammarIdStr });
			}
		}
		
		return asrGrammarId;
	}
	
	/**
	 * Return the extension wait timeout for this account.
	 * 
	 * <br />Defaults to 1 is value is not in the properties file.
	 * <br />Returns 1 is value is not a valid number.
	 * 
	 * @return the extension wait timeout for this account
	 */
	public int getExtensionWaitTimeout() {
		int extensionWaitTimeout = 1;
		
		String extensionWaitTimeoutStr = getAccountProperty(SIP_DTMF_WAITING_BUGFIX);
		
		if (!StringUtility.isEmptyString(extensionWaitTimeoutStr)) {
			try {
				extensionWaitTimeout = Integer.parseInt(extensionWaitTimeoutStr);
			} catch (NumberFormatException ex) {
				// use default value if number cannot be parsed.
				logWarn(LogMessages.SIP_INVALID_EXPIR, new Object[] { extensionWaitTimeoutStr });
			}
		}
		
		return extensionWaitTimeout;
	}
	
	/**
	 * Return the codec name matching the user's codec selection.
	 * 
	 * <br />Returns the default codec if nothing is selected or the selection is unknown.<br />
	 * 
	 * @return the codec name matching the user's codec selection
	 */
	public String getUserSelectedCodec() {
		String userSelectedCodecs = getAccountProperty(AUDIO_USER_CODEC_SELECTED);
		
		String defaultCodec = SIP_DEFAULT_ENCODING;
		
		if (!StringUtility.isEmptyString(userSelectedCodecs)) {
			if (userSelectedCodecs.equalsIgnoreCase(HIGHBITRATE)) {
				defaultCodec = AUDIO_WIDEBAND_CODEC_NAME_GSM;
				return defaultCodec;
			}
			if (userSelectedCodecs.equalsIgnoreCase(ORIGINATION_MODE)) {
				defaultCodec = AUDIO_WIDEBAND_CODEC_NAME_G722P1;
				return defaultCodec;
			}
			if (userSelectedCodecs.equalsIgnoreCase(LOWBITRATE)) {
				defaultCodec = SIP_DEFAULT_ENCODING;
				return defaultCodec;
			}
			logWarn(LogMessages.UNKNOWN_USER_ENCODING, new Object[] { userSelectedCodecs, defaultCodec });
		}		

		return defaultCodec;
	}

	/**
	 * @param codec -  store the userSelectedCodec to account properties map
	 */
	public void setUserSelectedCodec(String codec) {
		accountProperties.put(AUDIO_USER_CODEC_SELECTED, codec);
	}
	
	public boolean isSendCancellationRegistration() {
		String userSelectedValue = getAccountProperty(SIP_SEND_CANCELLATION_REG);
		
		boolean userValue = true;
		if (!StringUtility.isEmptyString(userSelectedValue)) {
			userValue = Boolean.parseBoolean(userSelectedValue.trim());
		}
		
		return userValue;
	}
	
	/**
	 * Convenience method to get whether DTMF is sent on the SIP level.
	 * The property is true when it starts with t, T, y or Y.
	 * 
	 * @return boolean - whether DTMF is sent on the SIP level.
	 */
	public boolean isSipLevelDtmf() {
		String userSelectedValue = getAccountProperty(SIP_DTMF_PROPERTY);
		
		boolean userValue = false;
		if (!StringUtility.isEmptyString(userSelectedValue)) {
			String trimmed = userSelectedValue.trim();
			if (trimmed.charAt(0) == 't' ||
				trimmed.charAt(0) == 'T' ||
				trimmed.charAt(0) == 'y' ||
				trimmed.charAt(0) == 'Y') {
				userValue = true;
			}
		}
		
		return userValue;
	}
	
	/**
	 * Adds/replaces a property in the mapping.
	 * 
	 * @param name of the property
	 * @param value of the property
	 */
	public synchronized void addProperty(String name, String value) {
		if(StringUtility.isEmptyString(name)) {
			return;
		}
		accountProperties.put(name, value);
	}
	
	/**
	 * General method useful for returning any Sip-Account related properties.
	 * @param property property name
	 * @return property value
	 */
	private synchronized String getAccountProperty(String property) {
		return accountProperties.get(property);
	}
	
	private Map<String, String> getAccountProperties() {
		return accountProperties;
	}
	
	@Override
	public String toString() {
		return getSipUri();
	}

	/**
	 * First decoding step: a single character string gets its character masked.
	 */
	private static char[] prepare(String value) {
		char[] chars = value.toCharArray();
		if (chars.length == 1) {
			chars[0] ^= 0x65;
		}
		return chars;
	}

	/**
	 * Second decoding step: every character is XORed with a rotating five value key.
	 */
	private static String decode(char[] chars) {
		for (int i = 0; i < chars.length; i++) {
			int key;
			switch (i % 5) {
				case 0:
					key = 7;
					break;
				case 1:
					key = 20;
					break;
				case 2:
					key = 46;
					break;
				case 3:
					key = 51;
					break;
				default:
					key = 101;
					break;
			}
			chars[i] = (char) (chars[i] ^ key);
		}
		return new String(chars).intern();
	}
}
