/*
 * Holds the SNPP server, port, credentials and polling settings, and exposes the poll frequency
 * and default poll period through QueryableProvider. The constructor registers it as the SNPP
 * protocol. checkProtocolData first runs the parent's checks, then rejects an empty server address
 * or a non-positive port. Last, it resets a poll frequency or poll period below the parent's
 * minimums to this class's defaults and logs a warning. Poll values that are too small are
 * therefore repaired, not refused, and only once checkProtocolData has run.
 */
package com.mitebex.apex.model.engines.providers;

import com.mitebex.apex.component.MessageProtocol;
import com.mitebex.apex.exceptions.TelviRoInvalidDataException;
import com.mitebex.foundation.utility.StringUtility;

public class SnppServiceProvider extends PagerServiceProvider implements QueryableProvider
{
	private static final int DEFAULT_PORT = 444;

	private static final int DEFAULT_POLL_INTERVAL = 60;

	private static final int DEFAULT_POLL_PERIOD = 3600;

	private int pollFrequency = DEFAULT_POLL_INTERVAL;

	private String serverIp;

	private int serverPort = DEFAULT_PORT;

	private String account;

	private String password;

	private int defaultPollPeriod = DEFAULT_POLL_PERIOD;
	
	private boolean twoWay = true;
	
	private boolean supportMultipleMessages;

	public SnppServiceProvider()
	{
		setProtocolCategory(MessageProtocol.SNPP);
	}

	public String getAccount()
	{
		return account;
	}

	public void setAccount(String pAccount)
	{
		checkLength("Account", pAccount, null, 100);
		this.account = pAccount;
	}

	/**
	 * Returns serverIp, so the address that checkProtocolData checks is whatever setServerIp
	 * stored; there is no separate address field.
	 */
	public String getServerAddress()
	{
		return serverIp;
	}

	public void setServerIp(String pServerIp)
	{
		checkLength("Server IP", pServerIp, null, 100);
		this.serverIp = pServerIp;
	}

	
	public String getServerIp()
	{
		return serverIp;
	}
	
	public String getPassword()
	{
		return password;
	}

	public void setPassword(String pPassword)
	{
		checkLength("Password", pPassword, null, 30);
		this.password = pPassword;
	}

	public int getServerPort()
	{
		return serverPort;
	}

	public void setServerPort(int pServerPort)
	{
		checkRange("Server Port", pServerPort, 1, 65535);
		this.serverPort = pServerPort;
	}

	@Override
	public int getPollFrequency()
	{
		return pollFrequency;
	}

	@Override
	public void setPollFrequency(int pPollFrequency)
	{
		// No check here: a value that is too small is stored as given and replaced only when
		// checkProtocolData runs.
		this.pollFrequency = pPollFrequency;
	}

	public boolean isTwoWay()
	{
		return twoWay;
	}

	public void setTwoWay(boolean pTwoWay)
	{
		this.twoWay = pTwoWay;
	}

	@Override
	public void checkProtocolData()
	{	
		super.checkProtocolData();
		
		if (StringUtility.isEmptyString(getServerAddress()))
		{
			throw new TelviRoInvalidDataException(logString(com.mitebex.apex.model.LogMessages.SNPP_EMPTY_SER_ERROR));
		}
		
		if (getServerPort() <= 0)
		{
			throw new TelviRoInvalidDataException(logString(com.mitebex.apex.model.LogMessages.SNPP_INVALID_PORT_ERROR));
		}
		
		// For example, if a frequency of 5 is below DEFAULT_MIN_POLL_INTERVAL, the warning logs 5,
		// the minimum and 60, and the frequency becomes 60.
		if (getPollFrequency() < ProtocolServiceProviderImpl.DEFAULT_MIN_POLL_INTERVAL)
		{
			logWarn(com.mitebex.apex.model.LogMessages.GEN_INVALID_POLL_INTERVAL_ERROR, getPollFrequency(), ProtocolServiceProviderImpl.DEFAULT_MIN_POLL_INTERVAL, DEFAULT_POLL_INTERVAL);
			setPollFrequency(DEFAULT_POLL_INTERVAL);
		}

		// The same repair for the poll period, which falls back to 3600.
		if (getDefaultPollPeriod() < ProtocolServiceProviderImpl.DEFAULT_MIN_POLL_PERIOD)
		{
			logWarn(com.mitebex.apex.model.LogMessages.GEN_INVALID_POLL_PERIOD_ERROR, getDefaultPollPeriod(), ProtocolServiceProviderImpl.DEFAULT_MIN_POLL_PERIOD, DEFAULT_POLL_PERIOD);
			setDefaultPollPeriod(DEFAULT_POLL_PERIOD);
		}
		
		
	}

	@Override
	public int getDefaultPollPeriod()
	{
		return defaultPollPeriod;
	}

	@Override
	public void setDefaultPollPeriod(int pDefaultPollPerid)
	{
		this.defaultPollPeriod = pDefaultPollPerid;
	}

	public boolean isSupportMultipleMessages()
	{
		return supportMultipleMessages;
	}

	public void setSupportMultipleMessages(boolean pSupportMultipleMessages)
	{
		this.supportMultipleMessages = pSupportMultipleMessages;
	}
	
}
