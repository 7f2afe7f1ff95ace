/*
 * Indexed collection of ISpeechPhraseRule objects, returned by each rule's getChildren; read
 * getCount and item by index, or use the raw IUnknown enumerator from get_NewEnum.
 */
package com.mitebex.apex.component.device.engine.phone.sip.SpeechLib;

import com.inzoom.comjni.ComJniException;
import com.inzoom.comjni.IDispatch;
import com.inzoom.comjni.IUnknown;
import com.inzoom.util.Guid;

public interface ISpeechPhraseRules extends IDispatch
{
	public static final Guid IID = new Guid(0x9047D593, (short)0x01DD, (short)0x4B72, new char[] { });

	public int getCount() throws ComJniException;
	public ISpeechPhraseRule item(int index) throws ComJniException;
	public IUnknown get_NewEnum() throws ComJniException;
}
