// Stand-in for the ComLib class of the JacoZoom COM-Java bridge (com.inzoom.comjni). Creating a
// COM object needs the native bridge and a Windows COM server; neither is present, so creation
// fails with ComJniException as it does when the native library is absent.
package com.inzoom.comjni;

import com.inzoom.util.Guid;

public class ComLib
{
	/** CLSCTX_INPROC_SERVER | CLSCTX_LOCAL_SERVER | CLSCTX_REMOTE_SERVER */
	private static final short CLSCTX_ALL = 0x17;

	private ComLib()
	{
	}

	public static int coCreateInstance(Guid clsid, Guid iid) throws ComJniException
	{
		return coCreateInstance(clsid, iid, CLSCTX_ALL);
	}

	public static int coCreateInstance(Guid clsid, Guid iid, short clsContext) throws ComJniException
	{
		throw new ComJniException("cannot create COM object " + clsid + ": COM bridge native library not available");
	}
}
