/*
 * Adds a per-table breakdown to the summary report: it first takes the parent's text, then walks
 * the incidents once to count row outcomes and note table failures, and finally appends one block
 * per table in the order each table first appears among the incidents.
 */
package com.mitebex.apex.datasynchronizer.reporting;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

/**
 * The summary report followed by one entry per table: how many of its rows succeeded, partially
 * failed and failed, and whether the table as a whole failed.
 */
public class TableSummaryReportHandler extends SummaryReportHandler {

    /**
     * Indexes into the three-slot count array that each table gets.
     */
    private static final int SUCCESS = 0;
    private static final int PARTIAL_FAILURE = 1;
    private static final int FAILURE = 2;

    public TableSummaryReportHandler() {
        super();
    }

    public TableSummaryReportHandler(String companyName) {
        super(companyName);
    }

    @Override
    public String process(Set incidents) {
        StringBuilder sb = new StringBuilder(super.process(incidents));
        // per table: row counts by status, plus whether the table itself failed
        Map<String, int[]> rowCounts = new LinkedHashMap<String, int[]>();
        Map<String, Boolean> tableFailed = new LinkedHashMap<String, Boolean>();
        for (Iterator iter = incidents.iterator(); iter.hasNext();) {
            Incident incident = (Incident) iter.next();
            String tableName = incident.getTableName();
            // The first incident of a table, at any process level, creates its zeroed counts and a
            // false failure flag, so a table that has only incidents of other levels still gets a
            // block with all counts at zero.
            if (!rowCounts.containsKey(tableName)) {
                rowCounts.put(tableName, new int[3]);
                tableFailed.put(tableName, Boolean.FALSE);
            }
            // Only TABLE-level failures mark a table failed; a TABLE-level success or partial
            // failure changes nothing in the report.
            if (incident.getProcessLevel() == ProcessLevel.TABLE) {
                if (incident instanceof FailureIncident) {
                    tableFailed.put(tableName, Boolean.TRUE);
                }
            } else if (incident.getProcessLevel() == ProcessLevel.ROW) {
                // Example: two ROW successes and one ROW failure in table A, plus one TABLE
                // failure, print "A (failed)" with 2 succeeded, 0 partially failed and 1 failed.
                if (incident instanceof SuccessIncident) {
                    rowCounts.get(tableName)[SUCCESS]++;
                } else if (incident instanceof PartialFailureIncident) {
                    rowCounts.get(tableName)[PARTIAL_FAILURE]++;
                } else if (incident instanceof FailureIncident) {
                    rowCounts.get(tableName)[FAILURE]++;
                }
            }
        }
        for (Map.Entry<String, int[]> entry : rowCounts.entrySet()) {
            int[] counts = entry.getValue();
            sb.append("  Table  : ");
            sb.append(entry.getKey());
            if (tableFailed.get(entry.getKey()).booleanValue()) {
                sb.append(" (failed)");
            }
            sb.append("\n");
            sb.append("          Rows succeeded        : ").append(counts[SUCCESS]).append("\n");
            sb.append("          Rows partially failed : ").append(counts[PARTIAL_FAILURE]).append("\n");
            sb.append("          Rows failed           : ").append(counts[FAILURE]).append("\n");
        }
        return sb.toString();
    }
}
