/*
 * Extends ISpDataKey with an identity: setId binds the token to a category id and token id, getId
 * and getCategory read them back, and createInstance builds an object from the token. It also
 * handles storage file paths, removal, UI queries and attribute matching. String results come back
 * through NativeMemory, and flags are passed as ints.
 */
package com.mitebex.apex.component.device.engine.phone.sip.SpeechLib;

import com.inzoom.comjni.ComJniException;
import com.inzoom.comjni.IUnknown;
import com.inzoom.comjni.NativeMemory;
import com.inzoom.util.Guid;

public interface ISpObjectToken extends ISpDataKey {

	public final static Guid IID = new Guid(0x14056589, (short) 0xe16c,
			(short) 0x11d2, new char[] {});

	public void setId(short[] pszCategoryId, short[] pszTokenId,
			int fCreateIfNotExist) throws ComJniException;

	public void getId(NativeMemory ppszCoMemTokenId)
			throws ComJniException;

	public void getCategory(ISpObjectTokenCategory[] ppTokenCategory)
			throws ComJniException;

	/**
	 * The created object is written into ppvObject as native memory. The Guid array selects the
	 * interface, and pUnkOuter is the outer IUnknown for COM aggregation.
	 */
	public void createInstance(IUnknown pUnkOuter, int dwClsContext,
			Guid[] guidWorkaround1, NativeMemory ppvObject) throws ComJniException;

	public void getStorageFileName(Guid[] clsidCaller,
			short[] pszValueName, short[] pszFileNameSpecifier,
			int nFolder, NativeMemory ppszFilePath)
			throws ComJniException;

	public void removeStorageFileName(Guid[] guidWorkaround1,
			short[] pszKeyName, int fDeleteFile) throws ComJniException;

	public void remove(Guid[] guidWorkaround1) throws ComJniException;

	public void isUISupported(short[] pszTypeOfUI,
			NativeMemory pvExtraData
			, int cbExtraData, IUnknown pDataObject,
			int[] pfSupported) throws ComJniException;

	public void displayUI(_RemotableHandle hwndParent, short[] pszTitle,
			short[] pszTypeOfUI, NativeMemory pvExtraData,
			int cbExtraData, IUnknown pDataObject) throws ComJniException;

	/**
	 * pfMatches receives the match result as an int flag in the caller's array.
	 */
	public void matchesAttributes(short[] pszAttributes, int[] pfMatches)
			throws ComJniException;

}
