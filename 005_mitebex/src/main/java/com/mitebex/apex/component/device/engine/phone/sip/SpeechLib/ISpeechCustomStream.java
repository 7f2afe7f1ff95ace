/*
 * Lets callers put their own IUnknown stream beneath the automation stream interface and read it
 * back later.
 */
package com.mitebex.apex.component.device.engine.phone.sip.SpeechLib;

import com.inzoom.comjni.ComJniException;
import com.inzoom.comjni.IUnknown;
import com.inzoom.util.Guid;

public interface ISpeechCustomStream extends ISpeechBaseStream
{

 final public static Guid IID = new Guid(0x1a9e9f4f, (short) 0x104f, (short) 0x4db8, new char[]{});

 IUnknown getBaseStream() throws ComJniException;
 void setRefBaseStream(IUnknown pBaseStream) throws ComJniException;

}
