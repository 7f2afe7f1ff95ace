/*
 * Declares paging through an organization's old incidents and purging the incidents and their
 * attachments, both based on a retention period.
 */
package com.mitebex.apex.dao;

import java.util.Set;

public interface IncidentDAO {

    Set<String> getOldIncidents(long orgId, int retentionPeriod, int offset, int limit);

    long purgeIncidentAttachments(long orgId, int retentionPeriod);

    long purgeIncidents(long orgId, int retentionPeriod);
}
