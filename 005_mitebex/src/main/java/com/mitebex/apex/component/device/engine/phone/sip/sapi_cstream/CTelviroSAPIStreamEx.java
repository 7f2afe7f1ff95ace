/*
 * Wraps a COM stream object through ITelviroSAPIStreamEx, the IUnknown-based counterpart of
 * ITelviroSAPIStream with the same five methods. The object is created from ClassID or adopted
 * from an existing pointer or IUnknown. The calls themselves are made by the inherited
 * ITelviroSAPIStreamExJCW methods, so this class only handles creation and conversion.
 */
package com.mitebex.apex.component.device.engine.phone.sip.sapi_cstream;

import com.mitebex.apex.component.device.engine.phone.sip.sapi_cstream.jcw.ITelviroSAPIStreamExJCW;
import com.inzoom.comjni.ComJniException;
import com.inzoom.comjni.ComLib;
import com.inzoom.comjni.IUnknown;
import com.inzoom.util.Guid;

public class CTelviroSAPIStreamEx extends ITelviroSAPIStreamExJCW implements ITelviroSAPIStreamEx {
	/**
	 * Class identifier that the public constructors pass to ComLib.coCreateInstance together with
	 * ITelviroSAPIStreamEx.IID.
	 */
	public static Guid ClassID = new Guid((int)1067442429, (short)3775, (short)19489, new char[] { });

	/**
	 * Zero pointers yield null rather than a wrapper.
	 */
	public static CTelviroSAPIStreamEx getCTelviroSAPIStreamExFromComPtr(int comPtr, boolean takeOwnership) throws ComJniException {
		return comPtr == 0 ? null : new CTelviroSAPIStreamEx(comPtr, takeOwnership);
	}

	public static CTelviroSAPIStreamEx getCTelviroSAPIStreamExFromComPtr(int comPtr) throws ComJniException {
		return comPtr == 0 ? null : new CTelviroSAPIStreamEx(comPtr);
	}

	/**
	 * A null IUnknown yields null, so callers must check the result.
	 */
	public static CTelviroSAPIStreamEx getCTelviroSAPIStreamExFromUnknown(IUnknown unknown) throws ComJniException {
		return unknown == null ? null : new CTelviroSAPIStreamEx(unknown);
	}

	/**
	 * Always passes true for takeOwnership; addRef is the only choice left to the caller.
	 */
	public static CTelviroSAPIStreamEx convertComPtrToCTelviroSAPIStreamEx(int comPtr, boolean addRef) throws ComJniException {
		return comPtr == 0 ? null : new CTelviroSAPIStreamEx(comPtr, true, addRef);
	}

	protected CTelviroSAPIStreamEx(int comPtr, boolean takeOwnership) throws ComJniException {
		super(comPtr, takeOwnership);
	}

	protected CTelviroSAPIStreamEx(int comPtr) throws ComJniException {
		super(comPtr);
	}

	protected CTelviroSAPIStreamEx(IUnknown unknown) throws ComJniException {
		super(unknown);
	}

	protected CTelviroSAPIStreamEx(int comPtr, boolean takeOwnership, boolean addRef) throws ComJniException {
		super(comPtr, takeOwnership, addRef);
	}

	public CTelviroSAPIStreamEx(short clsContext) throws ComJniException {
		super(ComLib.coCreateInstance(ClassID, ITelviroSAPIStreamEx.IID, clsContext), false);
	}

	/**
	 * Uses the library's default class context, and the returned pointer is wrapped with
	 * takeOwnership set to false.
	 */
	public CTelviroSAPIStreamEx() throws ComJniException {
		super(ComLib.coCreateInstance(ClassID, ITelviroSAPIStreamEx.IID), false);
	}
}
