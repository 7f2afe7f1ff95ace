/*
 * Holds the search criteria as three plain strings. Nothing here parses or validates the dates,
 * and any field stays null if its setter is never called.
 */
package com.mitebex.apex.web.soap;

/**
 * Search parameters of FindUpdatedEvents: the period (dates as text) and, optionally, the
 * incident identifier.
 */
public class UpdatedEventsSearchParameters {
	String startDate;
	String endDate;
	String incidentIdentifier;

	public UpdatedEventsSearchParameters() {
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

	public String getIncidentIdentifier() {
		return incidentIdentifier;
	}

	public void setIncidentIdentifier(String incidentIdentifier) {
		this.incidentIdentifier = incidentIdentifier;
	}
}
