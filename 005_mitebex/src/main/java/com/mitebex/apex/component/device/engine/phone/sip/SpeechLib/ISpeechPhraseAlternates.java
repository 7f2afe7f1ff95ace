/*
 * Indexed collection of ISpeechPhraseAlternate objects; read getCount and item by index, or walk
 * the set through the raw IUnknown enumerator from get_NewEnum.
 */
package com.mitebex.apex.component.device.engine.phone.sip.SpeechLib;

import com.inzoom.comjni.ComJniException;
import com.inzoom.comjni.IDispatch;
import com.inzoom.comjni.IUnknown;
import com.inzoom.util.Guid;

public interface ISpeechPhraseAlternates extends IDispatch
{
	public static final Guid IID = new Guid(0xB238B6D5, (short)0xF276, (short)0x4C3D, new char[] { });

	public int getCount() throws ComJniException;
	public ISpeechPhraseAlternate item(int index) throws ComJniException;
	public IUnknown get_NewEnum() throws ComJniException;
}
