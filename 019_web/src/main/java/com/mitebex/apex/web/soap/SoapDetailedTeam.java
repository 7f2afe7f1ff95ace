/*
 * Copies a team's settings into a flat output object and builds its member list for a date range
 * through SoapFindTeamMemberList, which swaps persons for their replacements. A time-based round
 * robin team is reported with type "ROTATION" and its rotation fields; every other type keeps its
 * own name and the rotation defaults.
 */
package com.mitebex.apex.web.soap;

import com.mitebex.apex.model.Team;
import com.mitebex.apex.model.TeamType;
import com.mitebex.apex.model.time.DateRange;

/**
 * Output object representing the detailed list of members of a team.
 */
public class SoapDetailedTeam {
    String name;
    String groupName;
    String description = "";
    boolean externallyOwned;
    boolean reuse;
    String type;
    int rotationInterval = 0;
    String rotationUnit = "";
    String rotationStart = "";
    SoapFindTeamMemberList members;

    public SoapDetailedTeam(Team t, DateRange dateRange)
    {
        // A null team leaves every field at its default: name, type, groupName and members null,
        // description and the rotation strings empty, rotationInterval 0, and both flags false.
        if(null == t) return;

        name = t.getSubTargetName();
        if (t.getDescription()!=null)
            description = t.getDescription();
        if (t.getType().equals(TeamType.TIME_BASED_ROUND_ROBIN))
        {
            type = "ROTATION";
        }
        else
        {
            type = t.getType().toString();
        }
        // reuse comes from the team's visibility flag.
        reuse = t.isVisible();
        externallyOwned = t.isExternallyOwned();

        if (t.getType().equals(TeamType.TIME_BASED_ROUND_ROBIN))
        {
            rotationInterval = t.getRotationIntervalValue();
            rotationUnit = t.getRotationIntervalUnits().toString();
            // The start is kept as its toString text, not formatted as a GMT string.
            rotationStart = t.getRotationStart().toString();
        }
        // groupName is the target name of the team's owner.
        groupName = t.getOwner().getTargetName();
        // dateRange is passed on to the replacement search for each person member.
        members = new SoapFindTeamMemberList(t, dateRange);
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public boolean isExternallyOwned() {
        return externallyOwned;
    }

    public void setExternallyOwned(boolean externallyOwned) {
        this.externallyOwned = externallyOwned;
    }

    public String getGroupName() {
        return groupName;
    }

    public void setGroupName(String groupName) {
        this.groupName = groupName;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public boolean isReuse() {
        return reuse;
    }

    public void setReuse(boolean reuse) {
        this.reuse = reuse;
    }

    public int getRotationInterval() {
        return rotationInterval;
    }

    public void setRotationInterval(int rotationInterval) {
        this.rotationInterval = rotationInterval;
    }

    public String getRotationStart() {
        return rotationStart;
    }

    public void setRotationStart(String rotationStart) {
        this.rotationStart = rotationStart;
    }

    public String getRotationUnit() {
        return rotationUnit;
    }

    public void setRotationUnit(String rotationUnit) {
        this.rotationUnit = rotationUnit;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public SoapFindTeamMemberList getMembers() {
        return members;
    }

    public void setMembers(SoapFindTeamMemberList members) {
        this.members = members;
    }
}
