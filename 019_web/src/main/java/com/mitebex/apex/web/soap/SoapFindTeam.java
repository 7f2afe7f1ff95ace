/*
 * Copies a team's settings into a flat output object, using the type's formatted name, and lists
 * its members with no date range. Rotation fields are set only for rotation teams, with the start
 * formatted as a GMT string.
 */
package com.mitebex.apex.web.soap;

import com.mitebex.apex.model.Team;

import java.text.SimpleDateFormat;
import java.util.TimeZone;

public class SoapFindTeam {
    String name;
    String description = "";
    boolean externallyOwned;
    boolean reuse;
    String type;
    int rotationInterval = 0;
    String rotationUnit = "";
    String rotationStart = "";
    SoapFindTeamMemberList members;

    /**
     * t must not be null: there is no null check, unlike SoapDetailedTeam.
     */
    public SoapFindTeam(Team t)
    {
        name = t.getSubTargetName();
        if (t.getDescription()!=null)
            description = t.getDescription();
        externallyOwned = t.isExternallyOwned();
        reuse = t.isVisible();

        type = t.getType().getFormattedName();

        // Non-rotation teams keep rotationInterval 0 and empty rotation strings.
        if(t.isRotation())
        {
            rotationInterval = t.getRotationIntervalValue();
            rotationUnit = t.getRotationIntervalUnits().toString();
            // Uses the same day/month/year 12-hour GMT pattern as the other reply objects, so
            // 13:05:09 GMT shows as "1:05:09 PM".
            SimpleDateFormat formatter = new SimpleDateFormat("dd/MM/yyyy h:mm:ss a");
            formatter.setTimeZone(TimeZone.getTimeZone("GMT"));
            rotationStart = formatter.format(t.getRotationStart());
        }

        // The null range reaches PersonReplacement.findReplacement, where the coverage search
        // returns at once without looking at any coverage replacement.
        members = new SoapFindTeamMemberList(t, null);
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

    public SoapFindTeamMemberList getMembers() {
        return members;
    }

    public void setMembers(SoapFindTeamMemberList members) {
        this.members = members;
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
}
