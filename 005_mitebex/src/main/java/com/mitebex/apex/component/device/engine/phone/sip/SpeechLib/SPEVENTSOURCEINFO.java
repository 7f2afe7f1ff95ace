/*
 * Sizes a UDT to this native event source structure for COM calls; no accessors are declared here.
 */
package com.mitebex.apex.component.device.engine.phone.sip.SpeechLib;

import com.inzoom.comjni.UDT;
import com.inzoom.util.Guid;

/**
 * SAPI structure SPEVENTSOURCEINFO (event source status: ullEventInterest, ullQueuedInterest, ulCount), 24 bytes; passed to the COM calls by its buffer
 * address.
 */
public class SPEVENTSOURCEINFO extends UDT
{
	// ClassID of SPEVENTSOURCEINFO ----------------
	public static Guid CLSID = new com.inzoom.util.Guid(0x00000, (short)0, (short)0, new char[] {});

	// UDT size ----------------
	public static final int BufferSize = 24;

	public SPEVENTSOURCEINFO()
	{
		super(BufferSize);
	}

	/**
	 * Like the no-argument constructor, it uses BufferSize, so both ways of binding cover the same
	 * number of bytes.
	 */
	public SPEVENTSOURCEINFO(int buffer)
	{
		// constructor for when the buffer address is known
		super(buffer, BufferSize);
	}

}
