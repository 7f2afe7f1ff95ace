/*
 * Named-value storage under a key: binary, string and DWORD values can be set, read and deleted,
 * and subkeys can be opened, created, deleted or enumerated by index. Names and string values are
 * passed as short arrays. The ISpDataKey arrays filled by openKey and createKey let callers walk
 * down the key tree.
 */
package com.mitebex.apex.component.device.engine.phone.sip.SpeechLib;

import com.inzoom.comjni.ComJniException;
import com.inzoom.comjni.IUnknown;
import com.inzoom.comjni.NativeMemory;
import com.inzoom.util.Guid;

public interface ISpDataKey extends IUnknown {

	public final static Guid IID = new Guid(0x14056581, (short) 0xe16c,
			(short) 0x11d2, new char[] {});

	public void setData(short[] pszValueName, int cbData, byte[] pData)
			throws ComJniException;

	/**
	 * pcbData is an int array so a size can be written back, next to the caller-owned pData
	 * buffer.
	 */
	public void getData(short[] pszValueName, int[] pcbData, byte[] pData)
			throws ComJniException;

	public void setStringValue(short[] pszValueName, short[] pszValue)
			throws ComJniException;

	/**
	 * String reads come back through NativeMemory, not a short array, so the caller gets native
	 * memory to convert; enumKeys and enumValues return names the same way.
	 */
	public void getStringValue(short[] pszValueName,
			NativeMemory ppszValue) throws ComJniException;

	public void setDWORD(short[] pszValueName, int dwValue)
			throws ComJniException;

	public void getDWORD(short[] pszValueName, int[] pdwValue)
			throws ComJniException;

	public void openKey(short[] pszSubKeyName, ISpDataKey[] ppKey)
			throws ComJniException;

	public void createKey(short[] pszSubKey, ISpDataKey[] ppKey)
			throws ComJniException;

	public void deleteKey(short[] pszSubKeyName) throws ComJniException;

	public void deleteValue(short[] pszValueName) throws ComJniException;

	public void enumKeys(int Index, NativeMemory ppszSubKeyName)
			throws ComJniException;

	public void enumValues(int Index, NativeMemory ppszValueName)
			throws ComJniException;

}
