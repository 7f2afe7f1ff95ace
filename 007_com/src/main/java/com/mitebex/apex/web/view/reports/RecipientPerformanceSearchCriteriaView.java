package com.mitebex.apex.web.view.reports;

import com.mitebex.apex.model.reports.PerformanceAggregateStat;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;

import org.apache.log4j.Logger;

/**
 * Responsible for handling the parsing of the folding reportees data as well as the criteria data.
 * More complicated in scope than other search criteria views because of usage in a context-relative
 * fashion, e.g., with the add/remove context calls.
 */
public class RecipientPerformanceSearchCriteriaView extends GenericTimebasedSearchCriteriaView 
{
	private Collection<PerformanceAggregateStat> results;
	
	private java.util.Map<Long, String> context;
	private Long targetRecipientIdForTrend;
	
	private List<Long> originalReportees;
	
	/*
	 * This is needed for to specify the logger for the performance report view
	 */
	
	public RecipientPerformanceSearchCriteriaView(){
		// Replaces the parent's logger after construction, so later debug output goes under this
		// class's category.
		this.setLogger(Logger.getLogger(RecipientPerformanceSearchCriteriaView.class));
	}

	public RecipientPerformanceSearchCriteriaView(TimeZone timeZone, long max_range){
		super(timeZone, max_range);
		this.setLogger(Logger.getLogger(RecipientPerformanceSearchCriteriaView.class));
	}
	
	public RecipientPerformanceSearchCriteriaView(TimeZone timeZone,
			long max_range, int initDaysBeforeToday, int initDaysApart){
		super(timeZone, max_range, initDaysBeforeToday, initDaysApart);
		this.setLogger(Logger.getLogger(RecipientPerformanceSearchCriteriaView.class));
	}
	/**
	 * Breaks apart a string, usually formatted as id|name, and appends this to the context mapping.
	 * @param delimitedString the string to be integrated into the context data structure
	 * @return the context data structure, possibly modified
	 */
	public Map<Long, String> setContextBranch(String delimitedString){
		//need to break apart the data
		int delimiterIndex = delimitedString.indexOf("|");
		// Splits at the first "|". The text before it must parse as a long. A string with no "|"
		// makes substring(0, -1) throw StringIndexOutOfBoundsException.
		Long id = Long.parseLong(delimitedString.substring(0, delimiterIndex));
		
		// Everything after the first "|" is the name, further pipes included: "12|Sales|East"
		// gives 12 and "Sales|East". "12|" gives an empty name.
		String displayName = (delimitedString.length() > delimiterIndex+1) ? 
				delimitedString.substring(delimiterIndex + 1, delimitedString.length()) 
				: new String();
				
		Map<Long, String> context = this.getContext();
		// Re-adding an existing id updates its name but keeps its original position, so popContext
		// order follows first insertion.
		context.put(id, displayName);
		return context;
	}
	
	/**
	 * Removes the last entry from the context.  This is a LIFO data structure
	 * @return a string formatted in the canonical |-delimited data format (e.g., 12344|My Recipient)
	 */
	public String popContext(){
		// "Last" is the final key in the map's iteration order. That is insertion order for the
		// default LinkedHashMap, but it depends on any map passed to setContext.
		List<Long> contextIds = this.getContextRecipientIds();
		if(contextIds.size() > 0){
			//get the recipient id
			Long lastContextKey = contextIds.get(contextIds.size()-1);
			
			String displayName = this.getContext().get(lastContextKey);
			
			StringBuilder sb = new StringBuilder();
			sb.append(lastContextKey);
			sb.append("|");
			sb.append(displayName);
			
			// The entry is removed only after its text is built, so the returned string still
			// carries the name.
			this.getContext().remove(lastContextKey);
			
			return sb.toString();
		}
		
		return null;
	}
	
	/**
	 * Obtains a list of all the ids referenced in the context
	 */
	public List<Long> getContextRecipientIds(){
		// A copy, so changes to the list do not touch the context.
		return new ArrayList<Long>(this.getContext().keySet());
	}
	
	/**
	 * Obtains a list of all the display names referenced in the context 
	 * @return
	 */
	@SuppressWarnings({ "unchecked", "rawtypes" })
	public List<Long> getContextDisplaynames(){
		return new ArrayList(this.getContext().values());
	}
	
	/**
	 * Not surprisingly, retrieves the context object (a map of ids:displaynames)
	 */
	public Map<Long, String> getContext(){
		if(this.context == null){
			// Created on first access and returned live, so callers' changes go straight into the
			// view's context.
			this.setContext(new LinkedHashMap<Long, String>());
		}
		return context;
	}

	/**
	 * @param context the context to set
	 */
	public void setContext(Map<Long, String> context) {
		this.context = context;
	}
	
	/**
	 * Retrieves the set of valid reportees for a user. This is used to define
	 * the parent of the tree of folding reportees.
	 * @return
	 */
	public List<Long> getOriginalReportees() {
		if(this.originalReportees == null){
			this.setOriginalReportees(new ArrayList<Object>());
		}
		return originalReportees;
	}

	/**
	 * Sets the original valid set of reportees.
	 * @param originalReportees a list of ids (Strings or longs...)
	 */
	public void setOriginalReportees(List<Object> originalReportees) {
		// Copies into a new list, so later changes to the argument have no effect. Only Strings
		// and Longs are kept. Nulls and other types, such as Integer, are dropped without notice,
		// and a non-numeric String throws NumberFormatException.
		this.originalReportees = new ArrayList<Long>();
		
		for(Object entry : originalReportees)
		if(entry instanceof String){
			this.originalReportees.add(Long.parseLong((String)entry));
		}
		else if(entry instanceof Long){
			this.originalReportees.add((Long)entry);
		}
	}

	/**
	 * Obtains the set of results to be displayed
	 * @return
	 */
	public Collection<PerformanceAggregateStat> getResults() {
		if(this.results == null){
			this.setResults(new ArrayList<PerformanceAggregateStat>());
		}
		return results;
	}

	/**
	 * Sets the results for the report to be displayed
	 * @param results
	 */
	public void setResults(Collection<PerformanceAggregateStat> results) {
		this.results = results;
	}

	/**
	 * Returns the targetRecipientIdForTrend
	 * @return
	 */
	public Long getTargetRecipientIdForTrend() {
		return this.targetRecipientIdForTrend;
	}

	/**
	 * Sets the id of the recipient to use for the trend
	 * @param targetRecipientIdForTrend
	 */
	public void setTargetRecipientIdForTrend(Long targetRecipientIdForTrend) {
		this.targetRecipientIdForTrend = targetRecipientIdForTrend;
	}

}
