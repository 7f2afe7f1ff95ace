/*
 * Extends IStream with one query. It writes the stream's format Guid into an array and its wave
 * format details into the NativeMemory argument.
 */
package com.mitebex.apex.component.device.engine.phone.sip.SpeechLib;

import com.inzoom.comjni.ComJniException;
import com.inzoom.comjni.IStream;
import com.inzoom.comjni.NativeMemory;
import com.inzoom.util.Guid;

public interface ISpStreamFormat extends IStream
{

 final public static Guid IID = new Guid(0xbed530be, (short) 0x2606, (short) 0x4f4d, new char[]{});

 void getFormat(Guid[] pguidFormatId, NativeMemory ppCoMemWaveFormatEx) throws ComJniException;

}
