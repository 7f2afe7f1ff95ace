/*
 * Declares a purge of log rows older than the given number of hours.
 */
package com.mitebex.apex.dao;

public interface ScimLogDAO {

    long purgeOlderThan(long retentionHours);
}
