/*
 * Reads response statistics for lists of recipient ids: a trend as Doubles over a date range in a
 * chosen time unit, and aggregate performance stats also filtered by platform ids.
 */
package com.mitebex.apex.dao;

import com.mitebex.apex.model.reports.PerformanceAggregateStat;
import com.mitebex.foundation.utility.TimeUnit;

import java.util.Collection;
import java.util.Date;
import java.util.List;

public interface RecipientResponseStatDAO {

    List<Double> retrieveTrend(List<Long> recipientIds, Long orgId, Date startdate, Date enddate, TimeUnit specificUnits);

    Collection<PerformanceAggregateStat> retrievePerformanceStats(List<Long> recipientIds, List<Long> platformIds,
            Date startdate, Date enddate);
}
