/*
 * Picks the outbound UCP task for an engine from a protocol string that must be set with
 * setProtocol before getInstanceOfTask is called, because the field starts as null.
 */
package com.mitebex.apex.component.device.engine.ucp;

import com.mitebex.apex.component.device.engine.AbstractTaskFactory;
import com.mitebex.apex.component.device.engine.EngineTask;
import com.mitebex.apex.component.device.engine.ucp.pucp.UcpSerialPortOutboundTask;
import com.mitebex.apex.component.device.engine.ucp.sucp.UcpSocketOutboundTask;

/**
 * Knows how to construct the appropriate UCP transport for a UCP Engine
 *
 */
public class UcpOutboundTaskFactory extends AbstractTaskFactory
{
	private static final String SERIAL_PROTOCOL = decode("");

	private String protocol = null;

	/** {@inheritDoc} */
	@Override
	public EngineTask getInstanceOfTask()
	{
		EngineTask aTask;
		// A case-insensitive match on the serial protocol yields the serial-port task, and any
		// other value falls through to the socket task.
		if (getProtocol().equalsIgnoreCase(SERIAL_PROTOCOL))
		{
			aTask = new UcpSerialPortOutboundTask();
		}
		else // this should be Socket protocol
		{
			aTask = new UcpSocketOutboundTask();
		}
		return aTask;
	}

	public String getProtocol()
	{
		return protocol;
	}

	public void setProtocol(String protocol)
	{
		this.protocol = protocol;
	}

	/**
	 * Restores a string stored in scrambled form
	 */
	private static String decode(String encoded)
	{
		char[] chars = encoded.toCharArray();
		// Each char is XORed with a mask picked by its index modulo 5, so the masks repeat every
		// five chars; for example, index 7 uses the same mask as index 2, which is 75.
		for (int i = 0; i < chars.length; i++)
		{
			int mask;
			switch (i % 5)
			{
				case 0:
					mask = 69;
					break;
				case 1:
					mask = 17;
					break;
				case 2:
					mask = 75;
					break;
				case 3:
					mask = 122;
					break;
				default:
					mask = 87;
					break;
			}
			chars[i] = (char)(chars[i] ^ mask);
		}
		// The result is interned, so equal decoded strings share one instance.
		return new String(chars).intern();
	}
}
