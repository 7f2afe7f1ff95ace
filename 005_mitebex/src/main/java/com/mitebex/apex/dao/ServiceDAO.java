/*
 * Declares listing unknown services as pairs of a long and an int, and purging unknown and deleted
 * services.
 */
package com.mitebex.apex.dao;

import java.util.List;
import org.apache.commons.lang3.tuple.Pair;

public interface ServiceDAO {

    List<Pair<Long, Integer>> extractUnknownServices();

    int purgeUnknownServices(long orgId, long numberServicesToBeDeleted);

    long purgeDeletedServices(long retentionPeriod);
}
