/*
 * Turns a list of numeric samples into the text fragments a line-chart widget reads: point pairs,
 * x-axis tick labels, axis ranges and a threshold line. setPoints stores the samples and
 * immediately rebuilds the internal DataPoint list, giving sample i the date startDate plus i
 * times resolutionInDays, so setResolutionInDays must be called first, since its default of 0 puts
 * every sample on startDate. The getters then serialize that list. getXTicks walks the points and
 * advances the shared lastTickDate each time a label is emitted, while each DataPoint reads the
 * outer range, formats and time zone to decide its own label.
 */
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
 * This class is responsible for generating chart plotting points for a line graph
 */
public class ChartGraphPlotter {
	private static final String DATASET_TICK_SEPARATOR = ", label:\"";
	private static final String DATASET_TICK_SUFFIX = "\"}";
	private static final String DATASET_TICK_PREFIX = "{v:";
	private static final String DATASET_SEPARATOR = ",";
	private static final String DATASET_SUFFIX = "]";
	private static final String DATASET_PREFIX = "[";
	private static final String ALT_DATE_FORMAT = "yyyy/MM/dd";
	private static final String DEFAULT_DATE_FORMAT = "MM/dd";
	public static final int DAYS_IN_WEEK = 7;

	private Date startDate;
	private Date endDate;
	/**
	 * Initialized to 0 and not reassigned anywhere in this class; getyAxis and getThreshold both
	 * read it.
	 */
	private long threshold = 0L;
	/**
	 * Date of the most recent emitted x tick; getXTicks measures gaps from it and moves it
	 * forward, and only the constructor and setStartDate reset it, so a second getXTicks call
	 * starts where the first one ended.
	 */
	private Date lastTickDate;
	private List<Double> points = new ArrayList<Double>();
	private List<DataPoint> dataPoints = new ArrayList<ChartGraphPlotter.DataPoint>();
	private String altDateFormat;
	private String defaultDateFormat;
	private TimeZone timezone;
	private int resolutionInDays;

	public ChartGraphPlotter(Date start, Date end,TimeZone timezone){
		// The caller's start Date is cloned for both fields, so later mutation of the caller's
		// object does not shift the range start or the first tick.
		this.startDate = (Date) start.clone();
		this.endDate= end;
		this.timezone=timezone;
		this.lastTickDate=(Date) start.clone();
	}


	public String getXTicks() {
		StringBuilder sbTicks = new StringBuilder();

		// Each point decides from its gap since the last label whether it gets one; with daily
		// spacing every point does, and with weekly spacing over daily points only every seventh
		// does. Entries look like {v:7, label:"text in MM/dd"}, where v is the point's index, not
		// a date.
		for (int i = 0, plotSize= dataPoints.size(); i < plotSize; i++) {
			String x= String.valueOf(i);
			String xTick = dataPoints.get(i).getXTick(lastTickDate);
			if(xTick!=null) {
				if (sbTicks.length() > 0) {
					sbTicks.append(DATASET_SEPARATOR);
				}
				sbTicks.append(DATASET_TICK_PREFIX).append(x).append(DATASET_TICK_SEPARATOR).append(xTick).append(DATASET_TICK_SUFFIX);
				// The next gap is measured from this labelled point's date.
				lastTickDate = dataPoints.get(i).getEndDate();
			}
		}
		return sbTicks.toString();
	}

	public String getDataPoints() {
		long maxY = 0;
		StringBuilder sbPoints = new StringBuilder();
		// Emits one [index,value] pair per point, e.g. values 12.0 and 3.5 give
		// "[0,12.0],[1,3.5]"; x is the index, so points are evenly spaced whatever their dates.
		for (int i = 0, plotSize= dataPoints.size(); i < plotSize; i++) {
			double y = dataPoints.get(i).getValue();

			maxY = (long) Math.max(y, maxY);

			if (i > 0) {
				sbPoints.append(DATASET_SEPARATOR);
			}
			// append the points
			sbPoints.append(DATASET_PREFIX);
			String x = String.valueOf(i);
			sbPoints.append(x);
			sbPoints.append(DATASET_SEPARATOR);
			sbPoints.append(y);
			sbPoints.append(DATASET_SUFFIX);
		}

		return sbPoints.toString();
	}

	public String getxAxis() {
		// Spans the point indices: 5 points give "0, 4", and no points give "0, -1".
		return new StringBuilder("0, ").append(String.valueOf(dataPoints.size()-1)).toString();
	}

	public String getyAxis() {
		double maxY = 0;
		for (DataPoint dataPoint : dataPoints) {
			double y = dataPoint.getValue();

			maxY = Math.max(y, maxY);
		}

		// Upper bound sits 20% above the larger of the highest value and threshold: highest value
		// 50 with threshold 0 gives "0, 60.0", while no points or all-zero values give "0, 0.0".
		return new StringBuilder("0, ").append(String.valueOf(Math.max(maxY, threshold) *1.2)).toString();
	}

	public String getThreshold() {
		// Two identical [0, threshold] pairs, "[0, 0],[0, 0]" with the initial threshold.
		return  new StringBuilder(DATASET_PREFIX).append("0, ").append(threshold).append(DATASET_SUFFIX)
				.append(DATASET_SEPARATOR).append(DATASET_PREFIX).append("0, ").append(threshold)
				.append(DATASET_SUFFIX).toString();
	}

	// compute the dataPoints
	private void computeDataPoints() {
		// remove all data points
		if (dataPoints != null && dataPoints.size() > 0) {
			dataPoints.clear();
		}
		int i = 0;
		// One Calendar is reused; setTime resets it to startDate on every pass so offsets do not
		// accumulate.
		Calendar currentDay = Calendar.getInstance();
		for (Double point : points) {
			currentDay.setTime(startDate);
			// Sample i lands i*resolutionInDays days after startDate: with resolution 7, three
			// samples fall on days 0, 7 and 14.
			currentDay.add(Calendar.DAY_OF_YEAR, i++ * resolutionInDays);
			// A null sample plots as 0 rather than being skipped, so indices stay aligned with
			// dates.
			double value = point!=null ? point.doubleValue() : 0;
			DataPoint vp = new DataPoint(currentDay.getTime(), value);
			dataPoints.add(vp);
		}
	}

	String format(Date date, String pattern) {
		String format = pattern != null ? pattern : getDefaultDateFormat();
		// A new formatter on each call, set to the plotter's time zone, so labels follow that zone
		// rather than the JVM default.
		SimpleDateFormat formatter = new SimpleDateFormat(format);
		formatter.setTimeZone(timezone);
		return formatter.format(date);
	}

	public void setDefaultDateFormat(String defaultDateFormat) {
		this.defaultDateFormat = defaultDateFormat;
	}

	public void setAltDateFormat(String altDateFormat) {
		this.altDateFormat = altDateFormat;
	}

	public String getStartDate() {
		return format(startDate, getAltDateFormat());
	}

	public String getEndDate() {
		return format(endDate, getAltDateFormat());

	}

	/**
	 * Does not rebuild dataPoints; setPoints has to run afterwards for the new start to affect
	 * point dates.
	 */
	public void setStartDate(Date startDate) {
		this.startDate = startDate;
		this.lastTickDate =(Date) startDate.clone();
	}

	public void setEndDate(Date endDate) {
		this.endDate = endDate;
	}

	public String getDefaultDateFormat() {
		return defaultDateFormat == null ? DEFAULT_DATE_FORMAT : defaultDateFormat;
	}

	public String getAltDateFormat() {
		return altDateFormat == null ? ALT_DATE_FORMAT : altDateFormat;
	}

	public void setPoints(List<Double> points) {
		// Replaces the samples and rebuilds dataPoints at once from the current startDate and
		// resolutionInDays.
		this.points = points;
		//assume points are sorted by date
		computeDataPoints();
	}

	/**
	 * Inner class so it can read the outer range, formats and time zone; end is the date assigned
	 * to the sample.
	 */
	private class DataPoint {
		private static final int MAX_XTICK_DAYS = 15;
		private static final int MAX_XTICK_WEEKS = 12;
		private double value;
		private Date end;

		double getValue(){
			return value;
		}

		Date getEndDate(){
			return end;
		}

		DataPoint(Date endDate, double value){
			this.end = endDate;
			this.value= value;
		}

		String getXTick(Date lastTick){
			Calendar endCal= Calendar.getInstance();
			endCal.setTime(end);
			Calendar beginCal= Calendar.getInstance();
			beginCal.setTime(lastTick);
			// A label is due when the day gap from lastTick is a whole multiple of the spacing; if
			// the two dates fall in different years the yyyy/MM/dd-style alt format is used
			// instead of the short MM/dd default.
			if(DateUtil.getDayPeriodDiff(beginCal, endCal) % getDaysSinceLastTick(lastTick)==0){
				if(endCal.get(Calendar.YEAR)!=beginCal.get(Calendar.YEAR)){
					return format(end, getAltDateFormat());
				} else {
					return format(end, getDefaultDateFormat());
				}
			}
			return null;
		}

		private long getDaysSinceLastTick(Date lastTick){
			int days = getDaysForPeriod(startDate, endDate);
			int resolution= 1;
			// Spacing depends on the whole range length: up to 15 days gives daily ticks, up to 84
			// days (12 weeks) weekly ticks, and longer ranges the day gap DateUtil reports between
			// lastTick and 28 days later.
			if(days<=MAX_XTICK_DAYS) {
				resolution = 1;
			} else if(days <=MAX_XTICK_WEEKS*DAYS_IN_WEEK){
				resolution = DAYS_IN_WEEK;
			} else{
				Calendar current=Calendar.getInstance();
				current.setTime(lastTick);
				Calendar nextMonth = Calendar.getInstance();
				nextMonth.setTime(lastTick);
				// Setting DAY_OF_YEAR beyond the year's end relies on the default lenient Calendar
				// rolling into the next year.
				nextMonth.set(Calendar.DAY_OF_YEAR, current.get(Calendar.DAY_OF_YEAR) + 28);

				resolution = DateUtil.getDayPeriodDiff(current, nextMonth);
			}
			return resolution;
		}
	}

	protected static int getDaysForPeriod(Date startDate, Date endDate){
		Calendar begin = Calendar.getInstance();
		begin.setTime(startDate);
		Calendar end = Calendar.getInstance();
		end.setTime(endDate);

		// Adds one so both the start day and the end day are counted.
		return DateUtil.getDayPeriodDiff(begin, end) + 1;			
	}

	/**
	 * Sets the resolution step to use for the graph
	 * @param resolutionInDays number of days between plotting points
	 */
	public void setResolutionInDays(int resolutionInDays) {
		// Read only when setPoints rebuilds the points, so it must be set before samples are
		// supplied.
		this.resolutionInDays = resolutionInDays;		
	}

	@Override
	public String toString() {
		return ToStringBuilder.reflectionToString(this);
	}
}
