/*
 * Read-only view of one pronunciation entry returned by ISpeechLexiconPronunciations.item, giving
 * phone ids as a Variant and a String through getSymbolic; every getter may throw ComJniException.
 */
package com.mitebex.apex.component.device.engine.phone.sip.SpeechLib;

import com.inzoom.comjni.ComJniException;
import com.inzoom.comjni.IDispatch;
import com.inzoom.comjni.Variant;
import com.inzoom.util.Guid;

public interface ISpeechLexiconPronunciation extends IDispatch
{
	public static final Guid IID = new Guid(0x95252C5D, (short)0x9E43, (short)0x4F4A, new char[] { });

	public int getType() throws ComJniException;
	public int getLangId() throws ComJniException;
	public int getPartOfSpeech() throws ComJniException;
	public Variant getPhoneIds() throws ComJniException;
	public String getSymbolic() throws ComJniException;
}
