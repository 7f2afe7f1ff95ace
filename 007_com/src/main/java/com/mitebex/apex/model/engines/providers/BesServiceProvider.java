/*
 * Holds the settings of a pager provider whose protocol category the constructor sets to BES: an
 * MDS host address and port, a device port and a notification URL. Each setter first passes the
 * value, with an entry of STRINGS as its label, to the inherited checkRange or checkLength and
 * stores it only if that call returns normally. The two ports start at 8080 and 7874; the address
 * and URL stay null until set.
 */
package com.mitebex.apex.model.engines.providers;

import com.mitebex.apex.component.MessageProtocol;

public class BesServiceProvider extends PagerServiceProvider
{
	private final int DEFAULT_MDS_HOST_PORT = 8080;
	private final int DEFAULT_DEVICE_PORT = 7874;

	private String mdsHostAddress;

	private int mdsHostPort = DEFAULT_MDS_HOST_PORT;

	private int devicePort = DEFAULT_DEVICE_PORT;



	private String notificationURL;

	private static final String[] STRINGS = {
		decode(""), decode(""), decode(""), decode("")
	};

	// reverses the XOR encoding of the string literals
	private static String decode(String encoded)
	{
		char[] chars = encoded.toCharArray();
		for (int i = 0; i < chars.length; i++)
		{
			int key;
			switch (i % 5)
			{
				case 0:
					key = 73;
					break;
				case 1:
					key = 25;
					break;
				case 2:
					key = 107;
					break;
				case 3:
					key = 122;
					break;
				default:
					key = 71;
					break;
			}
			chars[i] = (char) (chars[i] ^ key);
		}
		return new String(chars).intern();
	}

	public BesServiceProvider()
	{
		setProtocolCategory(MessageProtocol.BES);
	}


	public int getDevicePort()
	{
		return devicePort;
	}

	public void setDevicePort(int devicePort)
	{
		// Passes a lower bound of 0 and null as the upper bound; if checkRange throws, the
		// previous port is kept.
		checkRange(STRINGS[2], devicePort, 0, null);
		this.devicePort = devicePort;
	}

	public String getMdsHostAddress()
	{
		return mdsHostAddress;
	}

	public void setMdsHostAddress(String mdsHostAddress)
	{
		// Length bounds 0 to 100 are checked before assignment, so a rejected address leaves the
		// old one in place.
		checkLength(STRINGS[3], mdsHostAddress, 0, 100);
		this.mdsHostAddress = mdsHostAddress;
	}

	public int getMdsHostPort()
	{
		return mdsHostPort;
	}

	public void setMdsHostPort(int mdsHostPort)
	{
		// Same bounds as the device port: lower bound 0, null upper bound.
		checkRange(STRINGS[1], mdsHostPort, 0, null);
		this.mdsHostPort = mdsHostPort;
	}

	public String getNotificationURL()
	{
		return notificationURL;
	}

	public void setNotificationURL(String notificationURL)
	{
		// The URL may be up to 256 characters under checkLength, longer than the 100 allowed for
		// the host address.
		checkLength(STRINGS[0], notificationURL, 0, 256);
		this.notificationURL = notificationURL;
	}




}
