// Stand-in for the Guid class of the JacoZoom COM-Java bridge (com.inzoom.util), which no Maven
// registry serves. It holds the 128-bit COM identifier as Java values.
package com.inzoom.util;

import java.util.Arrays;

public class Guid
{
	private final int data1;
	private final short data2;
	private final short data3;
	private final char[] data4;

	public Guid(int data1, short data2, short data3, char[] data4)
	{
		this.data1 = data1;
		this.data2 = data2;
		this.data3 = data3;
		this.data4 = Arrays.copyOf(data4 == null ? new char[0] : data4, 8);
	}

	public String toString()
	{
		StringBuilder sb = new StringBuilder("{");
		sb.append(String.format("%08X-%04X-%04X-", data1, data2 & 0xffff, data3 & 0xffff));
		for (int i = 0; i < 8; i++)
		{
			if (i == 2)
				sb.append('-');
			sb.append(String.format("%02X", data4[i] & 0xff));
		}
		return sb.append('}').toString();
	}
}
