/*
 * Single-call factory that returns an ISpeechPhraseInfo for a phrase held in memory, passed as a
 * Variant array; ISpeechPhraseInfo.saveToMemory returns a Variant.
 */
package com.mitebex.apex.component.device.engine.phone.sip.SpeechLib;

import com.inzoom.comjni.ComJniException;
import com.inzoom.comjni.IDispatch;
import com.inzoom.comjni.Variant;
import com.inzoom.util.Guid;

public interface ISpeechPhraseInfoBuilder extends IDispatch
{
	public static final Guid IID = new Guid(0x3B151836, (short)0xDF3A, (short)0x4E0A, new char[] { });
	
	public ISpeechPhraseInfo restorePhraseFromMemory(Variant[] PhraseInMemory) throws ComJniException;
}
