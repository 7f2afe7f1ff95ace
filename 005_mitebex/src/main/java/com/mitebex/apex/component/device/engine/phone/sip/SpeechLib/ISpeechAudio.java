/*
 * Automation-style view of an audio stream. To the base read, write and seek calls it adds status,
 * buffer settings, the default format, volume and a state switch.
 */
package com.mitebex.apex.component.device.engine.phone.sip.SpeechLib;

import com.inzoom.comjni.ComJniException;
import com.inzoom.util.Guid;

public interface ISpeechAudio extends ISpeechBaseStream
{

 final public static Guid IID = new Guid(0xcff8e175, (short) 0x19e , (short) 0x11d3, new char[]{});

 /**
  * Unlike the Sp-prefixed interfaces, these getters return their values directly instead of
  * filling array holders.
  */
 ISpeechAudioStatus getStatus() throws ComJniException;
 
 ISpeechAudioBufferInfo getBufferInfo() throws ComJniException;
 ISpeechAudioFormat getDefaultFormat() throws ComJniException;
 int getVolume() throws ComJniException;
 void setVolume(int Volume) throws ComJniException;
 int getBufferNotifySize() throws ComJniException;
 void setBufferNotifySize(int cbSize) throws ComJniException;
 int getEventHandle() throws ComJniException;
 void setState(int State) throws ComJniException;

}
