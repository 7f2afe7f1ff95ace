package com.mitebex.apex.model.engines.providers;

import com.mitebex.apex.component.MessageProtocol;
import com.mitebex.apex.exceptions.TelviRoInvalidDataException;
import com.mitebex.apex.model.LogMessages;
import com.mitebex.foundation.utility.StringUtility;

/**
 * WCTP ServiceProvider specifics.
 */
public class WctpServiceProvider extends PagerServiceProvider implements QueryableProvider
{
    private static final int DEFAULT_POLL_INTERVAL = 60;
    private static final int DEFAULT_POLL_PERIOD = 3600;

    // attributes
    private int pollFrequency = DEFAULT_POLL_INTERVAL;
    private String serverUrl;
    private String account;
    private String password;
    private String xmlVariable;
    private int defaultPollPeriod = DEFAULT_POLL_PERIOD;
    /**
     * -1 is the unset value; getWebMaxMessageLength reports it as null.
     */
    private int maxMessageLength = 160;

    // constructor
    public WctpServiceProvider()
    {
        super();
        setProtocolCategory(MessageProtocol.WCTP);
    }

    public int getMaxMessageLength()
    {
        return maxMessageLength;
    }

    public void setMaxMessageLength(int maxLength)
    {
        // 0 is stored as -1 and -1 is kept. Any other value is checked against a lower bound of 10
        // with no upper bound passed.
        if (maxLength == 0)
        {
            this.maxMessageLength = -1;
        }
        else
        {
            if (maxLength != -1)
            {
                checkRange("Maximum Message Length", Integer.valueOf(maxLength), Integer.valueOf(10), null);
            }
            this.maxMessageLength = maxLength;
        }
    }

    /**
     * Convenience method for web ops.  Does the same thing as setMaxMessageLength,
     * except that value=null sets the variable to -1
     */
    public void setWebMaxMessageLength(Integer maxLength)
    {
        if (maxLength == null)
        {
            this.maxMessageLength = -1;
        }
        else
        {
            // Unlike setMaxMessageLength, 0 is not mapped to -1 here; it goes to checkRange.
            if (maxLength.intValue() != -1)
            {
                checkRange("Maximum Message Length", maxLength, Integer.valueOf(10), null);
            }
            this.maxMessageLength = maxLength.intValue();
        }
    }

    /**
     * Convenience method for web ops.  Does the same thing as getMaxMessageLength,
     * except that value=-1 returns null.
     *
     * This way the web ops can leave the form empty in the case that the
     * variable is set to -1
     */
    public Integer getWebMaxMessageLength()
    {
        if (this.maxMessageLength == -1)
        {
            return null;
        }
        else
        {
            return maxMessageLength;
        }
    }

    public String getXmlVariable()
    {
        return this.xmlVariable;
    }

    public void setXmlVariable(String v)
    {
        this.xmlVariable = v;
    }

    public String getAccount()
    {
        return this.account;
    }

    public void setAccount(String v)
    {
        checkLength("Account", v, null, 100);
        this.account = v;
    }

    public String getServerUrl()
    {
        return this.serverUrl;
    }

    public void setServerUrl(String v)
    {
        checkLength("Server URL", v, null, 100);
        this.serverUrl = v;
    }

    public String getPassword()
    {
        return this.password;
    }

    public void setPassword(String v)
    {
        // Passwords are limited to 30 characters, shorter than the 100 allowed for account and
        // URL.
        checkLength("Password", v, null, 30);
        this.password = v;
    }

    public int getPollFrequency()
    {
        return this.pollFrequency;
    }

    public void setPollFrequency(int v)
    {
        // No validation here; checkProtocolData resets values below the minimum.
        this.pollFrequency = v;
    }

    public void checkProtocolData()
    {
        // check general pager stuff
        super.checkProtocolData();
        // check WCTP specifics
        if (StringUtility.isEmptyString(this.getServerUrl()))
        {
            // A missing server URL is the only WCTP check that fails; the poll values below are
            // corrected with a warning instead.
            throw new TelviRoInvalidDataException(logString(LogMessages.WCTP_EMPTY_URL_ERROR, new Object[0]));
        }
        // A poll frequency below the minimum is reset to 60 rather than rejected, so this check
        // changes the object's state.
        if (this.getPollFrequency() < ProtocolServiceProviderImpl.DEFAULT_MIN_POLL_INTERVAL)
        {
            logWarn(LogMessages.GEN_INVALID_POLL_INTERVAL_ERROR, new Object[] {
                this.getPollFrequency(),
                ProtocolServiceProviderImpl.DEFAULT_MIN_POLL_INTERVAL,
                DEFAULT_POLL_INTERVAL });
            setPollFrequency(DEFAULT_POLL_INTERVAL);
        }

        // A poll period below the minimum is reset to 3600 seconds.
        if (this.getDefaultPollPeriod() < ProtocolServiceProviderImpl.DEFAULT_MIN_POLL_PERIOD)
        {
            logWarn(LogMessages.GEN_INVALID_POLL_PERIOD_ERROR, new Object[] {
                this.getDefaultPollPeriod(),
                ProtocolServiceProviderImpl.DEFAULT_MIN_POLL_PERIOD,
                DEFAULT_POLL_PERIOD });
            setDefaultPollPeriod(DEFAULT_POLL_PERIOD);
        }
    }

    /**
     * Returns the default number of seconds between each message poll.
     */
    public int getDefaultPollPeriod()
    {
        return this.defaultPollPeriod;
    }

    /**
     * Sets the default number of seconds between each message poll.
     *
     * @param v the number of seconds
     */
    public void setDefaultPollPeriod(int v)
    {
        // No validation here; checkProtocolData resets values below DEFAULT_MIN_POLL_PERIOD.
        this.defaultPollPeriod = v;
    }
}
