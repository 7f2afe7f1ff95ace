/*
 * Holds a start date and an end date as raw text, each null until set; no parsing or ordering
 * check happens in this class.
 */
package com.mitebex.apex.web.soap;

/**
 * Search parameters of FindResponses: the period (dates as text).
 */
public class FindResponsesSearchParameters {
	String startDate;
	String endDate;

	public FindResponsesSearchParameters() {
	}

	public String getStartDate() {
		return startDate;
	}

	public void setStartDate(String startDate) {
		this.startDate = startDate;
	}

	public String getEndDate() {
		return endDate;
	}

	public void setEndDate(String endDate) {
		this.endDate = endDate;
	}
}
