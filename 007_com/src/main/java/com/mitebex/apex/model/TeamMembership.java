/*
 * Holds the recipient at one place in a team's member list. The position itself is not stored,
 * only the id and the recipient.
 */
package com.mitebex.apex.model;

/**
 * One entry of the ordered member list of a team: the member at that position.
 */
public class TeamMembership
{
    /**
     * Stays 0 until setId is called.
     */
    private long id;
    private GroupableRecipient recipient;

    public TeamMembership()
    {
    }

    public TeamMembership(GroupableRecipient recipient)
    {
        this.recipient = recipient;
    }

    public long getId()
    {
        return id;
    }

    public void setId(long id)
    {
        this.id = id;
    }

    public GroupableRecipient getRecipient()
    {
        return recipient;
    }

    public void setRecipient(GroupableRecipient recipient)
    {
        this.recipient = recipient;
    }
}
