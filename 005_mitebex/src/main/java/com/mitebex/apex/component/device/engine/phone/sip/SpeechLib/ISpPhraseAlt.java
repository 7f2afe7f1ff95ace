/*
 * An alternate of an ISpPhrase: getAltInfo fills four caller arrays with the parent phrase, the
 * starting element, and the element counts on each side. commit takes no arguments.
 */
package com.mitebex.apex.component.device.engine.phone.sip.SpeechLib;

import com.inzoom.comjni.ComJniException;
import com.inzoom.util.Guid;

public interface ISpPhraseAlt extends ISpPhrase {

	public static final Guid IID = new Guid(0x8fcebc98, (short) 0x4e49,
			(short) 0x4067, new char[] {});

	public void getAltInfo(ISpPhrase[] ppParent, int[] pulStartElement,
			int[] pcElements, int[] pcAltElements) throws ComJniException;

	public void commit() throws ComJniException;

}
