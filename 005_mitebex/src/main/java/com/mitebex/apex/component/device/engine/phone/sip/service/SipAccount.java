/*
 * Holds a SIP account's user id, password and a map of string-valued settings, and turns those
 * settings into typed values for the phone engine. Each getter reads one key through
 * getAccountProperty and falls back to a fixed default when the value is absent or empty.
 * Malformed numbers are logged with logWarn and the default is kept. Port values over 65535 and
 * unknown transports are rejected with IllegalArgumentException in some getters and quietly
 * replaced in others. addProperty and setUserSelectedCodec write into the same map, so their
 * changes show up in every later getter call.
 */
package com.mitebex.apex.component.device.engine.phone.sip.service;

import com.mitebex.apex.TelviRoObject;
import com.mitebex.apex.component.device.engine.phone.sip.LogMessages;
import com.mitebex.foundation.utility.StringUtility;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class SipAccount extends TelviRoObject {

    /**
     * A private ConcurrentHashMap copy of the caller's settings, so later changes to the caller's
     * map are not seen here. It rejects null keys and values, so any put with a null value throws
     * NullPointerException.
     */
    private Map<String, String> accountProperties;
    /**
     * Assigned only in the constructor, which is why getUserId reads it without locking.
     */
    private String userId;
    /**
     * The only field that can be replaced after construction; getPassword and setPassword both
     * synchronize on this object.
     */
    private String password;

    /**
     * Property keys and fixed values used to build the URI, pick defaults and match transports and
     * codecs; each getter below reads exactly one of these keys.
     */
    private static final String SIPREG_FEATURE_COMMA = "";
    private static final String SIPREG_DOMAIN = "";
    private static final String SIPREG_ADDRESS = "";
    private static final String SIPREG_TTS_SERVER = "";
    private static final String SIPREG_ASR = "";
    private static final String SIPREG_CODEC_SPEEX = "";
    private static final String SIPREG_CODEC_ULAW = "";
    private static final String SIPREG_CODEC_ALAW = "";
    private static final String SIPREG_GREETING_LENGTH_TAG = "";
    private static final String SIPREG_PART = "";
    private static final String SIPREG_UDP = "";
    private static final String SIPREG_TCP = "";
    private static final String SIPREG_TLS = "";
    private static final String SIPREG_PORT_TAG = "";
    private static final String SIPREG_REG_EXPIR_TAG = "";
    private static final String SIPREG_SILENCE_FACTOR_TAG = "";
    private static final String SIPREG_SEND_CCS_TAG = "";
    private static final String SIPREG_USER_ENCODING_TAG = "";
    private static final String SIPREG_USER_ENCODING_SPEEX_NARROWBAND = "";
    private static final String SIPREG_USER_ENCODING_ULAW = "";
    private static final String SIPREG_USER_ENCODING_ALAW = "";
    private static final String SIPREG_DTMF_IN_BAND = "";
    private static final String SIPREG_TRANSPORT_TAG = "";
    private static final String SIPREG_LOCAL_ADDRESS_TAG = "";
    private static final String SIPREG_LOCAL_PORT_TAG = "";
    private static final String SIPREG_KEEP_CALL_SESSION_TAG_DEFAULT = "";
    private static final String SIPREG_DISPLAY_NAME_TAG = "";
    private static final String SIPREG_PROXY_ADDRESS_TAG = "";
    private static final String SIPREG_PROXY_PORT_TAG = "";
    private static final String SIPREG_PROXY_TRANSPORT_TAG = "";
    private static final String SIPREG_MIN_RTP_PORT_TAG = "";
    private static final String SIPREG_MAX_RTP_PORT_TAG = "";
    private static final String SIPREG_EXTENSION_WAIT_TAG = "";
    private static final String SIPREG_SILENCE_THRESHOLD_TAG = "";
    private static final String SIPREG_DTMF_PAYLOAD_TYPE_TAG = "";
    private static final String SIPREG_DELAY_SDP_OFFER_TAG = "";
    private static final String SIPREG_HUMAN_SILENCE_TAG = "";
    private static final String SIPREG_VOICE_DETECT_TAG = "";
    private static final String SIPREG_TTS_PERSONALITY_TAG = "";
    private static final String SIPREG_TTS_PORT_TAG = "";
    private static final String SIPREG_ASR_TIMEOUT_TAG = "";
    private static final String SIPREG_ASR_GRAMMAR_ID_TAG = "";
    private static final String SIPREG_TELVIRO_VERSION_TAG = "";


    /**
     * Construct the account
     *
     * @param userId
     * @param password
     * @param accountProperties -- value/key pair of account properties
     */
    public SipAccount(String userId, String password, Map<String, String> accountProperties) {
        // The copy throws NullPointerException if the given map is null or holds a null key or
        // value, because ConcurrentHashMap accepts neither.
        this.accountProperties = new ConcurrentHashMap<String, String>(accountProperties);

        this.userId = userId;
        this.password = password;
    }

    public String getUserId() {
        return userId;
    }

    public synchronized String getPassword() {
        return password;
    }

    /**
     * get the sip uri corresponding to this sip account
     *
     * @return
     */
    public String getSipUri() {
        // Joins a fixed prefix, the user id, a fixed separator and getServerAddress, so a
        // configured domain takes precedence over the raw server address in the URI.
        return SipAccount.SIPREG_FEATURE_COMMA.toLowerCase() + getUserId() + SipAccount.SIPREG_PART + getServerAddress();
    }

    public synchronized void setPassword(String password) {
        this.password = password;
    }

    /**
     * Returns the SIP Server domain address, when you register. This may not be the same as the IP address of the server
     * you send the registration messages
     *
     * @return the SIP server domain address
     */

    public String getServerAddress() {
        // The domain comes first; only when getDomain returns an empty string does this fall back
        // to the raw address property, which may itself be null when unset.
        String sipServerAddr = getDomain();
        if (StringUtility.isEmptyString(sipServerAddr)) {
            sipServerAddr = getAccountProperty(SIPREG_ADDRESS);
        }
        return sipServerAddr;
    }

    /**
     * Unlike getServerAddress, this ignores the domain and returns the address property as stored,
     * untrimmed and possibly null.
     */
    public String getRawServerAddress() {
        return getAccountProperty(SIPREG_ADDRESS);
    }

    /**
     * get the sip Port to send to the SIP server
     *
     * @return port number in integer
     */
    public int getServerPort() {
        // Worked cases: absent or empty gives 5060, "abc" logs a warning and still gives 5060,
        // "5080" gives 5080, and "70000" throws.
        String portStr = getAccountProperty(SIPREG_PORT_TAG);
        int port = 5060;

        if (!StringUtility.isEmptyString(portStr)) {
            try {
                port = Integer.parseInt(portStr);
            } catch (NumberFormatException e) {
                logWarn(LogMessages.SIP_INVALID_PORT, portStr,
                        e.getMessage());
            }
        }

        // Only values that parse can exceed the limit, so a malformed string never reaches this
        // throw.
        if (port > 65535) {
            throw new IllegalArgumentException(logString(LogMessages.SIP_PORT_TOO_BIG, portStr, 65535));
        }

        return port;
    }

    public String getServerTransport() {
        // An empty value becomes UDP. Any value is compared case-insensitively against UDP, TCP
        // and TLS, and anything else throws IllegalArgumentException. The configured spelling is
        // returned unchanged.
        String serverTransport = getAccountProperty(SIPREG_TRANSPORT_TAG);
        if (StringUtility.isEmptyString(serverTransport)) {
            serverTransport = SipAccount.SIPREG_UDP;
        }

        // Validate the serverTransport;
        if (!serverTransport.equalsIgnoreCase(SipAccount.SIPREG_UDP)
                && !(serverTransport.equalsIgnoreCase(SipAccount.SIPREG_TCP))
                && !(serverTransport.equalsIgnoreCase(SipAccount.SIPREG_TLS))
                ) {
            throw new IllegalArgumentException(
                    logString(LogMessages.SIP_INVALID_TRANSPORT,
                            serverTransport));
        }

        return serverTransport;
    }

    /**
     * Returns the SIP domain. This is only a configured property of the account.
     *
     * @return trimmed SIP domain or an empty string if SIP domain is not configured
     */
    public String getDomain() {
        // Returns "" rather than null when unset, so getServerAddress can rely on the empty check
        // alone.
        String sipDomain = getAccountProperty(SIPREG_DOMAIN);
        if (StringUtility.isEmptyString(sipDomain)) {
            sipDomain = "";
        } else {
            sipDomain = sipDomain.trim();
        }
        return sipDomain;
    }

    public String getLocalSipAddress() throws UnknownHostException {
        // With no configured value this asks the JVM for the local host address;
        // UnknownHostException from InetAddress.getLocalHost propagates to the caller.
        String localAddress = getAccountProperty(SIPREG_LOCAL_ADDRESS_TAG);
        if (StringUtility.isEmptyString(localAddress)) {
            localAddress = InetAddress.getLocalHost().getHostAddress();
        }
        return localAddress;
    }

    /**
     * Unlike getServerPort, an oversized value here does not throw. For example, "70000" quietly
     * becomes 5060, and a malformed value is logged and also gives 5060.
     */
    public int getLocalSipPort() {
        String portStr = getAccountProperty(SipAccount.SIPREG_LOCAL_PORT_TAG);

        int port = 5060;

        if (!StringUtility.isEmptyString(portStr)) {
            try {
                port = Integer.parseInt(portStr);
            } catch (NumberFormatException e) {
                logWarn(LogMessages.SIP_INVALID_PORT, portStr, e.getMessage());
            }
            if (port > 65535) {
                port = 5060;
            }
        }

        return port;
    }

    public String getDisplayName() {
        // Falls back to the user id, so an account without a display name is shown by its user id.
        String displayName = getAccountProperty(SIPREG_DISPLAY_NAME_TAG);
        if (StringUtility.isEmptyString(displayName)) {
            displayName = getUserId();
        }

        return displayName;
    }

    /**
     * True whenever the proxy address property is non-empty; callers can check this before using
     * getProxyAddress, getProxyPort and getProxyTransport.
     */
    public boolean isProxyPresented() {
        String proxyAddress = getAccountProperty(SipAccount.SIPREG_PROXY_ADDRESS_TAG);
        boolean isPresented = true;
        if (StringUtility.isEmptyString(proxyAddress)) {
            isPresented = false;
        }

        return isPresented;
    }

    /**
     * Returned as stored, so it is null or empty exactly when isProxyPresented is false.
     */
    public String getProxyAddress() {
        return getAccountProperty(SipAccount.SIPREG_PROXY_ADDRESS_TAG);
    }

    public int getProxyPort() {

        // Follows the same rules as getLocalSipPort: default 5060, a warning on malformed input,
        // and 5060 in place of any value over 65535.
        String portStr = getAccountProperty(SipAccount.SIPREG_PROXY_PORT_TAG);
        int port = 5060;

        if (!StringUtility.isEmptyString(portStr)) {
            try {
                port = Integer.parseInt(portStr);
            } catch (NumberFormatException e) {
                logWarn(LogMessages.SIP_INVALID_PORT, portStr,
                        e.getMessage());
            }
            if (port > 65535) {
                port = 5060;
            }
        }

        return port;
    }

    public String getProxyTransport() {
        // An empty value becomes UDP. This comparison is case-sensitive, unlike
        // getServerTransport, so a value must match UDP, TCP or TLS exactly or
        // IllegalArgumentException is thrown.
        String transport = getAccountProperty(SipAccount.SIPREG_PROXY_TRANSPORT_TAG);
        if (StringUtility.isEmptyString(transport)) {
            transport = SipAccount.SIPREG_UDP;
        }
        // Validate the transport;
        if (!transport.equals(SipAccount.SIPREG_UDP)
                && !transport.equals(SipAccount.SIPREG_TCP)
                && !transport.equals(SipAccount.SIPREG_TLS)
                ) {
            throw new IllegalArgumentException(
                    logString(LogMessages.SIP_INVALID_TRANSPORT, transport));
        }

        return transport;
    }

    public int getMaxRtpPort() {
        // The default is 65535. A malformed value logs a warning and keeps the default; a value
        // over 65535 throws.
        String maxPort = getAccountProperty(SipAccount.SIPREG_MAX_RTP_PORT_TAG);
        int portInt = 65535;
        if (!StringUtility.isEmptyString(maxPort)) {
            try {
                portInt = Integer.parseInt(maxPort);
            } catch (NumberFormatException e) {
                logWarn(LogMessages.SIP_INVALID_PORT, maxPort,
                        e.getMessage());
            }

            if (portInt > 65535) {
                throw new IllegalArgumentException(
                        logString(LogMessages.SIP_PORT_TOO_BIG,
                                maxPort, 65535));
            }
        }
        return portInt;
    }

    public int getMinRtpPort() {
        // The default is 1026, with the same parse and upper-limit rules as getMaxRtpPort. This
        // method does not compare the result with the maximum port.
        String minPort = getAccountProperty(SipAccount.SIPREG_MIN_RTP_PORT_TAG);
        int portInt = 1026;
        if (!StringUtility.isEmptyString(minPort)) {
            try {
                portInt = Integer.parseInt(minPort);
            } catch (NumberFormatException e) {
                logWarn(LogMessages.SIP_INVALID_PORT, minPort,
                        e.getMessage());
            }

            if (portInt > 65535) {
                throw new IllegalArgumentException(
                        logString(LogMessages.SIP_PORT_TOO_BIG,
                                minPort, 65535));
            }
        }
        return portInt;
    }

    public int getDtmfPayloadType() {
        String dtmfPayloadTypeStr = getAccountProperty(SipAccount.SIPREG_DTMF_PAYLOAD_TYPE_TAG);

        // Both 0 and a malformed value map back to 101. For example, "0" gives 101, "x" logs and
        // gives 101, and "96" gives 96.
        int dtmfPayloadType = 101;
        if (!StringUtility.isEmptyString(dtmfPayloadTypeStr)) {
            try {
                dtmfPayloadType = Integer.parseInt(dtmfPayloadTypeStr);
                if (dtmfPayloadType == 0) {
                    dtmfPayloadType = 101;
                }
            } catch (NumberFormatException e) {
                logWarn(LogMessages.SIP_INVALID_DTMF_PAYLOAD,
                        dtmfPayloadTypeStr, e.getMessage());
                dtmfPayloadType = 101;
            }
        }
        return dtmfPayloadType;
    }


    public int getRegistrationTimeout() {
        String registrationExpirationString = getAccountProperty(SIPREG_REG_EXPIR_TAG);
        // The default is 3600. A malformed value logs SIP_INVALID_EXPIR with the raw string and
        // keeps 3600.
        int registrationTimeout = 3600;
        if (!StringUtility.isEmptyString(registrationExpirationString)) {
            try {
                registrationTimeout = Integer.parseInt(registrationExpirationString);
            } catch (NumberFormatException e) {
                logWarn(LogMessages.SIP_INVALID_EXPIR, registrationExpirationString);
            }
        }
        return registrationTimeout;
    }

    public boolean isKeepSessionTimeoutFromUI() {
        // The default is true. Boolean.parseBoolean does not trim, so " true" yields false; only a
        // case-insensitive "true" with no surrounding spaces yields true.
        String keepCallSessionTimeout = getAccountProperty(SIPREG_KEEP_CALL_SESSION_TAG_DEFAULT);
        boolean keepSessionTimer = true;
        if (!StringUtility.isEmptyString(keepCallSessionTimeout)) {
            try {
                keepSessionTimer = Boolean.parseBoolean(keepCallSessionTimeout);
            } catch (NumberFormatException e) {
                logWarn(LogMessages.SIP_INVALID_KEEP_SESSION_TIMEOUT, keepCallSessionTimeout);
            }
        }

        return keepSessionTimer;
    }

    public int getGreetingLength() {
        // The default is 0, and a malformed value is logged with the same expiry message that the
        // timeout getters use.
        String tmpStr = getAccountProperty(SIPREG_GREETING_LENGTH_TAG);
        int answer = 0;
        if (!StringUtility.isEmptyString(tmpStr)) {
            try {
                answer = Integer.parseInt(tmpStr);
            } catch (NumberFormatException e) {
                logWarn(LogMessages.SIP_INVALID_EXPIR, tmpStr);
            }
        }
        return answer;
    }

    public int getHumanSilence() {
        String silenceValue = getAccountProperty(SipAccount.SIPREG_HUMAN_SILENCE_TAG);
        // The default is 2000. Parsing, logging and the fallback work the same way as in
        // getVoiceDetectDuration.
        int silenceInMillis = 2000;
        if (!StringUtility.isEmptyString(silenceValue)) {
            try {
                silenceInMillis = Integer.parseInt(silenceValue);
            } catch (NumberFormatException e) {
                logWarn(LogMessages.SIP_INVALID_EXPIR, silenceValue);
            }
        }
        return silenceInMillis;
    }

    public int getVoiceDetectDuration() {
        String detectValue = getAccountProperty(SipAccount.SIPREG_VOICE_DETECT_TAG);
        // The default is 2000. A malformed value keeps 2000 after a warning.
        int detectInMillis = 2000;
        if (!StringUtility.isEmptyString(detectValue)) {
            try {
                detectInMillis = Integer.parseInt(detectValue);
            } catch (NumberFormatException e) {
                logWarn(LogMessages.SIP_INVALID_EXPIR, detectValue);
            }
        }
        return detectInMillis;
    }

    public int getSilenceThreshold() {
        String silenceValue = getAccountProperty(SipAccount.SIPREG_SILENCE_THRESHOLD_TAG);
        // The default is 256. Any integer that parses, including negative ones, is returned as
        // given.
        int threshold = 256;
        if (!StringUtility.isEmptyString(silenceValue)) {
            try {
                threshold = Integer.parseInt(silenceValue);
            } catch (NumberFormatException e) {
                logWarn(LogMessages.SIP_INVALID_EXPIR, silenceValue);
            }
        }
        return threshold;
    }

    public int getSilenceFactor() {
         // The default is 0, so an unset factor and an explicit "0" produce the same result.
         String factorStr = getAccountProperty(SIPREG_SILENCE_FACTOR_TAG);
        int silenceFactor = 0;
        if (!StringUtility.isEmptyString(factorStr)) {
            try {
                silenceFactor = Integer.parseInt(factorStr);
            } catch (NumberFormatException e) {
                logWarn(LogMessages.SIP_INVALID_EXPIR, factorStr);
            }
        }
        return silenceFactor;
    }

    public String getTTSPersonality() {
        // Returned as stored, with no default, so null is possible for this and the other TTS and
        // ASR string getters.
        return getAccountProperty(SIPREG_TTS_PERSONALITY_TAG);
    }

    public String getTTSServer() {
        return getAccountProperty(SIPREG_TTS_SERVER);
    }

    public String getTTSPort() {
        return getAccountProperty(SIPREG_TTS_PORT_TAG);
    }

    public String getASREngineName() {
        return getAccountProperty(SIPREG_ASR);
    }

    public int getASRRecognizeTimeout() {
        String asrTimeout = getAccountProperty(SIPREG_ASR_TIMEOUT_TAG);
        // The default is 20. A malformed value is logged and 20 is kept.
        int silenceInSeconds = 20;
        if (!StringUtility.isEmptyString(asrTimeout)) {
            try {
                silenceInSeconds = Integer.parseInt(asrTimeout);
            } catch (NumberFormatException e) {
                logWarn(LogMessages.SIP_INVALID_EXPIR, asrTimeout);
            }
        }
        return silenceInSeconds;
    }

    public int getASRGrammarId() {
        String asrGrammarIdStr = getAccountProperty(SIPREG_ASR_GRAMMAR_ID_TAG);
        // The default is 121. A malformed value is logged and 121 is kept.
        int asrGrammarId = 121;
        if (!StringUtility.isEmptyString(asrGrammarIdStr)) {
            try {
                asrGrammarId = Integer.parseInt(asrGrammarIdStr);
            } catch (NumberFormatException e) {
                logWarn(LogMessages.SIP_INVALID_EXPIR, asrGrammarIdStr);
            }
        }

        return asrGrammarId;
    }


    public int getExtensionWaitTimeout() {
        String extWaitTimeoutStr = getAccountProperty(SipAccount.SIPREG_EXTENSION_WAIT_TAG);
        // The default is 1, which is returned both when the value is unset and when it cannot be
        // parsed.
        int extWaitTimeout = 1;
        if (!StringUtility.isEmptyString(extWaitTimeoutStr)) {
            try {
                extWaitTimeout = Integer.parseInt(extWaitTimeoutStr);
            } catch (NumberFormatException e) {
                logWarn(LogMessages.SIP_INVALID_EXPIR,
                        extWaitTimeoutStr);
            }
        }
        return extWaitTimeout;

    }

    public String getUserSelectedCodec() {
        // The value is matched case-insensitively against the three encoding names and mapped to
        // its codec constant. Unset gives ULAW silently; an unknown name logs
        // UNKNOWN_USER_ENCODING with the fallback and also gives ULAW.
        String encoding = getAccountProperty(SIPREG_USER_ENCODING_TAG);
        String codec = SIPREG_CODEC_ULAW;
        if (StringUtility.isEmptyString(encoding)) {
        } else if (encoding.equalsIgnoreCase(SIPREG_USER_ENCODING_SPEEX_NARROWBAND)) {
            codec = SIPREG_CODEC_SPEEX;
        } else if (encoding.equalsIgnoreCase(SIPREG_USER_ENCODING_ALAW)) {
            codec = SIPREG_CODEC_ALAW;
        } else if (encoding.equalsIgnoreCase(SIPREG_USER_ENCODING_ULAW)) {
            codec = SIPREG_CODEC_ULAW;
        } else {
            logWarn(LogMessages.UNKNOWN_USER_ENCODING,
                    encoding, codec);
        }
        return codec;
    }

    public void setUserSelectedCodec(String newCodec) {
        // Stores the value under the encoding key, not the codec key, so getUserSelectedCodec
        // reads it back through the same name mapping. A null argument throws NullPointerException
        // from the concurrent map.
        getAccountProperties().put(SIPREG_USER_ENCODING_TAG, newCodec);
    }

    public boolean isSendCancellationRegistration() {
        // The default is true. The value is trimmed before parsing, so "TRUE " gives true, while
        // "yes" gives false.
        String sendCcsStr = getAccountProperty(SIPREG_SEND_CCS_TAG);
        boolean answer = true;
        if (!StringUtility.isEmptyString(sendCcsStr)) {
            answer = Boolean.parseBoolean(sendCcsStr.trim());
        }
        return answer;
    }

    public boolean isSipLevelDtmf() {
        String dtmfInStr = getAccountProperty(SIPREG_DTMF_IN_BAND);
        boolean inband = false;
        if (!StringUtility.isEmptyString(dtmfInStr)) {
            // Only the first character of the trimmed value counts. For example, " yes" and "True"
            // give true, while "false" and "1" give false.
            String dtmfType = dtmfInStr.trim();
            if ((dtmfType.charAt(0) == 't') || (dtmfType.charAt(0) == 'T') ||
                    (dtmfType.charAt(0) == 'y') || (dtmfType.charAt(0) == 'Y')) {
                inband = true;
            }
        }
        return inband;
    }

    public boolean isDelaySDP() {
        // The default is false. The value is trimmed, then parsed as a boolean ignoring case.
        String stringVal = getAccountProperty(SIPREG_DELAY_SDP_OFFER_TAG);
        boolean booleanVal = false;
        if (!StringUtility.isEmptyString(stringVal)) {
            booleanVal = Boolean.parseBoolean(stringVal.trim());
        }
        return booleanVal;
    }

	public String getTelviRoVersion ()
	{
		// Returned as stored, with no default or validation.
		return getAccountProperty (SIPREG_TELVIRO_VERSION_TAG);
	}
    /**
     * Add &lt;name, value&gt; of an Account property to the list of properties.
     * If name of the property is the same as an existing property, it overrides
     * the existing property.
     */
    public synchronized void addProperty(String propertyName, String propertyValue) {
        // Empty or null names are ignored without error. A repeated name replaces the earlier
        // value, and that change is seen by every getter afterwards.
        if (StringUtility.isEmptyString(propertyName)) {
            return;
        }


        getAccountProperties().put(propertyName, propertyValue);

        return;
    }

    /**
     * Return a property value for the account. This is a private method for
     * accessing account properties.
     *
     * @param propertyName
     * @return property value
     */
    private synchronized String getAccountProperty(String propertyName) {
        // All typed getters read through this one method. The map lookup is safe with concurrent
        // writers on its own; the lock also orders reads after addProperty on the same object.
        return getAccountProperties().get(propertyName);
    }

    /**
     * Returns the live map itself, not a copy, so both writers in this class change the state the
     * getters read.
     */
    private Map<String, String> getAccountProperties() {
        return accountProperties;
    }

    /**
     * Return a String representation of this object
     *
     * @see java.lang.Object#toString()
     */
    @Override
    public String toString() {
        // Uses the SIP URI as the text form, so logging an account shows its user id and server
        // address.
        return getSipUri();
    }
}
