package com.mitebex.apex.component.device.engine.phone.sip.SpeechLib.jcw;

import com.mitebex.apex.component.device.engine.phone.sip.SpeechLib.ISpeechFileStream;
import com.inzoom.comjni.ComJniException;
import com.inzoom.comjni.IUnknown;
import com.inzoom.comjni.Variant;
import com.inzoom.util.Guid;

/**
 * This class extends the base stream wrapper; its own slots start at 48, after the base's five
 * slots at 28 to 44. Base stream methods keep passing ISpeechBaseStream.IID.
 */
public class ISpeechFileStreamJCW extends ISpeechBaseStreamJCW implements ISpeechFileStream
{
/**
    Wraps a COM pointer; returns null if the pointer is 0.
*/
public static ISpeechFileStream getISpeechFileStreamFromComPtr(int addr, boolean flag) 
throws ComJniException
{
    if (addr==0)
	return null;

    return new ISpeechFileStreamJCW(addr, flag);
}

/**
    Wraps a COM pointer; returns null if the pointer is 0.
*/
public static ISpeechFileStream getISpeechFileStreamFromComPtr(int addr) 
throws ComJniException
{
    if (addr==0)
	return null;

    return new ISpeechFileStreamJCW(addr);
}

/**
    Wraps an existing IUnknown; returns null if it is null.
*/
public static ISpeechFileStream getISpeechFileStreamFromUnknown(IUnknown other) 
throws ComJniException
{
    if (other==null)
	return null;

    return new ISpeechFileStreamJCW(other);
}

/**
    Wraps a COM pointer; returns null if the pointer is 0.
*/
public static ISpeechFileStream convertComPtrToISpeechFileStream(int addr, boolean flag) 
throws ComJniException
{
    if (addr==0)
        return null;

    return new ISpeechFileStreamJCW(addr, true, flag);
}

/**
    The constructor is protected.  Use the static methods getISpeechFileStreamFromComPtr or
    getISpeechFileStreamFromUnknown instead.
*/
protected ISpeechFileStreamJCW(int addr, boolean flag) 
throws ComJniException
{
    super(addr, flag);
}

/**
    The constructor is protected.  Use the static methods getISpeechFileStreamFromComPtr or
    getISpeechFileStreamFromUnknown instead.
*/
protected ISpeechFileStreamJCW(int addr) 
throws ComJniException
{
    super(addr, ISpeechFileStream.IID);
}

/**
    The constructor is protected.  Use the static methods getISpeechFileStreamFromComPtr or
    getISpeechFileStreamFromUnknown instead.
*/
protected ISpeechFileStreamJCW(int addr, Guid guid) 
throws ComJniException
{
    super(addr, guid);
}

/**
    The constructor is protected.  Use the static methods getISpeechFileStreamFromComPtr or
    getISpeechFileStreamFromUnknown instead.
*/
protected ISpeechFileStreamJCW(IUnknown unknown) 
throws ComJniException
{
    super(unknown, ISpeechFileStream.IID);
}

/**
    The constructor is protected.  Use the static methods getISpeechFileStreamFromComPtr or
    getISpeechFileStreamFromUnknown instead.
*/
protected ISpeechFileStreamJCW(IUnknown unknown, Guid guid) 
throws ComJniException
{
    super(unknown, guid);
}

/**
 * This constructor binds to ISpeechFileStream.IID. It is the path used by
 * convertComPtrToISpeechFileStream.
 */
protected ISpeechFileStreamJCW(int ptr, boolean isNewRef, boolean flag) 
throws ComJniException
{
    super(ptr, ISpeechFileStream.IID, flag);
}

protected ISpeechFileStreamJCW(int ptr, Guid iid, boolean flag) 
throws ComJniException
{
    super(ptr, iid, flag);
}

public void open(java.lang.String fileName, int fileMode) 
throws ComJniException
{
  Variant p1 = new Variant(fileName, (short)8, false);
  Variant p2 = new Variant(fileMode, (short)3, false);
  // Without doEvents, false is sent. All three open overloads call slot 48 with exactly three
  // arguments.
  Variant p3 = new Variant(false, false);
  
  Variant args[] = { p1, p2, p3 };
  vtblCall(48, args, ISpeechFileStream.IID);
  

  for (int i=0; i<args.length; i++)
      args[i].release();
  
}

public void open(java.lang.String fileName, int fileMode, boolean doEvents) 
throws ComJniException
{
  Variant p1 = new Variant(fileName, (short)8, false);
  Variant p2 = new Variant(fileMode, (short)3, false);
  Variant p3 = new Variant(doEvents, false);
  
  Variant args[] = { p1, p2, p3 };
  vtblCall(48, args, ISpeechFileStream.IID);
  

  for (int i=0; i<args.length; i++)
      args[i].release();
  
}

public void open(java.lang.String fileName) 
throws ComJniException
{
  Variant p1 = new Variant(fileName, (short)8, false);
  // fileMode is sent as 0 here, and the COM side decides what 0 means.
  Variant p2 = new Variant(0, (short)3, false);
  Variant p3 = new Variant(false, false);
  
  Variant args[] = { p1, p2, p3 };
  vtblCall(48, args, ISpeechFileStream.IID);
  

  for (int i=0; i<args.length; i++)
      args[i].release();
  
}

public void close() 
throws ComJniException
{
  
  // The empty array still goes through vtblCall, and the release loop below runs zero times.
  Variant args[] = {  };
  vtblCall(52, args, ISpeechFileStream.IID);
  

  for (int i=0; i<args.length; i++)
      args[i].release();
  
}


}
