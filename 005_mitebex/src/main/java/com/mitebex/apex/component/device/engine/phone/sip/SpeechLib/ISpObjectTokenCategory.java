/*
 * Extends ISpDataKey for a category of tokens: setId selects the category, getDataKey opens its
 * data keys, and enumTokens yields an IEnumSpObjectTokens over its tokens. Default token ids are
 * set as short arrays and read back through NativeMemory.
 */
package com.mitebex.apex.component.device.engine.phone.sip.SpeechLib;

import com.inzoom.comjni.ComJniException;
import com.inzoom.comjni.NativeMemory;
import com.inzoom.util.Guid;

public interface ISpObjectTokenCategory extends ISpDataKey {

	public final static Guid IID = new Guid(0x2d3d3845, (short) 0x39af,
			(short) 0x4850, new char[] {});

	public void setId(short[] pszCategoryId, int fCreateIfNotExist)
			throws ComJniException;

	public void getId(NativeMemory ppszCoMemCategoryId)
			throws ComJniException;

	public void getDataKey(int spdkl, ISpDataKey[] ppDataKey)
			throws ComJniException;

	/**
	 * The required and optional attribute filters are Java Strings here, unlike the short arrays
	 * used elsewhere in this interface.
	 */
	public void enumTokens(String pszReqAttribs, String pszOptAttribs,
			IEnumSpObjectTokens[] ppEnum) throws ComJniException;

	public void setDefaultTokenId(short[] pszTokenId) throws ComJniException;

	public void getDefaultTokenId(NativeMemory ppszCoMemTokenId)
			throws ComJniException;

}
