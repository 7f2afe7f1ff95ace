/*
 * Holds SNPP paging settings: server IP and port, account, password, two-way and multi-message
 * flags, plus the poll frequency and poll period that the QueryableProvider overrides expose.
 * Bounded setters validate through inherited helpers with STRINGS entries as labels, while the
 * poll setters store without checks. checkProtocolData runs parent validation, throws for an empty
 * server or a non-positive port, and then repairs rather than rejects poll values below the
 * minimums in ProtocolServiceProviderImpl: it logs a warning and restores this class's defaults.
 * Calling checkProtocolData can therefore change the object's state.
 */
package com.mitebex.apex.model.engines.providers;

import com.mitebex.apex.component.MessageProtocol;
import com.mitebex.apex.exceptions.TelviRoInvalidDataException;
import com.mitebex.apex.model.LogMessages;
import com.mitebex.foundation.utility.StringUtility;

public class SnppServiceProvider extends PagerServiceProvider implements QueryableProvider {
    private static final String[] STRINGS;

    static {
        String[] masked = {"", "", "", ""};
        STRINGS = new String[masked.length];
        for (int i = 0; i < masked.length; i++) {
            STRINGS[i] = unmask(masked[i]);
        }
    }

    private static final int DEFAULT_PORT = 444;

    private static final int DEFAULT_POLL_INTERVAL = 60;

    private static final int DEFAULT_POLL_PERIOD = 3600;


    /**
     * Starts at 60; a value below ProtocolServiceProviderImpl.DEFAULT_MIN_POLL_INTERVAL stays
     * stored until checkProtocolData runs and resets it.
     */
    private int pollFrequency = DEFAULT_POLL_INTERVAL;

    private String serverIp;
    private int serverPort = DEFAULT_PORT;
    private String account;
    private String password;


    /**
     * Starts at 3600; reset to that value by checkProtocolData when below the minimum poll period.
     */
    private int defaultPollPeriod = DEFAULT_POLL_PERIOD;

    private boolean twoWay = true;

    // Whether the server takes several messages in one session; false by default.
    private boolean supportMultipleMessages;

    public SnppServiceProvider() {
        super();
        setProtocolCategory(MessageProtocol.SNPP);
    }

    // Reverses the XOR masking applied to the entries of STRINGS.
    private static String unmask(String masked) {
        char[] chars = masked.toCharArray();
        for (int i = 0; i < chars.length; i++) {
            int key;
            // Same period-five XOR scheme as the other providers, with its own set of five keys.
            switch (i % 5) {
                case 0:
                    key = 123;
                    break;
                case 1:
                    key = 25;
                    break;
                case 2:
                    key = 103;
                    break;
                case 3:
                    key = 21;
                    break;
                default:
                    key = 120;
                    break;
            }
            chars[i] = (char) (chars[i] ^ key);
        }
        return new String(chars).intern();
    }

    public String getAccount() {
        return account;
    }

    public void setAccount(String account) {
        int i = 0;
        // Account limit is 100, checked under STRINGS[0].
        checkLength(STRINGS[i], account, null, 100);
        this.account = account;
    }

    /**
     * Returns the server IP, the same value as {@link #getServerIp()}.
     */
    public String getServerAddress() {
        return serverIp;
    }

    public void setServerIp(String serverIp) {
        int i = 3;
        // Limit of 100 under STRINGS[3]; getServerAddress and getServerIp both read this field, so
        // the empty-server check in checkProtocolData sees what is set here.
        checkLength(STRINGS[i], serverIp, null, 100);
        this.serverIp = serverIp;
    }

    public String getServerIp() {
        return serverIp;
    }

    public String getPassword() {
        return password;
    }

    public void setPassword(String password) {
        int index = 2;
        int maxValue = 30;
        // Password limit is 30, checked under STRINGS[2].
        checkLength(STRINGS[index], password, null, maxValue);
        this.password = password;
    }

    public int getServerPort() {
        return serverPort;
    }

    public void setServerPort(int serverPort) {
        int minValue = 1;
        int maxValue = 65535;
        Integer min = minValue;
        Integer max = maxValue;
        int index = 1;
        Integer value = serverPort;
        // Ports outside 1 to 65535 are checked by checkRange under STRINGS[1] before the field is
        // assigned.
        checkRange(STRINGS[index], value, min, max);
        this.serverPort = serverPort;
    }

    @Override
    public int getPollFrequency() {
        return pollFrequency;
    }

    @Override
    public void setPollFrequency(int pollFrequency) {
        // No validation here; low values are corrected later in checkProtocolData.
        this.pollFrequency = pollFrequency;
    }

    public boolean isTwoWay() {
        return twoWay;
    }

    public void setTwoWay(boolean twoWay) {
        this.twoWay = twoWay;
    }

    @Override
    public void checkProtocolData() {
        super.checkProtocolData();

        if (StringUtility.isEmptyString(getServerAddress())) {
            throw new TelviRoInvalidDataException(logString(LogMessages.SNPP_EMPTY_SER_ERROR));
        }

        if (getServerPort() <= 0) {
            throw new TelviRoInvalidDataException(logString(LogMessages.SNPP_INVALID_PORT_ERROR));
        }

        // Example: with a poll frequency of 10 and a larger minimum, the warning logs 10, the
        // minimum and 60, and the frequency becomes 60.
        if (getPollFrequency() < ProtocolServiceProviderImpl.DEFAULT_MIN_POLL_INTERVAL) {
            logWarn(LogMessages.GEN_INVALID_POLL_INTERVAL_ERROR,
                    getPollFrequency(), ProtocolServiceProviderImpl.DEFAULT_MIN_POLL_INTERVAL, DEFAULT_POLL_INTERVAL);
            setPollFrequency(DEFAULT_POLL_INTERVAL);
        }

        // Same repair for the poll period, falling back to 3600.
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
        // Unchecked, like setPollFrequency; only checkProtocolData enforces the minimum.
        this.defaultPollPeriod = defaultPollPeriod;
    }

    public boolean isSupportMultipleMessages() {
        return supportMultipleMessages;
    }

    public void setSupportMultipleMessages(boolean supportMultipleMessages) {
        this.supportMultipleMessages = supportMultipleMessages;
    }
}
