package com.mitebex.apex.services.utils;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Provides functionality for finding capacity violations of organizational capacity reservation quotas
 */
public class ReservedCapacityCalculator
{
	private long totalActiveLines;
	private List<OrgReservedCapacity> orgReservedCapacities;

	public ReservedCapacityCalculator(long totalActiveLines, List<OrgReservedCapacity> orgReservedCapacities)
	{
		this.totalActiveLines = (totalActiveLines >= 0) ? totalActiveLines : 0;
		this.orgReservedCapacities = (orgReservedCapacities != null) ? orgReservedCapacities : new ArrayList<OrgReservedCapacity>();
	}

	public long getTotalActiveLines()
	{
		return this.totalActiveLines;
	}

	public List<OrgReservedCapacity> getOrgReservedCapacities()
	{
		return this.orgReservedCapacities;
	}

	// Returns the total reserved lines across all organizations
	public long getTotalReservedLines()
	{
		return getTotalReservedInboundLines() + getTotalReservedInboundOutboundLines();
	}

	public long getTotalReservedInboundLines()
	{
		long totalReservedInboundLines = 0;
		for(OrgReservedCapacity orgReservedCapacity : this.orgReservedCapacities)
		{
			totalReservedInboundLines += orgReservedCapacity.getReservedInboundLines();
		}
		return totalReservedInboundLines;
	}

	public long getTotalReservedInboundOutboundLines()
	{
		long totalReservedInboundOutboundLines = 0;
		for(OrgReservedCapacity orgReservedCapacity : this.orgReservedCapacities)
		{
			totalReservedInboundOutboundLines += orgReservedCapacity.getReservedInboundOutboundLines();
		}
		return totalReservedInboundOutboundLines;
	}

	// Returns true if the number of active lines is below the sum of reserved lines
	public boolean isActiveLinesBelowReservedLines()
	{
		return this.totalActiveLines < getTotalReservedLines();
	}

	// Returns a list of IDs of all organizations with spare outbound capacity, or null if quotas do not apply.
	public List<Long> calculateOrgsWithOutboundCapacity(Map<Long, Long> outboundCallsInProgress, Map<Long, Long> inboundCallsInProgress)
	{
		if(! isQuotasApplicable())
		{
			return null;
		}

		boolean isUnallocatedCapacityAvailable = isUnallocatedCapacityAvailable(outboundCallsInProgress, inboundCallsInProgress);

		List<Long> orgsWithSpareCapacity = new ArrayList<Long>();
		for(OrgReservedCapacity orgReservedCapacity : this.orgReservedCapacities)
		{
			long orgId = orgReservedCapacity.getOrgId();
			LineCount orgReservedCapacityRemaining = getOrgUnusedReservedCapacity(orgReservedCapacity, outboundCallsInProgress, inboundCallsInProgress);
			if((orgReservedCapacityRemaining.outbound > 0 || isUnallocatedCapacityAvailable))
			{
				// Org has available reserved capacity, or there are lines not covered by any unused reservation
				orgsWithSpareCapacity.add(orgId);
			}
		}

		return orgsWithSpareCapacity;
	}

	// Returns true if inbound capacity is available for the given organization
	public boolean isInboundCapacityAvailable(long orgId, Map<Long, Long> outboundCallsInProgress, Map<Long, Long> inboundCallsInProgress)
	{
		if(isQuotasApplicable())
		{
			OrgReservedCapacity orgReservedCapacity = getOrgReservedCapacity(orgId);
			if(orgReservedCapacity == null)
			{
				return false;
			}
			LineCount orgReservedCapacityRemaining = getOrgUnusedReservedCapacity(orgReservedCapacity, outboundCallsInProgress, inboundCallsInProgress);
			if(orgReservedCapacityRemaining.inbound + orgReservedCapacityRemaining.outbound > 0)
			{
				return true;
			}
			else
			{
				return isUnallocatedCapacityAvailable(outboundCallsInProgress, inboundCallsInProgress);
			}
		}
		else
		{
			return true;
		}
	}

	// Simply finds the OrgReservedCapacity instance with the given orgId
	private OrgReservedCapacity getOrgReservedCapacity(long orgId)
	{
		for(OrgReservedCapacity orgReservedCapacity : this.orgReservedCapacities)
		{
			if(orgReservedCapacity.getOrgId() == orgId)
			{
				return orgReservedCapacity;
			}
		}
		return null;
	}

	// Returns true if quotas should be enforced
	private boolean isQuotasApplicable()
	{
		// Quotas apply when lines are reserved and the active lines reach the total reserved lines
		long totalReservedLines = getTotalReservedLines();
		return totalReservedLines > 0 && this.totalActiveLines >= totalReservedLines;
	}

	// Returns the total unused reserved capacity across all organizations that have reserved capacity
	private LineCount getTotalUnusedReservedCapacity(Map<Long, Long> outboundCallsInProgress, Map<Long, Long> inboundCallsInProgress)
	{
		LineCount totalUnusedReservedCapacity = new LineCount();
		totalUnusedReservedCapacity.outbound = 0;
		totalUnusedReservedCapacity.inbound = 0;

		for(OrgReservedCapacity orgReservedCapacity : this.orgReservedCapacities)
		{
			LineCount orgUnusedReservedCapacity = getOrgUnusedReservedCapacity(orgReservedCapacity, outboundCallsInProgress, inboundCallsInProgress);
			totalUnusedReservedCapacity.outbound += orgUnusedReservedCapacity.outbound;
			totalUnusedReservedCapacity.inbound += orgUnusedReservedCapacity.inbound;
		}

		return totalUnusedReservedCapacity;
	}

	// Returns the amount of unused reserved capacity associated with the given organization.
	// Inbound calls are applied to the inbound-only pool first; the overflow and the outbound calls
	// are then applied to the inbound+outbound pool.
	private LineCount getOrgUnusedReservedCapacity(OrgReservedCapacity orgReservedCapacity, Map<Long, Long> outboundCallsInProgress, Map<Long, Long> inboundCallsInProgress)
	{
		LineCount linesInUse = getOrgLinesInUse(orgReservedCapacity.getOrgId(), outboundCallsInProgress, inboundCallsInProgress);
		LineCount unusedReservedCapacity = new LineCount();

		// Unused inbound is the inbound-only reservation minus the inbound lines in use, never negative
		unusedReservedCapacity.inbound = Math.max(orgReservedCapacity.getReservedInboundLines() - linesInUse.inbound, 0);

		// Inbound lines beyond the inbound-only reservation count against the inbound+outbound reservation
		long inUseInboundHardReservationLines = Math.max(linesInUse.inbound - orgReservedCapacity.getReservedInboundLines(), 0);
		unusedReservedCapacity.outbound = Math.max(orgReservedCapacity.getReservedInboundOutboundLines() - (linesInUse.outbound + inUseInboundHardReservationLines), 0);

		return unusedReservedCapacity;
	}

	// Returns the number of outbound and inbound lines in use for the given org
	private LineCount getOrgLinesInUse(long orgId, Map<Long, Long> outboundCallsInProgress, Map<Long, Long> inboundCallsInProgress)
	{
		Long numInUseOutboundLines = outboundCallsInProgress.get(orgId);
		if(numInUseOutboundLines == null)
		{
			numInUseOutboundLines = new Long(0);
		}
		Long numInUseInboundLines = inboundCallsInProgress.get(orgId);
		if(numInUseInboundLines == null)
		{
			numInUseInboundLines = new Long(0);
		}

		LineCount orgLinesInUse = new LineCount();
		orgLinesInUse.outbound = numInUseOutboundLines;
		orgLinesInUse.inbound = numInUseInboundLines;

		return orgLinesInUse;
	}

	// Returns the total number of lines in use by organizations with reserved capacity
	private LineCount getTotalLinesInUse(Map<Long, Long> outboundCallsInProgress, Map<Long, Long> inboundCallsInProgress)
	{
		LineCount totalLinesInUse = new LineCount();
		totalLinesInUse.outbound = 0;
		totalLinesInUse.inbound = 0;

		for(OrgReservedCapacity orgReservedCapacity : this.orgReservedCapacities)
		{
			LineCount orgLinesInUse = getOrgLinesInUse(orgReservedCapacity.getOrgId(), outboundCallsInProgress, inboundCallsInProgress);
			totalLinesInUse.outbound += orgLinesInUse.outbound;
			totalLinesInUse.inbound += orgLinesInUse.inbound;
		}

		return totalLinesInUse;
	}

	// Returns true if the active lines not in use exceed the unused reserved lines
	private boolean isUnallocatedCapacityAvailable(Map<Long, Long> outboundCallsInProgress, Map<Long, Long> inboundCallsInProgress)
	{
		LineCount totalUnusedReservedCapacity = getTotalUnusedReservedCapacity(outboundCallsInProgress, inboundCallsInProgress);
		long totalUnusedReservedLines = totalUnusedReservedCapacity.outbound + totalUnusedReservedCapacity.inbound;
		LineCount totalLinesInUse = getTotalLinesInUse(outboundCallsInProgress, inboundCallsInProgress);

		return this.totalActiveLines - totalLinesInUse.outbound - totalLinesInUse.inbound > totalUnusedReservedLines;
	}

    private static class LineCount
    {
        long outbound;
        long inbound;
    }
}
