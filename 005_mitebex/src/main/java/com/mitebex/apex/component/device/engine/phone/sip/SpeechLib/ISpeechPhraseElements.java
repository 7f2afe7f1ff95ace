/*
 * Indexed collection of phrase elements returned by ISpeechPhraseInfo.getElements; read getCount
 * and item by index, or use the raw IUnknown enumerator from get_NewEnum.
 */
package com.mitebex.apex.component.device.engine.phone.sip.SpeechLib;

import com.inzoom.comjni.ComJniException;
import com.inzoom.comjni.IDispatch;
import com.inzoom.comjni.IUnknown;
import com.inzoom.util.Guid;

public interface ISpeechPhraseElements extends IDispatch
{
	public static final Guid IID = new Guid(0x0626B328, (short)0x3478, (short)0x467D, new char[] { });

	public int getCount() throws ComJniException;
	public ISpeechPhraseElement item(int index) throws ComJniException;
	public IUnknown get_NewEnum() throws ComJniException;
}
