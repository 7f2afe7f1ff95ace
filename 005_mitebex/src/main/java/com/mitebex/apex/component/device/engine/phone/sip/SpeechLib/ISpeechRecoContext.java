/*
 * Declares the Java view of a COM automation object that links a recognizer to its grammars:
 * getRecognizer returns the ISpeechRecognizer type, createGrammar hands out ISpeechRecoGrammar
 * objects, and createResultFromMemory builds an ISpeechRecoResult from Variant data. Properties
 * appear as getter and setter pairs, and every call can fail with ComJniException, which callers
 * must catch or declare.
 */
package com.mitebex.apex.component.device.engine.phone.sip.SpeechLib;

import com.inzoom.comjni.ComJniException;
import com.inzoom.comjni.IDispatch;
import com.inzoom.comjni.Variant;
import com.inzoom.util.Guid;

public interface ISpeechRecoContext extends IDispatch
{
    /**
     * Interface identifier of this COM interface; the Sp classes in this package pass the IID of
     * their own interface to coCreateInstance in the same role.
     */
    public static final Guid IID = new Guid(0x580aa49d, (short) 0x7e1e, (short) 0x4809, new char[]{});

    public ISpeechRecognizer getRecognizer() throws ComJniException;

    public int getAudioInputInterferenceStatus() throws ComJniException;

    public String getRequestedUIType() throws ComJniException;

    public void setRefVoice(ISpeechVoice ppVoice) throws ComJniException;

    public ISpeechVoice getVoice() throws ComJniException;

    public void setAllowVoiceFormatMatchingOnNextSet(boolean allow) throws ComJniException;

    public boolean getAllowVoiceFormatMatchingOnNextSet() throws ComJniException;

    public void setVoicePurgeEvent(int eventInterest) throws ComJniException;

    public int getVoicePurgeEvent() throws ComJniException;

    public void setEventInterests(int eventInterest) throws ComJniException;

    public int getEventInterests() throws ComJniException;

    public void setCmdMaxAlternates(int cMaxAlternates) throws ComJniException;

    public int getCmdMaxAlternates() throws ComJniException;

    public void setState(int state) throws ComJniException;

    public int getState() throws ComJniException;

    public void setRetainedAudio(int retainedAudio) throws ComJniException;

    public int getRetainedAudio() throws ComJniException;

    public void setRefRetainedAudioFormat(ISpeechAudioFormat ppFormat) throws ComJniException;

    public ISpeechAudioFormat getRetainedAudioFormat() throws ComJniException;

    public void pause() throws ComJniException;

    public void resume() throws ComJniException;

    /**
     * The second overload takes a Variant grammarId, the same type that getId on
     * ISpeechRecoGrammar returns.
     */
    public ISpeechRecoGrammar createGrammar() throws ComJniException;

    public ISpeechRecoGrammar createGrammar(Variant grammarId) throws ComJniException;

    public ISpeechRecoResult createResultFromMemory(Variant[] resultBlock) throws ComJniException;

    public void bookmark(int Options, Variant StreamPos, Variant BookmarkId) throws ComJniException;

    public void setAdaptationData(String AdaptationString) throws ComJniException;
    
}
