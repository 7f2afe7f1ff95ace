/*
 * Declares the root of a recognized phrase's details: language id, grammar id, timing and audio
 * sizes, engine data, and the four sub-collections reached through getRule, getProperties,
 * getElements and getReplacements. saveToMemory returns a Variant, and
 * ISpeechPhraseInfoBuilder.restorePhraseFromMemory returns an ISpeechPhraseInfo from a Variant
 * array. getText and getDisplayAttributes share one overload ladder over start element, element
 * count and a replacements flag.
 */
package com.mitebex.apex.component.device.engine.phone.sip.SpeechLib;

import com.inzoom.comjni.ComJniException;
import com.inzoom.comjni.IDispatch;
import com.inzoom.comjni.Variant;
import com.inzoom.util.Guid;

public interface ISpeechPhraseInfo extends IDispatch
{
	public static final Guid IID = new Guid(0x961559CF, (short)0x4E67, (short)0x4662, new char[] { });

	public int getLanguageId() throws ComJniException;
	/**
	 * Grammar id, start time and stream position come back as a Variant rather than an int, unlike
	 * the size getters that follow.
	 */
	public Variant getGrammarId() throws ComJniException;
	public Variant getStartTime() throws ComJniException;
	public Variant getAudioStreamPosition() throws ComJniException;
	public int getAudioSizeBytes() throws ComJniException;
	public int getRetainedSizeBytes() throws ComJniException;
	public int getAudioSizeTime() throws ComJniException;
	public ISpeechPhraseRule getRule() throws ComJniException;
	public ISpeechPhraseProperties getProperties() throws ComJniException;
	public ISpeechPhraseElements getElements() throws ComJniException;
	public ISpeechPhraseReplacements getReplacements() throws ComJniException;
	public String getEngineId() throws ComJniException;
	public Variant getEnginePrivateData() throws ComJniException;
	public Variant saveToMemory() throws ComJniException;
	public String getText() throws ComJniException;
	public String getText(int startElement) throws ComJniException;
	public String getText(int startElement, int numberOfElements) throws ComJniException;
	public String getText(int startElement, int numberOfElements, boolean useReplacements) throws ComJniException;
	public int getDisplayAttributes() throws ComJniException;
	public int getDisplayAttributes(int startElement) throws ComJniException;
	public int getDisplayAttributes(int startElement, int numberOfElements) throws ComJniException;
	public int getDisplayAttributes(int startElement, int numberOfElements, boolean useReplacements) throws ComJniException;
}
