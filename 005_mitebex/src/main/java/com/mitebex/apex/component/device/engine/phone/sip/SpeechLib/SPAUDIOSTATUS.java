/*
 * Sizes a UDT to this native status structure for COM calls; beyond BufferSize and its
 * constructors, the class declares nothing.
 */
package com.mitebex.apex.component.device.engine.phone.sip.SpeechLib;

import com.inzoom.comjni.UDT;
import com.inzoom.util.Guid;

/**
 * SAPI structure SPAUDIOSTATUS (audio object status: cbFreeBuffSpace, cbNonBlockingIO, State, CurSeekPos, CurDevicePos, dwAudioLevel, dwReserved2), 40 bytes; passed to the COM calls by its buffer
 * address.
 */
public class SPAUDIOSTATUS extends UDT
{
	// ClassID of SPAUDIOSTATUS ----------------
	public static Guid CLSID = new com.inzoom.util.Guid(0x00000, (short)0, (short)0, new char[] {});

	// UDT size ----------------
	public static final int BufferSize = 40;

	public SPAUDIOSTATUS()
	{
		super(BufferSize);
	}

	/**
	 * Both constructors use BufferSize, so that constant is the one place the size is set.
	 */
	public SPAUDIOSTATUS(int buffer)
	{
		// constructor for when the buffer address is known
		super(buffer, BufferSize);
	}

}
