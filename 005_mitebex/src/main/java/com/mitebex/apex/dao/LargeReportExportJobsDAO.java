/*
 * Declares a purge of export jobs that expire before the given instant, returning a long.
 */
package com.mitebex.apex.dao;

import java.time.Instant;

public interface LargeReportExportJobsDAO {

    long purgeExpiredOlderThan(Instant expiresBefore);
}
