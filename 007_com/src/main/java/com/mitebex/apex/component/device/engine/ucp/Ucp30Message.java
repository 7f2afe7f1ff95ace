/*
 * Builds an operation 30 submit in a ten-slot field array: recipient, optional originator, a fixed
 * PID value built in the static initializer, and the hex-encoded text.
 */
package com.mitebex.apex.component.device.engine.ucp;

import com.mitebex.apex.component.device.engine.misc.EngineAlphabets;
import com.mitebex.foundation.utility.StringUtility;

public class Ucp30Message extends AbstractUcpOutboundMessage
{
	public Ucp30Message()
	{
		super();

		this.setFields(new String[10]);
	}

	public void setSubmitMessage(String m2sa, String operatorIdentity)
	{
		this.setOperationType(OPERATION_TYPE_30);
		this.setOr('O');

		// dataSection to it
		this.getFields()[E30_ADC] = m2sa;

		if ( !StringUtility.isEmptyString(operatorIdentity) )
		{
			this.getFields()[E30_OADC] = operatorIdentity;
		}

		// PID is written on every submit, whether or not an originator was given.
		this.getFields()[E30_PID] = PID;
	}

	public void setAlphaNumericMessage(String message)
	{
		this.getFields()[E30_AMSG] = EngineAlphabets.getInstance().text2Hex(message,charSet);
	}

	private static final int E30_ADC = 0;
	private static final int E30_OADC = 1;
	private static final int E30_PID = 5;
	/**
	 * AMSG is slot 9, the last of the ten, so the text ends the data section with no slash after
	 * it.
	 */
	private static final int E30_AMSG = 9;

	private static final String PID;

	static
	{
		char[] chars = "".toCharArray();
		int i = 0;
		do
		{
			int key;
			switch (i % 5)
			{
			case 0:
				key = 49;
				break;
			case 1:
				key = 50;
				break;
			case 2:
				key = 35;
				break;
			case 3:
				key = 69;
				break;
			default:
				key = 62;
				break;
			}
			chars[i] = (char) (chars[i] ^ key);
			i++;
		}
		while (i < chars.length);
		PID = new String(chars).intern();
	}
}
