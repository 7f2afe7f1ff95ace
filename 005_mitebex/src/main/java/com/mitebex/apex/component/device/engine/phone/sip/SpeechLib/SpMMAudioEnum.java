/*
 * Wraps an enumerator COM object through IEnumSpObjectTokens, with enumeration inherited from
 * IEnumSpObjectTokensJCW. A new object is built with coCreateInstance on ClassID. The factory
 * methods wrap an existing pointer or IUnknown, returning null when either is absent.
 */
package com.mitebex.apex.component.device.engine.phone.sip.SpeechLib;

import com.mitebex.apex.component.device.engine.phone.sip.SpeechLib.jcw.IEnumSpObjectTokensJCW;
import com.inzoom.comjni.ComJniException;
import com.inzoom.comjni.ComLib;
import com.inzoom.comjni.IUnknown;
import com.inzoom.util.Guid;

public class SpMMAudioEnum extends IEnumSpObjectTokensJCW implements IEnumSpObjectTokens
{
	public static Guid ClassID = new Guid(0xAB1890A0,(short)0xE91F,(short)0x11D2,new char[]{});
	/**
	 * Zero means no object, so null comes back. Any other pointer is wrapped with the caller's
	 * addRef choice.
	 */
	public static SpMMAudioEnum getSpMMAudioEnumFromComPtr(int comPtr,boolean addRef) throws ComJniException
	{
		return comPtr==0 ? null : new SpMMAudioEnum(comPtr,addRef);
	}
	public static SpMMAudioEnum getSpMMAudioEnumFromComPtr(int comPtr) throws ComJniException
	{
		return comPtr==0 ? null : new SpMMAudioEnum(comPtr);
	}
	public static SpMMAudioEnum getSpMMAudioEnumFromUnknown(IUnknown unknown) throws ComJniException
	{
		return unknown==null ? null : new SpMMAudioEnum(unknown);
	}
	public static SpMMAudioEnum convertComPtrToSpMMAudioEnum(int comPtr,boolean addRef) throws ComJniException
	{
		return comPtr==0 ? null : new SpMMAudioEnum(comPtr,true,addRef);
	}
	protected SpMMAudioEnum(int comPtr,boolean addRef) throws ComJniException
	{
		super(comPtr,addRef);
	}
	protected SpMMAudioEnum(int comPtr) throws ComJniException
	{
		super(comPtr);
	}
	protected SpMMAudioEnum(IUnknown unknown) throws ComJniException
	{
		super(unknown);
	}
	/**
	 * Three-flag form used by the convert factory. It passes addRef and adopt straight to the base
	 * class, which handles the reference accounting they select.
	 */
	protected SpMMAudioEnum(int comPtr,boolean addRef,boolean adopt) throws ComJniException
	{
		super(comPtr,addRef,adopt);
	}
	public SpMMAudioEnum(short clsContext) throws ComJniException
	{
		super(ComLib.coCreateInstance(ClassID,IEnumSpObjectTokens.IID,clsContext),false);
	}
	public SpMMAudioEnum() throws ComJniException
	{
		super(ComLib.coCreateInstance(ClassID,IEnumSpObjectTokens.IID),false);
	}
}
