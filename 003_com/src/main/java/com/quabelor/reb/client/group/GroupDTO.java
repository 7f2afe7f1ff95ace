/*
 * Carries one recipient group's display data: id, name, description, status, completion flag,
 * schedule summary and schedule XML, and whether it is a simple group. The constructor fills
 * these, while the first schedule id, the read-only flag and the encrypted URL are set afterwards
 * through setters. The natural order sorts groups by name, ignoring case, with unnamed groups
 * last.
 */
package com.quabelor.reb.client.group;

import com.quabelor.reb.client.common.Id;

import java.io.Serializable;

/**
 * This class represents a group of recipients of notifications. A group contains a list of recipients and a
 * schedule for when those recipients may be contacted.
 */
public class GroupDTO implements Serializable, Comparable<GroupDTO>
{
    private static final long serialVersionUID = 8208115334699241128L;

    private Id id;

    private String name;

    private String description;

    private String status;

    private boolean complete;

    private String scheduleSummary;

    private String scheduleXML;

    private boolean simpleGroup;
    
    private Long firstScheduleId;
    
    /**
     * Starts as true, so a group built by either constructor is read-only until setReadOnly(false)
     * is called.
     */
    private boolean readOnly = true;

    private String encryptedGroupUrl;

    /**
     * Leaves every field at its Java default except readOnly, which stays true.
     */
    public GroupDTO()
    {
    }

    /**
     * Construct a GroupDTO
     * 
     * @param id
     * @param name
     * @param description
     * @param status
     * @param complete
     * @param scheduleSummary
     * @param scheduleXML
     * @param simpleGroup
     */
    public GroupDTO(Id id, String name, String description, String status, boolean complete, String scheduleSummary,
            String scheduleXML, boolean simpleGroup)
    {
        this.id = id;
        this.name = name;
        this.description = description;
        this.status = status;
        this.complete = complete;
        this.scheduleSummary = scheduleSummary;
        this.scheduleXML = scheduleXML;
        this.simpleGroup = simpleGroup;
    }

    /**
     * @see java.lang.Object#toString()
     */
    public String toString()
    {
        // Prints one field per line; scheduleXML and encryptedGroupUrl are left out, and null
        // fields print as "null".
        StringBuilder result = new StringBuilder("GroupDTO: \n");
        result.append("id: ").append(id).append("\n");
        result.append("name: ").append(name).append("\n");
        result.append("description: ").append(description).append("\n");
        result.append("status: ").append(status).append("\n");
        result.append("complete: ").append(Boolean.toString(complete)).append("\n");
        result.append("schedule: ").append(scheduleSummary).append("\n");
        result.append("simpleGroup: ").append(Boolean.toString(simpleGroup)).append("\n");
        result.append("firstScheduleId: ").append(firstScheduleId).append("\n");
        result.append("readOnly: ").append(Boolean.toString(readOnly)).append("\n");
        return result.toString();
    }

    public Id getId()
    {
        return id;
    }

    public String getName()
    {
        return name;
    }

    public String getDescription()
    {
        return description;
    }

    public String getStatus()
    {
        return status;
    }

    public boolean isComplete()
    {
        return this.complete;
    }

    public String getScheduleSummary()
    {
        return scheduleSummary;
    }

    public String getScheduleXML()
    {
        return scheduleXML;
    }

    public boolean isSimpleGroup()
    {
        return simpleGroup;
    }

    public Long getFirstScheduleId()
    {
        return firstScheduleId;
    }

    /**
     * Holds the value that getFirstScheduleId returns; the setter's name differs from the
     * getter's.
     */
    public void setFirstSchedule(Long scheduleId)
    {
        this.firstScheduleId = scheduleId;
    }

    public boolean isReadOnly()
    {
        return readOnly;
    }

    public void setReadOnly(boolean readOnly)
    {
        this.readOnly = readOnly;
    }

    public String getEncryptedGroupUrl()
    {
        return encryptedGroupUrl;
    }

    public void setEncryptedGroupUrl(String encryptedGroupUrl)
    {
        this.encryptedGroupUrl = encryptedGroupUrl;
    }

    /**
     * Orders by name only; other must not be null, because other.getName() is called on it.
     */
    public int compareTo(GroupDTO other)
    {
        int result;

        if (getName() == null && other.getName() == null)
        {
            result = 0;
        }
        else if (getName() == null)
        {
            // A null name sorts after any non-null name, e.g. (null, "Alpha") gives 1, so "Alpha"
            // comes first.
            result = 1;
        }
        else if (other.getName() == null)
        {
            result = -1;
        }
        else
        {
            // Case is ignored, so "alpha" against "Beta" is negative and "abc" against "ABC" is 0.
            result = getName().compareToIgnoreCase(other.getName());
        }

        return result;
    }
}
