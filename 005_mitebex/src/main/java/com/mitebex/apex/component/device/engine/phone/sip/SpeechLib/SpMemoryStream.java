/*
 * Wraps a memory stream COM object exposed as ISpeechMemoryStream, with stream operations
 * inherited from ISpeechMemoryStreamJCW. A caller creates a new object through coCreateInstance
 * with ClassID, or wraps a pointer or IUnknown it already holds via the static factories. Absent
 * input gives null rather than a wrapper.
 */
package com.mitebex.apex.component.device.engine.phone.sip.SpeechLib;

import com.mitebex.apex.component.device.engine.phone.sip.SpeechLib.jcw.ISpeechMemoryStreamJCW;
import com.inzoom.comjni.ComJniException;
import com.inzoom.comjni.ComLib;
import com.inzoom.comjni.IUnknown;
import com.inzoom.util.Guid;

public class SpMemoryStream extends ISpeechMemoryStreamJCW implements ISpeechMemoryStream
{
	/**
	 * Class identifier read by both public constructors when they create the COM object.
	 */
	public static Guid ClassID = new Guid(0x5FB7EF7D,(short)0xDFF4,(short)0x468A,new char[]{});
	public static SpMemoryStream getSpMemoryStreamFromComPtr(int comPtr,boolean addRef) throws ComJniException
	{
		return comPtr==0 ? null : new SpMemoryStream(comPtr,addRef);
	}
	/**
	 * One-argument form that leaves the reference choice to the base constructor's default. Zero
	 * still gives null.
	 */
	public static SpMemoryStream getSpMemoryStreamFromComPtr(int comPtr) throws ComJniException
	{
		return comPtr==0 ? null : new SpMemoryStream(comPtr);
	}
	public static SpMemoryStream getSpMemoryStreamFromUnknown(IUnknown unknown) throws ComJniException
	{
		return unknown==null ? null : new SpMemoryStream(unknown);
	}
	public static SpMemoryStream convertComPtrToSpMemoryStream(int comPtr,boolean addRef) throws ComJniException
	{
		return comPtr==0 ? null : new SpMemoryStream(comPtr,true,addRef);
	}
	protected SpMemoryStream(int comPtr,boolean addRef) throws ComJniException
	{
		super(comPtr,addRef);
	}
	protected SpMemoryStream(int comPtr) throws ComJniException
	{
		super(comPtr);
	}
	protected SpMemoryStream(IUnknown unknown) throws ComJniException
	{
		super(unknown);
	}
	protected SpMemoryStream(int comPtr,boolean addRef,boolean adopt) throws ComJniException
	{
		super(comPtr,addRef,adopt);
	}
	/**
	 * clsContext is forwarded to coCreateInstance; addRef is false because the created interface
	 * already carries its reference.
	 */
	public SpMemoryStream(short clsContext) throws ComJniException
	{
		super(ComLib.coCreateInstance(ClassID,ISpeechMemoryStream.IID,clsContext),false);
	}
	public SpMemoryStream() throws ComJniException
	{
		super(ComLib.coCreateInstance(ClassID,ISpeechMemoryStream.IID),false);
	}
}
