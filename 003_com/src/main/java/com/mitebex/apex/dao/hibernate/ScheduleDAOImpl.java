/*
 * Loads, saves, soft-deletes and pages through coverage timeframes with Spring's HibernateTemplate
 * and HQL. Active schedules are those with deletedId -1, the filter used by getAllSchedules,
 * countAllSchedules and getSchedules. removeSchedule only flags a schedule through setIsDeleted
 * and saves it. attachCoverage tries saveOrUpdate and falls back to mergeSchedule, and
 * persistCoverage flushes and clears the session. countAllSchedules, getBatchSize and getSchedules
 * together let callers walk all active schedules one page at a time.
 */
package com.mitebex.apex.dao.hibernate;

import com.mitebex.apex.dao.LogMessages;
import com.mitebex.apex.dao.ScheduleDAO;
import com.mitebex.apex.exceptions.TelviRoCouldNotSaveOrUpdateException;
import com.mitebex.apex.model.time.CoverageTimeframe;
import com.mitebex.apex.model.time.CoverageTimeframeImpl;
import com.mitebex.foundation.log.LogProxy;

import java.util.List;

import org.hibernate.Query;
import org.springframework.dao.DataAccessException;
import org.springframework.orm.hibernate3.support.HibernateDaoSupport;

/**
 * This class performs data access using the Spring ORM library to connect to Hibernate.
 * 
 * 
 */
public class ScheduleDAOImpl
    extends HibernateDaoSupport
    implements
        ScheduleDAO
{
    private LogProxy logProxy = new LogProxy(getClass());

    /**
     * Matches on name alone, with no organization or deletedId filter.
     */
    private final String QUERY_COVERAGES_BY_NAME = "from "
        + CoverageTimeframeImpl.class.getName() + " cov where cov.name = :covName";

    private final String QUERY_COVERAGES_IN_ORG_BY_NAME = "from "
        + CoverageTimeframeImpl.class.getName()
        + " cov where cov.name = :covName and cov.owner.organization.id = :orgId";

    /**
     * deletedId -1 marks schedules that have not been removed. countAllSchedules repeats this
     * filter inline, so both must change together.
     */
    private final String QUERY_COVERAGES = "from " + CoverageTimeframeImpl.class.getName()
        + " cov where cov.deletedId = -1";
    
    /**
     * Page size for getSchedules, used as both fetch size and maximum results; it can be changed
     * through setBatchSize.
     */
    private int batchSize = 200;

    /**
     * {@inheritDoc}
     */
    @Override
    public CoverageTimeframe getSchedule(long scheduleId)
    {
        return (CoverageTimeframe) getHibernateTemplate().get(CoverageTimeframeImpl.class, Long.valueOf(scheduleId));
    }

    /**
     * {@inheritDoc}
     */
    @Override
    @SuppressWarnings("unchecked")
    public CoverageTimeframe getScheduleByName(String name)
    {
        // When several schedules share the name, the first row returned wins, and the query sets
        // no order.
        final Query query = getSession().createQuery(QUERY_COVERAGES_BY_NAME);
        query.setString("covName", name);
        final List<CoverageTimeframe> results = query.list();

        if (results.isEmpty())
        {
            return null;
        }
        else
        {
            return results.get(0);
        }
    }
    
    @Override
    public CoverageTimeframe getScheduleInOrgByName(String name, long orgId)
    {
        // Same as getScheduleByName, but limited to schedules whose owner belongs to the
        // organization with orgId.
        final Query query = getSession().createQuery(QUERY_COVERAGES_IN_ORG_BY_NAME);
        query.setParameter("covName", name);
        query.setParameter("orgId", Long.valueOf(orgId));

        @SuppressWarnings("unchecked")
        List<CoverageTimeframe> results = query.list();
        if (results.isEmpty())
        {
            return null;
        }
        else
        {
            return results.get(0);
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public CoverageTimeframe mergeSchedule(CoverageTimeframe unmergedSchedule)
    {
        // merge copies the state onto a persistent instance and returns that instance; the
        // argument stays detached, so callers must use the result.
        return (CoverageTimeframe) getHibernateTemplate().merge(unmergedSchedule);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void saveOrUpdate(CoverageTimeframe schedule)
    {
        if (schedule == null)
        {
            // Schedule is required
            throw new TelviRoCouldNotSaveOrUpdateException(getLogProxy().logString(
                LogMessages.INVALID_SCH_PERSIST));
        }

        getHibernateTemplate().saveOrUpdate(schedule);
    }
    
    
    @Override
    public CoverageTimeframe attachCoverage(CoverageTimeframe coverage)
    {
        if (coverage == null)
        {
            // Schedule is required
            throw new TelviRoCouldNotSaveOrUpdateException(getLogProxy().logString(
                LogMessages.INVALID_SCH_GRP_ATT));
        }

        // saveOrUpdate can fail when the session already holds another instance with the same id.
        // Merging then copies the state onto that instance, so the returned object may differ from
        // the argument.
        try
        {
            saveOrUpdate(coverage);
            return coverage;
        }
        catch (DataAccessException dae)
        {
            // saveOrUpdate failed, fall back to merging the coverage
        	return mergeSchedule(coverage);
        }
    }
    
    /** {@inheritDoc} */
    @Override
    public void persistCoverage(CoverageTimeframe coverage)
    {
        // flush pending changes and detach all loaded objects
    	getHibernateTemplate().flush();
    	// Clearing comes after the flush, because clearing first would drop unsaved changes;
    	// afterwards every object loaded earlier is detached.
    	getHibernateTemplate().clear();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void removeSchedule(CoverageTimeframe schedule)
    {
        if (schedule == null)
        {
            // Coverage is required
            throw new TelviRoCouldNotSaveOrUpdateException(getLogProxy().logString(
                LogMessages.INVALID_SCH_PERSIST));
        }
        // Soft delete: the row stays, is flagged through setIsDeleted, and is saved rather than
        // deleted.
        schedule.setIsDeleted(true);

        getHibernateTemplate().saveOrUpdate(schedule);
    }

    private LogProxy getLogProxy()
    {
        return logProxy;
    }
    
    @Override
    @SuppressWarnings("unchecked")
    public List<CoverageTimeframe> getAllSchedules()
    {
        final Query query = getSession().createQuery(QUERY_COVERAGES);
        final List<CoverageTimeframe> results = query.list();
    
        return results;
    }    
    
    @Override
    public long countAllSchedules()
    {
        // The HQL count comes back as a Long and is unboxed to long.
        return (Long) getSession().createQuery("select count(cov) from " + CoverageTimeframeImpl.class.getName()
        + " cov where cov.deletedId = -1").uniqueResult();
    }
    
    @Override
    @SuppressWarnings("unchecked")
    public List<CoverageTimeframe> getSchedules(int firstResult)
    {
        final Query query = getSession().createQuery(QUERY_COVERAGES);
        // For example, firstResult 400 with batchSize 200 returns rows 400 to 599 of the filtered
        // result, or fewer on the last page. No order is set, so the database decides which rows
        // land on each page.
        query.setFirstResult(firstResult);
        query.setFetchSize(batchSize);
        query.setMaxResults(batchSize);        
        final List<CoverageTimeframe> results = query.list();
    
        return results;
    }

    @Override
    public int getBatchSize() {
        return batchSize;
    }

    public void setBatchSize(int batchSize) {
        this.batchSize = batchSize;
    }
}
