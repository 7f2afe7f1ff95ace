package com.mitebex.apex.component.device.engine;

import com.mitebex.apex.TelviRoObject;

import java.util.Date;

public class SessionUtility extends TelviRoObject {

    //_ xor key used to decode the obfuscated setting keys
    private static final int[] DECODE_KEY = {118, 66, 33, 72, 67};

    //_ [0] session expired date key, [1] session timeout key
    private static final String[] settingKeys =
            {
                    decode(""),
                    decode("")
            };


    public SessionUtility() {
    }


    /**
     * Returns true if the timeout is positive and the current time
     * is after the session expired date, or if the timeout is zero.
     * A negative timeout never times out.
     *
     * @param resource to be checked
     * @return true if new session is to be started else false
     */
    public boolean isSessionTimeout(Resource resource) {

        boolean status = false;
        Date currentTime;
        Date runTime = getSessionExpiredDate(resource);

        if (getSessionTimeout(resource) > 0x0 && runTime != null) {

            currentTime = new Date();

            if (currentTime.after(getSessionExpiredDate(resource))) {
                status = true;
            }
        }
        if (getSessionTimeout(resource) == 0x0) {
            status = true;
        }
        return status;
    }

    public void startSession(Resource resource) {

        Date dateNow = new Date();

        if (getSessionTimeout(resource) < 0x0) {

            resource.addSetting(settingKeys[0x0], new Date(dateNow.getTime() + LONG_TIME));
            return;
        }

        resource.addSetting(settingKeys[0x0], new Date(dateNow.getTime() + (getSessionTimeout(resource) * 1000)));
    }

    public void resetSession(Resource resource) {
        resource.removeSetting(settingKeys[0x0]);
    }

    public boolean sessionStarted(Resource resource) {

        if (resource.getSetting(settingKeys[0x0]) != null) {
            return true;
        }
        return false;
    }

    private int getSessionTimeout(Resource resource) {

        int sessionTimeoutParam = 0x0;
        Object sessionTimeOut = resource.getSetting(settingKeys[0x1]);

        if (sessionTimeOut != null) {
            sessionTimeoutParam = (Integer) sessionTimeOut;
        }
        return sessionTimeoutParam;
    }

    private Date getSessionExpiredDate(Resource resource) {

        Date sessionExpireDate = null;

        Object sessionExpiredDateTemp = resource.getSetting(settingKeys[0x0]);

        if (sessionExpiredDateTemp != null) {
            sessionExpireDate = (Date) sessionExpiredDateTemp;
        }
        return sessionExpireDate;
    }



    private static final long LONG_TIME = 1471228928L;



    private static String decode(String s) {
        char[] chars = s.toCharArray();
        for (int pos = 0; pos < chars.length; pos++) {
            chars[pos] = (char) (chars[pos] ^ DECODE_KEY[pos % DECODE_KEY.length]);
        }
        return new String(chars).intern();
    }
}
