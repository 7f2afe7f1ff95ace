/*
 * Declares the COM automation interface for a recognition result. getRecoContext returns the
 * owning context type, getTimes an ISpeechRecoResultTimes, and getPhraseInfo and alternates expose
 * phrase data. audio and speakAudio work on the result's audio. saveToMemory returns a single
 * Variant, while createResultFromMemory on ISpeechRecoContext takes a Variant array.
 */
package com.mitebex.apex.component.device.engine.phone.sip.SpeechLib;

import com.inzoom.comjni.ComJniException;
import com.inzoom.comjni.IDispatch;
import com.inzoom.comjni.Variant;
import com.inzoom.util.Guid;

public interface ISpeechRecoResult extends IDispatch
{
    public static final Guid IID = new Guid(0xed2879cf, (short) 0xced9, (short) 0x4ee6, new char[]{});

    public ISpeechRecoContext getRecoContext() throws ComJniException;

    public ISpeechRecoResultTimes getTimes() throws ComJniException;

    public void setRefAudioFormat(ISpeechAudioFormat ppAudioFormat) throws ComJniException;

    public ISpeechAudioFormat getAudioFormat() throws ComJniException;

    public ISpeechPhraseInfo getPhraseInfo() throws ComJniException;

    /**
     * The overloads add StartElement and then Elements after RequestCount; audio and speakAudio
     * follow the same trailing-argument pattern, and speakAudio also adds a final int flags.
     */
    public ISpeechPhraseAlternates alternates(int RequestCount) throws ComJniException;

    public ISpeechPhraseAlternates alternates(int RequestCount, int StartElement) throws ComJniException;

    public ISpeechPhraseAlternates alternates(int RequestCount, int StartElement, int Elements) throws ComJniException;

    public ISpeechMemoryStream audio() throws ComJniException;

    public ISpeechMemoryStream audio(int StartElement) throws ComJniException;

    public ISpeechMemoryStream audio(int StartElement, int Elements) throws ComJniException;

    public int speakAudio() throws ComJniException;

    public int speakAudio(int StartElement) throws ComJniException;

    public int speakAudio(int StartElement, int Elements) throws ComJniException;

    public int speakAudio(int StartElement, int Elements, int flags) throws ComJniException;

    public Variant saveToMemory() throws ComJniException;

    public void discardResultInfo(int valueTypes) throws ComJniException;
    
}
