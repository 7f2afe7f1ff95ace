/*
 * Wraps a speech recognition context COM object as ISpeechRecoContext and adds subscription to its
 * _ISpeechRecoContextEvents notifications. Registered listeners live in eventHandlers. Adding
 * builds a handler around the listener, advises it on this object and records it. Removing finds
 * the handler by listener identity, unadvises it and drops it from the list. Construction and
 * wrapping go through public constructors that call coCreateInstance with ClassID, or through
 * static factories that return null for a zero pointer or null IUnknown.
 */
package com.mitebex.apex.component.device.engine.phone.sip.SpeechLib;

import com.mitebex.apex.component.device.engine.phone.sip.SpeechLib.impl._ISpeechRecoContextEventsHandlerImpl;
import com.mitebex.apex.component.device.engine.phone.sip.SpeechLib.jcw.ISpeechRecoContextJCW;
import com.inzoom.comjni.ComJniException;
import com.inzoom.comjni.ComLib;
import com.inzoom.comjni.IUnknown;
import com.inzoom.util.Guid;

import java.util.Vector;

public class SpInProcRecoContext extends ISpeechRecoContextJCW implements ISpeechRecoContext
{
	public static Guid ClassID = new Guid(0x73AD6842,(short)0xACE0,(short)0x45E8,new char[]{});
	public static SpInProcRecoContext getSpInProcRecoContextFromComPtr(int comPtr,boolean addRef) throws ComJniException
	{
		return comPtr==0 ? null : new SpInProcRecoContext(comPtr,addRef);
	}
	public static SpInProcRecoContext getSpInProcRecoContextFromComPtr(int comPtr) throws ComJniException
	{
		return comPtr==0 ? null : new SpInProcRecoContext(comPtr);
	}
	public static SpInProcRecoContext getSpInProcRecoContextFromUnknown(IUnknown unknown) throws ComJniException
	{
		return unknown==null ? null : new SpInProcRecoContext(unknown);
	}
	public static SpInProcRecoContext convertComPtrToSpInProcRecoContext(int comPtr,boolean addRef) throws ComJniException
	{
		return comPtr==0 ? null : new SpInProcRecoContext(comPtr,true,addRef);
	}
	protected SpInProcRecoContext(int comPtr,boolean addRef) throws ComJniException
	{
		super(comPtr,addRef);
	}
	protected SpInProcRecoContext(int comPtr) throws ComJniException
	{
		super(comPtr);
	}
	protected SpInProcRecoContext(IUnknown unknown) throws ComJniException
	{
		super(unknown);
	}
	protected SpInProcRecoContext(int comPtr,boolean addRef,boolean adopt) throws ComJniException
	{
		super(comPtr,addRef,adopt);
	}
	public SpInProcRecoContext(short clsContext) throws ComJniException
	{
		super(ComLib.coCreateInstance(ClassID,ISpeechRecoContext.IID,clsContext),false);
	}
	public SpInProcRecoContext() throws ComJniException
	{
		super(ComLib.coCreateInstance(ClassID,ISpeechRecoContext.IID),false);
	}

/**
 * Holds one handler per successful add, in the order added. Duplicates are kept, so a listener
 * added twice is advised twice and needs two removes.
 */
Vector eventHandlers = new Vector();
public void add_ISpeechRecoContextEventsListener(_ISpeechRecoContextEvents listener) throws ComJniException
{
	_ISpeechRecoContextEventsHandlerImpl eventHandlerImpl = new _ISpeechRecoContextEventsHandlerImpl(listener);
	// Advising happens before the handler is stored, so if it throws, nothing is recorded and
	// nothing needs undoing.
	eventHandlerImpl.advise(this,_ISpeechRecoContextEvents.DIID);
	eventHandlers.addElement(eventHandlerImpl);
}
public void remove_ISpeechRecoContextEventsListener(_ISpeechRecoContextEvents listener) throws ComJniException
{
	int i = 0;
	while (i<eventHandlers.size())
	{
		// Matches by reference, not equals. Only the first match is unadvised; if unadvising
		// throws, the entry stays in the list because removal comes after it.
		if (((_ISpeechRecoContextEventsHandlerImpl)eventHandlers.elementAt(i)).listener==listener)
		{
			((_ISpeechRecoContextEventsHandlerImpl)eventHandlers.elementAt(i)).unAdvise(this);
			eventHandlers.removeElementAt(i);
			return;
		}
		i++;
	}
	// Reached when no stored handler wraps this listener, including when the list is empty or the
	// listener was already removed.
	throw new IllegalArgumentException();
}
}
