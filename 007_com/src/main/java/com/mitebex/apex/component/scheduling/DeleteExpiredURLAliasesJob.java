/*
 * Quartz job that asks the URL alias service to delete expired aliases each time it fires. As a
 * StatefulJob, Quartz does not start a second run while one is still going.
 */
package com.mitebex.apex.component.scheduling;

import com.mitebex.apex.TelviRoObject;
import com.mitebex.apex.services.alias.URLAliasService;

import org.quartz.JobExecutionContext;
import org.quartz.JobExecutionException;
import org.quartz.StatefulJob;

/**
 * Database maintenance job: deletes the URL aliases that have expired.
 */
public class DeleteExpiredURLAliasesJob extends TelviRoObject implements StatefulJob
{
    /**
     * Must be set through setUrlAliasService before the first run.
     */
    private URLAliasService urlAliasService;

    public void execute(JobExecutionContext context) throws JobExecutionException
    {
        getUrlAliasService().deleteExpiredAliases();
    }

    public URLAliasService getUrlAliasService()
    {
        return urlAliasService;
    }

    public void setUrlAliasService(URLAliasService urlAliasService)
    {
        this.urlAliasService = urlAliasService;
    }
}
