/*
 * Declares a retention-based purge of an organization's incident performance stats.
 */
package com.mitebex.apex.dao;

public interface IncidentPerformanceStatsDAO {

    long purgeIncidentPerformanceStats(long orgId, int retentionPeriod);
}
