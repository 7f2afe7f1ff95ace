/*
 * Reads and edits word pronunciations keyed by word, language id and part of speech, and tracks
 * changes through a generation number. getGenerationChange and getWords fill an SPWORDLIST and
 * take pdwGeneration as an array so a value can be written back.
 */
package com.mitebex.apex.component.device.engine.phone.sip.SpeechLib;

import com.inzoom.comjni.ComJniException;
import com.inzoom.comjni.IUnknown;
import com.inzoom.util.Guid;

public interface ISpLexicon extends IUnknown {

	public static final Guid IID = new Guid(0xda41a7c2, (short) 0x5383,
			(short) 0x4db2, new char[] {});

	public void getPronunciations(short[] pszWord, short LangID,
			int dwFlags, SPWORDPRONUNCIATIONLIST pWordPronunciationList)
			throws ComJniException;

	public void addPronunciation(short[] pszWord, short LangID,
			int ePartOfSpeech, short[] pszPronunciation)
			throws ComJniException;

	public void removePronunciation(short[] pszWord, short LangID,
			int ePartOfSpeech, short[] pszPronunciation)
			throws ComJniException;

	public void getGeneration(int[] pdwGeneration) throws ComJniException;

	public void getGenerationChange(int dwFlags, int[] pdwGeneration,
			SPWORDLIST pWordList) throws ComJniException;

	/**
	 * pdwCookie, like pdwGeneration, is an array the implementation can write into.
	 */
	public void getWords(int dwFlags, int[] pdwGeneration,
			int[] pdwCookie, SPWORDLIST pWordList) throws ComJniException;

}
