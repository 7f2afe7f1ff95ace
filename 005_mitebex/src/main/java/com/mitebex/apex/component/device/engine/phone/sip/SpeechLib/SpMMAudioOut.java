/*
 * Wraps an audio COM object of class ClassID through ISpeechMMSysAudio, sharing its base class and
 * interface with SpMMAudioIn. New objects come from coCreateInstance in the public constructors.
 * Existing pointers or IUnknown references are wrapped through the static factories, which return
 * null when the input is zero or null.
 */
package com.mitebex.apex.component.device.engine.phone.sip.SpeechLib;

import com.mitebex.apex.component.device.engine.phone.sip.SpeechLib.jcw.ISpeechMMSysAudioJCW;
import com.inzoom.comjni.ComJniException;
import com.inzoom.comjni.ComLib;
import com.inzoom.comjni.IUnknown;
import com.inzoom.util.Guid;

public class SpMMAudioOut extends ISpeechMMSysAudioJCW implements ISpeechMMSysAudio
{
	/**
	 * Identifier that separates this class's created objects from those of SpMMAudioIn. It is
	 * public and reassignable, so later creations follow any change.
	 */
	public static Guid ClassID = new Guid(0xA8C680EB,(short)0x3D32,(short)0x11D2,new char[]{});
	public static SpMMAudioOut getSpMMAudioOutFromComPtr(int comPtr,boolean addRef) throws ComJniException
	{
		return comPtr==0 ? null : new SpMMAudioOut(comPtr,addRef);
	}
	public static SpMMAudioOut getSpMMAudioOutFromComPtr(int comPtr) throws ComJniException
	{
		return comPtr==0 ? null : new SpMMAudioOut(comPtr);
	}
	public static SpMMAudioOut getSpMMAudioOutFromUnknown(IUnknown unknown) throws ComJniException
	{
		return unknown==null ? null : new SpMMAudioOut(unknown);
	}
	/**
	 * Passes true as addRef and the caller's flag as the adopt argument of the three-flag
	 * constructor. A zero pointer returns null.
	 */
	public static SpMMAudioOut convertComPtrToSpMMAudioOut(int comPtr,boolean addRef) throws ComJniException
	{
		return comPtr==0 ? null : new SpMMAudioOut(comPtr,true,addRef);
	}
	protected SpMMAudioOut(int comPtr,boolean addRef) throws ComJniException
	{
		super(comPtr,addRef);
	}
	protected SpMMAudioOut(int comPtr) throws ComJniException
	{
		super(comPtr);
	}
	protected SpMMAudioOut(IUnknown unknown) throws ComJniException
	{
		super(unknown);
	}
	protected SpMMAudioOut(int comPtr,boolean addRef,boolean adopt) throws ComJniException
	{
		super(comPtr,addRef,adopt);
	}
	public SpMMAudioOut(short clsContext) throws ComJniException
	{
		super(ComLib.coCreateInstance(ClassID,ISpeechMMSysAudio.IID,clsContext),false);
	}
	public SpMMAudioOut() throws ComJniException
	{
		super(ComLib.coCreateInstance(ClassID,ISpeechMMSysAudio.IID),false);
	}
}
