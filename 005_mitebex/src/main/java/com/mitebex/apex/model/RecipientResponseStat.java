/*
 * Mutable data holder for one recipient's response to an event: who was targeted, what they
 * answered, when it arrived and whether peer or manager escalation applies. Each field is read and
 * written only through its own getter and setter, with no checks or derived values. A stat can
 * point to another stat as its parent, so entries can be chained into a hierarchy.
 */
package com.mitebex.apex.model;

import java.util.Date;

import org.apache.commons.lang.builder.ToStringBuilder;

public class RecipientResponseStat
{
    private Long id;
    /**
     * Holds the event's id, not an event object, and is exposed as getEventId and setEventId
     * rather than under the field's own name.
     */
    private Long event;
    private Date eventCreated;
    private RecipientImpl recipient;
    /**
     * Starts as null and is set through setParent to link this entry under another one of the same
     * type.
     */
    private RecipientResponseStat parent;

    private String displayName;
    private String recipientType;
    private String response;
    private Contribution contribution;
    private Date responseReceived;
    /**
     * Both escalation flags are primitives, so they read false until set.
     */
    private boolean hasPeerEscalation;
    private boolean hasManagerEscalation;
    private Date firstScheduled;

    public RecipientResponseStat()
    {
    }

    public Long getId()
    {
        return id;
    }

    public void setId( Long id )
    {
        this.id = id;
    }

    public Long getEventId()
    {

        return event;
    }

    public void setEventId( Long event )
    {

        this.event = event;
    }

    public Date getEventCreated()
    {
        return eventCreated;
    }

    public void setEventCreated( Date eventCreated )
    {
        this.eventCreated = eventCreated;
    }

    public RecipientImpl getRecipient()
    {
        return recipient;
    }

    public void setRecipient( RecipientImpl recipient )
    {
        this.recipient = recipient;
    }

    public String getDisplayName()
    {
        return displayName;
    }

    public void setDisplayName( String displayName )
    {
        this.displayName = displayName;
    }

    public String getRecipientType()
    {
        return recipientType;
    }

    public void setRecipientType( String recipientType )
    {
        this.recipientType = recipientType;
    }

    public RecipientResponseStat getParent()
    {
        return parent;
    }

    public void setParent( RecipientResponseStat parent )
    {
        this.parent = parent;
    }

    public String getResponse()
    {
        return response;
    }

    public void setResponse( String response )
    {
        this.response = response;
    }

    public Contribution getContribution()
    {
        return contribution;
    }

    public void setContribution( Contribution contribution )
    {
        this.contribution = contribution;
    }

    public Date getResponseReceived()
    {
        return responseReceived;
    }

    public void setResponseReceived( Date responseReceived )
    {
        this.responseReceived = responseReceived;
    }

    public boolean isHasPeerEscalation()
    {
        return hasPeerEscalation;
    }

    public void setHasPeerEscalation( boolean hasPeerEscalation )
    {
        this.hasPeerEscalation = hasPeerEscalation;
    }

    public boolean isHasManagerEscalation()
    {
        return hasManagerEscalation;
    }

    public void setHasManagerEscalation( boolean hasManagerEscalation )
    {
        this.hasManagerEscalation = hasManagerEscalation;
    }

    public Date getFirstScheduled()
    {
        return firstScheduled;
    }

    public void setFirstScheduled( Date firstScheduled )
    {
        this.firstScheduled = firstScheduled;
    }

    /**
     * Builds the text by reflection over the instance fields, so fields added later appear in the
     * output without changes here.
     */
    public String toString()
    {
        return ToStringBuilder.reflectionToString( this );
    }
}
