/*
 * Holds and validates the settings of a service provider that uses the SNPP message protocol.
 * These settings are the server address and port, the account, the password, the polling interval
 * and period, and the two-way and multiple-message flags. Setters bound string lengths and the
 * port as values arrive. checkProtocolData runs the parent's checks first. It then rejects an
 * empty address or a non-positive port with TelviRoInvalidDataException. Last, it resets polling
 * values that are too small to their defaults and logs a warning.
 */
package com.mitebex.apex.model.engines.providers;

import com.mitebex.apex.component.MessageProtocol;
import com.mitebex.apex.exceptions.TelviRoInvalidDataException;
import com.mitebex.apex.model.LogMessages;
import com.mitebex.foundation.utility.StringUtility;

public class SnppServiceProvider extends PagerServiceProvider implements QueryableProvider
{
    private static final long serialVersionUID = 4063864886969894261L;
    /**
     * Starting port; setServerPort passes any replacement through checkRange with the bounds 1 and
     * 65535 before storing it.
     */
    private static final int DEFAULT_PORT = 444;
    /**
     * Start value of pollFrequency, and the value checkProtocolData restores when the frequency is
     * below DEFAULT_MIN_POLL_INTERVAL.
     */
    private static final int DEFAULT_POLL_INTERVAL = 60;
    /**
     * Start value of defaultPollPeriod, and the value checkProtocolData restores when the period
     * is below DEFAULT_MIN_POLL_PERIOD.
     */
    private static final int DEFAULT_POLL_PERIOD = 3600;

    private int pollFrequency = DEFAULT_POLL_INTERVAL;    
    private String serverIp;
    private int serverPort = DEFAULT_PORT;
    private String account;
    private String password;
    private int defaultPollPeriod = DEFAULT_POLL_PERIOD;
    /**
     * Starts true, while supportMultipleMessages starts false by Java's default for booleans.
     */
    private boolean twoWay = true;
    private boolean supportMultipleMessages;

    /**
     * Each entry is the first argument of one setter's checkLength or checkRange call, so
     * reordering the array changes which entry a setter passes.
     */
    private static final String[] STRINGS = {
        decode(""),
        decode(""),
        decode(""),
        decode("")
    };

    // strings are stored XOR-encoded with a repeating five-value key
    private static String decode(String encoded)
    {
        char[] chars = encoded.toCharArray();
        for (int i = 0; i < chars.length; i++)
        {
            int key;
            switch (i % 5)
            {
                case 0:
                    key = 123;
                    break;
                case 1:
                    key = 3;
                    break;
                case 2:
                    key = 71;
                    break;
                case 3:
                    key = 111;
                    break;
                default:
                    key = 7;
                    break;
            }
            chars[i] = (char) (chars[i] ^ key);
        }
        // intern returns the pooled instance, so equal decoded strings share one object.
        return new String(chars).intern();
    }

    public SnppServiceProvider()
    {
        // Every instance built through this constructor gets the SNPP protocol category.
        setProtocolCategory(MessageProtocol.SNPP);
    }

    public String getAccount()
    {
        return account;
    }

    public void setAccount(String account)
    {
        // Passes no lower bound (null) and an upper bound of 100 characters to checkLength before
        // the account is stored.
        checkLength(STRINGS[1], account, null, 100);
        
        this.account = account;
    }
    
    /**
     * Reads the same field as getServerIp; checkProtocolData tests the address through this
     * method.
     */
    public String getServerAddress()
    {
        return serverIp;
    }
    
    public void setServerIp(String serverIp)
    {
        checkLength(STRINGS[2], serverIp, null, 100);
        
        this.serverIp = serverIp;
    }

    public String getServerIp()
    {
        return serverIp;
    }

    public String getPassword()
    {
        return password;
    }

    public void setPassword(String password)
    {
        // The password limit is 30 characters, lower than the 100 used for the account and the
        // server address.
        checkLength(STRINGS[3], password, null, 30);
        
        this.password = password;
    }

    public int getServerPort()
    {
        return serverPort;
    }
    
    public void setServerPort(int serverPort)
    {
        checkRange(STRINGS[0], serverPort, 1, 65535);
        
        this.serverPort = serverPort;
    }

    @Override
    public int getPollFrequency()
    {
        return pollFrequency;
    }

    @Override
    public void setPollFrequency(int pollFrequency)
    {
        // Stored without a bound check; a too-small frequency is only corrected later by
        // checkProtocolData.
        this.pollFrequency = pollFrequency;
    }

    public boolean isTwoWay()
    {
        return twoWay;
    }

    public void setTwoWay(boolean twoWay)
    {
        this.twoWay = twoWay;
    }

    @Override
    public void checkProtocolData() 
    {
        // Parent checks run first, so their failures come before any of the SNPP checks below.
        super.checkProtocolData();
        
        if (StringUtility.isEmptyString(getServerAddress()))
        {
            throw new TelviRoInvalidDataException(logString(LogMessages.SNPP_EMPTY_SER_ERROR, new Object[0]));
        }
        
        // A zero or negative port is rejected with an exception, unlike the polling values below,
        // which are repaired instead.
        if (getServerPort() <= 0)
        {
            throw new TelviRoInvalidDataException(logString(LogMessages.SNPP_INVALID_PORT_ERROR, new Object[0]));
        }
        
        // For example, a stored frequency under the minimum is logged together with that minimum
        // and 60, then replaced by 60. The throws above come first, so this correction only
        // happens when the address and port pass.
        if (getPollFrequency() < DEFAULT_MIN_POLL_INTERVAL)
        {
            logWarn(LogMessages.GEN_INVALID_POLL_INTERVAL_ERROR, 
                    new Object[]{getPollFrequency(), DEFAULT_MIN_POLL_INTERVAL, DEFAULT_POLL_INTERVAL});
            setPollFrequency(DEFAULT_POLL_INTERVAL);
        }
        
        // Same repair for the period, falling back to 3600.
        if (getDefaultPollPeriod() < DEFAULT_MIN_POLL_PERIOD)
        {
            logWarn(LogMessages.GEN_INVALID_POLL_PERIOD_ERROR, 
                    new Object[]{getDefaultPollPeriod(), DEFAULT_MIN_POLL_PERIOD, DEFAULT_POLL_PERIOD});
            setDefaultPollPeriod(DEFAULT_POLL_PERIOD);
        }
    }
    
    @Override
    public int getDefaultPollPeriod() 
    {
        return defaultPollPeriod;
    }

    @Override
    public void setDefaultPollPeriod(int defaultPollPeriod) 
    {
        // Unchecked, like setPollFrequency; checkProtocolData applies the lower limit later.
        this.defaultPollPeriod = defaultPollPeriod;
    }

    public boolean isSupportMultipleMessages()
    {
        return supportMultipleMessages;
    }

    public void setSupportMultipleMessages(final boolean theSupportMultipleMessages)
    {
        supportMultipleMessages = theSupportMultipleMessages;
    }
}
