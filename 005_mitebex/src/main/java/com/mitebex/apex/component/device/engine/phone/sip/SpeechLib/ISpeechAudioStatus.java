/*
 * Reports an audio object's current condition through getters only. The free buffer space, a
 * non-blocking flag and a state code come back as ints, and the seek and device positions come
 * back as Variants.
 */
package com.mitebex.apex.component.device.engine.phone.sip.SpeechLib;

import com.inzoom.comjni.ComJniException;
import com.inzoom.comjni.IDispatch;
import com.inzoom.comjni.Variant;
import com.inzoom.util.Guid;

public interface ISpeechAudioStatus extends IDispatch
{

 final public static Guid IID = new Guid(0xc62d9c91, (short) 0x7458, (short) 0x47f6, new char[]{});

 int getFreeBufferSpace() throws ComJniException;
 int getNonBlockingIO() throws ComJniException;
 int getState() throws ComJniException;
 Variant getCurrentSeekPosition() throws ComJniException;
 Variant getCurrentDevicePosition() throws ComJniException;

}
