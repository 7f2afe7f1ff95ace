/*
 * Reads EpicJob records by organization and date range or by in-progress state, and deletes them
 * all.
 */
package com.mitebex.apex.dao.hibernate;

import com.mitebex.apex.model.EpicJob;
import java.util.Date;
import java.util.List;

public interface EpicJobDAO {

    List<EpicJob> getJobsInRange(Long orgId, Date start, Date end);

    EpicJob getInProgressJob();

    void deleteAll();
}
