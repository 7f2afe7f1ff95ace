/*
 * Fills a five-slot field array for an operation 01 submit: recipient, optional originator,
 * message type and hex-encoded text.
 */
package com.mitebex.apex.component.device.engine.ucp;

import com.mitebex.apex.component.device.engine.misc.EngineAlphabets;
import com.mitebex.foundation.utility.StringUtility;

public class Ucp00Message extends AbstractUcpOutboundMessage
{
	public Ucp00Message()
	{
		super();
		this.setFields(new String[5]);
	}

	public void setSubmitMessage(String m2sa, String operatorIdentity)
	{
		this.setOperationType(OPERATION_TYPE_01);
		this.setOr('O');

		// dataSection to it
		this.getFields()[E01_ADC] = m2sa;

		if ( !StringUtility.isEmptyString(operatorIdentity) )
		{
			this.getFields()[E01_OADC] = operatorIdentity;
		}
	}

	public void setNumericMessage(String message)
	{
		this.getFields()[E01_MT] = "2";
		this.getFields()[E01_AMSG] = EngineAlphabets.getInstance().text2Hex(message,charSet);
	}

	public void setAlphaNumericMessage(String message)
	{
		this.getFields()[E01_MT] = "3";
		this.getFields()[E01_AMSG] = EngineAlphabets.getInstance().text2Hex(message,charSet);
	}

	/**
	 * Index 2 is never set, so it stays null and goes out as a bare separator. AMSG at 4 is the
	 * last slot and is appended without a trailing slash.
	 */
	private static final int E01_ADC = 0;
	private static final int E01_OADC = 1;
	private static final int E01_MT = 3;
	private static final int E01_AMSG = 4;
}
