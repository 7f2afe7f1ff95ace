/*
 * Declares statistics over a set of recipients within a time window: a trend, returned as a list
 * of doubles for one stat type per TimeUnit, and aggregate stats for several stat types.
 */
package com.mitebex.apex.services.view;

import com.mitebex.apex.model.reports.PerformanceAggregateStat;
import com.mitebex.foundation.utility.TimeUnit;
import java.util.Collection;
import java.util.Date;
import java.util.List;

public interface RecipientResponseStatisticService {

    List<Double> retrieveTrend(List<Long> scopeRecipientIdList, Long statType, Date startTime, Date endTime, TimeUnit timeUnit);

    Collection<PerformanceAggregateStat> retrievePerformanceStats(List<Long> scopeRecipientIdList, List<Long> statTypeList, Date startTime, Date endTime);
}
