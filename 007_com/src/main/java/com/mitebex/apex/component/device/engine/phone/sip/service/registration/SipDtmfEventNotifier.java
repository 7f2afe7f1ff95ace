package com.mitebex.apex.component.device.engine.phone.sip.service.registration;

import com.mitebex.apex.TelviRoObject;
import com.mitebex.apex.component.device.engine.phone.sip.service.SipCall;
import com.mitebex.apex.component.device.engine.phone.sip.service.rtp.DtmfListener;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

/**
 * Class for handling DTMF events.
 */
public class SipDtmfEventNotifier extends TelviRoObject {

   private List<DtmfListener> dtmfListeners = new LinkedList<DtmfListener>();
   private List<DtmfListener> dtmfClonedListeners = new ArrayList<DtmfListener>();

   /**
    * New DTMF data received.
    *
    * @param call SIP call
    * @param dtmfData DTMF data
    */
   public void newDtmfData(SipCall call, int dtmfData) {
      // for each listener notify received DTMF data
      for (DtmfListener listener : getClonedDtmfListeners()) {
         listener.onReceiveDtmfData(call, dtmfData);
      }
   }

   /**
    * Register a new DTMF listener,
    *
    * @param listener the listener
    * @return <tt>true</tt> if the listener was successfully registered
    */
   public synchronized boolean registerDtmfEvent(DtmfListener listener) {
      return getDtmfListeners().add(listener);
   }

   /**
    * Unregister a DTMF listener,
    *
    * @param listener the listener
    * @return <tt>true</tt> if the listener was successfully unregister
    */
   public synchronized boolean unregisterDtmfListener(DtmfListener listener) {
      return getDtmfListeners().remove(listener);
   }

   private List<DtmfListener> getDtmfListeners() {
      return dtmfListeners;
   }

   private synchronized List<DtmfListener> getClonedDtmfListeners() {
      dtmfClonedListeners.clear();
      dtmfClonedListeners.addAll(dtmfListeners);
      return dtmfClonedListeners;
   }
}
