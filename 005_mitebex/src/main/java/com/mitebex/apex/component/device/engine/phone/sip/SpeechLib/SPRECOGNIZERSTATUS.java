/*
 * Wraps the recognizer status structure as a buffer of fixed size, either newly sized or laid over
 * an address a COM call supplies.
 */
package com.mitebex.apex.component.device.engine.phone.sip.SpeechLib;

import com.inzoom.comjni.UDT;
import com.inzoom.util.Guid;

/**
 * SAPI structure SPRECOGNIZERSTATUS (recognizer status: AudioStatus, ullRecognitionStreamPos, ulStreamNumber, ulNumActive, clsidEngine, cLangIDs, aLangID[20], dwReserved1, dwReserved2), 128 bytes; passed to the COM calls by its buffer
 * address.
 */
public class SPRECOGNIZERSTATUS extends UDT
{
	// ClassID of SPRECOGNIZERSTATUS ----------------
	public static Guid CLSID = new com.inzoom.util.Guid(0x00000, (short)0, (short)0, new char[] {});

	// UDT size ----------------
	public static final int BufferSize = 128;

	public SPRECOGNIZERSTATUS()
	{
		// BufferSize must match the native layout; aLangID alone takes 40 of the 128 bytes (20
		// two-byte LANGIDs).
		super(BufferSize);
	}

	/**
	 * The address is held in an int, which limits it to 32 bits.
	 */
	public SPRECOGNIZERSTATUS(int buffer)
	{
		// constructor for when the buffer address is known
		super(buffer, BufferSize);
	}

}
