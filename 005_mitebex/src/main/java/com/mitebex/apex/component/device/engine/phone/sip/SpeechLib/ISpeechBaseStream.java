/*
 * Common stream contract for the automation audio interfaces. It reports and sets the format and
 * moves data with read, write and seek, all through Variants.
 */
package com.mitebex.apex.component.device.engine.phone.sip.SpeechLib;

import com.inzoom.comjni.ComJniException;
import com.inzoom.comjni.IDispatch;
import com.inzoom.comjni.Variant;
import com.inzoom.util.Guid;

public interface ISpeechBaseStream extends IDispatch
{

 final public static Guid IID = new Guid(0x6450336f, (short) 0x7d49, (short) 0x4ced, new char[]{});

 ISpeechAudioFormat getFormat() throws ComJniException;
 void setRefFormat(ISpeechAudioFormat pFormat) throws ComJniException;
 int read(Variant[] Buffer, int NumberOfBytes) throws ComJniException;
 int write(Variant Buffer) throws ComJniException;
 /**
  * Positions travel as Variants in both directions, and the overload with Whence also names the
  * origin of the move.
  */
 Variant seek(Variant Position) throws ComJniException;
 Variant seek(Variant Position, int Whence) throws ComJniException;

}
