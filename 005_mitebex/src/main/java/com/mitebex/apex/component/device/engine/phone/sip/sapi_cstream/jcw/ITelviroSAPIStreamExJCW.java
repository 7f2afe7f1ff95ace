/*
 * Implements ITelviroSAPIStreamEx by turning each Java call into a vtblCall on the wrapped COM
 * pointer, with the arguments packed as Variant values. Static factories and protected
 * constructors adopt a raw pointer or an IUnknown, and use ITelviroSAPIStreamEx.IID as the
 * interface identifier when none is given. Each method builds its Variant array, makes the call,
 * copies any by-reference output back into Java and then releases every Variant.
 */
package com.mitebex.apex.component.device.engine.phone.sip.sapi_cstream.jcw;

import com.mitebex.apex.component.device.engine.phone.sip.sapi_cstream.ITelviroSAPIStreamEx;
import com.inzoom.comjni.ComJniException;
import com.inzoom.comjni.IUnknown;
import com.inzoom.comjni.Variant;
import com.inzoom.comjni.jcw.IUnknownJCW;
import com.inzoom.util.Guid;

public class ITelviroSAPIStreamExJCW extends IUnknownJCW implements IUnknown, ITelviroSAPIStreamEx {
	/**
	 * Returns null for a zero pointer; otherwise it wraps the pointer with the caller's
	 * takeOwnership choice.
	 */
	public static ITelviroSAPIStreamEx getITelviroSAPIStreamExFromComPtr(int comPtr, boolean takeOwnership) throws ComJniException {
		return comPtr == 0 ? null : new ITelviroSAPIStreamExJCW(comPtr, takeOwnership);
	}

	public static ITelviroSAPIStreamEx getITelviroSAPIStreamExFromComPtr(int comPtr) throws ComJniException {
		return comPtr == 0 ? null : new ITelviroSAPIStreamExJCW(comPtr);
	}

	/**
	 * A null IUnknown gives null; otherwise the wrapper asks for ITelviroSAPIStreamEx.IID through
	 * the IUnknown constructor.
	 */
	public static ITelviroSAPIStreamEx getITelviroSAPIStreamExFromUnknown(IUnknown unknown) throws ComJniException {
		return unknown == null ? null : new ITelviroSAPIStreamExJCW(unknown);
	}

	public static ITelviroSAPIStreamEx convertComPtrToITelviroSAPIStreamEx(int comPtr, boolean addRef) throws ComJniException {
		return comPtr == 0 ? null : new ITelviroSAPIStreamExJCW(comPtr, true, addRef);
	}

	protected ITelviroSAPIStreamExJCW(int comPtr, boolean takeOwnership) throws ComJniException {
		super(comPtr, takeOwnership);
	}

	protected ITelviroSAPIStreamExJCW(int comPtr) throws ComJniException {
		super(comPtr, ITelviroSAPIStreamEx.IID);
	}

	protected ITelviroSAPIStreamExJCW(int comPtr, Guid iid) throws ComJniException {
		super(comPtr, iid);
	}

	protected ITelviroSAPIStreamExJCW(IUnknown unknown) throws ComJniException {
		super(unknown, ITelviroSAPIStreamEx.IID);
	}

	protected ITelviroSAPIStreamExJCW(IUnknown unknown, Guid iid) throws ComJniException {
		super(unknown, iid);
	}

	protected ITelviroSAPIStreamExJCW(int comPtr, boolean takeOwnership, boolean addRef) throws ComJniException {
		super(comPtr, ITelviroSAPIStreamEx.IID, addRef);
	}

	protected ITelviroSAPIStreamExJCW(int comPtr, Guid iid, boolean addRef) throws ComJniException {
		super(comPtr, iid, addRef);
	}

	public void addAudioData(byte[] s, int len, int bytes_per_sample) throws ComJniException {
		// Slot numbers in this class run 12, 16, 20, 24, 28 in declaration order, which is not the
		// same as the 28 to 44 used by ITelviroSAPIStreamJCW for the same methods.
		final int DISPID_addAudioData = 12;
		// a single byte goes by reference, anything else as a C-style array of VT_UI1
		Variant[] params = new Variant[] {
			(s == null || s.length != 1) ? Variant.wrapCStyleArray(s, (short)17) : new Variant(s[0], (short)17, true/*fIsByRef*/),
			new Variant(len, (short)19, false/*fIsByRef*/),
			new Variant(bytes_per_sample, (short)19, false/*fIsByRef*/) 
		};
		// len and bytes_per_sample go by value as VT_UI4 (type code 19), while the byte data uses
		// type code 17, VT_UI1.
		vtblCall(DISPID_addAudioData, params, ITelviroSAPIStreamEx.IID);
		// The callee may write into the buffer, so its values are copied back into s. For a
		// 320-byte array the whole C-style array is read back; for a one-byte array only s[0] is
		// replaced from the by-reference Variant.
		if (s == null || s.length != 1)
			params[0].getCStyleArrayValues(s);
		else
			s[0] = params[0].getByte();
  // Frees each Variant only after its output has been copied back into s.
  for(int i=0;i<params.length;i++) params[i].release();
		
		return;
	}

	public void set16BitsFormat(int flag) throws ComJniException {
		final int DISPID_set16BitsFormat = 16;
		Variant[] params = new Variant[] {
			new Variant(flag, (short)19, false/*fIsByRef*/) 
		};
		// flag goes by value as VT_UI4, so there is nothing to read back before release.
		vtblCall(DISPID_set16BitsFormat, params, ITelviroSAPIStreamEx.IID);
  for(int i=0;i<params.length;i++) params[i].release();
		
		return;
	}

	public void purgeStream() throws ComJniException {
		final int DISPID_purgeStream = 20;
		Variant[] params = new Variant[] {
		};
		// The argument array is empty, so the release loop below does nothing.
		vtblCall(DISPID_purgeStream, params, ITelviroSAPIStreamEx.IID);
  for(int i=0;i<params.length;i++) params[i].release();
		
		return;
	}

	public void cleanUp() throws ComJniException {
		final int DISPID_cleanUp = 24;
		Variant[] params = new Variant[] {
		};
		// No arguments here either; only the slot and the interface identifier are sent.
		vtblCall(DISPID_cleanUp, params, ITelviroSAPIStreamEx.IID);
  for(int i=0;i<params.length;i++) params[i].release();
		
		return;
	}

	public void restartStream() throws ComJniException {
		final int DISPID_restartStream = 28;
		Variant[] params = new Variant[] {
		};
		vtblCall(DISPID_restartStream, params, ITelviroSAPIStreamEx.IID);
  for(int i=0;i<params.length;i++) params[i].release();
		
		return;
	}

}
