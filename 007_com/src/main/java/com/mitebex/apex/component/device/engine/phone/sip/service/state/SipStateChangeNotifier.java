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

/**
 * Notifies registered listeners of changes in the Registration, Call or Participant states.
 * 
 */
public class SipStateChangeNotifier extends TelviRoObject {
    private List<SipCallStateChangeListener> callListeners;
    private Lock callStateLock;
    private List<SipParticipantStateChangeListener> participantListeners;
    private Lock participantStateLock;
    private List<SipRegistrationStateChangeListener> registrationListeners;
    private Lock registrationStateLock;

    /**
     * Default constructor.
     */
    public SipStateChangeNotifier() {
        callListeners = new LinkedList<SipCallStateChangeListener>();
        callStateLock = new ReentrantLock();
        participantListeners = new LinkedList<SipParticipantStateChangeListener>();
        participantStateLock = new ReentrantLock();
        registrationListeners = new LinkedList<SipRegistrationStateChangeListener>();
        registrationStateLock = new ReentrantLock();
    }
    
    public void stateChange(SipRegistrationService instance, SipRegistrationState state) {
        List<SipRegistrationStateChangeListener> listeners = new ArrayList<SipRegistrationStateChangeListener>();
        
        getRegistrationStateLock().lock();
        try {
            listeners.addAll(getRegistrationListeners());
        } finally {
            getRegistrationStateLock().unlock();
        }

        for (SipRegistrationStateChangeListener listener : listeners) {
            listener.onStateChanged(instance, state);
        }    
    }

    public void stateChange(SipCallImpl instance, SipCallState state) {
        List<SipCallStateChangeListener> listeners = new ArrayList<SipCallStateChangeListener>();
        
        getCallStateLock().lock();
        try {
            listeners.addAll(getCallListeners());
        } finally {
            getCallStateLock().unlock();
        }
        
        for (SipCallStateChangeListener listener : listeners) {
            listener.onStateChanged(instance, state);
        }
    }
    
    public void stateChange(SipParticipantImpl instance, SipParticipantState state) {
        List<SipParticipantStateChangeListener> listeners = new ArrayList<SipParticipantStateChangeListener>();
        
        getParticipantStateLock().lock();
        try {
            listeners.addAll(getParticipantListeners());
        } finally {
            getParticipantStateLock().unlock();
        }
        
        for(SipParticipantStateChangeListener listener : listeners) {
            listener.onStateChanged(instance, state);
        }
    }
    
    /**
     * Registers a listener to receive updates on the state of the call represented by the current instance. Listeners are
     * not guaranteed to be notified in any order in particular, nor are they guaranteed consistency in the order that
     * they are notified. Listeners should provide timely responses on notification. All notifications happen in a
     * blocking thread.
     * 
     * @param newListener -the Listener to add
     * @return <code>true</code> if successful; <code>false</code> if otherwise
     */
    public boolean registerCallStateChange(SipCallStateChangeListener newListener) {
        getCallStateLock().lock();
        try {
            if (getCallListeners().contains(newListener)) {
                return false;
            } else {
                return getCallListeners().add(newListener);
            }
        } finally {
            getCallStateLock().unlock();
        }
    }
    
    /**
     * Registers a listener to receive updates on the state of a participant represented by the current instance.
     * Listeners are not guaranteed to be notified in any order in particular, nor are they guaranteed consistency in the
     * order that they are notified. Listeners should provide timely responses on notification. All notifications happen
     * in a blocking thread.
     * 
     * @param newListener -the Listener to add
     * @return <code>true</code> if successful; <code>false</code> if otherwise
     */
    public boolean registerParticipantStateChange(SipParticipantStateChangeListener newListener) {
        getParticipantStateLock().lock();
        try {
            if(getParticipantListeners().contains(newListener)) {
                return false;
            } else {
                return getParticipantListeners().add(newListener);
            }
        } finally {
            getParticipantStateLock().unlock();
        }
    }
    
    /**
     * Registers a listener to receive updates on the state of the Registration represented by the current instance.
     * Listeners are not guaranteed to be notified in any order in particular, nor are they guaranteed consistency in the 
     * order that they are notified. Listeners should provide timely responses on notification. All notifications happen 
     * in a blocking thread.
     * 
     * @param newListener - the Listener to add
     * @return <code>true</code> if successful; <code>false</code> if otherwise
     */
    public boolean registerRegistrationStateChange(SipRegistrationStateChangeListener newListener) {
        getRegistrationStateLock().lock();
        try {
            if(getRegistrationListeners().contains(newListener)) {
                return false;
            } else {
                return getRegistrationListeners().add(newListener);
            }
        } finally {
            getRegistrationStateLock().unlock();
        }    
    }
    
    /**
     * Removes a registered listener.
     * 
     * @param listener -the Listener to remove
     * @return <code>true</code> if successful; <code>false</code> if otherwise
     */
    public boolean unregisterCallStateChange(SipCallStateChangeListener listener) {
        getCallStateLock().lock();
        try {
            boolean removeResult = getCallListeners().remove(listener);
            return removeResult;
        } finally {
            getCallStateLock().unlock();
        }
    }
    
    /**
     * Removes a registered listener.
     * 
     * @param listener -the Listener to remove
     * @return <code>true</code> if successful; <code>false</code> if otherwise
     */
    public boolean unregisterParticipantStateChange(SipParticipantStateChangeListener listener) {
        getParticipantStateLock().lock();
        try {
            boolean removeResult = getParticipantListeners().remove(listener);
            return removeResult;
        } finally {
            getParticipantStateLock().unlock();
        }
    }
    
    /**
     * Removes a registered listener.
     * 
     * @param listener -the Listener to remove
     * @return <code>true</code> if successful; <code>false</code> if otherwise
     */
    public boolean unregisterRegistrationStateChange(SipRegistrationStateChangeListener listener) {
        getRegistrationStateLock().lock();
        try {
            boolean removeResult = getRegistrationListeners().remove(listener);
            return removeResult;
        } finally {
            getRegistrationStateLock().unlock();
        }
    }
    
    private List<SipCallStateChangeListener> getCallListeners() {
        return callListeners;
    }
    
    private List<SipParticipantStateChangeListener> getParticipantListeners() {
        return participantListeners;
    }
    
    private List<SipRegistrationStateChangeListener> getRegistrationListeners() {
        return registrationListeners;
    }
    
    private Lock getCallStateLock() {
        return callStateLock;
    }
    
    private Lock getParticipantStateLock() {
        return participantStateLock;
    }
    
    private Lock getRegistrationStateLock() {
        return registrationStateLock;
    }
}
