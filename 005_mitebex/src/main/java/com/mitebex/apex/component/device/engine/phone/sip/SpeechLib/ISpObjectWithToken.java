/*
 * Attaches an ISpObjectToken to an object and reads it back. getObjectToken writes the token into
 * the caller's array because the method returns void.
 */
package com.mitebex.apex.component.device.engine.phone.sip.SpeechLib;

import com.inzoom.comjni.ComJniException;
import com.inzoom.comjni.IUnknown;
import com.inzoom.util.Guid;

public interface ISpObjectWithToken extends IUnknown {

	public static final Guid IID = new Guid(0x5b559f40, (short) 0xe952,
			(short) 0x11d2, new char[] {});

	public void setObjectToken(ISpObjectToken pToken) throws ComJniException;

	public void getObjectToken(ISpObjectToken[] ppToken) throws ComJniException;

}
