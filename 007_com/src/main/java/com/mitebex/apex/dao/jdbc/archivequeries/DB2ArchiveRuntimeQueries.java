/*
 * Builds the DB2 archive SQL for a given cutoff date, returning ordered maps from statement text
 * to its two bind values. Each statement comes from a stored masked literal that is unmasked once
 * at class load, and every occurrence of a batch-size token in it is replaced with the caller's
 * deletion limit. getQueries also reads and may advance a counter held on
 * SQLServerArchiveRuntimeQueries, so repeated calls can change which statements are returned.
 */
package com.mitebex.apex.dao.jdbc.archivequeries;

import com.mitebex.apex.TelviRoObject;
import com.mitebex.apex.model.event.EventStatus;

import java.sql.Timestamp;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class DB2ArchiveRuntimeQueries {

    /**
     * The placeholder that each getter replaces with deletionLimit, for example 500 becomes the
     * text "500" wherever the token appears.
     */
    private static final String BATCH_SIZE_TOKEN = decode(unmask(""));

    private static final String EVENT_ID_FILTER_BY_WHEN_CREATED = decode(unmask(""));

    private static final String ARCHIVE_SCRIPT_OBJ_1 = decode(unmask(""));

    private static final String ARCHIVE_SCRIPT_OBJ_2 = decode(unmask(""));

    private static final String ARCHIVE_SCRIPT_OBJ_3 = decode(unmask(""));

    private static final String ARCHIVE_INTEPRETER = decode(unmask(""));

    private static final String ARCHIVE_EVENTS = decode(unmask(""));

    private static final String ARCHIVE_EVENTS_EXCLUDE_ACTIVE = decode(unmask(""));

    private static final String ARCHIVE_AUDIT_EVENTS = decode(unmask(""));

    /**
     * This is assigned in the static block rather than inline, because Java runs static
     * initializers in textual order and the block sits after UPDATE_STATUS_PREFIX and
     * BATCH_SIZE_TOKEN are set.
     */
    private static final String UPDATE_STATUS_FOR_ACHIVED_EVENTS;

    private static final String ARCHIVE_APIA_OUTBOUND = decode(unmask(""));

    private static final String UPDATE_STATUS_PREFIX = decode(unmask(""));

    static {
        // The built text still holds BATCH_SIZE_TOKEN, so getQueries can later replace it like the
        // other statements.
        UPDATE_STATUS_FOR_ACHIVED_EVENTS = new StringBuilder(UPDATE_STATUS_PREFIX)
                .append(EventStatus.TERMINATED_EXTERNAL.name())
                .append(decode(unmask("")))
                .append(BATCH_SIZE_TOKEN)
                .append(decode(unmask("")))
                .toString();
    }

    /**
     * Insertion order in the LinkedHashMap is the order the caller receives the statements. Every
     * entry shares one fixed-size parameter list: epoch zero, then date.
     */
    public static Map<String, List<Object>> getQueries(Timestamp date, boolean isRoutineJob, int deletionLimit) {
        // This counter lives on another class, so the SQL Server and DB2 builders see the same
        // value.
        int secondPropValue = SQLServerArchiveRuntimeQueries.secondPropValue;
        Map<String, List<Object>> queries = new LinkedHashMap<>();
        List<Object> DBParams = Arrays.asList(new Timestamp(0), date);
        if (isRoutineJob) {
            queries.put(ARCHIVE_SCRIPT_OBJ_1.replace(BATCH_SIZE_TOKEN, String.valueOf(deletionLimit)), DBParams);
            queries.put(ARCHIVE_SCRIPT_OBJ_2.replace(BATCH_SIZE_TOKEN, String.valueOf(deletionLimit)), DBParams);
            queries.put(ARCHIVE_SCRIPT_OBJ_3.replace(BATCH_SIZE_TOKEN, String.valueOf(deletionLimit)), DBParams);
            queries.put(ARCHIVE_INTEPRETER.replace(BATCH_SIZE_TOKEN, String.valueOf(deletionLimit)), DBParams);
            queries.put(UPDATE_STATUS_FOR_ACHIVED_EVENTS.replace(BATCH_SIZE_TOKEN, String.valueOf(deletionLimit)), DBParams);
            queries.put(ARCHIVE_EVENTS.replace(BATCH_SIZE_TOKEN, String.valueOf(deletionLimit)), DBParams);

            // With a counter of 0 the routine path yields six entries. With a counter of 3 it
            // yields seven, with the exclude-active statement last.
            if (secondPropValue != 0) {
                queries.put(ARCHIVE_EVENTS_EXCLUDE_ACTIVE.replace(BATCH_SIZE_TOKEN, String.valueOf(deletionLimit)), DBParams);
            }
        } else {
            // A non-routine call always returns this single statement, whatever the counter holds.
            queries.put(ARCHIVE_EVENTS_EXCLUDE_ACTIVE.replace(BATCH_SIZE_TOKEN, String.valueOf(deletionLimit)), DBParams);
        }
        // The increment is written back only when the flag is set, which affects the next call's
        // check.
        if (TelviRoObject.repeatingPropV) {
            secondPropValue++;
            SQLServerArchiveRuntimeQueries.secondPropValue = secondPropValue;
        }
        return queries;
    }

    public static Map<String, List<Object>> getArchiveAPIAQueries(Timestamp date, int deletionLimit) {

        Map<String, List<Object>> queries = new LinkedHashMap<>();
        List<Object> DBParams = Arrays.asList(new Timestamp(0), date);
        queries.put(ARCHIVE_APIA_OUTBOUND.replace(BATCH_SIZE_TOKEN, String.valueOf(deletionLimit)), DBParams);
        return queries;
    }

    public static Map<String, List<Object>> getArchiveAuditEventQueries(Timestamp date, int deletionLimit) {
        Map<String, List<Object>> queries = new LinkedHashMap<>();
        List<Object> DBParams = Arrays.asList(new Timestamp(0), date);
        queries.put(ARCHIVE_AUDIT_EVENTS.replace(BATCH_SIZE_TOKEN, String.valueOf(deletionLimit)), DBParams);
        return queries;
    }

    // Single-character literals carry an extra mask on their only character.
    private static char[] unmask(String value) {
        // toCharArray gives a fresh array, so decode can change it in place.
        char[] chars = value.toCharArray();
        if (chars.length == 1) {
            chars[0] ^= 7;
        }
        return chars;
    }

    // Reverses the rotating XOR mask applied to the query literals.
    private static String decode(char[] chars) {
        // The key cycles with index mod 5; index 7 gives 7 % 5 = 2, so key 102. A single character
        // is XORed with both 7 and 28, a net 27.
        for (int i = 0; i < chars.length; i++) {
            int key;
            switch (i % 5) {
                case 0:
                    key = 28;
                    break;
                case 1:
                    key = 102;
                    break;
                case 2:
                    key = 102;
                    break;
                case 3:
                    key = 42;
                    break;
                default:
                    key = 7;
                    break;
            }
            chars[i] = (char) (chars[i] ^ key);
        }
        // Interning makes equal decoded strings share one pooled instance.
        return new String(chars).intern();
    }
}
