/*
 * Wraps a base stream and presents it in another format. setBaseStream picks the wrapped stream
 * and setFormat picks the converted format. The two scale methods translate offsets in either
 * direction between the converted and base streams, and each writes its answer into a long array.
 */
package com.mitebex.apex.component.device.engine.phone.sip.SpeechLib;

import com.inzoom.comjni.ComJniException;
import com.inzoom.util.Guid;

public interface ISpStreamFormatConverter extends ISpStreamFormat
{

 final public static Guid IID = new Guid(0x678a932c, (short) 0xea71, (short) 0x4446, new char[]{});

 void setBaseStream(ISpStreamFormat pStream, int fSetFormatToBaseStreamFormat, int fWriteToBaseStream) throws ComJniException;
 void getBaseStream(ISpStreamFormat[] ppStream) throws ComJniException;
 void setFormat(Guid[] rguidFormatIdOfConvertedStream, WaveFormatEx pWaveFormatExOfConvertedStream) throws ComJniException;
 void resetSeekPosition() throws ComJniException;
 void scaleConvertedToBaseOffset(long ullOffsetConvertStream, long[] pullOffsetBaseStream) throws ComJniException;
 void scaleBaseToConvertedOffset(long ullOffsetBaseStream, long[] pullOffsetConvertStream) throws ComJniException;

}
