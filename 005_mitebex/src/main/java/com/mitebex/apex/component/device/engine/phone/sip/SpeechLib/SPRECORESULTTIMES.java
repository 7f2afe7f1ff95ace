/*
 * Wraps the result-times structure as a fixed 32-byte buffer, either newly sized or laid over
 * existing memory.
 */
package com.mitebex.apex.component.device.engine.phone.sip.SpeechLib;

import com.inzoom.comjni.UDT;
import com.inzoom.util.Guid;

/**
 * SAPI structure SPRECORESULTTIMES (times of a recognition result: ftStreamTime, ullLength, dwTickCount, ullStart), 32 bytes; passed to the COM calls by its buffer
 * address.
 */
public class SPRECORESULTTIMES extends UDT
{
	// ClassID of SPRECORESULTTIMES ----------------
	public static Guid CLSID = new com.inzoom.util.Guid(0x00000, (short)0, (short)0, new char[] {});

	// UDT size ----------------
	public static final int BufferSize = 32;

	public SPRECORESULTTIMES()
	{
		// 32 bytes: 8 for the FILETIME, 8 for ullLength, 4 for dwTickCount plus 4 padding so
		// ullStart starts on an 8-byte boundary, then 8 for ullStart.
		super(BufferSize);
	}

	public SPRECORESULTTIMES(int buffer)
	{
		// constructor for when the buffer address is known
		super(buffer, BufferSize);
	}

}
