/*
 * Gives Java code a fixed-size native buffer for this structure: the no-argument constructor makes
 * a new one of BufferSize bytes, and the int constructor lays the same size over memory that
 * already exists.
 */
package com.mitebex.apex.component.device.engine.phone.sip.SpeechLib;

import com.inzoom.comjni.UDT;
import com.inzoom.util.Guid;

/**
 * SAPI structure SPRECOCONTEXTSTATUS (recognition context status: eInterference, szRequestTypeOfUI[255], dwReserved1, dwReserved2), 524 bytes; passed to the COM calls by its buffer
 * address.
 */
public class SPRECOCONTEXTSTATUS extends UDT
{
	// ClassID of SPRECOCONTEXTSTATUS ----------------
	public static Guid CLSID = new com.inzoom.util.Guid(0x00000, (short)0, (short)0, new char[] {});

	// UDT size ----------------
	public static final int BufferSize = 524;

	public SPRECOCONTEXTSTATUS()
	{
		// 524 is the laid-out size: 4 bytes for eInterference, 510 for 255 two-byte WCHARs (ending
		// at 514, padded to 516), then 4 + 4 for the reserved DWORDs.
		super(BufferSize);
	}

	/**
	 * The address is a Java int, so only 32-bit addresses fit.
	 */
	public SPRECOCONTEXTSTATUS(int buffer)
	{
		// constructor for when the buffer address is known
		super(buffer, BufferSize);
	}

}
