// Stand-in for the UDT (user-defined type, i.e. C structure) base class of the JacoZoom COM-Java
// bridge (com.inzoom.comjni). The structure lives in the emulated native memory of NativeMemory.
package com.inzoom.comjni;

public class UDT
{
	private int buffer;
	private final int size;
	private final boolean owned;

	/** allocates a zero-filled structure of size bytes */
	protected UDT(int size)
	{
		this.size = size;
		this.buffer = NativeMemory.alloc(size);
		this.owned = true;
	}

	/** wraps a structure at a known address */
	protected UDT(int buffer, int size)
	{
		this.buffer = buffer;
		this.size = size;
		this.owned = false;
	}

	/** the address of the structure, 0 once released */
	public int getBuffer()
	{
		return buffer;
	}

	public int getSize()
	{
		return size;
	}

	/** frees the structure if this object allocated it */
	public void release()
	{
		if (owned && buffer != 0)
			NativeMemory.free(buffer);
		buffer = 0;
	}
}
