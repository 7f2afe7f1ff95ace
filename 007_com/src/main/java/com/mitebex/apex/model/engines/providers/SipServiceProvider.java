/*
 * Holds the settings for a SIP provider: server, proxy and local endpoints, credentials, RTP port
 * range, registration and session timing, DTMF payload type, a phone class, and a group of
 * greeting, silence and word values. Every field starts from a class default and can be read back
 * through its getter. The setters for ports, credentials, server address and timeouts check their
 * input only while useEngineSetting is false, so setUseEngineSetting(false) has to be called
 * before them for the checks to run. The phone class is kept both as a PhoneClass object and as
 * its XML string, and three methods move it between the two forms.
 */
package com.mitebex.apex.model.engines.providers;

import com.mitebex.apex.component.MessageProtocol;
import com.mitebex.apex.exceptions.TelviRoInvalidDataException;
import com.mitebex.apex.model.config.PhoneClass;
import com.mitebex.foundation.utility.StringUtility;

/**
 * A new instance starts with useEngineSetting true. It keeps the defaults below until a loader
 * calls the setters, and none of the defaults are passed through the validating setters.
 */
public class SipServiceProvider extends ProtocolServiceProviderImpl {
    /**
     * A session limit of one is applied by the constructor.
     */
    private static final int DEFAULT_MAX_SESSION_SIZE = 1;
    private static final int DEFAULT_SEVER_PORT = 5060;
    private static final int DEFAULT_LOCAL_PORT = 5060;

    /**
     * Serves both as the default upper RTP port and as the top of the range checked by both RTP
     * setters.
     */
    private static final int DEFAULT_MAX_RTP_PORT = 65535;
    private static final int DEFAULT_MIN_RTP_PORT = 1025;
    /**
     * The default of 3600 already meets the lower bound of 1800 that setSessionTimeout enforces.
     */
    private static final int DEFAULT_SESSION_TIMEOUT  = 3600;
    private static final int DEFAULT_REGISTER_TIMEOUT  = 60;
    private static final int DEFAULT_REGISTER_ATTEMPTS  = 1;
    private static final int DEFAULT_DTMF_PAYLOAD  = 101;

    private static final int DEFAULT_AFTER_GREETING_SILENCE  = 800;
    private static final int DEFAULT_BETWEEN_WORDS_SILENCE  = 50;
    private static final int DEFAULT_GREETING  = 1500;
    private static final int DEFAULT_INITIAL_SILENCE  = 2500;
    private static final int DEFAULT_MAXIMUM_NUMBER_OF_WORDS  = 3;
    private static final int DEFAULT_MAXIMUM_WORD_LENGTH  = 5000;
    private static final int DEFAULT_MINIMUM_WORD_LENGTH  = 100;
    private static final int DEFAULT_SILENCE_THRESHOLD  = 256;
    private static final int DEFAULT_TOTAL_ANALYSIS_TIME  = 5000;


    private String calloutScript;
    private String serverAddress;
    private int serverPort   = DEFAULT_SEVER_PORT;
    private String proxyAddress;
    /**
     * This is an Integer, unlike serverPort, so setProxyPort(null) leaves it null. getProxyPort
     * then returns null rather than a default.
     */
    private Integer proxyPort = DEFAULT_SEVER_PORT;
    private int maxRtpPort = DEFAULT_MAX_RTP_PORT;
    private int minRtpPort  = DEFAULT_MIN_RTP_PORT;
    private int registerAttempts = DEFAULT_REGISTER_ATTEMPTS;
    private int registerTimeout  = DEFAULT_REGISTER_TIMEOUT;
    private int sessionTimeout = DEFAULT_SESSION_TIMEOUT;
    private String userAccount;
    private String password;
    private String phoneClassString;
    private String localAddress;
    private int localPort = DEFAULT_LOCAL_PORT;
    private String displayName;
    /**
     * Defaults to true, which turns off every range and length check in the setters until it is
     * cleared.
     */
    private boolean useEngineSetting = true;
    /**
     * Cache parsed from phoneClassString. Once it is set, later changes to phoneClassString do not
     * reach it until initializePhoneClass runs.
     */
    private PhoneClass phoneClass;
    private String sipDomain;
    private int dtmfPayloadType  = DEFAULT_DTMF_PAYLOAD;

    private int afterGreetingSilence = DEFAULT_AFTER_GREETING_SILENCE;
    private int betweenWordsSilence  = DEFAULT_BETWEEN_WORDS_SILENCE;
    private int greeting             = DEFAULT_GREETING;
    private int initialSilence       = DEFAULT_INITIAL_SILENCE;
    private int maximumNumberOfWords = DEFAULT_MAXIMUM_NUMBER_OF_WORDS;
    private int maximumWordLength    = DEFAULT_MAXIMUM_WORD_LENGTH;
    private int minimumWordLength    = DEFAULT_MINIMUM_WORD_LENGTH;
    private int silenceThreshold     = DEFAULT_SILENCE_THRESHOLD;
    private int totalAnalysisTime    = DEFAULT_TOTAL_ANALYSIS_TIME;


    /**
     * Fixes the protocol category to SIP and the session limit to DEFAULT_MAX_SESSION_SIZE. This
     * relies on the superclass constructor having run first.
     */
    public SipServiceProvider() {
        super();
        setProtocolCategory(MessageProtocol.SIP);
        setSessionMaxSize(DEFAULT_MAX_SESSION_SIZE);
    }

    @Override
    public void checkProtocolData() {
        if (! isUseEngineSetting() && StringUtility.isEmptyString(getServerAddress())) {
            throw new TelviRoInvalidDataException(
                    logString(com.mitebex.apex.model.LogMessages.SIP_EMPTY_SERVER_ADDESS));
        }
    }

    public String getCalloutScript() {
        // Null is returned as an empty string, so callers never see null. The other String getters
        // here, apart from getProxyAddress's Integer partner, follow the same pattern.
        return calloutScript == null ? "" : calloutScript;
    }

    public void setCalloutScript(String calloutScript) {
        this.calloutScript = calloutScript;
    }

    public int getMaxRtpPort() {
        return maxRtpPort;
    }

    public int getMinRtpPort() {
        return minRtpPort;
    }

    public void setMaxRtpPort(int maxRtpPort) {
        if (! isUseEngineSetting()) {
            // The check uses 1024 as its lower bound, which sits one below DEFAULT_MIN_RTP_PORT
            // (1025). A lower limit is never compared against this upper one.
            checkRange(STRINGS[1], maxRtpPort, 1024, DEFAULT_MAX_RTP_PORT);
        }
        this.maxRtpPort = maxRtpPort;
    }

    public void setMinRtpPort(int minRtpPort) {
        if (! isUseEngineSetting()) {
            checkRange(STRINGS[4], minRtpPort, 1024, DEFAULT_MAX_RTP_PORT);
        }
        this.minRtpPort = minRtpPort;
    }

    public String getPassword() {
        return password == null ? "" : password;
    }

    public void setPassword(String password) {
        if (! isUseEngineSetting()) {
            // A lower bound of 0 allows an empty password, unlike the account and server address,
            // which require at least 1 character.
            checkLength(STRINGS[5], password, 0, 100);
        }
        this.password = password;
    }

    public int getRegisterAttempts() {
        return registerAttempts;
    }

    public void setRegisterAttempts(int registerAttempts) {
        if (! isUseEngineSetting()) {
            checkRange(STRINGS[7], registerAttempts, 1,  10);
        }
        this.registerAttempts = registerAttempts;
    }

    public int getRegisterTimeout() {
        return registerTimeout;
    }

    public void setRegisterTimeout(int registerTimeout) {
        if (! isUseEngineSetting()) {
            // Limits registerTimeout to 1 through 120. The default of 60 lies inside that range.
            checkRange(STRINGS[0], registerTimeout, 1,  120);
        }
        this.registerTimeout = registerTimeout;
    }

    public String getServerAddress() {
        return serverAddress == null ? "" : serverAddress;
    }

    public void setServerAddress(String serverAddress) {
        if (! isUseEngineSetting()) {
            // The address is checked only when engine settings are off. The same condition gates
            // checkProtocolData, which also rejects an address that was never set.
            checkLength(STRINGS[3], serverAddress, 1, 100);
        }
        this.serverAddress = serverAddress;
    }

    public int getServerPort() {
        return serverPort;
    }

    public void setServerPort(int serverPort) {
        // No range check is applied, so any int is stored, even when engine settings are off.
        this.serverPort = serverPort;
    }

    public int getSessionTimeout() {
        return sessionTimeout;
    }

    public void setSessionTimeout(int sessionTimeout) {
        if (! isUseEngineSetting()) {
            // Only a lower bound of 1800 applies. Integer.MAX_VALUE as the upper bound accepts any
            // larger int.
            checkRange(STRINGS[6], sessionTimeout, 1800,  Integer.MAX_VALUE);
        }
        this.sessionTimeout = sessionTimeout;
    }

    public String getUserAccount() {
        return userAccount == null ? "" : userAccount;
    }

    public void setUserAccount(String userAccount) {
        if (! isUseEngineSetting()) {
            checkLength(STRINGS[2], userAccount, 1, 100);
        }
        this.userAccount = userAccount;
    }

    public String getPhoneClassString() {
        return phoneClassString == null ? "" : phoneClassString;
    }

    public void setPhoneClassString(String phoneClassString) {
        this.phoneClassString = phoneClassString;
    }

    public String getLocalAddress() {
        return localAddress == null ? "" : localAddress;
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
        return displayName == null ? "" : displayName;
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

    public PhoneClass getPhoneClass() {
        // Parses lazily on the first call, when no object is cached and the string is non-empty.
        // If both are absent it returns null.
        if (phoneClass == null && ! StringUtility.isEmptyString(getPhoneClassString())) {
            phoneClass = new PhoneClass(getPhoneClassString());
        }
        return phoneClass;
    }

    public void setPhoneClass(PhoneClass phoneClass) {
        this.phoneClass = phoneClass;
    }

    /**
     * Always builds a fresh object, replacing any cached one. An empty string gives a default
     * PhoneClass, so getPhoneClass is non-null after this call.
     */
    public void initializePhoneClass() {
        if (StringUtility.isEmptyString(getPhoneClassString())) {
            setPhoneClass(new PhoneClass());
        }
        else {
            setPhoneClass(new PhoneClass(getPhoneClassString()));
        }
    }

    /**
     * Writes the cached object back as XML. It depends on getPhoneClass returning non-null, so
     * initializePhoneClass or setPhoneClass must come first when no phone class string was loaded.
     */
    public void updatePhoneClassString() {
        setPhoneClassString(getPhoneClass().getValueXML());
    }

    public String getSipDomain() {
        return sipDomain == null ? "" : sipDomain;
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
        return proxyAddress == null ? "" : proxyAddress;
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
     * This getter and the eight value pairs below it store their values without any validation,
     * whatever useEngineSetting is.
     */
    public int getAfterGreetingSilence()
    {
        return afterGreetingSilence;
    }

    public void setAfterGreetingSilence(int afterGreetingSilence)
    {
        this.afterGreetingSilence = afterGreetingSilence;
    }

    public int getBetweenWordsSilence()
    {
        return betweenWordsSilence;
    }

    public void setBetweenWordsSilence(int betweenWordsSilence)
    {
        this.betweenWordsSilence = betweenWordsSilence;
    }

    public int getGreeting()
    {
        return greeting;
    }

    public void setGreeting(int greeting)
    {
        this.greeting = greeting;
    }

    public int getInitialSilence()
    {
        return initialSilence;
    }

    public void setInitialSilence(int initialSilence)
    {
        this.initialSilence = initialSilence;
    }

    public int getMaximumNumberOfWords()
    {
        return maximumNumberOfWords;
    }

    public void setMaximumNumberOfWords(int maximumNumberOfWords)
    {
        this.maximumNumberOfWords = maximumNumberOfWords;
    }

    public int getMaximumWordLength()
    {
        return maximumWordLength;
    }

    public void setMaximumWordLength(int maximumWordLength)
    {
        this.maximumWordLength = maximumWordLength;
    }

    public int getMinimumWordLength()
    {
        return minimumWordLength;
    }

    public void setMinimumWordLength(int minimumWordLength)
    {
        this.minimumWordLength = minimumWordLength;
    }

    public int getSilenceThreshold()
    {
        return silenceThreshold;
    }

    public void setSilenceThreshold(int silenceThreshold)
    {
        this.silenceThreshold = silenceThreshold;
    }

    public int getTotalAnalysisTime()
    {
        return totalAnalysisTime;
    }

    public void setTotalAnalysisTime(int totalAnalysisTime)
    {
        this.totalAnalysisTime = totalAnalysisTime;
    }



    /**
     * The eight entries are the field labels passed to checkRange and checkLength. Index 0 is the
     * register timeout, 1 max RTP, 2 user account, 3 server address, 4 min RTP, 5 password, 6
     * session timeout and 7 register attempts.
     */
    private static final String[] STRINGS;

    static {
        String[] encoded = { "", "", "", "", "", "", "", "" };
        STRINGS = new String[encoded.length];
        for (int i = 0; i < encoded.length; i++) {
            STRINGS[i] = decode(encoded[i]);
        }
    }

    // Reverses the XOR masking applied to the attribute name strings.
    private static String decode(String encoded) {
        char[] chars = encoded.toCharArray();
        for (int j = 0; j < chars.length; j++) {
            int ext;
            // The key repeats every five characters. For example, character 5 uses the same key as
            // character 0.
            switch (j % 5) {
                case 0: ext = 127; break;
                case 1: ext = 52; break;
                case 2: ext = 26; break;
                case 3: ext = 11; break;
                default: ext = 56; break;
            }
            chars[j] = (char) (chars[j] ^ ext);
        }
        // Interning returns the pooled instance, so equal labels share a single String.
        return new String(chars).intern();
    }
}
