// Stand-in for the IDispatchJCW base wrapper of the JacoZoom COM-Java bridge
// (com.inzoom.comjni.jcw): an IUnknownJCW for interfaces derived from IDispatch.
package com.inzoom.comjni.jcw;

import com.inzoom.comjni.ComJniException;
import com.inzoom.comjni.IDispatch;
import com.inzoom.comjni.IUnknown;
import com.inzoom.util.Guid;

public class IDispatchJCW extends IUnknownJCW implements IDispatch
{
	/** IID_IDispatch */
	private static final Guid IID = new Guid(0x00020400, (short) 0x0000, (short) 0x0000,
			new char[] {0xC0, 0, 0, 0, 0, 0, 0, 0x46});

	protected IDispatchJCW(int comPtr, boolean addRef) throws ComJniException
	{
		super(comPtr, IID);
	}

	protected IDispatchJCW(int comPtr, Guid iid) throws ComJniException
	{
		super(comPtr, iid);
	}

	protected IDispatchJCW(int comPtr, Guid iid, boolean doRelease) throws ComJniException
	{
		super(comPtr, iid, doRelease);
	}

	protected IDispatchJCW(IUnknown unknown, Guid iid) throws ComJniException
	{
		super(unknown, iid);
	}
}
