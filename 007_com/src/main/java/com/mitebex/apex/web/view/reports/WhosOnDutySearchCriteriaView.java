/*
 * Holds the who's-on-duty report's search criteria and results: a map of date ranges to groups
 * becomes one results view per range, in ascending order, and device ids gathered for the
 * spreadsheet export live alongside them.
 */
package com.mitebex.apex.web.view.reports;

import com.mitebex.apex.model.GroupableRecipient;
import com.mitebex.apex.model.time.DateRange;
import com.mitebex.apex.model.time.Group;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.TimeZone;
import java.util.TreeSet;

import org.apache.log4j.Logger;

public class WhosOnDutySearchCriteriaView extends GenericTimebasedSearchCriteriaView {

	private List<WhosOnDutyResultsView> results;
	private Collection<Long> excelDevices = new ArrayList<Long>();

	public WhosOnDutySearchCriteriaView() {
		super();

		this.setLogger(Logger.getLogger(WhosOnDutySearchCriteriaView.class));
		
	}

	public WhosOnDutySearchCriteriaView(final TimeZone timeZone, final long max_range) {
		super(timeZone, max_range);

		this.setLogger(Logger.getLogger(WhosOnDutySearchCriteriaView.class));
	}

	public WhosOnDutySearchCriteriaView(
			final TimeZone timeZone,
			final Locale locale,
			final long max_range) {
		super(timeZone, max_range);
		this.setLocale(locale);
	}

	public List<WhosOnDutyResultsView> getResults() {
		if (this.results == null)
			this.results = new ArrayList<WhosOnDutyResultsView>();

		return this.results;
	}

	public void setResults(final List<WhosOnDutyResultsView> results) {
		this.results = results;

		// Reset our paging back to the first page
		this.setRowNumber(0);
	}

	public void setResults(final HashMap<DateRange, List<Group>> data) {
		final List<WhosOnDutyResultsView> results = this.getResults();

		// Clears the existing list in place rather than replacing it, so a caller already holding
		// it from getResults sees the new contents.
		results.clear();

		// TreeSet sorts the ranges by DateRange's natural ordering, and keys that compare as equal
		// keep only one entry.
		final Set<DateRange> dates = new TreeSet<DateRange>(data.keySet());
		for (final DateRange range : dates) {
			results.add(new WhosOnDutyResultsView(range, data.get(range)));
		}

		// Reset our paging back to the first page
		this.setRowNumber(0);
	}

	public WhosOnDutyResultsView getResult(final int index) {
		return this.getResults().get(index);
	}

	public void addExcelDevices(final GroupableRecipient recipient) {
		// ArrayList keeps duplicates, so adding the same recipient twice stores its id twice.
		this.excelDevices.add(recipient.getId());
	}

	public Collection<Long> getExcelDevices() {
		return this.excelDevices;
	}

	public void resetExcelDevices() {
		this.excelDevices.clear();
	}
}
