/*
 * Keeps three separate listener lists, one each for registration, call and participant state
 * changes, each guarded by its own lock, and passes each state change to every listener of the
 * matching kind. Register methods add a listener only if an equal one is not already present, and
 * unregister methods remove it; both hold the list's lock while doing so. Each stateChange copies
 * its list under the lock, releases the lock, and then calls the listeners from the copy.
 * Listeners are called synchronously on the caller's thread, in the order they were registered.
 */
package com.mitebex.apex.component.device.engine.phone.sip.service.state;

import com.mitebex.apex.TelviRoObject;
import com.mitebex.apex.component.device.engine.phone.sip.service.SipRegistrationService;
import com.mitebex.apex.component.device.engine.phone.sip.service.call.SipCallImpl;
import com.mitebex.apex.component.device.engine.phone.sip.service.call.SipParticipantImpl;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

public class SipStateChangeNotifier extends TelviRoObject
{
    /**
     * Each list is read or changed only while its matching lock is held, so activity on one kind
     * of listener does not contend with the other two kinds.
     */
    private List<SipCallStateChangeListener> callListeners=new LinkedList<SipCallStateChangeListener>();
    private Lock callStateLock=new ReentrantLock();
    private List<SipParticipantStateChangeListener> participantListeners=new LinkedList<SipParticipantStateChangeListener>();
    private Lock participantStateLock=new ReentrantLock();
    private List<SipRegistrationStateChangeListener> registrationListeners=new LinkedList<SipRegistrationStateChangeListener>();
    private Lock registrationStateLock=new ReentrantLock();

    public SipStateChangeNotifier()
    {
        super();
    }

    public void stateChange(final SipRegistrationService service,final SipRegistrationState state)
    {
        // Callbacks run from this snapshot without the lock held, so a listener can register or
        // unregister during a callback without disturbing the loop; a listener removed after the
        // copy is taken still receives this notification.
        final List<SipRegistrationStateChangeListener> callbacks=new ArrayList<SipRegistrationStateChangeListener>();

        getRegistrationStateLock().lock();
        try
        {
            callbacks.addAll(getRegistrationListeners());
        }
        finally
        {
            getRegistrationStateLock().unlock();
        }

        // An exception thrown by a callback propagates to the caller and skips the remaining
        // listeners.
        for(final SipRegistrationStateChangeListener callback:callbacks)
        {
            callback.onStateChanged(service,state);
        }
    }

    /**
     * Same copy-then-notify steps as the registration overload, using the call lock and the call
     * list.
     */
    public void stateChange(final SipCallImpl call,final SipCallState state)
    {
        final List<SipCallStateChangeListener> callbacks=new ArrayList<SipCallStateChangeListener>();

        getCallStateLock().lock();
        try
        {
            callbacks.addAll(getCallListeners());
        }
        finally
        {
            getCallStateLock().unlock();
        }

        for(final SipCallStateChangeListener callback:callbacks)
        {
            callback.onStateChanged(call,state);
        }
    }

    /**
     * Same copy-then-notify steps, using the participant lock and the participant list.
     */
    public void stateChange(final SipParticipantImpl participant,final SipParticipantState state)
    {
        final List<SipParticipantStateChangeListener> callbacks=new ArrayList<SipParticipantStateChangeListener>();

        getParticipantStateLock().lock();
        try
        {
            callbacks.addAll(getParticipantListeners());
        }
        finally
        {
            getParticipantStateLock().unlock();
        }

        for(final SipParticipantStateChangeListener callback:callbacks)
        {
            callback.onStateChanged(participant,state);
        }
    }

    /**
     * Returns false for a listener already present by equals and leaves the list unchanged;
     * otherwise it appends the listener and returns the result of add, which a LinkedList reports
     * as true.
     */
    public boolean registerCallStateChange(final SipCallStateChangeListener callback)
    {
        getCallStateLock().lock();
        try
        {
            // The check and the add happen under a single hold of the lock, so two threads cannot
            // both insert the same listener.
            if(getCallListeners().contains(callback))
                return false;
            return getCallListeners().add(callback);
        }
        finally
        {
            getCallStateLock().unlock();
        }
    }

    public boolean registerParticipantStateChange(final SipParticipantStateChangeListener callback)
    {
        getParticipantStateLock().lock();
        try
        {
            if(getParticipantListeners().contains(callback))
                return false;
            return getParticipantListeners().add(callback);
        }
        finally
        {
            getParticipantStateLock().unlock();
        }
    }

    public boolean registerRegistrationStateChange(final SipRegistrationStateChangeListener callback)
    {
        getRegistrationStateLock().lock();
        try
        {
            if(getRegistrationListeners().contains(callback))
                return false;
            return getRegistrationListeners().add(callback);
        }
        finally
        {
            getRegistrationStateLock().unlock();
        }
    }

    /**
     * Returns false if the listener was not registered; since registration rejects duplicates, at
     * most one entry matches.
     */
    public boolean unregisterCallStateChange(final SipCallStateChangeListener callback)
    {
        getCallStateLock().lock();
        try
        {
            return getCallListeners().remove(callback);
        }
        finally
        {
            getCallStateLock().unlock();
        }
    }

    public boolean unregisterParticipantStateChange(final SipParticipantStateChangeListener callback)
    {
        getParticipantStateLock().lock();
        try
        {
            return getParticipantListeners().remove(callback);
        }
        finally
        {
            getParticipantStateLock().unlock();
        }
    }

    public boolean unregisterRegistrationStateChange(final SipRegistrationStateChangeListener callback)
    {
        getRegistrationStateLock().lock();
        try
        {
            return getRegistrationListeners().remove(callback);
        }
        finally
        {
            getRegistrationStateLock().unlock();
        }
    }

    /**
     * These accessors return the live lists, so every use must happen while the matching lock is
     * held.
     */
    private List<SipCallStateChangeListener> getCallListeners()
    {
        return callListeners;
    }

    private List<SipParticipantStateChangeListener> getParticipantListeners()
    {
        return participantListeners;
    }

    private List<SipRegistrationStateChangeListener> getRegistrationListeners()
    {
        return registrationListeners;
    }

    private Lock getCallStateLock()
    {
        return callStateLock;
    }

    private Lock getParticipantStateLock()
    {
        return participantStateLock;
    }

    private Lock getRegistrationStateLock()
    {
        return registrationStateLock;
    }
}
