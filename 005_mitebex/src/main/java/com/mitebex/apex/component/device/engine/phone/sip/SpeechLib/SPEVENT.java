/*
 * Sizes a UDT to one native event structure for COM calls; the class only fixes the size and
 * offers the two constructors.
 */
package com.mitebex.apex.component.device.engine.phone.sip.SpeechLib;

import com.inzoom.comjni.UDT;
import com.inzoom.util.Guid;

/**
 * SAPI structure SPEVENT (one event: eEventId, elParamType, ulStreamNum, ullAudioStreamOffset, wParam, lParam), 24 bytes; passed to the COM calls by its buffer
 * address.
 */
public class SPEVENT extends UDT
{
	// ClassID of SPEVENT ----------------
	public static Guid CLSID = new com.inzoom.util.Guid(0x00000, (short)0, (short)0, new char[] {});

	// UDT size ----------------
	public static final int BufferSize = 24;

	public SPEVENT()
	{
		super(BufferSize);
	}

	/**
	 * The address arrives as an int and is passed on with the fixed BufferSize.
	 */
	public SPEVENT(int buffer)
	{
		// constructor for when the buffer address is known
		super(buffer, BufferSize);
	}

}
