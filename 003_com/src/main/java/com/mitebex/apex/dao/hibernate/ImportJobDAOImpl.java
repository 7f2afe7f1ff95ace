/*
 * Stores and queries import jobs and their per-row errors through a Hibernate session that
 * getSession obtains from Spring's SessionFactoryUtils, so setSessionFactory must be called before
 * any other method. add and update reject a name already used by the same creator, after enabling
 * the ExcludeDeletedJobs filter on the session. Each saved error carries the job's state at the
 * time it was recorded, and later lookups select errors by job, state and classification. Paging,
 * counts, statistics and blank-item totals come from named queries. deleteJob keeps the row but
 * marks it DELETED and removes its role rows with native SQL.
 */
package com.mitebex.apex.dao.hibernate;

import com.mitebex.apex.dao.ImportJobDAO;
import com.mitebex.apex.dao.LogMessages;
import com.mitebex.apex.exceptions.TelviRoNonUniqueException;
import com.mitebex.apex.model.Person;
import com.mitebex.apex.model.Recipient;
import com.mitebex.apex.model.dataimport.ErrorClassification;
import com.mitebex.apex.model.dataimport.ImportError;
import com.mitebex.apex.model.dataimport.ImportJob;
import com.mitebex.apex.model.dataimport.JobState;
import com.mitebex.apex.services.ImportResult;
import com.mitebex.foundation.log.LogProxy;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Set;

import org.hibernate.Criteria;
import org.hibernate.Query;
import org.hibernate.Session;
import org.hibernate.SessionFactory;
import org.hibernate.criterion.Restrictions;
import org.springframework.orm.hibernate3.SessionFactoryUtils;

/**
 * DAO implementation for an import job. This implementation uses Hibernate to
 * provide database connectivity.
 */
public class ImportJobDAOImpl implements ImportJobDAO {
    private static final LogProxy LOG_PROXY = new LogProxy(ImportJobDAOImpl.class);

    private SessionFactory sessionFactory;

    /**
     * Native SQL run by deleteJobRoles. It removes the rows tying a job to its new-user roles.
     */
    private static final String QUERY_DELETE_IMPORT_JOB_ROLES =
            "delete from IMPORT_JOB_NEW_USER_ROLES where JOB_ID = :jobId";

    /**
     * Add a new ImportJob to the database.
     *
     * @param creator The person adding the importJob to the system
     * @param name    The name of the job, needed to create a unique reference to the job
     * @return The newly added Import Job
     * @throws com.mitebex.apex.exceptions.TelviRoNonUniqueException If the creator already has a job with that name
     */
    public ImportJob add(Person creator, String name) throws TelviRoNonUniqueException {
        ImportJob importJob = new ImportJob();
        importJob.setName(name);
        // A filter enabled here stays enabled on this session for every later query that runs on
        // it.
        getSession().enableFilter("ExcludeDeletedJobs");
        Criteria criteria = getSession().createCriteria(importJob.getClass());
        // ilike makes the comparison case-insensitive, so "Payroll" and "payroll" count as the
        // same name for one creator.
        criteria.add(Restrictions.ilike("name", name));
        criteria.add(Restrictions.eq("creator", creator));
        // The matching jobs are loaded only to be counted, and any match rejects the name.
        final int count = criteria.list().size();
        if (count != 0) {
            throw new TelviRoNonUniqueException("NAME", name, LOG_PROXY.logString(
                    LogMessages.NON_UNIQUE_FIELD, new Object[] {"NAME", name}));
        }
        importJob.setCreator(creator);
        importJob.setCreationTime(new Date());
        importJob.setNewUserRoles(new HashSet<>());

        // New jobs start in NEW. saveImportError copies this state onto each error recorded for
        // the job.
        importJob.setState(JobState.NEW);

        getSession().save(importJob);
        return importJob;
    }

    /**
     * Update an ImportJob.
     *
     * @param job The importJob object with updated values
     * @throws TelviRoNonUniqueException Thrown if the new job name is already in use
     */
    public void update(ImportJob job) throws TelviRoNonUniqueException {
        String name = job.getName();
        getSession().enableFilter("ExcludeDeletedJobs");
        // The job's own id is passed along with its name and creator. A non-zero count rejects the
        // update.
        Long count = (Long) getSession().getNamedQuery("countImportJobNames").setParameter("name", name)
                .setParameter("creator", job.getCreator()).setParameter("id", job.getId()).uniqueResult();
        // count is unboxed for this comparison, so a null query result would throw
        // NullPointerException.
        if (count != 0) {
            throw new TelviRoNonUniqueException("NAME", name,
                    LOG_PROXY.logString(LogMessages.NON_UNIQUE_FIELD, new Object[] {"NAME", name}));
        }
        // merge copies the detached job onto the session's persistent instance and returns that
        // instance. saveOrUpdate acts on the returned object, not on job.
        ImportJob refreshed = (ImportJob) getSession().merge(job);
        getSession().saveOrUpdate(refreshed);
    }

    public ImportJob load(Long id) {
        // get returns null when no row has this id, and that null is passed back unchanged.
        ImportJob importJob = (ImportJob) getSession().get(ImportJob.class, id);
        if (importJob != null) {
            // Reading a creator property initialises the creator while the session is still open.
            importJob.getCreator().getWebLogin();
        }
        return importJob;
    }

    public void addError(ImportJob job, long row, String error, String field) {
        saveImportError(job, row, error, field, ErrorClassification.ERROR);
    }

    public void addMissingWarning(ImportJob job, long row, String field) {
        // The stored text is built from LogMessages.MISSING_VALUE with the field and row. It is
        // classified MISSING, whereas retrieveErrors and the paging queries bind ERROR.
        saveImportError(job, row, LOG_PROXY.logString(LogMessages.MISSING_VALUE, new Object[] {field, row}), field,
                ErrorClassification.MISSING);
    }

    /**
     * Save an import error to the database for a given job.
     *
     * @param job            Job for which the error occurred
     * @param row            Row number the error occurred on
     * @param error          Error description
     * @param field          Field causing error
     * @param classification Classification of the error
     */
    private void saveImportError(ImportJob job, long row, String error, String field,
                                 ErrorClassification classification) {
        ImportError importError = new ImportError();
        importError.setRow(row);
        importError.setError(error);
        importError.setFieldName(field);
        importError.setParent(job);
        // Stamping each error with the job's current state lets later queries pick out the errors
        // of one processing phase.
        importError.setState(job.getState());
        importError.setClassification(classification);

        getSession().save(importError);
    }

    public ImportJob retrieveOldest(JobState state) {
        getSession().enableFilter("ExcludeDeletedJobs");
        Iterator<ImportJob> iterator = getSession().getNamedQuery("retrieveOldestByStatus")
                .setParameter("state", state).list().iterator();
        // Only the first row of the result is used. The method returns null when no job is in the
        // requested state.
        if (iterator != null && iterator.hasNext()) {
            ImportJob importJob = iterator.next();
            importJob.getName(); // Need to force load of the job record
            // Walks the creator, its timezone and its organization so they are initialised before
            // the job is returned.
            importJob.getCreator().getPreferredTimezone().getOrganization();
            return importJob;
        }
        return null;
    }

    public void deleteErrors(ImportJob importJob) {
        // A bulk delete runs directly in the database and does not touch ImportError objects
        // already held in the session.
        getSession().getNamedQuery("deleteErrorsByJob").setParameter("importJob", importJob)
                .executeUpdate();
    }

    public List<ImportError> retrieveErrors(Long importJobId, JobState state) {
        return getSession().getNamedQuery("retrieveErrorsByJob").setParameter("jobID", importJobId)
                .setParameter("jobState", state).setParameter("error", ErrorClassification.ERROR).list();
    }

    public ImportErrorPage retrievePageOfErrors(Long importJobId, JobState state, int pageNumber, int pageSize) {
        // pageNumber is 1-based, so page 3 with pageSize 20 gives firstRecord 40. A pageNumber of
        // 0 gives a negative offset, which the firstRecord > 0 check below ignores.
        int firstRecord = ((pageNumber - 1) * pageSize);

        Query q = getSession().getNamedQuery("countErrorsForJob");
        q.setParameter("jobID", importJobId);
        q.setParameter("jobState", state);
        q.setParameter("error", ErrorClassification.ERROR);
        int size = ((Long) q.uniqueResult()).intValue();

        // An offset past the end is clamped to size, so the query returns an empty list rather
        // than failing.
        if (firstRecord > size) {
            firstRecord = size;
        }

        q = getSession().getNamedQuery("retrieveErrorsByJob");
        q.setParameter("jobID", importJobId);
        q.setParameter("jobState", state);
        q.setParameter("error", ErrorClassification.ERROR);

        // A pageSize of zero or less sets no limit, and every matching error is returned.
        if (pageSize > 0) {
            q.setMaxResults(pageSize);
        }

        if (firstRecord > 0) {
            q.setFirstResult(firstRecord);
        }

        List<ImportError> errorList = (List<ImportError>) q.list();

        // Example: size 45 with pageSize 20 gives 45 / 20 = 2, plus one for the remainder of 5, so
        // 3 pages. With no page size, all rows form one page, or none when size is 0.
        int numberOfPages = (size > 0) ? 1 : 0;
        if (pageSize > 0) {
            numberOfPages = (size / pageSize);
            if ((size % pageSize) > 0) {
                numberOfPages++;
            }
        }

        return new ImportErrorPage(errorList, numberOfPages, size);
    }

    public long getErrorCount(Long importJobId, JobState state, ErrorClassification classification) {
        return (Long) getSession().getNamedQuery("countErrorsForStateClassifJob")
                .setParameter("id", importJobId).setParameter("state", state)
                .setParameter("classification", classification).uniqueResult();
    }

    public List<ImportResult> getStatistics(Long importJobId) {
        // Each user row is read as [operation, count] and labelled "person". Each device row is
        // read as [operation, device name, count].
        List<Object[]> userStats = getSession().getNamedQuery("countUserOperations").setParameter("importJobId",
                importJobId).list();
        List<Object[]> deviceStats = getSession().getNamedQuery("countDeviceOperations")
                .setParameter("importJobId", importJobId).list();
        // User results come first, followed by device results.
        List<ImportResult> results = new ArrayList<ImportResult>(userStats.size() + deviceStats.size());
        for (Object[] stat : userStats) {
            results.add(new ImportResult((String) stat[0], "person", ((Number) stat[1]).longValue()));
        }

        for (Object[] stat : deviceStats) {
            String deviceName = (String) stat[1];
            // A device row without a name is reported under the generic label "device".
            if (deviceName == null) {
                deviceName = "device";
            }

            results.add(new ImportResult((String) stat[0], deviceName, ((Number) stat[2]).longValue()));
        }

        return results;
    }

    public LinkedHashMap<String, Long> getBlankItems(Long importJobId) {
        List<Object[]> blankValues = getSession().getNamedQuery("countBlankItems").setParameter("importJobId", importJobId)
                .setParameter("missing", ErrorClassification.MISSING).setParameter("processing", JobState.PROCESSING).list();
        LinkedHashMap<String, Long> items = new LinkedHashMap<String, Long>();
        // The LinkedHashMap keeps the query's row order. A repeated key would overwrite the
        // earlier count.
        for (Object[] addedDevice : blankValues) {
            items.put((String) addedDevice[0], ((Long) addedDevice[1]));
        }

        return items;
    }

    public void saveErrors(List<ImportError> importErrors) {
        Session session = getSession();
        // Saves each error into the current session in list order.
        for (int i = 0; i < importErrors.size(); i++) {
            ImportError importError = importErrors.get(i);
            session.save(importError);
        }
    }

    public void setSessionFactory(SessionFactory sessionFactory) {
        this.sessionFactory = sessionFactory;
    }

    private Session getSession() {
        assert sessionFactory != null;

        // true lets Spring create a new session when none is already bound.
        return SessionFactoryUtils.doGetSession(sessionFactory, true);
    }

    public void transitionState(Long importJobId, JobState newState) {
        Query query = getSession().getNamedQuery("transitionState");
        // The parameters are positional: the new state's string form goes first and the job id
        // second.
        query.setParameter(0, newState.toString());
        query.setParameter(1, importJobId);
        query.executeUpdate();
    }

    @SuppressWarnings("unchecked")
    public Set<String> getImportedUserIds(long importJobId) {
        List<String> users =
                getSession().getNamedQuery("selectAddedUserIds").setParameter("importJobId",
                        importJobId).list();
        // Copying the ids into a HashSet drops duplicates and any query ordering.
        return new HashSet<String>(users);
    }

    public void clearSession() {
        // Flushing before clearing writes pending changes first; clearing first would discard
        // them. Clearing then detaches every loaded object.
        getSession().flush();
        getSession().clear();
    }

    public List<ImportJob> getJobsByOrgId(long orgId) {
        Session session = getSession();
        session.enableFilter("ExcludeDeletedJobs");
        return session.getNamedQuery("selectJobsByOrgId").setParameter("orgId", orgId).list();
    }

    public List<ImportJob> getJobsByUserId(long userId) {
        Session session = getSession();
        session.enableFilter("ExcludeDeletedJobs");
        return session.getNamedQuery("selectJobByUserId").setParameter("userId", userId).list();
    }

    public void deleteJob(long jobId) {
        // uniqueResult returns null when no row matches. The assert runs only with assertions
        // enabled; otherwise a missing job fails with NullPointerException at setState.
        ImportJob job = (ImportJob) getSession().getNamedQuery("selectJobById").setParameter("jobId", jobId)
                .uniqueResult();
       assert job != null;
       job.setState(JobState.DELETED);
       // Empties the mapped role set before saving. deleteJobRoles then removes the role rows
       // directly.
       job.setNewUserRoles(new HashSet<>());
       getSession().saveOrUpdate(job);
       deleteJobRoles(jobId);
    }

    public void addImportRecord(ImportJob job, Recipient recipient, String operation) {
        // Flushing first writes pending inserts, such as a newly saved recipient, before the
        // native insert refers to its id.
        getSession().flush(); // Make sure recipient exists in database
        getSession().createSQLQuery(
                "insert into IMPORTED_RECIPIENT (IMPORT_JOB_ID, RECIPIENT_ID, OPERATION) values (?, ?, ?)").setLong(0,
                job.getId()).setLong(1, recipient.getId()).setString(2, operation).executeUpdate();
    }

    private void deleteJobRoles(long jobId) {
        // This native delete bypasses the session's objects, which is why deleteJob saves the
        // emptied role set first.
        Query query = getSession().createSQLQuery(QUERY_DELETE_IMPORT_JOB_ROLES);
        query.setParameter("jobId", jobId);
        query.executeUpdate();
    }
}
