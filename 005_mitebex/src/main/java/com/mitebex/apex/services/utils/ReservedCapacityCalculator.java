package com.mitebex.apex.services.utils;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * ReservedCapacityCalculator
 * <p/>
 * This class contains the logic to determine if a customer is allowed to inbound or outbound dial given the reservedCapacities
 * and an engines devices available and possibly in use.
 */

public class ReservedCapacityCalculator {

    private List<OrgReservedCapacity> orgReservedCapacities;
    private long totalActiveLines;

    // used internally to return multiple types of active lines that exist
    private class LineCount {

        // inbound line availability in a system is simpler, but outbound needs to be dynamic because inbound usage beyond
        // the reserved inbound lines is taken from the reserved inbound/outbound lines.

        public long outbound = 0;
        public long inbound = 0;
    }

    // keeps a reference to the given list, no copy is made
    public ReservedCapacityCalculator(long totalActiveLines, List<OrgReservedCapacity> orgReservedCapacities) {

        // correct any inputs that are mistakes as we don't want to throw an exception
        if (totalActiveLines < 0)
            totalActiveLines = 0;

        if (orgReservedCapacities == null)
            orgReservedCapacities = new ArrayList<OrgReservedCapacity>();

        this.totalActiveLines = totalActiveLines;
        this.orgReservedCapacities = orgReservedCapacities;
    }

    public long getTotalActiveLines() {
        return totalActiveLines;
    }

    public List<OrgReservedCapacity> getOrgReservedCapacities() {
        return orgReservedCapacities;
    }

    public long getTotalReservedLines() {
        return getTotalReservedInboundLines() + getTotalReservedInboundOutboundLines();
    }

    public long getTotalReservedInboundLines() {
        long totalReservedLines = 0;
        for (OrgReservedCapacity engineInfoCustomerOrg : orgReservedCapacities) {
            totalReservedLines = totalReservedLines + engineInfoCustomerOrg.getReservedInboundLines(); // just add reserved inbound numbers
        }

        return totalReservedLines;
    }

    public long getTotalReservedInboundOutboundLines() {

        long totalReservedLines = 0;
        for (OrgReservedCapacity engineInfoCustomerOrg : orgReservedCapacities) {
            totalReservedLines = totalReservedLines + engineInfoCustomerOrg.getReservedInboundOutboundLines(); // add reserved inbound and outbound numbers
        }

        return totalReservedLines;
    }

    public boolean isActiveLinesBelowReservedLines() {
        return ((totalActiveLines < getTotalReservedLines()) ? true : false);
    }

    public List<Long> calculateOrgsWithOutboundCapacity(Map<Long, Long> outboundActiveLinesInUseMap,
                                      Map<Long, Long> inboundActiveLinesInUseMap) {

        return calculateOutbound(outboundActiveLinesInUseMap, inboundActiveLinesInUseMap, 0);
    }

    public boolean isInboundCapacityAvailable(long orgId, Map<Long, Long> outboundActiveLinesInUseMap,
                                                     Map<Long, Long> inboundActiveLinesInUseMap) {

        // early stop
        if (!isQuotasApplicable())
            return true;

        // find inbound reserved capacity if it exists, return false if we can't find the org in the list
        OrgReservedCapacity orgReservedCapacity = getOrgReservedCapacity(orgId);

        if (orgReservedCapacity == null)
            return false;

        // apply lines in use
        LineCount orgUnusedReservedCapacity = getOrgUnusedReservedCapacity(orgReservedCapacity, outboundActiveLinesInUseMap,
                        inboundActiveLinesInUseMap);

        if (orgUnusedReservedCapacity.outbound + orgUnusedReservedCapacity.inbound > 0)
            return true;

        // if the org doesn't have immediate capacity, return true if unreserved capacity is still available.
        return isUnallocatedCapacityAvailable(outboundActiveLinesInUseMap, inboundActiveLinesInUseMap);
    }

    // returns the ids of the orgs with more than one unused reserved outbound line, or of all orgs if unallocated
    // capacity is available; null if quotas aren't applicable
    public List<Long> calculateOrgsWithTransferCapacity(Map<Long, Long> outboundActiveLinesInUseMap,
                                      Map<Long, Long> inboundActiveLinesInUseMap) {

        return calculateOutbound(outboundActiveLinesInUseMap, inboundActiveLinesInUseMap, 1);
    }

    private List<Long> calculateOutbound(Map<Long, Long> outboundActiveLinesInUseMap,
                                                Map<Long, Long> inboundActiveLinesInUseMap, int minOutboundLines) {

        // early stop
        if (!isQuotasApplicable())
            return null; // assumed that if quotas aren't applicable then orgs don't care about quotas.

        // if unallocated capacity is available, every org qualifies
        boolean unallocatedCapacityAvailable = isUnallocatedCapacityAvailable(outboundActiveLinesInUseMap,
                        inboundActiveLinesInUseMap);

        List<Long> returnOrgIds = new ArrayList<Long>();
        for (OrgReservedCapacity orgReservedCapacity : orgReservedCapacities) {
            long orgId = orgReservedCapacity.getOrgId();

            // apply lines in use
            LineCount orgUnusedReservedCapacity = getOrgUnusedReservedCapacity(orgReservedCapacity,
                            outboundActiveLinesInUseMap, inboundActiveLinesInUseMap);

            if ((orgUnusedReservedCapacity.outbound <= minOutboundLines) && (!unallocatedCapacityAvailable))
                continue;

            returnOrgIds.add(orgId);
        }

        return returnOrgIds;
    }


    // returns the orgReservedCapacity object that matches the orgId if we can find it in the list
    private OrgReservedCapacity getOrgReservedCapacity(long orgId) {

        for (OrgReservedCapacity orgReservedCapacity : orgReservedCapacities) {
            if (orgReservedCapacity.getOrgId() == orgId)
                return orgReservedCapacity;
        }

        return null;
    }

    // returns true if reservations exist and the active lines are enough to satisfy all of them
    private boolean isQuotasApplicable() {
        // determine if reserved capacities don't exceed the total provisioned active lines.
        long totalReservedLines = getTotalReservedLines();
        if ((totalReservedLines > 0) && (totalActiveLines >= totalReservedLines))
            return true;
        return false;
    }

    // will sum up the amount of unused reserved capacity for all orgs stored in the orgReservedCapacities list.
    private LineCount getTotalUnusedReservedCapacity(Map<Long, Long> outboundActiveLinesInUseMap,
                                                            Map<Long, Long> inboundActiveLinesInUseMap) {
        LineCount totalUnusedReservedCapacity = new LineCount();
        totalUnusedReservedCapacity.outbound = 0;
        totalUnusedReservedCapacity.inbound = 0;

        for (OrgReservedCapacity orgReservedCapacity : orgReservedCapacities) {
            LineCount orgUnusedReservedCapacity = getOrgUnusedReservedCapacity(orgReservedCapacity, outboundActiveLinesInUseMap,
                            inboundActiveLinesInUseMap);

            totalUnusedReservedCapacity.outbound = totalUnusedReservedCapacity.outbound + orgUnusedReservedCapacity.outbound;
            totalUnusedReservedCapacity.inbound = totalUnusedReservedCapacity.inbound + orgUnusedReservedCapacity.inbound;
        }

        return totalUnusedReservedCapacity;
    }

    // logic to determine the number of purchased but unused reserved lines a org has
    private LineCount getOrgUnusedReservedCapacity(OrgReservedCapacity orgReservedCapacity,
                                                 Map<Long, Long> outboundActiveLinesInUseMap,
                                                 Map<Long, Long> inboundActiveLinesInUseMap) {

        // lines in use are pulled out of the org's reserved lines
        LineCount orgLinesInUse = getOrgLinesInUse(orgReservedCapacity.getOrgId(), outboundActiveLinesInUseMap,
                        inboundActiveLinesInUseMap);
        

        // Values are clamped at zero, so an org using more than its reservation has no unused capacity left.
        LineCount orgUnusedReservedCapacity = new LineCount();
        orgUnusedReservedCapacity.inbound = Math.max(orgReservedCapacity.getReservedInboundLines() - orgLinesInUse.inbound, 0);
        long overflowLines = Math.max(orgLinesInUse.inbound - orgReservedCapacity.getReservedInboundLines(), 0); // inbound lines beyond the inbound reservation

        orgUnusedReservedCapacity.outbound = Math.max(orgReservedCapacity.getReservedInboundOutboundLines() -
                (orgLinesInUse.outbound + overflowLines), 0); // overflowing inbound lines use up reserved inbound/outbound lines

        return orgUnusedReservedCapacity;
    }

    private LineCount getOrgLinesInUse(long orgId, Map<Long, Long> outboundActiveLinesInUseMap,
                                                            Map<Long, Long> inboundActiveLinesInUseMap) {

        // default to zero current active lines if we have no entry for the org id.
        Long outboundLines = outboundActiveLinesInUseMap.get(orgId);
        if (outboundLines == null)
            outboundLines = new Long(0);

        Long inboundLines = inboundActiveLinesInUseMap.get(orgId);
        if (inboundLines == null)
            inboundLines = new Long(0);

        LineCount orgLineCount = new LineCount();
        orgLineCount.outbound = outboundLines;
        orgLineCount.inbound = inboundLines;

        return orgLineCount;
    }

    private LineCount getTotalLinesInUse(Map<Long, Long> outboundActiveLinesInUseMap, Map<Long, Long> inboundActiveLinesInUseMap) {
        LineCount totalLineCount = new LineCount();
        totalLineCount.outbound = 0;
        totalLineCount.inbound = 0;

        for (OrgReservedCapacity orgReservedCapacity : orgReservedCapacities) {
            LineCount orgLineCount = getOrgLinesInUse(orgReservedCapacity.getOrgId(), outboundActiveLinesInUseMap,
                            inboundActiveLinesInUseMap);

            totalLineCount.outbound = totalLineCount.outbound + orgLineCount.outbound;
            totalLineCount.inbound = totalLineCount.inbound + orgLineCount.inbound;
        }

        return totalLineCount;
    }

    // Returns true if the active lines not in use exceed the unused reserved capacity of all orgs, i.e. some capacity
    // remains that is not held back for any org's reservation.
    private boolean isUnallocatedCapacityAvailable(Map<Long, Long> outboundActiveLinesInUseMap,
                                                          Map<Long, Long> inboundActiveLinesInUseMap) {

        LineCount totalUnusedReservedCapacity =
                        getTotalUnusedReservedCapacity(outboundActiveLinesInUseMap, inboundActiveLinesInUseMap);

        // sum the totals to get the total system amount of reserved active lines that are unused
        long totalReservableActiveLines = totalUnusedReservedCapacity.outbound + totalUnusedReservedCapacity.inbound;

        LineCount totalLinesInUse = getTotalLinesInUse(outboundActiveLinesInUseMap, inboundActiveLinesInUseMap);
        long usableActiveLines = totalActiveLines - totalLinesInUse.outbound - totalLinesInUse.inbound;

        return (usableActiveLines > totalReservableActiveLines);
    }
}
