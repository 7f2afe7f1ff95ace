/*
 * Declares the COM automation contract for an object token: an entry with an id, a description,
 * attributes and a data key, which belongs to an ISpeechObjectTokenCategory. Tokens are returned
 * by ISpeechObjectTokens.item or are pointed at an entry through setId, and createInstance returns
 * a new object as a raw IUnknown. Many calls form overload ladders in which each longer form adds
 * one trailing argument.
 */
package com.mitebex.apex.component.device.engine.phone.sip.SpeechLib;

import com.inzoom.comjni.ComJniException;
import com.inzoom.comjni.IDispatch;
import com.inzoom.comjni.IUnknown;
import com.inzoom.comjni.Variant;
import com.inzoom.util.Guid;

public interface ISpeechObjectToken extends IDispatch
{
	public static final Guid IID = new Guid(0xC74A3ADC, (short)0xB727, (short)0x4500, new char[] { });

	public String getId() throws ComJniException;
	public ISpeechDataKey getDataKey() throws ComJniException;
	public ISpeechObjectTokenCategory getCategory() throws ComJniException;
	public String getDescription() throws ComJniException;
	public String getDescription(int locale) throws ComJniException;
	public void setId(String keyId) throws ComJniException;
	public void setId(String categoryId, String tokenId) throws ComJniException;
	/**
	 * The fCreate flag is passed only by this longest form; the two shorter setId forms leave it
	 * out.
	 */
	public void setId(String categoryId, String tokenId, boolean fCreate) throws ComJniException;
	public String getAttribute(String attributeName) throws ComJniException;
	public IUnknown createInstance() throws ComJniException;
	public IUnknown createInstance(IUnknown outer) throws ComJniException;
	public IUnknown createInstance(IUnknown outer, int clsContext) throws ComJniException;
	public void remove(String objectStorageCLSID) throws ComJniException;
	public String getStorageFileName(String objectStorageCLSID, String keyName, String fileName, int folder) throws ComJniException;
	public void removeStorageFileName(String objectStorageCLSID, String keyName, boolean fDeleteFile) throws ComJniException;
	public boolean isUISupported(String typeOfUI) throws ComJniException;
	public boolean isUISupported(String typeOfUI, Variant[] extraData) throws ComJniException;
	public boolean isUISupported(String typeOfUI, Variant[] extraData, IUnknown object) throws ComJniException;
	/**
	 * The window handle is taken as a plain int, and after hwnd and title the displayUI ladder
	 * matches the isUISupported ladder argument for argument.
	 */
	public void displayUI(int hwnd, String title, String typeOfUI) throws ComJniException;
	public void displayUI(int hwnd, String title, String typeOfUI, Variant[] extraData) throws ComJniException;
	public void displayUI(int hwnd, String title, String typeOfUI, Variant[] extraData, IUnknown object) throws ComJniException;
	public boolean matchesAttributes(String attributes) throws ComJniException;
}
