/*
 * Holds the serial-line and SIM settings for a GSM device on top of SerialDevice. An instance is
 * either built empty and filled through setters, or built from a string handed to the superclass
 * constructor. Three setters check their range and throw TelviRoInvalidArgumentException with a
 * logged message, while the others store any value. registerMyEquates hands all eight fields to
 * the inherited createEquatesList.
 */
package com.mitebex.apex.model.config;

import com.mitebex.apex.ModelLogMessages;
import com.mitebex.apex.exceptions.TelviRoInvalidArgumentException;

import java.io.Serializable;
import java.util.List;

public class GSMSerialDevice
   extends SerialDevice
   implements Serializable
{
	private static final long serialVersionUID = -5505681961231359147L;
	private String simPin;
	private Integer baudRate;
	private Integer dataBits;
	private Integer stopBits;
	private Integer parity;
	private Integer flowControl;
	private Integer mode;
	private Integer pollingInterval;

	public GSMSerialDevice() {}

	public GSMSerialDevice(String xstreamDATA)
	{
		super(xstreamDATA);
	}

	public Integer getBaudRate()
	{
		return baudRate;
	}

	public void setBaudRate(Integer baudRate)
	{
		// Null passes and clears the rate, and any value from 300 up is stored, so 299 throws and
		// 300 is kept.
		if (baudRate != null && baudRate < 300)
		{
			throw new TelviRoInvalidArgumentException(logString(ModelLogMessages.INVALID_BAUD));
		}
		this.baudRate = baudRate;
	}

	public Integer getDataBits()
	{
		return dataBits;
	}

	public void setDataBits(Integer dataBits)
	{
		this.dataBits = dataBits;
	}

	public Integer getFlowControl()
	{
		return flowControl;
	}

	public void setFlowControl(Integer flowControl)
	{
		this.flowControl = flowControl;
	}

	public Integer getMode()
	{
		return mode;
	}

	public void setMode(Integer mode)
	{
		this.mode = mode;
	}

	public Integer getParity()
	{
		return parity;
	}

	public void setParity(Integer parity)
	{
		this.parity = parity;
	}

	public Integer getPollingInterval()
	{
		return pollingInterval;
	}

	public void setPollingInterval(Integer pollingInterval)
	{
		// Same pattern with a floor of 10: 9 throws, 10 is accepted, and null clears the value.
		if (pollingInterval != null && pollingInterval < 10)
		{
			throw new TelviRoInvalidArgumentException(logString(ModelLogMessages.INVALID_INTERVAL));
		}
		this.pollingInterval = pollingInterval;
	}

	public String getSimPin()
	{
		return simPin;
	}

	public void setSimPin(String simPin)
	{
		// The limit is on length only, not on content: a 25-character PIN is stored, 26 characters
		// throw, and null clears it.
		if (simPin != null && simPin.length() > 25)
		{
			throw new TelviRoInvalidArgumentException(logString(ModelLogMessages.INVALID_SIM));
		}
		this.simPin = simPin;
	}

	public Integer getStopBits()
	{
		return stopBits;
	}

	public void setStopBits(Integer stopBits)
	{
		this.stopBits = stopBits;
	}

	public List<Object> registerMyEquates()
	{
		// The fields go in getter-name order rather than declaration order, and each of the eight
		// fields is listed.
		return createEquatesList(
				getBaudRate(),
				getDataBits(),
				getFlowControl(),
				getMode(),
				getParity(),
				getPollingInterval(),
				getSimPin(),
				getStopBits());
	}
}
