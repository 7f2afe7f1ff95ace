/*
 * Feeds TrendingPlotData start and end dates as yyyy/MM/dd strings, a resolution and a list of
 * values, then checks the strings it renders for the chart: plot points, axis ranges, threshold
 * and x-axis ticks. The default time zone is switched to UTC before every test and restored after,
 * so dates parsed in the JVM's zone and labels formatted in the chart's zone agree.
 */
package com.mitebex.apex.web.reports.performance;

import static org.junit.Assert.assertEquals;

import com.mitebex.foundation.utility.TimeUnit;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.TimeZone;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * The performance report's trending chart data (TrendingPlotData over ChartGraphPlotter)
 * turns a series of values into plot points, axis ranges and dated x-axis ticks, spacing the
 * ticks by the length of the charted period.
 */
public class TrendingChartTest {

    private static final TimeZone UTC = TimeZone.getTimeZone("UTC");
    /**
     * Holds the zone found before each test so restoreZone can put it back and later tests run in
     * the zone they started with.
     */
    private TimeZone jvmZone;

    @Before
    public void useUtc() {
        // points are dated in the JVM's zone, the labels in the chart's: keep both the same
        jvmZone = TimeZone.getDefault();
        TimeZone.setDefault(UTC);
    }

    @After
    public void restoreZone() {
        TimeZone.setDefault(jvmZone);
    }

    @Test
    public void aWeekOfDailyValuesIsPlottedWithADailyTick() throws Exception {
        // Seven daily values give x indexes 0 to 6, one per day; the null in the series is plotted
        // as 0.0, and the y-axis reaches 60.0 for a largest value of 50.0.
        TrendingPlotData chart = chart("2024/01/01", "2024/01/07", TimeUnit.DAYS,
                Arrays.asList(30.0, null, 50.0, 12.0, 0.0, 7.0, 1.0));

        assertEquals("[0,30.0],[1,0.0],[2,50.0],[3,12.0],[4,0.0],[5,7.0],[6,1.0]", chart.getPlotPoints());
        assertEquals("0, 6", chart.getXAxis());
        assertEquals("0, 60.0", chart.getYAxis());
        assertEquals("[0, 0],[0, 0]", chart.getThreshold());
        assertEquals("{v:0, label:\"01/01\"},{v:1, label:\"01/02\"},{v:2, label:\"01/03\"},{v:3, label:\"01/04\"},"
                + "{v:4, label:\"01/05\"},{v:5, label:\"01/06\"},{v:6, label:\"01/07\"}", chart.getXTicks());
        assertEquals("2024/01/01", chart.getStartDate());
        assertEquals("2024/01/07", chart.getEndDate());
    }

    @Test
    public void longerPeriodsAreTickedWeeklyOrEveryFourWeeks() throws Exception {
        // Thirty daily values from 2024/01/01 get a tick every 7 indexes, at 0, 7, 14, 21 and 28,
        // each labelled a week later.
        assertEquals("{v:0, label:\"01/01\"},{v:7, label:\"01/08\"},{v:14, label:\"01/15\"},{v:21, label:\"01/22\"},"
                + "{v:28, label:\"01/29\"}",
                chart("2024/01/01", "2024/01/30", TimeUnit.DAYS, values(30)).getXTicks());

        // At weekly resolution each index is one week, so every index gets a tick; the tick that
        // enters the new year shows the full date 2024/01/01 while the others show only month and
        // day.
        assertEquals("{v:0, label:\"12/11\"},{v:1, label:\"12/18\"},{v:2, label:\"12/25\"},"
                + "{v:3, label:\"2024/01/01\"},{v:4, label:\"01/08\"}",
                chart("2023/12/11", "2024/01/14", TimeUnit.WEEKS, values(5)).getXTicks());

        // Over 100 daily values the ticks are 28 indexes apart, four weeks, giving 0, 28, 56 and
        // 84.
        assertEquals("{v:0, label:\"01/01\"},{v:28, label:\"01/29\"},{v:56, label:\"02/26\"},{v:84, label:\"03/25\"}",
                chart("2024/01/01", "2024/04/09", TimeUnit.DAYS, values(100)).getXTicks());
    }

    private static TrendingPlotData chart(String start, String end, TimeUnit resolution, List<Double> points)
            throws Exception {
        // Both constructor dates are epoch zero; the start and end dates the tests assert are the
        // strings given to the setters below.
        TrendingPlotData chart = new TrendingPlotData(new java.util.Date(0), new java.util.Date(0), UTC);
        chart.setStartDate(start);
        chart.setEndDate(end);
        chart.setResolution(resolution);
        chart.setPoints(points);
        return chart;
    }

    private static List<Double> values(int count) {
        // Only the count matters, so every value is 1.0; nCopies is copied into an ArrayList so
        // the list handed to the chart can be changed.
        return new ArrayList<Double>(Collections.nCopies(count, 1.0));
    }
}
