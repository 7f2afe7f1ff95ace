/*
 * Manages coverage timeframes (schedules), where a row counts as live while its deletedId is -1.
 * Lookups, paging and locking go through the inherited Hibernate session. Removal has two stages:
 * removeSchedule or expireCoverage soft-deletes a coverage, and purgeDeletedCoverages later
 * hard-deletes soft-deleted coverages that teams no longer reference, in batches. batchSize sets
 * both the page size in getSchedules and the row cap of each purge batch.
 */
package com.mitebex.apex.dao.hibernate;

import com.mitebex.apex.dao.LogMessages;
import com.mitebex.apex.dao.ScheduleDAO;
import com.mitebex.apex.database.HibernateCastUtil;
import com.mitebex.apex.exceptions.TelviRoCouldNotSaveOrUpdateException;
import com.mitebex.apex.model.time.CoverageTimeframe;
import com.mitebex.apex.model.time.CoverageTimeframeImpl;
import com.mitebex.apex.model.time.DateRangeImpl;
import com.mitebex.apex.model.time.DateRuleContainer;
import com.mitebex.apex.model.time.DateUtil;
import com.mitebex.foundation.log.LogProxy;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.apache.commons.collections.CollectionUtils;
import org.hibernate.FlushMode;
import org.hibernate.LockOptions;
import org.hibernate.query.NativeQuery;
import org.hibernate.query.Query;
import org.springframework.dao.DataAccessException;

public class ScheduleDAOImpl extends GenericDAOImpl implements ScheduleDAO {
    private LogProxy logProxy = new LogProxy(getClass());

    private static final String QUERY_COVERAGES_BY_NAME = "from com.mitebex.apex.model.time.CoverageTimeframeImpl "
        + "cov where cov.name = :covName";
    
    /**
     * Only the column is lowered here, so the caller must pass an already lowercased name.
     */
    private static final String QUERY_COVERAGES_BY_NAME_CASE_INSENSITIVE = "from com.mitebex.apex.model.time.CoverageTimeframeImpl cov"
    		+ " where lower(cov.name) = :covName";

    private static final String QUERY_COVERAGES_IN_ORG_BY_NAME =
        "from com.mitebex.apex.model.time.CoverageTimeframeImpl cov "
            + "where cov.name = :covName " + "and cov.owner.organization.id = :orgId";

    /**
     * -1 in deletedId marks a live coverage. SOFT_DELETE_COVERAGE sets it to the coverage's own
     * id.
     */
    private final String QUERY_COVERAGES = "from com.mitebex.apex.model.time.CoverageTimeframeImpl cov "
        + "where cov.deletedId = -1";

    /**
     * Selects soft-deleted coverages, last updated on or before :date, that no team uses as a
     * rotation timeframe and no team notification points to. The left joins give one row per date
     * range, so a coverage or rule id can repeat across rows.
     */
    private static final String EXTRACT_DELETED_COVERAGE = "select gtf.grp_tf_id, gtf.drs_id, drngs_rng.date_rng_id from grp_tf gtf "
        + "  left join tm t on (t.rotation_grp_tf_id = gtf.grp_tf_id) "
        + "  left join tm_ntfn tntfn on (tntfn.timeframe_id = gtf.grp_tf_id) "
        + "  left join drs_includes on gtf.drs_id = drs_includes.drs_id "
        + " left join drngs_rng on drs_includes.date_rule_id = drngs_rng.drngs_id "
        + " where gtf.deleted_id != -1 "
        + "    and t.rotation_grp_tf_id is NULL "
        + "    and tntfn.timeframe_id is NULL "
        + "    and gtf.when_updated <= :date ";

    private static final String DELETED_DATE_CONTAINER = "delete from " + DateRuleContainer.class.getName()
        + " " + " where id in (:ids) ";

    private static final String DELETED_DATE_RANGE = "delete from " + DateRangeImpl.class.getName()
        + " " + " where id in (:ids) ";

    private static final String DELETED_COVERAGE = "delete from " + CoverageTimeframeImpl.class.getName()
        + " " + " where id in (:ids) ";

    /**
     * Turns every team rotating on this coverage back into a BASIC team and clears its rotation
     * fields. This removes the team reference that would otherwise keep the coverage out of the
     * purge query.
     */
    private static final String CLEAR_ROTATION_TEAMS = "update TM set ROTATION_GRP_TF_ID = null, "
        + "TM_TYPE = :teamType, NEXT_ROTATION_DATE = null, ROTATION_INT_VALUE = null, "
        + "ROTATION_START_DATE = null, ROTATION_DIRECTION = null, LAST_ROTATION_DATE = null "
        + "where ROTATION_GRP_TF_ID = :coverageId";

    /**
     * The subquery finds the coverage's date rule set through GRP_TF and detaches it from its
     * site.
     */
    private static final String CLEAR_COVERAGE_SITE = "update DRSS set SITE_ID = null "
        + "where DRS_ID = (select DRS_ID from GRP_TF where GRP_TF_ID = :coverageId)";

    private static final String SOFT_DELETE_COVERAGE = "update GRP_TF set WEB_UPDATED = 0, ORG_TZ_ID = null, "
        + "TM_ID = null, DATE_RNG_ID = null, DELETED_ID = GRP_TF_ID where GRP_TF_ID = :coverageId";

    /**
     * A value of zero or less turns off paging in getSchedules.
     */
    private int batchSize = 200;

    public CoverageTimeframe getSchedule(long coverageId) {
        return get(CoverageTimeframeImpl.class, coverageId);
    }

    public CoverageTimeframe getScheduleByName(String name) {
        Query query = getSession().createQuery(QUERY_COVERAGES_BY_NAME).setParameter("covName", name);

        return HibernateCastUtil.iterateFirst(query, null);
    }
    
    @Override
    public CoverageTimeframe getScheduleByCaseInsensitiveName(String name) {
        // A null name throws a NullPointerException here.
        Query query = getSession().createQuery(QUERY_COVERAGES_BY_NAME_CASE_INSENSITIVE).setParameter("covName", name.toLowerCase());

        return HibernateCastUtil.iterateFirst(query, null);
    }
    

    public CoverageTimeframe getScheduleInOrgByName(String name, long orgId) {
        Query query = getSession().createQuery(QUERY_COVERAGES_IN_ORG_BY_NAME)
            .setParameter("covName", name).setParameter("orgId", orgId);

        return HibernateCastUtil.iterateFirst(query, null);
    }

    public CoverageTimeframe mergeSchedule(CoverageTimeframe unmergedSchedule) {
        return merge(unmergedSchedule);
    }

    public void saveOrUpdate(CoverageTimeframe schedule) {
        if (schedule == null) {
            throw new TelviRoCouldNotSaveOrUpdateException(getLogProxy().format(
                LogMessages.INVALID_SCH_PERSIST));
        }
        super.saveOrUpdate(schedule);
    }

    public CoverageTimeframe attachCoverage(CoverageTimeframe coverage) {
        if (coverage == null) {
            throw new TelviRoCouldNotSaveOrUpdateException(getLogProxy().format(
                LogMessages.INVALID_SCH_GRP_ATT));

        }

        // Same fallback as in role handling: a DataAccessException from saveOrUpdate leads to a
        // merge, and the merged result is returned.
        try {
            saveOrUpdate(coverage);
            return coverage;
        } catch (DataAccessException dae) {
            return mergeSchedule(coverage);
        }
    }

    public void persistCoverage(CoverageTimeframe coverage) {
        // With a null coverage the session is cleared without flushing, so any unflushed changes
        // are discarded.
        if (coverage == null) {
            clear();
            return;
        }
        flush();
        clear();
    }

    /**
     * Soft deletes a coverage: it is marked as deleted in the database instead of being removed.
     * 
     * @param schedule The Schedule in question
     */
    public void removeSchedule(CoverageTimeframe schedule) {
        if (schedule == null) {
            throw new TelviRoCouldNotSaveOrUpdateException(getLogProxy().format(
                LogMessages.INVALID_SCH_PERSIST));
        }

        // Marks the entity itself and saves it, unlike expireCoverage, which updates the tables
        // directly.
        schedule.setIsDeleted(true);
        saveOrUpdate(schedule);
    }

    public void expireCoverage(CoverageTimeframe schedule) {
        if (schedule == null) {
            throw new TelviRoCouldNotSaveOrUpdateException(getLogProxy().format(
                LogMessages.INVALID_SCH_PERSIST));
        }

        // The three native updates run in order: teams, then site, then the coverage row. MANUAL
        // flush mode keeps them from flushing the session first. The in-memory schedule object is
        // not changed by these updates.
        getSession().createNativeQuery(CLEAR_ROTATION_TEAMS).setHibernateFlushMode(FlushMode.MANUAL)
            .setParameter("teamType", "BASIC").setParameter("coverageId", schedule.getId())
            .executeUpdate();

        getSession().createNativeQuery(CLEAR_COVERAGE_SITE).setHibernateFlushMode(FlushMode.MANUAL)
            .setParameter("coverageId", schedule.getId()).executeUpdate();

        getSession().createNativeQuery(SOFT_DELETE_COVERAGE).setHibernateFlushMode(FlushMode.MANUAL)
            .setParameter("coverageId", schedule.getId()).executeUpdate();

    }

    private LogProxy getLogProxy() {
        return logProxy;
    }

    public List<CoverageTimeframe> getAllSchedules() {
        Query query = getSession().createQuery(QUERY_COVERAGES);
        return HibernateCastUtil.list(query);
    }

    public long countAllSchedules() {
        // Counts only live coverages, matching the filter of getAllSchedules.
        return (Long)getSession().createQuery(
            "select count(cov) from com.mitebex.apex.model.time.CoverageTimeframeImpl "
                + "cov where cov.deletedId = -1").uniqueResult();
    }

    public List<CoverageTimeframe> getSchedules(int firstResult) {
        // Offset paging: with firstResult 400 and batchSize 200, rows 400 to 599 are returned.
        Query q = getSession().createQuery(QUERY_COVERAGES).setFirstResult(firstResult);
        if (batchSize > 0) {
            q.setFetchSize(batchSize).setMaxResults(batchSize);
        }

        return HibernateCastUtil.list(q);
    }

    public int getBatchSize() {
        return batchSize;
    }

    public void lockSchedule(long coverageId) {
        CoverageTimeframe schedule = this.getSchedule(coverageId);
        // UPGRADE asks the database for a pessimistic write lock on the row, held until the
        // transaction ends.
        getSession().buildLockRequest(LockOptions.UPGRADE).lock(schedule);
    }

    /**
     * Groups the ids from one purge batch by the table they are deleted from.
     */
    private class DeleteIds {
        final List<Long> coverageIds = new ArrayList<Long>();
        final List<Long> dateRuleIds = new ArrayList<Long>();
        final List<Long> dateRangeIds = new ArrayList<Long>();
    }

    @Override
    public long purgeDeletedCoverages(long retentionPeriod) {
        int deleteEntities = 0;
        DeleteIds ids = getDeletedIds(retentionPeriod);
        // Each pass deletes one batch and then queries again. Rows deleted from GRP_TF no longer
        // match, so the loop ends when a query returns no ids. The count, and the value logged
        // each pass, is a running total across all passes.
        while (CollectionUtils.isNotEmpty(ids.dateRuleIds) || CollectionUtils.isNotEmpty(ids.coverageIds)
            || CollectionUtils.isNotEmpty(ids.dateRangeIds)) {
            if (CollectionUtils.isNotEmpty(ids.dateRuleIds)) {
                // HQL bulk deletes go straight to the database and do not update entities already
                // loaded in the session.
                Query query = getSession().createQuery(DELETED_DATE_CONTAINER);
                query.setParameterList("ids", ids.dateRuleIds);

                deleteEntities += query.executeUpdate();
            }

            if (CollectionUtils.isNotEmpty(ids.dateRangeIds)) {
                Query query = getSession().createQuery(DELETED_DATE_RANGE);

                query.setParameterList("ids", ids.dateRangeIds);

                deleteEntities += query.executeUpdate();
            }

            if (CollectionUtils.isNotEmpty(ids.coverageIds)) {
                Query query = getSession().createQuery(DELETED_COVERAGE);
                query.setParameterList("ids", ids.coverageIds);

                deleteEntities += query.executeUpdate();
            }
            // Get next batch
            ids = getDeletedIds(retentionPeriod);
            logProxy.info(LogMessages.DELETE_COVERAGE, deleteEntities);
        }
        return deleteEntities;
    }

    private DeleteIds getDeletedIds(long retentionPeriod) {
        DeleteIds ids = new DeleteIds();

        NativeQuery query = getSession().createNativeQuery(EXTRACT_DELETED_COVERAGE);

        // The cutoff is the current GMT time minus retentionPeriod in milliseconds. For example,
        // 86400000 keeps coverages updated within the last day.
        Date date = new Date(DateUtil.getInstance().getGMTDate().getTime() - retentionPeriod);
        query.setParameter("date", date);
        // The cap limits joined rows, not coverages. A coverage with many date ranges can
        // therefore fill a whole batch by itself.
        query.setMaxResults(batchSize);

        List<Object[]> result = HibernateCastUtil.list(query);
        for (Object[] obj : result) {
            // Any of the three columns can be null because of the left joins, so only non-null ids
            // are collected.
            if (obj[0] != null) {
                ids.coverageIds.add(((Number)obj[0]).longValue());
            }
            if (obj[1] != null) {
                ids.dateRuleIds.add(((Number)obj[1]).longValue());
            }
            if (obj[2] != null) {
                ids.dateRangeIds.add(((Number)obj[2]).longValue());
            }
        }

        return ids;
    }

    public void setBatchSize(int batchSize) {
        this.batchSize = batchSize;
    }

}
