/*
 * Turns a set of incidents into a text summary that counts tables by outcome. process keeps only
 * TABLE-level incidents, and tally reduces them to the worst status per table name, adding one to
 * that status's count. The header and row builders then format the company name and the three
 * counts. The counts are set to zero only in the constructors, so a second process call adds to
 * the totals of the first.
 */
package com.mitebex.apex.datasynchronizer.reporting;

import com.mitebex.apex.TelviRoObject;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

/**
 * Summary of incidents: a header followed by the per-status counts of tables
 */
public class SummaryReportHandler extends TelviRoObject implements ReportHandler {

    private int successCount;
    private int failureCount;
    private int partialFailureCount;
    private String companyName;
    /**
     * Ranks outcomes so a table keeps its worst one: FAILURE outranks every status,
     * PARTIAL_FAILURE all but FAILURE, SUCCESS only UNKNOWN, and UNKNOWN nothing.
     */
    private static enum IncidentStatus {
        UNKNOWN, SUCCESS {
            @Override
            public boolean rankHigherThan(IncidentStatus challenger) {
                if (challenger == UNKNOWN) {
                    return true;
                }
                return false;
            }
        }, FAILURE {
            @Override
            public boolean rankHigherThan(IncidentStatus challenger) {
                //the worst is higher than all
                return true;
            }
        }, PARTIAL_FAILURE {
            @Override
            public boolean rankHigherThan(IncidentStatus challenger) {
                if (challenger == FAILURE) return false;
                return true;
            }
        };

        /**
         * Used by UNKNOWN, which therefore never outranks a stored status and is never stored by
         * tally.
         */
        public boolean rankHigherThan(IncidentStatus challenger) {
            return false;
        }
    }


    public SummaryReportHandler() {
        this.resetCount();
    }

    public SummaryReportHandler(String companyName) {
        this.setCompanyName(companyName);
        this.resetCount();
    }

    private void resetCount() {
        setSuccessCount(0);
        setFailureCount(0);
        setPartialFailureCount(0);
    }

    public Iterator filterForTable(Iterator iter) {
        // The HashSet drops incidents equal to one already kept and loses the incoming order;
        // tally does not depend on that order.
        Set<Incident> incidents = new HashSet<Incident>();
        while (iter.hasNext()) {
            Incident incident = (Incident) iter.next();
            // Only incidents submitted while TABLE was the current process level count, so row and
            // field incidents stay out of the summary.
            if (incident.getProcessLevel() == ProcessLevel.TABLE) {
                incidents.add(incident);
            }
        }
        return incidents.iterator();
    }

    public void tally(Iterator iter) {
        IncidentStatus currentStatus = IncidentStatus.UNKNOWN;
        Map<String, IncidentStatus> groups = new HashMap<String, IncidentStatus>();
        while (iter.hasNext()) {
            Incident i = (Incident) iter.next();
            String tableName = i.getTableName();
            IncidentStatus status;
            if (i instanceof SuccessIncident) {
                status = IncidentStatus.SUCCESS;
            } else if (i instanceof FailureIncident) {
                status = IncidentStatus.FAILURE;
            } else if (i instanceof PartialFailureIncident) {
                status = IncidentStatus.PARTIAL_FAILURE;
            } else {
                status = IncidentStatus.UNKNOWN;
            }

            // A table with no stored status yet is treated as UNKNOWN, so any known status
            // outranks it and becomes its first entry.
            currentStatus = groups.get(tableName);
            if (currentStatus == null) {
                currentStatus = IncidentStatus.UNKNOWN;
            }

            // Example: a table seeing SUCCESS, PARTIAL_FAILURE, SUCCESS stores SUCCESS, then
            // PARTIAL_FAILURE, and keeps it, since SUCCESS does not outrank PARTIAL_FAILURE.
            if (status.rankHigherThan(currentStatus)) {
                groups.put(tableName, status);
            }
        }


        // Each table name adds exactly one to a count; a table whose incidents were all of unknown
        // type is not in the map and is not counted.
        for (String entry: groups.keySet()) {
            if (groups.get(entry) == IncidentStatus.SUCCESS) {
                setSuccessCount(getSuccessCount() + 1);
            } else if (groups.get(entry) == IncidentStatus.FAILURE) {
                setFailureCount(getFailureCount() + 1);
            } else if (groups.get(entry) == IncidentStatus.PARTIAL_FAILURE) {
                setPartialFailureCount(getPartialFailureCount() + 1);
            }
        }
    }

    @Override
    public String process(Set incidents) {
        //Tally only table-level processes
        Iterator iter = incidents.iterator();
        iter = filterForTable(iter);
        tally(iter);
        StringBuffer sb = new StringBuffer();
        sb.append(header());
        sb.append(successRow());
        sb.append(partialFailureRow());
        sb.append(failureRow());
        return sb.toString();
    }

    public String header() {
        StringBuffer sb = new StringBuffer();
        sb.append("======================================\n");
        sb.append("Data-Synchronization Report           \n");
        sb.append("======================================\n");
        sb.append("Company  : ");
        sb.append(getCompanyName());
        sb.append("\n");
        sb.append("  Tables :                            \n");
        return sb.toString();
    }

    public String successRow() {
        StringBuffer sb = new StringBuffer();
        sb.append("          Success         : ");
        sb.append(getSuccessCount());
        sb.append("\n");
        return sb.toString();
    }

    public String failureRow() {
        StringBuffer sb = new StringBuffer();
        sb.append("          Failure         : ");
        sb.append(getFailureCount());
        sb.append("\n");
        return sb.toString();
    }

    public String partialFailureRow() {
        StringBuffer sb = new StringBuffer();
        sb.append("          Partial Failure : ");
        sb.append(getPartialFailureCount());
        sb.append("\n");
        return sb.toString();
    }

    public String getCompanyName() {
        // A missing company name becomes "Un-Named" and is stored, so the header always shows a
        // name.
        if (companyName == null) {
            this.companyName = "Un-Named";
        }
        return companyName;
    }

    public void setCompanyName(String companyName) {
        this.companyName = companyName;
    }

    public int getFailureCount() {
        return failureCount;
    }

    public void setFailureCount(int failureCount) {
        this.failureCount = failureCount;
    }

    public int getPartialFailureCount() {
        return partialFailureCount;
    }

    public void setPartialFailureCount(int partialFailureCount) {
        this.partialFailureCount = partialFailureCount;
    }

    public int getSuccessCount() {
        return successCount;
    }

    public void setSuccessCount(int successCount) {
        this.successCount = successCount;
    }

}
