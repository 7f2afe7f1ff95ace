// Stand-in for the Dll class of the JacoZoom COM-Java bridge (com.inzoom.comjni), which loads the
// bridge's native Windows library. That library is absent here: isLoaded() stays false and
// loading fails the way a missing native library does (UnsatisfiedLinkError). No key is checked
// or accepted.
package com.inzoom.comjni;

public class Dll
{
	private Dll()
	{
	}

	public static boolean isLoaded()
	{
		return false;
	}

	/** loads the native bridge library under the given runtime key; always fails here */
	public static void runRoyaltyFree(long key)
	{
		throw new UnsatisfiedLinkError("COM bridge native library not available on this host");
	}
}
