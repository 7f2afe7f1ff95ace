/*
 * Indexed collection of object tokens returned by ISpeechObjectTokenCategory.enumerateTokens; read
 * getCount and item by index, or use the IUnknown enumerator from get_NewEnum.
 */
package com.mitebex.apex.component.device.engine.phone.sip.SpeechLib;

import com.inzoom.comjni.ComJniException;
import com.inzoom.comjni.IDispatch;
import com.inzoom.comjni.IUnknown;
import com.inzoom.util.Guid;

public interface ISpeechObjectTokens extends IDispatch
{
	public static final Guid IID = new Guid(0x9285B776, (short)0x2E7B, (short)0x4BC0, new char[] { });

	public int getCount() throws ComJniException;
	public ISpeechObjectToken item(int index) throws ComJniException;
	public IUnknown get_NewEnum() throws ComJniException;
}
