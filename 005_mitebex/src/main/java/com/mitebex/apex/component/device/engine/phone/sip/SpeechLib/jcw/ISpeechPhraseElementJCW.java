/*
 * Wraps a native COM phrase-element interface pointer in a Java object and exposes its properties
 * as typed getters. Static factories turn a raw pointer or an existing IUnknown into a wrapper,
 * returning null for a zero pointer or null input, and leave pointer storage and reference
 * counting to the IDispatchJCW base. Each getter follows the same path. It builds one by-reference
 * Variant slot, invokes the native method at a fixed vtable offset under this interface's IID,
 * copies the value out of the slot, then releases the slot.
 */
package com.mitebex.apex.component.device.engine.phone.sip.SpeechLib.jcw;

import com.mitebex.apex.component.device.engine.phone.sip.SpeechLib.ISpeechPhraseElement;
import com.inzoom.comjni.ComJniException;
import com.inzoom.comjni.IDispatch;
import com.inzoom.comjni.IUnknown;
import com.inzoom.comjni.Variant;
import com.inzoom.comjni.jcw.IDispatchJCW;
import com.inzoom.util.Guid;

public class ISpeechPhraseElementJCW extends IDispatchJCW 
	implements ISpeechPhraseElement, IDispatch
{
	//
	// Cover method for wrapping existing IUnknown pointers in a JCW. It is required
	// that the caller release this interface pointer eventually, hence 'addRef'
	//
	public static ISpeechPhraseElement getISpeechPhraseElementFromComPtr(int comPtr, boolean addRef)
    throws ComJniException
	{
    // A zero pointer means there is no object, so null is returned instead of a wrapper around an
    // address that cannot be called.
    return comPtr == 0 ? null : new ISpeechPhraseElementJCW(comPtr, addRef);
  }
	//
	// Cover method for wrapping existing IUnknown pointers in a JCW. In this instance,
	//	the caller is still responsible for releasing the interface.
	//
	public static ISpeechPhraseElement getISpeechPhraseElementFromComPtr(int comPtr)
    throws ComJniException
	{
		return comPtr == 0 ? null : new ISpeechPhraseElementJCW(comPtr);
  }
	//
	// Cover method for converting an existing com interface to a JCW.
	//
	public static ISpeechPhraseElement getISpeechPhraseElementFromUnknown(IUnknown unknown)
    throws ComJniException
	{
	  return unknown == null ? null : new ISpeechPhraseElementJCW(unknown);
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
	public static ISpeechPhraseElement convertComPtrToISpeechPhraseElement(int comPtr, boolean addRef)
    throws ComJniException
	{
	  if (comPtr != 0) {
      // Uses the three-argument constructor, so the wrapper is bound to this interface's IID while
      // the caller still decides through addRef whether the reference count is raised.
      ISpeechPhraseElementJCW pthis = new ISpeechPhraseElementJCW(comPtr, true, addRef);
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
	protected ISpeechPhraseElementJCW(int comPtr, boolean addRef) throws ComJniException
	{
		// Unlike the other constructors, this one passes no IID and leaves the interface choice to
		// the base class.
		super(comPtr, addRef);
	}
	protected ISpeechPhraseElementJCW(int comPtr) throws ComJniException
	{
		// Binds the pointer to this interface's IID, the same IID every getter below passes to
		// vtblCall.
		super(comPtr,ISpeechPhraseElement.IID);
	}
	protected ISpeechPhraseElementJCW(int comPtr, Guid riid) throws ComJniException
	{
		super(comPtr,riid);
	}
	protected ISpeechPhraseElementJCW(IUnknown unknown) throws ComJniException
	{
		// Takes the interface from an existing wrapper object instead of a raw address, and still
		// binds it to this interface's IID.
		super(unknown, ISpeechPhraseElement.IID);
	}
	protected ISpeechPhraseElementJCW(IUnknown unknown, Guid riid)
	    throws ComJniException
	{
		super(unknown,riid);
	}
	protected ISpeechPhraseElementJCW(int comPtr, boolean owned, boolean addRef) throws ComJniException
	{
      super(comPtr, ISpeechPhraseElement.IID, addRef);
	}
	protected ISpeechPhraseElementJCW(int comPtr, Guid riid, boolean addRef) throws ComJniException
	{
		super(comPtr,riid, addRef);
	}
	
	// Method Wrappers
	public
	int getAudioTimeOffset() throws ComJniException
	{
		int result = 0;
		Variant[] args = new Variant[1];
		// The slot starts with a zero placeholder and the by-reference flag set, so the native
		// call writes the property value into it instead of reading an input.
		args[0] = new Variant(0,(short) 3,true);
		// The offset selects which native method runs. The getters here use distinct offsets from
		// 28 to 76 in steps of 4, so changing one calls a different native method.
		vtblCall(28,args, ISpeechPhraseElement.IID);
		result  =  args[0].getInt();			;
		// Runs only after the value has been copied into result, so the returned int stays valid
		// once every argument Variant is released.
		for (int i=0;i<args.length;i++) args[i].release();
		return result;
	}
	public
	int getAudioSizeTime() throws ComJniException
	{
		int result = 0;
		Variant[] args = new Variant[1];
		args[0] = new Variant(0,(short) 3,true);
		vtblCall(32,args, ISpeechPhraseElement.IID);
		result  =  args[0].getInt();			;
		for (int i=0;i<args.length;i++) args[i].release();
		return result;
	}
	public
	int getAudioStreamOffset() throws ComJniException
	{
		int result = 0;
		Variant[] args = new Variant[1];
		args[0] = new Variant(0,(short) 3,true);
		vtblCall(36,args, ISpeechPhraseElement.IID);
		result  =  args[0].getInt();			;
		for (int i=0;i<args.length;i++) args[i].release();
		return result;
	}
	public
	int getAudioSizeBytes() throws ComJniException
	{
		int result = 0;
		Variant[] args = new Variant[1];
		args[0] = new Variant(0,(short) 3,true);
		vtblCall(40,args, ISpeechPhraseElement.IID);
		result  =  args[0].getInt();			;
		for (int i=0;i<args.length;i++) args[i].release();
		return result;
	}
	public
	int getRetainedStreamOffset() throws ComJniException
	{
		int result = 0;
		Variant[] args = new Variant[1];
		args[0] = new Variant(0,(short) 3,true);
		vtblCall(44,args, ISpeechPhraseElement.IID);
		result  =  args[0].getInt();			;
		for (int i=0;i<args.length;i++) args[i].release();
		return result;
	}
	public
	int getRetainedSizeBytes() throws ComJniException
	{
		int result = 0;
		Variant[] args = new Variant[1];
		args[0] = new Variant(0,(short) 3,true);
		vtblCall(48,args, ISpeechPhraseElement.IID);
		result  =  args[0].getInt();			;
		for (int i=0;i<args.length;i++) args[i].release();
		return result;
	}
	public
	String getDisplayText() throws ComJniException
	{
	  String result = (String)null;
		Variant[] args = new Variant[1];
		// The string slot starts as null with a different type code from the int getters, so
		// getString reads text back from the slot instead of a number.
		args[0] = new Variant(result,(short) 8,true);
		vtblCall(52,args, ISpeechPhraseElement.IID);
		result  =  args[0].getString();			;
		for (int i=0;i<args.length;i++) args[i].release();
		return result;
	}
	public
	String getLexicalForm() throws ComJniException
	{
	  String result = (String)null;
		Variant[] args = new Variant[1];
		args[0] = new Variant(result,(short) 8,true);
		vtblCall(56,args, ISpeechPhraseElement.IID);
		result  =  args[0].getString();			;
		for (int i=0;i<args.length;i++) args[i].release();
		return result;
	}
	public
	Variant getPronunciation() throws ComJniException
	{
	  // This empty Variant only supplies the slot's starting content. The method returns the
	  // Variant read back from the slot after the call, not this object.
	  Variant result = new Variant();
		Variant[] args = new Variant[1];
		args[0] = new Variant(result, true);
		vtblCall(60,args, ISpeechPhraseElement.IID);
		result  =  args[0].getVariant();			;
		for (int i=0;i<args.length;i++) args[i].release();
		return result;
	}
	public
	int getDisplayAttributes() throws ComJniException
	{
		int result = 0;
		Variant[] args = new Variant[1];
		args[0] = new Variant(0,(short) 3,true);
		vtblCall(64,args, ISpeechPhraseElement.IID);
		// Same slot setup as the earlier int getters, but the value is read back through toInt
		// instead of getInt.
		result  =  args[0].toInt();;
		for (int i=0;i<args.length;i++) args[i].release();
		return result;
	}
	public
	int getRequiredConfidence() throws ComJniException
	{
	  int result = 0;
		Variant[] args = new Variant[1];
		args[0] = new Variant(0,(short) 3,true);
		vtblCall(68,args, ISpeechPhraseElement.IID);
		result  =  args[0].toInt();;
		for (int i=0;i<args.length;i++) args[i].release();
		return result;
	}
	public
	int getActualConfidence() throws ComJniException
	{
	  int result = 0;
		Variant[] args = new Variant[1];
		args[0] = new Variant(0,(short) 3,true);
		vtblCall(72,args, ISpeechPhraseElement.IID);
		result  =  args[0].toInt();;
		for (int i=0;i<args.length;i++) args[i].release();
		return result;
	}
	public
	float getEngineConfidence() throws ComJniException
	{
		float result = 0f;
		Variant[] args = new Variant[1];
		// The float literal selects the float constructor, so the slot carries a float and
		// getFloat reads it back after the call.
		args[0] = new Variant(0.0f,true);
		vtblCall(76,args, ISpeechPhraseElement.IID);
		result  =  args[0].getFloat();			;
		for (int i=0;i<args.length;i++) args[i].release();
		return result;
	}

}
