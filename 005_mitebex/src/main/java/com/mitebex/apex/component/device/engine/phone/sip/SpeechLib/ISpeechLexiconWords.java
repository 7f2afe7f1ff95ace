/*
 * Indexed collection of lexicon words returned by ISpeechLexicon's getWords and
 * getGenerationChange; read getCount and item by index, or use the raw IUnknown from get_NewEnum.
 */
package com.mitebex.apex.component.device.engine.phone.sip.SpeechLib;

import com.inzoom.comjni.ComJniException;
import com.inzoom.comjni.IDispatch;
import com.inzoom.comjni.IUnknown;
import com.inzoom.util.Guid;

public interface ISpeechLexiconWords extends IDispatch
{
	public static final Guid IID = new Guid(0x8D199862, (short)0x415E, (short)0x47D5, new char[] { });

	public int getCount() throws ComJniException;
	public ISpeechLexiconWord item(int Index) throws ComJniException;
	public IUnknown get_NewEnum() throws ComJniException;
}
