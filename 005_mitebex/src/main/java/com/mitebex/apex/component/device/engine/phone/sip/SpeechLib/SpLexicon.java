/*
 * Wraps a lexicon COM object exposed as ISpeechLexicon, with all lexicon calls supplied by
 * ISpeechLexiconJCW. Objects are either newly created through coCreateInstance with ClassID or
 * wrapped from an existing pointer or IUnknown via the static factories. The factories return null
 * for a zero pointer or null IUnknown.
 */
package com.mitebex.apex.component.device.engine.phone.sip.SpeechLib;

import com.mitebex.apex.component.device.engine.phone.sip.SpeechLib.jcw.ISpeechLexiconJCW;
import com.inzoom.comjni.ComJniException;
import com.inzoom.comjni.ComLib;
import com.inzoom.comjni.IUnknown;
import com.inzoom.util.Guid;

public class SpLexicon extends ISpeechLexiconJCW implements ISpeechLexicon
{
	public static Guid ClassID = new Guid(0x655E396,(short)0x25D0,(short)0x11D3,new char[]{});
	public static SpLexicon getSpLexiconFromComPtr(int comPtr,boolean addRef) throws ComJniException
	{
		return comPtr==0 ? null : new SpLexicon(comPtr,addRef);
	}
	public static SpLexicon getSpLexiconFromComPtr(int comPtr) throws ComJniException
	{
		return comPtr==0 ? null : new SpLexicon(comPtr);
	}
	/**
	 * A null IUnknown returns null. Otherwise the base constructor obtains the ISpeechLexicon
	 * interface from the given object.
	 */
	public static SpLexicon getSpLexiconFromUnknown(IUnknown unknown) throws ComJniException
	{
		return unknown==null ? null : new SpLexicon(unknown);
	}
	public static SpLexicon convertComPtrToSpLexicon(int comPtr,boolean addRef) throws ComJniException
	{
		return comPtr==0 ? null : new SpLexicon(comPtr,true,addRef);
	}
	protected SpLexicon(int comPtr,boolean addRef) throws ComJniException
	{
		super(comPtr,addRef);
	}
	protected SpLexicon(int comPtr) throws ComJniException
	{
		super(comPtr);
	}
	protected SpLexicon(IUnknown unknown) throws ComJniException
	{
		super(unknown);
	}
	protected SpLexicon(int comPtr,boolean addRef,boolean adopt) throws ComJniException
	{
		super(comPtr,addRef,adopt);
	}
	public SpLexicon(short clsContext) throws ComJniException
	{
		super(ComLib.coCreateInstance(ClassID,ISpeechLexicon.IID,clsContext),false);
	}
	/**
	 * Creates with the library's default context, unlike the constructor that takes clsContext. It
	 * passes false for addRef because creation already hands back one reference.
	 */
	public SpLexicon() throws ComJniException
	{
		super(ComLib.coCreateInstance(ClassID,ISpeechLexicon.IID),false);
	}
}
