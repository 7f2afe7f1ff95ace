/*
 * Validates serial-port settings (baud rate, parity, flow control, stop bits, data bits) and maps
 * each accepted integer code to a display string from a static table. Each check method throws
 * TelviRoInvalidArgumentException with a logString message when the code is outside its accepted
 * set, so callers can check first and assign after. Each string getter picks a table entry by
 * switch and falls back to entry 3 for any code it does not list. DtmfServiceProvider creates one
 * of these lazily and calls the checks from its setters and from checkProtocolData.
 */
package com.mitebex.apex.model.engines;

import com.mitebex.apex.TelviRoObject;
import com.mitebex.apex.exceptions.TelviRoInvalidArgumentException;
import com.mitebex.apex.model.LogMessages;

public class SerialPortParametersChecker extends TelviRoObject
{
	private static final String[] LOG_STRINGS = {
		decode(""), decode(""), decode(""), decode(""), decode(""),
		decode(""), decode(""), decode(""), decode(""), decode(""),
		decode(""), decode(""), decode(""), decode(""), decode("")
	};

	// reverses the XOR encoding of the string literals
	private static String decode(String encoded)
	{
		// The key depends only on the position modulo 5, so the same routine turns plain text into
		// encoded text and back; intern() makes equal results share one instance.
		char[] chars = encoded.toCharArray();
		for (int i = 0; i < chars.length; i++)
		{
			int key;
			switch (i % 5)
			{
				case 0:
					key = 93;
					break;
				case 1:
					key = 122;
					break;
				case 2:
					key = 15;
					break;
				case 3:
					key = 14;
					break;
				default:
					key = 104;
					break;
			}
			chars[i] = (char) (chars[i] ^ key);
		}
		return new String(chars).intern();
	}

	public void checkBaudrate(int baudrate)
	{
		// The positive test is what rejects 0, since 0 % 300 is 0. For example, 9600 is 300 × 32
		// and passes, while 1000 leaves a remainder of 100 and fails.
		if (baudrate <= 0 || // must be positive
			baudrate % 300 != 0) // baudrate is divisible by 300 (300, 600, 1200, 2400 ... )
		{
			throw new TelviRoInvalidArgumentException(logString(LogMessages.PORT_INVALID_BAUD));
		}
	}

	public void checkParity(int parity)
	{
		// Only codes 0 to 4 pass, the same five codes that getParityString maps to their own
		// entries.
		if (parity != 0 &&
			parity != 1 &&
			parity != 2 &&
			parity != 3 &&
			parity != 4)
		{
			throw new TelviRoInvalidArgumentException(logString(LogMessages.PORT_INVALID_PARITY));
		}
	}

	public String getParityString(int parity)
	{
		// Entry 3 is the result for any unlisted code; all four string getters use it as their
		// fallback.
		String parityStr = LOG_STRINGS[3];

		switch (parity)
		{
			case 0:
				parityStr = LOG_STRINGS[11];
				break;
			case 1:
				parityStr = LOG_STRINGS[12];
				break;
			case 2:
				parityStr = LOG_STRINGS[10];
				break;
			case 3:
				parityStr = LOG_STRINGS[8];
				break;
			case 4:
				parityStr =  LOG_STRINGS[9];
				break;

		}
		return parityStr;
	}

	public void checkFlowControl(int flowControl)
	{
		// Only codes 0, 1 and 2 pass; code 0 maps to entry 11 here, the same entry parity code 0
		// uses.
		if (flowControl != 0 &&
			flowControl != 1 &&
			flowControl != 2)
		{
			throw new TelviRoInvalidArgumentException(logString(LogMessages.PORT_INVALID_FLOW));
		}
	}

	public String getFlowControlString(int flowControl)
	{
		String flowControlStr = LOG_STRINGS[3];

		switch (flowControl)
		{
			case 0:
				flowControlStr = LOG_STRINGS[11];
				break;
			case 1:
				flowControlStr = LOG_STRINGS[14];
				break;
			case 2:
				flowControlStr = LOG_STRINGS[13];
				break;

		}
		return flowControlStr;
	}

	public void checkStopbits(int stopbits)
	{
		// Only codes 1, 2 and 3 pass; getStopBitsString maps 3 to entry 0, 1 to entry 1 and 2 to
		// entry 2.
		if (stopbits != 1 &&
			stopbits != 2 &&
			stopbits != 3)
		{
			throw new TelviRoInvalidArgumentException(logString(LogMessages.PORT_INVALID_STOPBIT));
		}
	}

	public String getStopBitsString(int stopbits)
	{
		String stopbitsStr = LOG_STRINGS[3];
		switch (stopbits)
		{
			case 1:
				stopbitsStr = LOG_STRINGS[1];
				break;
			case 2:
				stopbitsStr = LOG_STRINGS[2];
				break;
			case 3:
				stopbitsStr = LOG_STRINGS[0];
				break;

		}
		return stopbitsStr;
	}

	public void checkDatabits(int databits)
	{
		// Only 5 through 8 pass, matching the four cases of getDataBitsString.
		if (databits != 5 &&
			databits != 6 &&
			databits != 7 &&
			databits != 8)
		{
			throw new TelviRoInvalidArgumentException(logString(LogMessages.PORT_INVALID_DATABIT));
		}
	}

	public String getDataBitsString(int databits)
	{
		String datasBitsStr = LOG_STRINGS[3];
		switch (databits)
		{
			case 5:
				datasBitsStr = LOG_STRINGS[6];
				break;
			case 6:
				datasBitsStr = LOG_STRINGS[7];
				break;
			case 7:
				datasBitsStr = LOG_STRINGS[4];
				break;
			case 8:
				datasBitsStr = LOG_STRINGS[5];
				break;

		}
		return datasBitsStr;
	}

}
