package com.mitebex.apex.web.reports.performance;

import com.mitebex.foundation.utility.DateUtil;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;

import org.apache.commons.lang.builder.ToStringBuilder;

/**
 * Response plotter helper class.
 * <p>
 * This class will take in a list of points and will position them accordingly
 * for the Google charts API.
 * <p>
 * If the points list contains a single value it is placed 10 seconds after the
 * start date, between two 0 value points at the start date and 20 seconds
 * after it. Otherwise each point is placed {@link #resolutionInDays} days after
 * the previous one.
 */
public class ChartGraphPlotter {
    /**
     * A reusable delimiter used in the dataset points list in order to separate
     * the {@code label primitive} name/value pairs from the {@code id
     * primitive} name/value pairs rendered in the display margin of the graph.
     */
    private final static String DATASET_TICK_SEPARATOR = ", label:\"";
    /** End portion of a dataset point spot within the points series array. */
    private final static String DATASET_TICK_SUFFIX = "\"}";
    /** Initial portion of a dataset point spot within the points series array. */
    private final static String DATASET_TICK_PREFIX = "{v:";
    /** A reusable dataset object separator. */
    private final static String DATASET_SEPARATOR = ",";
    /**
     * A reusable dataset object terminator.
     */
    private final static String DATASET_SUFFIX = "]";
    /** Beginning of a dataset object declaration. */
    private final static String DATASET_PREFIX = "[";
    /** The alternate (annual) date format display format. */
    private final static String ALT_DATE_FORMAT = "yyyy/MM/dd";
    /**
     * The default date format for displaying the X-Axis tick marks.
     */
    private final static String DEFAULT_DATE_FORMAT = "MM/dd";
    /** The number of days in a week. */
    public final static int DAYS_IN_WEEK = 7;
    /** The start date for this plotter iteration. */
    private Date startDate;
    /** The final date of this plotter iteration. */
    private Date endDate;
    /** The display threshold. */
    private long threshold = 0L;
    /** The date registered from the last tick mark. */
    private Date lastTickDate;
    /** The list of points. */
    private List<Double> points = new ArrayList<Double>();
    /**
     * The list of converted points.
     * <p>
     * @see #points
     */
    private List<DataPoint> dataPoints = new ArrayList<DataPoint>();
    /** 
     * The alternative annual display date format used. 
     */
    private String altDateFormat;
    /**
     * The default display format used if or when none is specified through
     * {@link #setDefaultDateFormat(String)}.
     */
    private String defaultDateFormat;
    /** the timezone to use when formatting the dates */
    private TimeZone timezone;
    /**
     * Specifies the number of days between data summarized in each X-Axis tick.
     */
    private int resolutionInDays;

    /**
     * Constructor.
     * 
     * @param start
     *            The starting date.
     * @param end
     *            The ending date.
     * @param timezone
     *            the timezone to use when formatting the dates
     */
    public ChartGraphPlotter(Date start, Date end, TimeZone timezone) {
        // The start date is copied, so later changes to the caller's Date do not move the plot.
        // The end date is kept by reference.
        this.startDate = (Date) start.clone();
        this.endDate = end;
        this.timezone = timezone;
        // Tick spacing is measured from this date. getMultipleDayXTicks moves it forward as labels
        // are emitted.
        this.lastTickDate = (Date) start.clone();
    }

    /**
     * Returns the X axis ticks.
     * <p>
     * If invoked when the points list is of size 1 and there are exactly 3
     * DataPoints (the static 0.0 value, the value passed in and another 0.0
     * value) then {@link #getOneDayXTicks()} will be invoked.
     * <p>
     * Otherwise, the {@link #getMultipleDayXTicks()} method will be invoked.
     * 
     * @return See above.
     */
    public String getXTicks() {
        StringBuilder sbTicks = new StringBuilder();
        int plotSize = this.dataPoints.size();
        // The one-day layout is used only when a single point was expanded into the three points
        // built by computeOneDayDataPoints.
        if (this.points.size() == 1 && plotSize == 3) {
            sbTicks.append(getOneDayXTicks());
        } else {
            sbTicks.append(getMultipleDayXTicks());
        }

        return sbTicks.toString();
    }

    /**
     * Returns the data points.
     * 
     * @return See above.
     */
    public String getDataPoints() {
        long maxY = 0;

        StringBuilder sbPoints = new StringBuilder();

        int plotSize = this.dataPoints.size();
        //Iterate all of the collected data points
        for (int i = 0; i < plotSize; i++) {
            //Pick out the value
            double y = this.dataPoints.get(i).getValue();
            maxY = (long) Math.max(y, maxY);

            // We need this separator for this implementation
            if (i > 0) {
                sbPoints.append(DATASET_SEPARATOR);
            }

            // Each point is rendered as "[index,value]", with the list index as X rather than a
            // date. For example, values 3.0 and 5.5 give "[0,3.0],[1,5.5]".
            sbPoints.append(DATASET_PREFIX);
            String x = String.valueOf(i);
            sbPoints.append(x);
            sbPoints.append(DATASET_SEPARATOR);
            sbPoints.append(y);
            sbPoints.append(DATASET_SUFFIX);
        }
        return sbPoints.toString();
    }

    /**
     * Returns the X-Axis.
     * <p>
     * The axis spans from 0 to the last data point index.
     * 
     * @return See above.
     */
    public String getxAxis() {
        StringBuilder sbAxis = new StringBuilder();
        sbAxis.append("0");
        sbAxis.append(", ");
        // Three points give "0, 2". An empty list gives "0, -1".
        sbAxis.append(String.valueOf((this.dataPoints.size() - 1)));
        return sbAxis.toString();
    }

    /**
     * Returns the Y-Axis used.
     * <p>
     * The axis spans from 0 to the greater of the highest value and the
     * threshold, multiplied by 1.2.
     * 
     * @return See above.
     */
    public String getyAxis() {
        StringBuilder sbAxis = new StringBuilder();
        double maxY = 0.0;

        for (DataPoint dataPoint : this.dataPoints) {
            double y = dataPoint.getValue();
            maxY = Math.max(y, maxY);
        }
        sbAxis.append("0");
        sbAxis.append(", ");
        // The axis leaves 20% headroom. For example, a highest value of 50 with threshold 40 gives
        // "0, 60.0", and no points with threshold 0 gives "0, 0.0".
        sbAxis.append(String.valueOf((Math.max(maxY, this.threshold) * 1.2)));
        return sbAxis.toString();
    }

    /**
     * Returns the threshold used.
     * <p>
     * The threshold is rendered as two points at X position 0.
     * 
     * @return See above.
     */
    public String getThreshold() {
        // The threshold is rendered as two identical pairs. For example, a threshold of 75 gives
        // "[0, 75],[0, 75]".
        StringBuilder sbPoints = new StringBuilder();
        sbPoints.append(DATASET_PREFIX);
        sbPoints.append("0, ");
        sbPoints.append(this.threshold);
        sbPoints.append(DATASET_SUFFIX);

        sbPoints.append(DATASET_SEPARATOR);

        sbPoints.append(DATASET_PREFIX);
        sbPoints.append("0, ");
        sbPoints.append(this.threshold);
        sbPoints.append(DATASET_SUFFIX);
        return sbPoints.toString();
    }

    /**
     * Computes the daily data points available.
     */
    private void computeDataPoints() {
        if (this.dataPoints != null && this.dataPoints.size() > 0) {
            // The list is cleared so that calling setPoints again replaces the points instead of
            // appending to them.
            this.dataPoints.clear();
        }

        // An empty list takes the multiple-day path and yields no points. A null list throws
        // NullPointerException.
        if (this.points.size() == 1) {
            computeOneDayDataPoints();
        } else {
            computeMultipleDayDataPoints();
        }
    }

    /**
     * Format a date value with the pattern specified, or the default date
     * format if none is given, in the time zone of this plotter.
     * 
     * @param date
     * @param pattern
     * @return
     */
    String format(Date date, String pattern) {
        String format = (pattern != null ? pattern : getDefaultDateFormat());
        // A new formatter is built on every call, so no SimpleDateFormat instance is shared
        // between calls or threads.
        SimpleDateFormat formatter = new SimpleDateFormat(format);
        formatter.setTimeZone(timezone);
        String date_formated = formatter.format(date);
        return date_formated;
    }

    /**
     * Sets the default date format. This will be used in subsequent calls to
     * format a date.
     * 
     * @param defaultDateFormat
     *            The default date format pattern to be used.
     */
    public void setDefaultDateFormat(String defaultDateFormat) {
        this.defaultDateFormat = defaultDateFormat;
    }

    /**
     * Sets the default annual date format.
     * 
     * @param altDateFormat
     *            The annual date format pattern to be used.
     */
    public void setAltDateFormat(String altDateFormat) {
        this.altDateFormat = altDateFormat;
    }

    /**
     * Returns the start date formatted in the format defined in the alt date
     * format.
     * 
     * @return See above.
     */
    public String getStartDate() {
        String date = format(this.startDate, getAltDateFormat());
        return date;
    }

    /**
     * Returns the end date formatted in the format defined in the alt date
     * format.
     * 
     * @return See above.
     */
    public String getEndDate() {
        String date = format(this.endDate, getAltDateFormat());
        return date;
    }

    /**
     * Sets the start date.
     * <p>
     * This data will also set the start of the last tick date. This +must+ be
     * invoked before {@link #setPoints(List)} due to the relation between these
     * invocations.
     * 
     * @param startDate
     *            The start date to be set.
     */
    public void setStartDate(Date startDate) {
        // The date is kept by reference, and the last tick is reset to a copy of it. Points
        // already computed keep their old dates until setPoints is called again.
        this.startDate = startDate;
        this.lastTickDate = (Date) startDate.clone();
    }

    /**
     * Sets the end date.
     * 
     * @param endDate
     *            The end date to be set.
     */
    public void setEndDate(Date endDate) {
        this.endDate = endDate;
    }

    /**
     * Returns the default date format currently set.
     * <p>
     * If the default date format has not been set than the default date format
     * will be used.
     * 
     * @return See above.
     */
    public String getDefaultDateFormat() {
        return (this.defaultDateFormat == null ? DEFAULT_DATE_FORMAT
                : this.defaultDateFormat);
    }

    /**
     * Returns the default annual date format currently set.
     * 
     * @return See above.
     */
    public String getAltDateFormat() {
        return (this.altDateFormat == null ? ALT_DATE_FORMAT
                : this.altDateFormat);
    }

    /**
     * Places the points within the graph.
     * <p>
     * This affects the {@link #dataPoints} list.
     * @param points
     *            The list of points to be placed.
     */
    public void setPoints(List<Double> points) {
        // Points are computed immediately from the current startDate and resolutionInDays, so set
        // those first. Later edits to the list have no effect until setPoints is called again.
        this.points = points;
        computeDataPoints();
    }

    /**
     * Holder class for all the x and y values to be rendered in the Google
     * Chart.
     */
    private class DataPoint {
        /** The maximum number of days shown with daily ticks. */
        private static final int MAX_XTICK_DAYS = 15;
        /** The maximum number of weeks shown with weekly ticks. */
        private static final int MAX_XTICK_WEEKS = 12;
        /**
         * The value of this instance.
         */
        private double value;
        /**
         * The end date for this interval of the Graph implementations.
         * <p>
         * Related to the end of interval (used to label the tick)
         */
        private Date end;

        /**
         * Returns the value of this instance.
         * 
         * @return See above.
         */
        double getValue() {
            return this.value;
        }

        /**
         * Returns the end date for this instance.
         * 
         * @return See above.
         */
        Date getEndDate() {
            return this.end;
        }

        /**
         * Constructor.
         * 
         * @param endDate
         *            The end date for this point.
         */
        DataPoint(Date endDate, double value) {
            this.end = endDate;
            this.value = value;
        }

        /**
         * Returns the X tick value for this point.
         * <p>
         * A label is returned only when the days between the last tick and
         * this point are a multiple of the tick resolution; otherwise
         * {@code null} is returned.
         * 
         * @param lastTick The last tick date used for this value.
         * @return See above.
         */
        String getXTick(Date lastTick) {
            String xTick = null;

            Calendar endCal = Calendar.getInstance();
            endCal.setTime(this.end);
            Calendar beginCal = Calendar.getInstance();
            beginCal.setTime(lastTick);
            // A point is labelled when its day distance from the last tick is a multiple of the
            // resolution. For example, with weekly resolution, a point 14 days after the tick gets
            // a label and one 3 days after gets null.
            if (DateUtil.getDayPeriodDiff(beginCal, endCal)
                    % getDaysSinceLastTick(lastTick) == 0) {
                // If the two dates reflect different years, then we must
                // display more information rather than string month and day.
                if ((endCal.get(Calendar.YEAR) != beginCal.get(Calendar.YEAR))) {
                    xTick = format(this.end, getAltDateFormat());
                } else {
                    xTick = format(this.end, getDefaultDateFormat());
                }
            } else {
                xTick = null;
            }
            return xTick;
        }

        /**
         * Returns the number of days between ticks.
         * <p>
         * Taking the net days between the start and end points allows for us to
         * decide on displaying daily, weekly or monthly points.
         * 
         * @param lastTick
         *            The last tick date used for this value.
         * @return See above.
         */
        private long getDaysSinceLastTick(Date lastTick) {
            // The resolution depends on the span of the whole plot, not on this point. Only the
            // monthly case also depends on lastTick.
            int days = getDaysForPeriod(
                    ChartGraphPlotter.this.startDate,
                    ChartGraphPlotter.this.endDate);

            int resolution = 1;
            // A span of 15 days or fewer gets daily ticks. A span of up to 84 days (12 weeks) gets
            // weekly ticks. Anything longer uses a 28-day step.
            if (days <= MAX_XTICK_DAYS) {
                resolution = 1;
            } else if (days <= MAX_XTICK_WEEKS * DAYS_IN_WEEK) {
                // Weekly ticks.
                resolution = DAYS_IN_WEEK;
            } else {
                Calendar current = Calendar.getInstance();
                current.setTime(lastTick);
                Calendar nextMonth = Calendar.getInstance();
                nextMonth.setTime(lastTick);
                // Take the date four weeks after the last tick.
                nextMonth.set(Calendar.DAY_OF_YEAR,
                        current.get(Calendar.DAY_OF_YEAR) + DAYS_IN_WEEK * 4);
                resolution = DateUtil.getDayPeriodDiff(current, nextMonth);
            }
            return resolution;
        }
    }

    /**
     * Returns the number of days between the given start and end range, the
     * start day being included.
     * 
     * @param startDate
     *            The initial point of time. This day is inclusive of the
     *            calculation.
     * @param endDate
     *            The final point of time.
     * @return See above.
     */
    protected static int getDaysForPeriod(Date startDate, Date endDate) {
        Calendar begin = Calendar.getInstance();
        begin.setTime(startDate);

        Calendar end = Calendar.getInstance();
        end.setTime(endDate);

        // The start day is counted, so a same-day range gives 1. A range from the 1st to the 15th
        // gives 15, which still gets daily ticks.
        return DateUtil.getDayPeriodDiff(begin, end) + 1;
    }

    /**
     * Sets the interval in days separating data points on the chart.
     * 
     * @param resolutionInDays
     *            The interval to be set.
     */
    public void setResolutionInDays(int resolutionInDays) {
        this.resolutionInDays = resolutionInDays;
    }

    @Override
    public String toString() {
        return ToStringBuilder.reflectionToString(this);
    }

    /**
     * Places the point in the middle of the graph (10 seconds after and a fixed
     * list of 2 points to close the rectangle).
     */
    private void computeOneDayDataPoints() {
        Calendar currentDay = Calendar.getInstance();
        currentDay.setTime(this.startDate);
        // For a single point, the layout is 0 at the start, the value 10 seconds later, and 0
        // after 20 seconds. A null value is drawn as 0.
        DataPoint vp = new DataPoint(currentDay.getTime(), 0.00000000);
        this.dataPoints.add(vp);

        currentDay.setTime(this.startDate);
        currentDay.add(Calendar.SECOND, 10);
        double value = (this.points.get(0) != null ? this.points.get(0)
                .doubleValue() : 0);
        vp = new DataPoint(currentDay.getTime(), value);
        this.dataPoints.add(vp);

        currentDay.setTime(this.startDate);
        currentDay.add(Calendar.SECOND, 20);
        vp = new DataPoint(currentDay.getTime(), 0.00000000);
        this.dataPoints.add(vp);
    }

    /**
     * Constructs the data points to be drawn.
     * <p>
     * A missing value is drawn as a 0 value point.
     */
    private void computeMultipleDayDataPoints() {
        int i = 0;
        Calendar currentDay = Calendar.getInstance();
        for (Double point : this.points) {
            currentDay.setTime(this.startDate);
            // Point i is placed at the start plus i times resolutionInDays days. For example, with
            // resolution 7, i = 2 lands 14 days after the start. If the resolution is never set,
            // it stays 0 and every point falls on the start date.
            currentDay.add(Calendar.DAY_OF_YEAR, i++ * this.resolutionInDays);

            //Check for null; else parse weight value
            double value = (point != null ? point.doubleValue() : 0);

            DataPoint vp = new DataPoint(currentDay.getTime(), value);
            this.dataPoints.add(vp);
        }
    }

    /**
     * Constructs and returns the X axis ticks (one in the middle and two
     * closing ticks) for one day of data.
     * @return See above.
     */
    private String getOneDayXTicks() {
        StringBuilder sbTicks = new StringBuilder();

        // Leading tick without a label
        String x = String.valueOf(0);
        // Each tick is rendered as {v:index, label:"text"}. The two outer ticks carry empty
        // labels.
        sbTicks.append(DATASET_TICK_PREFIX);
        sbTicks.append(x);
        sbTicks.append(DATASET_TICK_SEPARATOR);
        sbTicks.append("");
        sbTicks.append(DATASET_TICK_SUFFIX);
        sbTicks.append(DATASET_SEPARATOR);

        // While lastTickDate still equals the start date, the middle point is 0 days away from it,
        // so a label is always produced.
        String xTick = this.dataPoints.get(1).getXTick(this.lastTickDate);
        x = String.valueOf(1);
        sbTicks.append(DATASET_TICK_PREFIX);
        sbTicks.append(x);
        sbTicks.append(DATASET_TICK_SEPARATOR);
        sbTicks.append(xTick);
        sbTicks.append(DATASET_TICK_SUFFIX);

        // Seal it up!
        sbTicks.append(DATASET_SEPARATOR);
        x = String.valueOf(2);
        sbTicks.append(DATASET_TICK_PREFIX);
        sbTicks.append(x);
        sbTicks.append(DATASET_TICK_SEPARATOR);
        sbTicks.append("");
        sbTicks.append(DATASET_TICK_SUFFIX);
        return sbTicks.toString();
    }

    /**
     * Constructs and returns the X axis ticks for multiple days of data.
     * @return See above.
     */
    private String getMultipleDayXTicks() {
        StringBuilder sbTicks = new StringBuilder();

        int plotSize = this.dataPoints.size();
        for (int i = 0; i < plotSize; i++) {
            String x = String.valueOf(i);
            String xTick = this.dataPoints.get(i).getXTick(this.lastTickDate);
            // Points without a label emit no tick at all, and separators go only between emitted
            // ticks.
            if (xTick != null) {
                //If there is already data in this StringBuilder Add a separator
                if (sbTicks.length() > 0) {
                    sbTicks.append(DATASET_SEPARATOR);
                }
                sbTicks.append(DATASET_TICK_PREFIX);
                sbTicks.append(x);
                sbTicks.append(DATASET_TICK_SEPARATOR);
                sbTicks.append(xTick);
                sbTicks.append(DATASET_TICK_SUFFIX);
                // The next label is counted from this point. The field keeps this value after the
                // method returns, so a later call starts from the last labelled date unless
                // setStartDate resets it.
                this.lastTickDate = this.dataPoints.get(i).getEndDate();
            }
        }
        return sbTicks.toString();
    }
}
