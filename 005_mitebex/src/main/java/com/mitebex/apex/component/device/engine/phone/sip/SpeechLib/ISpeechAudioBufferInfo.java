/*
 * Reads and writes three integer buffer settings of an audio object: the minimum notification
 * size, the buffer size and the event bias. Each setting has a matching getter and setter.
 */
package com.mitebex.apex.component.device.engine.phone.sip.SpeechLib;

import com.inzoom.comjni.ComJniException;
import com.inzoom.comjni.IDispatch;
import com.inzoom.util.Guid;

public interface ISpeechAudioBufferInfo extends IDispatch
{

 final public static Guid IID = new Guid(0x11b103d8, (short) 0x1142, (short) 0x4edf, new char[]{});

 int getMinNotification() throws ComJniException;
 void setMinNotification(int MinNotification) throws ComJniException;
 int getBufferSize() throws ComJniException;
 void setBufferSize(int BufferSize) throws ComJniException;
 int getEventBias() throws ComJniException;
 void setEventBias(int EventBias) throws ComJniException;

}
