/*
 * Indexed collection of ISpeechPhraseReplacement objects returned by
 * ISpeechPhraseInfo.getReplacements; read getCount and item by index, or use the raw IUnknown
 * enumerator from get_NewEnum.
 */
package com.mitebex.apex.component.device.engine.phone.sip.SpeechLib;

import com.inzoom.comjni.ComJniException;
import com.inzoom.comjni.IDispatch;
import com.inzoom.comjni.IUnknown;
import com.inzoom.util.Guid;

public interface ISpeechPhraseReplacements extends IDispatch
{
	public static final Guid IID = new Guid(0x38BC662F, (short)0x2257, (short)0x4525, new char[] { });

	public int getCount() throws ComJniException;
	public ISpeechPhraseReplacement item(int index) throws ComJniException;
	public IUnknown get_NewEnum() throws ComJniException;
}
