/*
 * Read-only statistics service that hands trend and aggregate performance queries for a list of
 * recipient ids and a time window straight to its DAO.
 */
package com.mitebex.apex.services;

import com.mitebex.apex.dao.RecipientResponseStatDAO;
import com.mitebex.apex.model.reports.PerformanceAggregateStat;
import com.mitebex.apex.services.view.RecipientResponseStatisticService;
import com.mitebex.foundation.utility.TimeUnit;

import java.util.Collection;
import java.util.Date;
import java.util.List;

public class RecipientResponseStatisticServiceImpl implements RecipientResponseStatisticService{

    private RecipientResponseStatDAO recipientResponseStatDAO;

    public RecipientResponseStatDAO getRecipientResponseStatDAO() { return recipientResponseStatDAO; }

    public void setRecipientResponseStatDAO(RecipientResponseStatDAO recipientResponseStatDAO) {
        this.recipientResponseStatDAO = recipientResponseStatDAO;
    }

    /**
     * Both queries read the field directly rather than through the getter, so the setter must run
     * first.
     */
    @Override
    public List<Double> retrieveTrend(List<Long> scopeRecipientIdList, Long statType, Date startTime, Date endTime, TimeUnit timeUnit) {
        return recipientResponseStatDAO.retrieveTrend(scopeRecipientIdList, statType, startTime, endTime, timeUnit);
    }

    @Override
    public Collection<PerformanceAggregateStat> retrievePerformanceStats(List<Long> scopeRecipientIdList, List<Long> statTypeList, Date startTime, Date endTime) {
        return recipientResponseStatDAO.retrievePerformanceStats(scopeRecipientIdList, statTypeList, startTime, endTime);
    }

}
