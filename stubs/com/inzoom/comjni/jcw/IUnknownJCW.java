// Stand-in for the IUnknownJCW base wrapper of the JacoZoom COM-Java bridge
// (com.inzoom.comjni.jcw), which no Maven registry serves. A wrapper holds a COM interface
// pointer and its interface id; calling into the object (vtblCall) needs the native bridge, which
// is absent here, so such calls fail with ComJniException. Since ComLib cannot create objects, no
// wrapper with a live pointer arises in practice.
package com.inzoom.comjni.jcw;

import com.inzoom.comjni.ComJniException;
import com.inzoom.comjni.IUnknown;
import com.inzoom.comjni.Variant;
import com.inzoom.util.Guid;

public class IUnknownJCW implements IUnknown
{
	/** IID_IUnknown */
	private static final Guid IID = new Guid(0x00000000, (short) 0x0000, (short) 0x0000,
			new char[] {0xC0, 0, 0, 0, 0, 0, 0, 0x46});

	private int comPtr;
	private final Guid iid;

	public static IUnknown getIUnknownFromComPtr(int comPtr, boolean addRef) throws ComJniException
	{
		return comPtr == 0 ? null : new IUnknownJCW(comPtr, addRef);
	}

	protected IUnknownJCW(int comPtr, boolean addRef) throws ComJniException
	{
		this(comPtr, IID);
	}

	protected IUnknownJCW(int comPtr, Guid iid) throws ComJniException
	{
		this.comPtr = comPtr;
		this.iid = iid;
	}

	/** doRelease: whether release() gives up the pointer's reference */
	protected IUnknownJCW(int comPtr, Guid iid, boolean doRelease) throws ComJniException
	{
		// doRelease is ignored here, since release() in this stub makes no COM call either way.
		this(comPtr, iid);
	}

	/** wraps the interface iid of the object behind unknown (QueryInterface) */
	protected IUnknownJCW(IUnknown unknown, Guid iid) throws ComJniException
	{
		if (!(unknown instanceof IUnknownJCW) || ((IUnknownJCW) unknown).comPtr == 0)
			throw new ComJniException("QueryInterface " + iid + " failed: no COM object");
		// Copies the source pointer without calling QueryInterface, so a live pointer is accepted
		// for any iid; COM's QueryInterface fails with E_NOINTERFACE when the object lacks the
		// interface.
		this.comPtr = ((IUnknownJCW) unknown).comPtr;
		this.iid = iid;
	}

	/**
	 * Calls the method at the given vtable offset of interface iid with the given in/out slots.
	 * There is no native bridge to make the call, so it fails.
	 */
	protected void vtblCall(int vtblOffset, Variant[] args, Guid iid) throws ComJniException
	{
		if (comPtr == 0)
			throw new ComJniException("COM object already released");
		throw new ComJniException("COM call " + iid + "+" + vtblOffset + " on " + this.iid
				+ " failed: COM bridge native library not available");
	}

	/** a slot passing a VARIANT argument by value in a vtable call */
	protected static Variant createVTblVArg(Variant arg)
	{
		return new Variant(arg == null ? new Variant() : arg, false);
	}

	public void release() throws ComJniException
	{
		// Only clears the pointer, so later vtblCall calls fail; no reference count is lowered,
		// unlike COM's IUnknown::Release.
		comPtr = 0;
	}
}
