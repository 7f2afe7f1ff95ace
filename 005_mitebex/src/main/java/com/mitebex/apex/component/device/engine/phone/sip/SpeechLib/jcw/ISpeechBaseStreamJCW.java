/*
 * Wraps a COM speech stream object for Java, turning each interface method into a vtblCall at a
 * fixed offset under ISpeechBaseStream.IID. Static factories build instances from a raw pointer or
 * an IUnknown, and the custom and file stream wrappers in this package extend the class through
 * its protected constructors. Every method runs the same sequence: pack the arguments into
 * Variants, make the call, read results from the Variants built with true, then release each
 * argument.
 */
package com.mitebex.apex.component.device.engine.phone.sip.SpeechLib.jcw;

import com.mitebex.apex.component.device.engine.phone.sip.SpeechLib.ISpeechAudioFormat;
import com.mitebex.apex.component.device.engine.phone.sip.SpeechLib.ISpeechBaseStream;
import com.inzoom.comjni.ComJniException;
import com.inzoom.comjni.IDispatch;
import com.inzoom.comjni.IUnknown;
import com.inzoom.comjni.NativeMemory;
import com.inzoom.comjni.Variant;
import com.inzoom.comjni.jcw.IDispatchJCW;
import com.inzoom.util.Guid;

public class ISpeechBaseStreamJCW extends IDispatchJCW implements ISpeechBaseStream, IDispatch
{
/**
    Wraps a COM pointer; returns null if the pointer is 0.
*/
public static ISpeechBaseStream getISpeechBaseStreamFromComPtr(int addr, boolean flag) 
throws ComJniException
{
    if (addr==0)
	return null;

    return new ISpeechBaseStreamJCW(addr, flag);
}

/**
    Wraps a COM pointer; returns null if the pointer is 0.
*/
public static ISpeechBaseStream getISpeechBaseStreamFromComPtr(int addr) 
throws ComJniException
{
    if (addr==0)
	return null;

    return new ISpeechBaseStreamJCW(addr);
}

/**
    Wraps an existing IUnknown; returns null if it is null.
*/
public static ISpeechBaseStream getISpeechBaseStreamFromUnknown(IUnknown other) 
throws ComJniException
{
    if (other==null)
	return null;

    return new ISpeechBaseStreamJCW(other);
}

/**
    Wraps a COM pointer; returns null if the pointer is 0.
*/
public static ISpeechBaseStream convertComPtrToISpeechBaseStream(int addr, boolean flag) 
throws ComJniException
{
    if (addr==0)
        return null;

    // Unlike getISpeechBaseStreamFromComPtr(addr, flag), this goes through the three-argument
    // constructor, which sets the interface id to ISpeechBaseStream.IID and forwards flag.
    return new ISpeechBaseStreamJCW(addr, true, flag);
}

/**
    The constructor is protected.  Use the static methods getISpeechBaseStreamFromComPtr or
    getISpeechBaseStreamFromUnknown instead.
*/
protected ISpeechBaseStreamJCW(int addr, boolean flag) 
throws ComJniException
{
    super(addr, flag);
}

/**
    The constructor is protected.  Use the static methods getISpeechBaseStreamFromComPtr or
    getISpeechBaseStreamFromUnknown instead.
*/
protected ISpeechBaseStreamJCW(int addr) 
throws ComJniException
{
    // Supplies ISpeechBaseStream.IID as the interface id, while the Guid overloads let a subclass
    // pass its own id instead.
    super(addr, ISpeechBaseStream.IID);
}

/**
    The constructor is protected.  Use the static methods getISpeechBaseStreamFromComPtr or
    getISpeechBaseStreamFromUnknown instead.
*/
protected ISpeechBaseStreamJCW(int addr, Guid guid) 
throws ComJniException
{
    super(addr, guid);
}

/**
    The constructor is protected.  Use the static methods getISpeechBaseStreamFromComPtr or
    getISpeechBaseStreamFromUnknown instead.
*/
protected ISpeechBaseStreamJCW(IUnknown unknown) 
throws ComJniException
{
    super(unknown, ISpeechBaseStream.IID);
}

/**
    The constructor is protected.  Use the static methods getISpeechBaseStreamFromComPtr or
    getISpeechBaseStreamFromUnknown instead.
*/
protected ISpeechBaseStreamJCW(IUnknown unknown, Guid guid) 
throws ComJniException
{
    super(unknown, guid);
}

/**
 * The interface id is fixed to ISpeechBaseStream.IID here, and only ptr and flag reach the
 * superclass.
 */
protected ISpeechBaseStreamJCW(int ptr, boolean isNewRef, boolean flag) 
throws ComJniException
{
    super(ptr, ISpeechBaseStream.IID, flag);
}

protected ISpeechBaseStreamJCW(int ptr, Guid iid, boolean flag) 
throws ComJniException
{
    super(ptr, iid, flag);
}

public ISpeechAudioFormat getFormat() 
throws ComJniException
{
  Variant p1 = new Variant((ISpeechAudioFormat)null, true);
  
  Variant args[] = { p1 };
  vtblCall(28, args, ISpeechBaseStream.IID);
  // The pointer is detached from the result slot before the loop releases it, and the factory
  // turns a pointer of 0 into null, so getFormat can return null.
  ISpeechAudioFormat ret = ISpeechAudioFormatJCW.getISpeechAudioFormatFromComPtr(args[0].detachUnknownPtr(), false);

  // The result has already been taken out above, so releasing every argument here leaves it
  // intact.
  for (int i=0; i<args.length; i++)
      args[i].release();
  
  return ret;
}

public void setRefFormat(ISpeechAudioFormat format) 
throws ComJniException
{
  Variant p1 = new Variant(format, false);
  
  Variant args[] = { p1 };
  // Only the format is sent and nothing is read back, because the single slot is built with false.
  vtblCall(32, args, ISpeechBaseStream.IID);
  

  for (int i=0; i<args.length; i++)
      args[i].release();
  
}

public int read(Variant[] buffer, int numberOfBytes) 
throws ComJniException
{
  // With a null buffer, an empty placeholder fills the data slot and nothing is copied back;
  // otherwise only buffer[0] is used, both in and out, so an empty non-null array throws
  // ArrayIndexOutOfBoundsException.
  Variant p1 = (buffer==null ? new Variant((NativeMemory)null, (short)12) : new Variant(buffer[0], true));
  Variant p2 = new Variant(numberOfBytes, (short)3, false);
  Variant p3 = new Variant(0, (short)3, true);
  
  Variant args[] = { p1, p2, p3 };
  vtblCall(36, args, ISpeechBaseStream.IID);
  if (buffer!=null)
    buffer[0] = args[0].getVariant();
  
  // The count returned is taken from the third slot that the call fills, not from numberOfBytes.
  int ret = args[2].getInt();

  for (int i=0; i<args.length; i++)
      args[i].release();
  
  return ret;
}

public int write(Variant buffer) 
throws ComJniException
{
  Variant p1 = createVTblVArg(buffer);
  Variant p2 = new Variant(0, (short)3, true);
  
  Variant args[] = { p1, p2 };
  vtblCall(40, args, ISpeechBaseStream.IID);
  
  // The int returned comes from the second slot, which starts at 0 and is filled by the call.
  int ret = args[1].getInt();

  for (int i=0; i<args.length; i++)
      args[i].release();
  
  return ret;
}

public Variant seek(Variant position) 
throws ComJniException
{
  Variant p2Var = new Variant();
  Variant p1 = createVTblVArg(position);
  // This overload sends 0 as the origin, which is the value the two-argument overload would send
  // if called with origin 0.
  Variant p2 = new Variant(0, (short)3, false);
  Variant p3 = new Variant(p2Var, true);
  
  Variant args[] = { p1, p2, p3 };
  vtblCall(44, args, ISpeechBaseStream.IID);
  
  // The new position comes back through the third slot, which wraps the empty p2Var.
  Variant ret = args[2].getVariant();

  for (int i=0; i<args.length; i++)
      args[i].release();
  
  return ret;
}

public Variant seek(Variant position, int origin) 
throws ComJniException
{
  Variant p2Var = new Variant();
  Variant p1 = createVTblVArg(position);
  Variant p2 = new Variant(origin, (short)3, false);
  Variant p3 = new Variant(p2Var, true);
  
  Variant args[] = { p1, p2, p3 };
  // Uses the same offset, 44, as the one-argument seek, so only the origin value differs between
  // the two overloads.
  vtblCall(44, args, ISpeechBaseStream.IID);
  
  Variant ret = args[2].getVariant();

  for (int i=0; i<args.length; i++)
      args[i].release();
  
  return ret;
}


}
