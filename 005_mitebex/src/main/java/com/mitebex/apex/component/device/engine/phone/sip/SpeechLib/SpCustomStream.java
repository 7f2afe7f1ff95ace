/*
 * Wraps a COM object reached through the ISpeechCustomStream interface as a Java object, with all
 * interface calls inherited from ISpeechCustomStreamJCW. There are two ways to get one. The public
 * constructors create a new COM object of class ClassID. The static factories wrap an interface
 * pointer or IUnknown that the caller already holds.
 */
package com.mitebex.apex.component.device.engine.phone.sip.SpeechLib;

import com.mitebex.apex.component.device.engine.phone.sip.SpeechLib.jcw.ISpeechCustomStreamJCW;
import com.inzoom.comjni.ComJniException;
import com.inzoom.comjni.ComLib;
import com.inzoom.comjni.IUnknown;
import com.inzoom.util.Guid;

public class SpCustomStream extends ISpeechCustomStreamJCW implements ISpeechCustomStream
{
	/**
	 * Class identifier that both public constructors pass to coCreateInstance along with the
	 * ISpeechCustomStream interface identifier. It is public and not final, so reassigning it
	 * changes what every later construction creates.
	 */
	public static Guid ClassID = new Guid(0x8DBEF13F,(short)0x1948,(short)0x4AA8,new char[]{});
	/**
	 * A zero pointer returns null instead of a wrapper around nothing. Otherwise addRef goes
	 * unchanged to the base constructor, which decides whether to take an extra reference.
	 */
	public static SpCustomStream getSpCustomStreamFromComPtr(int comPtr,boolean addRef) throws ComJniException
	{
		return comPtr==0 ? null : new SpCustomStream(comPtr,addRef);
	}
	public static SpCustomStream getSpCustomStreamFromComPtr(int comPtr) throws ComJniException
	{
		return comPtr==0 ? null : new SpCustomStream(comPtr);
	}
	public static SpCustomStream getSpCustomStreamFromUnknown(IUnknown unknown) throws ComJniException
	{
		return unknown==null ? null : new SpCustomStream(unknown);
	}
	public static SpCustomStream convertComPtrToSpCustomStream(int comPtr,boolean addRef) throws ComJniException
	{
		return comPtr==0 ? null : new SpCustomStream(comPtr,true,addRef);
	}
	protected SpCustomStream(int comPtr,boolean addRef) throws ComJniException
	{
		super(comPtr,addRef);
	}
	protected SpCustomStream(int comPtr) throws ComJniException
	{
		super(comPtr);
	}
	protected SpCustomStream(IUnknown unknown) throws ComJniException
	{
		super(unknown);
	}
	protected SpCustomStream(int comPtr,boolean addRef,boolean adopt) throws ComJniException
	{
		super(comPtr,addRef,adopt);
	}
	public SpCustomStream(short clsContext) throws ComJniException
	{
		super(ComLib.coCreateInstance(ClassID,ISpeechCustomStream.IID,clsContext),false);
	}
	/**
	 * Uses the overload of coCreateInstance without a context argument. It passes false for addRef
	 * because a COM creation call returns an interface that already carries one reference.
	 */
	public SpCustomStream() throws ComJniException
	{
		super(ComLib.coCreateInstance(ClassID,ISpeechCustomStream.IID),false);
	}
}
