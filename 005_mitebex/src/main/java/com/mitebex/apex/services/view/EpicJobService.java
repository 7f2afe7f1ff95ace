/*
 * Declares listing an organization's jobs between two dates, and fetching the job in progress.
 */
package com.mitebex.apex.services.view;

import com.mitebex.apex.model.EpicJob;
import java.util.Date;
import java.util.List;

public interface EpicJobService {

    List<EpicJob> getJobsInRange(Long orgId, Date start, Date end);

    EpicJob getInProgressJob();
}
