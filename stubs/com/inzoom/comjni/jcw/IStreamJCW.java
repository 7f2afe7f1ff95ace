// Stand-in for the IStreamJCW wrapper of the JacoZoom COM-Java bridge (com.inzoom.comjni.jcw).
package com.inzoom.comjni.jcw;

import com.inzoom.comjni.ComJniException;
import com.inzoom.comjni.IStream;
import com.inzoom.comjni.IUnknown;
import com.inzoom.util.Guid;

public class IStreamJCW extends IUnknownJCW implements IStream
{
	/** IID_IStream */
	private static final Guid IID = new Guid(0x0000000C, (short) 0x0000, (short) 0x0000,
			new char[] {0xC0, 0, 0, 0, 0, 0, 0, 0x46});

	public static IStream getIStreamFromComPtr(int comPtr, boolean addRef) throws ComJniException
	{
		return comPtr == 0 ? null : new IStreamJCW(comPtr, addRef);
	}

	protected IStreamJCW(int comPtr, boolean addRef) throws ComJniException
	{
		super(comPtr, IID);
	}

	protected IStreamJCW(int comPtr, Guid iid) throws ComJniException
	{
		super(comPtr, iid);
	}

	protected IStreamJCW(int comPtr, Guid iid, boolean doRelease) throws ComJniException
	{
		super(comPtr, iid, doRelease);
	}

	protected IStreamJCW(IUnknown unknown, Guid iid) throws ComJniException
	{
		super(unknown, iid);
	}
}
