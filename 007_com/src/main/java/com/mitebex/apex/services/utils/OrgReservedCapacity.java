package com.mitebex.apex.services.utils;

/**
 * Represents a Organization's reserved capacity
 */
public class OrgReservedCapacity
{
    /** The ID of this organization */
    private long orgId;
    /** The Quantity of inbound lines reserved by this organization */
    private long reservedInboundLines;
    /** The Quantity of inbound+outbound lines reserved by this organization */
    private long reservedInboundOutboundLines;

    public OrgReservedCapacity(long orgId, long reservedInboundLines, long reservedInboundOutboundLines)
    {
        this.orgId = orgId;
        this.reservedInboundLines = reservedInboundLines;
        this.reservedInboundOutboundLines = reservedInboundOutboundLines;
    }

    public long getOrgId()
    {
        return this.orgId;
    }

    public long getReservedInboundLines()
    {
        return this.reservedInboundLines;
    }

    public long getReservedInboundOutboundLines()
    {
        return this.reservedInboundOutboundLines;
    }
}
