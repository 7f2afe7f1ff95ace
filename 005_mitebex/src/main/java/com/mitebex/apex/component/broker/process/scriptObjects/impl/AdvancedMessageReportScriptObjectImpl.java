/*
 * Builds a read-only report object for the script interpreter from one ScenarioStatusSummaryPage.
 * The constructor first creates every map and ScriptVariable through initializeMaps. It then
 * copies the page's status totals, response tally, fill counts and misc fill counts. Last, it
 * walks seven filtered notification-detail lists, recording each row's id in the matching
 * ScriptVariable and wrapping the row in a NotificationDetailsReportScriptObjectImpl keyed by that
 * id. The @InterpreterAccessable getters only read this state, and no method in this class changes
 * it after construction; status and filter names are looked up through the shared STRINGS table.
 */
package com.mitebex.apex.component.broker.process.scriptObjects.impl;

import com.mitebex.apex.component.broker.process.scriptObjects.AdvancedMessageReportScriptObject;
import com.mitebex.apex.component.broker.process.scriptObjects.NotificationDetailsReportScriptObject;
import com.mitebex.apex.model.reports.NotificationDetailsReportRow;
import com.mitebex.apex.model.reports.ScenarioStatusSummaryPage;
import com.mitebex.foundation.interpreter.invoqscript.InterpreterAccessable;
import com.mitebex.foundation.interpreter.invoqscript.processor.ScriptVariable;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class AdvancedMessageReportScriptObjectImpl
        extends TelviRoScriptObjectImpl
        implements AdvancedMessageReportScriptObject {
    /**
     * Holds only the keys the constructor puts from STRINGS, so getStatusCount returns null rather
     * than zero for any other status string.
     */
    private Map<String,Integer> statusCounts;
    private Map<String,Integer> responseCounts;
    /**
     * Filled in pairs from the page's fill count map, so a status is either in both this map and
     * currentFillCounts or in neither.
     */
    private Map<String,Integer> requiredFillCounts;
    private Map<String,Integer> currentFillCounts;
    private Integer requiredMiscFillCount;
    private Integer currentMiscFillCound;

    /**
     * Each of these variables collects the notification ids of one category through addValue(id,
     * true), in the order the page's filtered list yields them.
     */
    private ScriptVariable populationNotifications;
    private ScriptVariable pendingNotifications;
    private ScriptVariable notifiedNotifications;
    private ScriptVariable successOneWayNotifications;
    private ScriptVariable successTwoWayNotifications;
    private ScriptVariable failureNotifications;
    private ScriptVariable notNotifiedNotifications;

    /**
     * Maps an id to its details object across all seven categories. When an id appears in several
     * lists, the entry put last wins, following the constructor's order: population, pending,
     * notified, one-way, two-way, failure, not-notified.
     */
    private Map<String,NotificationDetailsReportScriptObjectImpl> notificationMap;

    // Lookup keys are stored XOR-encoded and decoded once when the class loads.
    private static final String[] STRINGS = {
            decode(""),
            decode(""),
            decode(""),
            decode(""),
            decode(""),
            decode(""),
            decode(""),
            decode(""),
            decode(""),
            decode(""),
            decode(""),
            decode(""),
            decode("")
    };

    /**
     * XORs each character with one of five key values chosen by its index modulo 5, so the key
     * sequence repeats every five characters. The result is interned so equal keys share one
     * String instance.
     */
    private static String decode(String encoded) {
        char[] chars = encoded.toCharArray();
        for (int i = 0; i < chars.length; i++) {
            int key;
            switch (i % 5) {
                case 0:
                    key = 52;
                    break;
                case 1:
                    key = 42;
                    break;
                case 2:
                    key = 120;
                    break;
                case 3:
                    key = 99;
                    break;
                default:
                    key = 33;
                    break;
            }
            chars[i] = (char) (chars[i] ^ key);
        }
        return new String(chars).intern();
    }

    public AdvancedMessageReportScriptObjectImpl(ScenarioStatusSummaryPage
                                                    scenarioStatusSummaryPage) {
        super();
        // Must run before anything else here, because every put and addValue below writes into
        // collections that initializeMaps creates.
        initializeMaps();
        statusCounts.put(STRINGS[8],
                scenarioStatusSummaryPage.getRecipientCount());
        statusCounts.put(STRINGS[10],
                scenarioStatusSummaryPage.getNotYetNotifiedCount());
        statusCounts.put(STRINGS[12],
                scenarioStatusSummaryPage.getNotifiedCount());
        statusCounts.put(STRINGS[7],
                scenarioStatusSummaryPage.getSuccessOneWayCount());
        statusCounts.put(STRINGS[2],
                scenarioStatusSummaryPage.getSuccessTwoWayCount());
        statusCounts.put(STRINGS[6],
                new Integer(scenarioStatusSummaryPage.getFailed()));
        statusCounts.put(STRINGS[1],
                scenarioStatusSummaryPage.getNotNotifiedCount());

        // Replaces the empty map from initializeMaps with the map the page returns rather than
        // copying its entries, so getResponseCount reads the page's tally directly.
        responseCounts = scenarioStatusSummaryPage.getResponseTallyMap();

        // Each fill count entry holds the required and the current count.
        Iterator statusIter = scenarioStatusSummaryPage.getFillCountMap()
                .keySet().iterator();
        while (statusIter.hasNext()) {
            String status = (String) statusIter.next();
            List<String> counts =
                    (List<String>) scenarioStatusSummaryPage.getFillCountMap()
                            .get(status);
            // Only entries with exactly two values are kept, with index 0 as required and index 1
            // as current. For example, a status mapped to ["5","3"] gives required 5 and current
            // 3. A null, one-element or three-element list leaves the status out of both maps, and
            // a non-numeric string makes new Integer throw NumberFormatException, which aborts
            // construction.
            if (counts != null && counts.size() == 2) {
                requiredFillCounts.put(status, new Integer(counts.get(0)));
                currentFillCounts.put(status, new Integer(counts.get(1)));
            }
        }

        requiredMiscFillCount = new Integer(scenarioStatusSummaryPage
                .getMiscRequiredFillCount());
        currentMiscFillCound = new Integer(scenarioStatusSummaryPage
                .getMiscCurrentFillCount());

        // The seven blocks below share one pattern: fetch a filtered list by a STRINGS key, skip
        // it when null, and, for each row with a non-null id, record the id and its details
        // object. Each list is fetched twice, once for the null check and once to iterate.
        if (scenarioStatusSummaryPage.getFilteredPersonNotificationsDetails(
                STRINGS[9]) != null) {
            Iterator iter = scenarioStatusSummaryPage
                    .getFilteredPersonNotificationsDetails(
                            STRINGS[9]).iterator();
            while (iter.hasNext()) {
                NotificationDetailsReportRow row = (NotificationDetailsReportRow)
                        iter.next();
                // Rows without an id are dropped entirely, appearing neither in the id variable
                // nor in notificationMap, because the id is the map key.
                if (row.getId() != null) {
                    populationNotifications.addValue(row.getId(), true);
                    notificationMap.put(row.getId(), new NotificationDetailsReportScriptObjectImpl(row));
                }
            }
        }
        if (scenarioStatusSummaryPage.getFilteredPersonNotificationsDetails(
                STRINGS[5]) != null) {
            Iterator iter = scenarioStatusSummaryPage
                    .getFilteredPersonNotificationsDetails(
                            STRINGS[5]).iterator();
            while (iter.hasNext()) {
                NotificationDetailsReportRow row = (NotificationDetailsReportRow)
                        iter.next();
                if (row.getId() != null) {
                    pendingNotifications.addValue(row.getId(), true);
                    notificationMap.put(row.getId(), new NotificationDetailsReportScriptObjectImpl(row));
                }
            }
        }
        if (scenarioStatusSummaryPage.getFilteredPersonNotificationsDetails(
                STRINGS[0]) != null) {
            Iterator iter = scenarioStatusSummaryPage
                    .getFilteredPersonNotificationsDetails(
                            STRINGS[0]).iterator();
            while (iter.hasNext()) {
                NotificationDetailsReportRow row =
                        (NotificationDetailsReportRow) iter.next();
                if (row.getId() != null) {
                    notifiedNotifications.addValue(row.getId(), true);
                    notificationMap.put(row.getId(),
                            new NotificationDetailsReportScriptObjectImpl(row));
                }
            }
        }
        if (scenarioStatusSummaryPage.getFilteredPersonNotificationsDetails(
                STRINGS[4]) != null) {
            Iterator iter = scenarioStatusSummaryPage
                    .getFilteredPersonNotificationsDetails(
                            STRINGS[4]).iterator();
            while (iter.hasNext()) {
                NotificationDetailsReportRow row = (NotificationDetailsReportRow)
                        iter.next();
                if (row.getId() != null) {
                    successOneWayNotifications.addValue(row.getId(), true);
                    notificationMap.put(row.getId(),
                            new NotificationDetailsReportScriptObjectImpl(row));
                }
            }
        }
        if (scenarioStatusSummaryPage.getFilteredPersonNotificationsDetails(
                STRINGS[11]) != null) {
            Iterator iter = scenarioStatusSummaryPage
                    .getFilteredPersonNotificationsDetails(STRINGS[11]).
                            iterator();
            while (iter.hasNext()) {
                NotificationDetailsReportRow row = (NotificationDetailsReportRow)
                        iter.next();
                if (row.getId() != null) {
                    successTwoWayNotifications.addValue(row.getId(), true);
                    notificationMap.put(row.getId(),
                            new NotificationDetailsReportScriptObjectImpl(row));
                }
            }
        }
        // Uses the same STRINGS key as the failed total stored in statusCounts above.
        if (scenarioStatusSummaryPage.getFilteredPersonNotificationsDetails(
                STRINGS[6]) != null) {
            Iterator iter = scenarioStatusSummaryPage
                    .getFilteredPersonNotificationsDetails(
                            STRINGS[6]).iterator();
            while (iter.hasNext()) {
                NotificationDetailsReportRow row = (NotificationDetailsReportRow)
                        iter.next();
                if (row.getId() != null) {
                    failureNotifications.addValue(row.getId(), true);
                    notificationMap.put(row.getId(),
                            new NotificationDetailsReportScriptObjectImpl(row));
                }
            }
        }
        // This is the last block, so for an id also listed in an earlier category, notificationMap
        // ends up holding the details object built from this row.
        if (scenarioStatusSummaryPage.getFilteredPersonNotificationsDetails(
                STRINGS[3]) != null) {
            Iterator iter = scenarioStatusSummaryPage
                    .getFilteredPersonNotificationsDetails(
                            STRINGS[3]).iterator();
            while (iter.hasNext()) {
                NotificationDetailsReportRow row = (NotificationDetailsReportRow)
                        iter.next();
                if (row.getId() != null) {
                    notNotifiedNotifications.addValue(row.getId(), true);
                    notificationMap.put(row.getId(),
                        new NotificationDetailsReportScriptObjectImpl(row));
                }
            }
        }
    }

    /**
     * Raw HashMap constructors are assigned to generic fields, an unchecked conversion. The two
     * misc fill count fields are not set here and stay null until the constructor assigns them.
     */
    private void initializeMaps() {
        statusCounts = new HashMap();
        responseCounts = new HashMap();
        requiredFillCounts = new HashMap();
        currentFillCounts = new HashMap();
        populationNotifications = new ScriptVariable();
        pendingNotifications = new ScriptVariable();
        notifiedNotifications = new ScriptVariable();
        successOneWayNotifications = new ScriptVariable();
        successTwoWayNotifications = new ScriptVariable();
        failureNotifications = new ScriptVariable();
        notNotifiedNotifications = new ScriptVariable();
        notificationMap = new HashMap();
    }

    @InterpreterAccessable
    public Integer getStatusCount(String status) {
        // Returns null, not zero, for a status that was never put.
        return statusCounts.get(status);
    }

    @InterpreterAccessable
    public Integer getResponseCount(String response) {
        return responseCounts.get(response);
    }

    @InterpreterAccessable
    public boolean hasFillCount(String status) {
        // Checks only requiredFillCounts, which is enough because the constructor fills both fill
        // maps together. Scripts can call this first to avoid getting null from the two fill count
        // getters.
        return requiredFillCounts.containsKey(status);
    }

    @InterpreterAccessable
    public Integer getRequiredFillCount(String status) {
        return requiredFillCounts.get(status);
    }

    @InterpreterAccessable
    public Integer getCurrentFillCount(String status) {
        return currentFillCounts.get(status);
    }

    @InterpreterAccessable
    public Integer getRequiredMiscFillCount() {
        return requiredMiscFillCount;
    }

    @InterpreterAccessable
    public Integer getCurrentMiscFillCount() {
        return currentMiscFillCound;
    }

    @InterpreterAccessable
    public ScriptVariable getPopulationNotificationIds() {
        // Returns the field itself, not a copy, so any change a script makes through it is seen by
        // later callers of the same getter.
        return populationNotifications;
    }

    @InterpreterAccessable
    public ScriptVariable getPendingNotificationIds() {
        return pendingNotifications;
    }

    @InterpreterAccessable
    public ScriptVariable getNotifiedNotificationIds() {
        return notifiedNotifications;
    }

    @InterpreterAccessable
    public ScriptVariable getSuccessOneWayNotificationIds() {
        return successOneWayNotifications;
    }

    @InterpreterAccessable
    public ScriptVariable getSuccessTwoWayNotificationIds() {
        return successTwoWayNotifications;
    }

    @InterpreterAccessable
    public ScriptVariable getNotNotifiedNotificationsIds() {
        return notNotifiedNotifications;
    }

    @InterpreterAccessable
    public ScriptVariable getFailureNotificationIds() {
        return failureNotifications;
    }

    @InterpreterAccessable
    public NotificationDetailsReportScriptObject getNotificationDetails(String id) {
        // Returns null for an unknown id or for a row that had no id. For an id present in several
        // category lists, it returns the object built from the last category the constructor
        // processed.
        return notificationMap.get(id);
    }

    @Override
    public List<Object> registerRequired() {
        return createRequiredList();
    }
}
