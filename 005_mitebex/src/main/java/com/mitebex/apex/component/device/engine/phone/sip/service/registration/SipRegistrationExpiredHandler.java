/*
 * Keeps a SIP account registered by renewing its registration shortly before the server's
 * expiration. onStateChanged receives the registration service's state changes; it wakes any
 * thread waiting in fireEvent and, on REGISTERED, schedules fireEvent on the timer ahead of the
 * granted expiration. fireEvent marks the state UPDATING_REGISTRATION and, if the account asks for
 * it, unregisters first. It then registers, each time blocking on this object's monitor until a
 * matching state change arrives or 30 seconds pass. If the account is still not registered, it
 * retries one second later (except after an authentication failure) and posts a transient
 * provider-down message; close cancels the pending task and the timer.
 */
package com.mitebex.apex.component.device.engine.phone.sip.service.registration;

import static com.mitebex.apex.component.device.engine.phone.sip.LogMessages.SIP_UPDATE_REG_FAILED;
import static com.mitebex.apex.component.device.engine.phone.sip.service.state.SipRegistrationState.AUTHENTICATION_FAILED;
import static com.mitebex.apex.component.device.engine.phone.sip.service.state.SipRegistrationState.REGISTERED;
import static com.mitebex.apex.component.device.engine.phone.sip.service.state.SipRegistrationState.UNREGISTERED;
import static com.mitebex.apex.component.device.engine.phone.sip.service.state.SipRegistrationState.UPDATING_REGISTRATION;

import com.mitebex.apex.TelviRoObject;
import com.mitebex.apex.component.ComponentType;
import com.mitebex.apex.component.communication.messages.ProtocolProviderDownMessage;
import com.mitebex.apex.component.device.engine.phone.exceptions.TelviroSipException;
import com.mitebex.apex.component.device.engine.phone.sip.LogMessages;
import com.mitebex.apex.component.device.engine.phone.sip.SipDeviceEngine;
import com.mitebex.apex.component.device.engine.phone.sip.service.SipRegistrationService;
import com.mitebex.apex.component.device.engine.phone.sip.service.state.SipRegistrationState;
import com.mitebex.apex.component.device.engine.phone.sip.service.state.SipRegistrationStateChangeListener;
import com.mitebex.apex.component.thread.InternalEvent;
import com.mitebex.apex.component.thread.InternalEventTimer;

import java.util.TimerTask;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

class SipRegistrationExpiredHandler extends TelviRoObject implements SipRegistrationStateChangeListener, InternalEvent {

    // Maximum time to wait for notification from listener that registration attempt has completed.
    // Listener must be added to notify method below. This timeout allows method to return.
    private static int TIMEOUT = 30 * 1000;

    // Time less than actual expires time to consider expired
    private static int EXPIRED_TIMEOUT_MARGIN = 30;

    private static String TIMER_NAME = decode("");
    private SipRegistrationServiceImpl registrationService;
    private InternalEventTimer registrationExpiredTimer;

    // Maintain references to timer task so they can be cancelled
    private TimerTask expiredTask;

    // Count is used as part of timer name.
    private AtomicInteger count = new AtomicInteger(0);

    // Obfuscated string constants
    private static final String[] STRINGS = { decode("") };

    /**
     * The timer name is TIMER_NAME followed by count's value before the increment, which is 0 for
     * a new instance.
     */
    SipRegistrationExpiredHandler(final SipRegistrationServiceImpl service) {
        super();
        registrationService = service;
        registrationExpiredTimer = new InternalEventTimer(TIMER_NAME + count.getAndIncrement());
    }

    @Override
    public void fireEvent() {
        logDebug(LogMessages.SIP_REG_EXPIRED_REREG);
        getRegistrationService().getContext().setState(UPDATING_REGISTRATION);
        try {
            // Cancels a still-pending expiry so this run does not leave a second renewal queued
            // beside the one onStateChanged schedules after a successful register.
            if (getExpiredTask() != null) {
                getExpiredTask().cancel();
                setExpiredTask(null);
            }
            // Unregister first if requested in account preferences
            if (getRegistrationService().getAccount().isSendCancellationRegistration()) {
                // Calling unregister while holding the monitor means a notifyAll from
                // onStateChanged on another thread cannot run until wait releases the monitor, so
                // that notification is not missed; with no notification the wait ends after
                // TIMEOUT milliseconds.
                synchronized (this) {
                    getRegistrationService().unregister();
                    try {
                        // Wait until the state listener reports completion or the timeout elapses.
                        this.wait(TIMEOUT);
                    } catch (InterruptedException ex) {
                        // Logged by the ExceptionLogging aspect
                    }
                }
            }
            // Same pattern as above; the REGISTERED notification that ends this wait also
            // schedules the next renewal through onStateChanged.
            synchronized (this) {
                getRegistrationService().register();
                try {
                    // Wait until the state listener reports completion or the timeout elapses.
                    this.wait(TIMEOUT);
                } catch (InterruptedException ex) {
                    // Logged by the ExceptionLogging aspect
                }
            }
        } catch (TelviroSipException e) {
            // A failure in unregister or register skips the rest of the try block but still falls
            // through to the state check below, so a retry and a down message can follow.
            getRegistrationService().logError(SIP_UPDATE_REG_FAILED, e.getMessage());
        }
        // Read after the waits. For example, if register threw and left CONNECTION_FAILED, a retry
        // runs in 1000 ms and a down message is posted. AUTHENTICATION_FAILED gets no retry but
        // still posts the message.
        SipRegistrationState state = getRegistrationService().getContext().getState();
        if (state != REGISTERED && state != AUTHENTICATION_FAILED) {
            setExpiredTask(getRegistrationExpiredTimer().schedule(
                    SipRegistrationExpiredHandler.this,
                    TimeUnit.SECONDS.toMillis(1)));
        }
        if (state != REGISTERED) {
            ProtocolProviderDownMessage message = new ProtocolProviderDownMessage(
                    ComponentType.SIP_DEVICE_ENGINE,
                    STRINGS[0] + getRegistrationService().getAccount().getServerAddress() + ""
                            + getRegistrationService().getAccount().getServerPort() + "");
            message.setTransient(true);
            ((SipDeviceEngine) getRegistrationService().getDeviceEngine())
                    .getNodeComponentContext().post(message);
        }
    }

    @Override
    public void onStateChanged(final SipRegistrationService registrationService,
                               final SipRegistrationState state) {
        final SipRegistrationServiceImpl service = (SipRegistrationServiceImpl) registrationService;
        // Only changes for this handler's own registration id, compared ignoring case, and only
        // REGISTERED or UNREGISTERED wake waiters; any other state leaves fireEvent waiting until
        // its timeout.
        if (service.getId().equalsIgnoreCase(getRegistrationService().getId())
                && (state == REGISTERED
                || state == UNREGISTERED)) {
            synchronized (this) {
                this.notifyAll();
            }
            if (state == REGISTERED) {
                // The interval is in seconds. With 3600 the renewal fires after 3570 s, while 30
                // or less is used unchanged, e.g. 20 fires after 20 s.
                int reregistrationInterval = service.getContext().getRegistrationsExpiration();
                if (reregistrationInterval > EXPIRED_TIMEOUT_MARGIN) {
                    reregistrationInterval = reregistrationInterval - EXPIRED_TIMEOUT_MARGIN;
                }
                // Keeping the task lets a later fireEvent or close cancel it.
                setExpiredTask(getRegistrationExpiredTimer().schedule(
                        SipRegistrationExpiredHandler.this,
                        TimeUnit.SECONDS.toMillis(reregistrationInterval)));
            }
        }
    }

    /**
     * Cancels the pending task first, then purges and cancels the timer itself so no further
     * scheduled runs fire.
     */
    void close() {
        if (getExpiredTask() != null) {
            getExpiredTask().cancel();
        }
        // Cancel the timer, which discards its scheduled tasks.
        if (getRegistrationExpiredTimer() != null) {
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

    // Decodes an obfuscated string constant
    private static String decode(String encoded) {
        // A one-character input is first XORed with 0xe; then every character is XORed with the
        // five-value key for its index, and the result is interned.
        char[] chars = encoded.toCharArray();
        if (chars.length == 1) {
            chars[0] ^= 0xe;
        }
        for (int i = 0; i < chars.length; i++) {
            chars[i] ^= keyAt(i);
        }
        return new String(chars).intern();
    }

    private static int keyAt(int index) {
        // The key repeats every five characters, e.g. index 7 gives 7 % 5 = 2 and so 44.
        switch (index % 5) {
            case 0:
                return 30;
            case 1:
                return 102;
            case 2:
                return 44;
            case 3:
                return 37;
            default:
                return 14;
        }
    }
}
