// Stand-in for the NativeMemory class of the JacoZoom COM-Java bridge (com.inzoom.comjni), which
// no Maven registry serves. Without the native runtime, "native" memory is emulated in the Java
// heap: blocks are handed out at increasing addresses of one simulated address space, and the
// jniGet/jniSet accessors read and write little-endian values there, so structure wrappers (UDT)
// keep working. Address 0 is never handed out.
package com.inzoom.comjni;

import java.util.Map;
import java.util.TreeMap;

public class NativeMemory
{
	/** base address -> block; blocks never overlap */
	private static final TreeMap<Integer, byte[]> BLOCKS = new TreeMap<Integer, byte[]>();
	private static int nextAddress = 0x10000;

	static synchronized int alloc(int size)
	{
		int address = nextAddress;
		BLOCKS.put(Integer.valueOf(address), new byte[Math.max(size, 1)]);
		// keep blocks 8-byte aligned with a gap, so a stray offset does not land in the next block
		nextAddress += ((Math.max(size, 1) + 7) & ~7) + 8;
		return address;
	}

	private static byte[] block(int address, int length, int[] offset)
	{
		Map.Entry<Integer, byte[]> e = BLOCKS.floorEntry(Integer.valueOf(address));
		if (e == null || address - e.getKey().intValue() + length > e.getValue().length)
			throw new IllegalArgumentException("invalid native address 0x" + Integer.toHexString(address));
		offset[0] = address - e.getKey().intValue();
		return e.getValue();
	}

	public static synchronized int jniGetInt(int address)
	{
		int[] off = new int[1];
		byte[] b = block(address, 4, off);
		int o = off[0];
		return (b[o] & 0xff) | (b[o + 1] & 0xff) << 8 | (b[o + 2] & 0xff) << 16 | (b[o + 3] & 0xff) << 24;
	}

	public static synchronized void jniSetInt(int address, int value)
	{
		int[] off = new int[1];
		byte[] b = block(address, 4, off);
		int o = off[0];
		b[o] = (byte) value;
		b[o + 1] = (byte) (value >> 8);
		b[o + 2] = (byte) (value >> 16);
		b[o + 3] = (byte) (value >> 24);
	}

	public static synchronized short jniGetShort(int address)
	{
		int[] off = new int[1];
		byte[] b = block(address, 2, off);
		int o = off[0];
		return (short) ((b[o] & 0xff) | (b[o + 1] & 0xff) << 8);
	}

	public static synchronized void jniSetShort(int address, short value)
	{
		int[] off = new int[1];
		byte[] b = block(address, 2, off);
		int o = off[0];
		b[o] = (byte) value;
		b[o + 1] = (byte) (value >> 8);
	}
}
