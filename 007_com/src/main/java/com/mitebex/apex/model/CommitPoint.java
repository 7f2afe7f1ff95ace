/*
 * Mutable bean with no validation: setters store values as given, and the Date is kept by
 * reference, not copied.
 */
package com.mitebex.apex.model;

import java.util.Date;

/**
 * A commit point of an event: the time a step of the given type was committed for the event of
 * an organization.
 */
public class CommitPoint
{
    /**
     * Primitive ids read 0 until set, so an unfilled commit point cannot be told from one whose
     * ids are really 0.
     */
    private long eventId;
    private long orgId;
    private CommitPointType type;
    private Date timestamp;

    public long getEventId()
    {
        return eventId;
    }

    public void setEventId(long eventId)
    {
        this.eventId = eventId;
    }

    public long getOrgId()
    {
        return orgId;
    }

    public void setOrgId(long orgId)
    {
        this.orgId = orgId;
    }

    public CommitPointType getType()
    {
        return type;
    }

    public void setType(CommitPointType type)
    {
        this.type = type;
    }

    public Date getTimestamp()
    {
        return timestamp;
    }

    public void setTimestamp(Date timestamp)
    {
        this.timestamp = timestamp;
    }
}
