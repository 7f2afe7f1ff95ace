/*
 * Accumulates one run's counters and timings in two maps. The methods are synchronized so several
 * threads of a run can add to it, and toString prints both maps for the end-of-run log.
 */
package com.mitebex.apex.component.scheduling.metrics;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Metrics gathered during one run of a job: named counters and the time spent in named calls.
 */
public class Metrics
{
    private final String name;
    /**
     * LinkedHashMap keeps keys in first-use order, so the log lists metrics in the order they were
     * first recorded.
     */
    private final Map<String, Long> countMetrics = new LinkedHashMap<String, Long>();
    private final Map<String, Long> timeMetrics = new LinkedHashMap<String, Long>();

    public Metrics(String name)
    {
        this.name = name;
    }

    /**
     * Adds value to the counter key; a new counter starts at 0.
     */
    public synchronized void addCountMetric(String key, long value)
    {
        Long current = countMetrics.get(key);
        // A missing key counts as 0. Adding 1 to an unseen key stores 1, and adding 1 again stores
        // 2.
        countMetrics.put(key, Long.valueOf((current == null ? 0L : current.longValue()) + value));
    }

    /**
     * Adds the given milliseconds to the time spent in key.
     */
    public synchronized void addTimeMetric(String key, long millis)
    {
        Long current = timeMetrics.get(key);
        timeMetrics.put(key, Long.valueOf((current == null ? 0L : current.longValue()) + millis));
    }

    @Override
    public synchronized String toString()
    {
        return name + " counts=" + countMetrics + " timesMs=" + timeMetrics;
    }
}
