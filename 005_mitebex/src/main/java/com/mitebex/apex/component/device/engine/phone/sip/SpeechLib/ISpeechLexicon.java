/*
 * Declares the COM automation contract for a pronunciation lexicon, reached through the IDispatch
 * wrapper from com.inzoom.comjni. Reads start here and fan out: word queries return
 * ISpeechLexiconWords, pronunciation queries return ISpeechLexiconPronunciations, and each
 * collection yields the item objects declared in the sibling interfaces. Every method may throw
 * ComJniException, so callers handle COM failures at each call.
 */
package com.mitebex.apex.component.device.engine.phone.sip.SpeechLib;

import com.inzoom.comjni.ComJniException;
import com.inzoom.comjni.IDispatch;
import com.inzoom.comjni.Variant;
import com.inzoom.util.Guid;

public interface ISpeechLexicon extends IDispatch
{
	public static final Guid IID = new Guid(0x3DA7627A, (short)0xC7AE, (short)0x4B23, new char[] { });

	public int getGenerationId() throws ComJniException;
	public ISpeechLexiconWords getWords() throws ComJniException;
	/**
	 * The getWords overloads form a ladder in which each longer form adds one trailing argument,
	 * so the shorter forms do not pass a locale or a generation id at all.
	 */
	public ISpeechLexiconWords getWords(int locale) throws ComJniException;
	public ISpeechLexiconWords getWords(int locale, int[] generationID) throws ComJniException;
	public void addPronunciation(String bstrWord, int locale) throws ComJniException;
	public void addPronunciation(String bstrWord, int locale, int pos) throws ComJniException;
	public void addPronunciation(String bstrWord, int locale, int pos, String bstrPronunciation) throws ComJniException;
	public void addPronunciationByPhoneIds(String bstrWord, int locale) throws ComJniException;
	public void addPronunciationByPhoneIds(String bstrWord, int locale, int pos) throws ComJniException;
	/**
	 * Phone ids travel as a Variant array in this form, while addPronunciation passes the
	 * pronunciation as a String; the remove methods below mirror both forms with the same argument
	 * ladders.
	 */
	public void addPronunciationByPhoneIds(String bstrWord, int locale, int pos, Variant[] phoneIds) throws ComJniException;
	public void removePronunciation(String bstrWord, int locale) throws ComJniException;
	public void removePronunciation(String bstrWord, int locale, int pos) throws ComJniException;
	public void removePronunciation(String bstrWord, int locale, int pos, String bstrPronunciation) throws ComJniException;
	public void removePronunciationByPhoneIds(String bstrWord, int locale) throws ComJniException;
	public void removePronunciationByPhoneIds(String bstrWord, int locale, int pos) throws ComJniException;
	public void removePronunciationByPhoneIds(String bstrWord, int locale, int pos, Variant[] phoneIds) throws ComJniException;
	public ISpeechLexiconPronunciations getPronunciations(String bstrWord) throws ComJniException;
	public ISpeechLexiconPronunciations getPronunciations(String bstrWord, int locale) throws ComJniException;
	public ISpeechLexiconPronunciations getPronunciations(String bstrWord, int locale, int TypeFlags) throws ComJniException;
	public ISpeechLexiconWords getGenerationChange(int[] generationID) throws ComJniException;
}
