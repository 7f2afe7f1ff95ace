package com.mitebex.apex.component.device.engine.ucp;

import com.mitebex.apex.component.device.LogMessages;
import com.mitebex.apex.component.device.engine.exceptions.TransportUnrecoverableException;
import com.mitebex.foundation.utility.StringUtility;

/**
 * A UCP reply message; a NACK carries an error code in its second field.
 **/
public class UcpReplyMessage extends UcpInboundMessage
{
	private static final String[] FORMAT_STRINGS =
	{
		decode(""),
		decode(""),
		decode("")
	};

	/**
	 ** The matching error message for each error code
	 ** Total number of String error messages is 36
	 ** ERROR_MESSAGE[0] for UCP error code 1
	 **/
	private static final String[] ERROR_MESSAGE =
	{
		decode(""),
		decode(""),
		decode(""),
		decode(""),
		decode(""),
		decode(""),
		decode(""),
		decode(""),
		decode(""),
		decode(""),
		decode(""),
		decode(""),
		decode(""),
		decode(""),
		decode(""),
		decode(""),
		decode(""),
		decode(""),
		decode(""),
		decode(""),
		decode(""),
		decode(""),
		decode(""),
		decode(""),
		decode(""),
		decode(""),
		decode(""),
		decode(""),
		decode(""),
		decode(""),
		decode(""),
		decode(""),
		decode(""),
		decode(""),
		decode(""),
		decode("")
	};

	/**
	 * Constructor that sets the fields
	 *
	 * @param operationType
	 * 		  the type of operation
	 * @param transactionReference
	 * 		  the reference
	 * @param sessionInitialized
	 * 		  the session initialized
	 */
	UcpReplyMessage(int operationType, int transactionReference, boolean sessionInitialized)
	{
		String[] nfields = new String[countReply(operationType, sessionInitialized)];
		setFields(nfields);
		setOperationType(operationType);
		setTransactionReference(transactionReference);
	}

	/**
	 * ACK message (generally refers for every message and only checksum)
	 * @return whether or not the message is an ACK message
	 */
	public boolean isAck()
	{
		if (getFields()[0].charAt(0) == 'A')
		{
			return true;
		}

		return false;
	}

	/**
	 * Given the fields of the reply message, obtains the error code or error message under NACK scenario.
	 *
	 * @return the error message
	 */
	public String getErrorString()
	{
		String retVal = "";
		if (getOr() == 'R' && getFields()[0].charAt(0) == 'N') // NACKs happen only when there is a Operation Result
		{
			if (StringUtility.isEmptyString(getFields()[1]))
			{
				throw new TransportUnrecoverableException(UcpReplyMessage.FORMAT_STRINGS[2]);
			}

			retVal = UcpReplyMessage.errorCode2String(Integer.parseInt(getFields()[1]));
		}

		return retVal;
	}

	/**
	 * Comverts UCP error code to a String message.
	 * Only valid UCP codes returns accurate error message.
	 *
	 * @param errorCode
	 *        integer error code
	 * @return String that has a error message
	 */
	static String errorCode2String(int errorCode)
	{
		String retVal;
		if (errorCode - 1 >= UcpReplyMessage.ERROR_MESSAGE.length || errorCode - 1 < 0)
		{
			retVal = new StringBuilder(
				UcpReplyMessage.FORMAT_STRINGS[0]
			)
			.append(errorCode)
			.append(UcpReplyMessage.FORMAT_STRINGS[1])
			.toString();
		}
		else
		{
			retVal = UcpReplyMessage.ERROR_MESSAGE[errorCode - 1];
		}
		return retVal;
	}

	/**
	 * Given the operationType and the sessionInitialized determines how many fields are there
	 *
	 * @param operationType
	 * 		  the type of operation
	 * @param sessionInitialized
	 * 		  the session initialized
	 *
	 * @return the number of fields
	 */
	int countReply(int operationType, boolean sessionInitialized)
	{
		int retVal;

		switch (operationType)
		{
			case 1:
			    retVal = sessionInitialized ? 2 : 3;
			    break;
			case 31:
			    retVal = sessionInitialized ? 2 : 3;
			    break;
			case 51:
			case 52:
			case 53:
			case 54:
			    retVal = 3;
			    break;
			case 60:
			    retVal = sessionInitialized ? 2 : 3;
			    break;
			default:
			    throw new TransportUnrecoverableException(logString(LogMessages.UCP_INVALID_TYPE));
		}

		return retVal;
	}

	/**
	 * Restores a string stored in scrambled form
	 */
	private static String decode(String encoded)
	{
		char[] chars = encoded.toCharArray();
		if (chars.length == 1)
		{
			chars[0] ^= 0x4b;
		}
		for (int i = 0; i < chars.length; i++)
		{
			int mask;
			switch (i % 5)
			{
				case 0:
					mask = 54;
					break;
				case 1:
					mask = 58;
					break;
				case 2:
					mask = 26;
					break;
				case 3:
					mask = 79;
					break;
				default:
					mask = 75;
					break;
			}
			chars[i] = (char)(chars[i] ^ mask);
		}
		return new String(chars).intern();
	}
}
