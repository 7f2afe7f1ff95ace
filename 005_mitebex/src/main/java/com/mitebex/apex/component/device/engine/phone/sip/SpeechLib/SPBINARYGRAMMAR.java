/*
 * Wraps this native grammar header as a UDT of BufferSize bytes for COM calls, with no field
 * accessors declared here.
 */
package com.mitebex.apex.component.device.engine.phone.sip.SpeechLib;

import com.inzoom.comjni.UDT;
import com.inzoom.util.Guid;

/**
 * SAPI structure SPBINARYGRAMMAR (header of a compiled grammar: ulTotalSerializedSize), 4 bytes; passed to the COM calls by its buffer
 * address.
 */
public class SPBINARYGRAMMAR extends UDT
{
	// ClassID of SPBINARYGRAMMAR ----------------
	public static Guid CLSID = new com.inzoom.util.Guid(0x00000, (short)0, (short)0, new char[] {});

	// UDT size ----------------
	public static final int BufferSize = 4;

	public SPBINARYGRAMMAR()
	{
		// Only the size is passed, with no address, unlike the int constructor below.
		super(BufferSize);
	}

	public SPBINARYGRAMMAR(int buffer)
	{
		// constructor for when the buffer address is known
		super(buffer, BufferSize);
	}

}
