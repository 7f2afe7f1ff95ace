/*
 * Wraps a ChartGraphPlotter for a trending chart, passing the chart getters straight through and
 * turning request-style values into what the plotter needs: date strings become day-bounded Dates
 * in the given time zone, and a TimeUnit becomes a step in days. Resolution must be set before
 * setPoints, because the plotter places points as soon as they arrive.
 */
package com.mitebex.apex.web.reports.performance;

import com.mitebex.foundation.utility.TimeUnit;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;

import org.apache.commons.lang.builder.ToStringBuilder;

public class TrendingPlotData{
	private long chartId;
	private long maxRange;
	private ChartGraphPlotter plotter;
	/**
	 * Given the chart's time zone in the constructor, so parsed day boundaries fall in that zone.
	 */
	private SimpleDateFormat dateFormatter=new SimpleDateFormat("yyyy/MM/dd HH:mm:ss");

	public TrendingPlotData(Date start, Date end, TimeZone timezone) {
		this.plotter = new ChartGraphPlotter(start, end, timezone);
		this.dateFormatter.setTimeZone(timezone);
	}

	public long getChartId() {
		return chartId;
	}

	public String getPlotPoints() {
		return plotter.getDataPoints();
	}

	public String getThreshold() {
		return plotter.getThreshold();
	}

	public String getXAxis() {
		return plotter.getxAxis();
	}

	public String getYAxis() {
		return plotter.getyAxis();
	}

	public String getXTicks() {
		return plotter.getXTicks();
	}

	public void setPoints(List<Double> points) {
		this.plotter.setPoints(points);
	}

	public String getStartDate(){
		return plotter.getStartDate();
	}

	public String getEndDate(){
		return plotter.getEndDate();
	}

	public void setStartDate(String startDate) throws ParseException{
		// Expects a yyyy/MM/dd string; the start is pinned to the first second of that day and the
		// end, below, to its last second.
		this.plotter.setStartDate(dateFormatter.parse(startDate+ " 00:00:00"));
	}

	public void setEndDate(String endDate)throws ParseException{
		this.plotter.setEndDate(dateFormatter.parse(endDate+ " 23:59:59"));
	}

	public void setResolution(TimeUnit resolution){
		// DAYS gives one-day steps; every other unit is treated as a seven-day step.
		this.plotter.setResolutionInDays(resolution.equals(TimeUnit.DAYS)? 1:ChartGraphPlotter.DAYS_IN_WEEK);
	}

	public long getMaxRange(){
		return maxRange;
	}

	public void setMaxRange(long maxRange){
		this.maxRange = maxRange;
	}

	@Override
	public String toString() {
		return ToStringBuilder.reflectionToString(this);
	}
}
