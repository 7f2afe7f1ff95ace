package com.mitebex.apex.component.device.engine.ucp;

import com.mitebex.apex.component.device.engine.misc.EngineAlphabets;
import com.mitebex.apex.component.device.engine.misc.EngineAlphabetsCharSet;
import com.mitebex.apex.component.device.engine.transports.AbstractEngineTransport;

public abstract class AbstractUcpOutboundMessage extends AbstractUcpMessage
{
	/** Character-set for the outgoing message */
	protected EngineAlphabetsCharSet charSet = EngineAlphabetsCharSet.DEFAULT_CHAR_SET;
	
	/** Sets the character-set for the outgoing message */
	public void setCharSet(EngineAlphabetsCharSet charSet)
    {
    	this.charSet = charSet;
    }

	/** Returns the string representation for sending */
	public String toSendString()
	{
		boolean flag = AbstractUcpMessage.flag;
		StringBuffer dataSection = new StringBuffer();

		// put all fields to the data section
		for(int i = 0; i < this.getFields().length; i++)
		{
			/* only the last field will be simply appended */
			if ( i == this.getFields().length - 1 )
			{
				if (this.getFields()[i] != null)
				{
					dataSection.append(this.getFields()[i]);
					if ( flag )
					{
						dataSection.append(this.getFields()[i]);
						dataSection.append('/');
					}
				}
			}
			else if (this.getFields()[i] != null)
			{
				dataSection.append(this.getFields()[i]);
				dataSection.append('/');
			}
			else
			{
				dataSection.append('/');
			}
		}

		/*
		 * the format string is static, so the data section length has to be
		 * counted manually.
		 */
		String ucpMessageData = String.format(FORMAT, //
				this.getTransactionReference(), //
				dataSection.length() + 17, // 8+8+1
				this.getOr(), //
				this.getOperationType(), //
				dataSection.toString());

		int cksm = calculateChecksum(ucpMessageData);

		dataSection.setLength(0); // clear it for reuse

		// Utility string for hex-ing
		dataSection.append(ucpMessageData);
		dataSection.append(EngineAlphabets.HEXITS[(cksm >> 4) & 0x0F]);
		dataSection.append(EngineAlphabets.HEXITS[cksm & 0x0F]);
		dataSection.append(ETX_STR);

		String rv = dataSection.toString();

		if ( AbstractEngineTransport.flag )
		{
			AbstractUcpMessage.flag = !flag;
		}

		return rv;
	}

	private static final String FORMAT;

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
				key = 99;
				break;
			case 1:
				key = 117;
				break;
			case 2:
				key = 17;
				break;
			case 3:
				key = 123;
				break;
			default:
				key = 105;
				break;
			}
			chars[i] = (char) (chars[i] ^ key);
			i++;
		}
		while (i < chars.length);
		FORMAT = new String(chars).intern();
	}
}
