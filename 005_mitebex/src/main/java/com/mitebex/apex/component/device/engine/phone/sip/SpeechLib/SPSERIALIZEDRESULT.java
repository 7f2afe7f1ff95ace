/*
 * Wraps the serialized-result header as a buffer, either newly sized or laid over an address from
 * a COM call.
 */
package com.mitebex.apex.component.device.engine.phone.sip.SpeechLib;

import com.inzoom.comjni.UDT;
import com.inzoom.util.Guid;

/**
 * SAPI structure SPSERIALIZEDRESULT (header of a serialized result: ulSerializedSize), 4 bytes; passed to the COM calls by its buffer
 * address.
 */
public class SPSERIALIZEDRESULT extends UDT
{
	// ClassID of SPSERIALIZEDRESULT ----------------
	public static Guid CLSID = new com.inzoom.util.Guid(0x00000, (short)0, (short)0, new char[] {});

	// UDT size ----------------
	public static final int BufferSize = 4;

	public SPSERIALIZEDRESULT()
	{
		// Only the 4-byte ulSerializedSize header is covered; any bytes past the header lie
		// outside this buffer.
		super(BufferSize);
	}

	/**
	 * The address is an int, so only 32-bit addresses fit.
	 */
	public SPSERIALIZEDRESULT(int buffer)
	{
		// constructor for when the buffer address is known
		super(buffer, BufferSize);
	}

}
