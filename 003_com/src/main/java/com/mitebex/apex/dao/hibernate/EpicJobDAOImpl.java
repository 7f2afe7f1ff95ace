/*
 * Reads Epic jobs and data-sync synchronizer audit events through Hibernate and combines them into
 * one list of EpicJob objects, newest start time first. getJobsInRange runs a positional-parameter
 * query for stored jobs, then a grouped audit-event query whose rows become unsaved EpicJob
 * objects via getOrgById and getStatus. getInProgressJob returns the first job in one of the
 * in-progress statuses, and deleteAll clears every EpicJob row.
 */
package com.mitebex.apex.dao.hibernate;

import com.mitebex.apex.audit.TelviRoSyncAuditEventType;
import com.mitebex.apex.audit.TelviRoSyncLevelType;
import com.mitebex.apex.dao.LogMessages;
import com.mitebex.apex.model.EpicJob;
import com.mitebex.apex.model.location.Organization;
import com.mitebex.foundation.epic.SynchronizationJobStatus;
import com.quabelor.epic.EpicUploadDataType;

import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.orm.hibernate3.support.HibernateDaoSupport;

/**
 * Implementation of data access layer for EpicJobs
 */
public class EpicJobDAOImpl extends HibernateDaoSupport implements EpicJobDAO {

	private static final Logger LOGGER = LoggerFactory.getLogger(EpicJobDAOImpl.class);

    /**
     * A job matches when any one of its four timestamps lies within start and end inclusive, so
     * the query takes eight positional parameters as four repeated start/end pairs.
     */
    static final String QUERY_EPIC_JOBS =  "FROM EpicJob j WHERE " +
            "((j.jobStarted >= ? AND j.jobStarted <= ?) OR " +
             "(j.fileTransferred >= ? AND j.fileTransferred <= ?) OR " +
             "(j.loadStarted >= ? AND j.loadStarted <= ?) OR " +
             "(j.jobConcluded >= ? AND j.jobConcluded <= ?))";

    static final String QUERY_IN_PROGRESS_EPIC_JOBS =  "FROM EpicJob j WHERE " +
            "j.status IN ('FILE_LOADING', 'LOAD_PROCESSING', 'TRANSFORM_RUNNING', 'DELTA_RUNNING', 'DATA_SYNC_PROCESSING', 'PROCESSING')";

    /**
     * It is appended after the closing parenthesis, so the organization filter applies to all four
     * ranges and its parameter must come last.
     */
    static final String QUERY_EPIC_JOBS_FILTER_ORG = " AND j.organization.id = ?";

    private static final String QUERY_DELETE_ALL = "delete from EpicJob ";

    /**
     * Each row yields the synchronizer name, earliest and latest timestamps, the lowest event type
     * and the lowest org id; the grouping and ordering are appended later.
     */
    private static final String QUERY_DATASYNC_JOBS_IN_RANGE = "select e.synchronizationName, min(e.timestamp), max(e.timestamp), min(e.syncAuditEventType), min(e.orgId) FROM SynchronizerOrganizationAuditEvent e WHERE " +
            "e.timestamp >= ? AND e.timestamp <=? AND syncLevel=? ";

	/**
     * Returns the EpicJobs active within the given range combined with the data-sync jobs
     * recorded in the synchronizer audit events for the same range, newest first.
     * Data-sync jobs whose synchronizer name already appears among the EpicJobs are skipped.
     *
     * @param orgId Long - organization to filter by, or null / -1 for all organizations
     * @param start Date
     * @param end Date
     * @return List - EpicJobs combined with data-sync jobs
     */
	@Override
	@SuppressWarnings("unchecked")
    public List<EpicJob> getJobsInRange(Long orgId, Date start, Date end) {
        String datasyncQuery = QUERY_DATASYNC_JOBS_IN_RANGE;
        String query;
        Object[] datasyncParams;
        Object[] paramValues;
        // An orgId of -1 is handled the same as null, meaning no organization filter.
        if (orgId != null && !orgId.equals(-1L)){
            query = QUERY_EPIC_JOBS + QUERY_EPIC_JOBS_FILTER_ORG;
            datasyncParams = new Object[]{ start, end, TelviRoSyncLevelType.ORGANIZATION, orgId };
            datasyncQuery += " AND e.orgId=? ";
            paramValues = new Object[]{start,end,start,end,start,end,start,end,orgId};
        }else{
            query = QUERY_EPIC_JOBS;
            datasyncParams = new Object[] { start, end, TelviRoSyncLevelType.ORGANIZATION };
            paramValues = new Object[]{start,end,start,end,start,end,start,end};
        }

        List<EpicJob> epicRecords = (List) getHibernateTemplate().find(query,paramValues);

        // These names let data-sync rows already represented by a stored EpicJob be skipped below.
        List<String> epicSyncNames = new ArrayList<String>();
        for(EpicJob j : epicRecords){
            epicSyncNames.add(j.getSynchronizerName());
        }

        datasyncQuery += " group by e.synchronizationName order by min(e.timestamp) desc";
        List<Object[]> list = (List) getHibernateTemplate().find(datasyncQuery, datasyncParams);

        for(Object[] event : list){
            String syncName = event[0].toString();
            Timestamp startDate = (Timestamp)event[1];
            Timestamp endDate = (Timestamp)event[2];
            TelviRoSyncAuditEventType eventType = (TelviRoSyncAuditEventType)event[3];
            long organizationId = (Long)event[4];

            // A grouped row becomes a new EpicJob only if its name is unseen and its organization
            // still exists; otherwise it is dropped.
            if(!epicSyncNames.contains(syncName)){
                //convert to a EpicJob implementation
                EpicJob job = new EpicJob();
                Organization organization = getOrgById(organizationId);

                if(organization != null) {
                    job.setOrganization(organization);
                    // The status comes from the minimum event type of the group, not from its
                    // latest event.
                    job.setStatus(getStatus(eventType));
                    job.setJobStarted(startDate);
                    job.setJobConcluded(endDate);
                    job.setSynchronizerName(syncName);
                    job.setType(EpicUploadDataType.DATA_SYNC);

                    epicRecords.add(job);
                }
            }
        }

        Comparator<EpicJob> timeComparator = new Comparator<EpicJob>() {
            @Override
            public int compare(EpicJob firstJob, EpicJob secondJob) {
                // Jobs with no start time sort to the end: null versus a date returns 1, a date
                // versus null returns -1, and two nulls are equal.
                if(firstJob.getJobStarted() == null || secondJob.getJobStarted() == null){
                    return firstJob.getJobStarted() == null ? (secondJob.getJobStarted() == null ? 0 : 1) : -1;
                }else{
                    // Comparing second to first gives descending order, so a job started at 10:00
                    // sorts before one started at 09:00.
                    return secondJob.getJobStarted().compareTo(firstJob.getJobStarted());
                }
            }
        };

        Collections.sort(epicRecords, timeComparator);

        return epicRecords;
    }

    /**
     * Return an in progress job, or null.
     * If several jobs are in progress, the first one found is returned.
     *
     * @return EpicJob in progress, or null,
     */
    @Override
    @SuppressWarnings("unchecked")
    public EpicJob getInProgressJob(){
        List<EpicJob> epicRecords = (List) getHibernateTemplate().find(QUERY_IN_PROGRESS_EPIC_JOBS);
        EpicJob result = null;

        // With no matching jobs the method returns null.
        if(epicRecords.size() > 0){
            result = epicRecords.get(0);

            // force lazy-fetch of the ORM-mapped data
            result.getOrganization().getName();

            // Several in-progress jobs only produce an info log; the first result is still
            // returned.
            if(epicRecords.size() > 1){
                LOGGER.info(LogMessages.UNEXPECTED_IN_PROGRESS_EPIC_JOBS.getLogMessage());
            }
        }

        return result;
    }

    /**
     * Returns null when no organization has the given id.
     */
    private Organization getOrgById(long orgId) {
        List orgList = getHibernateTemplate().find("FROM Organization WHERE id=?",orgId);
        if(orgList.isEmpty()){
            return null;
        }
        return (Organization)orgList.get(0);
    }

    private SynchronizationJobStatus getStatus(TelviRoSyncAuditEventType eventType) {
        // START maps to processing and COMPLETE to success; every other type falls through to the
        // failed status.
        switch (eventType){
            case START:
                return SynchronizationJobStatus.DATA_SYNC_PROCESSING;
            case COMPLETE:
                return SynchronizationJobStatus.JOB_SUCCESS;
        }

        // any other event type is reported as a failed data-sync
        return SynchronizationJobStatus.DATA_SYNC_FAILED;
    }

    @Override
    public void deleteAll() {
        // The bulk HQL delete runs directly in the database and does not update entities already
        // loaded in the session.
        getSession().createQuery(QUERY_DELETE_ALL).executeUpdate();
    }
}
