/*
 * Builds UCP 5x-series messages in a 33-slot field array. setSubmitMessage makes an operation 51
 * submit with the recipient, an optional originator and its type-of-address, plus two empty
 * fields. A message setter then adds the hex-encoded text. setQueryMessage sets up the same object
 * as an operation 55 query with transaction reference 0. The two OTOA entries are built once in
 * the static initializer.
 */
package com.mitebex.apex.component.device.engine.ucp;

import com.mitebex.apex.component.device.engine.misc.EngineAlphabets;
import com.mitebex.apex.component.device.engine.misc.EngineAlphabetsCharSet;
import com.mitebex.foundation.utility.StringUtility;

public class Ucp50Message extends AbstractUcpOutboundMessage
{
	public Ucp50Message()
	{
		super();
		this.setFields(new String[33]);
	}

	public void setSubmitMessage(String m2sa, String operatorIdentity)
	{
		this.setOperationType(OPERATION_TYPE_51);
		this.setOr('O');

		// dataSection to it
		this.getFields()[E50_ADC] = m2sa;

		if ( !StringUtility.isEmptyString(operatorIdentity) )
		{
			// For a digit-only identity, the raw digits and the second OTOA entry are written
			// first. Any other identity goes to the branch below.
			if ( EngineAlphabets.getInstance().isDigitString(operatorIdentity) )
			{
				this.getFields()[E50_OADC] = operatorIdentity;
				this.getFields()[E50_OTOA] = OTOA_VALUES[1];
				if ( AbstractUcpMessage.flag )
				{
					this.getFields()[E50_OADC] = EngineAlphabets.getInstance().textPackedTo7bitsHex(operatorIdentity, EngineAlphabetsCharSet.GSM_7BIT_DEFAULT);
					this.getFields()[E50_OTOA] = OTOA_VALUES[0];
				}
			}
			else
			{

				// Convert data to 7-bit packed hex
				String dataHex = EngineAlphabets.getInstance().textPackedTo7bitsHex(operatorIdentity, EngineAlphabetsCharSet.GSM_7BIT_DEFAULT);
				// Non-digit originators are packed into GSM 7-bit hex and paired with the first
				// OTOA entry.
				this.getFields()[E50_OADC] = dataHex;
				this.getFields()[E50_OTOA] = OTOA_VALUES[0];
			}
			// RPI is set to an empty string only when an originator is given. Like a null slot, it
			// is written as just a separator.
			this.getFields()[E50_RPI] = "";
		}

		this.getFields()[E50_MCLS] = "";
	}

	public void setNumericMessage(String message)
	{
		this.getFields()[E50_MT] = "";
		this.getFields()[E50_AMSG] = EngineAlphabets.getInstance().text2Hex(message,charSet);
	}

	public void setAlphaNumericMessage(String message)
	{
		this.getFields()[E50_MT] = "";
		this.getFields()[E50_AMSG] = EngineAlphabets.getInstance().text2Hex(message,charSet);
	}

	/**
	 * This path writes operatorIdentity even when it is empty, unlike the submit path. The
	 * transaction reference is reset to 0, so a caller that needs another value must set it
	 * afterwards.
	 */
	public void setQueryMessage(String m2sa, String operatorIdentity)
	{
		this.setOperationType(OPERATION_TYPE_55);
		this.setTransactionReference(0);
		this.setOr('O');

		// dataSection to it
		this.getFields()[E50_ADC] = m2sa;
		this.getFields()[E50_OADC] = operatorIdentity;
	}

	private static final int E50_ADC = 0;

	private static final int E50_OADC = 1;

	private static final int E50_MT = 18;

	private static final int E50_AMSG = 20;

	private static final int E50_MCLS = 24;

	private static final int E50_RPI = 25;

	private static final int E50_OTOA = 28;

	private static final String[] OTOA_VALUES;

	static
	{
		String[] encoded = new String[] {"", ""};
		String[] a = new String[2];

		for (int n = 0; n < encoded.length; n++)
		{
			char[] chars = encoded[n].toCharArray();
			int i = 0;
			do
			{
				int key;
				switch (i % 5)
				{
				case 0:
					key = 94;
					break;
				case 1:
					key = 105;
					break;
				case 2:
					key = 97;
					break;
				case 3:
					key = 13;
					break;
				default:
					key = 14;
					break;
				}
				chars[i] = (char) (chars[i] ^ key);
				i++;
			}
			while (i < chars.length);
			a[n] = new String(chars).intern();
		}

		OTOA_VALUES = a;
	}
}
