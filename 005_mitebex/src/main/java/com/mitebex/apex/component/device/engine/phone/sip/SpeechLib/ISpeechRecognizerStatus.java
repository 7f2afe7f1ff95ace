/*
 * Declares a getter-only COM automation interface returned by getStatus on ISpeechRecognizer. It
 * nests one more object, an ISpeechAudioStatus, and returns the stream position and supported
 * languages as Variants, while the stream number and rule count are ints and the engine class id
 * is a String.
 */
package com.mitebex.apex.component.device.engine.phone.sip.SpeechLib;

import com.inzoom.comjni.ComJniException;
import com.inzoom.comjni.IDispatch;
import com.inzoom.comjni.Variant;
import com.inzoom.util.Guid;

public interface ISpeechRecognizerStatus extends IDispatch
{
    public static final Guid IID = new Guid(0xbff9e781, (short) 0x53ec, (short) 0x484e, new char[]{});

    public ISpeechAudioStatus getAudioStatus() throws ComJniException;

    public Variant getCurrentStreamPosition() throws ComJniException;

    public int getCurrentStreamNumber() throws ComJniException;

    public int getNumberOfActiveRules() throws ComJniException;

    public String getClsidEngine() throws ComJniException;

    public Variant getSupportedLanguages() throws ComJniException;
    
}
