/*
 * Builds the device totals section in two steps: addDeviceTotals sums counts per name, then
 * populateDeviceTotalPercentage derives the shares from the finished totals. The shares reflect
 * only the last call, so run it after the final addition.
 */
package com.quabelor.reb.client.reporting.eventreportcard;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The device totals section of the event report card: how many devices of each device name were
 * reached, and each name's share of all of them in whole percent.
 */
public class DeviceTotalDTO extends AbstractEventReportCardDTO {

    private static final long serialVersionUID = -8040113669917744398L;

    private Map<String, Long> deviceTotals = new LinkedHashMap<String, Long>();
    private Map<String, Long> deviceTotalPercentages = new LinkedHashMap<String, Long>();

    public DeviceTotalDTO() { /* for GWT */ }

    /**
     * Adds the count to the name's total.
     */
    public void addDeviceTotals(String deviceName, long count) {
        Long total = deviceTotals.get(deviceName);
        // A repeated name merges into its existing total and keeps its place; a new name is
        // appended at the end.
        deviceTotals.put(deviceName, Long.valueOf(total == null ? count : total.longValue() + count));
    }

    /**
     * Works out each name's share of the grand total, rounded down; all shares are 0 when the total
     * is 0.
     */
    public void populateDeviceTotalPercentage() {
        long grandTotal = 0;
        for (Long total : deviceTotals.values()) {
            grandTotal += total.longValue();
        }
        // Cleared first, so repeated calls rebuild the shares instead of keeping stale ones.
        deviceTotalPercentages.clear();
        for (Map.Entry<String, Long> entry : deviceTotals.entrySet()) {
            // For example, totals of 1, 1 and 1 give a grand total of 3 and 33 for each name, so
            // the shares can add up to less than 100.
            long percentage = grandTotal == 0 ? 0 : (entry.getValue().longValue() * 100) / grandTotal;
            deviceTotalPercentages.put(entry.getKey(), Long.valueOf(percentage));
        }
    }

    public Map<String, Long> getDeviceTotals() {
        return deviceTotals;
    }

    public Map<String, Long> getDeviceTotalPercentages() {
        return deviceTotalPercentages;
    }
}
