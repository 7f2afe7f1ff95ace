/*
 * Holds the settings for a polled WCTP pager provider: server URL, account, password, XML
 * variable, maximum message length, poll frequency and default poll period. The setters for URL,
 * account and password run checkLength with fixed upper limits before storing. The message length
 * uses -1 as a sentinel, which the web accessors report as null. After the inherited checks,
 * checkProtocolData rejects an empty URL. It also resets poll values below the shared minimums to
 * this class's defaults and logs a warning, so it only corrects values set before it runs.
 */
package com.mitebex.apex.model.engines.providers;

import com.mitebex.apex.component.MessageProtocol;
import com.mitebex.apex.exceptions.TelviRoInvalidDataException;
import com.mitebex.apex.model.LogMessages;
import com.mitebex.foundation.utility.StringUtility;

public class WctpServiceProvider extends PagerServiceProvider implements QueryableProvider {
	private static final int DEFAULT_POLL_INTERVAL = 60;
	private static final int DEFAULT_POLL_PERIOD = 3600;
	private static final String[] STRINGS;

    private int pollFrequency = DEFAULT_POLL_INTERVAL;

    private String serverUrl;

    private String account;

    private String password;

    /**
     * Starts at 160. The value -1 is the sentinel that getWebMaxMessageLength reports as null.
     */
    private int maxMessageLength = 160;

    private String xmlVariable;

    private int defaultPollPeriod = DEFAULT_POLL_PERIOD;
    
    public WctpServiceProvider() {
        setProtocolCategory(MessageProtocol.WCTP);
    }

    @Override
    public int getMaxMessageLength() {
        return maxMessageLength;
    }

    @Override
    public void setMaxMessageLength(int value) {
        // 0 becomes the -1 sentinel. Any value other than -1 goes through checkRange, with 10 as
        // the lower argument and null as the upper one, before it is stored.
        if (value == 0) this.maxMessageLength = -1;
        else {
            if (value != -1) {
                checkRange(STRINGS[3], value, 10, null);
            }
            this.maxMessageLength = value;
        }
    }

    @Override
    public void setWebMaxMessageLength(Integer value) {
        // null becomes -1. Unlike setMaxMessageLength, this method does not turn 0 into -1, so 0
        // is passed to checkRange.
        if (value == null) {
            this.maxMessageLength = -1;
        } else {
            if (value != -1) {
                checkRange(STRINGS[3], value, 10, null);
            }
            this.maxMessageLength = value;
        }
    }

    @Override
    public Integer getWebMaxMessageLength() {
        if (this.maxMessageLength == -1) return null;
        else return this.maxMessageLength;
    }

    public String getXmlVariable() {
        return xmlVariable;
    }

    public void setXmlVariable(String xmlVariable) {
        this.xmlVariable = xmlVariable;
    }

    public String getAccount() {
        return account;
    }

    public void setAccount(String account) {
        // checkLength receives null and 100 as bounds. The account and the server URL share the
        // limit of 100, while the password uses 30.
        checkLength(STRINGS[2], account, null, 100);
        this.account = account;
    }

    public String getServerUrl() {
        return this.serverUrl;
    }

    public void setServerUrl(String url) {
        checkLength(STRINGS[0], url, null, 100);
        this.serverUrl = url;
    }

    public String getPassword() {
        return password;
    }

    public void setPassword(String value) {
        checkLength(STRINGS[1], value, null, 30);
        this.password = value;
    }

    @Override
    public int getPollFrequency() {
        return pollFrequency;
    }


    @Override
    public void setPollFrequency(int pollFrequency) {
        // No check happens here. A value that is too small is corrected only later, in
        // checkProtocolData.
        this.pollFrequency = pollFrequency;
    }

    @Override
    public void checkProtocolData() {
        // The inherited checks run first, so their failures take precedence over the URL check
        // below.
        super.checkProtocolData();
        if (StringUtility.isEmptyString(getServerUrl())) {
            // An empty URL raises an exception, whereas poll values below the minimum are only
            // reset.
            throw new TelviRoInvalidDataException(logString(LogMessages.WCTP_EMPTY_URL_ERROR));
        }

        // For example, a frequency below DEFAULT_MIN_POLL_INTERVAL is logged together with the
        // minimum and 60, and is then replaced by 60.
        if (getPollFrequency() < ProtocolServiceProviderImpl.DEFAULT_MIN_POLL_INTERVAL) {
            logWarn(LogMessages.GEN_INVALID_POLL_INTERVAL_ERROR,
                    getPollFrequency(), ProtocolServiceProviderImpl.DEFAULT_MIN_POLL_INTERVAL, DEFAULT_POLL_INTERVAL);
            setPollFrequency(DEFAULT_POLL_INTERVAL);
        }
        
        // The poll period gets the same repair, with 3600 as the fallback.
        if (getDefaultPollPeriod() < ProtocolServiceProviderImpl.DEFAULT_MIN_POLL_PERIOD) {
        	logWarn(LogMessages.GEN_INVALID_POLL_PERIOD_ERROR,
                    getDefaultPollPeriod(), ProtocolServiceProviderImpl.DEFAULT_MIN_POLL_PERIOD, DEFAULT_POLL_PERIOD);
            setDefaultPollPeriod(DEFAULT_POLL_PERIOD);
        }
    }

    @Override
    public int getDefaultPollPeriod() {
        return defaultPollPeriod;
    }

    @Override
    public void setDefaultPollPeriod(int defaultPollPeriod) {
        this.defaultPollPeriod = defaultPollPeriod;
    }

	// string constants are stored obfuscated and decoded here
	private static String decode(String value) {
		char[] chars = value.toCharArray();
		// Each character is XORed with a key chosen by its position modulo 5, and the result is
		// interned.
		for (int i = 0; i < chars.length; i++) {
			int key;
			switch (i % 5) {
				case 0:
					key = 32;
					break;
				case 1:
					key = 84;
					break;
				case 2:
					key = 101;
					break;
				case 3:
					key = 96;
					break;
				default:
					key = 115;
					break;
			}
			chars[i] = (char) (chars[i] ^ key);
		}
		return new String(chars).intern();
	}

	static {
                // Runs once when the class is initialised, so STRINGS is filled before any setter
                // indexes it.
                STRINGS = new String[]{decode(""),
				decode(""),
				decode(""),
				decode("")};
	}
}
