/*
 * Wraps the voice status structure as a fixed buffer, either newly sized or laid over memory a COM
 * call fills.
 */
package com.mitebex.apex.component.device.engine.phone.sip.SpeechLib;

import com.inzoom.comjni.UDT;
import com.inzoom.util.Guid;

/**
 * SAPI structure SPVOICESTATUS (voice status: ulCurrentStream, ulLastStreamQueued, hrLastResult, dwRunningState, ulInputWordPos, ulInputWordLen, ulInputSentPos, ulInputSentLen, lBookmarkId, PhonemeId, VisemeId, dwReserved1, dwReserved2), 52 bytes; passed to the COM calls by its buffer
 * address.
 */
public class SPVOICESTATUS extends UDT
{
	// ClassID of SPVOICESTATUS ----------------
	public static Guid CLSID = new com.inzoom.util.Guid(0x00000, (short)0, (short)0, new char[] {});

	// UDT size ----------------
	public static final int BufferSize = 52;

	public SPVOICESTATUS()
	{
		// 52 bytes: the nine 4-byte fields up to lBookmarkId give 36, the 2-byte PhonemeId is
		// padded from 38 to 40, VisemeId ends at 44, and the two reserved DWORDs reach 52.
		super(BufferSize);
	}

	public SPVOICESTATUS(int buffer)
	{
		// constructor for when the buffer address is known
		super(buffer, BufferSize);
	}

}
