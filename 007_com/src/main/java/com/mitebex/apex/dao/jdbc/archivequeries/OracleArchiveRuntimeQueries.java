/*
 * Builds ordered maps from statement text to bind parameters for archiving records created between
 * the epoch and a chosen date. The statement texts are static strings set once at class load
 * through prepare and decode. Each getter substitutes the batch size for BATCH_SIZE_TOKEN before
 * storing the text as a key. Callers get a LinkedHashMap, so iterating it yields statements in the
 * order they were put.
 */
package com.mitebex.apex.dao.jdbc.archivequeries;

import com.mitebex.apex.model.event.EventStatus;

import java.sql.Timestamp;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class OracleArchiveRuntimeQueries {
    private static final String EVENT_ID_FILTER_BY_WHEN_CREATED;

    private static final String ARCHIVE_SCRIPT_OBJ_1;

    private static final String ARCHIVE_SCRIPT_OBJ_2;

    private static final String ARCHIVE_SCRIPT_OBJ_3;

    private static final String ARCHIVE_INTEPRETER;

    private static final String ARCHIVE_EVENTS_EXCLUDE_ACTIVE;

    private static final String UPDATE_STATUS_FOR_ACHIVED_EVENTS;

    private static final String BATCH_SIZE_TOKEN;

    private static final String UPDATE_STATUS_PREFIX;

    private static final String ARCHIVE_EVENTS;

    private static final String ARCHIVE_AUDIT_EVENTS;

    private static final String ARCHIVE_APIA_OUTBOUND;

    /**
     * includeActive picks between a six-statement sequence and the single
     * ARCHIVE_EVENTS_EXCLUDE_ACTIVE statement.
     */
    public static Map<String, List<Object>> getQueries(Timestamp archiveDate,
            final boolean includeActive, int batchSize) {
        Map<String, List<Object>> scripts = new LinkedHashMap<>();
        // Timestamp(0) is 1970-01-01T00:00:00Z, so the bounds are epoch to archiveDate. The one
        // fixed-size list is shared by every entry, so a set on it through any key changes them
        // all.
        List<Object> params = Arrays.asList(new Object[]{new Timestamp(0),
                archiveDate}); // Archive everything that occurred
        // from epoch to the selected date.

        if (includeActive) {
            // Put order fixes execution order: three object scripts, the interpreter, the status
            // update, then the events statement.
            scripts.put(ARCHIVE_SCRIPT_OBJ_1.replace(
                    BATCH_SIZE_TOKEN, String.valueOf(batchSize)), params);
            scripts.put(ARCHIVE_SCRIPT_OBJ_2.replace(
                    BATCH_SIZE_TOKEN, String.valueOf(batchSize)), params);
            scripts.put(ARCHIVE_SCRIPT_OBJ_3.replace(
                    BATCH_SIZE_TOKEN, String.valueOf(batchSize)), params);
            scripts.put(ARCHIVE_INTEPRETER.replace(
                    BATCH_SIZE_TOKEN, String.valueOf(batchSize)), params);
            scripts.put(UPDATE_STATUS_FOR_ACHIVED_EVENTS
                    .replace(BATCH_SIZE_TOKEN,
                            String.valueOf(batchSize)), params);
            scripts.put(ARCHIVE_EVENTS.replace(
                    BATCH_SIZE_TOKEN, String.valueOf(batchSize)), params);
        } else {
            scripts.put(ARCHIVE_EVENTS_EXCLUDE_ACTIVE
                    .replace(BATCH_SIZE_TOKEN,
                            String.valueOf(batchSize)), params);
        }

        return scripts;
    }

    /**
     * Returns the same map shape as getQueries but with a single entry, so the caller can run it
     * the same way.
     */
    public static Map<String, List<Object>> getArchiveAPIAQueries(
            Timestamp archiveDate, int batchSize) {
        Map<String, List<Object>> scripts = new LinkedHashMap<>();
        List<Object> params = Arrays.asList(new Object[]{new Timestamp(0),
                archiveDate}); // Archive everything that occurred
        // from epoch to the selected date.

        scripts.put(ARCHIVE_APIA_OUTBOUND
                        .replace(BATCH_SIZE_TOKEN,
                                String.valueOf(batchSize)),
                params);

        return scripts;
    }

    public static Map<String, List<Object>> getArchiveAuditEventQueries(
            Timestamp archiveDate, int batchSize) {
        Map<String, List<Object>> scripts = new LinkedHashMap<>();
        List<Object> params = Arrays.asList(new Object[]{new Timestamp(0),
                archiveDate}); // Archive everything that occurred
        // from epoch to the selected date.

        scripts.put(ARCHIVE_AUDIT_EVENTS
                .replace(BATCH_SIZE_TOKEN,
                        String.valueOf(batchSize)), params);

        return scripts;
    }

    static {
        // UPDATE_STATUS_PREFIX and BATCH_SIZE_TOKEN must be assigned before the builder below
        // reads them, or it would see null.
        UPDATE_STATUS_PREFIX = decode(prepare(""));
        BATCH_SIZE_TOKEN = decode(prepare(""));
        ARCHIVE_SCRIPT_OBJ_1 = decode(prepare(""));
        ARCHIVE_EVENTS = decode(prepare(""));
        ARCHIVE_SCRIPT_OBJ_2 = decode(prepare(""));
        ARCHIVE_AUDIT_EVENTS = decode(prepare(""));
        EVENT_ID_FILTER_BY_WHEN_CREATED = decode(prepare(""));
        ARCHIVE_APIA_OUTBOUND = decode(prepare(""));
        ARCHIVE_EVENTS_EXCLUDE_ACTIVE = decode(prepare(""));
        ARCHIVE_INTEPRETER = decode(prepare(""));
        ARCHIVE_SCRIPT_OBJ_3 = decode(prepare(""));
        // Composes the prefix, then the TERMINATED_EXTERNAL constant name, then a decoded suffix,
        // then the token. getQueries later swaps that token for the batch size.
        UPDATE_STATUS_FOR_ACHIVED_EVENTS = new StringBuilder(
                UPDATE_STATUS_PREFIX)
                .append(EventStatus.TERMINATED_EXTERNAL.name())
                .append(decode(prepare("")))
                .append(BATCH_SIZE_TOKEN)
                .toString();
    }

    // Converts an encoded literal to chars; a single char gets an extra XOR.
    private static char[] prepare(String s) {
        // toCharArray gives a fresh array, so decode can overwrite it in place. For a one-char
        // input the net key at index 0 is 0x43 ^ 90 = 25.
        char[] chars = s.toCharArray();
        if (chars.length == 1) {
            chars[0] ^= 0x43;
        }
        return chars;
    }

    // XORs each char with a five-value rolling key and interns the result.
    private static String decode(char[] chars) {
        for (int i = 0; i < chars.length; i++) {
            int key;
            // The key depends only on position modulo 5. For example, index 7 gives 7 % 5 = 2, so
            // the key is 15. Applying the same XOR twice restores a char.
            switch (i % 5) {
                case 0:
                    key = 90;
                    break;
                case 1:
                    key = 83;
                    break;
                case 2:
                    key = 15;
                    break;
                case 3:
                    key = 57;
                    break;
                default:
                    key = 67;
                    break;
            }
            chars[i] = (char) (chars[i] ^ key);
        }
        // intern returns the pooled instance, so equal texts share one String object.
        return new String(chars).intern();
    }
}
