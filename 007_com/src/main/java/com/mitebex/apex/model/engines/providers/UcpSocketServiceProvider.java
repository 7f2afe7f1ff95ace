/*
 * Configures a UCP provider reached over a network socket, holding a server address and port and
 * marking the protocol category as SUCP. The setters check the address length and the port range
 * before storing. checkProtocolData first runs the inherited UCP checks, then requires a non-empty
 * address and a positive port.
 */
package com.mitebex.apex.model.engines.providers;

import com.mitebex.apex.component.MessageProtocol;
import com.mitebex.apex.exceptions.TelviRoInvalidDataException;
import com.mitebex.apex.model.LogMessages;
import com.mitebex.foundation.utility.StringUtility;

public class UcpSocketServiceProvider extends UcpServiceProvider 
{
	
	
	/**
	 * Used as the port until setServerPort is called.
	 */
	private static final int DEFAULT_PORT = 35;
	private String serverAddress;
	private int serverPort = DEFAULT_PORT;
	
	// strings are stored XOR-encoded and decoded once on class load
	private static final String[] STRINGS = {
		decode(""), decode("")
	};
	
	/**
	 * Applies the same per-position XOR with keys 81, 55, 85, 1 and 14. For example, index 9 gives
	 * 9 % 5 = 4 and key 14.
	 */
	private static String decode(String encoded)
	{
		char[] chars = encoded.toCharArray();
		for (int i = 0; i < chars.length; i++)
		{
			int key;
			switch (i % 5)
			{
				case 0:
					key = 81;
					break;
				case 1:
					key = 55;
					break;
				case 2:
					key = 85;
					break;
				case 3:
					key = 1;
					break;
				default:
					key = 14;
					break;
			}
			chars[i] = (char) (chars[i] ^ key);
		}
		return new String(chars).intern();
	}
	
	
	public UcpSocketServiceProvider()
	{
		setProtocolCategory(MessageProtocol.SUCP);
	}
	
	
	/**
	 * @return Returns the serverAddress.
	 */
	public String getServerAddress()
	{
		return serverAddress;
	}
	
	/**
	 * @param serverAddress The serverAddress to set.
	 */
	public void setServerAddress(String serverAddress)
	{
		// Allows at most 100 characters; null and empty values are not rejected here but by
		// checkProtocolData.
		checkLength(STRINGS[0], serverAddress, null, 100);
		this.serverAddress = serverAddress;
	}
	
	
	/**
	 * @return Returns the serverPort.
	 */
	public int getServerPort()
	{
		return serverPort;
	}
	
	/**
	 * @param serverPort The serverPort to set.
	 */
	public void setServerPort(int serverPort)
	{
		// Accepts 1 to 65535, the full range of TCP port numbers.
		checkRange(STRINGS[1], serverPort, 1, 65535);
		this.serverPort = serverPort;
	}
	
	public void checkProtocolData()
	{
		// The inherited checks run first, so their failures are reported before the address and
		// port checks.
		super.checkProtocolData();
		if (StringUtility.isEmptyString(getServerAddress()))
		{
			throw new TelviRoInvalidDataException(logString(LogMessages.UCP_EMPTY_PHONE_NUMBER));
		}
		if (getServerPort() <=  0)
		{
			throw new TelviRoInvalidDataException(logString(LogMessages.UCP_INVALID_PORT_ERROR));
		}
	}
	
}
