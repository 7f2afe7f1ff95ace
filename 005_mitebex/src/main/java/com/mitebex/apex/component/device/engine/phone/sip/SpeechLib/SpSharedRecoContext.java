/*
 * Wraps an ISpeechRecoContext COM object and also lets Java listeners receive its
 * _ISpeechRecoContextEvents. Construction follows the same paths as the other wrappers: creation
 * by ClassID, or adoption of a pointer or IUnknown. Adding a listener wraps it in a handler,
 * advises that handler on this object, and records it in eventHandlers. Removing a listener
 * searches that list, unadvises the matching handler, and drops it, so every listener that is
 * added must later be removed through the same object.
 */
package com.mitebex.apex.component.device.engine.phone.sip.SpeechLib;

import com.mitebex.apex.component.device.engine.phone.sip.SpeechLib.impl._ISpeechRecoContextEventsHandlerImpl;
import com.mitebex.apex.component.device.engine.phone.sip.SpeechLib.jcw.ISpeechRecoContextJCW;
import com.inzoom.comjni.ComJniException;
import com.inzoom.comjni.ComLib;
import com.inzoom.comjni.IUnknown;
import com.inzoom.util.Guid;

import java.util.Vector;

public class SpSharedRecoContext extends ISpeechRecoContextJCW implements ISpeechRecoContext
{
    /**
     * Class identifier used only by the two public constructors.
     */
    public static Guid ClassID = new Guid(
                (int)0x47206204,
                (short)0x5eca,
                (short)0x11d2,
                new char[] {  }
        );
    
    /**
     * Null for pointer 0; doAddRef is forwarded unchanged.
     */
    public static SpSharedRecoContext getSpSharedRecoContextFromComPtr(int ptr, boolean doAddRef) throws ComJniException
    {
        return (ptr==0)?null:new SpSharedRecoContext(ptr,doAddRef);
    }
    
    public static SpSharedRecoContext getSpSharedRecoContextFromComPtr(int ptr) throws ComJniException
    {
        return (ptr==0)?null:new SpSharedRecoContext(ptr);
    }

    public static SpSharedRecoContext getSpSharedRecoContextFromUnknown(IUnknown in) throws ComJniException
    {
        return null==in?null:new SpSharedRecoContext(in);
    }
    
    /**
     * Passes true as doAddRef and the caller's flag as isDerivedClass.
     */
    public static SpSharedRecoContext convertComPtrToSpSharedRecoContext(int ptr, boolean addRef) throws ComJniException
    {
        return (ptr==0)?null:new SpSharedRecoContext(ptr,true,addRef);
    }

    protected SpSharedRecoContext(int ptr, boolean addRef) throws ComJniException
    {
        super(ptr,addRef);
    }

    protected SpSharedRecoContext(int ptr) throws ComJniException
    {
        super(ptr);
    }

    protected SpSharedRecoContext(IUnknown in) throws ComJniException {
        super(in);
    }

    protected SpSharedRecoContext(int ptr,boolean doAddRef,boolean isDerivedClass) throws ComJniException
    {
        super(ptr,doAddRef,isDerivedClass);
    }
    
    public SpSharedRecoContext(short clsContext) throws ComJniException
    {
        super(ComLib.coCreateInstance(ClassID, ISpeechRecoContext.IID , clsContext),false);
    }

    public SpSharedRecoContext() throws ComJniException
    {
        super(ComLib.coCreateInstance(ClassID, ISpeechRecoContext.IID),false);
    }
    // one advised event handler per registered listener
    Vector eventHandlers = new Vector();
    /**
     * Adding the same listener twice creates two separate handlers, and each call to remove
     * detaches only one of them.
     */
    public void add_ISpeechRecoContextEventsListener(_ISpeechRecoContextEvents events) throws ComJniException
    {
        _ISpeechRecoContextEventsHandlerImpl h=new _ISpeechRecoContextEventsHandlerImpl(events);
        // Advising comes before storing, so if advise throws, nothing is recorded and there is
        // nothing to remove.
        h.advise(this,_ISpeechRecoContextEvents.DIID);
        eventHandlers.addElement(h);
    }

    public void remove_ISpeechRecoContextEventsListener(_ISpeechRecoContextEvents events) throws ComJniException
    {
        // Compares each handler's listener field against events by reference, not with equals, and
        // stops at the first match.
        for(int i=0;i<eventHandlers.size();i++)
        {
            if(((_ISpeechRecoContextEventsHandlerImpl)eventHandlers.elementAt(i)).listener==events)
            {
                ((_ISpeechRecoContextEventsHandlerImpl)eventHandlers.elementAt(i)).unAdvise(this);
                // Runs only after unAdvise succeeds; if unAdvise throws, the handler stays in the
                // list.
                eventHandlers.removeElementAt(i);
                return;
            }
        }
        // Reached when no stored handler matches, for example when the listener was never added or
        // has already been removed.
        throw new IllegalArgumentException();
    }
}
