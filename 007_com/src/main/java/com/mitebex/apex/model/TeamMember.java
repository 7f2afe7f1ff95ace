/*
 * Plain holder for one row of a team's member listing. All fields are boxed, so each one is null
 * until it is set, and no setter checks its value.
 */
package com.mitebex.apex.model;

/**
 * A member of a team as listed by position: the recipient, its 1-based position (sequence), its
 * escalation, the total delay before it is notified and whether it is in the rotation.
 */
public class TeamMember
{
    private GroupableRecipient recipient;
    /**
     * Stored unchecked, so nothing here stops zero, negative or repeated positions.
     */
    private Integer sequence;
    /**
     * Stored as given; nothing in this class derives it from the escalation.
     */
    private Integer totalDelay;
    private TeamEscalation escalation;
    /**
     * This is a Boolean rather than a boolean, so it can be null as well as true or false.
     */
    private Boolean inRotation;

    public GroupableRecipient getRecipient()
    {
        return recipient;
    }

    public void setRecipient(GroupableRecipient recipient)
    {
        this.recipient = recipient;
    }

    public Integer getSequence()
    {
        return sequence;
    }

    public void setSequence(Integer sequence)
    {
        this.sequence = sequence;
    }

    public Integer getTotalDelay()
    {
        return totalDelay;
    }

    public void setTotalDelay(Integer totalDelay)
    {
        this.totalDelay = totalDelay;
    }

    public TeamEscalation getEscalation()
    {
        return escalation;
    }

    public void setEscalation(TeamEscalation escalation)
    {
        this.escalation = escalation;
    }

    public Boolean getInRotation()
    {
        return inRotation;
    }

    public void setInRotation(Boolean inRotation)
    {
        this.inRotation = inRotation;
    }
}
