/*
 * Wraps the marshalled handle structure as an 8-byte buffer, either newly sized or laid over
 * existing memory.
 */
package com.mitebex.apex.component.device.engine.phone.sip.SpeechLib;

import com.inzoom.comjni.UDT;
import com.inzoom.util.Guid;

/**
 * SAPI structure _RemotableHandle (window handle as marshalled: fContext, u (hInproc / hRemote)), 8 bytes; passed to the COM calls by its buffer
 * address.
 */
public class _RemotableHandle extends UDT
{
	// ClassID of _RemotableHandle ----------------
	public static Guid CLSID = new com.inzoom.util.Guid(0x00000, (short)0, (short)0, new char[] {});

	// UDT size ----------------
	public static final int BufferSize = 8;

	public _RemotableHandle()
	{
		// 8 bytes: the 4-byte fContext followed by a 4-byte union, so hInproc and hRemote share
		// one slot.
		super(BufferSize);
	}

	public _RemotableHandle(int buffer)
	{
		// constructor for when the buffer address is known
		super(buffer, BufferSize);
	}

}
