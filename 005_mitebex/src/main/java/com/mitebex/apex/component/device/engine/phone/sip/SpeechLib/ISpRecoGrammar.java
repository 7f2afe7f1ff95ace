/*
 * Extends ISpGrammarBuilder with loading, activating and saving a recognition grammar. Command
 * grammars load from a file, an object, a resource, memory or a proprietary source, and rules are
 * switched by name or by id. Dictation has its own load, state and unload methods. getRecoContext
 * fills a caller array with an ISpRecoContext.
 */
package com.mitebex.apex.component.device.engine.phone.sip.SpeechLib;

import com.inzoom.comjni.ComJniException;
import com.inzoom.comjni.IStream;
import com.inzoom.comjni.NativeMemory;
import com.inzoom.util.Guid;

public interface ISpRecoGrammar extends ISpGrammarBuilder {

	public static final Guid IID = new Guid(0x2177db29, (short) 0x7f45,
			(short) 0x47d0, new char[] {});

	public void getGrammarId(long[] pullGrammarId) throws ComJniException;

	public void getRecoContext(ISpRecoContext[] ppRecoCtxt)
			throws ComJniException;

	public void loadCmdFromFile(String pszFileName, int Options)
			throws ComJniException;

	public void loadCmdFromObject(Guid[] ClsidWorkaround1,
			String pszGrammarName, int dwGrammarOptions) throws ComJniException;

	/**
	 * hModule is passed as native memory, and the resource name and type are Java Strings with a
	 * separate language word.
	 */
	public void loadCmdFromResource(NativeMemory hModule,
			String pszResourceName, String pszResourceType, short wLanguage,
			int Options) throws ComJniException;

	public void loadCmdFromMemory(SPBINARYGRAMMAR pGrammar, int Options)
			throws ComJniException;

	public void loadCmdFromProprietaryGrammar(Guid[] ProprietaryGuid,
			String pszProprietaryGrammar, NativeMemory pvExtraData,
			int cbExtraData, int Options) throws ComJniException;

	/**
	 * A rule is switched by name here, with pReserved as native memory, or by numeric id through
	 * setRuleIdState; NewState is an int in both.
	 */
	public void setRuleState(String pszName, NativeMemory pReserved, int NewState)
	throws ComJniException;

	public void setRuleIdState(int ulRuleId, int NewState)
			throws ComJniException;

	public void loadDictation(String pszTopicName, int Options)
			throws ComJniException;

	public void unloadDictation() throws ComJniException;

	public void setDictationState(int NewState) throws ComJniException;

	/**
	 * pText is a short array whose length is passed separately in cchText, with selection details
	 * in tagSPTEXTSELECTIONINFO.
	 */
	public void setWordSequenceData(short[] pText, int cchText,
			tagSPTEXTSELECTIONINFO pInfo) throws ComJniException;

	public void setTextSelection(tagSPTEXTSELECTIONINFO pInfo)
			throws ComJniException;

	public void isPronounceable(String pszWord, int[] pWordPronounceable)
			throws ComJniException;

	public void setGrammarState(int eGrammarState) throws ComJniException;

	/**
	 * saveCmd is overloaded: one form writes only to the stream, and the other also takes
	 * ppszCoMemErrorText to receive error text as native memory.
	 */
	public void saveCmd(IStream pStream) throws ComJniException;

	public void saveCmd(IStream pStream, NativeMemory ppszCoMemErrorText)
			throws ComJniException;

	public void getGrammarState(int[] peGrammarState) throws ComJniException;

}
