package com.mitebex.apex.component.device.engine.phone.sip.SpeechLib;

import com.inzoom.comjni.ComJniException;
import com.inzoom.comjni.NativeMemory;
import com.inzoom.comjni.UDT;
import com.inzoom.util.Guid;

public class WaveFormatEx extends UDT
{
	// ClassID of WaveFormatEx ----------------
	public static Guid CLSID = new com.inzoom.util.Guid(0x00000, (short)0, (short)0, new char[] {});

	// UDT size ----------------
	public static final int BufferSize = 20;

	public WaveFormatEx()
	{
		super(BufferSize);
	}

	public WaveFormatEx(int buffer)
	{
		// constructor for when the buffer address is known
		super(buffer, BufferSize);
	}

	public void setWFormatTag(short wFormatTag) throws ComJniException
	{
		int ptr = getBuffer();
		if (ptr == 0)
		{
			throw new NullPointerException();
		}
		else
		{
			// write to the specified basic UDT field
			NativeMemory.jniSetShort(ptr, wFormatTag);
		}

	}

	public short getWFormatTag() throws ComJniException
	{
		int ptr = getBuffer();
		if (ptr == 0)
		{
			throw new NullPointerException();
		}
		else
		{
			// read from the specified basic UDT field
			return NativeMemory.jniGetShort(ptr);
		}

	}

	public void setNChannels(short nChannels) throws ComJniException
	{
		int ptr = getBuffer();
		if (ptr == 0)
		{
			throw new NullPointerException();
		}
		else
		{
			// write to the specified basic UDT field
			ptr += 2;
			NativeMemory.jniSetShort(ptr, nChannels);
		}

	}

	public short getNChannels() throws ComJniException
	{
		int ptr = getBuffer();
		if (ptr == 0)
		{
			throw new NullPointerException();
		}
		else
		{
			// read from the specified basic UDT field
			ptr += 2;
			return NativeMemory.jniGetShort(ptr);
		}

	}

	public void setNSamplesPerSec(int nSamplesPerSec) throws ComJniException
	{
		int ptr = getBuffer();
		if (ptr == 0)
		{
			throw new NullPointerException();
		}
		else
		{
			// write to the specified basic UDT field
			ptr += 4;
			NativeMemory.jniSetInt(ptr, nSamplesPerSec);
		}

	}

	public int getNSamplesPerSec() throws ComJniException
	{
		int ptr = getBuffer();
		if (ptr == 0)
		{
			throw new NullPointerException();
		}
		else
		{
			// read from the specified basic UDT field
			ptr += 4;
			return NativeMemory.jniGetInt(ptr);
		}

	}

	public void setNAvgBytesPerSec(int nAvgBytesPerSec) throws ComJniException
	{
		int ptr = getBuffer();
		if (ptr == 0)
		{
			throw new NullPointerException();
		}
		else
		{
			// write to the specified basic UDT field
			ptr += 8;
			NativeMemory.jniSetInt(ptr, nAvgBytesPerSec);
		}

	}

	public int getNAvgBytesPerSec() throws ComJniException
	{
		int ptr = getBuffer();
		if (ptr == 0)
		{
			throw new NullPointerException();
		}
		else
		{
			// read from the specified basic UDT field
			ptr += 8;
			return NativeMemory.jniGetInt(ptr);
		}

	}

	public void setNBlockAlign(short nBlockAlign) throws ComJniException
	{
		int ptr = getBuffer();
		if (ptr == 0)
		{
			throw new NullPointerException();
		}
		else
		{
			// write to the specified basic UDT field
			ptr += 12;
			NativeMemory.jniSetShort(ptr, nBlockAlign);
		}

	}

	public short getNBlockAlign() throws ComJniException
	{
		int ptr = getBuffer();
		if (ptr == 0)
		{
			throw new NullPointerException();
		}
		else
		{
			// read from the specified basic UDT field
			ptr += 12;
			return NativeMemory.jniGetShort(ptr);
		}

	}

	public void setWBitsPerSample(short wBitsPerSample) throws ComJniException
	{
		int ptr = getBuffer();
		if (ptr == 0)
		{
			throw new NullPointerException();
		}
		else
		{
			// write to the specified basic UDT field
			ptr += 14;
			NativeMemory.jniSetShort(ptr, wBitsPerSample);
		}

	}

	public short getWBitsPerSample() throws ComJniException
	{
		int ptr = getBuffer();
		if (ptr == 0)
		{
			throw new NullPointerException();
		}
		else
		{
			// read from the specified basic UDT field
			ptr += 14;
			return NativeMemory.jniGetShort(ptr);
		}

	}

	public void setCbSize(short cbSize) throws ComJniException
	{
		int ptr = getBuffer();
		if (ptr == 0)
		{
			throw new NullPointerException();
		}
		else
		{
			// write to the specified basic UDT field
			ptr += 16;
			NativeMemory.jniSetShort(ptr, cbSize);
		}

	}

	public short getCbSize() throws ComJniException
	{
		int ptr = getBuffer();
		if (ptr == 0)
		{
			throw new NullPointerException();
		}
		else
		{
			// read from the specified basic UDT field
			ptr += 16;
			return NativeMemory.jniGetShort(ptr);
		}

	}

}
