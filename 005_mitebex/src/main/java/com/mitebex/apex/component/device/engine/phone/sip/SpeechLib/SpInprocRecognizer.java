/*
 * Wraps a recognizer COM object through the ISpeechRecognizer interface, with recognizer calls
 * inherited from ISpeechRecognizerJCW. A fresh object comes from a public constructor that runs
 * coCreateInstance on ClassID. The static methods wrap a pointer or IUnknown already held and hand
 * back null when given zero or null.
 */
package com.mitebex.apex.component.device.engine.phone.sip.SpeechLib;

import com.mitebex.apex.component.device.engine.phone.sip.SpeechLib.jcw.ISpeechRecognizerJCW;
import com.inzoom.comjni.ComJniException;
import com.inzoom.comjni.ComLib;
import com.inzoom.comjni.IUnknown;
import com.inzoom.util.Guid;

public class SpInprocRecognizer extends ISpeechRecognizerJCW implements ISpeechRecognizer
{
	/**
	 * Public, non-final class identifier that both creating constructors read at call time.
	 */
	public static Guid ClassID = new Guid(0x41B89B6B,(short)0x9399,(short)0x11D2,new char[]{});
	public static SpInprocRecognizer getSpInprocRecognizerFromComPtr(int comPtr,boolean addRef) throws ComJniException
	{
		return comPtr==0 ? null : new SpInprocRecognizer(comPtr,addRef);
	}
	public static SpInprocRecognizer getSpInprocRecognizerFromComPtr(int comPtr) throws ComJniException
	{
		return comPtr==0 ? null : new SpInprocRecognizer(comPtr);
	}
	public static SpInprocRecognizer getSpInprocRecognizerFromUnknown(IUnknown unknown) throws ComJniException
	{
		return unknown==null ? null : new SpInprocRecognizer(unknown);
	}
	public static SpInprocRecognizer convertComPtrToSpInprocRecognizer(int comPtr,boolean addRef) throws ComJniException
	{
		return comPtr==0 ? null : new SpInprocRecognizer(comPtr,true,addRef);
	}
	protected SpInprocRecognizer(int comPtr,boolean addRef) throws ComJniException
	{
		super(comPtr,addRef);
	}
	protected SpInprocRecognizer(int comPtr) throws ComJniException
	{
		super(comPtr);
	}
	protected SpInprocRecognizer(IUnknown unknown) throws ComJniException
	{
		super(unknown);
	}
	protected SpInprocRecognizer(int comPtr,boolean addRef,boolean adopt) throws ComJniException
	{
		super(comPtr,addRef,adopt);
	}
	/**
	 * Forwards clsContext to coCreateInstance so the caller picks the server context the object
	 * runs in. It passes false for addRef since the newly created interface already holds its
	 * reference.
	 */
	public SpInprocRecognizer(short clsContext) throws ComJniException
	{
		super(ComLib.coCreateInstance(ClassID,ISpeechRecognizer.IID,clsContext),false);
	}
	public SpInprocRecognizer() throws ComJniException
	{
		super(ComLib.coCreateInstance(ClassID,ISpeechRecognizer.IID),false);
	}
}
