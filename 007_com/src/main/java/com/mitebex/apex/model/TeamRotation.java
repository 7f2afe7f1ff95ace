/*
 * Holds one rotation flag with its id. The position it applies to is not stored, so it depends on
 * where the entry sits in its list.
 */
package com.mitebex.apex.model;

/**
 * One entry of the rotation list of a team, aligned with its member list: whether the member at
 * that position takes part in the rotation.
 */
public class TeamRotation
{
    private long id;
    /**
     * Defaults to false when the no-argument constructor is used.
     */
    private boolean inRotation;

    public TeamRotation()
    {
    }

    public TeamRotation(boolean inRotation)
    {
        this.inRotation = inRotation;
    }

    public long getId()
    {
        return id;
    }

    public void setId(long id)
    {
        this.id = id;
    }

    public boolean isInRotation()
    {
        return inRotation;
    }

    public void setInRotation(boolean inRotation)
    {
        this.inRotation = inRotation;
    }
}
