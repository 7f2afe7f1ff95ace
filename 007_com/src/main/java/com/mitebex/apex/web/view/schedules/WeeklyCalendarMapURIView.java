/*
 * Holds the URI list of one calendar week row. A null list becomes an empty one. A non-null list
 * is kept as given, not copied, so the caller's later changes show through getUris.
 */
package com.mitebex.apex.web.view.schedules;

import java.util.ArrayList;
import java.util.List;

/**
 * The image URIs of one week row of the monthly calendar: one per day cell, in order, and last
 * the URI of the button that opens the week.
 */
public class WeeklyCalendarMapURIView {

	private final List<String> uris;

	public WeeklyCalendarMapURIView(List<String> uris) {
		this.uris = uris == null ? new ArrayList<String>() : uris;
	}

	public List<String> getUris() {
		return uris;
	}
}
