/*
 * Wraps the property-info structure as a fixed buffer, either newly sized or laid over memory from
 * a COM call.
 */
package com.mitebex.apex.component.device.engine.phone.sip.SpeechLib;

import com.inzoom.comjni.UDT;
import com.inzoom.util.Guid;

/**
 * SAPI structure tagSPPROPERTYINFO (semantic property of a grammar transition: pszName, ulId, pszValue, vValue), 32 bytes; passed to the COM calls by its buffer
 * address.
 */
public class tagSPPROPERTYINFO extends UDT
{
	// ClassID of tagSPPROPERTYINFO ----------------
	public static Guid CLSID = new com.inzoom.util.Guid(0x00000, (short)0, (short)0, new char[] {});

	// UDT size ----------------
	public static final int BufferSize = 32;

	public tagSPPROPERTYINFO()
	{
		// 32 bytes: pszName, ulId and pszValue take 12, then the VARIANT is aligned from 12 to 16
		// and adds its own 16.
		super(BufferSize);
	}

	public tagSPPROPERTYINFO(int buffer)
	{
		// constructor for when the buffer address is known
		super(buffer, BufferSize);
	}

}
