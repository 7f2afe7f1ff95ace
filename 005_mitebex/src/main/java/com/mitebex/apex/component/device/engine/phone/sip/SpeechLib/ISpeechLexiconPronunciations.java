/*
 * Indexed collection of pronunciation entries returned by ISpeechLexicon.getPronunciations and
 * ISpeechLexiconWord.getPronunciations; read getCount and then item by index, or walk the IUnknown
 * from get_NewEnum.
 */
package com.mitebex.apex.component.device.engine.phone.sip.SpeechLib;

import com.inzoom.comjni.ComJniException;
import com.inzoom.comjni.IDispatch;
import com.inzoom.comjni.IUnknown;
import com.inzoom.util.Guid;

public interface ISpeechLexiconPronunciations extends IDispatch
{
	public static final Guid IID = new Guid(0x72829128, (short)0x5682, (short)0x4704, new char[] { });

	public int getCount() throws ComJniException;
	public ISpeechLexiconPronunciation item(int Index) throws ComJniException;
	public IUnknown get_NewEnum() throws ComJniException;
}
