/*
 * Carries two ids, written as the tokens msgId and deviceId in that order and read back by the
 * String constructor through parseMessage. Both are primitive longs, so there is no null: a
 * missing token, or one isEmptyString accepts, leaves the field at 0, the same as a written 0.
 */
package com.mitebex.apex.audit.messages;

import com.mitebex.apex.exceptions.TelviRoInvalidDataException;
import com.mitebex.foundation.utility.StringUtility;

import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Audit message of the notification of a device: the message and the device.
 */
public class NotifyDeviceMessage extends AbstractAuditEventMessage {

    public static final String MSG_ID = "msgId";
    public static final String DEVICE_ID = "deviceId";

    private static final List<String> validTokens = Arrays.asList(MSG_ID, DEVICE_ID);

    private long msgId;
    private long deviceId;

    public NotifyDeviceMessage(long msgId, long deviceId) {
        this.msgId = msgId;
        this.deviceId = deviceId;
    }

    /**
     * For example "deviceId=9" alone gives msgId 0 and deviceId 9; a non-numeric value makes
     * Long.parseLong throw NumberFormatException.
     */
    public NotifyDeviceMessage(String auditMessage) throws TelviRoInvalidDataException {
        Map<String, String> values = parseMessage(auditMessage, validTokens);
        String str = values.get(MSG_ID);
        if (!StringUtility.isEmptyString(str)) {
            this.msgId = Long.parseLong(str);
        }
        str = values.get(DEVICE_ID);
        if (!StringUtility.isEmptyString(str)) {
            this.deviceId = Long.parseLong(str);
        }
    }

    @Override
    protected Map<String, String> getTokens() {
        // The LinkedHashMap keeps msgId first, so ids 1 and 9 always render as
        // "msgId=1;deviceId=9".
        Map<String, String> tokens = new LinkedHashMap<String, String>();
        tokens.put(MSG_ID, Long.toString(getMsgId()));
        tokens.put(DEVICE_ID, Long.toString(getDeviceId()));
        return tokens;
    }

    public long getMsgId() {
        return msgId;
    }

    public void setMsgId(long msgId) {
        this.msgId = msgId;
    }

    public long getDeviceId() {
        return deviceId;
    }

    public void setDeviceId(long deviceId) {
        this.deviceId = deviceId;
    }
}
