package com.mitebex.apex.component.device.engine.phone.sip.service.registration;

import com.mitebex.apex.TelviRoObject;
import com.mitebex.apex.component.device.engine.phone.sip.service.SipParticipant;
import com.mitebex.apex.component.device.engine.phone.sip.service.call.SipIncomingCallListener;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

/**
 * Class for handling incoming call events.
 */
public class SipIncomingCallEventNotifier extends TelviRoObject {

   private List<SipIncomingCallListener> callListeners = new LinkedList<SipIncomingCallListener>();
   private List<SipIncomingCallListener> callClonedListeners = new ArrayList<SipIncomingCallListener>();

   /**
    * New incoming SIP call.
    *
    * @param participant incoming participant
    */
   public void newIncomingCall(SipParticipant participant) {
      // for each listener notify received incoming call
      for (SipIncomingCallListener listener : getClonedCallListeners()) {
         listener.onReceiveIncomingCall(participant);
      }
   }

   /**
    * Register a new incoming SIP call listener.
    *
    * @param listener the SIP incoming call listener
    * @return <tt>true</tt> if the listener was successfully registered
    */
   public synchronized boolean registerIncomingCallEvent(SipIncomingCallListener listener) {
      return getCallListeners().add(listener);
   }

   /**
    * Unregister an incoming SIP call listener.
    *
    * @param listener the SIP incoming call listener
    * @return <tt>true</tt> if the listener was successfully unregistered
    */
   public synchronized boolean unregisterIncomingCallListener(SipIncomingCallListener listener) {
      return getCallListeners().remove(listener);
   }

   private synchronized List<SipIncomingCallListener> getClonedCallListeners() {
      callClonedListeners.clear();
      callClonedListeners.addAll(callListeners);
      return callClonedListeners;
   }

   private List<SipIncomingCallListener> getCallListeners() {
      return callListeners;
   }
}
