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

/**
 * Adds result rows and device ids for export to the base search criteria. Row numbering restarts
 * at zero whenever the results are replaced.
 */
public class WhosOnDutySearchCriteriaView extends GenericTimebasedSearchCriteriaView {
	private List<WhosOnDutyResultsView> results;
	private Collection<Long> excelDevices = new ArrayList<Long>();
	
	public WhosOnDutySearchCriteriaView() {
		setLogger(Logger.getLogger(WhosOnDutySearchCriteriaView.class));
	}
	
	/**
	 * @param timeZone
	 * @param maxRange
	 */
	public WhosOnDutySearchCriteriaView(TimeZone timeZone, long maxRange) {
		super(timeZone, maxRange);
		setLogger(Logger.getLogger(WhosOnDutySearchCriteriaView.class));
	}
	
	/**
	 * Unlike the other constructors, this one keeps the base class logger.
	 */
	public WhosOnDutySearchCriteriaView(TimeZone timeZone, Locale locale, long maxRange) {
		super(timeZone, maxRange);
		setLocale(locale);
	}
	
	/**
	 * @return never null
	 */
	public List<WhosOnDutyResultsView> getResults() {
		if (results == null) {
			results = new ArrayList<WhosOnDutyResultsView>();
		}
		
		return results;
	}
	
	/**
	 * This method resets the results to start from row number zero.
	 * 
	 * @param results
	 */
	public void setResults(List<WhosOnDutyResultsView> results) {
		this.results = results;
		
		setRowNumber(0);
	}
	
	/**
	 * Creates a WhosOnDutyResultsView object for each date range key in the HashMap and clears anything that 
	 * previously existed in results
	 * 
	 * @param data
	 */
	public void setResults(HashMap<DateRange, List<Group>> data) {
		// Clears the list in place, so a list handed in earlier through setResults(List) is
		// emptied too.
		List<WhosOnDutyResultsView> results = getResults();
		results.clear();
		
		// Rows come out in DateRange's natural order, and keys that compare equal collapse into
		// one row.
		Set<DateRange> dates = new TreeSet<DateRange>(data.keySet());
		
		//iterate over all dates that have keys
		for (DateRange range : dates) {
			results.add(new WhosOnDutyResultsView(range, data.get(range)));
		}
		
		setRowNumber(0);
	}
	
	/**
	 * This returns the specific index from the results Collection.
	 * 
	 * @param index - zero or positive number
	 * @return the result at the given index
	 */
	public WhosOnDutyResultsView getResult(int index) {
		// Throws IndexOutOfBoundsException for an index outside the results.
		return (WhosOnDutyResultsView)getResults().get(index);
	}

	/**
	 * @param recipient adds their Id to be used in Excel export
	 */
	public void addExcelDevices(GroupableRecipient recipient) {
		// Duplicates are kept, so adding the same recipient twice stores its id twice.
		excelDevices.add(recipient.getId());
	}
	
	/**
	 * @return the excelDevices
	 */
	public Collection<Long> getExcelDevices() {
		return excelDevices;
	}

	/**
	 * Resets this to empty
	 */
	public void resetExcelDevices() {
		excelDevices.clear();
	}
}
