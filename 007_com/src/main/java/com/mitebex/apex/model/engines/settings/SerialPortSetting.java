/*
 * Holds the settings for one serial port: its device path, the list of initial strings, the
 * response and carrier-detect timeouts, and a phone class name. Plain setters store values
 * unchecked, while setInitialStrings filters its input. checkData fails on a missing path or list,
 * but repairs timeouts that are too small by replacing them with defaults and logging through the
 * inherited TelviRoObject helpers.
 */
package com.mitebex.apex.model.engines.settings;

import com.mitebex.apex.TelviRoObject;
import com.mitebex.apex.exceptions.TelviRoInvalidDataException;
import com.mitebex.apex.exceptions.TelviRoNullPointerException;
import com.mitebex.apex.exceptions.TelviRoUninitializedException;
import com.mitebex.apex.model.LogMessages;
import com.mitebex.foundation.utility.StringUtility;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class SerialPortSetting extends TelviRoObject implements Serializable
{
	private static final long serialVersionUID = 18845517L;
	/**
	 * The minimums are 2 for response and 10 for carrier detect; the replacements used when a
	 * value falls below them are 4 and 120.
	 */
	private static final int DEFAULT_MIN_RESPONS_TIMEOUT = 2;
	private static final int DEFAULT_MIN_CARRIAR_TIMEOUT = 10;
	private static final int DEFAULT_RESPONS_TIMEOUT = 4;
	private static final int DEFAULT_CARRIAR_TIMEOUT = 120;
	
	private String portPath;
	private List<String> initialStrings = new ArrayList<>();
	/**
	 * Starts at 10 rather than DEFAULT_RESPONS_TIMEOUT; the constant 4 is used only when checkData
	 * replaces a value below 2.
	 */
	private int responseTimeout = 10;
	private int carrierDetectTimeout = DEFAULT_CARRIAR_TIMEOUT;
	private String phoneClassName;

	/**
	 * Returns the list of initial strings for this port.
	 */
	public List<String> getInitialStrings()
	{
		// The field itself is returned, so a caller that changes the list changes this setting.
		return initialStrings;
	}
	
	public void setInitialStrings(String [] initialStrings)
	{
		if(this.initialStrings == null)
		{
			throw new TelviRoNullPointerException();
		}
		
		// The old entries are cleared first, so each call replaces the list; entries that
		// StringUtility.isEmptyString flags are skipped, so the list can be shorter than the
		// array.
		this.initialStrings.clear();
		for(int i = 0; i < initialStrings.length; i++)
		{
			if(! StringUtility.isEmptyString(initialStrings[i]))
				this.initialStrings.add(initialStrings[i]);
		}
	}

	/**
	 * Returns the path of the port; throws if it has not been set.
	 */
	public String getPortPath()
	{
		// An unset path throws rather than returning null, so checkData raises
		// TelviRoUninitializedException before its own empty-name check.
		if(portPath == null)
		{
			throw new TelviRoUninitializedException();
		}
		
		return portPath;
	}
	
	public void setPortPath(String portPath)
	{
		this.portPath = portPath;
	}
	
	public int getCarrierDetectTimeout()
	{
		return carrierDetectTimeout;
	}

	public void setCarrierDetectTimeout(int carrierDetectTimeout)
	{
		this.carrierDetectTimeout = carrierDetectTimeout;
	}

	public int getResponseTimeout()
	{
		return responseTimeout;
	}

	public void setResponseTimeout(int responseTimeout)
	{
		this.responseTimeout = responseTimeout;
	}
	
	public String getPhoneClassName()
	{
		return phoneClassName;
	}
	
	public void setPhoneClassName(String phoneClassName)
	{
		this.phoneClassName = phoneClassName;
	}
	
	public void checkData() throws TelviRoInvalidDataException
	{
		if (StringUtility.isEmptyString(getPortPath()))
		{
			throw new TelviRoInvalidDataException(logString(LogMessages.PORT_EMPTY_NAME));
		}
		if(getInitialStrings() == null)
		{
			throw new TelviRoInvalidDataException(logString(LogMessages.PORT_EMPTY_INITIAL_STR));
		}
		// A response timeout of 1, for example, is below 2, so it becomes 4 and checking continues
		// instead of failing.
		if(getResponseTimeout() < DEFAULT_MIN_RESPONS_TIMEOUT)
		{
			this.setResponseTimeout(DEFAULT_RESPONS_TIMEOUT);
			logError(LogMessages.PORT_INVALID_RES_TIMEOUT, getResponseTimeout(), DEFAULT_MIN_RESPONS_TIMEOUT, DEFAULT_RESPONS_TIMEOUT);
		}
		// A carrier timeout of 5, for example, is below 10 and is replaced with 120.
		if(getCarrierDetectTimeout() < DEFAULT_MIN_CARRIAR_TIMEOUT)
		{
			this.setCarrierDetectTimeout(DEFAULT_CARRIAR_TIMEOUT);
			logError(LogMessages.PORT_INVALID_CAR_TIMEOUT, getCarrierDetectTimeout(), DEFAULT_MIN_CARRIAR_TIMEOUT, DEFAULT_CARRIAR_TIMEOUT);
		}
	}
}
