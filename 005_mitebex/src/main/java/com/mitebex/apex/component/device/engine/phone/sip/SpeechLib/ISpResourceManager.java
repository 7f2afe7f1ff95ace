/*
 * setObject stores an object under a service Guid, and getObject retrieves one. getObject names
 * the service, class and interface Guids and receives the object through its NativeMemory argument
 * instead of a return value.
 */
package com.mitebex.apex.component.device.engine.phone.sip.SpeechLib;

import com.inzoom.comjni.ComJniException;
import com.inzoom.comjni.IUnknown;
import com.inzoom.comjni.NativeMemory;
import com.inzoom.util.Guid;

public interface ISpResourceManager extends IServiceProvider
{

 final public static Guid IID = new Guid(0x93384e18, (short) 0x5014, (short) 0x43d5, new char[]{});

 void setObject(Guid[] guidServiceId, IUnknown pUnkObject) throws ComJniException;
 void getObject(Guid[] guidServiceId, Guid[] ObjectCLSID, Guid[] ObjectIID, int fReleaseWhenLastExternalRefReleased, NativeMemory ppObject) throws ComJniException;

}
