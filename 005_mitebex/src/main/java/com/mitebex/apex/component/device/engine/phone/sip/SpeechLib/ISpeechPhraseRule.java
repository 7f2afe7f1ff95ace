/*
 * One rule in a recognized phrase, giving its name, id, the span of elements it covers, and int
 * and float confidence readings; getParent and getChildren link rules into a tree whose lists of
 * children are ISpeechPhraseRules collections.
 */
package com.mitebex.apex.component.device.engine.phone.sip.SpeechLib;

import com.inzoom.comjni.ComJniException;
import com.inzoom.comjni.IDispatch;
import com.inzoom.util.Guid;

public interface ISpeechPhraseRule extends IDispatch
{
	public static final Guid IID = new Guid(0xA7BFE112, (short)0xA4A0, (short)0x48D9, new char[] { });

	public String getName() throws ComJniException;
	public int getId() throws ComJniException;
	public int getFirstElement() throws ComJniException;
	public int getNumberOfElements() throws ComJniException;
	public ISpeechPhraseRule getParent() throws ComJniException;
	public ISpeechPhraseRules getChildren() throws ComJniException;
	public int getConfidence() throws ComJniException;
	public float getEngineConfidence() throws ComJniException;
}
