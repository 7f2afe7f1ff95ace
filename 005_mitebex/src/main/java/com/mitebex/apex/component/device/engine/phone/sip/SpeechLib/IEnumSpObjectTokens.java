/*
 * A COM enumerator over ISpObjectToken objects, declared as a Java interface. Every method returns
 * void, so results come back through arrays the caller passes in, and failures are raised as
 * ComJniException.
 */
package com.mitebex.apex.component.device.engine.phone.sip.SpeechLib;

import com.inzoom.comjni.ComJniException;
import com.inzoom.comjni.IUnknown;
import com.inzoom.util.Guid;

public interface IEnumSpObjectTokens extends IUnknown {

	public Guid IID = new Guid(0x06b64f9e, (short) 0x7fda, (short) 0x11d2,
			new char[] {});

	public void next(int celt, ISpObjectToken[] pelt, int[] pceltFetched)
			throws ComJniException;

	public void skip(int celt) throws ComJniException;

	public void reset() throws ComJniException;

	public void clone_(IEnumSpObjectTokens[] ppEnum)
			throws ComJniException;

	public void item(int index, ISpObjectToken[] token) throws ComJniException;

	public void getCount(int[] count) throws ComJniException;

}
