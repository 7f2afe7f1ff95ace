package com.mitebex.apex.datasynchronizer.reporting;

import java.util.Iterator;
import java.util.Map;

/**
 * An interface for keeping information about each table processed by the Data
 * Synchronizer.
 */
public interface ReportKeeper {
	/**
	 * Sets the company name.
	 * 
	 * @param companyName
	 */
	public void setCompanyName(String companyName);

	/**
	 * Returns the value last given to setCompanyName; an implementation may hold nothing here
	 * until that call is made.
	 */
	public String getCompanyName();

	/**
	 * Tells the ReportKeeper that a process at the given level has started.
	 */
	public void startProcess(ProcessLevel level, String name);

	/**
	 * Tells the ReportKeeper that a process at the given level has started.
	 */
	public void startProcess(ProcessLevel level);

	/**
	 * Tells the ReportKeeper that a process at the given level has ended.
	 */
	public void endProcess(ProcessLevel level, String name);

	/**
	 * Tells the ReportKeeper that a process at the given level has ended.
	 */
	public void endProcess(ProcessLevel level);

	/**
	 * Submit an incident of successfully inserting 1 line of a table.
	 */
	public void submitSuccess(String externalKey, Map<String, Object> columns);
	
	/**
	 * Submit an incident of a failure to inserting 1 line of a table.
	 */
	public void submitFailure(String externalKey, Map<String, Object> columns,
			Exception e);

	/**
	 * Submit an incident when we have a non-fatal error with a line of data.
	 * 
	 * @param externalKey
	 * @param columns
	 *            contents of the data
	 * @param description
	 *            brief description of the problem.
	 */
	public void submitPartialFailure(String externalKey,
			Map<String, Object> columns, String description);
	
	/**
	 * Submit an incident when we have a non-fatal error with a line of data.
	 * 
	 * @param externalKey
	 * @param columns
	 *            contents of the data
	 * @param e
	 *            Exception that caused an incident
	 */
	public void submitPartialFailure(String externalKey,
			Map<String, Object> columns, Exception e);
	
	/**
	 * Generates the report using the given report handler.
	 */
	public String report(ReportHandler report_type);
	
	/**
	 * Walks the incidents submitted so far. The raw Iterator type means callers must cast each
	 * element to Incident.
	 */
	public Iterator iterator();
}
