/*
 * Holds the settings of a SIP provider: server and proxy endpoints, RTP port range, registration
 * and session timing, credentials, phone class, and a group of silence and word-length figures.
 * Several setters check their value with the inherited checkRange or checkLength, but only while
 * useEngineSetting is false. That flag starts out true, so setUseEngineSetting(false) must be
 * called before those setters for their checks to run. checkProtocolData applies the same flag to
 * the server address. The phone class is kept both as an object and as a string: getPhoneClass
 * builds the object from the string, and updatePhoneClassString writes the object back as XML.
 */
package com.mitebex.apex.model.engines.providers;

import com.mitebex.apex.component.MessageProtocol;
import com.mitebex.apex.exceptions.TelviRoInvalidDataException;
import com.mitebex.apex.model.LogMessages;
import com.mitebex.apex.model.config.PhoneClass;
import com.mitebex.foundation.utility.StringUtility;

public class SipServiceProvider extends ProtocolServiceProviderImpl {
    private static final long serialVersionUID = 6255214831904399882L;

    /**
     * Applied by the constructor through setSessionMaxSize, so a new provider starts with a
     * session max size of 1.
     */
    private static final int DEFAULT_MAX_SESSION_SIZE = 1;
    /**
     * Seeds both serverPort and proxyPort, so the proxy port is 5060 until it is set.
     */
    private static final int DEFAULT_SEVER_PORT = 5060;
    private static final int DEFAULT_LOCAL_PORT = 5060;
    private static final int DEFAULT_MAX_RTP_PORT = 65535;
    private static final int DEFAULT_MIN_RTP_PORT = 1025;
    private static final int DEFAULT_SESSION_TIMEOUT = 3600;
    private static final int DEFAULT_REGISTER_TIMEOUT = 60;
    private static final int DEFAULT_REGISTER_ATTEMPTS = 1;
    private static final int DEFAULT_DTMF_PAYLOAD = 101;
    /**
     * These figures seed the fields below; their setters store any value without a check.
     */
    private static final int DEFAULT_AFTER_GREETING_SILENCE = 800;
    private static final int DEFAULT_BETWEEN_WORDS_SILENCE = 50;
    private static final int DEFAULT_GREETING = 1500;
    private static final int DEFAULT_INITIAL_SILENCE = 2500;
    private static final int DEFAULT_MAXIMUM_NUMBER_OF_WORDS = 3;
    private static final int DEFAULT_MAXIMUM_WORD_LENGTH = 5000;
    private static final int DEFAULT_MINIMUM_WORD_LENGTH = 100;
    private static final int DEFAULT_SILENCE_THRESHOLD = 256;
    private static final int DEFAULT_TOTAL_ANALYSIS_TIME = 5000;

    /**
     * Upper bound on the phone class XML that updatePhoneClassString will store.
     */
    public static final int MAX_FIELD_LENGTH = 4000;

    private String calloutScript;
    private String serverAddress;
    private int serverPort = DEFAULT_SEVER_PORT;
    private String proxyAddress;
    /**
     * Boxed, unlike serverPort, so setProxyPort can store null and getProxyPort then returns null.
     */
    private Integer proxyPort = DEFAULT_SEVER_PORT;
    private int maxRtpPort = DEFAULT_MAX_RTP_PORT;
    private int minRtpPort = DEFAULT_MIN_RTP_PORT;
    private int registerAttempts = DEFAULT_REGISTER_ATTEMPTS;
    private int registerTimeout = DEFAULT_REGISTER_TIMEOUT;
    private int sessionTimeout = DEFAULT_SESSION_TIMEOUT;
    private String userAccount;
    private String password;
    private String phoneClassString;
    private String localAddress;
    private int localPort = DEFAULT_LOCAL_PORT;
    private String displayName;
    /**
     * While true, the validated setters skip their checks and checkProtocolData skips the server
     * address test; values are stored either way.
     */
    private boolean useEngineSetting = true;
    /**
     * Cached object form of phoneClassString; stays null until getPhoneClass finds a non-empty
     * string, or initializePhoneClass or setPhoneClass is called.
     */
    private PhoneClass phoneClass;
    private String sipDomain;
    private int dtmfPayloadType = DEFAULT_DTMF_PAYLOAD;

    private int afterGreetingSilence = DEFAULT_AFTER_GREETING_SILENCE;
    private int betweenWordsSilence = DEFAULT_BETWEEN_WORDS_SILENCE;
    private int greeting = DEFAULT_GREETING;
    private int initialSilence = DEFAULT_INITIAL_SILENCE;
    private int maximumNumberOfWords = DEFAULT_MAXIMUM_NUMBER_OF_WORDS;
    private int maximumWordLength = DEFAULT_MAXIMUM_WORD_LENGTH;
    private int minimumWordLength = DEFAULT_MINIMUM_WORD_LENGTH;
    private int silenceThreshold = DEFAULT_SILENCE_THRESHOLD;
    private int totalAnalysisTime = DEFAULT_TOTAL_ANALYSIS_TIME;

    /**
     * Tags the provider as SIP and caps its sessions at DEFAULT_MAX_SESSION_SIZE before any other
     * setup.
     */
    public SipServiceProvider() {
        super();
        setProtocolCategory(MessageProtocol.SIP);
        setSessionMaxSize(DEFAULT_MAX_SESSION_SIZE);
    }

    @Override
    public void checkProtocolData() {
        // Only enforced when engine settings are off; since getServerAddress maps null to "", an
        // unset address and an empty one both raise TelviRoInvalidDataException.
        if (!isUseEngineSetting()) {
            if (StringUtility.isEmptyString(getServerAddress())) {
                throw new TelviRoInvalidDataException(logString(LogMessages.SIP_EMPTY_SERVER_ADDESS));
            }
        }
    }

    /**
     * Like the other String getters here, an unset value is returned as "" rather than null.
     */
    public String getCalloutScript() {
        if (calloutScript == null) {
            return "";
        }
        return calloutScript;
    }

    public void setCalloutScript(String calloutScript) {
        this.calloutScript = calloutScript;
    }

    public int getMaxRtpPort() {
        return maxRtpPort;
    }

    public void setMaxRtpPort(int maxRtpPort) {
        // Checked against 1024 to 65535 only when engine settings are off. Nothing compares it
        // with minRtpPort, so a max below the min is stored as given.
        if (!isUseEngineSetting()) {
            checkRange("max RTP port", maxRtpPort, 1024, 65535);
        }
        this.maxRtpPort = maxRtpPort;
    }

    public int getMinRtpPort() {
        return minRtpPort;
    }

    public void setMinRtpPort(int minRtpPort) {
        if (!isUseEngineSetting()) {
            checkRange("Min RTP port", minRtpPort, 1024, 65535);
        }
        this.minRtpPort = minRtpPort;
    }

    public String getPassword() {
        if (password == null) {
            return "";
        }
        return password;
    }

    public void setPassword(String password) {
        if (!isUseEngineSetting()) {
            // The minimum of 0 lets an empty password through, unlike the user account and server
            // address, which need at least 1 character.
            checkLength("sip password", password, 0, 100);
        }
        this.password = password;
    }

    public int getRegisterAttempts() {
        return registerAttempts;
    }

    public void setRegisterAttempts(int registerAttempts) {
        if (!isUseEngineSetting()) {
            // Allowed range is 1 to 10 attempts when engine settings are off; the default of 1 is
            // inside it.
            checkRange("register attempts", registerAttempts, 1, 10);
        }
        this.registerAttempts = registerAttempts;
    }

    public int getRegisterTimeout() {
        return registerTimeout;
    }

    public void setRegisterTimeout(int registerTimeout) {
        if (!isUseEngineSetting()) {
            // Allowed range is 1 to 120 when engine settings are off; the default of 60 is inside
            // it.
            checkRange("register timeout", registerTimeout, 1, 120);
        }
        this.registerTimeout = registerTimeout;
    }

    public String getServerAddress() {
        if (serverAddress == null) {
            return "";
        }
        return serverAddress;
    }

    public void setServerAddress(String serverAddress) {
        if (!isUseEngineSetting()) {
            checkLength("sip server address", serverAddress, 1, 100);
        }
        this.serverAddress = serverAddress;
    }

    public int getServerPort() {
        return serverPort;
    }

    /**
     * Stored with no range check, as are the local port, DTMF payload type and proxy port.
     */
    public void setServerPort(int serverPort) {
        this.serverPort = serverPort;
    }

    public int getSessionTimeout() {
        return sessionTimeout;
    }

    public void setSessionTimeout(int sessionTimeout) {
        if (!isUseEngineSetting()) {
            // Lower bound is 1800 and there is no practical upper bound; the default 3600 passes,
            // while for example 900 fails the check.
            checkRange("session timeout", sessionTimeout, 1800, Integer.MAX_VALUE);
        }
        this.sessionTimeout = sessionTimeout;
    }

    public String getUserAccount() {
        if (userAccount == null) {
            return "";
        }
        return userAccount;
    }

    public void setUserAccount(String userAccount) {
        if (!isUseEngineSetting()) {
            checkLength("sip user account", userAccount, 1, 100);
        }
        this.userAccount = userAccount;
    }

    public String getPhoneClassString() {
        if (phoneClassString == null) {
            return "";
        }
        return phoneClassString;
    }

    public void setPhoneClassString(String phoneClassName) {
        this.phoneClassString = phoneClassName;
    }

    public String getLocalAddress() {
        if (localAddress == null) {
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

    public String getDisplayName() {
        if (displayName == null) {
            return "";
        }
        return displayName;
    }

    public void setDisplayName(String displayName) {
        this.displayName = displayName;
    }

    public boolean isUseEngineSetting() {
        return useEngineSetting;
    }

    public void setUseEngineSetting(boolean useEngineSetting) {
        this.useEngineSetting = useEngineSetting;
    }

    /**
     * Parses the string only on the first call that finds no cached object. Once the object is
     * cached, later changes to phoneClassString do not refresh it. Returns null when neither an
     * object nor a non-empty string is present.
     */
    public PhoneClass getPhoneClass() {
        if (phoneClass == null && !StringUtility.isEmptyString(getPhoneClassString())) {
            phoneClass = new PhoneClass(getPhoneClassString());
        }
        return phoneClass;
    }

    public void setPhoneClass(PhoneClass phoneClass) {
        this.phoneClass = phoneClass;
    }

    /**
     * Always replaces the cached object: an empty string gives a default PhoneClass and a
     * non-empty one is parsed. Unlike getPhoneClass, this never leaves the field null.
     */
    public void initializePhoneClass() {
        if (StringUtility.isEmptyString(getPhoneClassString())) {
            this.setPhoneClass(new PhoneClass());
        } else {
            this.setPhoneClass(new PhoneClass(getPhoneClassString()));
        }
    }

    /**
     * Needs a phone class present, because getPhoneClass returns null when neither form is set.
     * XML longer than 4000 characters, for example 4001, returns false and leaves the stored
     * string unchanged. XML of 4000 characters or fewer is stored and returns true.
     */
    public boolean updatePhoneClassString() {
        String xml = getPhoneClass().getValueXML();
        if (xml.length() > MAX_FIELD_LENGTH) {
            return false;
        }
        setPhoneClassString(xml);
        return true;
    }

	public String getSipDomain() {
		if (sipDomain == null) {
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
		if (proxyAddress == null) {
			return "";
		}
		return proxyAddress;
	}

	public void setProxyAddress(String proxyAddress) {
		this.proxyAddress = proxyAddress;
	}

	public Integer getProxyPort() {
		return proxyPort;
	}

	public void setProxyPort(Integer proxyPort) {
		this.proxyPort = proxyPort;
	}

    /**
     * The analysis timing and threshold setters below all store their value unchecked.
     */
    public int getAfterGreetingSilence() {
        return afterGreetingSilence;
    }

    public void setAfterGreetingSilence(int afterGreetingSilence) {
        this.afterGreetingSilence = afterGreetingSilence;
    }

    public int getBetweenWordsSilence() {
        return betweenWordsSilence;
    }

    public void setBetweenWordsSilence(int betweenWordsSilence) {
        this.betweenWordsSilence = betweenWordsSilence;
    }

    public int getGreeting() {
        return greeting;
    }

    public void setGreeting(int greeting) {
        this.greeting = greeting;
    }

    public int getInitialSilence() {
        return initialSilence;
    }

    public void setInitialSilence(int initialSilence) {
        this.initialSilence = initialSilence;
    }

    public int getMaximumNumberOfWords() {
        return maximumNumberOfWords;
    }

    public void setMaximumNumberOfWords(int maximumNumberOfWords) {
        this.maximumNumberOfWords = maximumNumberOfWords;
    }

    public int getMaximumWordLength() {
        return maximumWordLength;
    }

    public void setMaximumWordLength(int maximumWordLength) {
        this.maximumWordLength = maximumWordLength;
    }

    public int getMinimumWordLength() {
        return minimumWordLength;
    }

    public void setMinimumWordLength(int minimumWordLength) {
        this.minimumWordLength = minimumWordLength;
    }

    public int getSilenceThreshold() {
        return silenceThreshold;
    }

    public void setSilenceThreshold(int silenceThreshold) {
        this.silenceThreshold = silenceThreshold;
    }

    public int getTotalAnalysisTime() {
        return totalAnalysisTime;
    }

    public void setTotalAnalysisTime(int totalAnalysisTime) {
        this.totalAnalysisTime = totalAnalysisTime;
    }

}
