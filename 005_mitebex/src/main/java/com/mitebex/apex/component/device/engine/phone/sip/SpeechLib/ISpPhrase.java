/*
 * Reads a phrase as native memory, either in plain or in serialized form. It also extracts text
 * for a range of elements, with text replacements switched by an int flag, and discards the parts
 * selected by dwValueTypes.
 */
package com.mitebex.apex.component.device.engine.phone.sip.SpeechLib;

import com.inzoom.comjni.ComJniException;
import com.inzoom.comjni.IUnknown;
import com.inzoom.comjni.NativeMemory;
import com.inzoom.util.Guid;

public interface ISpPhrase extends IUnknown {

	public static final Guid IID = new Guid(0x1a5c0354, (short) 0xb621,
			(short) 0x4b5a, new char[] {});

	public void getPhrase(NativeMemory ppCoMemPhrase)
			throws ComJniException;

	public void getSerializedPhrase(NativeMemory ppCoMemPhrase
	) throws ComJniException;

	/**
	 * ulStart and ulCount pick the elements; the text lands in ppszCoMemText and the display
	 * attributes in pbDisplayAttributes.
	 */
	public void getText(int ulStart, int ulCount, int fUseTextReplacements,
			NativeMemory ppszCoMemText,
			byte[] pbDisplayAttributes) throws ComJniException;

	public void discard(int dwValueTypes) throws ComJniException;

}
