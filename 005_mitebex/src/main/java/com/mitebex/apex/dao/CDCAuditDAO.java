/*
 * Saves CDCAudit records and purges those older than a given Instant, returning a long.
 */
package com.mitebex.apex.dao;

import com.mitebex.apex.model.cdcaudit.CDCAudit;
import java.time.Instant;

public interface CDCAuditDAO {

    void save(CDCAudit audit);

    long purgeOlderThan(Instant instant);
}
