package com.mitebex.apex.model.config;

import com.mitebex.apex.TelviRoObject;

import java.util.ArrayList;
import java.util.List;

public class ConfigurationParameter
   extends TelviRoObject
{
	private ConfigurationParameterKey key;
	private List<String> values;

	public ConfigurationParameter(ConfigurationParameterKey key, String value)
	{
		this.key = key;
		this.values = new ArrayList<String>();
		this.values.add(value);
	}

	public ConfigurationParameter(ConfigurationParameterKey key, List<String> values)
	{
		this.key = key;
		this.values = values;
	}

	public int quantity()
	{
		if (getValues() == null)
		{
			return 0;
		}

		return getValues().size();
	}

	public ConfigurationParameterKey getKey()
	{
		return key;
	}

	public String getValue()
	{
		return getValue(0);
	}

	public String getValue(int index)
	{
		return getValues().get(index);
	}

	public GSMSerialDevice getGSMSerialDevice()
	{
		return getGSMSerialDevice(0);
	}

	public GSMSerialDevice getGSMSerialDevice(int index)
	{
		return new GSMSerialDevice(getValue(index));
	}

	public SipServerInfo getSipServerInfo()
	{
		return getSipServerInfo(0);
	}

	public SipServerInfo getSipServerInfo(int index)
	{
		return new SipServerInfo(getValue(index));
	}

	public PhoneClass getPhoneClass()
	{
		return getPhoneClass(0);
	}

	public PhoneClass getPhoneClass(int index)
	{
		return new PhoneClass(getValue(index));
	}

	public PhoneLine getPhoneLine()
	{
		return getPhoneLine(0);
	}

	public PhoneLine getPhoneLine(int index)
	{
		return new PhoneLine(getValue(index));
	}

	public SerialDevice getSerialDevice()
	{
		return getSerialDevice(0);
	}

	public SerialDevice getSerialDevice(int index)
	{
		return new SerialDevice(getValue(index));
	}

	public SocketProxy getSocketProxy()
	{
		return getSocketProxy(0);
	}

	public SocketProxy getSocketProxy(int index)
	{
		return new SocketProxy(getValue(index));
	}

	public String getString()
	{
		return getValue();
	}

	public String getString(int index)
	{
		return getValue(index);
	}

	public int getIntValue()
	{
		return getIntValue(0);
	}

	public int getIntValue(int index)
	{
		return new Integer(getValue(index)).intValue();
	}

	public long getLongValue()
	{
		return getLongValue(0);
	}

	public long getLongValue(int index)
	{
		return new Long(getValue(index)).longValue();
	}

	public short getShortValue()
	{
		return getShortValue(0);
	}

	public short getShortValue(int index)
	{
		return new Short(getValue(index)).shortValue();
	}

	public boolean getBooleanValue()
	{
		return getBooleanValue(0);
	}

	public boolean getBooleanValue(int index)
	{
		return new Boolean(getValue(index)).booleanValue();
	}

	public float getFloatValue()
	{
		return getFloatValue(0);
	}

	public float getFloatValue(int index)
	{
		return new Float(getValue(index)).floatValue();
	}

	public double getDoubleValue()
	{
		return getDoubleValue(0);
	}

	public double getDoubleValue(int index)
	{
		return new Double(getValue(index)).doubleValue();
	}

	public List<String> getValues()
	{
		return values;
	}

	public void setValues(List<String> values)
	{
		this.values = values;
	}

	public void addValue(String value)
	{
		if (getValues() == null)
		{
			setValues(new ArrayList<String>());
		}

		getValues().add(value);
	}

	public List<Object> registerMyEquates()
	{
		return createEquatesList(getKey(), getValues());
	}

	/**
	 * Attempts to convert a string configuration parameter key to an
	 * enumerated ConfigurationParameterKey object.
	 * @param key Must be a String and may or may not have the index in the key.
	 * If the incoming key has the index appended to the actual key, like 'OPERATING_MODES.0'
	 * then the incoming parameter must be stripped to be 'OPERATING_MODES' so that it 
	 * matches the keys in the valueOf method (i.e. ConfigurationParameterKey.valueOf('OPERATING_MODES') ).
	 * @return The enum value of the configuration parameter key.
	 */
	static public ConfigurationParameterKey extractConfigurationParameterKey(String key)
	{
		String strippedKey = key;

		int dotIndex = key.lastIndexOf('.');
		if (dotIndex > 0)
		{
			strippedKey = key.substring(0, dotIndex);
		}

		return ConfigurationParameterKey.valueOf(strippedKey);
	}

	/**
	 * Extracts the index from the incoming configuration parameter key.  This algorithm can
	 * correctly identify the index from ConfigurationParameterKeys of the form KEY.1.  In the 
	 * example, the routine returns the index 1.  If the parameter key has no index or does not have
	 * the expected form, then zero is returned.
	 * @param key String containing the key and index.
	 * @return The index, an integer value contained in the String key.
	 */
	static public int extractConfigurationParameterIndex(String key)
	{
		int index = 0;
		try
		{
			int dotIndex = key.lastIndexOf('.');
			if (dotIndex > 0)
			{
				index = Integer.parseInt(key.substring(dotIndex + 1));
			}
		}
		catch (Exception ex) {/*Return 0*/}

		return index;
	}
}
