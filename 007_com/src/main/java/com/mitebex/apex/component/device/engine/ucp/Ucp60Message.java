/*
 * Builds the operation 60 session message in a twelve-slot field array. It holds the originator,
 * three empty addressing and session-type fields, the password and a fixed version value built in
 * the static initializer. Slots 5 and 7 to 10 stay null and go out as bare separators; slot 11,
 * the last, is also null and adds nothing.
 */
package com.mitebex.apex.component.device.engine.ucp;

import com.mitebex.apex.component.device.engine.misc.EngineAlphabets;
import com.mitebex.apex.component.device.engine.misc.EngineAlphabetsCharSet;
import com.mitebex.foundation.utility.StringUtility;

public class Ucp60Message extends AbstractUcpOutboundMessage
{
	public Ucp60Message()
	{
		super();
		this.setFields(new String[12]);
	}

	public void setSessionMessage(String operatorIdentity, String password)
	{
		this.setOperationType(OPERATION_TYPE_60);
		this.setOr('O');

		// dataSection to it
		this.getFields()[E60_OADC] = operatorIdentity;

		this.getFields()[E60_OTON] = "";
		this.getFields()[E60_ONPI] = "";
		this.getFields()[E60_STYP] = "";
		
		// An empty password leaves PWD as an empty string, which still writes its separator. A
		// non-empty one is hex-encoded with the default character set, not the message's charSet.
		if ( StringUtility.isEmptyString(password) )
		{
			this.getFields()[E60_PWD] = "";
			if ( AbstractUcpMessage.flag )
			{
				this.getFields()[E60_PWD] = EngineAlphabets.getInstance().text2Hex(password,EngineAlphabetsCharSet.DEFAULT_CHAR_SET);
			}
		}
		else
		{
			this.getFields()[E60_PWD] = EngineAlphabets.getInstance().text2Hex(password,EngineAlphabetsCharSet.DEFAULT_CHAR_SET);
		}

		// The version goes in slot 6, after the unset slot 5.
		this.getFields()[E60_VERS] = VERSION;
	}

	private static final int E60_OADC = 0;

	private static final int E60_OTON = 1;

	private static final int E60_ONPI = 2;

	private static final int E60_STYP = 3;

	private static final int E60_PWD = 4;

	private static final int E60_VERS = 6;

	private static final String VERSION;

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
				key = 80;
				break;
			case 1:
				key = 48;
				break;
			case 2:
				key = 39;
				break;
			case 3:
				key = 51;
				break;
			default:
				key = 92;
				break;
			}
			chars[i] = (char) (chars[i] ^ key);
			i++;
		}
		while (i < chars.length);
		VERSION = new String(chars).intern();
	}
}
