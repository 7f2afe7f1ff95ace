/*
 * Keeps a SIP registration refreshed before it expires. When onStateChanged sees REGISTERED for
 * the same service id, it schedules this object on a timer, and fireEvent then performs the
 * update: it marks the context as UPDATING_REGISTRATION, optionally unregisters, registers again,
 * and blocks on this object's monitor after each step until onStateChanged calls notifyAll or the
 * wait times out. If the state afterwards is neither REGISTERED nor AUTHENTICATION_FAILED,
 * fireEvent reschedules itself one second later. close stops any pending task and the timer.
 */
package com.mitebex.apex.component.device.engine.phone.sip.service.registration;

import com.mitebex.apex.TelviRoObject;
import com.mitebex.apex.component.device.engine.phone.exceptions.TelviroSipException;
import com.mitebex.apex.component.device.engine.phone.sip.LogMessages;
import com.mitebex.apex.component.device.engine.phone.sip.service.SipRegistrationService;
import com.mitebex.apex.component.device.engine.phone.sip.service.state.SipRegistrationState;
import com.mitebex.apex.component.device.engine.phone.sip.service.state.SipRegistrationStateChangeListener;
import com.mitebex.apex.component.thread.InternalEvent;
import com.mitebex.apex.component.thread.InternalEventTimer;

import java.util.TimerTask;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * SIP registration timer class.
 */
class SipRegistrationExpiredHandler extends TelviRoObject implements
      SipRegistrationStateChangeListener, InternalEvent {

   private static String TIMER_NAME = decode(unmask(""));
   /**
    * Seconds subtracted from the expiry so the refresh runs before the registration lapses; an
    * expiry of 3600 schedules the refresh at 3570 seconds, and an expiry of 30 or less is used
    * unchanged.
    */
   private static int EXPIRED_TIMEOUT_MARGIN = 30;
   /**
    * Milliseconds that each wait in fireEvent blocks when no REGISTERED or UNREGISTERED
    * notification arrives.
    */
   private static int TIMEOUT = 30000;
   private SipRegistrationServiceImpl registrationService;
   private InternalEventTimer registrationExpiredTimer;
   private TimerTask expiredTask;
   private AtomicInteger count = new AtomicInteger(0);

   /**
    * Constructor.
    *
    * @param registrationService the registration service
    */
   SipRegistrationExpiredHandler(SipRegistrationServiceImpl registrationService) {
      this.registrationService = registrationService;
      this.registrationExpiredTimer = new InternalEventTimer(TIMER_NAME
            + count.getAndIncrement());
   }

   public void fireEvent() {
      logDebug(LogMessages.SIP_REG_EXPIRED_REREG);
      getRegistrationService().getContext().setState(SipRegistrationState.UPDATING_REGISTRATION);
      try {
         // Cancels the pending task so that no queued refresh or retry fires while this update is
         // running.
         if (getExpiredTask() != null) {
            getExpiredTask().cancel();
            setExpiredTask(null);
         }
         // Unregister before updating registration, if the option is
         // enabled.
         if (getRegistrationService().getAccount().isSendCancellationRegistration()) {
            // Object.wait requires holding this monitor; onStateChanged takes the same monitor to
            // call notifyAll, which ends the wait as soon as UNREGISTERED arrives.
            synchronized (this) {
               getRegistrationService().unregister();
               try {
                  this.wait(TIMEOUT);
               } catch (InterruptedException e) {
                  // stop waiting and go on with the update
               }
            }
         }
         // register again to update registration info.
         synchronized (this) {
            // The wait ends when onStateChanged reports REGISTERED or UNREGISTERED, or after
            // TIMEOUT; in either case the state check below decides whether to retry.
            getRegistrationService().register();
            try {
               this.wait(TIMEOUT);
            } catch (InterruptedException e) {
               // stop waiting and check the resulting state
            }
         }
      } catch (TelviroSipException e) {
         // After a failure the state check below still runs, so the update is retried unless the
         // state is REGISTERED or AUTHENTICATION_FAILED.
         getRegistrationService().logError(LogMessages.SIP_UPDATE_REG_FAILED, e.getMessage());
      }
      // if authentication failed or registration succeed stop timer.
      SipRegistrationState state = getRegistrationService().getContext().getState();
      // For example, a register with no answer within 30 seconds leaves the state at
      // UPDATING_REGISTRATION, so a retry is scheduled one second later.
      if (state != SipRegistrationState.REGISTERED
            && state != SipRegistrationState.AUTHENTICATION_FAILED) {
         // otherwise reschedule timer to retry the update registration.
         setExpiredTask(getRegistrationExpiredTimer().schedule(this,
               TimeUnit.SECONDS.toMillis(1)));

      }
   }

   public void onStateChanged(SipRegistrationService service, SipRegistrationState state) {
      // The cast requires every notifying service to be a SipRegistrationServiceImpl; any other
      // type throws ClassCastException.
      SipRegistrationServiceImpl registrationService = (SipRegistrationServiceImpl) service;
      // only update status if it applies to the registration
      if (registrationService.getId().equalsIgnoreCase(getRegistrationService().getId())
            && (state == SipRegistrationState.REGISTERED || state == SipRegistrationState.UNREGISTERED)) {
         // notify all waiting threads. for waiting until voip is registered or
         // timeout occurred
         synchronized (this) {
            // Wakes the thread blocked in fireEvent so it stops waiting and checks the new state.
            this.notifyAll();
         }

         if (state == SipRegistrationState.REGISTERED) {
            // The expiration is treated as seconds, since it is converted below with
            // TimeUnit.SECONDS.
            int expireTime = registrationService.getContext().getRegistrationsExpiration();
            // start a task for refreshing registration before it expires.
            if (expireTime > EXPIRED_TIMEOUT_MARGIN) {
               expireTime -= EXPIRED_TIMEOUT_MARGIN;
            }
            setExpiredTask(getRegistrationExpiredTimer().schedule(this,
                  TimeUnit.SECONDS.toMillis(expireTime)));
         }
      }
   }

   void close() {
      if (getExpiredTask() != null) {
         getExpiredTask().cancel();
      }
      if (getRegistrationExpiredTimer() != null) {
         // Purging the cancelled tasks first, then cancelling the timer itself.
         getRegistrationExpiredTimer().purge();
         getRegistrationExpiredTimer().cancel();
      }
   }

   private SipRegistrationServiceImpl getRegistrationService() {
      return registrationService;
   }

   private InternalEventTimer getRegistrationExpiredTimer() {
      return registrationExpiredTimer;
   }

   private TimerTask getExpiredTask() {
      return expiredTask;
   }

   private void setExpiredTask(TimerTask expiredTask) {
      this.expiredTask = expiredTask;
   }

   // first step of decoding an obfuscated string literal
   private static char[] unmask(String text) {
      char[] chars = text.toCharArray();
      // Only a one-character input gets this extra XOR; longer inputs pass through unchanged.
      if (chars.length == 1) {
         chars[0] ^= 0xf;
      }
      return chars;
   }

   // second step of decoding an obfuscated string literal
   private static String decode(char[] chars) {
      // Each character is XORed with one of five masks, chosen in turn by its position modulo 5.
      for (int i = 0; i < chars.length; i++) {
         int mask;
         switch (i % 5) {
            case 0:
               mask = 80;
               break;
            case 1:
               mask = 115;
               break;
            case 2:
               mask = 13;
               break;
            case 3:
               mask = 82;
               break;
            default:
               mask = 15;
               break;
         }
         chars[i] = (char) (chars[i] ^ mask);
      }
      return new String(chars).intern();
   }
}
