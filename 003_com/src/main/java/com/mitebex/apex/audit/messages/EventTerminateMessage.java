/*
 * Wraps an optional termination time as the single token terminationMs: the Long constructor and
 * getTokens write it, and the String constructor reads it back through parseMessage. A null time
 * is written as "terminationMs=" and read back as null, so null survives a round trip.
 */
package com.mitebex.apex.audit.messages;

import com.mitebex.apex.exceptions.TelviRoInvalidDataException;
import com.mitebex.foundation.utility.StringUtility;

import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Audit message of the termination of an event: the time it was terminated, which may be
 * missing.
 */
public class EventTerminateMessage extends AbstractAuditEventMessage {

    public static final String TERMINATION_MS = "terminationMs";

    private static final List<String> validTokens = Arrays.asList(TERMINATION_MS);

    private Long terminationMs;

    public EventTerminateMessage(Long terminationMs) {
        this.terminationMs = terminationMs;
    }

    /**
     * Only terminationMs is read and other tokens are skipped; a non-numeric value makes
     * Long.valueOf throw NumberFormatException.
     */
    public EventTerminateMessage(String auditMessage) throws TelviRoInvalidDataException {
        Map<String, String> values = parseMessage(auditMessage, validTokens);
        String str = values.get(TERMINATION_MS);
        this.terminationMs = StringUtility.isEmptyString(str) ? null : Long.valueOf(str);
    }

    @Override
    protected Map<String, String> getTokens() {
        Map<String, String> tokens = new LinkedHashMap<String, String>();
        // Null is written as an empty value rather than left out, so the token is always present.
        tokens.put(TERMINATION_MS, getTerminationMs() == null ? "" : getTerminationMs().toString());
        return tokens;
    }

    /**
     * @return the termination time in milliseconds, or null if the message holds none
     */
    public Long getTerminationMs() {
        return terminationMs;
    }

    public void setTerminationMs(Long terminationMs) {
        this.terminationMs = terminationMs;
    }
}
