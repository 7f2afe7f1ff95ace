package com.mitebex.apex.component.device.engine.phone.sip.SpeechLib.jcw;

import com.mitebex.apex.component.device.engine.phone.sip.SpeechLib.ISpeechPhraseElement;
import com.mitebex.apex.component.device.engine.phone.sip.SpeechLib.ISpeechPhraseElements;
import com.inzoom.comjni.ComJniException;
import com.inzoom.comjni.IDispatch;
import com.inzoom.comjni.IUnknown;
import com.inzoom.comjni.Variant;
import com.inzoom.comjni.jcw.IDispatchJCW;
import com.inzoom.comjni.jcw.IUnknownJCW;
import com.inzoom.util.Guid;

/**
 * Java wrapper over the COM ISpeechPhraseElements collection. Its calls use slots 28, 32 and 36
 * with ISpeechPhraseElements.IID.
 */
public class ISpeechPhraseElementsJCW extends IDispatchJCW 
	implements ISpeechPhraseElements, IDispatch
{
	//
	// Cover method for wrapping existing IUnknown pointers in a JCW. It is required
	// that the caller release this interface pointer eventually, hence 'addRef'
	//
	public static ISpeechPhraseElements getISpeechPhraseElementsFromComPtr(int comPtr, boolean addRef)
    throws ComJniException
	{
    // A zero pointer gives null, not a wrapper.
    return comPtr == 0 ? null : new ISpeechPhraseElementsJCW(comPtr, addRef);
  }
	//
	// Cover method for wrapping existing IUnknown pointers in a JCW. In this instance,
	//	the caller is still responsible for releasing the interface.
	//
	public static ISpeechPhraseElements getISpeechPhraseElementsFromComPtr(int comPtr)
    throws ComJniException
	{
		return comPtr == 0 ? null : new ISpeechPhraseElementsJCW(comPtr);
  }
	//
	// Cover method for converting an existing com interface to a JCW.
	//
	public static ISpeechPhraseElements getISpeechPhraseElementsFromUnknown(IUnknown unknown)
    throws ComJniException  {
    return unknown == null ? null : new ISpeechPhraseElementsJCW(unknown);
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
	public static ISpeechPhraseElements convertComPtrToISpeechPhraseElements(int comPtr, boolean addRef)
    throws ComJniException
	{
    if (comPtr != 0) {
      ISpeechPhraseElementsJCW pthis = new ISpeechPhraseElementsJCW(comPtr, true, addRef);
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
	protected ISpeechPhraseElementsJCW(int comPtr, boolean addRef) throws ComJniException
	{
		super(comPtr, addRef);
	}
	protected ISpeechPhraseElementsJCW(int comPtr) throws ComJniException
	{
		super(comPtr,ISpeechPhraseElements.IID);
	}
	protected ISpeechPhraseElementsJCW(int comPtr, Guid riid) throws ComJniException
	{
		super(comPtr,riid);
	}
	protected ISpeechPhraseElementsJCW(IUnknown unknown) throws ComJniException
	{
		super(unknown, ISpeechPhraseElements.IID);
	}
	protected ISpeechPhraseElementsJCW(IUnknown unknown, Guid riid)
	    throws ComJniException
	{
		super(unknown,riid);
	}
	protected ISpeechPhraseElementsJCW(int comPtr, boolean owned, boolean addRef) throws ComJniException
	{
      // This always binds to ISpeechPhraseElements.IID and forwards addRef.
      super(comPtr, ISpeechPhraseElements.IID, addRef);

	}
	protected ISpeechPhraseElementsJCW(int comPtr, Guid riid, boolean addRef) throws ComJniException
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
		// Slots go count, item, enumerator, 4 apart, and must follow the interface's method order.
		vtblCall(28,args, ISpeechPhraseElements.IID);
		result  =  args[0].getInt();			;
		for (int i=0;i<args.length;i++) args[i].release();
		return result;
	}
	public
	ISpeechPhraseElement item(int index) throws ComJniException
	{
	  Variant[] args = new Variant[2];
	  ISpeechPhraseElement result = (ISpeechPhraseElement)null;
	  // The index is passed by value as given, with no range check against getCount here.
	  args[0] = new Variant(index,(short) 3,false);
		args[1] = new Variant(result,true);
		vtblCall(32,args, ISpeechPhraseElements.IID);
		 // The pointer is detached before the release loop and adopted without addRef, so the
		 // returned element wrapper holds the only reference. Zero returns null.
		 result = ISpeechPhraseElementJCW.getISpeechPhraseElementFromComPtr(args[1].detachUnknownPtr(), false);;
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
		vtblCall(36,args, ISpeechPhraseElements.IID);
		// The enumerator is wrapped as a bare IUnknown under the same ownership rule, and is null
		// when no pointer comes back.
		result = IUnknownJCW.getIUnknownFromComPtr(args[0].detachUnknownPtr(), false);;
		;
		for (int i=0;i<args.length;i++) args[i].release();
		return result;
	}

}
