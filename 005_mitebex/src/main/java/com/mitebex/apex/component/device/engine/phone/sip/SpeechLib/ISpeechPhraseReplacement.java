/*
 * One replacement entry, made up of text with display attributes that covers a run of phrase
 * elements given by a first element and an element count.
 */
package com.mitebex.apex.component.device.engine.phone.sip.SpeechLib;

import com.inzoom.comjni.ComJniException;
import com.inzoom.comjni.IDispatch;
import com.inzoom.util.Guid;

public interface ISpeechPhraseReplacement extends IDispatch
{
	public static final Guid IID = new Guid(0x2890A410, (short)0x53A7, (short)0x4FB5, new char[] { });

	public int getDisplayAttributes() throws ComJniException;
	public String getText() throws ComJniException;
	public int getFirstElement() throws ComJniException;
	public int getNumberOfElements() throws ComJniException;
}
