/*
 * Wraps an audio COM object of class ClassID behind the ISpeechMMSysAudio interface, with audio
 * calls inherited from ISpeechMMSysAudioJCW. It is built either by a creating constructor or by
 * static factories that wrap an existing pointer or IUnknown. The factories yield null for zero or
 * null input.
 */
package com.mitebex.apex.component.device.engine.phone.sip.SpeechLib;

import com.mitebex.apex.component.device.engine.phone.sip.SpeechLib.jcw.ISpeechMMSysAudioJCW;
import com.inzoom.comjni.ComJniException;
import com.inzoom.comjni.ComLib;
import com.inzoom.comjni.IUnknown;
import com.inzoom.util.Guid;

public class SpMMAudioIn extends ISpeechMMSysAudioJCW implements ISpeechMMSysAudio
{
	/**
	 * Class identifier used by both creating constructors. It is the only thing in this class that
	 * differs from SpMMAudioOut, which uses the same interface and base.
	 */
	public static Guid ClassID = new Guid(0xCF3D2E50,(short)0x53F2,(short)0x11D2,new char[]{});
	public static SpMMAudioIn getSpMMAudioInFromComPtr(int comPtr,boolean addRef) throws ComJniException
	{
		return comPtr==0 ? null : new SpMMAudioIn(comPtr,addRef);
	}
	public static SpMMAudioIn getSpMMAudioInFromComPtr(int comPtr) throws ComJniException
	{
		return comPtr==0 ? null : new SpMMAudioIn(comPtr);
	}
	public static SpMMAudioIn getSpMMAudioInFromUnknown(IUnknown unknown) throws ComJniException
	{
		return unknown==null ? null : new SpMMAudioIn(unknown);
	}
	public static SpMMAudioIn convertComPtrToSpMMAudioIn(int comPtr,boolean addRef) throws ComJniException
	{
		return comPtr==0 ? null : new SpMMAudioIn(comPtr,true,addRef);
	}
	protected SpMMAudioIn(int comPtr,boolean addRef) throws ComJniException
	{
		super(comPtr,addRef);
	}
	protected SpMMAudioIn(int comPtr) throws ComJniException
	{
		super(comPtr);
	}
	protected SpMMAudioIn(IUnknown unknown) throws ComJniException
	{
		super(unknown);
	}
	protected SpMMAudioIn(int comPtr,boolean addRef,boolean adopt) throws ComJniException
	{
		super(comPtr,addRef,adopt);
	}
	/**
	 * The caller's clsContext goes to coCreateInstance, and addRef is false since a new COM object
	 * arrives already referenced.
	 */
	public SpMMAudioIn(short clsContext) throws ComJniException
	{
		super(ComLib.coCreateInstance(ClassID,ISpeechMMSysAudio.IID,clsContext),false);
	}
	public SpMMAudioIn() throws ComJniException
	{
		super(ComLib.coCreateInstance(ClassID,ISpeechMMSysAudio.IID),false);
	}
}
