/*
 * Converts between a phoneme string and a Variant of phone ids with phoneToId and idToPhone, and
 * exposes a settable language id; every call may throw ComJniException.
 */
package com.mitebex.apex.component.device.engine.phone.sip.SpeechLib;

import com.inzoom.comjni.ComJniException;
import com.inzoom.comjni.IDispatch;
import com.inzoom.comjni.Variant;
import com.inzoom.util.Guid;

public interface ISpeechPhoneConverter extends IDispatch {

	public static final Guid IID = new Guid(0xC3E4F353, (short) 0x433F, (short) 0x43D6,
			new char[]{});

	public int getLanguageId() throws ComJniException;

	public void setLanguageId(int LanguageId) throws ComJniException;

	public Variant phoneToId(String Phonemes) throws ComJniException;

	public String idToPhone(Variant IdArray) throws ComJniException;

}
