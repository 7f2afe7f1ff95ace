/*
 * One word from a lexicon listing, returned by ISpeechLexiconWords.item; besides its text,
 * language id and type, it leads on to its own pronunciation collection.
 */
package com.mitebex.apex.component.device.engine.phone.sip.SpeechLib;

import com.inzoom.comjni.ComJniException;
import com.inzoom.comjni.IDispatch;
import com.inzoom.util.Guid;

public interface ISpeechLexiconWord extends IDispatch
{
	public static final Guid IID = new Guid(0x4E5B933C, (short)0xC9BE, (short)0x48ED, new char[] { });

	public int getLangId() throws ComJniException;
	public int getType() throws ComJniException;
	public String getWord() throws ComJniException;
	public ISpeechLexiconPronunciations getPronunciations() throws ComJniException;
}
