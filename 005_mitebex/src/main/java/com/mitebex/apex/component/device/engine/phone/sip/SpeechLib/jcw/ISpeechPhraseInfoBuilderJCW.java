package com.mitebex.apex.component.device.engine.phone.sip.SpeechLib.jcw;

import com.mitebex.apex.component.device.engine.phone.sip.SpeechLib.ISpeechPhraseInfo;
import com.mitebex.apex.component.device.engine.phone.sip.SpeechLib.ISpeechPhraseInfoBuilder;
import com.inzoom.comjni.ComJniException;
import com.inzoom.comjni.IDispatch;
import com.inzoom.comjni.IUnknown;
import com.inzoom.comjni.NativeMemory;
import com.inzoom.comjni.Variant;
import com.inzoom.comjni.jcw.IDispatchJCW;
import com.inzoom.util.Guid;

/**
 * Java wrapper over the COM ISpeechPhraseInfoBuilder interface. Its single method uses vtable slot
 * 28 with ISpeechPhraseInfoBuilder.IID.
 */
public class ISpeechPhraseInfoBuilderJCW extends IDispatchJCW 
	implements ISpeechPhraseInfoBuilder, IDispatch
{
	//
	// Cover method for wrapping existing IUnknown pointers in a JCW. It is required
	// that the caller release this interface pointer eventually, hence 'addRef'
	//
	public static ISpeechPhraseInfoBuilder getISpeechPhraseInfoBuilderFromComPtr(int comPtr, boolean addRef)
    throws ComJniException
	{
    // A zero pointer gives null, so callers must check for null.
    return comPtr == 0 ? null : new ISpeechPhraseInfoBuilderJCW(comPtr, addRef);
  }
	//
	// Cover method for wrapping existing IUnknown pointers in a JCW. In this instance,
	//	the caller is still responsible for releasing the interface.
	//
	public static ISpeechPhraseInfoBuilder getISpeechPhraseInfoBuilderFromComPtr(int comPtr)
    throws ComJniException
	{
		return comPtr == 0 ? null : new ISpeechPhraseInfoBuilderJCW(comPtr);
  }
	//
	// Cover method for converting an existing com interface to a JCW.
	//
	public static ISpeechPhraseInfoBuilder getISpeechPhraseInfoBuilderFromUnknown(IUnknown unknown)
    throws ComJniException
	{
		return unknown == null ? null : new ISpeechPhraseInfoBuilderJCW(unknown);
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
	public static ISpeechPhraseInfoBuilder convertComPtrToISpeechPhraseInfoBuilder(int comPtr, boolean addRef)
    throws ComJniException
	{
	  if (comPtr != 0) {
      ISpeechPhraseInfoBuilderJCW pthis = new ISpeechPhraseInfoBuilderJCW(comPtr, true, addRef);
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
	protected ISpeechPhraseInfoBuilderJCW(int comPtr, boolean addRef) throws ComJniException
	{
		super(comPtr, addRef);
	}
	protected ISpeechPhraseInfoBuilderJCW(int comPtr) throws ComJniException
	{
		super(comPtr,ISpeechPhraseInfoBuilder.IID);
	}
	protected ISpeechPhraseInfoBuilderJCW(int comPtr, Guid riid) throws ComJniException
	{
		super(comPtr,riid);
	}
	protected ISpeechPhraseInfoBuilderJCW(IUnknown unknown) throws ComJniException
	{
		super(unknown, ISpeechPhraseInfoBuilder.IID);
	}
	protected ISpeechPhraseInfoBuilderJCW(IUnknown unknown, Guid riid)
	    throws ComJniException
	{
		super(unknown,riid);
	}
	protected ISpeechPhraseInfoBuilderJCW(int comPtr, boolean owned, boolean addRef) throws ComJniException
	{
      // This always binds to ISpeechPhraseInfoBuilder.IID and forwards addRef unchanged.
      super(comPtr, ISpeechPhraseInfoBuilder.IID, addRef);

	}
	protected ISpeechPhraseInfoBuilderJCW(int comPtr, Guid riid, boolean addRef) throws ComJniException
	{
		super(comPtr,riid, addRef);
	}
	
	// Method Wrappers
	public
	ISpeechPhraseInfo restorePhraseFromMemory(Variant[] phraseInMemory)	throws ComJniException
	{
		// A null phraseInMemory sends an empty native-memory Variant instead. Otherwise only
		// element 0 is used, so a non-null array of length zero throws
		// ArrayIndexOutOfBoundsException.
		Variant[] args = new Variant[2];
	  ISpeechPhraseInfo result = (ISpeechPhraseInfo)null;	  
	  // in/out argument: passed by reference and written back to the caller's array
	  args[0] = (phraseInMemory==null) ? new Variant((NativeMemory)null,(short) 12) : new Variant(phraseInMemory[0],true);
		args[1] = new Variant(result,true);
		vtblCall(28,args, ISpeechPhraseInfoBuilder.IID);
		// The write-back must happen before the release loop, and only when an array was given.
		// Element 0 is replaced by whatever the call left in the slot.
		if (phraseInMemory!=null) phraseInMemory[0] = args[0].getVariant();
		 // The phrase pointer is detached so the release loop does not drop it, and it is wrapped
		 // without addRef so the wrapper owns it. No pointer means null.
		 result = ISpeechPhraseInfoJCW.getISpeechPhraseInfoFromComPtr(args[1].detachUnknownPtr(), false);;
		for (int i=0;i<args.length;i++) args[i].release();
		return result;
	}

}
