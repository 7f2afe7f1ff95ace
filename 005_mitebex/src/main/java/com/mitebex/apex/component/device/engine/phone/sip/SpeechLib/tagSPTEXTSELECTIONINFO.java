/*
 * Wraps the text-selection structure as a fixed buffer, either newly sized or laid over existing
 * memory.
 */
package com.mitebex.apex.component.device.engine.phone.sip.SpeechLib;

import com.inzoom.comjni.UDT;
import com.inzoom.util.Guid;

/**
 * SAPI structure tagSPTEXTSELECTIONINFO (text selection of a grammar: ulStartActiveOffset, cchActiveChars, ulStartSelection, cchSelection), 16 bytes; passed to the COM calls by its buffer
 * address.
 */
public class tagSPTEXTSELECTIONINFO extends UDT
{
	// ClassID of tagSPTEXTSELECTIONINFO ----------------
	public static Guid CLSID = new com.inzoom.util.Guid(0x00000, (short)0, (short)0, new char[] {});

	// UDT size ----------------
	public static final int BufferSize = 16;

	public tagSPTEXTSELECTIONINFO()
	{
		// 16 bytes: four 4-byte ULONG offsets and counts, with no padding.
		super(BufferSize);
	}

	public tagSPTEXTSELECTIONINFO(int buffer)
	{
		// constructor for when the buffer address is known
		super(buffer, BufferSize);
	}

}
