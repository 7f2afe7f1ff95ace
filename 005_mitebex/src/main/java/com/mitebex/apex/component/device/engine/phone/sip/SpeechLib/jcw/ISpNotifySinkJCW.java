/*
 * Lets Java code signal a native COM notify sink through its ISpNotifySink interface. notify_
 * makes a single call with no arguments to vtblCall slot 12. The static factories return null for
 * a zero pointer or a null IUnknown, and otherwise bind the pointer to ISpNotifySink.IID.
 */
package com.mitebex.apex.component.device.engine.phone.sip.SpeechLib.jcw;

import com.mitebex.apex.component.device.engine.phone.sip.SpeechLib.ISpNotifySink;
import com.inzoom.comjni.ComJniException;
import com.inzoom.comjni.IUnknown;
import com.inzoom.comjni.Variant;
import com.inzoom.comjni.jcw.IUnknownJCW;
import com.inzoom.util.Guid;

public class ISpNotifySinkJCW extends IUnknownJCW implements ISpNotifySink, IUnknown {
    public static ISpNotifySink getISpNotifySinkFromComPtr(int comPtr, boolean addRef) throws ComJniException {
	if (comPtr == 0) return null;
	return new ISpNotifySinkJCW(comPtr, addRef);
    }
    
    public static ISpNotifySink getISpNotifySinkFromComPtr(int comPtr) throws ComJniException {
	if (comPtr == 0) return null;
	return new ISpNotifySinkJCW(comPtr);
    }
    
    public static ISpNotifySink getISpNotifySinkFromUnknown(IUnknown unk) throws ComJniException {
	if (unk == null) return null;
	return new ISpNotifySinkJCW(unk);
    }
    
    /**
     * The addRef argument of true is not forwarded here; the base constructor receives only the
     * IID and takeOwnership.
     */
    public static ISpNotifySink convertComPtrToISpNotifySink(int comPtr, boolean takeOwnership) throws ComJniException {
	if (comPtr == 0) return null;
	return new ISpNotifySinkJCW(comPtr, true, takeOwnership);
    }
    
    /**
     * Only this constructor passes addRef to the base, and it supplies no interface ID.
     */
    protected ISpNotifySinkJCW(int comPtr, boolean addRef) throws ComJniException {
	super(comPtr, addRef);
    }
    
    protected ISpNotifySinkJCW(int comPtr) throws ComJniException {
	super(comPtr, ISpNotifySink.IID);
    }
    
    protected ISpNotifySinkJCW(int comPtr, Guid interfaceID) throws ComJniException {
	super(comPtr, interfaceID);
    }
    
    protected ISpNotifySinkJCW(IUnknown unk) throws ComJniException {
	super(unk, ISpNotifySink.IID);
    }
    
    protected ISpNotifySinkJCW(IUnknown unk, Guid interfaceID) throws ComJniException {
	super(unk, interfaceID);
    }
    
    protected ISpNotifySinkJCW(int comPtr, boolean addRef, boolean takeOwnership) throws ComJniException {
	super(comPtr, ISpNotifySink.IID, takeOwnership);
    }
    
    protected ISpNotifySinkJCW(int comPtr, Guid interfaceID, boolean takeOwnership) throws ComJniException {
	super(comPtr, interfaceID, takeOwnership);
    }
    
    /**
     * The args array is empty, so nothing is packed, read back or released; the method only calls
     * slot 12 under ISpNotifySink.IID, and any ComJniException from that call reaches the caller.
     */
    public void notify_() throws ComJniException {
	Variant[] args = new Variant[] {
	};
	vtblCall(12, args, ISpNotifySink.IID);
	for (int i = 0; i < args.length; ++i) args[i].release();
    }
}
