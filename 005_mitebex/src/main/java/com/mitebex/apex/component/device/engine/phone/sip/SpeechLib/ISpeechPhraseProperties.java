/*
 * Indexed collection of ISpeechPhraseProperty objects, returned by ISpeechPhraseInfo.getProperties
 * and by each property's getChildren; read getCount and item by index, or use get_NewEnum.
 */
package com.mitebex.apex.component.device.engine.phone.sip.SpeechLib;

import com.inzoom.comjni.ComJniException;
import com.inzoom.comjni.IDispatch;
import com.inzoom.comjni.IUnknown;
import com.inzoom.util.Guid;

public interface ISpeechPhraseProperties extends IDispatch
{
	public static final Guid IID = new Guid(0x08166B47, (short)0x102E, (short)0x4B23, new char[] { });

	public int getCount() throws ComJniException;
	public ISpeechPhraseProperty item(int index) throws ComJniException;
	public IUnknown get_NewEnum() throws ComJniException;
}
