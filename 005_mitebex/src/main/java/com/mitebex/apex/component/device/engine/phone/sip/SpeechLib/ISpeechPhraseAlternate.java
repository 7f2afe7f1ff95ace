/*
 * One alternate returned by ISpeechPhraseAlternates.item: it points back to its ISpeechRecoResult,
 * covers a span given by a start element and an element count, exposes its own ISpeechPhraseInfo,
 * and has a commit call.
 */
package com.mitebex.apex.component.device.engine.phone.sip.SpeechLib;

import com.inzoom.comjni.ComJniException;
import com.inzoom.comjni.IDispatch;
import com.inzoom.util.Guid;

public interface ISpeechPhraseAlternate extends IDispatch
{
	public static final Guid IID = new Guid(0x27864A2A, (short)0x2B9F, (short)0x4CB8, new char[] { });

	public ISpeechRecoResult getRecoResult() throws ComJniException;
	public int getStartElementInResult() throws ComJniException;
	public int getNumberOfElementsInResult() throws ComJniException;
	public ISpeechPhraseInfo getPhraseInfo() throws ComJniException;
	public void commit() throws ComJniException;
}
