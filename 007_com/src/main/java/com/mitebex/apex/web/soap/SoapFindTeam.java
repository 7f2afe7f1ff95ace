/*
 * Builds a flat description of one Team in its constructor. It copies the name, description,
 * ownership, reuse flag and type name, adds the rotation settings only when the team rotates, and
 * builds a SoapFindTeamMemberList from the same team's members. The fields are package-private and
 * have defaults that remain whenever the constructor does not overwrite them.
 */
package com.mitebex.apex.web.soap;

import com.mitebex.apex.model.Team;

import java.text.SimpleDateFormat;
import java.util.TimeZone;

public class SoapFindTeam {
    
    /**
     * Stays "" when the team description is null, so the getter does not return null after
     * construction.
     */
    String description = "";
    
    boolean externallyOwned;
    
    String name ;
    
    boolean reuse ;
    
    /**
     * A team without rotation keeps interval 0 and empty start and unit strings.
     */
    int rotationInterval = 0;
    
    String rotationStart = "";
    
    String rotationUnit = "";
    
    String type;
    
    SoapFindTeamMemberList members;
    
    public SoapFindTeam(Team team) {
        super();
        
        this.name = team.getSubTargetName();
        if (team.getDescription() != null)
            this.description = team.getDescription();
        this.externallyOwned = team.isExternallyOwned();
        // Reuse mirrors the team's visible flag.
        this.reuse = team.isVisible();
        this.type = team.getType().getFormattedName();
        
        if (team.isRotation()){
            this.rotationInterval = team.getRotationIntervalValue();
            // The unit text is whatever the units value's toString returns.
            this.rotationUnit = team.getRotationIntervalUnits().toString();
            // The start is rendered in GMT whatever the JVM default zone, e.g. 18:00:00 GMT
            // appears as 6:00:00 PM after the dd/MM/yyyy date.
            SimpleDateFormat formatter = new SimpleDateFormat("dd/MM/yyyy h:mm:ss a");
            formatter.setTimeZone(TimeZone.getTimeZone("GMT"));
            this.rotationStart = formatter.format(team.getRotationStart());
        }
        
        // Built last and from the same Team, so member order follows team.getMembers().
        this.members = new SoapFindTeamMemberList(team);
    }
    
    public String getDescription() {
        return this.description;
        
    }
    
    public void setDescription(String newDescription) {
        this.description = newDescription;
    }
    
    public boolean isExternallyOwned() {
        return this.externallyOwned;
        
    }
    
    public void setExternallyOwned(boolean newExternallyOwned) {
        this.externallyOwned = newExternallyOwned;
    }
 
    public SoapFindTeamMemberList getMembers() {
        return this.members;
        
    }
    
    public void setMembers(SoapFindTeamMemberList newMembers) {
        this.members = newMembers;
    }
    
    public String getName() {
        return this.name;
        
    }
    
    public void setName(String newName) {
        this.name = newName;
    }
    
    public boolean isReuse() {
        return this.reuse;
        
    }
    
    public void setReuse(boolean newReuse) {
        this.reuse = newReuse;
    }
    
    public int getRotationInterval() {
        return this.rotationInterval;
        
    }
    
    public void setRotationInterval(int newRotationInterval) {
        this.rotationInterval = newRotationInterval;
    }
    
    public String getRotationStart() {
        return this.rotationStart;
        
    }
    
    public void setRotationStart(String newRotationStart) {
        this.rotationStart = newRotationStart;
    }
    
    public String getRotationUnit() {
        return this.rotationUnit;
        
    }
    
    public void setRotationUnit(String newRotationUnit) {
        this.rotationUnit = newRotationUnit;
    }
    
    public String getType() {
        return this.type;
        
    }
    
    public void setType(String newType) {
        this.type = newType;
    }
}
