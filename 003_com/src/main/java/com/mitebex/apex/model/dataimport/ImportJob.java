/*
 * Holds an import job as a mutable bean. Apart from the accessors it decides two things: whether
 * the job's state allows deletion, and how two jobs sort. The file size, user count and progress
 * fields are boxed, so null marks a value that is not yet known.
 */
package com.mitebex.apex.model.dataimport;

import com.mitebex.apex.access.AdministrativeGroup;
import com.mitebex.apex.model.Person;
import com.mitebex.apex.model.TelviRoModelObject;

import java.util.Date;
import java.util.HashSet;
import java.util.Set;

/**
 * A user import job: the uploaded file, who created the job and when, the state it is in, how
 * many users the file holds and how far processing has come, and the roles new users get when
 * the file names none. Jobs sort by creation time, then by id.
 */
public class ImportJob extends TelviRoModelObject implements Comparable<ImportJob>
{
    private String name;
    private Person creator;
    private Date creationTime;
    private Date startTime;
    private JobState state;
    /**
     * The name and size of the uploaded file; fileSize stays null until it is set.
     */
    private String filename;
    private Long fileSize;
    private Long userCount;
    private Long currentUser;
    /**
     * This starts as an empty HashSet, so the getter returns a usable set unless a caller sets
     * null. The getter hands out this same set, so changes to it change the job.
     */
    private Set<AdministrativeGroup> newUserRoles = new HashSet<AdministrativeGroup>();

    public String getName()
    {
        return name;
    }

    public void setName(String name)
    {
        this.name = name;
    }

    public Person getCreator()
    {
        return creator;
    }

    public void setCreator(Person creator)
    {
        this.creator = creator;
    }

    public Date getCreationTime()
    {
        return creationTime;
    }

    public void setCreationTime(Date creationTime)
    {
        this.creationTime = creationTime;
    }

    /**
     * @return the time processing of the job started, or null if it has not started
     */
    public Date getStartTime()
    {
        return startTime;
    }

    public void setStartTime(Date startTime)
    {
        this.startTime = startTime;
    }

    public JobState getState()
    {
        return state;
    }

    public void setState(JobState state)
    {
        this.state = state;
    }

    public String getFilename()
    {
        return filename;
    }

    public void setFilename(String filename)
    {
        this.filename = filename;
    }

    public Long getFileSize()
    {
        return fileSize;
    }

    public void setFileSize(Long fileSize)
    {
        this.fileSize = fileSize;
    }

    /**
     * @return the number of users in the uploaded file, or null if the file has not been validated
     */
    public Long getUserCount()
    {
        return userCount;
    }

    public void setUserCount(Long userCount)
    {
        this.userCount = userCount;
    }

    /**
     * @return the number of users processed so far, or null if processing has not started
     */
    public Long getCurrentUser()
    {
        return currentUser;
    }

    public void setCurrentUser(Long currentUser)
    {
        this.currentUser = currentUser;
    }

    public Set<AdministrativeGroup> getNewUserRoles()
    {
        return newUserRoles;
    }

    public void setNewUserRoles(Set<AdministrativeGroup> newUserRoles)
    {
        this.newUserRoles = newUserRoles;
    }

    /**
     * A job can be deleted unless it is being validated, waiting for processing or being
     * processed.
     */
    public boolean isDeletable()
    {
        // Every other state is deletable: NEW, VALIDATED, PROCESSED, PROCESSED_WITH_ERROR and
        // DELETED, and also a null state.
        return state != JobState.VALIDATING && state != JobState.SCHEDULED_FOR_PROCESSING
            && state != JobState.PROCESSING;
    }

    @Override
    public int compareTo(ImportJob other)
    {
        // Creation times decide only when both jobs have one and the times differ; otherwise the
        // ids decide. Example: two jobs created at the same moment with ids 3 and 7 sort the job
        // with id 3 first.
        if (getCreationTime() != null && other.getCreationTime() != null)
        {
            int result = getCreationTime().compareTo(other.getCreationTime());
            if (result != 0)
            {
                return result;
            }
        }
        // Long.compare avoids the overflow that subtracting the ids could cause.
        return Long.compare(getId(), other.getId());
    }
}
