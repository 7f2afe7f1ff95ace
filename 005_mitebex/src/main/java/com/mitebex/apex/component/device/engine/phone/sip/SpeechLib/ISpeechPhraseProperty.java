/*
 * One property of a recognized phrase, giving its name, id, Variant value, the span of elements it
 * covers, and two confidence readings. getParent and getChildren link properties into a tree, with
 * each list of children held in an ISpeechPhraseProperties collection.
 */
package com.mitebex.apex.component.device.engine.phone.sip.SpeechLib;

import com.inzoom.comjni.ComJniException;
import com.inzoom.comjni.IDispatch;
import com.inzoom.comjni.Variant;
import com.inzoom.util.Guid;

public interface ISpeechPhraseProperty extends IDispatch
{
	public static final Guid IID = new Guid(0xCE563D48, (short)0x961E, (short)0x4732, new char[] { });

	public String getName() throws ComJniException;
	public int getId() throws ComJniException;
	public Variant getValue() throws ComJniException;
	public int getFirstElement() throws ComJniException;
	public int getNumberOfElements() throws ComJniException;
	public float getEngineConfidence() throws ComJniException;
	public int getConfidence() throws ComJniException;
	public ISpeechPhraseProperty getParent() throws ComJniException;
	public ISpeechPhraseProperties getChildren() throws ComJniException;
}
