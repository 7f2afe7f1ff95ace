/*
 * Implements ITelviroSAPIStream on top of IDispatchJCW, sending each call as a vtblCall with its
 * arguments packed as Variant values. Factories and protected constructors adopt a raw pointer or
 * an IUnknown. When no identifier is supplied they use ITelviroSAPIStream.IID, which is also
 * passed on every call. Each method follows the same order: build the Variants, call, copy
 * by-reference output back into Java, then release.
 */
package com.mitebex.apex.component.device.engine.phone.sip.sapi_cstream.jcw;

import com.mitebex.apex.component.device.engine.phone.sip.sapi_cstream.ITelviroSAPIStream;
import com.inzoom.comjni.ComJniException;
import com.inzoom.comjni.IDispatch;
import com.inzoom.comjni.IUnknown;
import com.inzoom.comjni.Variant;
import com.inzoom.comjni.jcw.IDispatchJCW;
import com.inzoom.util.Guid;

public class ITelviroSAPIStreamJCW extends IDispatchJCW implements IDispatch, ITelviroSAPIStream {
	/**
	 * Returns null for a zero pointer; otherwise it wraps the pointer with the caller's
	 * takeOwnership choice.
	 */
	public static ITelviroSAPIStream getITelviroSAPIStreamFromComPtr(int comPtr, boolean takeOwnership) throws ComJniException {
		return comPtr == 0 ? null : new ITelviroSAPIStreamJCW(comPtr, takeOwnership);
	}

	public static ITelviroSAPIStream getITelviroSAPIStreamFromComPtr(int comPtr) throws ComJniException {
		return comPtr == 0 ? null : new ITelviroSAPIStreamJCW(comPtr);
	}

	/**
	 * A null IUnknown gives null; otherwise the wrapper asks for ITelviroSAPIStream.IID through
	 * the IUnknown constructor.
	 */
	public static ITelviroSAPIStream getITelviroSAPIStreamFromUnknown(IUnknown unknown) throws ComJniException {
		return unknown == null ? null : new ITelviroSAPIStreamJCW(unknown);
	}

	public static ITelviroSAPIStream convertComPtrToITelviroSAPIStream(int comPtr, boolean addRef) throws ComJniException {
		return comPtr == 0 ? null : new ITelviroSAPIStreamJCW(comPtr, true, addRef);
	}

	protected ITelviroSAPIStreamJCW(int comPtr, boolean takeOwnership) throws ComJniException {
		super(comPtr, takeOwnership);
	}

	protected ITelviroSAPIStreamJCW(int comPtr) throws ComJniException {
		super(comPtr, ITelviroSAPIStream.IID);
	}

	protected ITelviroSAPIStreamJCW(int comPtr, Guid iid) throws ComJniException {
		super(comPtr, iid);
	}

	protected ITelviroSAPIStreamJCW(IUnknown unknown) throws ComJniException {
		super(unknown, ITelviroSAPIStream.IID);
	}

	protected ITelviroSAPIStreamJCW(IUnknown unknown, Guid iid) throws ComJniException {
		super(unknown, iid);
	}

	protected ITelviroSAPIStreamJCW(int comPtr, boolean takeOwnership, boolean addRef) throws ComJniException {
		super(comPtr, ITelviroSAPIStream.IID, addRef);
	}

	protected ITelviroSAPIStreamJCW(int comPtr, Guid iid, boolean addRef) throws ComJniException {
		super(comPtr, iid, addRef);
	}

	public void addAudioData(byte[] s, int len, int bytes_per_sample) throws ComJniException {
		// Slot numbers in this class run 28, 32, 36, 40, 44 in declaration order, starting higher
		// than the 12 used by ITelviroSAPIStreamExJCW for this method.
		final int DISPID_addAudioData = 28;
		// a single byte goes by reference, anything else as a C-style array of VT_UI1
		Variant[] params = new Variant[] {
			(s == null || s.length != 1) ? Variant.wrapCStyleArray(s, (short)17) : new Variant(s[0], (short)17, true/*fIsByRef*/),
			new Variant(len, (short)19, false/*fIsByRef*/),
			new Variant(bytes_per_sample, (short)19, false/*fIsByRef*/) 
		};
		// The byte data is tagged with type code 17 (VT_UI1); len and bytes_per_sample use 19
		// (VT_UI4) and go by value.
		vtblCall(DISPID_addAudioData, params, ITelviroSAPIStream.IID);
		// The callee may change the buffer, so s is refreshed. An array of any length other than
		// one is read back whole, while a one-byte array such as {7} gets only s[0] replaced from
		// the by-reference byte.
		if (s == null || s.length != 1)
			params[0].getCStyleArrayValues(s);
		else
			s[0] = params[0].getByte();
  // Releases each Variant once the copy-back above has finished.
  for(int i=0;i<params.length;i++) params[i].release();
		
		return;
	}

	public void set16BitsFormat(int flag) throws ComJniException {
		final int DISPID_set16BitsFormat = 32;
		Variant[] params = new Variant[] {
			new Variant(flag, (short)19, false/*fIsByRef*/) 
		};
		// The single VT_UI4 argument carries flag by value, so nothing is copied back.
		vtblCall(DISPID_set16BitsFormat, params, ITelviroSAPIStream.IID);
  for(int i=0;i<params.length;i++) params[i].release();
		
		return;
	}

	public void purgeStream() throws ComJniException {
		final int DISPID_purgeStream = 36;
		Variant[] params = new Variant[] {
		};
		// The argument array is empty, so the release loop below does nothing.
		vtblCall(DISPID_purgeStream, params, ITelviroSAPIStream.IID);
  for(int i=0;i<params.length;i++) params[i].release();
		
		return;
	}

	public void cleanUp() throws ComJniException {
		final int DISPID_cleanUp = 40;
		Variant[] params = new Variant[] {
		};
		vtblCall(DISPID_cleanUp, params, ITelviroSAPIStream.IID);
  for(int i=0;i<params.length;i++) params[i].release();
		
		return;
	}

	public void restartStream() throws ComJniException {
		final int DISPID_restartStream = 44;
		Variant[] params = new Variant[] {
		};
		// Sends no arguments; only the slot number and ITelviroSAPIStream.IID reach vtblCall.
		vtblCall(DISPID_restartStream, params, ITelviroSAPIStream.IID);
  for(int i=0;i<params.length;i++) params[i].release();
		
		return;
	}

}
