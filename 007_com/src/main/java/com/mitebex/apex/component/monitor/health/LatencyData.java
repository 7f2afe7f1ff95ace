/*
 * Mutable accumulator of one node's ping latency, exposing its running total and sample count
 * through plain accessors.
 */
package com.mitebex.apex.component.monitor.health;

/**
 * Ping latency samples of one node: their sum in milliseconds and their number, so that the
 * average is totalLatency / sampleTimes.
 */
public class LatencyData
{
    private long totalLatency;
    /**
     * Starts at 0, so callers must check it before dividing. The long division truncates: for
     * example, 301 ms over 4 samples averages 75.
     */
    private long sampleTimes;

    public long getTotalLatency()
    {
        return totalLatency;
    }

    public void setTotalLatency(long totalLatency)
    {
        this.totalLatency = totalLatency;
    }

    public long getSampleTimes()
    {
        return sampleTimes;
    }

    public void setSampleTimes(long sampleTimes)
    {
        this.sampleTimes = sampleTimes;
    }
}
