// Stand-in for the IEnumVARIANTJCW wrapper of the JacoZoom COM-Java bridge
// (com.inzoom.comjni.jcw): enumerates a COM collection through IEnumVARIANT::Next.
package com.inzoom.comjni.jcw;

import com.inzoom.comjni.ComJniException;
import com.inzoom.comjni.IEnumVARIANT;
import com.inzoom.comjni.IUnknown;
import com.inzoom.comjni.Variant;
import com.inzoom.util.Guid;

public class IEnumVARIANTJCW extends IUnknownJCW implements IEnumVARIANT
{
	/** IID_IEnumVARIANT */
	private static final Guid IID = new Guid(0x00020404, (short) 0x0000, (short) 0x0000,
			new char[] {0xC0, 0, 0, 0, 0, 0, 0, 0x46});

	public static IEnumVARIANT getIEnumVARIANTFromUnknown(IUnknown unknown) throws ComJniException
	{
		return unknown == null ? null : new IEnumVARIANTJCW(unknown, IID);
	}

	protected IEnumVARIANTJCW(IUnknown unknown, Guid iid) throws ComJniException
	{
		super(unknown, iid);
	}

	public void next(int celt, Variant[] rgVar, int[] pceltFetched) throws ComJniException
	{
		// vtblCall always throws in this stub, so rgVar and pceltFetched stay unfilled; COM's
		// IEnumVARIANT::Next fills up to celt items and reports the count.
		Variant[] args = new Variant[] {
			new Variant(celt, (short) 19 /* VT_UI4 */, false),
			Variant.wrapCStyleArray(rgVar),
			Variant.wrapCStyleArray(pceltFetched)
		};
		// IEnumVARIANT::Next is the first method after IUnknown's three
		vtblCall(12, args, IID);
	}
}
