/*
 * Wraps a COM object exposed through ISpeechFileStream, inheriting every stream operation from
 * ISpeechFileStreamJCW. A caller either constructs a fresh object, which runs coCreateInstance
 * with ClassID, or turns an existing pointer or IUnknown into a wrapper through the static
 * factories. Each factory maps an absent input to null.
 */
package com.mitebex.apex.component.device.engine.phone.sip.SpeechLib;

import com.mitebex.apex.component.device.engine.phone.sip.SpeechLib.jcw.ISpeechFileStreamJCW;
import com.inzoom.comjni.ComJniException;
import com.inzoom.comjni.ComLib;
import com.inzoom.comjni.IUnknown;
import com.inzoom.util.Guid;

public class SpFileStream extends ISpeechFileStreamJCW implements ISpeechFileStream
{
	/**
	 * Identifier of the COM class that the public constructors instantiate. It is mutable and
	 * static, so a change affects every later construction.
	 */
	public static Guid ClassID = new Guid(0x947812B3,(short)0x2AE1,(short)0x4644,new char[]{});
	public static SpFileStream getSpFileStreamFromComPtr(int comPtr,boolean addRef) throws ComJniException
	{
		return comPtr==0 ? null : new SpFileStream(comPtr,addRef);
	}
	public static SpFileStream getSpFileStreamFromComPtr(int comPtr) throws ComJniException
	{
		return comPtr==0 ? null : new SpFileStream(comPtr);
	}
	public static SpFileStream getSpFileStreamFromUnknown(IUnknown unknown) throws ComJniException
	{
		return unknown==null ? null : new SpFileStream(unknown);
	}
	/**
	 * Unlike the getters, this passes true as the addRef argument and the caller's flag as the
	 * third, adopt, argument. A zero pointer still yields null.
	 */
	public static SpFileStream convertComPtrToSpFileStream(int comPtr,boolean addRef) throws ComJniException
	{
		return comPtr==0 ? null : new SpFileStream(comPtr,true,addRef);
	}
	protected SpFileStream(int comPtr,boolean addRef) throws ComJniException
	{
		super(comPtr,addRef);
	}
	protected SpFileStream(int comPtr) throws ComJniException
	{
		super(comPtr);
	}
	protected SpFileStream(IUnknown unknown) throws ComJniException
	{
		super(unknown);
	}
	protected SpFileStream(int comPtr,boolean addRef,boolean adopt) throws ComJniException
	{
		super(comPtr,addRef,adopt);
	}
	public SpFileStream(short clsContext) throws ComJniException
	{
		super(ComLib.coCreateInstance(ClassID,ISpeechFileStream.IID,clsContext),false);
	}
	public SpFileStream() throws ComJniException
	{
		super(ComLib.coCreateInstance(ClassID,ISpeechFileStream.IID),false);
	}
}
