/*
 * Supplies ordered SQL Server query sets that archive runtime tables for rows created up to a
 * cut-off timestamp. The static initializer decodes every query template and placeholder token
 * once, through toKeyedChars and then decode. The public builders only substitute the batch size,
 * an event filter and notification category names into those templates. Each builder returns an
 * insertion-ordered map from expanded SQL text to its bind parameters, time zero and the cut-off.
 * getQueries assembles the main sequence, whose shape depends on archiveActiveTables and which
 * ends with activeQuery; the other two builders each return one separate query.
 */
package com.mitebex.apex.dao.jdbc.archivequeries;

import com.mitebex.apex.TelviRoObject;
import com.mitebex.apex.model.event.EventStatus;
import com.mitebex.apex.model.notifications.NotificationCategory;

import java.sql.Timestamp;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Archiving queries for cleaning up the runtime tables.
 * The queries are returned in the order in which they have to be executed.
 */
public class SQLServerArchiveRuntimeQueries {
    /**
     * Placeholder that each String.replace call swaps for the decimal batch size; replace is
     * literal and replaces every occurrence, so every occurrence in a template receives the same
     * number.
     */
    private static final String BATCH_SIZE_TOKEN;
    private static final String UPDATE_STATUS_PREFIX;

    private static final String EVENT_ID_FILTER_BY_WHEN_CREATED;
    private static final String EVENT_ID_FILTER_BY_WHEN_CREATED_NO_ACTIVE;

    private static final String ARCHIVE_SCRIPT_OBJ_1;
    private static final String ARCHIVE_SCRIPT_OBJ_2;
    private static final String ARCHIVE_SCRIPT_OBJ_3;
    private static final String ARCHIVE_INTEPRETER;
    private static final String ARCHIVE_APIA_OUTBOUND;
    private static final String ARCHIVE_AUDIT_EVENTS;

    private static final String CATEGORY_TOKEN;
    /**
     * Placeholder in the notification-related templates that receives the whole event filter text
     * chosen in getQueries, so those templates get the batch size only through that filter.
     */
    private static final String FILTER_TOKEN;

    private static final String NOTIFICATION_CATEGORIES;
    private static final String ARCHIVE_NOTIFICATIONS_BY_CATEGORY;
    private static final String ARCHIVE_NOTIFICATION_EVENTS;
    private static final String ARCHIVE_PERSON_ESCALATION;
    private static final String ARCHIVE_RECIPIENT_NOTIFICATIONS;
    private static final String ARCHIVE_TEAM_ESCALATION;
    private static final String ARCHIVE_SNS;
    private static final String ARCHIVE_ENHANCED_MESSAGES;
    private static final String ARCHIVE_EVENTS_IACTIVE;
    private static final String ARCHIVE_EVENTS_NOACTIVE;

    /**
     * Built in the static block from the prefix, the TERMINATED_EXTERNAL name and a decoded
     * suffix, and queued only when active tables are archived.
     */
    private static final String UPDATE_STATUS_FOR_ACHIVED_EVENTS;

    public static int z;

    static {
        // Assignment order matters only for UPDATE_STATUS_PREFIX, which the block's last statement
        // reads; Java rejects reading a final static before it is definitely assigned in the
        // initializer.
        UPDATE_STATUS_PREFIX = decode(toKeyedChars(""));
        BATCH_SIZE_TOKEN = decode(toKeyedChars(""));
        ARCHIVE_NOTIFICATIONS_BY_CATEGORY = decode(toKeyedChars(""));
        ARCHIVE_AUDIT_EVENTS = decode(toKeyedChars(""));
        NOTIFICATION_CATEGORIES = decode(toKeyedChars(""));
        ARCHIVE_SCRIPT_OBJ_3 = decode(toKeyedChars(""));
        EVENT_ID_FILTER_BY_WHEN_CREATED = decode(toKeyedChars(""));
        ARCHIVE_APIA_OUTBOUND = decode(toKeyedChars(""));
        CATEGORY_TOKEN = decode(toKeyedChars(""));
        ARCHIVE_TEAM_ESCALATION = decode(toKeyedChars(""));
        ARCHIVE_EVENTS_NOACTIVE = decode(toKeyedChars(""));
        ARCHIVE_INTEPRETER = decode(toKeyedChars(""));
        EVENT_ID_FILTER_BY_WHEN_CREATED_NO_ACTIVE = decode(toKeyedChars(""));
        ARCHIVE_EVENTS_IACTIVE = decode(toKeyedChars(""));
        ARCHIVE_RECIPIENT_NOTIFICATIONS = decode(toKeyedChars(""));
        ARCHIVE_SCRIPT_OBJ_1 = decode(toKeyedChars(""));
        ARCHIVE_SCRIPT_OBJ_2 = decode(toKeyedChars(""));
        FILTER_TOKEN = decode(toKeyedChars(""));
        ARCHIVE_NOTIFICATION_EVENTS = decode(toKeyedChars(""));
        ARCHIVE_PERSON_ESCALATION = decode(toKeyedChars(""));
        ARCHIVE_SNS = decode(toKeyedChars(""));
        ARCHIVE_ENHANCED_MESSAGES = decode(toKeyedChars(""));
        // Handy Util to Update Status
        UPDATE_STATUS_FOR_ACHIVED_EVENTS =
            UPDATE_STATUS_PREFIX +
            EventStatus.TERMINATED_EXTERNAL.name() +
            decode(toKeyedChars(""));
    }

    /**
     * Builds the ordered runtime archive queries, each bound to the range from the epoch up to {@code whenCreated}.
     */
    public static Map<String, List<Object>> getQueries(Timestamp whenCreated, boolean archiveActiveTables, int batchSize) {
        int obfuscationFlag = z;
        // A LinkedHashMap iterates in insertion order, which is the execution order callers depend
        // on. The keys are the expanded SQL texts and the values are their bind parameters. If two
        // expanded texts were equal, the later put would overwrite the value but keep the earlier
        // position, merging two steps into one.
        Map<String, List<Object>> archiveQueries = new LinkedHashMap<String, List<Object>>();
        String andEventFilterQuery;
        String activeQuery;

        // One two-element list, time zero then whenCreated, is shared by every entry;
        // Arrays.asList is fixed-size and writes through, so a set on one entry's list changes
        // them all.
        final List<Object> whenCreatedValues =
            Arrays.asList(new Timestamp(0), whenCreated);

        // With active tables, five extra steps come first, giving 5 + 12 + 1 = 18 entries; without
        // them the map holds 13.
        if (archiveActiveTables) {
            archiveQueries.put(ARCHIVE_SCRIPT_OBJ_1.replace(BATCH_SIZE_TOKEN, String.valueOf(batchSize)), whenCreatedValues);
            archiveQueries.put(ARCHIVE_SCRIPT_OBJ_2.replace(BATCH_SIZE_TOKEN, String.valueOf(batchSize)), whenCreatedValues);
            archiveQueries.put(ARCHIVE_SCRIPT_OBJ_3.replace(BATCH_SIZE_TOKEN, String.valueOf(batchSize)), whenCreatedValues);
            archiveQueries.put(ARCHIVE_INTEPRETER.replace(BATCH_SIZE_TOKEN, String.valueOf(batchSize)), whenCreatedValues);
            archiveQueries.put(UPDATE_STATUS_FOR_ACHIVED_EVENTS.replace(BATCH_SIZE_TOKEN, String.valueOf(batchSize)), whenCreatedValues);
            // The chosen filter has its batch size substituted here, for example batchSize 500
            // puts "500" in place of each token, before the filter text is spliced into the twelve
            // queries below.
            andEventFilterQuery = EVENT_ID_FILTER_BY_WHEN_CREATED.replace(BATCH_SIZE_TOKEN, String.valueOf(batchSize));
            activeQuery = ARCHIVE_EVENTS_IACTIVE.replace(BATCH_SIZE_TOKEN, String.valueOf(batchSize));
        } else {
            andEventFilterQuery = EVENT_ID_FILTER_BY_WHEN_CREATED_NO_ACTIVE.replace(BATCH_SIZE_TOKEN, String.valueOf(batchSize));
            activeQuery = ARCHIVE_EVENTS_NOACTIVE.replace(BATCH_SIZE_TOKEN, String.valueOf(batchSize));
        }

        // Twelve steps follow in this order. The by-category template is expanded six times, with
        // the LIVE, DEVICE, PERSON, TEAM, GROUP and SOURCE names, interleaved with the per-table
        // queries. Each expansion replaces CATEGORY_TOKEN before FILTER_TOKEN.
        archiveQueries.put(ARCHIVE_NOTIFICATION_EVENTS.replace(FILTER_TOKEN,andEventFilterQuery), whenCreatedValues);
        archiveQueries.put(ARCHIVE_NOTIFICATIONS_BY_CATEGORY.replace(CATEGORY_TOKEN, NotificationCategory.LIVE.getName()).replace(FILTER_TOKEN,andEventFilterQuery), whenCreatedValues);
        archiveQueries.put(ARCHIVE_PERSON_ESCALATION.replace(FILTER_TOKEN,andEventFilterQuery), whenCreatedValues);
        archiveQueries.put(ARCHIVE_RECIPIENT_NOTIFICATIONS.replace(FILTER_TOKEN,andEventFilterQuery), whenCreatedValues);
        archiveQueries.put(ARCHIVE_NOTIFICATIONS_BY_CATEGORY.replace(CATEGORY_TOKEN, NotificationCategory.DEVICE.getName()).replace(FILTER_TOKEN,andEventFilterQuery), whenCreatedValues);
        archiveQueries.put(ARCHIVE_TEAM_ESCALATION.replace(FILTER_TOKEN,andEventFilterQuery), whenCreatedValues);
        archiveQueries.put(ARCHIVE_NOTIFICATIONS_BY_CATEGORY.replace(CATEGORY_TOKEN, NotificationCategory.PERSON.getName()).replace(FILTER_TOKEN,andEventFilterQuery), whenCreatedValues);
        archiveQueries.put(ARCHIVE_NOTIFICATIONS_BY_CATEGORY.replace(CATEGORY_TOKEN, NotificationCategory.TEAM.getName()).replace(FILTER_TOKEN,andEventFilterQuery), whenCreatedValues);
        archiveQueries.put(ARCHIVE_NOTIFICATIONS_BY_CATEGORY.replace(CATEGORY_TOKEN, NotificationCategory.GROUP.getName()).replace(FILTER_TOKEN,andEventFilterQuery), whenCreatedValues);
        archiveQueries.put(ARCHIVE_SNS.replace(FILTER_TOKEN,andEventFilterQuery), whenCreatedValues);
        archiveQueries.put(ARCHIVE_NOTIFICATIONS_BY_CATEGORY.replace(CATEGORY_TOKEN, NotificationCategory.SOURCE.getName()).replace(FILTER_TOKEN,andEventFilterQuery), whenCreatedValues);
        archiveQueries.put(ARCHIVE_ENHANCED_MESSAGES.replace(FILTER_TOKEN,andEventFilterQuery), whenCreatedValues);

        // Lastly do the "main" table
        archiveQueries.put(activeQuery,whenCreatedValues);

        if (obfuscationFlag != 0) {
            TelviRoObject.z= !TelviRoObject.z;
        }

        return archiveQueries;
    }

    /**
     * Returns a one-entry map holding the outbound APIA query, independent of archiveActiveTables,
     * with a new parameter list on each call.
     */
    public static Map<String, List<Object>> getArchiveAPIAQueries(Timestamp whenCreated, int batchSize) {
        final Map<String, List<Object>> archiveQueries = new LinkedHashMap<String, List<Object>>();
        archiveQueries.put(ARCHIVE_APIA_OUTBOUND.replace(BATCH_SIZE_TOKEN, String.valueOf(batchSize)),
                           Arrays.asList(new Timestamp(0), whenCreated));
        return archiveQueries;
    }

    /**
     * Returns a one-entry map holding the audit event query, with the same time-zero-to-cut-off
     * parameters as the other builders and a new list on each call.
     */
    public static Map<String, List<Object>> getArchiveAuditEventQueries(Timestamp whenCreated, int batchSize) {
        final Map<String, List<Object>> archiveQueries = new LinkedHashMap<String, List<Object>>();
        archiveQueries.put(ARCHIVE_AUDIT_EVENTS.replace(BATCH_SIZE_TOKEN, String.valueOf(batchSize)),
                Arrays.asList(new Timestamp(0), whenCreated));
        return archiveQueries;
    }

    // First step of the string decoding: single-character strings get their character XORed with 0x67
    private static char[] toKeyedChars(String value) {
        char[] chars = value.toCharArray();
        // Only length-one strings get this extra XOR. The character then passes through decode as
        // well, so its final value is XORed with 0x67 and then with 112.
        if (chars.length == 1) {
            chars[0] ^= 0x67;
        }
        return chars;
    }

    // Second step of the string decoding: XOR every character with a repeating five-value key
    private static String decode(char[] chars) {
        // The key cycles with i % 5, so for a seven-character input positions 5 and 6 reuse keys
        // 112 and 125; the array from toKeyedChars is changed in place.
        for (int i = 0; i < chars.length; i++) {
            int key;
            switch (i % 5) {
                case 0:
                    key = 112;
                    break;
                case 1:
                    key = 125;
                    break;
                case 2:
                    key = 126;
                    break;
                case 3:
                    key = 97;
                    break;
                default:
                    key = 103;
                    break;
            }
            chars[i] = (char) (chars[i] ^ key);
        }
        // intern returns the canonical pooled instance, so equal decoded texts share one String
        // object.
        return new String(chars).intern();
    }
}
