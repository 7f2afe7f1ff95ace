/*
 * Keeps idle SipSapiWrapper instances in lists keyed by caller, called party and optional user
 * data. Callers take one out with getWrapper or getExistedTtsWrapper and hand it back with
 * depositWrapper. getWrapper opens a new wrapper only when the key's list is empty and the running
 * count is below the maximum. After initialize, a timer calls onEventFired every 60 seconds; it
 * removes wrappers whose last use is more than five minutes old and closes them outside the lock.
 * Every read or write of the pool map happens while holding the instance lock.
 */
package com.mitebex.apex.component.device.engine.phone.sip.service.call.handler;

import com.mitebex.apex.TelviRoObject;
import com.mitebex.apex.component.device.engine.phone.exceptions.TelviroMediaException;
import com.mitebex.apex.component.device.engine.phone.sip.LogMessages;
import com.mitebex.apex.component.thread.InternalEventTimer;
import com.mitebex.foundation.log.ExceptionLogging;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TimerTask;

import org.aspectj.lang.JoinPoint;
import org.aspectj.runtime.reflect.Factory;

public abstract class SipWrapperPool extends TelviRoObject implements SipSapiWrapperPeriodWorkListener {
    protected static final long TIME_OUT = 300000L;
    private static final int WAIT_TIMEOUT = 60000;
    private static final String TIMER_NAME;
    private InternalEventTimer internalEventTimer;
    private SipSapiWrapperPeriodWorkEvent periodEvent;
    /**
     * Maps a session key to its idle wrappers; a checked-out wrapper sits in no list until it is
     * deposited again.
     */
    private Map<String, List<SipSapiWrapper>> pool;
    private TimerTask task;
    private int maxPoolSize;
    /**
     * Incremented only when getWrapper creates a wrapper and decremented only when onEventFired
     * expires one, so checked-out wrappers still count toward maxPoolSize.
     */
    private int currentPoolSize;
    private static final JoinPoint.EnclosingStaticPart ajc$tjp_0;
    private static final String[] STRINGS;

    /**
     * Subclasses supply an unopened wrapper; getWrapper opens it with the session's parties and
     * user data.
     */
    abstract SipSapiWrapper getNewWrapper();

    public SipWrapperPool() {
        super();
        // Registers this pool as the listener, so each timer firing reaches onEventFired.
        this.periodEvent = new SipSapiWrapperPeriodWorkEvent(this);
        this.pool = new HashMap();
        this.maxPoolSize = 100;
        this.currentPoolSize = 0;
    }

    public void initialize() {
        // Delay 0 means the first expiry sweep runs at once, then every 60000 ms.
        this.task = this.getInternalEventTimer().schedule(this.periodEvent, 0L, 60000L);
    }

    public void close() {
        if(this.task != null) {
            this.task.cancel();
            // Purge drops the cancelled task from the timer queue; pooled wrappers are not closed
            // here.
            this.getInternalEventTimer().purge();
        }

    }

    /**
     * Returns the head of the key's list, creating and opening a wrapper first if the list is
     * empty. The limit is global, not per key: with max 100 and count 100, an empty list yields
     * null even if other keys hold idle wrappers.
     */
    public synchronized SipSapiWrapper getWrapper(String callerId, String calledId, Object userData) throws TelviroMediaException {
        String sessionKey = this.createKey(callerId, calledId, userData);
        Object wrappers = (List)this.getPool().get(sessionKey);
        if(wrappers == null) {
            wrappers = new ArrayList();
            this.getPool().put(sessionKey, (List)wrappers);
        }

        if(((List)wrappers).size() == 0) {
            if(this.currentPoolSize >= this.getMaxPoolSize()) {
                this.logDebug(LogMessages.TTS_WRAPPER_POOL_FULL, new Object[]{Integer.valueOf(this.getMaxPoolSize())});
                return null;
            }

            SipSapiWrapper wrapper = this.getNewWrapper();
            // Opened before it is added, so if open throws, nothing is pooled and the count is
            // unchanged.
            wrapper.open(callerId, calledId, false, userData);
            ((List)wrappers).add(wrapper);
            ++this.currentPoolSize;
        }

        this.logDebug(LogMessages.TTS_WRAPPER_CHECKOUT, new Object[]{sessionKey, Integer.valueOf(this.currentPoolSize)});
        // Taking index 0 while deposits append at the tail serves the oldest returned wrapper
        // first.
        SipSapiWrapper checkedOut = (SipSapiWrapper)((List)wrappers).remove(0);
        // Expiry is measured from this checkout time, not from the later deposit: a wrapper held
        // four minutes and then returned expires about a minute later.
        checkedOut.setLastUseTime(System.currentTimeMillis());
        return checkedOut;
    }

    /**
     * Like getWrapper but never creates one; returns null when nothing is idle, and leaves the
     * last-use time and count untouched.
     */
    public synchronized SipSapiWrapper getExistedTtsWrapper(String callerId, String calledId, Object userData) throws TelviroMediaException {
        String sessionKey = this.createKey(callerId, calledId, userData);
        SipSapiWrapper wrapper = null;
        List wrappers = (List)this.getPool().get(sessionKey);
        if(wrappers != null && wrappers.size() > 0) {
            wrapper = (SipSapiWrapper)wrappers.get(0);
            wrappers.remove(0);
        }

        return wrapper;
    }

    public synchronized void depositWrapper(String calleeId, String ttsCallerId, Object userData, SipSapiWrapper wrapper) {
        // Uses the same key layout as getWrapper, so the parties must be passed in the same
        // positions to land in the list getWrapper reads.
        String sessionKey = this.createKey(calleeId, ttsCallerId, userData);
        List wrappers = (List)this.getPool().get(sessionKey);
        if(wrappers == null) {
            wrappers = new ArrayList();
            this.getPool().put(sessionKey, (List)wrappers);
        }

        this.logDebug(LogMessages.TTS_WRAPPER_CHECKIN, new Object[]{sessionKey, Integer.valueOf(this.currentPoolSize)});
        ((List)wrappers).add(wrapper);
    }

    /**
     * Runs in two phases: expired wrappers are collected under the lock, then closed after it is
     * released, so a slow close never blocks a checkout.
     */
    public void onEventFired() {
        ArrayList toDeleted = new ArrayList();
        synchronized(this) {
            Iterator it = this.getPool().values().iterator();
                while(it.hasNext()) {
                    List wrappers = (List)it.next();
                    Iterator it2 = wrappers.iterator();

                    while(it2.hasNext()) {
                        SipSapiWrapper wrapper = (SipSapiWrapper)it2.next();
                        // Strictly greater than 300000 ms, five minutes; with a 60-second sweep a
                        // wrapper can sit idle up to about six minutes before removal.
                        if(System.currentTimeMillis() - wrapper.getLastUseTime() > 300000L) {
                            toDeleted.add(wrapper);
                            // Removing through the iterator avoids a
                            // ConcurrentModificationException on the list being walked.
                            it2.remove();
                            --this.currentPoolSize;
                        }
                    }
                }
        }

        Iterator it2 = toDeleted.iterator();

        while(it2.hasNext()) {
            SipSapiWrapper wrapper = (SipSapiWrapper)it2.next();

            try {
                wrapper.close();
            } catch (Exception ex) {
                // Reports the exception with its join point, then logs and continues, so one
                // failed close does not stop the rest.
                ExceptionLogging.aspectOf().ajc$before$com_mitebex_foundation_log_ExceptionLogging$1$23f96d85(ex, ajc$tjp_0);
                this.logWarn(LogMessages.TTS_CLOSE_FAILED, new Object[]{ex.getMessage()});
            }
        }

    }

    private String createKey(String callerId, String calledId, Object userData) {
        // Joins the values with no separator, e.g. callers 1001 and 2002 give 10012002, or
        // 100120027 with user data 7.
        return  userData == null? callerId + "" + calledId :callerId + "" + calledId + "" + userData.toString();
    }

    private Map<String, List<SipSapiWrapper>> getPool() {
        return this.pool;
    }

    private InternalEventTimer getInternalEventTimer() {
        // Created lazily on first call, from either initialize or close.
        if(this.internalEventTimer == null) {
            this.internalEventTimer = new InternalEventTimer(TIMER_NAME);
        }

        return this.internalEventTimer;
    }

    public int getMaxPoolSize() {
        return this.maxPoolSize;
    }

    public void setMaxPoolSize(int maxPoolSize) {
        // The new limit is checked only when the next wrapper is created; wrappers already above
        // it stay.
        this.maxPoolSize = maxPoolSize;
    }

    // Single-character constants get an extra XOR before the main decoding pass.
    private static char[] prepare(String s) {
        char[] chars = s.toCharArray();
        if(chars.length == 1) {
            chars[0] ^= 0x35;
        }
        return chars;
    }

    // Reverses the rolling five-key XOR applied to string constants.
    private static String decode(char[] chars) {
        for(int i = 0; i < chars.length; i++) {
            int key;
            switch(i % 5) {
                case 0:
                    key = 109;
                    break;
                case 1:
                    key = 44;
                    break;
                case 2:
                    key = 17;
                    break;
                case 3:
                    key = 8;
                    break;
                default:
                    key = 53;
                    break;
            }
            chars[i] = (char)(chars[i] ^ key);
        }
        // Interning makes equal decoded constants share one instance.
        return new String(chars).intern();
    }

    // Rethrows any throwable unchanged without declaring it.
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // The unchecked cast lets a checked throwable escape without a throws clause; the return
        // type lets call sites write throw sneakyThrow(...).
        throw (T) thrown;
    }

    static {
        // Builds the timer name, the string table and the join point passed to the logging hook in
        // onEventFired; any failure is rethrown, so class initialization fails.
        try {
            TIMER_NAME = decode(prepare(""));
            String[] strings = new String[2];
            strings[0] = decode(prepare(""));
            strings[1] = decode(prepare(""));
            STRINGS = strings;
            Factory factory = new Factory(STRINGS[0], Class.forName(STRINGS[1]));
            ajc$tjp_0 = factory.makeESJP(decode(prepare("")), factory.makeMethodSig("", decode(prepare("")), STRINGS[1], "", "", "", decode(prepare(""))), 168);
        } catch (Throwable thrown) {
            throw sneakyThrow(thrown);
        }
    }
}
