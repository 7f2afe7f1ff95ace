/*
 * File-backed stream. open binds it to a named file, and the longer overloads add a file mode and
 * an event flag. close ends the binding.
 */
package com.mitebex.apex.component.device.engine.phone.sip.SpeechLib;

import com.inzoom.comjni.ComJniException;
import com.inzoom.util.Guid;

public interface ISpeechFileStream extends ISpeechBaseStream
{

 final public static Guid IID = new Guid(0xaf67f125, (short) 0xab39, (short) 0x4e93, new char[]{});

 void open(String FileName) throws ComJniException;
 void open(String FileName, int FileMode) throws ComJniException;
 void open(String FileName, int FileMode, boolean DoEvents) throws ComJniException;
 void close() throws ComJniException;

}
