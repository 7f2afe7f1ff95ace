package com.mitebex.apex.component.device.engine.phone.sip.SpeechLib.jcw;

import com.mitebex.apex.component.device.engine.phone.sip.SpeechLib.ISpeechPhraseAlternate;
import com.mitebex.apex.component.device.engine.phone.sip.SpeechLib.ISpeechPhraseInfo;
import com.mitebex.apex.component.device.engine.phone.sip.SpeechLib.ISpeechRecoResult;
import com.inzoom.comjni.ComJniException;
import com.inzoom.comjni.IDispatch;
import com.inzoom.comjni.IUnknown;
import com.inzoom.comjni.Variant;
import com.inzoom.comjni.jcw.IDispatchJCW;
import com.inzoom.util.Guid;

/**
 * Java wrapper over the COM ISpeechPhraseAlternate interface. Every method calls a numbered vtable
 * slot and passes ISpeechPhraseAlternate.IID with the call.
 */
public class ISpeechPhraseAlternateJCW extends IDispatchJCW 
	implements ISpeechPhraseAlternate, IDispatch
{
	//
	// Cover method for wrapping existing IUnknown pointers in a JCW. It is required
	// that the caller release this interface pointer eventually, hence 'addRef'
	//
	public static ISpeechPhraseAlternate getISpeechPhraseAlternateFromComPtr(int comPtr, boolean addRef)
    throws ComJniException
  {
    // A zero pointer gives null rather than a wrapper, so callers must check for null.
    return comPtr == 0 ? null : new ISpeechPhraseAlternateJCW(comPtr, addRef);
  }
	//
	// Cover method for wrapping existing IUnknown pointers in a JCW. In this instance,
	//	the caller is still responsible for releasing the interface.
	//
	public static ISpeechPhraseAlternate getISpeechPhraseAlternateFromComPtr(int comPtr)
    throws ComJniException {
    return comPtr == 0 ? null : new ISpeechPhraseAlternateJCW(comPtr);
  }
	//
	// Cover method for converting an existing com interface to a JCW.
	//
	public static ISpeechPhraseAlternate getISpeechPhraseAlternateFromUnknown(IUnknown unknown)
    throws ComJniException
	{
		return unknown == null ? null : new ISpeechPhraseAlternateJCW(unknown);
  }
	/**
	 * Cover method for return values. Wraps the com pointer in a JCW bound to
	 *	this interface's IID, or returns null for a null pointer.
	 *
	 * @param comPtr			com pointer to wrap
	 * @param addRef			adjust the reference count of the input pointer
   *
   * @throws ComJniException
	 */
	public static ISpeechPhraseAlternate convertComPtrToISpeechPhraseAlternate(int comPtr, boolean addRef)
    throws ComJniException
	{
    if (comPtr != 0) {
      // This binds the wrapper to ISpeechPhraseAlternate.IID and forwards addRef unchanged.
      ISpeechPhraseAlternateJCW pthis = new ISpeechPhraseAlternateJCW(comPtr, true, addRef);
      {
        return pthis;
      }
    }
    else return null;		
  }
	//
	//	Constructors for use in creating or converting between COM and JCW forms.
	//	Each JCW keeps track of the com pointer for the object it is wrapping
	//
	protected ISpeechPhraseAlternateJCW(int comPtr, boolean addRef) throws ComJniException
	{
		// This overload passes no IID. The single-argument form binds to
		// ISpeechPhraseAlternate.IID.
		super(comPtr, addRef);
	}
	protected ISpeechPhraseAlternateJCW(int comPtr) throws ComJniException
	{
		super(comPtr,ISpeechPhraseAlternate.IID);
	}
	protected ISpeechPhraseAlternateJCW(int comPtr, Guid riid) throws ComJniException
	{
		super(comPtr,riid);
	}
	protected ISpeechPhraseAlternateJCW(IUnknown unknown) throws ComJniException
	{
		super(unknown, ISpeechPhraseAlternate.IID);
	}
	protected ISpeechPhraseAlternateJCW(IUnknown unknown, Guid riid)
	    throws ComJniException
	{
		super(unknown,riid);
	}
	protected ISpeechPhraseAlternateJCW(int comPtr, boolean owned, boolean addRef) throws ComJniException
	{
      super(comPtr, ISpeechPhraseAlternate.IID, addRef);
	}
	protected ISpeechPhraseAlternateJCW(int comPtr, Guid riid, boolean addRef) throws ComJniException
	{
		super(comPtr,riid, addRef);
	}
	
	// Method Wrappers
	public
	ISpeechRecoResult getRecoResult() throws ComJniException
	{
		Variant[] args = new Variant[1];
    ISpeechRecoResult result = (ISpeechRecoResult)null;
		// The static type of the null picks the interface form of Variant. The true flag makes it
		// a by-reference slot that the call fills.
		args[0] = new Variant(result,true);
		// Slot numbers rise by 4 in method order, from 28 here to 44 for commit. Inserting or
		// reordering a method means renumbering every slot after it.
		vtblCall(28,args, ISpeechPhraseAlternate.IID);
		 // The pointer is detached before the release loop so that loop does not drop it. addRef
		 // is false because the new wrapper takes over the reference the call handed out. A zero
		 // pointer returns null.
		 result = ISpeechRecoResultJCW.getISpeechRecoResultFromComPtr(args[0].detachUnknownPtr(), false);;
		;
		for (int i=0;i<args.length;i++) args[i].release();
		return result;
	}
	public
	int getStartElementInResult() throws ComJniException
	{
		int result = 0;
		Variant[] args = new Variant[1];
		// The by-reference int slot starts at 0, and its type code must match the getInt read
		// below. The read must come before the release loop.
		args[0] = new Variant(0,(short) 3,true);
		vtblCall(32,args, ISpeechPhraseAlternate.IID);
		result  =  args[0].getInt();			;
		for (int i=0;i<args.length;i++) args[i].release();
		return result;
	}
	public
	int getNumberOfElementsInResult() throws ComJniException
	{
		int result = 0;
		Variant[] args = new Variant[1];
		args[0] = new Variant(0,(short) 3,true);
		vtblCall(36,args, ISpeechPhraseAlternate.IID);
		result  =  args[0].getInt();			;
		for (int i=0;i<args.length;i++) args[i].release();
		return result;
	}
	public
	ISpeechPhraseInfo getPhraseInfo() throws ComJniException
	{
		Variant[] args = new Variant[1];
	  ISpeechPhraseInfo result = (ISpeechPhraseInfo)null;
	  args[0] = new Variant(result,true);
		vtblCall(40,args, ISpeechPhraseAlternate.IID);
		 result = ISpeechPhraseInfoJCW.getISpeechPhraseInfoFromComPtr(args[0].detachUnknownPtr(), false);;
		;
		for (int i=0;i<args.length;i++) args[i].release();
		return result;
	}
	public
	void commit() throws ComJniException
	{
		Variant[] args = new Variant[0];
		// There are no arguments, so the release loop below does nothing.
		vtblCall(44,args, ISpeechPhraseAlternate.IID);
		for (int i=0;i<args.length;i++) args[i].release();
		return;
	}
	
}
