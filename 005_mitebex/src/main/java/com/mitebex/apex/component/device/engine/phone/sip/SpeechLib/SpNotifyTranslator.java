/*
 * Wraps a COM object of class ClassID behind ISpNotifyTranslator, with its methods inherited from
 * ISpNotifyTranslatorJCW. The public constructors create a new instance through coCreateInstance.
 * The static factories wrap an existing pointer or IUnknown and return null when it is zero or
 * null.
 */
package com.mitebex.apex.component.device.engine.phone.sip.SpeechLib;

import com.mitebex.apex.component.device.engine.phone.sip.SpeechLib.jcw.ISpNotifyTranslatorJCW;
import com.inzoom.comjni.ComJniException;
import com.inzoom.comjni.ComLib;
import com.inzoom.comjni.IUnknown;
import com.inzoom.util.Guid;

public class SpNotifyTranslator extends ISpNotifyTranslatorJCW implements ISpNotifyTranslator
{
	/**
	 * Public, non-final identifier that both creating constructors pass to coCreateInstance
	 * together with ISpNotifyTranslator.IID.
	 */
	public static Guid ClassID = new Guid(0xE2AE5372,(short)0x5D40,(short)0x11D2,new char[]{});
	public static SpNotifyTranslator getSpNotifyTranslatorFromComPtr(int comPtr,boolean addRef) throws ComJniException
	{
		return comPtr==0 ? null : new SpNotifyTranslator(comPtr,addRef);
	}
	public static SpNotifyTranslator getSpNotifyTranslatorFromComPtr(int comPtr) throws ComJniException
	{
		return comPtr==0 ? null : new SpNotifyTranslator(comPtr);
	}
	public static SpNotifyTranslator getSpNotifyTranslatorFromUnknown(IUnknown unknown) throws ComJniException
	{
		return unknown==null ? null : new SpNotifyTranslator(unknown);
	}
	/**
	 * Calls the three-flag constructor with addRef fixed to true and the caller's flag as adopt.
	 * The two-argument getter instead forwards the caller's flag as addRef.
	 */
	public static SpNotifyTranslator convertComPtrToSpNotifyTranslator(int comPtr,boolean addRef) throws ComJniException
	{
		return comPtr==0 ? null : new SpNotifyTranslator(comPtr,true,addRef);
	}
	protected SpNotifyTranslator(int comPtr,boolean addRef) throws ComJniException
	{
		super(comPtr,addRef);
	}
	protected SpNotifyTranslator(int comPtr) throws ComJniException
	{
		super(comPtr);
	}
	protected SpNotifyTranslator(IUnknown unknown) throws ComJniException
	{
		super(unknown);
	}
	protected SpNotifyTranslator(int comPtr,boolean addRef,boolean adopt) throws ComJniException
	{
		super(comPtr,addRef,adopt);
	}
	public SpNotifyTranslator(short clsContext) throws ComJniException
	{
		super(ComLib.coCreateInstance(ClassID,ISpNotifyTranslator.IID,clsContext),false);
	}
	/**
	 * Uses coCreateInstance without a context argument. It passes false for addRef since the
	 * returned interface already holds one reference.
	 */
	public SpNotifyTranslator() throws ComJniException
	{
		super(ComLib.coCreateInstance(ClassID,ISpNotifyTranslator.IID),false);
	}
}
