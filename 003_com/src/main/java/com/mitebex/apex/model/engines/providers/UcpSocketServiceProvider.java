/*
 * Adds a socket endpoint, a server address and port, to the UCP provider and sets the SUCP
 * protocol category on construction. The address and port are checked as they are set.
 * checkProtocolData runs the parent's checks, then throws TelviRoInvalidDataException for an empty
 * address or a non-positive port. Its own private FIELD_NAMES array supplies the labels used here,
 * not the parent's four-entry array.
 */
package com.mitebex.apex.model.engines.providers;

import com.mitebex.apex.component.MessageProtocol;
import com.mitebex.apex.exceptions.TelviRoInvalidDataException;
import com.mitebex.apex.model.LogMessages;
import com.mitebex.foundation.utility.StringUtility;

public class UcpSocketServiceProvider extends UcpServiceProvider
{
	private static final long serialVersionUID = 2705029035426899564L;

    private static final int DEFAULT_PORT = 35;

	// Connection fields
    private String serverAddress;
    private int serverPort = DEFAULT_PORT;

    private Boolean destPrependPlus;
    private String destPrependDigits;

    public UcpSocketServiceProvider()
	{
    	super();

    	setProtocolCategory(MessageProtocol.SUCP);
	}

	public String getServerAddress()
	{
		return serverAddress;
	}

	public void setServerAddress(String serverAddress)
	{
		checkLength(FIELD_NAMES[0], serverAddress, null, 100);
		this.serverAddress = serverAddress;
	}

	public int getServerPort()
	{
		return serverPort;
	}

	public void setServerPort(int serverPort)
	{
		// The bounds 1 and 65535 match the range of TCP and UDP port numbers.
		checkRange(FIELD_NAMES[1], Integer.valueOf(serverPort), Integer.valueOf(1), Integer.valueOf(65535));

		this.serverPort = serverPort;
	}

	@Override
	public void checkProtocolData()
	{
		// The parent's checks run first, so their failures are reported before any address or port
		// error.
		super.checkProtocolData();

		// Verify serverAddress (phone#)
		if(StringUtility.isEmptyString(getServerAddress()))
			throw new TelviRoInvalidDataException(logString(LogMessages.UCP_EMPTY_PHONE_NUMBER));

		// Verify server port number
        if(getServerPort() <= 0)
        	throw new TelviRoInvalidDataException(logString(LogMessages.UCP_INVALID_PORT_ERROR));
	}

	@Override
	public boolean getDestPrependPlus()
	{
		// These overrides read and write this class's own field rather than the parent's
		// same-named one, and null reads as false.
		return destPrependPlus != null && destPrependPlus;
	}

	@Override
	public void setDestPrependPlus(boolean value)
	{
		destPrependPlus = value;
	}

	@Override
	public String getDestPrependDigits()
	{
		return destPrependDigits;
	}

	public void setDestPrependDigits(String destPrependDigits)
	{
	    this.destPrependDigits = destPrependDigits;
	}

	// Field names used in validation messages, stored XOR-encoded
	private static final int[] FIELD_NAME_KEY = { 108, 74, 11, 23, 99 };

	private static String decodeFieldName(String encodedName)
	{
		char[] chars = encodedName.toCharArray();
		for(int i = 0; i < chars.length; i++)
		{
			// This is the same XOR loop as the parent's, using this class's own five-value key.
			chars[i] = (char) (chars[i] ^ FIELD_NAME_KEY[i % FIELD_NAME_KEY.length]);
		}
		return new String(chars).intern();
	}

	private static final String[] FIELD_NAMES = {
		decodeFieldName(""),
		decodeFieldName("")
	};
}
