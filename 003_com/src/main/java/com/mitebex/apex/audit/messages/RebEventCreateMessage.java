/*
 * Records a creation time and a duration as the tokens creationMs and durationMs, written by
 * getTokens and read back by the String constructor through parseMessage. Both are primitive
 * longs, so a missing token, or one isEmptyString accepts, leaves that value at 0.
 */
package com.mitebex.apex.audit.messages;

import com.mitebex.apex.exceptions.TelviRoInvalidDataException;
import com.mitebex.foundation.utility.StringUtility;

import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Audit message of the creation of an event sent from a message panel: the creation time and the
 * duration the event runs for, both in milliseconds.
 */
public class RebEventCreateMessage extends AbstractAuditEventMessage {

    public static final String CREATION_MS = "creationMs";
    public static final String DURATION_MS = "durationMs";

    private static final List<String> validTokens = Arrays.asList(CREATION_MS, DURATION_MS);

    private long creationMs;
    private long durationMs;

    public RebEventCreateMessage(long creationMs, long durationMs) {
        this.creationMs = creationMs;
        this.durationMs = durationMs;
    }

    /**
     * For example "creationMs=1000;durationMs=500" gives creationMs 1000 and durationMs 500, while
     * "durationMs=500" alone leaves creationMs at 0. A non-numeric value throws
     * NumberFormatException from Long.parseLong.
     */
    public RebEventCreateMessage(String auditMessage) throws TelviRoInvalidDataException {
        Map<String, String> values = parseMessage(auditMessage, validTokens);
        String str = values.get(CREATION_MS);
        if (!StringUtility.isEmptyString(str)) {
            this.creationMs = Long.parseLong(str);
        }
        str = values.get(DURATION_MS);
        if (!StringUtility.isEmptyString(str)) {
            this.durationMs = Long.parseLong(str);
        }
    }

    @Override
    protected Map<String, String> getTokens() {
        // Both tokens are always written, creationMs first, even when a value is 0.
        Map<String, String> tokens = new LinkedHashMap<String, String>();
        tokens.put(CREATION_MS, Long.toString(getCreationMs()));
        tokens.put(DURATION_MS, Long.toString(getDurationMs()));
        return tokens;
    }

    public long getCreationMs() {
        return creationMs;
    }

    public void setCreationMs(long creationMs) {
        this.creationMs = creationMs;
    }

    /**
     * No end time is kept; a caller that needs one adds durationMs to creationMs.
     */
    public long getDurationMs() {
        return durationMs;
    }

    public void setDurationMs(long durationMs) {
        this.durationMs = durationMs;
    }
}
