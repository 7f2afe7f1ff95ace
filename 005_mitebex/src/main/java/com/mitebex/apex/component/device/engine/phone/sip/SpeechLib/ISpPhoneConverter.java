/*
 * Adds conversion between phone strings and phone-id arrays to ISpObjectWithToken, so a converter
 * can be bound to a token. Both directions write into a short array the caller supplies.
 */
package com.mitebex.apex.component.device.engine.phone.sip.SpeechLib;

import com.inzoom.comjni.ComJniException;
import com.inzoom.util.Guid;

public interface ISpPhoneConverter extends ISpObjectWithToken {

	public static final Guid IID = new Guid(0x8445c581, (short) 0x0cac,
			(short) 0x4a38, new char[] {});

	public void phoneToId(short[] pszPhone, short[] pId)
			throws ComJniException;

	public void idToPhone(short[] pId, short[] pszPhone)
			throws ComJniException;

}
