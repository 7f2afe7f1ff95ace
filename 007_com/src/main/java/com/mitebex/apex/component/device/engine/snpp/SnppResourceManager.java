/*
 * Resource manager tied to the SNPP protocol. Its static counter decides whether SnppDeviceEngine
 * start and stop return early.
 */
package com.mitebex.apex.component.device.engine.snpp;

import com.mitebex.apex.component.MessageProtocol;
import com.mitebex.apex.component.device.engine.ResourceManager;

public final class SnppResourceManager extends ResourceManager
{
	public static int counter = 0;
	public static boolean z;

	public SnppResourceManager()
	{
		setProtocol(MessageProtocol.SNPP);
	}
}
