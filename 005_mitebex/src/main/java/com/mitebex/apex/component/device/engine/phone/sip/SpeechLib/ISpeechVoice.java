/*
 * Declares the COM automation interface for a voice, which ISpeechRecoContext accepts through
 * setRefVoice. The voice and audio output are set and read as ISpeechObjectToken values listed by
 * getVoices and getAudioOutputs, and the output can instead be set as an ISpeechBaseStream.
 * getStatus returns an ISpeechVoiceStatus, and every call may throw ComJniException.
 */
package com.mitebex.apex.component.device.engine.phone.sip.SpeechLib;

import com.inzoom.comjni.ComJniException;
import com.inzoom.comjni.IDispatch;
import com.inzoom.comjni.Variant;
import com.inzoom.util.Guid;

public interface ISpeechVoice extends IDispatch
{
    public static final Guid IID = new Guid(0x269316d8, (short) 0x57bd, (short) 0x11d2, new char[]{});

    public ISpeechVoiceStatus getStatus() throws ComJniException;

    public ISpeechObjectToken getVoice() throws ComJniException;

    public void setRefVoice(ISpeechObjectToken ppVoice) throws ComJniException;

    public ISpeechObjectToken getAudioOutput() throws ComJniException;

    public void setRefAudioOutput(ISpeechObjectToken ppAudioOutput) throws ComJniException;

    public ISpeechBaseStream getAudioOutputStream() throws ComJniException;

    public void setRefAudioOutputStream(ISpeechBaseStream ppStream) throws ComJniException;

    /**
     * Rate, Volume, priority, alert boundary and synchronous speak timeout are all plain int
     * properties, each with its own getter and setter.
     */
    public int getRate() throws ComJniException;

    public void setRate(int Rate) throws ComJniException;

    public int getVolume() throws ComJniException;

    public void setVolume(int Volume) throws ComJniException;

    public void setAllowAudioOutputFormatChangesOnNextSet(boolean allow) throws ComJniException;

    public boolean getAllowAudioOutputFormatChangesOnNextSet() throws ComJniException;

    public int getEventInterests() throws ComJniException;

    public void setEventInterests(int eventInterests) throws ComJniException;

    public void setPriority(int priority) throws ComJniException;

    public int getPriority() throws ComJniException;

    public void setAlertBoundary(int boundary) throws ComJniException;

    public int getAlertBoundary() throws ComJniException;

    public void setSynchronousSpeakTimeout(int msTimeout) throws ComJniException;

    public int getSynchronousSpeakTimeout() throws ComJniException;

    /**
     * speak takes a String and speakStream an ISpeechBaseStream; each has a second overload with
     * an int flags argument, and all four return an int.
     */
    public int speak(String Text) throws ComJniException;

    public int speak(String Text, int flags) throws ComJniException;

    public int speakStream(ISpeechBaseStream Stream) throws ComJniException;

    public int speakStream(ISpeechBaseStream Stream, int flags) throws ComJniException;

    public void pause() throws ComJniException;

    public void resume() throws ComJniException;

    /**
     * Takes a String Type and an int count and returns an int, with no overload that omits either
     * argument.
     */
    public int skip(String Type, int NumItems) throws ComJniException;

    public ISpeechObjectTokens getVoices() throws ComJniException;

    public ISpeechObjectTokens getVoices(String RequiredAttributes) throws ComJniException;

    public ISpeechObjectTokens getVoices(String RequiredAttributes, String OptionalAttributes) throws ComJniException;

    public ISpeechObjectTokens getAudioOutputs() throws ComJniException;

    public ISpeechObjectTokens getAudioOutputs(String RequiredAttributes) throws ComJniException;

    public ISpeechObjectTokens getAudioOutputs(String RequiredAttributes, String OptionalAttributes) throws ComJniException;

    /**
     * waitUntilDone takes an int timeout and returns a boolean, while speakCompleteEvent takes
     * nothing and returns an int.
     */
    public boolean waitUntilDone(int msTimeout) throws ComJniException;

    public int speakCompleteEvent() throws ComJniException;

    /**
     * Same isUISupported and displayUI overload pattern as ISpeechRecognizer, with an optional
     * Variant array for extraData.
     */
    public boolean isUISupported(String TypeOfUI) throws ComJniException;

    public boolean isUISupported(String TypeOfUI, Variant[] extraData) throws ComJniException;

    public void displayUI(int hWndParent, String Title, String TypeOfUI) throws ComJniException;

    public void displayUI(int hWndParent, String Title, String TypeOfUI, Variant[] extraData) throws ComJniException;
    
}
