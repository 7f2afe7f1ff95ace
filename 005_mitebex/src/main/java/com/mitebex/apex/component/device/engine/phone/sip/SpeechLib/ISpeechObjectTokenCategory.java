/*
 * Declares a token category, the type returned by ISpeechObjectToken.getCategory; it carries a
 * default token id and a data key, and enumerateTokens returns an ISpeechObjectTokens collection,
 * optionally narrowed by required and optional attribute strings.
 */
package com.mitebex.apex.component.device.engine.phone.sip.SpeechLib;

import com.inzoom.comjni.ComJniException;
import com.inzoom.comjni.IDispatch;
import com.inzoom.util.Guid;

public interface ISpeechObjectTokenCategory extends IDispatch
{
	public static final Guid IID = new Guid(0xCA7EAC50, (short)0x2D01, (short)0x4145, new char[] { });

	public String getId() throws ComJniException;
	public void setDefault(String tokenId) throws ComJniException;
	public String getDefault() throws ComJniException;
	public void setId(String id) throws ComJniException;
	/**
	 * The boolean create argument exists only in this form; setId(String) leaves it out.
	 */
	public void setId(String id, boolean create) throws ComJniException;
	public ISpeechDataKey getDataKey() throws ComJniException;
	public ISpeechDataKey getDataKey(int location) throws ComJniException;
	public ISpeechObjectTokens enumerateTokens() throws ComJniException;
	public ISpeechObjectTokens enumerateTokens(String requiredAttributes) throws ComJniException;
	public ISpeechObjectTokens enumerateTokens(String requiredAttributes, String optionalAttributes) throws ComJniException;
}
