/*
 * Gives a stream an audio format in one of two ways: setBaseStream wraps an existing IStream with
 * a format Guid and wave format, and bindToFile ties it to a named file. close ends whichever
 * binding is active.
 */
package com.mitebex.apex.component.device.engine.phone.sip.SpeechLib;

import com.inzoom.comjni.ComJniException;
import com.inzoom.comjni.IStream;
import com.inzoom.util.Guid;

public interface ISpStream extends ISpStreamFormat
{

 final public static Guid IID = new Guid(0x12e3cca9, (short) 0x7518, (short) 0x44c5, new char[]{});

 void setBaseStream(IStream pStream, Guid[] rguidFormatId, WaveFormatEx pWaveFormatEx) throws ComJniException;
 void getBaseStream(IStream[] ppStream) throws ComJniException;
 void bindToFile(short[] pszFileName, int eMode, Guid[] pFormatId, WaveFormatEx pWaveFormatEx, long ullEventInterest) throws ComJniException;
 void close() throws ComJniException;

}
