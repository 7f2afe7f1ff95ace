/*
 * Wraps a COM stream object reached through the dispatch-based ITelviroSAPIStream interface. The
 * object is either created fresh from ClassID or adopted from an existing interface pointer or
 * IUnknown. Every stream call runs through the inherited ITelviroSAPIStreamJCW methods, so this
 * class only adds creation and pointer conversion.
 */
package com.mitebex.apex.component.device.engine.phone.sip.sapi_cstream;

import com.mitebex.apex.component.device.engine.phone.sip.sapi_cstream.jcw.ITelviroSAPIStreamJCW;
import com.inzoom.comjni.ComJniException;
import com.inzoom.comjni.ComLib;
import com.inzoom.comjni.IUnknown;
import com.inzoom.util.Guid;

public class CTelviroSAPIStream extends ITelviroSAPIStreamJCW implements ITelviroSAPIStream {
	/**
	 * Class identifier that the public constructors pass to ComLib.coCreateInstance together with
	 * ITelviroSAPIStream.IID.
	 */
	public static Guid ClassID = new Guid((int)-1425556804, (short)15776, (short)19305, new char[] { });

	/**
	 * A zero pointer yields null instead of a wrapper; any other pointer goes to the matching
	 * protected constructor.
	 */
	public static CTelviroSAPIStream getCTelviroSAPIStreamFromComPtr(int comPtr, boolean takeOwnership) throws ComJniException {
		return comPtr == 0 ? null : new CTelviroSAPIStream(comPtr, takeOwnership);
	}

	public static CTelviroSAPIStream getCTelviroSAPIStreamFromComPtr(int comPtr) throws ComJniException {
		return comPtr == 0 ? null : new CTelviroSAPIStream(comPtr);
	}

	public static CTelviroSAPIStream getCTelviroSAPIStreamFromUnknown(IUnknown unknown) throws ComJniException {
		return unknown == null ? null : new CTelviroSAPIStream(unknown);
	}

	/**
	 * Always passes true for takeOwnership, so the caller only chooses whether a reference is
	 * added.
	 */
	public static CTelviroSAPIStream convertComPtrToCTelviroSAPIStream(int comPtr, boolean addRef) throws ComJniException {
		return comPtr == 0 ? null : new CTelviroSAPIStream(comPtr, true, addRef);
	}

	protected CTelviroSAPIStream(int comPtr, boolean takeOwnership) throws ComJniException {
		super(comPtr, takeOwnership);
	}

	protected CTelviroSAPIStream(int comPtr) throws ComJniException {
		super(comPtr);
	}

	protected CTelviroSAPIStream(IUnknown unknown) throws ComJniException {
		super(unknown);
	}

	protected CTelviroSAPIStream(int comPtr, boolean takeOwnership, boolean addRef) throws ComJniException {
		super(comPtr, takeOwnership, addRef);
	}

	/**
	 * clsContext is forwarded as the COM class context, which picks the kind of server allowed to
	 * create the object.
	 */
	public CTelviroSAPIStream(short clsContext) throws ComJniException {
		super(ComLib.coCreateInstance(ClassID, ITelviroSAPIStream.IID, clsContext), false);
	}

	public CTelviroSAPIStream() throws ComJniException {
		super(ComLib.coCreateInstance(ClassID, ITelviroSAPIStream.IID), false);
	}
}
