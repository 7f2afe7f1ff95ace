/*
 * Declares a retention-based purge of an organization's post-incident records, returning a long.
 */
package com.mitebex.apex.dao;

public interface PostIncidentDAO {

    long purgePostIncidents(long orgId, int retentionPeriod);
}
