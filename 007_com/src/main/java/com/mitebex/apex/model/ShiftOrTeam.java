/*
 * Holds exactly one of a shift or a team, chosen by the constructor, plus an expired flag that
 * starts false. isShift and isTeam test which of the two fields is set.
 */
package com.mitebex.apex.model;

import com.mitebex.apex.model.time.CoverageTimeframe;

/**
 * One entry of the list of shifts and teams of a group: either a shift (coverage timeframe) or a
 * team, and whether it has expired.
 */
public class ShiftOrTeam
{
    private final CoverageTimeframe shift;
    private final Team team;
    /**
     * This field is not final, unlike the two entries, so an entry can be marked expired after it
     * is built.
     */
    private boolean expired;

    public ShiftOrTeam(CoverageTimeframe shift)
    {
        this.shift = shift;
        this.team = null;
    }

    public ShiftOrTeam(Team team)
    {
        this.shift = null;
        this.team = team;
    }

    public boolean isShift()
    {
        return shift != null;
    }

    public boolean isTeam()
    {
        return team != null;
    }

    public CoverageTimeframe getShift()
    {
        return shift;
    }

    public Team getTeam()
    {
        return team;
    }

    public boolean isExpired()
    {
        return expired;
    }

    public void setExpired(boolean expired)
    {
        this.expired = expired;
    }
}
