package com.mitebex.apex.component.device.engine.phone.sip.SpeechLib.jcw;

import com.mitebex.apex.component.device.engine.phone.sip.SpeechLib.ISpeechCustomStream;
import com.inzoom.comjni.ComJniException;
import com.inzoom.comjni.IUnknown;
import com.inzoom.comjni.Variant;
import com.inzoom.comjni.jcw.IUnknownJCW;
import com.inzoom.util.Guid;

/**
 * This class extends the base stream wrapper, so its own slots start at 48, one past the base's
 * last slot at 44. Base methods called on this wrapper still pass ISpeechBaseStream.IID.
 */
public class ISpeechCustomStreamJCW extends ISpeechBaseStreamJCW implements ISpeechCustomStream
{
/**
    Wraps a COM pointer; returns null if the pointer is 0.
*/
public static ISpeechCustomStream getISpeechCustomStreamFromComPtr(int addr, boolean flag) 
throws ComJniException
{
    if (addr==0)
	return null;

    return new ISpeechCustomStreamJCW(addr, flag);
}

/**
    Wraps a COM pointer; returns null if the pointer is 0.
*/
public static ISpeechCustomStream getISpeechCustomStreamFromComPtr(int addr) 
throws ComJniException
{
    if (addr==0)
	return null;

    return new ISpeechCustomStreamJCW(addr);
}

/**
    Wraps an existing IUnknown; returns null if it is null.
*/
public static ISpeechCustomStream getISpeechCustomStreamFromUnknown(IUnknown other) 
throws ComJniException
{
    if (other==null)
	return null;

    return new ISpeechCustomStreamJCW(other);
}

/**
    Wraps a COM pointer; returns null if the pointer is 0.
*/
public static ISpeechCustomStream convertComPtrToISpeechCustomStream(int addr, boolean flag) 
throws ComJniException
{
    if (addr==0)
        return null;

    return new ISpeechCustomStreamJCW(addr, true, flag);
}

/**
    The constructor is protected.  Use the static methods getISpeechCustomStreamFromComPtr or
    getISpeechCustomStreamFromUnknown instead.
*/
protected ISpeechCustomStreamJCW(int addr, boolean flag) 
throws ComJniException
{
    super(addr, flag);
}

/**
    The constructor is protected.  Use the static methods getISpeechCustomStreamFromComPtr or
    getISpeechCustomStreamFromUnknown instead.
*/
protected ISpeechCustomStreamJCW(int addr) 
throws ComJniException
{
    super(addr, ISpeechCustomStream.IID);
}

/**
    The constructor is protected.  Use the static methods getISpeechCustomStreamFromComPtr or
    getISpeechCustomStreamFromUnknown instead.
*/
protected ISpeechCustomStreamJCW(int addr, Guid guid) 
throws ComJniException
{
    super(addr, guid);
}

/**
    The constructor is protected.  Use the static methods getISpeechCustomStreamFromComPtr or
    getISpeechCustomStreamFromUnknown instead.
*/
protected ISpeechCustomStreamJCW(IUnknown unknown) 
throws ComJniException
{
    super(unknown, ISpeechCustomStream.IID);
}

/**
    The constructor is protected.  Use the static methods getISpeechCustomStreamFromComPtr or
    getISpeechCustomStreamFromUnknown instead.
*/
protected ISpeechCustomStreamJCW(IUnknown unknown, Guid guid) 
throws ComJniException
{
    super(unknown, guid);
}

/**
 * This constructor binds to ISpeechCustomStream.IID through ISpeechBaseStreamJCW(int, Guid,
 * boolean). It is the path used by convertComPtrToISpeechCustomStream.
 */
protected ISpeechCustomStreamJCW(int ptr, boolean isNewRef, boolean flag) 
throws ComJniException
{
    super(ptr, ISpeechCustomStream.IID, flag);
}

protected ISpeechCustomStreamJCW(int ptr, Guid iid, boolean flag) 
throws ComJniException
{
    super(ptr, iid, flag);
}

public IUnknown getBaseStream() 
throws ComJniException
{
  // The cast selects the IUnknown constructor overload, and true marks an out-parameter.
  Variant p1 = new Variant((IUnknown)null, true);
  
  Variant args[] = { p1 };
  vtblCall(48, args, ISpeechCustomStream.IID);
  // The pointer leaves args[0] here, before the release loop below runs.
  IUnknown ret = IUnknownJCW.getIUnknownFromComPtr(args[0].detachUnknownPtr(), false);

  for (int i=0; i<args.length; i++)
      args[i].release();
  
  return ret;
}

public void setRefBaseStream(IUnknown baseStream) 
throws ComJniException
{
  // This setter sits at slot 52, right after the getter at 48 (48 + 4). baseStream goes in as an
  // input (false).
  Variant p1 = new Variant(baseStream, false);
  
  Variant args[] = { p1 };
  vtblCall(52, args, ISpeechCustomStream.IID);
  

  for (int i=0; i<args.length; i++)
      args[i].release();
  
}


}
