/*
 * Declares storage access for CoverageTimeframe schedules: lookups by id, by name, and by
 * organization name with schedule id, writes through merge, saveOrUpdate or attach then persist,
 * removal, and a list of every schedule.
 */
package com.mitebex.apex.dao;

import com.mitebex.apex.model.time.CoverageTimeframe;

import java.util.List;

public interface ScheduleDAO {
    public CoverageTimeframe getSchedule(long id);

    public CoverageTimeframe getScheduleByName(String name);

    public CoverageTimeframe getScheduleInOrgByName(String orgName, long scheduleId);

    public CoverageTimeframe mergeSchedule(CoverageTimeframe schedule);

    public void saveOrUpdate(CoverageTimeframe schedule);

    public CoverageTimeframe attachCoverage(CoverageTimeframe timeframe);

    public void persistCoverage(CoverageTimeframe timeframe);

    public void removeSchedule(CoverageTimeframe schedule);

    public List<CoverageTimeframe> getAllSchedules();
}
