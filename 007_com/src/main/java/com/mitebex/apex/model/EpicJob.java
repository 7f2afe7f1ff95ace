/*
 * Mutable bean for one job: owning organization, upload data type, synchronization status,
 * synchronizer name and four step times. Setters store values as given with no validation, so
 * nothing checks that the times run in order or that a later step is set only after an earlier
 * one.
 */
package com.mitebex.apex.model;

import com.mitebex.apex.model.location.Organization;
import com.mitebex.foundation.epic.SynchronizationJobStatus;
import com.quabelor.epic.EpicUploadDataType;

import java.sql.Timestamp;

/**
 * An EPIC data upload job of an organization, or a data synchronization run shown as one: its
 * type, status and the times of its steps (started, file transferred, load started, concluded).
 */
public class EpicJob
{
    /**
     * Primitive, so it reads 0 until set.
     */
    private long id;
    private Organization organization;
    private EpicUploadDataType type;
    private SynchronizationJobStatus status;
    /**
     * Free text kept apart from type and status; nothing ties it to either of them.
     */
    private String synchronizerName;
    /**
     * Each step time stays null until its setter is called, so a null marks a step not recorded;
     * the Timestamp objects are kept by reference, not copied.
     */
    private Timestamp jobStarted;
    private Timestamp fileTransferred;
    private Timestamp loadStarted;
    private Timestamp jobConcluded;

    public long getId()
    {
        return id;
    }

    public void setId(long id)
    {
        this.id = id;
    }

    public Organization getOrganization()
    {
        return organization;
    }

    public void setOrganization(Organization organization)
    {
        this.organization = organization;
    }

    public EpicUploadDataType getType()
    {
        return type;
    }

    public void setType(EpicUploadDataType type)
    {
        this.type = type;
    }

    public SynchronizationJobStatus getStatus()
    {
        return status;
    }

    public void setStatus(SynchronizationJobStatus status)
    {
        this.status = status;
    }

    public String getSynchronizerName()
    {
        return synchronizerName;
    }

    public void setSynchronizerName(String synchronizerName)
    {
        this.synchronizerName = synchronizerName;
    }

    public Timestamp getJobStarted()
    {
        return jobStarted;
    }

    public void setJobStarted(Timestamp jobStarted)
    {
        this.jobStarted = jobStarted;
    }

    public Timestamp getFileTransferred()
    {
        return fileTransferred;
    }

    public void setFileTransferred(Timestamp fileTransferred)
    {
        this.fileTransferred = fileTransferred;
    }

    public Timestamp getLoadStarted()
    {
        return loadStarted;
    }

    public void setLoadStarted(Timestamp loadStarted)
    {
        this.loadStarted = loadStarted;
    }

    public Timestamp getJobConcluded()
    {
        return jobConcluded;
    }

    public void setJobConcluded(Timestamp jobConcluded)
    {
        this.jobConcluded = jobConcluded;
    }
}
