/*
 * Holds the configuration of a WCTP pager provider: server URL, account, password, XML variable,
 * message length and polling settings. Setters validate lengths and ranges, and checkProtocolData
 * repairs invalid poll values. Maximum message length uses -1 for "no limit". The int setter maps
 * 0 to -1, the web setter maps null to -1, and the web getter maps -1 back to null. STRINGS
 * supplies the field labels handed to the check helpers. checkProtocolData runs the superclass
 * checks first, throws only when the URL is empty, and resets a poll frequency or period below its
 * minimum to the default, logging a warning.
 */
package com.mitebex.apex.model.engines.providers;

import com.mitebex.apex.component.MessageProtocol;
import com.mitebex.apex.exceptions.TelviRoInvalidDataException;
import com.mitebex.apex.model.LogMessages;
import com.mitebex.foundation.utility.StringUtility;

public class WctpServiceProvider extends PagerServiceProvider 
    implements QueryableProvider {
    
    private final static long serialVersionUID = -2465311567289773684L;
    
    /**
     * Index order matters: [0] labels the message length, [1] the server URL, [2] the password and
     * [3] the account, so reordering changes which label each check reports.
     */
    private final static String[] STRINGS = {decodeString(""), decodeString(""),
        decodeString(""), decodeString("")};
    private final static int DEFAULT_POLL_INTERVAL = 60;
    private final static int DEFAULT_POLL_PERIOD = 3600;
    
    private String serverUrl;
    private String xmlVariable;
    private int pollFrequency = DEFAULT_POLL_INTERVAL;
    private String account;
    private String password;  
    private int defaultPollPeriod = DEFAULT_POLL_PERIOD;
    /**
     * Starts at 160; -1 means no limit.
     */
    private int maxMessageLength = 160;

    /**
     * public no-arg empty constructor
     */
    public WctpServiceProvider() {
        super();
        setProtocolCategory(MessageProtocol.WCTP);
    }
    
    @Override
    public int getMaxMessageLength() {
        return maxMessageLength;
    }
    
    @Override
    public void setMaxMessageLength(int maxMessageLength) {
        // Zero is stored as -1 so the int and web setters agree on "no limit"; -1 itself skips
        // checkRange, and any other value is checked with the bounds 10 and null.
        if(maxMessageLength == 0) {
            this.maxMessageLength = -1;
        } else {
            if (maxMessageLength != -1) {
                checkRange(STRINGS[0], maxMessageLength, 10, null);
            }
            this.maxMessageLength = maxMessageLength;
        }
    }
    
    @Override
    public void setWebMaxMessageLength(Integer maxMessageLength) {
        // Null plays the role that 0 plays in the int setter and becomes -1.
        if (maxMessageLength == null) {
            this.maxMessageLength = -1;
        } else {
            if (maxMessageLength.intValue() != -1) {
                checkRange(STRINGS[0], maxMessageLength, 10, null);
            }
            this.maxMessageLength = maxMessageLength.intValue();
        }
    }
    
    @Override
    public Integer getWebMaxMessageLength() {
        // The web side sees no limit as null rather than as -1.
        if (maxMessageLength == -1) {
            return null;
        }
        return Integer.valueOf(maxMessageLength);
    }
    
    public String getXmlVariable() {
        return xmlVariable;
    }
    
    public void setXmlVariable(final String xml) {
        this.xmlVariable = xml;
    }

    public String getAccount() {
        return account;
    }

    public void setAccount(String account) {
        checkLength(STRINGS[3], account, null, 100);
        this.account = account;
    }

    public String getServerUrl() {
        return serverUrl;
    }

    public void setServerUrl(String serverUrl) {
        checkLength(STRINGS[1], serverUrl, null, 100);
        this.serverUrl = serverUrl;
    }

    public String getPassword() {
        return password;
    }

    public void setPassword(String password) {
        checkLength(STRINGS[2], password, null, 30);
        this.password = password;
    }
    
    @Override
    public int getPollFrequency() {
        return pollFrequency;
    }

    @Override
    public void setPollFrequency(int pollFrequency) {
        // No validation happens here; checkProtocolData later replaces a value below the minimum.
        this.pollFrequency = pollFrequency;
    }
    
    @Override
    public void checkProtocolData() {
        // Base-class validation runs before the WCTP-specific checks.
        super.checkProtocolData();
        // url is required
        if (StringUtility.isEmptyString(getServerUrl())) {
            throw new TelviRoInvalidDataException(
                logString(LogMessages.WCTP_EMPTY_URL_ERROR));
        }
        // make sure poll frequency is a valid number
        if (getPollFrequency() < DEFAULT_MIN_POLL_INTERVAL) {
            logWarn(LogMessages.GEN_INVALID_POLL_INTERVAL_ERROR,
                getPollFrequency(), DEFAULT_MIN_POLL_INTERVAL, DEFAULT_POLL_INTERVAL);
            setPollFrequency(DEFAULT_POLL_INTERVAL);
        }
        // A too-small period is likewise replaced, with 3600.
        if (getDefaultPollPeriod() < DEFAULT_MIN_POLL_PERIOD) {
            logWarn(LogMessages.GEN_INVALID_POLL_PERIOD_ERROR,
                getDefaultPollPeriod(), DEFAULT_MIN_POLL_PERIOD, DEFAULT_POLL_PERIOD);
            setDefaultPollPeriod(DEFAULT_POLL_PERIOD);
        }
    }

    /**
     * @return the defaultPollPeriod
     */
    @Override
    public int getDefaultPollPeriod() {
        return defaultPollPeriod;
    }

    /**
     * @param defaultPollPeriod the defaultPollPeriod to set
     */
    @Override
    public void setDefaultPollPeriod(int defaultPollPeriod) {
        this.defaultPollPeriod = defaultPollPeriod;
    }
    
    // strings are stored obfuscated and decoded at class load
    private static String decodeString(String str) {
        // Each char is xored with keyChars[i % 5], so index 6 uses keyChars[1]; the result is
        // interned.
        final char[] keyChars = {79, 26, 88, 39, 108};
        char[] strChars = str.toCharArray();
        for (int i = 0; i < strChars.length; i++) {
            strChars[i] = (char) (strChars[i] ^ keyChars[i % keyChars.length]);
        }
        return (new String(strChars)).intern();
    }
}
