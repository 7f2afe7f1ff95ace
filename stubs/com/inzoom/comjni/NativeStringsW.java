// Stand-in for the NativeStringsW class of the JacoZoom COM-Java bridge (com.inzoom.comjni): an
// out-slot for wide (UTF-16) strings a COM method returns.
package com.inzoom.comjni;

public class NativeStringsW
{
	private String[] strings = new String[0];

	public NativeStringsW()
	{
	}

	public String[] getStrings()
	{
		return strings.clone();
	}

	void setStrings(String[] s)
	{
		strings = s == null ? new String[0] : s.clone();
	}
}
