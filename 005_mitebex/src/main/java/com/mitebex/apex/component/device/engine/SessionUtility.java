/*
 * Tracks a session on a Resource through two of its settings: an integer timeout in seconds, which
 * this class only reads, and an expiry Date, which it writes. startSession stores the expiry,
 * isSessionTimeout compares it with the current time, sessionStarted reports whether an expiry is
 * stored and resetSession removes it. With a positive timeout, isSessionTimeout can only report
 * true after startSession has stored an expiry.
 */
package com.mitebex.apex.component.device.engine;

import com.mitebex.apex.TelviRoObject;

import java.util.Date;

public class SessionUtility extends TelviRoObject {

    private static final String SETTING_SESSION_EXPIRED_DATE = unmask("");
    private static final String SETTING_SESSION_TIMEOUT = unmask("");

    private static final long LONG_TIME = 1471228928L;

    /**
     * Outcomes: a missing or zero timeout reports true; a negative timeout, or a positive one with
     * no stored expiry, reports false; a positive timeout with an expiry reports true only once
     * the current time is past that date.
     */
    public boolean isSessionTimeout(Resource resource) {

        boolean flag = false;
        Date expiredDate = getSessionExpiredDate(resource);

        if (getSessionTimeout(resource) > 0 && expiredDate != null) {
            if (!new Date().after(getSessionExpiredDate(resource))) {
                return flag;
            }
            // Once set here, flag is never cleared, and the later zero check cannot match a
            // positive timeout, so an expired session returns true whichever way the next test
            // goes.
            flag = true;
            if (AbstractDeviceEngine.z == 0) {
                return flag;
            }
        }

        if (getSessionTimeout(resource) == 0) {
            flag = true;
        }
        return flag;
    }

    /**
     * The expiry is the current time plus the timeout in seconds; for example, a 30 second timeout
     * started at time t ms expires at t + 30000. A negative timeout first stores the current time
     * plus LONG_TIME milliseconds.
     */
    public void startSession(Resource resource) {

        Date currentDate = new Date();
        if (getSessionTimeout(resource) < 0) {
            resource.addSetting(SETTING_SESSION_EXPIRED_DATE, new Date(currentDate.getTime() + LONG_TIME));
            if (AbstractDeviceEngine.z == 0) {
                return;
            }
        }
        resource.addSetting(SETTING_SESSION_EXPIRED_DATE, new Date(currentDate.getTime()
                + getSessionTimeout(resource) * 1000));
    }

    public void resetSession(Resource resource) {

        resource.removeSetting(SETTING_SESSION_EXPIRED_DATE);
    }

    public boolean sessionStarted(Resource resource) {
        return resource.getSetting(SETTING_SESSION_EXPIRED_DATE) != null;
    }

    /**
     * A missing setting counts as 0; a stored value that is not an Integer makes the cast throw
     * ClassCastException.
     */
    private int getSessionTimeout(Resource resource) {

        Object obj = resource.getSetting(SETTING_SESSION_TIMEOUT);
        return obj == null ? 0 : (Integer) obj;
    }

    private Date getSessionExpiredDate(Resource resource) {

        Object obj = resource.getSetting(SETTING_SESSION_EXPIRED_DATE);
        return obj == null ? null : (Date) obj;
    }

    // The setting keys are stored masked; each character is XORed with a five-value key.
    private static String unmask(String text) {
        char[] chars = text.toCharArray();
        for (int i = 0; i < chars.length; i++) {
            int key;
            switch (i % 5) {
                case 0:
                    key = 106;
                    break;
                case 1:
                    key = 60;
                    break;
                case 2:
                    key = 7;
                    break;
                case 3:
                    key = 115;
                    break;
                default:
                    key = 122;
                    break;
            }
            chars[i] = (char) (chars[i] ^ key);
        }
        // Interning makes equal keys share one String instance.
        return new String(chars).intern();
    }
}
