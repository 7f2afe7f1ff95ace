/*
 * Read-only service that passes job queries straight to a job DAO, which must be set through
 * setEpicJobDAO before use.
 */
package com.mitebex.apex.services;

import com.mitebex.apex.dao.hibernate.EpicJobDAO;
import com.mitebex.apex.model.EpicJob;
import com.mitebex.apex.services.view.EpicJobService;

import java.util.Date;
import java.util.List;

public class EpicJobServiceImpl implements EpicJobService
{
    private EpicJobDAO epicJobDAO;


    @Override
    public List<EpicJob> getJobsInRange( Long orgId, Date start, Date end )
    {
        // The organization id is a boxed Long and goes to the DAO unchanged, null included.
        return this.epicJobDAO.getJobsInRange( orgId, start, end );
    }


    @Override
    public EpicJob getInProgressJob()
    {
        return this.epicJobDAO.getInProgressJob();
    }


    public void setEpicJobDAO( EpicJobDAO epicJobDAO )
    {
        this.epicJobDAO = epicJobDAO;
    }
}
