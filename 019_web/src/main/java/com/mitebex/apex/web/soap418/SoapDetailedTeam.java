/*
 * Flattens a team into a SOAP record: its name, owning group's name, description, visibility,
 * ownership flag and type as a string, rotation settings where the type has them, and its member
 * list for a date range. All the work happens in the constructor, and the rest are plain
 * accessors.
 */
package com.mitebex.apex.web.soap418;

import com.mitebex.apex.model.Team;
import com.mitebex.apex.model.TeamType;
import com.mitebex.apex.model.time.DateRange;
import com.mitebex.apex.web.soap.SoapFindTeamMemberList;

public class SoapDetailedTeam
{
	String name;
	String groupName;
	/**
	 * These defaults remain whenever the constructor does not overwrite a field. description stays
	 * empty when the team has none, and the rotation fields stay empty or 0 for non-rotating
	 * types.
	 */
	String description = "";
	boolean externallyOwned;
	boolean reuse; // team visibility
	String type; // "ROTATION" for time based round robin teams, otherwise the team type name
	
	// rotation settings:
	int rotationInterval = 0;
	String rotationDirection = "";
	String rotationUnit = "";
	String rotationStart = "";
	
	SoapFindTeamMemberList members;
	
	public SoapDetailedTeam(Team t, DateRange dateRange)
	{
		// A null team yields an object with name, groupName, type and members null, while the
		// other fields keep their defaults.
		if(t==null) return;
		
		this.name = t.getSubTargetName();
		if(t.getDescription() != null)
			this.description = t.getDescription();
		this.reuse = t.isVisible();
		this.externallyOwned = t.isExternallyOwned();
		// Only time-based round robin teams report the fixed type string "ROTATION" together with
		// all four rotation settings. Event-based round robin keeps its own type name and fills
		// only the direction, leaving the interval at 0 and the unit and start empty.
		if(t.getType().equals(TeamType.TIME_BASED_ROUND_ROBIN))
		{
			this.type = "ROTATION";
			this.rotationDirection = t.getRotationDirection().toString();
			this.rotationInterval = t.getRotationIntervalValue();
			this.rotationUnit = t.getRotationIntervalUnits().toString();
			this.rotationStart = t.getRotationStart().toString();	
		}
		else if(t.getType().equals(TeamType.EVENT_BASED_ROUND_ROBIN))
		{
			this.type = t.getType().toString();
			this.rotationDirection = t.getRotationDirection().toString();
		}
		else
			this.type = t.getType().toString();
			
		// The team must have an owner, whose target name becomes groupName. Members are listed for
		// the dateRange the caller passed in.
		this.groupName = t.getOwner().getTargetName();
		this.members = new SoapFindTeamMemberList(t, dateRange);
	}
	
	// getter and setter
	public String getDescription()
	{
		return description;
	}

	public void setDescription(String description)
	{
		this.description = description;
	}

	public boolean isExternallyOwned()
	{
		return externallyOwned;
	}

	public void setExternallyOwned(boolean externallyOwned)
	{
		this.externallyOwned = externallyOwned;
	}

	public String getGroupName()
	{
		return groupName;
	}

	public void setGroupName(String groupName)
	{
		this.groupName = groupName;
	}

	public String getName()
	{
		return name;
	}

	public void setName(String name)
	{
		this.name = name;
	}

	public boolean isReuse()
	{
		return reuse;
	}

	public void setReuse(boolean reuse)
	{
		this.reuse = reuse;
	}

	public String getRotationDirection()
	{
		return rotationDirection;
	}

	public void setRotationDirection(String rotationDirection)
	{
		this.rotationDirection = rotationDirection;
	}

	public int getRotationInterval()
	{
		return rotationInterval;
	}

	public void setRotationInterval(int rotationInterval)
	{
		this.rotationInterval = rotationInterval;
	}

	public String getRotationStart()
	{
		return rotationStart;
	}

	public void setRotationStart(String rotationStart)
	{
		this.rotationStart = rotationStart;
	}

	public String getRotationUnit()
	{
		return rotationUnit;
	}

	public void setRotationUnit(String rotationUnit)
	{
		this.rotationUnit = rotationUnit;
	}

	public String getType()
	{
		return type;
	}

	public void setType(String type)
	{
		this.type = type;
	}

	public SoapFindTeamMemberList getMembers()
	{
		return members;
	}

	public void setMembers(SoapFindTeamMemberList members)
	{
		this.members = members;
	}
}
