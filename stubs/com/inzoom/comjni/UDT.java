// Stand-in for the UDT (user-defined type, i.e. C structure) base class of the JacoZoom COM-Java
// bridge (com.inzoom.comjni). The structure lives in the emulated native memory of NativeMemory.
package com.inzoom.comjni;

public class UDT
{
	private final int buffer;

	/** allocates a zero-filled structure of size bytes */
	protected UDT(int size)
	{
		this.buffer = NativeMemory.alloc(size);
	}

	/** wraps a structure of size bytes at a known address */
	protected UDT(int buffer, int size)
	{
		this.buffer = buffer;
	}

	/** the address of the structure */
	public int getBuffer()
	{
		return buffer;
	}
}
