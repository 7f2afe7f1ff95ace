/*
 * Describes an audio format in three forms, each readable and writable: an integer type, a Guid
 * passed as a String, and a wave format object.
 */
package com.mitebex.apex.component.device.engine.phone.sip.SpeechLib;

import com.inzoom.comjni.ComJniException;
import com.inzoom.comjni.IDispatch;
import com.inzoom.util.Guid;

public interface ISpeechAudioFormat extends IDispatch
{

 final public static Guid IID = new Guid(0xe6e9c590, (short) 0x3e18, (short) 0x40e3, new char[]{});

 int getType() throws ComJniException;
 void setType(int AudioFormat) throws ComJniException;
 String getGuid() throws ComJniException;
 void setGuid(String Guid) throws ComJniException;
 ISpeechWaveFormatEx getWaveFormatEx() throws ComJniException;
 void setWaveFormatEx(ISpeechWaveFormatEx pWaveFormatEx) throws ComJniException;

}
