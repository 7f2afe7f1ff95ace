/*
 * One element of a recognized phrase, returned by ISpeechPhraseElements.item. It reports where the
 * element lies in the audio, by time and by bytes, in both the audio stream and the retained
 * stream, along with its display and lexical text, its pronunciation and its confidence values.
 */
package com.mitebex.apex.component.device.engine.phone.sip.SpeechLib;

import com.inzoom.comjni.ComJniException;
import com.inzoom.comjni.IDispatch;
import com.inzoom.comjni.Variant;
import com.inzoom.util.Guid;

public interface ISpeechPhraseElement extends IDispatch
{
	public static final Guid IID = new Guid(0xE6176F96, (short)0xE373, (short)0x4801, new char[] { });

	public int getAudioTimeOffset() throws ComJniException;
	public int getAudioSizeTime() throws ComJniException;
	public int getAudioStreamOffset() throws ComJniException;
	public int getAudioSizeBytes() throws ComJniException;
	public int getRetainedStreamOffset() throws ComJniException;
	public int getRetainedSizeBytes() throws ComJniException;
	public String getDisplayText() throws ComJniException;
	public String getLexicalForm() throws ComJniException;
	public Variant getPronunciation() throws ComJniException;
	public int getDisplayAttributes() throws ComJniException;
	public int getRequiredConfidence() throws ComJniException;
	public int getActualConfidence() throws ComJniException;
	/**
	 * Unlike the two int confidence getters above, the engine confidence comes back as a float.
	 */
	public float getEngineConfidence() throws ComJniException;
}
