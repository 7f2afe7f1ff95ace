package com.mitebex.apex.component.device.engine.phone.sip.SpeechLib.jcw;

import com.mitebex.apex.component.device.engine.phone.sip.SpeechLib.ISpeechPhraseAlternate;
import com.mitebex.apex.component.device.engine.phone.sip.SpeechLib.ISpeechPhraseAlternates;
import com.inzoom.comjni.ComJniException;
import com.inzoom.comjni.IDispatch;
import com.inzoom.comjni.IUnknown;
import com.inzoom.comjni.Variant;
import com.inzoom.comjni.jcw.IDispatchJCW;
import com.inzoom.comjni.jcw.IUnknownJCW;
import com.inzoom.util.Guid;

/**
 * Java wrapper over the COM ISpeechPhraseAlternates collection. Calls go through vtable slots 28,
 * 32 and 36 with ISpeechPhraseAlternates.IID.
 */
public class ISpeechPhraseAlternatesJCW extends IDispatchJCW 
	implements ISpeechPhraseAlternates, IDispatch
{
	//
	// Cover method for wrapping existing IUnknown pointers in a JCW. It is required
	// that the caller release this interface pointer eventually, hence 'addRef'
	//
	public static ISpeechPhraseAlternates getISpeechPhraseAlternatesFromComPtr(int comPtr, boolean addRef)
    throws ComJniException
	{
		// A zero pointer gives null, not a wrapper.
		return comPtr == 0 ? null : new ISpeechPhraseAlternatesJCW(comPtr, addRef);
  }
	//
	// Cover method for wrapping existing IUnknown pointers in a JCW. In this instance,
	//	the caller is still responsible for releasing the interface.
	//
	public static ISpeechPhraseAlternates getISpeechPhraseAlternatesFromComPtr(int comPtr)
    throws ComJniException
	{
		return comPtr == 0 ? null : new ISpeechPhraseAlternatesJCW(comPtr);
  }
	//
	// Cover method for converting an existing com interface to a JCW.
	//
	public static ISpeechPhraseAlternates getISpeechPhraseAlternatesFromUnknown(IUnknown unknown)
    throws ComJniException
	{
		return unknown == null ? null : new ISpeechPhraseAlternatesJCW(unknown);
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
	public static ISpeechPhraseAlternates convertComPtrToISpeechPhraseAlternates(int comPtr, boolean addRef)
    throws ComJniException
	{
	  if (comPtr != 0) {
      ISpeechPhraseAlternatesJCW pthis = new ISpeechPhraseAlternatesJCW(comPtr, true, addRef);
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
	protected ISpeechPhraseAlternatesJCW(int comPtr, boolean addRef) throws ComJniException
	{
		super(comPtr, addRef);
	}
	protected ISpeechPhraseAlternatesJCW(int comPtr) throws ComJniException
	{
		super(comPtr,ISpeechPhraseAlternates.IID);
	}
	protected ISpeechPhraseAlternatesJCW(int comPtr, Guid riid) throws ComJniException
	{
		super(comPtr,riid);
	}
	protected ISpeechPhraseAlternatesJCW(IUnknown unknown) throws ComJniException
	{
		super(unknown, ISpeechPhraseAlternates.IID);
	}
	protected ISpeechPhraseAlternatesJCW(IUnknown unknown, Guid riid)
	    throws ComJniException
	{
		super(unknown,riid);
	}
	protected ISpeechPhraseAlternatesJCW(int comPtr, boolean owned, boolean addRef) throws ComJniException
	{
      // This always binds to ISpeechPhraseAlternates.IID and forwards addRef unchanged.
      super(comPtr, ISpeechPhraseAlternates.IID, addRef);
	}
	protected ISpeechPhraseAlternatesJCW(int comPtr, Guid riid, boolean addRef) throws ComJniException
	{
			super(comPtr,riid, addRef);
	}
	
	// Method Wrappers
	public
	int getCount() throws ComJniException
	{
		int result = 0;
		Variant[] args = new Variant[1];
		args[0] = new Variant(0,(short) 3,true);
		// Slots step by 4 in method order: count, item, then the enumerator. Keep them in step
		// with the interface.
		vtblCall(28,args, ISpeechPhraseAlternates.IID);
		result  =  args[0].getInt();			;
		for (int i=0;i<args.length;i++) args[i].release();
		return result;
	}
	public
	ISpeechPhraseAlternate item(int index) throws ComJniException
	{
	  Variant[] args = new Variant[2];
	  ISpeechPhraseAlternate result = (ISpeechPhraseAlternate)null;
	  // The index goes in by value (false) and unchanged. Nothing here checks it against getCount,
	  // so any value reaches the callee as given.
	  args[0] = new Variant(index,(short) 3,false);
		args[1] = new Variant(result,true);
		vtblCall(32,args, ISpeechPhraseAlternates.IID);
		 // The pointer is detached so the release loop leaves it alone, and it is wrapped without
		 // addRef so the wrapper owns the returned reference. No pointer means null.
		 result = ISpeechPhraseAlternateJCW.getISpeechPhraseAlternateFromComPtr(args[1].detachUnknownPtr(), false);;
		;
		for (int i=0;i<args.length;i++) args[i].release();
		return result;
	}
	public
	IUnknown get_NewEnum() throws ComJniException
	{
	  Variant[] args = new Variant[1];
	  IUnknown result = (IUnknown)null;
	  args[0] = new Variant(result,true);
		vtblCall(36,args, ISpeechPhraseAlternates.IID);
		// The enumerator comes back as a bare IUnknown and follows the same detach-and-adopt rule.
		// It is null when the call gives no pointer.
		result = IUnknownJCW.getIUnknownFromComPtr(args[0].detachUnknownPtr(), false);;
		;
		for (int i=0;i<args.length;i++) args[i].release();
		return result;
	}

}
