/*
 * Wraps the word list header as a 12-byte buffer, newly sized or laid over existing memory.
 */
package com.mitebex.apex.component.device.engine.phone.sip.SpeechLib;

import com.inzoom.comjni.UDT;
import com.inzoom.util.Guid;

/**
 * SAPI structure SPWORDLIST (list of lexicon words: ulSize, pvBuffer, pFirstWord), 12 bytes; passed to the COM calls by its buffer
 * address.
 */
public class SPWORDLIST extends UDT
{
	// ClassID of SPWORDLIST ----------------
	public static Guid CLSID = new com.inzoom.util.Guid(0x00000, (short)0, (short)0, new char[] {});

	// UDT size ----------------
	public static final int BufferSize = 12;

	public SPWORDLIST()
	{
		// 12 bytes holds ulSize plus two pointers only when pointers are 4 bytes, which matches
		// the int address that the other constructor takes.
		super(BufferSize);
	}

	public SPWORDLIST(int buffer)
	{
		// constructor for when the buffer address is known
		super(buffer, BufferSize);
	}

}
