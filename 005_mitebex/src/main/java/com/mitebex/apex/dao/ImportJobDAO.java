/*
 * Declares persistence for data import jobs: create and update jobs, record per-row errors and
 * missing-field warnings, read errors in full or one page at a time, count them by classification,
 * and move a job to a new state. add and update declare TelviRoNonUniqueException, so callers must
 * handle a uniqueness conflict there. retrieveOldest takes a JobState, so the next job can be
 * picked from those in a given state. Jobs are listed by organization or user, and deleted by id.
 */
package com.mitebex.apex.dao;

import com.mitebex.apex.dao.hibernate.ImportErrorPage;
import com.mitebex.apex.exceptions.TelviRoNonUniqueException;
import com.mitebex.apex.model.Person;
import com.mitebex.apex.model.Recipient;
import com.mitebex.apex.model.dataimport.ErrorClassification;
import com.mitebex.apex.model.dataimport.ImportError;
import com.mitebex.apex.model.dataimport.ImportJob;
import com.mitebex.apex.model.dataimport.JobState;
import com.mitebex.apex.services.ImportResult;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Set;

public interface ImportJobDAO {

    ImportJob add(Person creator, String name) throws TelviRoNonUniqueException;

    void update(ImportJob job) throws TelviRoNonUniqueException;

    ImportJob load(Long id);

    void addError(ImportJob job, long row, String error, String field);

    void addMissingWarning(ImportJob job, long row, String field);

    ImportJob retrieveOldest(JobState state);

    void deleteErrors(ImportJob importJob);

    List<ImportError> retrieveErrors(Long importJobId, JobState state);

    ImportErrorPage retrievePageOfErrors(Long importJobId, JobState state, int pageNumber, int pageSize);

    long getErrorCount(Long importJobId, JobState state, ErrorClassification classification);

    List<ImportResult> getStatistics(Long importJobId);

    /**
     * The LinkedHashMap return type means callers iterate in the insertion order the
     * implementation chose, not in key order.
     */
    LinkedHashMap<String, Long> getBlankItems(Long importJobId);

    void saveErrors(List<ImportError> importErrors);

    void transitionState(Long importJobId, JobState newState);

    Set<String> getImportedUserIds(long importJobId);

    void clearSession();

    List<ImportJob> getJobsByOrgId(long orgId);

    List<ImportJob> getJobsByUserId(long userId);

    void deleteJob(long jobId);

    void addImportRecord(ImportJob job, Recipient recipient, String operation);
}
