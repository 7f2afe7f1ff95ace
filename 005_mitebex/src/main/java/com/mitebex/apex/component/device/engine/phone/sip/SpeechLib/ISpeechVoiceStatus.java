/*
 * Declares a getter-only COM automation interface returned by getStatus on ISpeechVoice. It
 * returns stream numbers, the last result code, the running state and input positions and lengths
 * as ints, the last bookmark as a String, and the phoneme and viseme ids as 16-bit shorts.
 */
package com.mitebex.apex.component.device.engine.phone.sip.SpeechLib;

import com.inzoom.comjni.ComJniException;
import com.inzoom.comjni.IDispatch;
import com.inzoom.util.Guid;

public interface ISpeechVoiceStatus extends IDispatch
{
    public static final Guid IID = new Guid(0x8be47b07, (short) 0x57f6, (short) 0x11d2, new char[]{});

    public int getCurrentStreamNumber() throws ComJniException;

    public int getLastStreamNumberQueued() throws ComJniException;

    public int getLastHResult() throws ComJniException;

    public int getRunningState() throws ComJniException;

    public int getInputWordPosition() throws ComJniException;

    public int getInputWordLength() throws ComJniException;

    public int getInputSentencePosition() throws ComJniException;

    public int getInputSentenceLength() throws ComJniException;

    public String getLastBookmark() throws ComJniException;

    public int getLastBookmarkId() throws ComJniException;

    public short getPhonemeId() throws ComJniException;

    public short getVisemeId() throws ComJniException;
    
}
